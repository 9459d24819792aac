package ai.melrora.stig.gradle.tasks.analysis

/** What a source-code-analysis review asks a developer to do, for an activity, a transform or a boundary symbol. */
enum class StigSourceCodeAnalysisActionCode {
    CONTRADICTORY_STAGE_EVIDENCE,
    NO_ACTIVITIES_CONFIGURED,
    NO_EXACT_SYMBOL_MATCH,
    OWNER_COMPILATION_UNIT_DRIFT,
    P5_FAILED,
    P5_NOT_RUN,
    REVIEW_EVIDENCE_UNAVAILABLE,
    REVIEW_REQUIRED,
    SEMANTIC_REVIEW_REQUIRED,
    SHARED_TRANSFORM_CONTRADICTION,
    STALE_ACTIVATION,
    UNMODELED_OWNER_BACKED_BOUNDARY,
    UNRESOLVED_BOUNDARY_SYMBOL,
}
