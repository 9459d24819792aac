package ai.melrora.stig.gradle.tasks.analysis

/**
 * Classification of one analysis model candidate.
 */
enum class AnalysisModelCandidateStatus {
    /**
     * Declaration order sets the ordinals used when statuses are compared.
     */
    EFFECTIVE_RULE_CONFLICT,
    REAL_UNIT_CANDIDATE,
    SUGGESTED,
    UNRESOLVED,
}
