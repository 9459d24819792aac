package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.StigElementPlacement
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.settings.BazelBuildDsl
import ai.melrora.stig.gradle.tasks.StigPatchSpec
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.references.StigRepoFile

/**
 * The element settings that the project defaults (`defaults { }`), a group (`group("name") { }`) and an element
 * (`stig { element { } }`) may each set; a narrower scope overrides a broader one. A null value is unset here.
 */
open class OverridableElementDsl {
    var placement: StigElementPlacement? = null
    var elementType: ElementType? = null
    var importEnabled: Boolean? = null
    var failAt: ProblemSeverity? = null
    var asil: ASIL? = null
    var interfacePointMode: InterfacePointMode? = null
    var interfacePointLocation: StigRepoFile? = null

    val analyzerInputDsl = AnalyzerInputDsl()
    val analyzerExecutionDsl = AnalyzerExecutionDsl()
    val sourceCodeSelectionDsl = SourceCodeSelectionDsl()
    val complexityMetricsDsl = ComplexityMetricsDsl()
    val functionDescriptionsDsl = FunctionDescriptionsDsl()
    val provenanceBuildDsl = ProvenanceBuildDsl()
    val softwareUnderAnalysisDsl = SoftwareUnderAnalysisDsl()
    val modelCheckDsl = ModelCheckDsl()
    val diagramOutputsDsl = DiagramOutputFormatsDsl()
    val nativeBuildDsl = NativeBuildDsl()

    /** True once `nativeBuild { }` was called; only then does this scope's Bazel block count. */
    var nativeBuildConfigured: Boolean = false
        private set

    fun analyzerInput(configure: AnalyzerInputDsl.() -> Unit) = analyzerInputDsl.configure()

    fun analyzerExecution(configure: AnalyzerExecutionDsl.() -> Unit) = analyzerExecutionDsl.configure()

    fun sourceCodeSelection(configure: SourceCodeSelectionDsl.() -> Unit) = sourceCodeSelectionDsl.configure()

    fun complexityMetrics(configure: ComplexityMetricsDsl.() -> Unit) = complexityMetricsDsl.configure()

    fun functionDescriptions(configure: FunctionDescriptionsDsl.() -> Unit) = functionDescriptionsDsl.configure()

    fun provenanceBuild(configure: ProvenanceBuildDsl.() -> Unit) = provenanceBuildDsl.configure()

    fun softwareUnderAnalysis(configure: SoftwareUnderAnalysisDsl.() -> Unit) = softwareUnderAnalysisDsl.configure()

    fun modelCheck(configure: ModelCheckDsl.() -> Unit) = modelCheckDsl.configure()

    fun diagramOutputs(configure: DiagramOutputFormatsDsl.() -> Unit) = diagramOutputsDsl.configure()

    fun nativeBuild(configure: NativeBuildDsl.() -> Unit) {
        nativeBuildConfigured = true
        nativeBuildDsl.configure()
    }
}

/** `nativeBuild { bazel { } }`: how the element's native sources are built. */
class NativeBuildDsl {
    val bazelDsl = BazelBuildDsl()

    fun bazel(configure: BazelBuildDsl.() -> Unit) = bazelDsl.configure()
}

/** The architectural element a module declares (`stig { element { } }`), with its group and repo by name. */
class StigElementExtension : OverridableElementDsl() {
    /** The element's identifier; the module name when unset. */
    var id: String? = null
    var groupName: String? = null
    var repoName: String? = null

    /** The element's native activity: its directory in the repo (the module directory when unset), class and namespace. */
    var implementationDir: String? = null
    var implementationClassName: String? = null
    var implementationNamespace: String? = null

    /** The patches applied to the element's native sources before they are built. */
    var patches: List<StigPatchSpec> = emptyList()
}

/** What kind of STIG module a Gradle module is (`stig { module { kind = ... } }`). */
enum class StigModuleKind { MODEL_LIBRARY }

/** `stig { module { } }`: the module kind and, for a model library, its package. */
class StigModuleExtension {
    var kind: StigModuleKind? = null
    var packageName: String? = null
}
