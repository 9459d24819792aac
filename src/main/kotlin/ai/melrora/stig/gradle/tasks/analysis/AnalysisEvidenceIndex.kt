package ai.melrora.stig.gradle.tasks.analysis

/** `archive_index.json`/`evidence_index.json`: the files of a module's evidence with their size and SHA-256. */
internal data class AnalysisEvidenceIndex(
    val activity: String? = null,
    val projectPath: String? = null,
    val stigVersion: String? = null,
    val entries: List<AnalysisEvidenceIndexEntry> = emptyList(),
    val schemaId: String = "ai.melrora.stig/analysis-evidence-index",
    val schemaVersion: Int = 2,
)

internal data class AnalysisEvidenceIndexEntry(
    val path: String,
    val role: String,
    val sourcePath: String,
    val bytes: Long,
    val sha256: String,
)
