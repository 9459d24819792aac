/*
 * Carries the imported component's name and the paths written or skipped.
 */
package ai.melrora.stig.engine.commands.importcomponent

import java.nio.file.Path

data class ImportComponentResult(
    val componentName: String,
    val generatedFiles: List<Path>,
    val skippedFiles: List<Path>,
)
