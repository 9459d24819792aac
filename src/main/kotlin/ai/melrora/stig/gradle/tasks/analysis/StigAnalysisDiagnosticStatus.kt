/*
 * JSON shape of a diagnostic status. With the defaults it describes a FAIL with an empty
 * producingTask and no time or message.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigAnalysisDiagnosticStatus(
    val schemaId: String = "ai.melrora.stig/analysis-diagnostic-status",
    val schemaVersion: Int = 1,
    val producingTask: String = "",
    val outcome: StigAnalysisDiagnosticOutcome = StigAnalysisDiagnosticOutcome.FAIL,
    val failedAt: String? = null,
    val message: String? = null
)
