package ai.melrora.stig.metamodels.create.rules

/**
 * One finding of [rule]: its [severity] and [message], the container property it is about ([entityName]) and where
 * that is declared, once known.
 */
data class Finding(
    val rule: ModelRule,
    val severity: Severity,
    val message: String,
    val entityName: String? = null,
    val sourceFile: String? = null,
    val sourceLine: Int? = null,
)
