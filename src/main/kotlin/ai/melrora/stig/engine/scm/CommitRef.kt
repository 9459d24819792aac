package ai.melrora.stig.engine.scm

/**
 * Which commit source links of a checkout point at: HEAD is the checked-out commit, PARENT the commit of the remote's
 * default branch (the branch the work is based on).
 */
enum class CommitRef {
    HEAD,
    PARENT
}
