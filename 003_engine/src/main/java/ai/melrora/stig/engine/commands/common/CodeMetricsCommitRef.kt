package ai.melrora.stig.engine.commands.common

/**
 * The commit that code-browser links of metrics and descriptions point at: the commit checked out now, or its
 * upstream parent (the remote default branch).
 */
enum class CodeMetricsCommitRef {
    CURRENT,
    UPSTREAM_PARENT;

    companion object {
        /** "current" or "upstream-parent", ignoring case; unknown names throw. */
        fun parse(raw: String): CodeMetricsCommitRef = parseEnumOption(raw, "codeBrowserCommitRef")
    }
}
