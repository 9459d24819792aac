/*
 * Describes one task's evidence directory and picks which of its files to archive: every regular
 * file under the directory is walked, then kept by extension, by file name or by one of two opt-in
 * flags.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.io.Serializable
import java.util.Locale

data class AnalysisAttemptEvidenceRoot(
  val taskPath: String,
  val directory: String,
  val archivePath: String,
  val fullModeOnly: Boolean = false,
  val includeNativeLibrarySnapshots: Boolean = false,
  val includeFinalAnalyzerBitcode: Boolean = false,
) : Serializable {
  internal fun files(): List<File> {
    val archiveExtensions = setOf("json", "jsonl", "txt", "log")
    val retainedNames = setOf(
      "module.ll",
      "diagrams.md",
      "configured_analyzer_input_inventory.md",
      "source_code_analysis_configuration.proposed.gradle.kts",
    )
    return filesForAttribution().filter { file ->
      val extension = file.extension.lowercase(Locale.ROOT)
      when {
        extension in archiveExtensions -> true
        file.name in retainedNames -> true
        // module.bc counts only at the directory root, so dir/module.bc passes but dir/x/module.bc
        // does not.
        includeFinalAnalyzerBitcode && file.relativeTo(File(directory)).invariantSeparatorsPath == "module.bc" -> true
        // Snapshot files pass by path prefix, whatever their extension.
        includeNativeLibrarySnapshots -> {
          val relative = file.relativeTo(File(directory)).invariantSeparatorsPath
          relative.startsWith("libraries/artifacts/") || relative.startsWith("libraries/sources/")
        }
        else -> false
      }
    }
  }

  /**
   * A missing path or a plain file yields an empty list instead of an error.
   */
  internal fun filesForAttribution(): List<File> = File(directory).takeIf(File::isDirectory)?.walkTopDown()?.filter(File::isFile)?.toList().orEmpty()
}
