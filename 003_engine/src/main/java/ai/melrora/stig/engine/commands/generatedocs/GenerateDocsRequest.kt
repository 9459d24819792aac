package ai.melrora.stig.engine.commands.generatedocs

import ai.melrora.stig.engine.commands.common.DocsFormat
import java.nio.file.Path

/**
 * Input model for docs generation.
 */
data class GenerateDocsRequest(
    val repositoryRoot: Path,
    val elementDir: Path,
    val format: DocsFormat,
    val outputDir: Path,
    val viewpoints: List<String> = emptyList(),
    val updateNavigation: Boolean = true,
    val navigationFile: Path? = null,
)
