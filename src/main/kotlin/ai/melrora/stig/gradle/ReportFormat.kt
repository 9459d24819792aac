/*
 * Parses a report format from user text into one of five constants, then maps it to the engine's
 * enum by identical constant name.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.commands.common.ReportFormat as EngineReportFormat

enum class ReportFormat {
    TEXT,
    JSON,
    SARIF,
    JUNIT,
    HTML;

    companion object {
        /**
         * Parse a user-provided value into ReportFormat.
         *
         * Accepted values (case-insensitive): text|json|sarif|junit|html
         */
        fun parse(raw: String): ReportFormat {
            val normalized = raw
                .trim()
                .replace('-', '_')
                .uppercase()

            // Needs an exact match after normalization: for example "Sarif" becomes SARIF, while
            // "xml" throws with the supported list.
            return ReportFormat.entries.firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException(
                    "Unknown reportFormat='$raw'. Supported values: ${ReportFormat.entries.joinToString { it.name.lowercase() }}"
                )
        }
    }

    fun toEngine(): EngineReportFormat = EngineReportFormat.valueOf(name)
}
