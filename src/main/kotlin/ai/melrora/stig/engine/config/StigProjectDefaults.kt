package ai.melrora.stig.engine.config

import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity

/**
 * The project-wide element defaults (`defaults { }`), which a group and then an element override. Placement, type,
 * import flag and failure severity always have a value; the other settings are null when unset.
 */
data class StigProjectDefaults(
    val sourceProfile: String? = null,
    val placement: StigElementPlacement = StigElementPlacement.DIRECT,
    val elementType: ElementType = ElementType.COMPONENT,
    val importEnabled: Boolean = true,
    val failAt: ProblemSeverity = ProblemSeverity.CRITICAL,
    val pathFeasibility: PathFeasibility? = null,
    val asil: ASIL? = null,
    val build: StigBuildConfig? = null,
    val interfacePointMode: InterfacePointMode? = null,
    val interfacePointLocation: String? = null,
    val provenanceBuild: ProvenanceBuildConfig? = null,
    val softwareUnderAnalysis: SoftwareUnderAnalysisConfig? = null,
    val modelCheck: ModelCheckConfig? = null,
    val stubs: StubsConfig? = null,
    val bitcodeTransforms: BitcodeTransformActivationsConfig? = null,
    val enableComplexityAnalysis: Boolean? = null,
    val runControlFlowAnalysis: Boolean? = null,
    val runDataAndControlFlowAnalysis: Boolean? = null,
    val runCascadingFailuresAnalysis: Boolean? = null,
    val generateDataFlowDiagrams: Boolean? = null,
    val generateControlFlowDiagrams: Boolean? = null,
    val generateMfcPumlDiagram: Boolean? = null,
    val generateCascadingFailuresDataFlowDiagrams: Boolean? = null,
    val generateCascadingFailuresControlFlowDiagrams: Boolean? = null,
    val generateCascadingFailuresCombinedDiagrams: Boolean? = null,
    val enableDetailedDiagramsForAllSinks: Boolean? = null,
)
