package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

/** One file of an analysis evidence archive: the file on disk, its path inside the archive and what it is. */
data class AnalysisEvidenceArchiveItem(
    val file: File,
    val path: String,
    val role: String,
)

/** The evidence of one module in a collection archive, under the module's own folder. */
internal data class AnalysisEvidenceModuleArchive(
    val projectPath: String,
    val projectDirectory: String,
    val items: List<AnalysisEvidenceArchiveItem>,
)

/** An LLVM module of the pipeline (`fullLlvm`, `p3`, `p5PreTransform`, `p5Final`) whose symbols are indexed, if it exists. */
internal data class AnalysisLlvmCheckpoint(val id: String, val file: File?)
