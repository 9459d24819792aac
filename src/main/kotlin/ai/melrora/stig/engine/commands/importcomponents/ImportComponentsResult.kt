package ai.melrora.stig.engine.commands.importcomponents

import java.nio.file.Path

/**
 * Summary of one import run: component names, plus the paths written and the paths skipped.
 */
data class ImportComponentsResult(
    val importedComponents: List<String>,
    val generatedFiles: List<Path>,
    val skippedFiles: List<Path>,
)
