package ai.melrora.stig.metamodels.create

/**
 * How a model rule is decided: by the checker itself (EXECUTABLE), or by a reviewer who judges what the model
 * means (SEMANTIC), which the checker turns into review items.
 */
enum class RuleEvaluation {
    EXECUTABLE,
    SEMANTIC
}
