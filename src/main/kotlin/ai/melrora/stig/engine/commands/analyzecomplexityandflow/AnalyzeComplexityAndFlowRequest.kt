package ai.melrora.stig.engine.commands.analyzecomplexityandflow

import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode

import java.nio.file.Path

/**
 * Only elementDir and repositoryRoot are required; the defaults generate the "analysis" viewpoint
 * under STIG_SUBDIR and overwrite existing files.
 */
data class AnalyzeComplexityAndFlowRequest(
    // The element directory to analyze.
    val elementDir: Path,

    // The repository root directory.
    val repositoryRoot: Path,

    // Optional name of the component to analyze.
    val componentName: String? = null,

    // Optional base package of the component's sources.
    val basePackage: String? = null,

    // Where generated viewpoint files should be written.
    val placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR,

    // The local identifier of the analysis viewpoint to generate.
    val analysisViewpoint: String = "analysis",

    // Controls overwrite behavior for generated files.
    val mode: WriteMode = WriteMode.OVERWRITE,

    // Where the generated .md files go, in the package folders; null keeps them beside the .kt files.
    val analysisDocsDir: Path? = null,
) {
    /** The repository root under the name the newer callers read. */
    val projectRoot: Path get() = repositoryRoot

    companion object {
        /** The form whose callers name the repository root projectRoot. */
        operator fun invoke(
            elementDir: Path, projectRoot: Path, componentName: String? = null, basePackage: String? = null,
            placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR, analysisViewpoint: String = "analysis",
            analysisDocsDir: Path? = null, mode: WriteMode = WriteMode.OVERWRITE,
        ): AnalyzeComplexityAndFlowRequest = AnalyzeComplexityAndFlowRequest(
            elementDir = elementDir, repositoryRoot = projectRoot, componentName = componentName, basePackage = basePackage,
            placement = placement, analysisViewpoint = analysisViewpoint, mode = mode, analysisDocsDir = analysisDocsDir,
        )
    }
}
