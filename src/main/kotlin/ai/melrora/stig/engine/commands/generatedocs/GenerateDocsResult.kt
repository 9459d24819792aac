package ai.melrora.stig.engine.commands.generatedocs

import java.nio.file.Path

/**
 * Result model for docs generation output paths.
 */
data class GenerateDocsResult(
    val generatedFiles: List<Path>,
)
