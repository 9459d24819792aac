package ai.melrora.stig.engine.config

import java.io.Serializable

/**
 * Which source-code analyses run and which diagrams they show. The project-wide block (`sourceCodeAnalysis { }`)
 * gives the values an element falls back to; only complexity analysis is on by default.
 */
data class SourceCodeAnalysisConfig(
    val enableComplexityAnalysis: Boolean = true,
    val enableControlFlowAnalysis: Boolean = false,
    val enableDataAndControlFlowAnalysis: Boolean = false,
    val enableCascadingFailuresAnalysis: Boolean = false,
    val showDataFlowDiagrams: Boolean = true,
    val showControlFlowDiagrams: Boolean = true,
    val showCombinedDataAndControlFlowDiagrams: Boolean = true,
    val showCascadingDataFlowDiagrams: Boolean = true,
    val showCascadingControlFlowDiagrams: Boolean = true,
    val showCascadingCombinedDataAndControlFlowDiagrams: Boolean = true,
    val enableDetailedDiagramsForAllSinks: Boolean = false,
) : Serializable {
    /** Whether any of the four analyses runs, each of which needs the element's native build. */
    val isAnyCodeAnalysisEnabled: Boolean
        get() = enableComplexityAnalysis || enableControlFlowAnalysis || enableDataAndControlFlowAnalysis ||
            enableCascadingFailuresAnalysis
}
