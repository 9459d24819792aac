package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.metamodels.highway.ASIL
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations

/**
 * Outputs can be reused from the build cache when every annotated input matches, so any new
 * setting that changes the output must also be declared as an input.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    enum class FullGraphSimplifyMode {
        NONE,
        ALL,
        OUTSIDE_DEFAULT_NAMESPACE,
    }

    enum class IndirectDispatchResolutionMode {
        STRICT,
        SLOT_SIGNATURE_FALLBACK,
    }

    // Transitive reduction mode: ENABLED, DISABLED (default) or IF_TIMEOUT.
    enum class TredMode {
        ENABLED,
        DISABLED,
        IF_TIMEOUT,
    }

    /**
     * An injected Gradle service, not an input, so it does not take part in the cache key.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Optional, so the task still runs when this is unset. Relative path sensitivity keeps cache
     * keys stable when the project is moved.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarOutputDir: DirectoryProperty

    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configDir: DirectoryProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarRunPlanFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val llvmModuleLlFile: RegularFileProperty

    /**
     * This directory is what Gradle stores in the cache and restores on a hit.
     */
    @get:OutputDirectory
    abstract val convertedOutputDir: DirectoryProperty

    @get:Input
    abstract val demangle: Property<Boolean>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val writeEvidenceText: Property<Boolean>

    @get:Input
    abstract val enableReducedDataFlowGraph: Property<Boolean>

    @get:Input
    abstract val enableFullDataFlowGraph: Property<Boolean>

    @get:Input
    abstract val includeControlFlowInFullGraph: Property<Boolean>

    @get:Input
    abstract val trimFullGraphToSourceSinkPaths: Property<Boolean>

    @get:Input
    abstract val trimControlFlowOnlyGraphToEndpoints: Property<Boolean>

    @get:Input
    abstract val simplifyFullGraphMode: Property<FullGraphSimplifyMode>

    /**
     * No convention is set, so this can stay absent even though the full-graph simplify mode
     * defaults to OUTSIDE_DEFAULT_NAMESPACE.
     */
    @get:Input
    @get:Optional
    abstract val defaultNamespace: Property<String>

    @get:Input
    abstract val enableAsilColoring: Property<Boolean>

    @get:Input
    abstract val asilPaletteStyle: Property<ASILPalette.Style>

    @get:Input
    abstract val controlFlowEntryPointAsil: Property<ASIL>

    @get:Input
    abstract val preserveFullNamespaces: Property<Boolean>

    @get:Input
    abstract val controlFlowIndirectDispatchMode: Property<IndirectDispatchResolutionMode>

    @get:Input
    abstract val highlightInterferenceSinkFill: Property<Boolean>

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    abstract val activityName: Property<String>

    // Transitive reduction mode - ENABLED, DISABLED, IF_TIMEOUT
    @get:Input
    abstract val tredMode: Property<TredMode>

    // Timeout in seconds for the render probe
    @get:Input
    abstract val renderProbeTimeoutSeconds: Property<Int>

    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    @get:Input
    abstract val showDataFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showDataFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForCascadingFailures: Property<Boolean>

    /**
     * A set collapses duplicate names. The empty-set convention lets the task read this when
     * nothing is configured.
     */
    @get:Input
    abstract val knownFactsExpectedSourcesObserved: SetProperty<String>

    @get:Input
    abstract val knownFactsExpectedSinksReached: SetProperty<String>

    @get:Input
    abstract val knownFactsExpectedSinksNotReached: SetProperty<String>

    /**
     * Only the injected service, the output directory and the optional inputs lack a convention,
     * so get() on any other input never fails for lack of a value.
     */
    init {
        demangle.convention(true)
        cxxfiltBinary.convention("c++filt")
        writeEvidenceText.convention(true)
        enableReducedDataFlowGraph.convention(true)
        enableFullDataFlowGraph.convention(true)
        // Full graph is data-flow only by default; control flow can be enabled explicitly.
        includeControlFlowInFullGraph.convention(false)
        trimFullGraphToSourceSinkPaths.convention(true)
        trimControlFlowOnlyGraphToEndpoints.convention(false)
        simplifyFullGraphMode.convention(FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE)
        enableAsilColoring.convention(true)
        asilPaletteStyle.convention(ASILPalette.defaultStyle)
        controlFlowEntryPointAsil.convention(ASIL.B)
        preserveFullNamespaces.convention(false)
        // Call-graph signature expansion is strict by default.
        controlFlowIndirectDispatchMode.convention(IndirectDispatchResolutionMode.STRICT)
        highlightInterferenceSinkFill.convention(false)
        codePresent.convention(true)
        activityName.convention("")
        tredMode.convention(TredMode.DISABLED)
        renderProbeTimeoutSeconds.convention(15)
        analysisDepth.convention(AnalysisDepth.BOTH)
        showDataFlowDiagramsForDataAndControlFlow.convention(true)
        showControlFlowDiagramsForDataAndControlFlow.convention(true)
        showCombinedDiagramsForDataAndControlFlow.convention(false)
        showDataFlowDiagramsForCascadingFailures.convention(true)
        showControlFlowDiagramsForCascadingFailures.convention(true)
        showCombinedDiagramsForCascadingFailures.convention(false)
        knownFactsExpectedSourcesObserved.convention(emptySet())
        knownFactsExpectedSinksReached.convention(emptySet())
        knownFactsExpectedSinksNotReached.convention(emptySet())

        // Skip entire task when no code is present
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * The three ratios decrease from activity (0.80) to namespace (0.55) to function (0.30).
     */
    private val ACTIVITY_CLUSTER_WHITE_RATIO = 0.80
    private val NAMESPACE_CLUSTER_WHITE_RATIO = 0.55
    private val FUNCTION_CLUSTER_WHITE_RATIO = 0.30
    /**
     * These private fields carry no input annotation, so Gradle does not track them as task
     * inputs.
     */
    private val CLUSTER_FILL_NEUTRAL = "#F5F7FA"
    private val FILL_DEFAULT = "#eceff1"
    private val FILL_SOURCE = "#c8e6c9"
    private val FILL_SINK = "#ffcdd2"
    private val FILL_SOURCE_SINK = "#ffe0b2"
    private val FILL_ROOT = "#e3f2fd"
    private val FILL_REDUCED_SOURCE = "#e8f5e9"
    private val FILL_REDUCED_SINK = "#ffebee"
    private val FILL_REDUCED_SOURCE_SINK = "#fff3e0"
    private val COLOR_BORDER = "#455a64"
    private val COLOR_EDGE_REDUCED = "#546e7a"
    private val COLOR_EDGE_CONTROL = "#90a4ae"
    private val COLOR_INTERFERENCE = "#4A148C"
    private val labelLineBreakToken = "__STIG_LABEL_LB__"

    companion object {
        /**
         * Compile-time constants, private to this class.
         */
        private const val maxNodesForIterativeSimplification = 20_000
        private const val maxEdgesForIterativeSimplification = 120_000
        private const val endpointMetadataSuffix = ".endpoints.json"
        private const val DEFAULT_VTABLE_VPTR_OFFSET = 2
    }
}
