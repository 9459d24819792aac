package ai.melrora.stig.engine.commands.generatedocs

import ai.melrora.stig.engine.commands.common.DocsFormat
import java.nio.file.Path

/**
 * Input model for docs generation. enableListings puts each viewpoint source into its page as a code listing.
 */
data class GenerateDocsRequest(
    val repositoryRoot: Path,
    val elementDir: Path,
    val format: DocsFormat,
    val outputDir: Path,
    val viewpoints: List<String> = emptyList(),
    val updateNavigation: Boolean = true,
    val navigationFile: Path? = null,
    val enableListings: Boolean = true,
) {
    companion object {
        /** The form whose callers name the repository root projectDir and the navigation file indexFile. */
        operator fun invoke(
            projectDir: Path, elementDir: Path, format: DocsFormat, outputDir: Path, viewpoints: List<String> = emptyList(),
            enableListings: Boolean = true, updateNavigation: Boolean = true, indexFile: Path? = null,
        ): GenerateDocsRequest = GenerateDocsRequest(
            repositoryRoot = projectDir, elementDir = elementDir, format = format, outputDir = outputDir, viewpoints = viewpoints,
            updateNavigation = updateNavigation, navigationFile = indexFile, enableListings = enableListings,
        )
    }
}
