package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsCodeBrowserCommitRef

/**
 * The commit that code-browser links of metrics and descriptions point at: the commit checked out now, or its
 * upstream parent (the remote default branch).
 */
enum class CodeMetricsCommitRef {
    CURRENT,
    UPSTREAM_PARENT;

    /** The commit reference of the function metrics command with the same name. */
    fun toEngine(): AnalyzeFunctionMetricsCodeBrowserCommitRef = AnalyzeFunctionMetricsCodeBrowserCommitRef.valueOf(name)

    companion object {
        /** "current" or "upstream-parent", ignoring case; unknown names throw. */
        fun parse(raw: String): CodeMetricsCommitRef = parseEnumOption(raw, "codeBrowserCommitRef")
    }
}
