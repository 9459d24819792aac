package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import java.nio.file.Path

/**
 * What configuring an element's source analysis did (or, in a dry run or preview, would do): the files it created,
 * overwrote or kept, its decisions on the element's configuration and the shared transform registry, the review
 * ([reviewFile], with [reviewActionCount] model actions), the diagnostics, and the configuration to apply by hand
 * when the build file could not take it.
 */
data class InitSourceCodeAnalysisConfigurationResult(
    val createdFiles: List<Path>,
    val overwrittenFiles: List<Path>,
    val skippedFiles: List<Path>,
    val configurationDecision: String,
    val sharedTransformRegistryDecision: String,
    val reviewActionCount: Int,
    val reviewFile: Path,
    val configurationRequiresManualApplication: Boolean,
    val manualConfiguration: String,
    val annotationDiagnostics: List<String>,
    val sourceDiagnostics: List<String>,
    val provisionalTransformCount: Int,
) {
    /** The review as the handoff to a coding agent names it. */
    val handoffActionCount: Int get() = reviewActionCount
    val handoffFile: Path get() = reviewFile
}
