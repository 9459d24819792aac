package ai.melrora.stig.engine.scm

/**
 * Whether a source root is a git CHECKOUT whose repository state (HEAD, branch, remote) may be read, or holds
 * sources without one (NONE), so that only the configured remote and commit apply.
 */
enum class GitOwnership {
    CHECKOUT,
    NONE
}
