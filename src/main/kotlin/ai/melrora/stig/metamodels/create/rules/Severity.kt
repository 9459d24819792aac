package ai.melrora.stig.metamodels.create.rules

/**
 * How serious a finding of a requirement-container check is.
 */
enum class Severity {
    ERROR,
    WARNING,
    INFO
}
