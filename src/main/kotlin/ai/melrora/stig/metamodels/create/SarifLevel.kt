package ai.melrora.stig.metamodels.create

/**
 * The SARIF level of a result; results that are no violation carry NONE.
 */
enum class SarifLevel(val sarifValue: String) {
    NONE("none"),
    NOTE("note"),
    WARNING("warning"),
    ERROR("error")
}
