/*
 * Each property is seeded from a default-constructed SourceCodeAnalysisConfig, and build scripts
 * may set them in any order. Only the values held when toConfig runs reach the config it builds.
 * The class does nothing else with the flags: it neither checks them nor ties one to another.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig

/** `sourceCodeAnalysis { }`: the project-wide analyses and diagrams an element falls back to. */
open class SourceCodeAnalysisDsl {
    /**
     * Defaults come from this one default-constructed config, so a default changed in
     * SourceCodeAnalysisConfig reaches the DSL without an edit here.
     */
    private val factory = SourceCodeAnalysisConfig()
    var enableComplexityAnalysis: Boolean = factory.enableComplexityAnalysis
    var enableControlFlowAnalysis: Boolean = factory.enableControlFlowAnalysis
    var enableDataAndControlFlowAnalysis: Boolean = factory.enableDataAndControlFlowAnalysis
    var enableCascadingFailuresAnalysis: Boolean = factory.enableCascadingFailuresAnalysis
    /**
     * Each show flag is copied over on its own; nothing here turns a diagram off when its analysis
     * flag is false.
     */
    var showDataFlowDiagrams: Boolean = factory.showDataFlowDiagrams
    var showControlFlowDiagrams: Boolean = factory.showControlFlowDiagrams
    var showCombinedDataAndControlFlowDiagrams: Boolean = factory.showCombinedDataAndControlFlowDiagrams
    var showCascadingDataFlowDiagrams: Boolean = factory.showCascadingDataFlowDiagrams
    var showCascadingControlFlowDiagrams: Boolean = factory.showCascadingControlFlowDiagrams
    var showCascadingCombinedDataAndControlFlowDiagrams: Boolean = factory.showCascadingCombinedDataAndControlFlowDiagrams
    var enableDetailedDiagramsForAllSinks: Boolean = factory.enableDetailedDiagramsForAllSinks

    /**
     * Arguments are passed by name, so reordering the config's constructor cannot swap two flags.
     * A flag that is added to the config but not wired here keeps its default.
     */
    internal fun toConfig(): SourceCodeAnalysisConfig =
        SourceCodeAnalysisConfig(
            enableComplexityAnalysis = enableComplexityAnalysis,
            enableControlFlowAnalysis = enableControlFlowAnalysis,
            enableDataAndControlFlowAnalysis = enableDataAndControlFlowAnalysis,
            enableCascadingFailuresAnalysis = enableCascadingFailuresAnalysis,
            showDataFlowDiagrams = showDataFlowDiagrams,
            showControlFlowDiagrams = showControlFlowDiagrams,
            showCombinedDataAndControlFlowDiagrams = showCombinedDataAndControlFlowDiagrams,
            showCascadingDataFlowDiagrams = showCascadingDataFlowDiagrams,
            showCascadingControlFlowDiagrams = showCascadingControlFlowDiagrams,
            showCascadingCombinedDataAndControlFlowDiagrams = showCascadingCombinedDataAndControlFlowDiagrams,
            enableDetailedDiagramsForAllSinks = enableDetailedDiagramsForAllSinks,
        )
}
