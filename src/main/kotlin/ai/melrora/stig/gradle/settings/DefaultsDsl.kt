/*
 * Holds project-wide defaults on top of the settings inherited from OverridableElementDsl, and
 * adds a repository reference. toConfig reads the inherited fields and nested DSL blocks and maps
 * them into one StigProjectDefaults. Unset scalar choices get fixed fallbacks. Nested blocks are
 * converted through their own toConfigOrNull calls, and several analysis and diagram flags are
 * copied from the analyzer execution sub-blocks.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.StigElementPlacement
import ai.melrora.stig.engine.config.StigProjectDefaults
import ai.melrora.stig.gradle.dsl.OverridableElementDsl
import ai.melrora.stig.gradle.dsl.StigRepoRef
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity

open class DefaultsDsl : OverridableElementDsl() {
    /**
     * When this is null, repoName is null, and so is the sourceProfile that toConfig produces.
     */
    var repo: StigRepoRef? = null

    /** Name of [repo], if one is set. */
    internal val repoName: String?
        get() = repo?.name

    /**
     * Fallbacks apply only when a field is null: placement DIRECT, elementType COMPONENT,
     * importEnabled true and failAt CRITICAL. build is filled only when nativeBuildConfigured is
     * true; otherwise it is null, even if the Bazel block holds values. interfacePointLocation is
     * passed on as the absolute path of its file, or null.
     */
    internal fun toConfig(): StigProjectDefaults =
        StigProjectDefaults(
            sourceProfile = repoName?.trimToNull(),
            placement = placement ?: StigElementPlacement.DIRECT,
            elementType = elementType ?: ElementType.COMPONENT,
            importEnabled = importEnabled ?: true,
            failAt = failAt ?: ProblemSeverity.CRITICAL,
            pathFeasibility = analyzerInputDsl.pathFeasibility,
            asil = asil,
            build = if (nativeBuildConfigured) nativeBuildDsl.bazelDsl.toConfigOrNull() else null,
            interfacePointMode = interfacePointMode,
            interfacePointLocation = interfacePointLocation?.file?.absolutePath,
            provenanceBuild = provenanceBuildDsl.toConfigOrNull(),
            softwareUnderAnalysis = softwareUnderAnalysisDsl.toConfigOrNull(),
            modelCheck = modelCheckDsl.toConfigOrNull(),
            stubs = analyzerInputStubsConfigOrNull(analyzerInputDsl),
            bitcodeTransforms = analyzerInputDsl.bitcodeTransformsDsl.toConfigOrNull(),
            enableComplexityAnalysis = complexityMetricsDsl.enabled,
            runControlFlowAnalysis = analyzerExecutionDsl.controlFlowAnalysisDsl.enabled,
            runDataAndControlFlowAnalysis = analyzerExecutionDsl.dataAndControlFlowAnalysisDsl.enabled,
            runCascadingFailuresAnalysis = analyzerExecutionDsl.cascadingFailuresAnalysisDsl.enabled,
            generateDataFlowDiagrams = analyzerExecutionDsl.dataAndControlFlowAnalysisDsl.showDataFlowDiagrams,
            generateControlFlowDiagrams = analyzerExecutionDsl.dataAndControlFlowAnalysisDsl.showControlFlowDiagrams,
            generateMfcPumlDiagram = analyzerExecutionDsl.dataAndControlFlowAnalysisDsl.showCombinedDataAndControlFlowDiagrams,
            generateCascadingFailuresDataFlowDiagrams = analyzerExecutionDsl.cascadingFailuresAnalysisDsl.showDataFlowDiagrams,
            generateCascadingFailuresControlFlowDiagrams = analyzerExecutionDsl.cascadingFailuresAnalysisDsl.showControlFlowDiagrams,
            generateCascadingFailuresCombinedDiagrams = analyzerExecutionDsl.cascadingFailuresAnalysisDsl.showCombinedDataAndControlFlowDiagrams,
            enableDetailedDiagramsForAllSinks = analyzerInputDsl.enableDetailedDiagramsForAllSinks,
        )
}
