package ai.melrora.stig.gradle.tasks.analysis

/**
 * Machine-readable analysis candidate report.
 */
internal data class AnalysisModelCandidatesReport(
    val schemaVersion: Int = 1,
    val entries: List<AnalysisModelCandidate>,
)
