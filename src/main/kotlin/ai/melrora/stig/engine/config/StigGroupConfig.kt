package ai.melrora.stig.engine.config

import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity

/**
 * A named group of elements (`group("name") { }`): the settings its elements take unless they set their own. A
 * null value leaves the setting to the project defaults.
 */
data class StigGroupConfig(
    val name: String,
    val sourceProfile: String? = null,
    val placement: StigElementPlacement? = null,
    val elementType: ElementType? = null,
    val importEnabled: Boolean? = null,
    val failAt: ProblemSeverity? = null,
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
)
