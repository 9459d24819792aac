package ai.melrora.stig.metamodels.highway

/**
 * How well a failure is covered by its safety measures: SUFFICIENT, with a RESIDUAL risk left, or not at all (GAP).
 */
enum class FailureEvaluation {
    SUFFICIENT,
    RESIDUAL,
    GAP
}
