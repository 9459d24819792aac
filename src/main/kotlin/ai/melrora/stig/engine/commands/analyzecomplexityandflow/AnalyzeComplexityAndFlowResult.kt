package ai.melrora.stig.engine.commands.analyzecomplexityandflow

import java.nio.file.Path

/**
 * Generated and skipped paths are reported as separate lists.
 */
data class AnalyzeComplexityAndFlowResult(
    // Name of the analyzed component.
    val componentName: String,

    // Paths of files that were generated.
    val generatedFiles: List<Path>,

    // Paths of files that were skipped.
    val skippedFiles: List<Path>,
)
