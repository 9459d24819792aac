package ai.melrora.stig.metamodels.create

/**
 * Which rules a model check reports: the AUTOMATIC (executable) ones, the MANUAL (semantic) ones, or ALL.
 */
enum class ModelCheckMode {
    AUTOMATIC,
    ALL,
    MANUAL;

    /** Whether rules decided by [evaluation] are reported in this mode. */
    fun includes(evaluation: RuleEvaluation): Boolean = when (this) {
        AUTOMATIC -> evaluation == RuleEvaluation.EXECUTABLE
        MANUAL -> evaluation == RuleEvaluation.SEMANTIC
        ALL -> true
    }
}
