/*
 * Five report output formats; parse reads raw text into one through parseEnumOption as
 * "reportFormat".
 */
package ai.melrora.stig.engine.commands.common

enum class ReportFormat {
    TEXT, JSON, SARIF, JUNIT, HTML;

    companion object {
        fun parse(raw: String): ReportFormat = parseEnumOption(raw, "reportFormat")
    }
}
