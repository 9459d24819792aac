/*
 * Gradle task converting PhASAR raw taint results into Graphviz DOT diagrams, text evidence and a
 * JSON sidecar. run() picks views from depth and show flags, pairs each sink directory with its
 * taint config and raw file, and calls convertOneSink, which parses an instruction-level FullGraph
 * and either collapses it to a function call graph (control-flow views) or trims and simplifies it
 * (data-flow views). Indirect calls use a vtable index read once from LLVM IR when a control-flow
 * view exists. Endpoint ASILs colour nodes and flag lower-ASIL flows into sinks. Postcondition
 * GradleExceptions are collected across sinks and rethrown together.
 */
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
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.resolveExecutable
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import com.fasterxml.jackson.databind.JsonNode
import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import java.util.ArrayDeque
import ai.melrora.stig.gradle.support.StigIcon
import java.util.concurrent.TimeUnit
import kotlin.comparisons.compareBy
import java.util.LinkedHashMap
import kotlin.Pair

/**
 * Outputs may be restored from the build cache. The key is formed from the properties annotated
 * below, and the directory and file inputs are compared by relative path, so moving the build
 * elsewhere does not change the key by itself.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {


    /**
     * Controls which transit nodes simplifyFullGraphForReadability collapses. NONE returns the
     * graph untouched, ALL lets every eligible single-in/single-out non-call node go, and
     * OUTSIDE_DEFAULT_NAMESPACE collapses a node only when it and both neighbours are known to lie
     * outside every configured default namespace.
     */
    enum class FullGraphSimplifyMode {
        /**
         * Checked first in simplifyFullGraphForReadability, which then returns its input graph as
         * is.
         */
        NONE,
        /**
         * Eligible nodes are removed regardless of namespace. Eligibility still applies: no
         * callee, not an endpoint, and exactly one predecessor and one successor in the same
         * function.
         */
        ALL,
        /**
         * Needs defaultNamespace. With none configured, shouldSimplifyTransitNodeForMode returns
         * false for every node and convertOneSink logs that simplification is off for the sink.
         */
        OUTSIDE_DEFAULT_NAMESPACE,
    }

    /**
     * Decides how parseFullGraph uses vtable slot matches gathered across all classes for an
     * indirect call, after receiver-class lookup and local facts have been tried.
     */
    enum class IndirectDispatchResolutionMode {
        /**
         * Adds a slot match only when the signature filter leaves exactly one candidate. Two or
         * more candidates add none, and the call may stay unresolved.
         */
        STRICT,
        /**
         * Adds every slot match that survives the signature filter, so one indirect call can yield
         * several call edges.
         */
        SLOT_SIGNATURE_FALLBACK,
    }

    // Transitive reduction mode: ENABLED, DISABLED (default) or IF_TIMEOUT.
    enum class TredMode {
        /**
         * Runs tred on every written detailed DOT when tred can be resolved. Otherwise it logs and
         * leaves the file.
         */
        ENABLED,
        /**
         * maybeApplyTredToDetailedDot returns at once, and detailed DOT files stay as written.
         */
        DISABLED,
        /**
         * Probe-renders with dot under renderProbeTimeoutSeconds and runs tred only when that
         * probe does not finish with exit code 0.
         */
        IF_TIMEOUT,
    }

    /**
     * Injected by Gradle. demangleNames passes it to buildSymbolDisplayNames; the tred and dot
     * runs use ProcessBuilder directly instead.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Root holding <viewPath>/<sink> directories with PhASAR raw results. When it is unset or
     * absent, run logs and returns without converting and leaves the converted directory empty.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarOutputDir: DirectoryProperty

    /**
     * Holds the <cfgRelDir>/<sink>.json taint configs and the optional <sink>.endpoints.json ASIL
     * metadata beside them. When it is unset or absent, run returns early, as for a missing output
     * dir.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configDir: DirectoryProperty

    /**
     * JSON array of run records with outDir and entryPoints, which parseEntryPointsByViewAndSink
     * turns into entry points per view and sink. A missing or unparsable file simply yields no
     * entry points.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarRunPlanFile: RegularFileProperty

    /**
     * LLVM IR text scanned by loadVtableDispatchIndex. It is required only when a
     * control-flow-only view directory exists under the PhASAR output, and then its absence fails
     * the whole task.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val llvmModuleLlFile: RegularFileProperty

    /**
     * Deleted recursively and recreated at the start of each run, then filled with
     * <viewPath>/<sink>/ outputs.
     */
    @get:OutputDirectory
    abstract val convertedOutputDir: DirectoryProperty

    /**
     * Affects display labels only. The c++filt lookup for strict vtable resolution is done
     * separately and ignores this flag.
     */
    @get:Input
    abstract val demangle: Property<Boolean>

    /**
     * Name or path handed to resolveExecutable. A failed lookup becomes a null executable, which
     * means identity labels rather than an error, except when strict control-flow resolution needs
     * it.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * When false, every *_summarized.txt and *_detailed.txt is deleted instead of being written.
     */
    @get:Input
    abstract val writeEvidenceText: Property<Boolean>

    /**
     * Gates the *_summarized.dot/.txt pair. When enableFullDataFlowGraph is also false, run skips
     * all conversion.
     */
    @get:Input
    abstract val enableReducedDataFlowGraph: Property<Boolean>

    /**
     * Gates the *_detailed.dot/.txt pair. When it is false for a data-flow view, the reduced graph
     * is still derived from a prepared graph that is never written.
     */
    @get:Input
    abstract val enableFullDataFlowGraph: Property<Boolean>

    /**
     * Baseline for data-flow views; each view ORs it with its show*Combined flag. The control-flow
     * view always sets it to true.
     */
    @get:Input
    abstract val includeControlFlowInFullGraph: Property<Boolean>

    /**
     * When true, prepareDataFlowGraphForOutput keeps only nodes on source-to-sink paths, plus all
     * sinks, via trimToSourceSinkPaths before any simplification.
     */
    @get:Input
    abstract val trimFullGraphToSourceSinkPaths: Property<Boolean>

    /**
     * Read by buildFunctionControlFlowGraph. When true and endpoints exist, only functions
     * reachable from the roots that can also reach an endpoint are kept.
     */
    @get:Input
    abstract val trimControlFlowOnlyGraphToEndpoints: Property<Boolean>

    /**
     * Transit-node simplification applied to detailed data-flow graphs; see FullGraphSimplifyMode.
     */
    @get:Input
    abstract val simplifyFullGraphMode: Property<FullGraphSimplifyMode>

    /**
     * One or more namespaces, split on whitespace, commas and semicolons by
     * configuredDefaultNamespaces. Optional, so it may be left unset.
     */
    @get:Input
    @get:Optional
    abstract val defaultNamespace: Property<String>

    /**
     * Switches node, edge and cluster colouring between ASIL palette colours and the fixed FILL_*
     * colours. Interference edges are drawn only when this is true.
     */
    @get:Input
    abstract val enableAsilColoring: Property<Boolean>

    /**
     * Palette passed to FullGraphAsil.fillHex and desaturatedFillHex for every ASIL-coloured fill.
     */
    @get:Input
    abstract val asilPaletteStyle: Property<ASILPalette.Style>

    /**
     * ASIL given to the roots of function-level graphs and propagated to everything they call.
     */
    @get:Input
    abstract val controlFlowEntryPointAsil: Property<ASIL>

    /**
     * When true, compactFunctionLabel keeps the whole qualified head instead of only the last two
     * segments.
     */
    @get:Input
    abstract val preserveFullNamespaces: Property<Boolean>

    /**
     * Resolution policy for indirect calls whose callee cannot be pinned down by receiver class;
     * see IndirectDispatchResolutionMode.
     */
    @get:Input
    abstract val controlFlowIndirectDispatchMode: Property<IndirectDispatchResolutionMode>

    /**
     * When true, a failed sink is filled with two colours, observed ASIL then expected ASIL,
     * instead of the expected ASIL alone.
     */
    @get:Input
    abstract val highlightInterferenceSinkFill: Property<Boolean>

    /**
     * Predicate input for onlyIf. When it is false, Gradle skips the task before run is entered.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * When not blank, wraps detailed and function-level graphs in an extra activity cluster. Blank
     * means no such cluster.
     */
    @get:Input
    abstract val activityName: Property<String>

    // Transitive reduction mode - ENABLED, DISABLED, IF_TIMEOUT
    @get:Input
    abstract val tredMode: Property<TredMode>

    // Timeout in seconds for the render probe
    @get:Input
    abstract val renderProbeTimeoutSeconds: Property<Int>

    /**
     * GROUP and LEAF pick the per-depth data_flow views, BOTH picks both and ANY picks neither. It
     * also decides the postcondition depth when the config path does not.
     */
    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * Adds the data_and_control_flow all_sinks view and, per depth, its data_flow views.
     */
    @get:Input
    abstract val showDataFlowDiagramsForDataAndControlFlow: Property<Boolean>

    /**
     * Adds the control_flow view of data_and_control_flow_analysis, the only view converted as
     * control-flow-only.
     */
    @get:Input
    abstract val showControlFlowDiagramsForDataAndControlFlow: Property<Boolean>

    /**
     * ORed into includeControlFlowInFullGraph for every data_and_control_flow data view.
     */
    @get:Input
    abstract val showCombinedDiagramsForDataAndControlFlow: Property<Boolean>

    /**
     * Adds the cascading_failure all_sinks view and, per depth, its data_flow views.
     */
    @get:Input
    abstract val showDataFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForCascadingFailures: Property<Boolean>

    /**
     * ORed into includeControlFlowInFullGraph for every cascading_failure data view.
     */
    @get:Input
    abstract val showCombinedDiagramsForCascadingFailures: Property<Boolean>

    /**
     * Known-fact sets forwarded unchanged to StigAnalysisPostconditions for each converted sink;
     * all three default to empty.
     */
    @get:Input
    abstract val knownFactsExpectedSourcesObserved: SetProperty<String>

    @get:Input
    abstract val knownFactsExpectedSinksReached: SetProperty<String>

    @get:Input
    abstract val knownFactsExpectedSinksNotReached: SetProperty<String>

    /**
     * Conventions apply only when the build script leaves a property unset.
     */
    init {
        demangle.convention(true)
        cxxfiltBinary.convention("c++filt")
        writeEvidenceText.convention(true)
        enableReducedDataFlowGraph.convention(true)
        enableFullDataFlowGraph.convention(true)
        // Full graph is data-flow only by default; control flow can be enabled explicitly.
        includeControlFlowInFullGraph.convention(false)
        // Trimming is on by default, so detailed data-flow graphs show only source-to-sink paths
        // unless it is disabled.
        trimFullGraphToSourceSinkPaths.convention(true)
        trimControlFlowOnlyGraphToEndpoints.convention(false)
        // With this default and no defaultNamespace, nothing is simplified and a lifecycle message
        // is logged per sink.
        simplifyFullGraphMode.convention(FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE)
        enableAsilColoring.convention(true)
        asilPaletteStyle.convention(ASILPalette.defaultStyle)
        // Same level as the fallback ASIL B used throughout for endpoints without metadata.
        controlFlowEntryPointAsil.convention(ASIL.B)
        preserveFullNamespaces.convention(false)
        // Call-graph signature expansion is strict by default.
        controlFlowIndirectDispatchMode.convention(IndirectDispatchResolutionMode.STRICT)
        highlightInterferenceSinkFill.convention(false)
        codePresent.convention(true)
        activityName.convention("")
        // tred never runs unless the mode is changed.
        tredMode.convention(TredMode.DISABLED)
        // Seconds; values below 1 are raised to 1 when used.
        renderProbeTimeoutSeconds.convention(15)
        // Both group and leaf per-depth views are converted by default.
        analysisDepth.convention(AnalysisDepth.BOTH)
        showDataFlowDiagramsForDataAndControlFlow.convention(true)
        showControlFlowDiagramsForDataAndControlFlow.convention(true)
        // Combined diagrams are off by default, so data views contain data edges only unless
        // includeControlFlowInFullGraph is set.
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
     * Ratio handed to desaturatedFillHex for the outermost activity cluster. The namespace and
     * function ratios below are smaller, so each nesting level gets its own shade.
     */
    private val ACTIVITY_CLUSTER_WHITE_RATIO = 0.80

    /**
     * Ratio for namespace clusters in both detailed and function-level graphs.
     */
    private val NAMESPACE_CLUSTER_WHITE_RATIO = 0.55

    /**
     * Ratio for function clusters, used only in the detailed graph because function-level graphs
     * have no function clusters.
     */
    private val FUNCTION_CLUSTER_WHITE_RATIO = 0.30

    /** Neutral cluster fill used when [asilColoringEnabled] is false. */
    private val CLUSTER_FILL_NEUTRAL = "#F5F7FA"

    /**
     * Fill for any node that is neither source nor sink and has no ASIL, in all three DOT
     * builders.
     */
    private val FILL_DEFAULT = "#eceff1"

    /**
     * Source fill when ASIL colouring is off, in the detailed and function-level graphs.
     */
    private val FILL_SOURCE = "#c8e6c9"

    /**
     * Sink fill when ASIL colouring is off, in the detailed and function-level graphs.
     */
    private val FILL_SINK = "#ffcdd2"

    /**
     * Fill for a detailed-graph node that is both a source and a sink, when ASIL colouring is off.
     */
    private val FILL_SOURCE_SINK = "#ffe0b2"

    /**
     * Fill for a function-level root that is not an endpoint, when colouring is off.
     */
    private val FILL_ROOT = "#e3f2fd"

    /**
     * Reduced-graph source fill, used by buildReducedDot when colouring is off.
     */
    private val FILL_REDUCED_SOURCE = "#e8f5e9"

    /**
     * Reduced-graph sink fill when colouring is off.
     */
    private val FILL_REDUCED_SINK = "#ffebee"

    /**
     * Reduced-graph fill for a function configured as both source and sink, when colouring is off.
     */
    private val FILL_REDUCED_SOURCE_SINK = "#fff3e0"

    /**
     * Outline for every node and cluster, and the default edge colour of the detailed and
     * function-level graphs.
     */
    private val COLOR_BORDER = "#455a64"

    /**
     * Default edge colour in the summarized data-flow graph, passed to emitDotEdge as
     * defaultColor.
     */
    private val COLOR_EDGE_REDUCED = "#546e7a"

    /**
     * Colour of dashed control-flow edges that are not interference edges.
     */
    private val COLOR_EDGE_CONTROL = "#90a4ae"

    /**
     * Colour and font colour of edges labelled Cascading fault.
     */
    private val COLOR_INTERFERENCE = "#4A148C"

    /**
     * Placeholder put between label lines in buildFullDot. dotQuoteLabel swaps it for the DOT
     * newline escape after escaping, so that escape is not itself escaped.
     */
    private val labelLineBreakToken = "__STIG_LABEL_LB__"

    companion object {
    /**
     * simplifyFullGraphForReadability rebuilds adjacency and copies the graph once per removed
     * node, so graphs above either limit are returned unsimplified with a lifecycle message.
     * bypassNonEndpointCallNodes applies the same numbers through its own locals.
     */
    private const val maxNodesForIterativeSimplification = 20_000

        /**
         * Edge limit paired with the node limit; exceeding either one skips simplification.
         */
        private const val maxEdgesForIterativeSimplification = 120_000

        /**
         * Same suffix that readEndpointAsilMetadata appends to the config's base name.
         */
        private const val endpointMetadataSuffix = ".endpoints.json"

        /**
         * Same offset loadVtableDispatchIndex assumes for a vtable with no recorded vptr store.
         */
        private const val DEFAULT_VTABLE_VPTR_OFFSET = 2

    }

    /**
     * Main conversion loop.
     *
     * Responsibilities:
     * 1) Deletes previous converted output.
     * 2) Resolves optional dependencies (cxxfilt, entry-point map).
     * 3) Iterates configured views (cfg root + view root) and executes conversion for each sink.
     * 4) Aggregates success/skip metrics for deterministic lifecycle logging.
     */
    @TaskAction
    fun run() {
        logger.lifecycle("stigConvertPhasarRawToDot: start")

        // Elapsed times are logged as the nanoTime delta divided by 1_000_000 to get ms, then by
        // 1000.0; e.g. 2_345_000_000 ns prints 2.345 s.
        val startedAt = System.nanoTime()
        // Postcondition violations are collected across all sinks and reported together at the end.
        val accumulatedPostconditionViolations = ArrayList<String>()

        // The whole output tree is deleted so sinks or views dropped since an earlier run leave no
        // stale diagrams. mkdirs follows so the declared output exists even when the run returns
        // early.
        val convertedRoot = convertedOutputDir.get().asFile
        if (convertedRoot.exists()) {
            convertedRoot.deleteRecursively()
        }
        convertedRoot.mkdirs()

        val generateReduced = enableReducedDataFlowGraph.get()
        val generateFull = enableFullDataFlowGraph.get()
        // Checked before the input directories, so disabling both outputs skips the task body even
        // without PhASAR output.
        if (!generateReduced && !generateFull) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: both reduced and full graph generation disabled; skipping",
            )
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }

        // Optional properties, hence orNull. An unset value and a path that does not exist are
        // handled the same way.
        val outRoot = phasarOutputDir.orNull?.asFile
        val cfgRoot = configDir.orNull?.asFile
        if (outRoot == null || !outRoot.exists()) {
            logger.lifecycle("stigConvertPhasarRawToDot: phasar output dir missing; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }
        if (cfgRoot == null || !cfgRoot.exists()) {
            logger.lifecycle("stigConvertPhasarRawToDot: config dir missing; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }

        // Null when demangling is off or the lookup throws. A null executable makes demangleNames
        // return each symbol as its own label.
        val cxxfiltResolved = if (demangle.get()) runCatching { resolveExecutable(cxxfiltBinary.get()) }.getOrNull() else null
        // Keep strict vtable-resolution capability independent from the demangle toggle.
        val cxxfiltResolvedForStrictResolution = runCatching { resolveExecutable(cxxfiltBinary.get()) }.getOrNull()
        // A run plan that is configured but absent counts as no run plan.
        val runPlanFile = phasarRunPlanFile.orNull?.asFile?.takeIf { it.exists() }
        // Keys have the form viewPath/sink so the sink loop can look them up with runPlanKey.
        val entryPointsByViewAndSink = if (runPlanFile != null) {
            parseEntryPointsByViewAndSink(runPlanFile, outRoot)
        } else {
            emptyMap()
        }
        if (entryPointsByViewAndSink.isNotEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: loaded entry points for {} view/sink pair(s) from '{}'",
                entryPointsByViewAndSink.size,
                phasarRunPlanFile.get().asFile.absolutePath,
            )
        }
        // Logs the effective settings once so per-sink results can be read against them.
        logger.lifecycle(
            "stigConvertPhasarRawToDot: settings reduced={}, full={}, includeControlFlowInFullGraph={}, trimFullToSourceSinkPaths={}, simplifyMode={}, asilColoring={}, asilPaletteStyle='{}', controlFlowEntryPointAsil='{}'",
            generateReduced,
            generateFull,
            includeControlFlowInFullGraph.get(),
            trimFullGraphToSourceSinkPaths.get(),
            simplifyFullGraphMode.get(),
            enableAsilColoring.get(),
            asilPaletteStyle.get(),
            controlFlowEntryPointAsil.get(),
        )
        logger.lifecycle(
            "stigConvertPhasarRawToDot: controlFlowOnly trim to endpoints={}",
            trimControlFlowOnlyGraphToEndpoints.get(),
        )

        val paletteStyle = asilPaletteStyle.get()
        // Converted once, so every sink shares the same FullGraphAsil seed for function-level
        // roots.
        val entryPointAsil = FullGraphAsil.fromAsil(controlFlowEntryPointAsil.get())
        val indirectDispatchMode = controlFlowIndirectDispatchMode.get()

        logger.lifecycle(
            "stigConvertPhasarRawToDot: control-flow indirect dispatch mode='{}'",
            indirectDispatchMode,
        )

        val converted = mutableListOf<String>()
        val skipped = mutableListOf<String>()

        // Default for group views that only publish *_data_flow (and combined variants).
        val defaultIncludeControlFlowInFullGraph = includeControlFlowInFullGraph.get()

        // ANY matches neither branch, so for it only the three views added before the depth checks
        // are converted.
        val depth = analysisDepth.get()
        val wantGroup = depth == AnalysisDepth.GROUP || depth == AnalysisDepth.BOTH
        val wantLeaf = depth == AnalysisDepth.LEAF || depth == AnalysisDepth.BOTH
        val showDcfData = showDataFlowDiagramsForDataAndControlFlow.get()
        val showDcfControl = showControlFlowDiagramsForDataAndControlFlow.get()
        val showDcfCombined = showCombinedDiagramsForDataAndControlFlow.get()
        val showCasData = showDataFlowDiagramsForCascadingFailures.get()
        val showCasCombined = showCombinedDiagramsForCascadingFailures.get()

        // Order affects only processing and logging: control_flow first, then the all_sinks views,
        // then group and leaf data_flow views. The first three views use GROUP paths whatever the
        // depth setting.
        val allViewSpecs = buildList {
            // The control-flow view always carries control flow and is the only spec with
            // controlFlowOnly set, which routes its sinks through the function-level branch of
            // convertOneSink.
            if (showDcfControl) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            view = "control_flow",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            "control_flow",
                        ),
                        includeControlFlowInFullGraph = true,
                        controlFlowOnly = true,
                    ),
                )
            }
            // showDcfCombined or the task-wide default decides whether control edges stay in this
            // view's detailed graph.
            if (showDcfData) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            view = "all_sinks",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            "all_sinks",
                        ),
                        includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                    ),
                )
            }
            if (showCasData) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "cascading_failure_analysis",
                            AnalysisDepth.GROUP,
                            view = "all_sinks",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "cascading_failure_analysis",
                            AnalysisDepth.GROUP,
                            "all_sinks",
                        ),
                        includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                    ),
                )
            }
            // Per-depth views depend on both depth and show flags; e.g. depth LEAF with
            // showCasData true adds only the leaf cascading_failure data_flow view from these
            // blocks.
            if (wantGroup) {
                if (showDcfData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.GROUP,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.GROUP,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
                if (showCasData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.GROUP,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.GROUP,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
            }
            if (wantLeaf) {
                if (showDcfData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.LEAF,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.LEAF,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
                if (showCasData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.LEAF,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.LEAF,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
            }
        }
        val viewSpecs = allViewSpecs

        // Strict vtable-resolution must be explicit: only run and validate preconditions
        // when control-flow-only views are actually present in this conversion run.
        val strictControlFlowRequested = viewSpecs.any { spec ->
            spec.controlFlowOnly && run {
                // Only the existence of the source view directory counts, so a control_flow
                // directory with no sinks still triggers the precondition checks.
                val viewRoot = outRoot.resolve(spec.viewPath)
                viewRoot.exists() && viewRoot.isDirectory
            }
        }
        // Called outside the per-sink try blocks, so a failed precondition aborts the whole task
        // with GradleException instead of being collected per sink. Returns null when no
        // control-flow view is present.
        val vtableDispatchIndex = runPreconditionChecksForControlFlowResolution(
            strictControlFlowRequested = strictControlFlowRequested,
            llvmModuleLl = llvmModuleLlFile.orNull?.asFile,
            cxxfiltExe = cxxfiltResolvedForStrictResolution,
        )

        for (spec in viewSpecs) {
            // Outputs mirror the source layout as <converted>/<viewPath>/<sink>/.
            val sourceViewRoot = outRoot.resolve(spec.viewPath)
            val outputViewRoot = convertedRoot.resolve(spec.viewPath)
            // A missing view directory is passed over silently and is not counted as skipped.
            if (!sourceViewRoot.exists() || !sourceViewRoot.isDirectory) continue

            // Only subdirectories are sinks, processed in name order so logs and counts are
            // stable. A null listing from an I/O error processes none.
            sourceViewRoot.listFiles()
                ?.filter { it.isDirectory }
                ?.sortedBy { it.name }
                ?.forEach sinkLoop@{ sourceSinkDir ->
                    val sink = sourceSinkDir.name
                    val outputSinkDir = outputViewRoot.resolve(sink)
                    // Same viewPath/sink shape as the keys built by parseEntryPointsByViewAndSink.
                    val runPlanKey = "${spec.viewPath}/${sink}"
                    val runPlanEntryPoints = entryPointsByViewAndSink[runPlanKey].orEmpty()
                    // Null when <cfgRoot>/<cfgRelDir>/<sink>.json does not exist.
                    val cfgFile = resolveConfigFile(cfgRoot, spec.cfgRelDir, sink)
                    val rawFile = findRawResultsFile(sourceSinkDir)

                    // A missing config or raw results file marks the sink as skipped, and nothing
                    // is written for it.
                    if (cfgFile == null || rawFile == null || !rawFile.exists()) {
                        skipped += sourceSinkDir.absolutePath
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: skip sink='{}' (cfgResolved={}, rawExists={})",
                            sink,
                            cfgFile != null,
                            rawFile?.exists() == true,
                        )
                        return@sinkLoop
                    }

                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: diagram start view='{}' sink='{}' raw='{}' cfg='{}' out={}",
                        spec.viewPath,
                        sink,
                        rawFile.absolutePath,
                        cfgFile.absolutePath,
                        outputSinkDir.absolutePath,
                    )

                    val sinkStartedAt = System.nanoTime()
                    // GradleException from convertOneSink, from postconditions or from configured
                    // entry points missing in the call graph, is collected and fails the build at
                    // the end. Any other Throwable, such as a JSON parse error, is only logged and
                    // marks the sink skipped.
                    val result = try {
                        convertOneSink(
                            sinkOutputDir = outputSinkDir,
                            cfgFile = cfgFile,
                            rawFile = rawFile,
                            runPlanEntryPoints = runPlanEntryPoints,
                            cxxfiltExe = cxxfiltResolved,
                            paletteStyle = paletteStyle,
                            controlFlowEntryPointAsil = entryPointAsil,
                            includeControlFlowInFullGraph = spec.includeControlFlowInFullGraph,
                            controlFlowOnly = spec.controlFlowOnly,
                            vtableDispatchIndex = vtableDispatchIndex,
                            indirectDispatchMode = indirectDispatchMode,
                        )
                    } catch (ex: GradleException) {
                        val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                        // The message keeps view and sink so the final combined error names every
                        // failing pair.
                        accumulatedPostconditionViolations += "view='${spec.viewPath}' sink='$sink': ${ex.message ?: ex.javaClass.simpleName}"
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: postcondition VIOLATION (accumulated) view='{}' sink='{}' ({} s)",
                            spec.viewPath,
                            sink,
                            sinkElapsedMs / 1000.0,
                        )
                        return@sinkLoop
                    } catch (ex: Throwable) {
                        val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram failed view='{}' sink='{}' ({}) ({} s)",
                            spec.viewPath,
                            sink,
                            ex.message ?: ex.javaClass.simpleName,
                            sinkElapsedMs / 1000.0,
                        )
                        skipped += sourceSinkDir.absolutePath
                        return@sinkLoop
                    }
                    val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                    // hasAnyGraph is true when reduced edges or full nodes were produced. A sink
                    // with text evidence but no graph is counted as skipped.
                    if (result.hasAnyGraph) {
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram done view='{}' sink='{}' hasGraph={} reducedEdges={} fullNodes={} fullEdges={} ({} s)",
                            spec.viewPath,
                            sink,
                            result.hasAnyGraph,
                            result.reducedEdgeCount,
                            result.fullNodeCount,
                            result.fullEdgeCount,
                            sinkElapsedMs / 1000.0,
                        )
                        converted += "${outputSinkDir.absolutePath} (reducedEdges=${result.reducedEdgeCount}, fullNodes=${result.fullNodeCount}, fullEdges=${result.fullEdgeCount})"
                    } else {
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram done view='{}' sink='{}' hasGraph={} ({} s)",
                            spec.viewPath,
                            sink,
                            result.hasAnyGraph,
                            sinkElapsedMs / 1000.0,
                        )
                        skipped += sourceSinkDir.absolutePath
                    }
                }
        }

        logger.lifecycle(
            "stigConvertPhasarRawToDot: converted {} sink(s), skipped {} sink(s)",
            converted.size,
            skipped.size,
        )
        // The full path lists are built only at info level since they can be long.
        if (logger.isInfoEnabled) {
            if (converted.isNotEmpty()) logger.info("stigConvertPhasarRawToDot: converted sinks: {}", converted.joinToString(", "))
            if (skipped.isNotEmpty()) logger.info("stigConvertPhasarRawToDot: skipped sinks: {}", skipped.joinToString(", "))
        }
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")

        // Thrown last, after counts and timing are logged; e.g. two failing sinks give one
        // exception listing both, each on its own "  - " line.
        if (accumulatedPostconditionViolations.isNotEmpty()) {
            throw GradleException(
                "stigConvertPhasarRawToDot: ${accumulatedPostconditionViolations.size} postcondition violation(s) " +
                    "across all sinks/views (CRITICAL — build blocked):\n" +
                    "  - ${accumulatedPostconditionViolations.joinToString("\n  - ")}",
            )
        }
    }



    /**
     * Prefers <sinkDir>/psr-raw-results.txt. Otherwise it walks sinkDir recursively for files
     * whose lower-cased name contains psr-raw-results, or contains raw and ends in .txt, and
     * returns the most recently modified one. E.g. foo-RAW.txt matches but raw.json does not; no
     * match gives null.
     */
    private fun findRawResultsFile(sinkDir: File): File? {
        val direct = sinkDir.resolve("psr-raw-results.txt")
        if (direct.exists()) {
            return direct
        }
        return sinkDir.walkTopDown()
            .filter { file ->
                val name = file.name.lowercase()
                file.isFile &&
                    (name.contains("psr-raw-results") || (name.contains("raw") && name.endsWith(".txt")))
            }
            .toList()
            .maxByOrNull { it.lastModified() }
    }

    /**
     * Builds <cfgRoot>/<cfgRelDir>/<sink>.json and returns it only if it exists.
     */
    private fun resolveConfigFile(cfgRoot: File, cfgRelDir: String, sink: String): File? {
        val candidate = cfgRoot.resolve("$cfgRelDir/$sink.json")
        return candidate.takeIf { it.exists() }
    }

    /**
     * Maps viewPath/sink to the normalized entry-point symbols of every run-plan record whose
     * outDir lies at least three segments below the PhASAR output root. Records from several runs
     * with the same key merge into one insertion-ordered set.
     */
    private fun parseEntryPointsByViewAndSink(
        runPlanFile: File,
        phasarOutputRoot: File,
    ): Map<String, Set<String>> {
        val mapper = jacksonObjectMapper()
        // A parse failure is logged and yields an empty map, so conversion goes on with fallback
        // entry points.
        val runPlanRoot = runCatching { mapper.readTree(runPlanFile) }
            .getOrElse { ex ->
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: failed to parse run plan '{}': {}",
                    runPlanFile.absolutePath,
                    ex.message ?: ex.javaClass.simpleName,
                )
                return emptyMap()
            }

        // Only a top-level array is understood; any other JSON shape yields no entry points
        // without a log line.
        if (!runPlanRoot.isArray) {
            return emptyMap()
        }

        // Canonical paths resolve symlinks, so an outDir written through another path to the same
        // directory still relativizes. On an I/O error the absolute path is used instead.
        val outputRootPath = runCatching { phasarOutputRoot.canonicalFile.toPath() }
            .getOrElse { phasarOutputRoot.absoluteFile.toPath() }

        val byViewAndSink = linkedMapOf<String, MutableSet<String>>()
        for (run in runPlanRoot) {
            val outDir = run.path("outDir").asText("").trim()
            if (outDir.isBlank()) {
                continue
            }
            val outDirPath = runCatching { File(outDir).canonicalFile.toPath() }
                .getOrElse { File(outDir).absoluteFile.toPath() }
            // relativize throws when the two paths cannot be related, e.g. when they have
            // different roots; such records are skipped.
            val relative = runCatching {
                outputRootPath.relativize(outDirPath).toString().replace(File.separatorChar, '/').trim('/')
            }.getOrNull() ?: continue
            // A record outside the root relativizes to a path starting with .., and the root
            // itself to an empty string; both are ignored.
            if (relative.isBlank() || relative.startsWith("..")) {
                continue
            }
            // Runs are keyed by the first three path segments below the output root.
            val segments = relative.split('/').filter { it.isNotBlank() }
            if (segments.size < 3) {
                continue
            }
            // E.g. outDir <root>/v1/v2/sinkA/run3 gives segments [v1, v2, sinkA, run3] and key
            // v1/v2/sinkA. Deeper segments are ignored, and fewer than three skip the record.
            val key = "${segments[0]}/${segments[1]}/${segments[2]}"
            val entryPoints = run.path("entryPoints")
            // Checked before getOrPut, so a record without an entryPoints array adds no empty
            // bucket.
            if (!entryPoints.isArray) {
                continue
            }
            val bucket = byViewAndSink.getOrPut(key) { linkedSetOf() }
            for (entryPointNode in entryPoints) {
                // Normalized with normalizeLlSymbol, the helper also applied to raw section names,
                // so entries compare against parsed function names. Blank results are dropped.
                val entryPoint = normalizeLlSymbol(entryPointNode.asText("").trim())
                if (entryPoint.isBlank()) {
                    continue
                }
                bucket += entryPoint
            }
        }

        return byViewAndSink
    }

    /**
     * Returns null when no control-flow view is present. Otherwise it requires the IR file and a
     * c++filt executable, throwing GradleException if either is missing, and returns the vtable
     * index built from them. An index with no owners is logged but still returned.
     */
    private fun runPreconditionChecksForControlFlowResolution(
        strictControlFlowRequested: Boolean,
        llvmModuleLl: File?,
        cxxfiltExe: String?,
    ): VtableDispatchIndex? {
        if (!strictControlFlowRequested) {
            return null
        }

        // isFile also rejects a directory at that path.
        if (llvmModuleLl == null || !llvmModuleLl.isFile) {
            throw GradleException(
                "Precondition check failed: strict control-flow conversion requires LLVM IR input file 'module.ll'."
            )
        }

        if (cxxfiltExe.isNullOrBlank()) {
            throw GradleException(
                "Precondition check failed: strict control-flow conversion requires a resolvable c++filt executable."
            )
        }

        val index = loadVtableDispatchIndex(
            llvmModuleLl = llvmModuleLl,
            cxxfiltExe = cxxfiltExe,
        )
        // An empty index is not an error; indirect calls then resolve only from local and
        // propagated facts.
        if (index.targetsByOwnerBySlot.isEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict control-flow dispatch index is empty for '{}' (no vtable mappings found).",
                llvmModuleLl.absolutePath,
            )
        } else {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict control-flow dispatch index loaded (owners={}, ll='{}')",
                index.targetsByOwnerBySlot.size,
                llvmModuleLl.absolutePath,
            )
        }
        return index
    }

    /**
     * Scans the IR once for vtable definitions (symbol and ordered entries) and vptr stores
     * (symbol and the index objects point at), demangles vtable names to owner classes, and maps
     * each owner to slot→target with slot = entry index minus vptr offset. It also builds a
     * cross-class slot→targets map for signature-based fallback.
     */
    private fun loadVtableDispatchIndex(
        llvmModuleLl: File,
        cxxfiltExe: String,
    ): VtableDispatchIndex {
        // Matches a global whose name starts with _ZTV, the Itanium vtable prefix, and whose
        // initializer is a struct holding one [N x ptr] array ending with "}, align"; it captures
        // the symbol and the array contents.
        val vtableDefRegex =
            Regex("""^@(_ZTV[^\s=]+)\s*=.*\[\d+\s+x\s+ptr]\s+\[(.*)]\s*},\s*align.*$""")
        // Matches a store of a getelementptr into a _ZTV global with inrange indices, capturing
        // the vtable symbol and the last index, which is the offset where objects point into the
        // vtable.
        val vptrStoreRegex = Regex(
            """store\s+ptr\s+getelementptr\s+inbounds\s+\(\{\s*\[\d+\s+x\s+ptr]\s*},\s+ptr\s+@(_ZTV[^,]+),\s+i32\s+0,\s+inrange\s+i32\s+0,\s+i32\s+([0-9]+)\),\s+ptr\s+%[A-Za-z0-9_.]+"""
        )
        // Captures each element that follows a ptr keyword, up to the next comma or closing
        // bracket.
        val ptrTokenRegex = Regex("""ptr\s+([^,\]]+)""")

        val vtableEntries = linkedMapOf<String, List<String?>>()
        val vptrOffsetBySymbol = linkedMapOf<String, Int>()

        // A line that matches the definition pattern is not also tested for vptr stores.
        llvmModuleLl.forEachLine { line ->
            val defMatch = vtableDefRegex.find(line)
            if (defMatch != null) {
                val symbol = defMatch.groupValues[1]
                val rawEntries = defMatch.groupValues[2].trim()

                val parsedEntries = if (rawEntries.isBlank()) {
                    emptyList()
                } else {
                    // Entries that are null or blank become null placeholders instead of being
                    // dropped, so list positions keep matching vtable indices.
                    ptrTokenRegex.findAll(rawEntries).map { ptrMatch ->
                        normalizeLlSymbol(ptrMatch.groupValues[1].trim().removePrefix("@"))
                            .takeIf { it.isNotBlank() && it != "null" }
                    }.toList()
                }

                // A repeated definition of the same symbol replaces the earlier entry list.
                vtableEntries[symbol] = parsedEntries
                return@forEachLine
            }

            val vptrStoreMatch = vptrStoreRegex.find(line)
            if (vptrStoreMatch != null) {
                val symbol = vptrStoreMatch.groupValues[1]
                val offset = vptrStoreMatch.groupValues[2].toIntOrNull()
                if (offset != null) {
                    // A later store for the same vtable overwrites the offset recorded earlier.
                    vptrOffsetBySymbol[symbol] = offset
                }
            }
        }

        // Returning here avoids demangling when the module defines no vtables.
        if (vtableEntries.isEmpty()) {
            return VtableDispatchIndex(targetsByOwnerBySlot = emptyMap())
        }

        val demangledVtables = demangleNames(
            names = vtableEntries.keys,
            cxxfiltExecutable = cxxfiltExe,
        )

        val ownerBySymbol = linkedMapOf<String, String>()
        // Symbols whose demangled form lacks the vtable marker get no owner, and their entries are
        // skipped below.
        for ((mangled, demangled) in demangledVtables) {
            parseVtableOwnerFromDemangledSymbol(demangled)?.let { owner ->
                ownerBySymbol[mangled] = owner
            }
        }

        val targetsByOwnerBySlot = linkedMapOf<String, MutableMap<Int, String>>()
        val targetsBySlot = linkedMapOf<Int, MutableSet<String>>()
        for ((vtSymbol, entries) in vtableEntries) {
            val owner = ownerBySymbol[vtSymbol] ?: continue
            // Without a recorded vptr store, slots are assumed to start two entries into the vtable.
            val vptrOffset = vptrOffsetBySymbol[vtSymbol] ?: 2
            val ownerSlots = targetsByOwnerBySlot.getOrPut(owner) { linkedMapOf() }
            for ((absIndex, targetSymbol) in entries.withIndex()) {
                if (targetSymbol == null) continue
                if (!isLikelyFunctionSymbolForDispatch(targetSymbol)) continue
                val slot = absIndex - vptrOffset
                if (slot < 0) continue
                // putIfAbsent keeps the first target per slot when two vtable symbols demangle to
                // the same owner.
                ownerSlots.putIfAbsent(slot, targetSymbol)
                // Collected across every owner, so a call whose receiver class is unknown can
                // still be matched by slot and signature.
                targetsBySlot.getOrPut(slot) { linkedSetOf() }.add(targetSymbol)
            }
        }

        // Copied into fresh insertion-ordered maps. The targetsBySlot sets are sorted
        // alphabetically so fallback candidates come out in a stable order.
        return VtableDispatchIndex(
            targetsByOwnerBySlot = targetsByOwnerBySlot
                .mapValues { (_, slots) -> linkedMapOf<Int, String>().apply { putAll(slots) } },
            targetsBySlot = targetsBySlot
                .mapValues { (_, targets) -> targets.toList().sorted().toCollection(linkedSetOf()) },
        )
    }

    /**
     * Returns the text after "vtable for " with surrounding blanks removed, e.g. "vtable for
     * ns::Foo" gives ns::Foo; null when the marker is absent or nothing follows it.
     */
    private fun parseVtableOwnerFromDemangledSymbol(demangledSymbol: String): String? {
        val marker = "vtable for "
        val markerIndex = demangledSymbol.indexOf(marker)
        if (markerIndex < 0) {
            return null
        }
        return demangledSymbol.substring(markerIndex + marker.length).trim().ifBlank { null }
    }

    // Skips LLVM intrinsics and C++ typeinfo/vtable symbols; accepts mangled or qualified names.
    private fun isLikelyFunctionSymbolForDispatch(symbol: String): Boolean {
        val normalized = normalizeLlSymbol(symbol)
        if (normalized.isBlank()) {
            return false
        }
        if (normalized.startsWith("llvm.")) {
            return false
        }
        if (normalized.startsWith("_ZTI")) {
            return false
        }
        if (normalized.startsWith("_ZTV")) {
            return false
        }
        // A plain C name such as foo fails both tests and is rejected.
        return normalized.startsWith("_Z") || normalized.contains("::")
    }

    /**
     * Throws GradleException when the function graph has an edge not among the observed call
     * edges, or, when entry points are enforced, when its roots differ from the configured entry
     * points present in the graph. E.g. configured {main, init} with only main in the graph
     * expects roots exactly {main}; an empty expected set skips the root check.
     */
    private fun runPostconditionChecksForControlFlowOutput(
        graph: FunctionControlFlowGraph,
        observedCallEdges: Set<Pair<String, String>>,
        configuredEntryPoints: Set<String>,
        enforceConfiguredEntryPoints: Boolean,
    ) {
        val unsupportedEdges = graph.edges
            .filterTo(LinkedHashSet()) { edge -> edge !in observedCallEdges }
        if (unsupportedEdges.isNotEmpty()) {
            throw GradleException(
                "Postcondition check failed: generated control-flow edges are not present in observed call edges: " +
                    unsupportedEdges.joinToString("; ") { (caller, callee) -> "${caller} -> ${callee}" }
            )
        }
        if (enforceConfiguredEntryPoints) {
            val expectedRoots = configuredEntryPoints
                .filterTo(LinkedHashSet()) { entry -> entry in graph.functions }
            if (expectedRoots.isNotEmpty() && graph.rootFunctions != expectedRoots) {
                throw GradleException(
                    "Postcondition check failed: generated root functions ${graph.rootFunctions.joinToString()} do not match configured entry points ${expectedRoots.joinToString()}."
                )
            }
        }
    }

    // Converts one sink's phasar raw output into summarized and detailed control-flow or data-flow dot and text files.
    private fun convertOneSink(
        sinkOutputDir: File,
        cfgFile: File,
        rawFile: File,
        runPlanEntryPoints: Set<String>,
        cxxfiltExe: String?,
        paletteStyle: ASILPalette.Style,
        controlFlowEntryPointAsil: FullGraphAsil,
        includeControlFlowInFullGraph: Boolean,
        controlFlowOnly: Boolean,
        vtableDispatchIndex: VtableDispatchIndex?,
        indirectDispatchMode: IndirectDispatchResolutionMode
    ): ConversionResult {
        sinkOutputDir.mkdirs()
        // The prefix picks the file family, e.g. control_flow_summarized.dot for the control-flow
        // view and data_flow_detailed.txt for data views.
        val controlFlowPrefix = if (controlFlowOnly) "control_flow" else "data_flow"
        val reducedDotFile = sinkOutputDir.resolve("${controlFlowPrefix}_summarized.dot")
        val reducedTxtFile = sinkOutputDir.resolve("${controlFlowPrefix}_summarized.txt")
        val fullDotFile = sinkOutputDir.resolve("${controlFlowPrefix}_detailed.dot")
        val fullTxtFile = sinkOutputDir.resolve("${controlFlowPrefix}_detailed.txt")
        // A malformed config throws from Jackson; run catches that as a non-Gradle failure and
        // marks the sink skipped.
        val taintConfig = parseTaintConfig(cfgFile)
        val configuredEntryPoints = linkedSetOf<String>()
        // Both a source and a sink must be configured; with either list empty no graph can connect
        // them.
        val hasTaintEndpoints = taintConfig.sourceFunctions.isNotEmpty() && taintConfig.sinkFunctions.isNotEmpty()
        // Writes the explanatory texts only for enabled, evidence-writing outputs, removes both
        // DOT files and returns zero counts, which run records as skipped. Postconditions are not
        // run for such sinks.
        if (!hasTaintEndpoints) {
            if (enableReducedDataFlowGraph.get()) {
                if (writeEvidenceText.get()) {
                    reducedTxtFile.writeText("No sources or sinks found in config; reduced taint flow not computed.\n")
                } else {
                    deleteIfExists(reducedTxtFile)
                }
            } else {
                deleteIfExists(reducedTxtFile)
            }
            if (enableFullDataFlowGraph.get()) {
                if (writeEvidenceText.get()) {
                    fullTxtFile.writeText("No sources or sinks found in config; full taint flow not computed.\n")
                } else {
                    deleteIfExists(fullTxtFile)
                }
            } else {
                deleteIfExists(fullTxtFile)
            }
            deleteIfExists(reducedDotFile)
            deleteIfExists(fullDotFile)
            return ConversionResult(
                reducedEdgeCount = 0,
                fullNodeCount = 0,
                fullEdgeCount = 0
            )
        }
        // Raw lines are read once and shared by section parsing and full-graph parsing.
        val rawLines = rawFile.readLines()
        val sectionFunctions = parseRawSectionFunctions(rawLines)
        // Run-plan entry points take priority; an entry that normalizes to blank is dropped.
        configuredEntryPoints.addAll(runPlanEntryPoints.map { normalizeLlSymbol(it) }.filter { it.isNotBlank() })
        // Without run-plan entry points, fall back to the first section function that is neither a source nor a sink,
        // then to the first section function at all.
        if (configuredEntryPoints.isEmpty()) {
            // E.g. sections [readSpeed, main, writeOut] with readSpeed a source and writeOut a
            // sink give main as the entry point.
            sectionFunctions.firstOrNull { candidate ->
                candidate !in taintConfig.sourceFunctions && candidate !in taintConfig.sinkFunctions
            }?.let { configuredEntryPoints.add(it) }
            if (configuredEntryPoints.isEmpty()) {
                sectionFunctions.firstOrNull()?.let { configuredEntryPoints.add(it) }
            }
        }
        // The null branch is taken only with both outputs disabled, a case run returns on before
        // calling this method, so the graph is parsed here and reused by the branches below.
        val parsedFullGraph =
            if (!enableReducedDataFlowGraph.get() && !enableFullDataFlowGraph.get()) {
                null
            } else {
                parseFullGraph(
                    rawLines = rawLines,
                    cfg = taintConfig,
                    cxxfiltExe = cxxfiltExe,
                    vtableDispatchIndex = vtableDispatchIndex,
                    indirectDispatchResolutionMode = indirectDispatchMode
                )
            }

        var generatedReducedEdges = 0
        // Removes summarized files in this directory when reduced output is off.
        if (!enableReducedDataFlowGraph.get()) {
            deleteIfExists(reducedDotFile)
            deleteIfExists(reducedTxtFile)
        }

        var generatedFullNodes = 0
        var generatedFullEdges = 0

        // Control-flow views collapse the instruction graph to functions and call edges; data
        // edges only decide which sources count as required.
        if (enableFullDataFlowGraph.get() && controlFlowOnly) {
            val fullGraph = parsedFullGraph ?: parseFullGraph(
                rawLines = rawLines,
                cfg = taintConfig,
                cxxfiltExe = cxxfiltExe,
                vtableDispatchIndex = vtableDispatchIndex,
                indirectDispatchResolutionMode = indirectDispatchMode
            )
            // Every symbol that can appear in a label is collected first so demangling runs once
            // per sink for this graph.
            val allFunctionNames = linkedSetOf<String>().apply {
                fullGraph.nodesById.values.forEach { node ->
                    add(node.function)
                    node.callee?.let { add(it) }
                }
                addAll(taintConfig.sourceFunctions)
                addAll(taintConfig.sinkFunctions)
            }
            val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
            val deterministicEntryPoints = configuredEntryPoints
            val requiredSourceFunctions = linkedSetOf<String>()
            // Sources with a derived path to some sink become the required sources. If none
            // reaches a sink, every configured source is kept instead.
            val derivedReducedEdges = deriveReducedEdgesFromGraph(fullGraph)
            if (derivedReducedEdges.isNotEmpty()) {
                requiredSourceFunctions.addAll(derivedReducedEdges.map { edge -> edge.first })
            } else {
                requiredSourceFunctions.addAll(taintConfig.sourceFunctions)
            }
            // Entry points are enforced only when the run plan supplied them; fallback entry
            // points from section order only guide root selection.
            val functionGraph = buildFunctionControlFlowGraph(
                graph = fullGraph,
                cfg = taintConfig,
                requiredSourceFunctions = requiredSourceFunctions,
                entryPointRoots = deterministicEntryPoints,
                enforceConfiguredEntryPoints = runPlanEntryPoints.isNotEmpty(),
            )
            // Edges are validated against the parsed call edges and roots against the normalized
            // run-plan entries. A GradleException here is collected by run as a postcondition
            // violation.
            runPostconditionChecksForControlFlowOutput(
                graph = functionGraph,
                observedCallEdges = fullGraph.functionCallEdges,
                configuredEntryPoints = runPlanEntryPoints.map { normalizeLlSymbol(it) }.toSet(),
                enforceConfiguredEntryPoints = runPlanEntryPoints.isNotEmpty()
            )
            generatedFullNodes = functionGraph.functions.size
            generatedFullEdges = functionGraph.edges.size

            if (writeEvidenceText.get()) {
                fullTxtFile.writeText(buildFunctionControlFlowEvidence(functionGraph, functionLabels, taintConfig))
            } else {
                deleteIfExists(fullTxtFile)
            }
            // An empty function set writes no detailed DOT and removes any older one.
            if (functionGraph.functions.isNotEmpty()) {
                fullDotFile.writeText(
                    buildFunctionControlFlowDot(
                        graph = functionGraph,
                        nameLabels = functionLabels,
                        cfg = taintConfig,
                        asilColoringEnabled = enableAsilColoring.get(),
                        asilPaletteStyle = paletteStyle,
                        entryPointAsil = controlFlowEntryPointAsil,
                        activityName = activityName.get()
                    )
                )
                // tred post-processing applies only to detailed DOT files; summarized graphs stay
                // as built.
                maybeApplyTredToDetailedDot(fullDotFile)
            } else {
                deleteIfExists(fullDotFile)
            }

            if (enableReducedDataFlowGraph.get()) {
                // The summary links each root directly to the endpoints it reaches, and its edge
                // count is reported as reducedEdges.
                val reducedFunctionGraph = buildFunctionControlFlowSummaryGraph(functionGraph)
                generatedReducedEdges = reducedFunctionGraph.edges.size
                if (writeEvidenceText.get()) {
                    reducedTxtFile.writeText(buildFunctionControlFlowSummaryEvidence(reducedFunctionGraph, functionLabels, taintConfig))
                } else {
                    deleteIfExists(reducedTxtFile)
                }
                if (reducedFunctionGraph.functions.isNotEmpty()) {
                    // No activityName is passed here, so the summarized function graph has no
                    // activity cluster.
                    reducedDotFile.writeText(
                        buildFunctionControlFlowDot(
                            graph = reducedFunctionGraph,
                            nameLabels = functionLabels,
                            cfg = taintConfig,
                            asilColoringEnabled = enableAsilColoring.get(),
                            asilPaletteStyle = paletteStyle,
                            entryPointAsil = controlFlowEntryPointAsil
                        )
                    )
                } else {
                    deleteIfExists(reducedDotFile)
                }
            } else {
                deleteIfExists(reducedDotFile)
                deleteIfExists(reducedTxtFile)
            }

            // No sidecar is written for control-flow views, so none is passed to the
            // postconditions.
            runPostconditionsForConvertedSink(
                sinkOutputDir = sinkOutputDir,
                cfgFile = cfgFile,
                rawFile = rawFile,
                detailedDotFile = fullDotFile,
                summarizedDotFile = reducedDotFile,
                rawEndpointEdgesSidecar = null,
                taintConfig = taintConfig,
                nameLabels = functionLabels,
                runPlanEntryPoints = runPlanEntryPoints,
                controlFlowOnly = true
            )

            return ConversionResult(
                reducedEdgeCount = generatedReducedEdges,
                fullNodeCount = generatedFullNodes,
                fullEdgeCount = generatedFullEdges
            )
        }

        // With full output disabled, detailed files are removed and only the reduced artifacts may
        // be produced.
        if (!enableFullDataFlowGraph.get()) {
            deleteIfExists(fullDotFile)
            deleteIfExists(fullTxtFile)
            // A control-flow view with full output off returns here with nothing written, because
            // its reduced graph comes only from the function graph built in the branch above.
            if (!enableReducedDataFlowGraph.get() || controlFlowOnly) {
                return ConversionResult(
                    reducedEdgeCount = 0,
                    fullNodeCount = 0,
                    fullEdgeCount = 0
                )
            }
            val fullGraph = parsedFullGraph ?: parseFullGraph(
                rawLines = rawLines,
                cfg = taintConfig,
                cxxfiltExe = cxxfiltExe,
                vtableDispatchIndex = vtableDispatchIndex,
                indirectDispatchResolutionMode = indirectDispatchMode
            )
            val allFunctionNames = linkedSetOf<String>().apply {
                fullGraph.nodesById.values.forEach { node ->
                    add(node.function)
                    node.callee?.let { add(it) }
                }
                addAll(taintConfig.sourceFunctions)
                addAll(taintConfig.sinkFunctions)
            }
            val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
            val simplifyMode = simplifyFullGraphMode.get()
            val defaultNamespaces = configuredDefaultNamespaces()
            // Only logged; simplification still runs and, with no namespaces in this mode, removes
            // nothing.
            if (simplifyMode == FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE && defaultNamespaces.isEmpty()) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: simplify mode '{}' requires default namespace; simplification disabled for sink '{}'",
                    simplifyMode,
                    sinkOutputDir.name
                )
            }
            // The reduced graph is derived from the prepared graph, so trimming, simplification
            // and call-node bypass also shape the summary.
            val outputGraph = prepareDataFlowGraphForOutput(
                graph = fullGraph,
                cfg = taintConfig,
                includeControlFlowInFullGraph = includeControlFlowInFullGraph,
                sinkName = sinkOutputDir.name,
                fullGraphSimplifyMode = simplifyMode,
                configuredDefaultNamespaces = defaultNamespaces,
                nameLabels = functionLabels
            )
            generatedReducedEdges = writeReducedArtifactsFromDetailedGraph(
                graph = outputGraph,
                cfg = taintConfig,
                cxxfiltExe = cxxfiltExe,
                reducedDotFile = reducedDotFile,
                reducedTxtFile = reducedTxtFile,
                asilPaletteStyle = paletteStyle
            )
            // The sidecar sits next to the detailed DOT under the fixed name
            // raw-endpoint-edges.json, even though no detailed DOT is written in this branch.
            val summarySidecarFile = fullDotFile.resolveSibling("raw-endpoint-edges.json")
            writeRawEndpointEdgesSidecar(
                graph = outputGraph,
                cfg = taintConfig,
                sidecarFile = summarySidecarFile
            )
            runPostconditionsForConvertedSink(
                sinkOutputDir = sinkOutputDir,
                cfgFile = cfgFile,
                rawFile = rawFile,
                detailedDotFile = fullDotFile,
                summarizedDotFile = reducedDotFile,
                rawEndpointEdgesSidecar = summarySidecarFile,
                taintConfig = taintConfig,
                nameLabels = functionLabels,
                runPlanEntryPoints = runPlanEntryPoints,
                controlFlowOnly = false
            )
            // fullNodeCount stays 0 here, so run treats the sink as converted only when reduced
            // edges exist.
            return ConversionResult(
                reducedEdgeCount = generatedReducedEdges,
                fullNodeCount = generatedFullNodes,
                fullEdgeCount = generatedFullEdges
            )
        }

        // Full output enabled: the detailed graph is written and the reduced one, if enabled, is
        // derived from the same prepared graph.
        val fullGraph = parsedFullGraph ?: parseFullGraph(
            rawLines = rawLines,
            cfg = taintConfig,
            cxxfiltExe = cxxfiltExe,
            vtableDispatchIndex = vtableDispatchIndex,
            indirectDispatchResolutionMode = indirectDispatchMode
        )
        val allFunctionNames = linkedSetOf<String>().apply {
            fullGraph.nodesById.values.forEach { node ->
                add(node.function)
                node.callee?.let { add(it) }
            }
            addAll(taintConfig.sourceFunctions)
            addAll(taintConfig.sinkFunctions)
        }
        val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
        val simplifyMode = simplifyFullGraphMode.get()
        val defaultNamespaces = configuredDefaultNamespaces()
        if (simplifyMode == FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE && defaultNamespaces.isEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: simplify mode '{}' requires default namespace; simplification disabled for sink '{}'",
                simplifyMode,
                sinkOutputDir.name
            )
        }
        val outputGraph = prepareDataFlowGraphForOutput(
            graph = fullGraph,
            cfg = taintConfig,
            includeControlFlowInFullGraph = includeControlFlowInFullGraph,
            sinkName = sinkOutputDir.name,
            fullGraphSimplifyMode = simplifyMode,
            configuredDefaultNamespaces = defaultNamespaces,
            nameLabels = functionLabels
        )
        // Counts are taken after preparation, so they describe what the detailed DOT actually
        // shows.
        generatedFullNodes = outputGraph.nodesById.size
        generatedFullEdges = outputGraph.edges.size

        if (writeEvidenceText.get()) {
            fullTxtFile.writeText(buildFullEvidence(outputGraph, functionLabels, taintConfig))
        } else {
            deleteIfExists(fullTxtFile)
        }
        // A prepared graph with no nodes, e.g. when sources or sinks matched no node, removes the
        // detailed DOT instead of writing an empty digraph.
        if (outputGraph.nodesById.isNotEmpty()) {
            fullDotFile.writeText(
                buildFullDot(
                    graph = outputGraph,
                    nameLabels = functionLabels,
                    cfg = taintConfig,
                    asilColoringEnabled = enableAsilColoring.get(),
                    asilPaletteStyle = paletteStyle,
                    highlightSinkInterferenceFill = highlightInterferenceSinkFill.get(),
                    activityName = activityName.get()
                )
            )
            maybeApplyTredToDetailedDot(fullDotFile)
        } else {
            deleteIfExists(fullDotFile)
        }

        if (enableReducedDataFlowGraph.get()) {
            generatedReducedEdges = writeReducedArtifactsFromDetailedGraph(
                graph = outputGraph,
                cfg = taintConfig,
                cxxfiltExe = cxxfiltExe,
                reducedDotFile = reducedDotFile,
                reducedTxtFile = reducedTxtFile,
                asilPaletteStyle = paletteStyle
            )
        } else {
            deleteIfExists(reducedDotFile)
            deleteIfExists(reducedTxtFile)
        }

        val summarySidecarFile = fullDotFile.resolveSibling("raw-endpoint-edges.json")
        // Written after the DOT files, so the postconditions below can read all artifacts of this
        // sink.
        writeRawEndpointEdgesSidecar(
            graph = outputGraph,
            cfg = taintConfig,
            sidecarFile = summarySidecarFile
        )
        runPostconditionsForConvertedSink(
            sinkOutputDir = sinkOutputDir,
            cfgFile = cfgFile,
            rawFile = rawFile,
            detailedDotFile = fullDotFile,
            summarizedDotFile = reducedDotFile,
            rawEndpointEdgesSidecar = summarySidecarFile,
            taintConfig = taintConfig,
            nameLabels = functionLabels,
            runPlanEntryPoints = runPlanEntryPoints,
            controlFlowOnly = false
        )
        return ConversionResult(
            reducedEdgeCount = generatedReducedEdges,
            fullNodeCount = generatedFullNodes,
            fullEdgeCount = generatedFullEdges
        )
    }



  /**
   * Writes the source/sink node ids and the edges entering sources or leaving sinks
   * as pretty-printed JSON. Deletes the file when the graph has no endpoints.
   */
  private fun writeRawEndpointEdgesSidecar(graph: FullGraph, cfg: TaintConfig, sidecarFile: File) {
    if (graph.sourceNodeIds.isEmpty() && graph.sinkNodeIds.isEmpty()) {
      deleteIfExists(sidecarFile)
      return
    }

    // Leaf-context nodes are those whose enclosing function is a configured endpoint or starts
    // with the fixed mangled prefix in the helper; they may include nodes that are not source or
    // sink nodes themselves.
    val sourceLeafCtxNodeIds = graph.nodesById.values
      .filter { isSourceLeafFunction(cfg, it.function) }
      .mapTo(mutableSetOf()) { it.id }
    val sinkLeafCtxNodeIds = graph.nodesById.values
      .filter { isSinkLeafFunction(cfg, it.function) }
      .mapTo(mutableSetOf()) { it.id }

    // Edges entering a source node and edges leaving a sink node, taken from all edges, control
    // edges included.
    val incomingIntoSources = graph.edges.filter { edge ->
      graph.sourceNodeIds.contains(edge.second)
    }
    val outgoingFromSinks = graph.edges.filter { edge ->
      graph.sinkNodeIds.contains(edge.first)
    }

    val mapper = jacksonObjectMapper()
    // Lists follow the graph's set iteration order, and each edge becomes a two-element [from, to]
    // list.
    val payload = mapOf(
      "sourceIds" to graph.sourceNodeIds.toList(),
      "sinkIds" to graph.sinkNodeIds.toList(),
      "sourceLeafCtxNodeIds" to sourceLeafCtxNodeIds.toList(),
      "sinkLeafCtxNodeIds" to sinkLeafCtxNodeIds.toList(),
      "incomingIntoSources" to incomingIntoSources.map { (from, to) -> listOf(from, to) },
      "outgoingFromSinks" to outgoingFromSinks.map { (from, to) -> listOf(from, to) },
    )
    sidecarFile.writeText(
      mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload),
    )
  }

  /**
   * Checks the files produced for one converted sink against all postcondition rules.
   * Any violation throws GradleException.
   */
  private fun runPostconditionsForConvertedSink(
    sinkOutputDir: File,
    cfgFile: File,
    rawFile: File,
    detailedDotFile: File,
    summarizedDotFile: File,
    rawEndpointEdgesSidecar: File?,
    taintConfig: TaintConfig,
    nameLabels: Map<String, String>,
    runPlanEntryPoints: Set<String>,
    controlFlowOnly: Boolean,
  ) {
    if (taintConfig.sourceFunctions.isEmpty() || taintConfig.sinkFunctions.isEmpty()) {
      // Nothing to check without configured sources and sinks.
      return
    }
    // Expected labels are built by formatEndpointLabel, the same function the DOT builders use, so
    // rules can look for them verbatim in the DOT text.
    val expectedSourceLabels = taintConfig.sourceFunctions.mapTo(mutableSetOf()) { symbol ->
      formatEndpointLabel(symbol, nameLabels, taintConfig, "Source")
    }
    val expectedSinkLabels = taintConfig.sinkFunctions.mapTo(mutableSetOf()) { symbol ->
      formatEndpointLabel(symbol, nameLabels, taintConfig, "Sink")
    }
    // psr-report.txt is looked up beside the raw results file and passed only if present.
    val reportFile = rawFile.resolveSibling("psr-report.txt")
    // The raw file is given both as analysisJsonFile and phasarRawFile; absent DOT files and
    // sidecar are passed as null.
    val inputs = StigAnalysisPostconditions.Inputs(
      sinkOutputDir = sinkOutputDir,
      cfgFile = cfgFile,
      analysisJsonFile = rawFile.takeIf { it.exists() },
      phasarRawFile = rawFile.takeIf { it.exists() },
      phasarReportFile = reportFile.takeIf { it.exists() },
      detailedDotFile = detailedDotFile.takeIf { it.exists() },
      summarizedDotFile = summarizedDotFile.takeIf { it.exists() },
      rawEndpointEdgesSidecar = rawEndpointEdgesSidecar?.takeIf { it.exists() },
      configuredSourceSymbols = taintConfig.sourceFunctions,
      configuredSinkSymbols = taintConfig.sinkFunctions,
      expectedSourceDotLabels = expectedSourceLabels,
      expectedSinkDotLabels = expectedSinkLabels,
      entryPointSymbols = runPlanEntryPoints.mapTo(mutableSetOf()) { normalizeLlSymbol(it) },
      expectedDepth = derivePostconditionDepth(cfgFile),
      isControlFlowOnly = controlFlowOnly,
      expectedSourcesObservedFacts = knownFactsExpectedSourcesObserved.get(),
      expectedSinksReachedFacts = knownFactsExpectedSinksReached.get(),
      expectedSinksNotReachedFacts = knownFactsExpectedSinksNotReached.get(),
    )
    val violations = StigAnalysisPostconditions.runAllRules(inputs)
    // All violations for the sink are joined into one exception, which run collects rather than
    // stopping on.
    if (violations.isNotEmpty()) {
      throw GradleException(
        "stigConvertPhasarRawToDot postcondition failures for sink='${sinkOutputDir.name}' " +
          "(cfg='${cfgFile.name}'): ${violations.size} violation(s):\n  - " +
          violations.joinToString("\n  - "),
      )
    }
  }

  /**
   * Reads depth from the config path: e.g. .../per_leaf/data_flow/sinkA.json gives LEAF and
   * .../per_group/data_flow/sinkA.json gives GROUP. Any other layout, such as the control_flow or
   * all_sinks configs, falls back to analysisDepth.
   */
  private fun derivePostconditionDepth(cfgFile: File): StigAnalysisPostconditions.DepthMode {
    val subCategory = cfgFile.parentFile?.name
    val depthSegment = cfgFile.parentFile?.parentFile?.name
    return if (subCategory == "data_flow" && depthSegment == "per_leaf") {
      StigAnalysisPostconditions.DepthMode.LEAF
    } else if (subCategory == "data_flow" && depthSegment == "per_group") {
      StigAnalysisPostconditions.DepthMode.GROUP
    } else {
      // Path does not encode the depth; fall back to the configured analysis depth.
      when (analysisDepth.get()) {
        AnalysisDepth.LEAF -> StigAnalysisPostconditions.DepthMode.LEAF
        AnalysisDepth.GROUP -> StigAnalysisPostconditions.DepthMode.GROUP
        // BOTH runs leaf and group analyses together, and ANY leaves the depth open, so the checks
        // must accept either depth.
        AnalysisDepth.BOTH, AnalysisDepth.ANY -> StigAnalysisPostconditions.DepthMode.MIXED
      }
    }
  }

  /**
   * Turns the parsed graph into what the detailed DOT shows: empty when sources or sinks matched
   * no node, otherwise optionally trimmed to source-sink paths, stripped of control edges unless
   * requested, simplified per mode, then with non-endpoint call nodes bypassed. Each step takes
   * the previous result, so the order decides which nodes later steps see.
   */
  private fun prepareDataFlowGraphForOutput(
    graph: FullGraph,
    cfg: TaintConfig,
    includeControlFlowInFullGraph: Boolean,
    sinkName: String,
    fullGraphSimplifyMode: FullGraphSimplifyMode,
    configuredDefaultNamespaces: List<String>,
    nameLabels: Map<String, String>,
  ): FullGraph {
    var preparedGraph = graph
    // Configured endpoints can exist while no parsed node matches them, e.g. a sink that is never
    // called in the raw results.
    val hasMatchedSourceSinkNodes = preparedGraph.sourceNodeIds.isNotEmpty() && preparedGraph.sinkNodeIds.isNotEmpty()
    if (!hasMatchedSourceSinkNodes) {
      logger.lifecycle(
        "stigConvertPhasarRawToDot: sink='{}' matchedSourceNodes={} matchedSinkNodes={} (configuredSources={}, configuredSinks={})",
        sinkName,
        preparedGraph.sourceNodeIds.size,
        preparedGraph.sinkNodeIds.size,
        cfg.sourceFunctions.size,
        cfg.sinkFunctions.size,
      )
      // Only functionCallEdges survive, so downstream writers see no nodes and delete their DOT
      // files.
      return FullGraph(
        linkedMapOf(),
        linkedSetOf(),
        linkedSetOf(),
        linkedSetOf(),
        linkedSetOf(),
        graph.functionCallEdges,
        linkedMapOf(),
      )
    }

    if (trimFullGraphToSourceSinkPaths.get()) {
      preparedGraph = trimToSourceSinkPaths(preparedGraph)
    }
    // Dropping control edges before simplification means the bridging edges created later are data
    // edges only.
    if (!includeControlFlowInFullGraph) {
      preparedGraph = preparedGraph.withDataEdgesOnly()
    }
    preparedGraph = simplifyFullGraphForReadability(
      graph = preparedGraph,
      mode = fullGraphSimplifyMode,
      defaultNamespaces = configuredDefaultNamespaces,
      nameLabels = nameLabels,
    )
    // Runs last, so call nodes removed here are not revisited by the transit-node simplification.
    preparedGraph = bypassNonEndpointCallNodes(preparedGraph, nameLabels)
    return preparedGraph
  }

    /**
     * Derives source→sink function pairs from the prepared graph, writes their evidence text and
     * summarized DOT, and returns the pair count. With no pairs the DOT is deleted, but the
     * evidence text, when enabled, still states that nothing was found.
     */
    private fun writeReducedArtifactsFromDetailedGraph(
        graph: FullGraph,
        cfg: TaintConfig,
        cxxfiltExe: String?,
        reducedDotFile: File,
        reducedTxtFile: File,
        asilPaletteStyle: ASILPalette.Style,
    ): Int {
        val edges = deriveReducedEdgesFromGraph(graph)
        val matchedReducedEndpoints =
            ReducedEndpoints(
                sources = edges.mapTo(linkedSetOf()) { it.first },
                sinks = edges.mapTo(linkedSetOf()) { it.second },
            )
        // Names are exactly the endpoints of the derived pairs, so they are empty only when there
        // are no pairs.
        val names =
            buildSet<String> {
                edges.forEach { (src, snk) ->
                    add(src)
                    add(snk)
                }
                addAll(matchedReducedEndpoints.sinks)
            }
        // Labels for the summarized names are demangled here separately from those used for the
        // detailed graph.
        val labels = if (demangle.get()) demangleNames(names, cxxfiltExe) else names.associateWith { it }

        if (writeEvidenceText.get()) {
            reducedTxtFile.writeText(
                buildReducedEvidence(
                    edges = edges,
                    functionLabelBySymbol = labels,
                    cfg = cfg,
                    foundSources = matchedReducedEndpoints.sources,
                    foundSinks = matchedReducedEndpoints.sinks,
                ),
            )
        } else {
            deleteIfExists(reducedTxtFile)
        }

        if (edges.isEmpty() && names.isEmpty()) {
            deleteIfExists(reducedDotFile)
        } else {
            reducedDotFile.writeText(
                buildReducedDot(
                    edges,
                    labels,
                    cfg,
                    names,
                    enableAsilColoring.get(),
                    asilPaletteStyle,
                    highlightInterferenceSinkFill.get(),
                ),
            )
        }

        return edges.size
    }

    /**
     * Reads the functions array. A function is a source when ret is "source" or params.source
     * lists indexes, and a sink likewise; e.g. {name: f, ret: sink, params: {source: [0]}} makes f
     * both source and sink with sourceParams f → [0]. Entries without a name are skipped, and a
     * malformed file throws.
     */
    private fun parseTaintConfig(cfgFile: File): TaintConfig {
        val mapper = jacksonObjectMapper()
        val root = mapper.readTree(cfgFile)
        val sources = linkedSetOf<String>()
        val sinks = linkedSetOf<String>()
        val sourceParams = mutableMapOf<String, List<Int>>()
        val sinkParams = mutableMapOf<String, List<Int>>()

        for (fn in root.path("functions")) {
            val name = fn.path("name").asText("").trim()
            if (name.isBlank()) continue
            val ret = fn.path("ret").asText("").trim()
            val sp = readIntList(fn.path("params").path("source"))
            val kp = readIntList(fn.path("params").path("sink"))
            if (ret == "source" || sp.isNotEmpty()) sources += name
            if (ret == "sink" || kp.isNotEmpty()) sinks += name
            if (sp.isNotEmpty()) sourceParams[name] = sp
            if (kp.isNotEmpty()) sinkParams[name] = kp
        }
        // ASIL metadata is filtered to configured endpoints, so entries naming other functions are
        // ignored.
        val endpointAsils = readEndpointAsilMetadata(cfgFile)
        return TaintConfig(
            sources,
            sinks,
            sourceParams,
            sinkParams,
            endpointAsils.sourceAsilByFunction.filterKeys { it in sources },
            endpointAsils.sinkAsilByFunction.filterKeys { it in sinks },
        )
    }

    // Endpoint ASIL levels come from an optional "<name>.endpoints.json" next to the config file.
    private fun readEndpointAsilMetadata(cfgFile: File): EndpointAsilMetadata {
        // E.g. sinkA.json maps to sinkA.endpoints.json in the same directory.
        val metaFile = cfgFile.resolveSibling(cfgFile.name.removeSuffix(".json") + ".endpoints.json")
        if (!metaFile.exists() || !metaFile.isFile) return EndpointAsilMetadata(emptyMap(), emptyMap())

        val mapper = jacksonObjectMapper()
        // A malformed metadata file only warns; every endpoint then falls back to ASIL B.
        val root =
            runCatching { mapper.readTree(metaFile) }
                .getOrElse {
                    logger.warn(
                        "stigConvertPhasarRawToDot: failed to parse endpoint metadata '{}': {}",
                        metaFile.absolutePath,
                        it.message ?: it.javaClass.simpleName,
                    )
                    return EndpointAsilMetadata(emptyMap(), emptyMap())
                }
        return EndpointAsilMetadata(
            sourceAsilByFunction = parseEndpointAsilMap(root.path("sources")),
            sinkAsilByFunction = parseEndpointAsilMap(root.path("sinks")),
        )
    }

    /**
     * Reads [{name, asil}] entries. Unnamed entries and ASIL texts that FullGraphAsil.from rejects
     * are skipped, and a repeated name keeps the last value.
     */
    private fun parseEndpointAsilMap(node: JsonNode): Map<String, FullGraphAsil> {
        if (!node.isArray) return emptyMap()
        val out = linkedMapOf<String, FullGraphAsil>()
        node.forEach { fn ->
            val name = fn.path("name").asText("").trim()
            if (name.isBlank()) return@forEach
            val asilText = fn.path("asil").asText("").trim()
            val asil = FullGraphAsil.from(asilText) ?: return@forEach
            out[name] = asil
        }
        return out
    }

    /**
     * Keeps non-negative integers in order without duplicates. Jackson's asInt gives 0 for
     * non-numeric text, so such an element counts as index 0. A non-array node yields an empty
     * list.
     */
    private fun readIntList(
        node: JsonNode,
    ): List<Int> {
        if (!node.isArray) return emptyList()
        return node
            .mapNotNull { idx ->
                val value = idx.asInt()
                if (value >= 0) value else null
            }.distinct()
    }

    /**
     * Collects the function names of result section headers, normalized and deduplicated in
     * first-seen order; e.g. "============ Results for function 'main' ============" yields main.
     * That order drives the fallback entry-point choice.
     */
    private fun parseRawSectionFunctions(rawLines: List<String>): List<String> {
        val sectionRe = Regex("^============ Results for function '([^']+)' ============")
        return rawLines
            .mapNotNull { line -> sectionRe.find(line)?.groupValues?.getOrNull(1)?.trim() }
            .map(::normalizeLlSymbol)
            .filter { it.isNotBlank() }
            .distinct()
    }



    /**
     * One pass over the raw lines builds a node per non-alloca statement, def-use and
     * store-to-load data edges, and per-section facts on function pointers, receiver classes,
     * vtable slots and parameter origins. Then argument facts flow into callee parameters to a
     * fixed point, indirect calls are resolved, sequence, call and return control edges are added,
     * and source and sink nodes are marked.
     */
    private fun parseFullGraph(
        rawLines: List<String>,
        cfg: TaintConfig,
        cxxfiltExe: String?,
        vtableDispatchIndex: VtableDispatchIndex?,
        indirectDispatchResolutionMode: IndirectDispatchResolutionMode
    ): FullGraph {
        val sectionRe = Regex("^============ Results for function '([^']+)' ============")
        // Single-line node of the form "N: <statement> | ID: <id>".
        val nodeInlineRe = Regex("^N:\\s*(.*)\\|\\s*ID:\\s*([0-9]+)\\s*$")
        // Start of a node whose ID appears on a later line.
        val nodeStartRe = Regex("^N:\\s*(.*)$")
        // Later line ending in "| ID: <id>", possibly preceded by more statement text.
        val nodeContinuationIdRe = Regex("^(.*)\\|\\s*ID:\\s*([0-9]+)\\s*$")
        // Direct call or invoke of an @symbol, with an optional result name and tail-call marker;
        // group 1 is the result and group 2 the callee.
        val directCallRe = Regex("^(?:%([A-Za-z0-9_.]+)\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?(?:call|invoke) .* @([^ (]+)\\(")
        // Call through a %value, tried only when the direct pattern fails; group 2 is the called
        // value.
        val indirectCallRe = Regex("^(?:%([A-Za-z0-9_.]+)\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?(?:call|invoke)\\b.*?\\s%([A-Za-z0-9_.]+)\\(")
        val defRe = Regex("^%([A-Za-z0-9_.]+)\\s*=")
        val varRe = Regex("%[A-Za-z0-9_.]+")
        // E.g. "%5 = load ptr, ptr %4, align 8" gives result 5 and pointer 4; the greedy middle
        // makes the last %name on the line the pointer.
        val loadRe = Regex("^%([A-Za-z0-9_.]+)\\s*=\\s*load .* %([A-Za-z0-9_.]+)")
        // E.g. "store ptr %this, ptr %this.addr, align 8" gives stored value %this and pointer
        // this.addr.
        val storeRe = Regex("^store\\s+.+?\\s+(.+?),\\s+ptr\\s+%([A-Za-z0-9_.]+)")
        val bitcastRe = Regex("^%([A-Za-z0-9_.]+)\\s*=\\s*(?:bitcast|addrspacecast)\\s+[^%]*%([A-Za-z0-9_.]+)\\b")
        // Pointer arithmetic on a vtable pointer; e.g. "%vfn = getelementptr inbounds ptr, ptr
        // %vtable, i64 2" gives target vfn, base vtable and slot 2.
        val vtableSlotPointerRe = Regex(
            "^%([A-Za-z0-9_.]+)\\s*=\\s*getelementptr\\s+(?:inbounds\\s+)?ptr,\\s+ptr\\s+%([A-Za-z0-9_.]+),\\s+i64\\s+(-?[0-9]+)\\b"
        )
        val storedVarRe = Regex("%([A-Za-z0-9_.]+)")
        val functionSymbolRe = Regex("@([^ (,){}]+)")
        val sectionFunctionsInOrder = parseRawSectionFunctions(rawLines)
        val sectionFunctionSet = sectionFunctionsInOrder.toSet()

        // Without c++filt, names stay mangled and have no parenthesised parameter list, so
        // parseDemangledMemberSymbol returns null for them and no receiver-class facts come from
        // member names.
        val demangledSectionFunctions = demangleNames(sectionFunctionSet, cxxfiltExe)
        val memberSymbolByFunction = sectionFunctionSet
            .mapNotNull { symbol ->
                val demangled = demangledSectionFunctions[symbol].orEmpty()
                parseDemangledMemberSymbol(symbol, demangled)
            }
            .associateBy { it.mangledSymbol }

        val dataEdges = linkedSetOf<Pair<String, String>>()
        val controlEdges = linkedSetOf<Pair<String, String>>()
        // First kept node of each function; call edges point from a call node to this node.
        val firstNodeByFunction = linkedMapOf<String, String>()
        // Node ids per function in raw order, the basis for sequence edges and for finding the
        // node after a call.
        val functionNodeIds = linkedMapOf<String, MutableList<String>>()
        val functionReturnNodeIds = linkedMapOf<String, MutableSet<String>>()
        val callSites = mutableListOf<CallSite>()
        val pendingIndirectCalls = mutableListOf<PendingIndirectCallSite>()
        val fullNodesById = linkedMapOf<String, FullNode>()
        // Nodes whose D: facts mention a configured parameter of the source or sink function they
        // belong to; only the first such node per function is kept.
        val directSourceNodeByFunction = linkedMapOf<String, String>()
        val directSinkNodeByFunction = linkedMapOf<String, String>()

        // Used for nodes that appear before any section header.
        var currentFunction = "<unknown>"
        var currentNodeId: String? = null
        // These maps are per section and replaced at each header: variable→defining node,
        // pointer→last store node, and the function-target, class, vtable-owner, slot,
        // loaded-pointer and parameter-origin facts used to resolve calls.
        var defByVar = linkedMapOf<String, String>()
        var storeByPtrVar = linkedMapOf<String, String>()
        var funcRefByVar = linkedMapOf<String, MutableSet<String>>()
        var funcRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var objectRefByVar = linkedMapOf<String, MutableSet<String>>()
        var objectRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var vtableRefByVar = linkedMapOf<String, MutableSet<String>>()
        var vtableRefByPtr = linkedMapOf<String, MutableSet<String>>()
        var vtableSlotByVar = linkedMapOf<String, Int>()
        var loadedPtrByDefVar = linkedMapOf<String, String>()
        var functionParamVarToIndex = linkedMapOf<String, Int>()
        var paramOriginsByVar = linkedMapOf<String, MutableSet<Int>>()
        var paramOriginsByPtr = linkedMapOf<String, MutableSet<Int>>()
        // Owner class of the function being parsed, from its demangled name; null for free
        // functions or without member information.
        var currentFunctionClassSymbol: String? = null
        // Parameters are numbered from 1 in the order the prologue stores them.
        var nextParamIndex = 1
        var inPrologue = true

        // Opcodes that keep the prologue open; the first other opcode ends it for the rest of the
        // section.
        val prologueOpcodes = setOf(
            "alloca", "store", "load", "bitcast", "addrspacecast", "getelementptr",
            "extractvalue", "insertvalue", "phi", "ptrtoint", "inttoptr"
        )

        // Only results of these opcodes inherit the parameter origins of their operands; calls,
        // loads and stores are handled separately or not at all.
        val originPropagatingOpcodes = setOf(
            "phi", "select", "extractvalue", "insertvalue", "inttoptr", "ptrtoint", "getelementptr",
            "add", "sub", "mul", "and", "or", "xor", "zext", "sext", "trunc", "shl", "lshr", "ashr"
        )

        // Index-based loop because a node record may span several lines and parseNodeRecord
        // reports where the next record starts.
        var i = 0
        while (i < rawLines.size) {
            val line = rawLines[i].trimEnd()

            // Every per-section map is replaced with a new one, so facts from the previous
            // function cannot leak into this one.
            val sectionMatch = sectionRe.find(line)
            if (sectionMatch != null) {
                currentFunction = normalizeLlSymbol(sectionMatch.groupValues[1].trim())
                currentNodeId = null
                defByVar = linkedMapOf()
                storeByPtrVar = linkedMapOf()
                funcRefByVar = linkedMapOf()
                funcRefByPtr = linkedMapOf()
                objectRefByVar = linkedMapOf()
                objectRefByPtr = linkedMapOf()
                vtableRefByVar = linkedMapOf()
                vtableRefByPtr = linkedMapOf()
                vtableSlotByVar = linkedMapOf()
                loadedPtrByDefVar = linkedMapOf()
                functionParamVarToIndex = linkedMapOf()
                paramOriginsByVar = linkedMapOf()
                paramOriginsByPtr = linkedMapOf()
                currentFunctionClassSymbol = memberSymbolByFunction[currentFunction]?.ownerQualified
                nextParamIndex = 1
                inPrologue = true
                i += 1
                continue
            }

            val rec = parseNodeRecord(
                lines = rawLines,
                nodeInlineRe = nodeInlineRe,
                nodeStartRe = nodeStartRe,
                sectionRe = sectionRe,
                nodeContinuationIdRe = nodeContinuationIdRe,
                startIndex = i
            )
            if (rec != null) {
                i = rec.nextIndex

                val statementRaw = rec.statementRaw
                val opcode = extractOpcode(statementRaw)

                // Allocas produce no node; clearing currentNodeId also makes the D: lines that
                // follow ignored.
                if (opcode == "alloca") {
                    currentNodeId = null
                    continue
                }

                // Opcode extraction takes the first word after any result assignment, so "tail
                // call" yields tail, which also ends the prologue.
                if (inPrologue && opcode !in prologueOpcodes) {
                    inPrologue = false
                }

                val statementClean = sanitizeInstructionLabel(statementRaw)

                val nodeId = rec.nodeId
                // Only the first node of the function is recorded; later nodes never replace it.
                if (nodeId.isNotBlank()) {
                    firstNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }

                val directMatch = directCallRe.find(statementRaw)
                // At most one of the two matches is non-null, so a line counts as a direct call,
                // an indirect call, or neither.
                val indirectMatch = if (directMatch != null) null else indirectCallRe.find(statementRaw)
                val directCallee = directMatch?.groupValues?.getOrNull(2)?.let { normalizeLlSymbol(it.trim()) }?.takeIf { it.isNotBlank() }
                // Applied to every statement, not only calls: any instruction that defines %x
                // yields x here and becomes x's defining node below.
                val callDefVar = defRe.find(statementRaw)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                val callArgVarsInOrder = if (directMatch != null || indirectMatch != null) {
                    extractCallArgVars(statementRaw)
                } else {
                    emptyList()
                }

                // The source and sink flags depend only on the direct callee being configured;
                // D:-fact endpoints are added separately after parsing.
                fullNodesById[nodeId] = FullNode(
                    id = nodeId,
                    function = currentFunction,
                    statement = statementClean,
                    callee = directCallee,
                    isSourceCall = directCallee != null && directCallee in cfg.sourceFunctions,
                    isSinkCall = directCallee != null && directCallee in cfg.sinkFunctions
                )
                functionNodeIds.getOrPut(currentFunction) { mutableListOf() }.add(nodeId)

                if (opcode == "ret") {
                    functionReturnNodeIds.getOrPut(currentFunction) { linkedSetOf() }.add(nodeId)
                }

                // For a direct call to a function whose demangled name gives an owner, the first
                // argument is taken as the receiver and tagged with that owner class.
                if (directCallee != null) {
                    val calleeInfo = memberSymbolByFunction[directCallee]
                    val calleeClassSymbol = calleeInfo?.ownerQualified
                    if (calleeClassSymbol != null) {
                        val receiverArgVar = callArgVarsInOrder.firstOrNull()
                        if (receiverArgVar != null) {
                            val classSet = setOf(calleeClassSymbol)
                            addObjectClassCandidates(objectRefByVar, receiverArgVar, classSet)
                            addObjectClassCandidates(objectRefByPtr, receiverArgVar, classSet)
                        }
                    }
                    // Records, per 1-based argument position, what is known about that argument so
                    // callee parameters can inherit it in the fixed-point loop.
                    val argStateByIndex = linkedMapOf<Int, CallArgumentState>()
                    callArgVarsInOrder.forEachIndexed { idx, argVar ->
                        val argNo = idx + 1
                        val funcTargets = functionTargetsForVariable(argVar, funcRefByVar, funcRefByPtr)
                            .filter { isLikelyFunctionSymbol(sectionFunctionSet, it) }
                            .toSet()
                        val objectCandidates = objectClassCandidatesForVariable(argVar, objectRefByVar, objectRefByPtr)
                        val vtableCandidates = vtableOwnerCandidatesForVariable(argVar, vtableRefByVar, vtableRefByPtr)
                        val originIndexes = paramOriginIndexesForVariable(argVar, paramOriginsByVar, paramOriginsByPtr)
                        argStateByIndex[argNo] = CallArgumentState(
                            functionTargets = funcTargets,
                            objectClassCandidates = objectCandidates,
                            vtableOwnerCandidates = vtableCandidates,
                            paramOriginIndexes = originIndexes
                        )
                    }
                    callSites += CallSite(
                        calleeFunction = directCallee,
                        callerFunction = currentFunction,
                        callNodeId = nodeId,
                        callArgStateByIndex = argStateByIndex
                    )
                }

                // Receiver-class candidates come from the first argument's object and vtable
                // facts, then from vtable facts of the called value, and finally from the
                // enclosing method's own class.
                val indirectCallVar = indirectMatch?.groupValues?.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() }
                if (indirectCallVar != null) {
                    val receiverArgVar = callArgVarsInOrder.firstOrNull()
                    val receiverClassCandidates = mutableSetOf<String>()
                    if (receiverArgVar != null) {
                        receiverClassCandidates += objectClassCandidatesForVariable(receiverArgVar, objectRefByVar, objectRefByPtr)
                        receiverClassCandidates += vtableOwnerCandidatesForVariable(receiverArgVar, vtableRefByVar, vtableRefByPtr)
                    }
                    // Also reuse vtable owner metadata discovered for the dispatched callee value itself.
                    receiverClassCandidates += vtableOwnerCandidatesForVariable(indirectCallVar, vtableRefByVar, vtableRefByPtr)
                    if (receiverClassCandidates.isEmpty() && currentFunctionClassSymbol != null) {
                        receiverClassCandidates += currentFunctionClassSymbol!!
                    }
                    // Follows loads back to a slot-indexed getelementptr; e.g. %fn loaded from
                    // %vfn, where %vfn points at slot 2, yields 2.
                    val dispatchSlotIndex = resolveDispatchSlotIndexForVariable(
                        indirectCallVar,
                        vtableSlotByVar,
                        loadedPtrByDefVar
                    )
                    val localCandidates = functionTargetsForVariable(indirectCallVar, funcRefByVar, funcRefByPtr)
                        .filter { isLikelyFunctionSymbol(sectionFunctionSet, it) }
                        .toSet()
                    // Parameter origins of the called value and of the receiver are kept, so facts
                    // later propagated into this function's parameters can resolve the call.
                    val callArgOriginParamIndexesForPending = paramOriginIndexesForVariable(indirectCallVar, paramOriginsByVar, paramOriginsByPtr)
                    val receiverOriginParamIndexesForPending = receiverArgVar?.let {
                        paramOriginIndexesForVariable(it, paramOriginsByVar, paramOriginsByPtr)
                    }.orEmpty()

                    pendingIndirectCalls += PendingIndirectCallSite(
                        callerFunction = currentFunction,
                        callNodeId = nodeId,
                        calleeVariable = indirectCallVar,
                        localCandidateFunctions = localCandidates,
                        receiverClassCandidates = receiverClassCandidates,
                        dispatchSlotIndex = dispatchSlotIndex,
                        originParamIndexes = callArgOriginParamIndexesForPending,
                        receiverParamIndexes = receiverOriginParamIndexesForPending,
                        callArgCount = callArgVarsInOrder.size
                    )
                }

                val usedVars = if (directMatch != null || indirectMatch != null) {
                    val hasImplicitThisArg = hasImplicitThisArgument(callArgVarsInOrder)
                    val relevantArgVars = if (directCallee != null && directCallee in cfg.sinkFunctions) {
                        val hitSinkParams = cfg.sinkParamMap[directCallee].orEmpty()
                        selectSinkArgVars(callArgVarsInOrder, hitSinkParams, hasImplicitThisArg)
                    } else if (hasImplicitThisArg) {
                        callArgVarsInOrder.drop(1)
                    } else {
                        callArgVarsInOrder
                    }

                    relevantArgVars
                        .asSequence()
                        .map { it.removePrefix("%") }
                        .filter { it.isNotBlank() && it != callDefVar }
                        .toSet()
                } else {
                    varRe.findAll(statementRaw)
                        .map { it.value.removePrefix("%") }
                        .filter { it.isNotBlank() && it != callDefVar }
                        .toSet()
                }

                for (used in usedVars) {
                    defByVar[used]?.let { dataEdges += it to nodeId }
                }

                val loadMatch = loadRe.find(statementRaw)
                if (loadMatch != null) {
                    val loadDefVar = loadMatch.groupValues[1].trim()
                    val ptrVar = loadMatch.groupValues[2].trim()
                    if (loadDefVar.isNotBlank()) {
                        loadedPtrByDefVar[loadDefVar] = ptrVar
                        addObjectClassCandidates(
                            mapping = objectRefByVar,
                            key = loadDefVar,
                            candidates = objectClassCandidatesForVariable(ptrVar, objectRefByVar, objectRefByPtr)
                        )
                        addVtableOwnerCandidates(
                            mapping = vtableRefByVar,
                            key = loadDefVar,
                            candidates = vtableOwnerCandidatesForVariable(ptrVar, vtableRefByVar, vtableRefByPtr)
                        )
                        val ownerCandidatesFromLoadedPtr = objectClassCandidatesForVariable(ptrVar, objectRefByVar, objectRefByPtr)
                        addVtableOwnerCandidates(
                            mapping = vtableRefByVar,
                            key = loadDefVar,
                            candidates = ownerCandidatesFromLoadedPtr
                        )
                        vtableSlotByVar[ptrVar]?.let { slot ->
                            vtableSlotByVar[loadDefVar] = slot
                        }
                        addParamOriginIndexes(
                            mapping = paramOriginsByVar,
                            key = loadDefVar,
                            originIndexes = paramOriginIndexesForVariable(ptrVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                    storeByPtrVar[ptrVar]?.let { dataEdges += it to nodeId }
                }

                val storeMatch = storeRe.find(statementRaw)
                if (storeMatch != null) {
                    val ptrVar = storeMatch.groupValues.getOrNull(2).orEmpty().trim()
                    if (ptrVar.isNotBlank()) {
                        storeByPtrVar[ptrVar] = nodeId

                        val storedRawValue = storeMatch.groupValues.getOrNull(1).orEmpty().trim()
                        val storedVar = storedVarRe.find(storedRawValue)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }

                        if (storedVar != null) {
                            addObjectClassCandidates(
                                mapping = objectRefByPtr,
                                key = ptrVar,
                                candidates = objectClassCandidatesForVariable(storedVar, objectRefByVar, objectRefByPtr)
                            )
                            addVtableOwnerCandidates(
                                mapping = vtableRefByPtr,
                                key = ptrVar,
                                candidates = vtableOwnerCandidatesForVariable(storedVar, vtableRefByVar, vtableRefByPtr)
                            )
                            vtableSlotByVar[storedVar]?.let { slot ->
                                vtableSlotByVar[ptrVar] = slot
                            }

                            // Values stored during the prologue that are not defined locally are taken as incoming parameters.
                            if (!defByVar.containsKey(storedVar) &&
                                storedVar !in functionParamVarToIndex &&
                                inPrologue
                            ) {
                                functionParamVarToIndex[storedVar] = nextParamIndex
                                nextParamIndex++
                            }

                            val storedVarParamIdx = functionParamVarToIndex[storedVar]
                            if (storedVarParamIdx != null) {
                                addParamOriginIndexes(paramOriginsByVar, storedVar, setOf(storedVarParamIdx))
                                addParamOriginIndexes(paramOriginsByPtr, ptrVar, setOf(storedVarParamIdx))

                                if (storedVarParamIdx == 1 && storedVar.startsWith("this")) {
                                    currentFunctionClassSymbol?.let { classSymbol ->
                                        val classSet = setOf(classSymbol)
                                        addObjectClassCandidates(objectRefByVar, storedVar, classSet)
                                        addObjectClassCandidates(objectRefByPtr, ptrVar, classSet)
                                    }
                                }
                            }

                            addParamOriginIndexes(
                                mapping = paramOriginsByPtr,
                                key = ptrVar,
                                originIndexes = paramOriginIndexesForVariable(storedVar, paramOriginsByVar, paramOriginsByPtr)
                            )
                        }
                    }
                }

                val bitcastMatch = bitcastRe.find(statementRaw)
                if (bitcastMatch != null) {
                    val dstVar = bitcastMatch.groupValues[1].trim()
                    val srcVar = bitcastMatch.groupValues[2].trim()
                    if (dstVar.isNotBlank() && srcVar.isNotBlank()) {
                        addObjectClassCandidates(
                            mapping = objectRefByVar,
                            key = dstVar,
                            candidates = objectClassCandidatesForVariable(srcVar, objectRefByVar, objectRefByPtr)
                        )
                        addVtableOwnerCandidates(
                            mapping = vtableRefByVar,
                            key = dstVar,
                            candidates = vtableOwnerCandidatesForVariable(srcVar, vtableRefByVar, vtableRefByPtr)
                        )
                        vtableSlotByVar[srcVar]?.let { slot ->
                            vtableSlotByVar[dstVar] = slot
                        }
                        addParamOriginIndexes(
                            mapping = paramOriginsByVar,
                            key = dstVar,
                            originIndexes = paramOriginIndexesForVariable(srcVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                }

                val vtableSlotPtrMatch = vtableSlotPointerRe.find(statementRaw)
                if (vtableSlotPtrMatch != null) {
                    val dstVar = vtableSlotPtrMatch.groupValues[1].trim()
                    val srcVar = vtableSlotPtrMatch.groupValues[2].trim()
                    val slotIndex = vtableSlotPtrMatch.groupValues[3].toIntOrNull()
                    if (slotIndex != null && dstVar.isNotBlank()) {
                        vtableSlotByVar[dstVar] = slotIndex
                    }
                    if (dstVar.isNotBlank() && srcVar.isNotBlank()) {
                        addVtableOwnerCandidates(
                            mapping = vtableRefByVar,
                            key = dstVar,
                            candidates = vtableOwnerCandidatesForVariable(srcVar, vtableRefByVar, vtableRefByPtr)
                        )
                        addParamOriginIndexes(
                            mapping = paramOriginsByVar,
                            key = dstVar,
                            originIndexes = paramOriginIndexesForVariable(srcVar, paramOriginsByVar, paramOriginsByPtr)
                        )
                    }
                }

                val functionTargetsFromInstruction = extractFunctionSymbols(functionSymbolRe, sectionFunctionSet, statementRaw)
                val functionTargetsFromUsedVars = usedVars.flatMapTo(linkedSetOf()) { usedVar ->
                    functionTargetsForVariable(usedVar, funcRefByVar, funcRefByPtr)
                }
                val functionTargetsFromLoadedPtr = loadMatch?.groupValues?.getOrNull(2)
                    ?.trim()
                    ?.let { ptrVar -> functionTargetsForVariable(ptrVar, funcRefByVar, funcRefByPtr) }
                    .orEmpty()

                val resolvedTargets = linkedSetOf<String>()
                resolvedTargets += functionTargetsFromInstruction
                resolvedTargets += functionTargetsFromUsedVars
                resolvedTargets += functionTargetsFromLoadedPtr

                if (callDefVar != null && resolvedTargets.isNotEmpty()) {
                    addFunctionTargets(funcRefByVar, callDefVar, resolvedTargets)
                    addFunctionTargets(funcRefByPtr, callDefVar, resolvedTargets)
                }

                if (storeMatch != null) {
                    val storeValueRaw = storeMatch.groupValues.getOrNull(1).orEmpty().trim()
                    val ptrVar = storeMatch.groupValues.getOrNull(2).orEmpty().trim()
                    if (ptrVar.isNotBlank()) {
                        val storedVar = storedVarRe.find(storeValueRaw)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                        val storeTargets = linkedSetOf<String>()
                        storeTargets += extractFunctionSymbols(functionSymbolRe, sectionFunctionSet, storeValueRaw)
                        if (storedVar != null) {
                            storeTargets += functionTargetsForVariable(storedVar, funcRefByVar, funcRefByPtr)
                        }
                        addFunctionTargets(funcRefByPtr, ptrVar, storeTargets)
                    }
                }

                if (callDefVar != null && opcode in originPropagatingOpcodes) {
                    val originSet = linkedSetOf<Int>()
                    usedVars.forEach { usedVar ->
                        originSet += paramOriginIndexesForVariable(usedVar, paramOriginsByVar, paramOriginsByPtr)
                    }
                    addParamOriginIndexes(
                        mapping = paramOriginsByVar,
                        key = callDefVar,
                        originIndexes = originSet
                    )
                }

                if (callDefVar != null) {
                    defByVar[callDefVar] = nodeId
                }
                currentNodeId = nodeId
                continue
            }

            if (currentNodeId != null && line.trimStart().startsWith("D:")) {
                val nodeId = currentNodeId!!
                val sourceParams = cfg.sourceParamMap[currentFunction].orEmpty()
                val sinkParams = cfg.sinkParamMap[currentFunction].orEmpty()

                if (currentFunction in cfg.sourceFunctions && dFactReferencesConfiguredFunctionParam(line, currentFunction, sourceParams)) {
                    directSourceNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }
                if (currentFunction in cfg.sinkFunctions && dFactReferencesConfiguredFunctionParam(line, currentFunction, sinkParams)) {
                    directSinkNodeByFunction.putIfAbsent(currentFunction, nodeId)
                }
                i += 1
                continue
            }
            i += 1
        }

        val callSitesWithPendingResolution = callSites.toMutableList()
        val functionParamFunctionTargets = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()
        val functionParamObjectClasses = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()
        val functionParamVtableOwners = linkedMapOf<String, MutableMap<Int, MutableSet<String>>>()

        // Propagate argument facts of direct calls into callee parameter summaries until nothing changes.
        var changed = true
        while (changed) {
            changed = false
            for (call in callSites) {
                val calledFuncParamFuncTargets = functionParamFunctionTargets[call.callerFunction].orEmpty()
                val calledFuncParamObjectClasses = functionParamObjectClasses[call.callerFunction].orEmpty()
                val calledFuncParamVtableOwners = functionParamVtableOwners[call.callerFunction].orEmpty()

                for ((spIdx, spState) in call.callArgStateByIndex) {
                    val argTargets = spState.functionTargets.toMutableSet()
                    spState.paramOriginIndexes.forEach { origin ->
                        argTargets += calledFuncParamFuncTargets[origin].orEmpty()
                    }
                    val funcCandidates = argTargets.filter { it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet }.toSet()
                    if (mergeSymbolSetByFunctionAndParam(functionParamFunctionTargets, call.calleeFunction, spIdx, funcCandidates)) {
                        changed = true
                    }

                    val objCandidates = mutableSetOf<String>()
                    objCandidates += spState.objectClassCandidates
                    objCandidates += spState.vtableOwnerCandidates
                    spState.paramOriginIndexes.forEach { origin ->
                        objCandidates += calledFuncParamObjectClasses[origin].orEmpty()
                        objCandidates += calledFuncParamVtableOwners[origin].orEmpty()
                    }
                    if (mergeSymbolSetByFunctionAndParam(functionParamObjectClasses, call.calleeFunction, spIdx, objCandidates)) {
                        changed = true
                    }

                    val vtableCandidates = mutableSetOf<String>()
                    vtableCandidates += spState.vtableOwnerCandidates
                    vtableCandidates += spState.objectClassCandidates
                    spState.paramOriginIndexes.forEach { origin ->
                        vtableCandidates += calledFuncParamVtableOwners[origin].orEmpty()
                        vtableCandidates += calledFuncParamObjectClasses[origin].orEmpty()
                    }
                    if (mergeSymbolSetByFunctionAndParam(functionParamVtableOwners, call.calleeFunction, spIdx, vtableCandidates)) {
                        changed = true
                    }
                }
            }
        }

        val unresolvedIndirectCalls = mutableListOf<PendingIndirectCallSite>()
        for (pending in pendingIndirectCalls) {
            val propagatedCallee = linkedSetOf<String>()
            pending.originParamIndexes.forEach { origin ->
                propagatedCallee += functionParamFunctionTargets[pending.callerFunction].orEmpty()[origin].orEmpty()
            }

            val propagatedCalleeFiltered = propagatedCallee
                .filter { it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet }
                .toSet()

            val receiverOriginIndexes = if (pending.receiverParamIndexes.isNotEmpty()) {
                pending.receiverParamIndexes
            } else {
                pending.originParamIndexes
            }

            val propagatedReceiverClasses = linkedSetOf<String>()
            receiverOriginIndexes.forEach { origin ->
                propagatedReceiverClasses += functionParamObjectClasses[pending.callerFunction].orEmpty()[origin].orEmpty()
                propagatedReceiverClasses += functionParamVtableOwners[pending.callerFunction].orEmpty()[origin].orEmpty()
            }

            val effectiveReceiverClasses = linkedSetOf<String>()
            effectiveReceiverClasses += pending.receiverClassCandidates
            effectiveReceiverClasses += propagatedReceiverClasses.filter { it.isNotBlank() }

            val receiverScopedCalleeCandidates = linkedSetOf<String>()
            val pendingSlot = pending.dispatchSlotIndex
            if (vtableDispatchIndex != null && pendingSlot != null) {
                effectiveReceiverClasses.forEach { receiverClass ->
                    vtableDispatchIndex.targetsByOwnerBySlot[receiverClass]?.get(pendingSlot)?.let {
                        receiverScopedCalleeCandidates += normalizeLlSymbol(it)
                    }
                }
            }

            val signatureHintsFromReceiverLocal = mutableSetOf<Pair<String, Int>>()
            (pending.localCandidateFunctions + propagatedCalleeFiltered + receiverScopedCalleeCandidates).forEach { candidate ->
                val info = memberSymbolByFunction[normalizeLlSymbol(candidate)] ?: return@forEach
                if (info.isConstructor || info.isDestructor) return@forEach
                signatureHintsFromReceiverLocal += info.methodName to info.explicitParamCount
            }

            val pendingCallArgCount = pending.callArgCount
            val explicitParamCount = if (pendingCallArgCount > 0) (pendingCallArgCount - 1).coerceAtLeast(0) else null

            val signatureFilteredSlotMatches = mutableSetOf<String>()
            if (vtableDispatchIndex != null && pendingSlot != null) {
                val targetsBySlot = vtableDispatchIndex.targetsBySlot[pendingSlot].orEmpty()
                targetsBySlot.forEach { raw ->
                    val target = normalizeLlSymbol(raw)
                    if (target.isBlank() || target.startsWith("llvm.") || target !in sectionFunctionSet) return@forEach

                    val targetInfo = memberSymbolByFunction[target]
                    if (targetInfo != null && (targetInfo.isConstructor || targetInfo.isDestructor)) return@forEach

                    if (signatureHintsFromReceiverLocal.isNotEmpty()) {
                        val targetSignature = targetInfo?.let { it.methodName to it.explicitParamCount }
                        if (targetSignature == null || targetSignature !in signatureHintsFromReceiverLocal) {
                            return@forEach
                        }
                    } else if (explicitParamCount != null) {
                        if (targetInfo != null && targetInfo.explicitParamCount != explicitParamCount) {
                            return@forEach
                        }
                    }

                    signatureFilteredSlotMatches += target
                }
            }
            val disambiguatedSlotCandidate = if (indirectDispatchResolutionMode == IndirectDispatchResolutionMode.STRICT) {
                signatureFilteredSlotMatches.singleOrNull()
            } else {
                null
            }
            val unresolvedFallbackSlotCandidates = if (indirectDispatchResolutionMode == IndirectDispatchResolutionMode.SLOT_SIGNATURE_FALLBACK) {
                signatureFilteredSlotMatches
            } else {
                emptySet()
            }

            val inferredCalleeCandidates = linkedSetOf<String>().apply {
                addAll(pending.localCandidateFunctions.map(::normalizeLlSymbol))
                addAll(propagatedCalleeFiltered.map(::normalizeLlSymbol))
                addAll(receiverScopedCalleeCandidates)
                disambiguatedSlotCandidate?.let { add(it) }
                addAll(unresolvedFallbackSlotCandidates)
            }.filter {
                it.isNotBlank() && !it.startsWith("llvm.") && it in sectionFunctionSet
            }.toSet()

            if (inferredCalleeCandidates.isEmpty()) {
                unresolvedIndirectCalls += pending
                continue
            }

            for (inferredCallee in inferredCalleeCandidates) {
                callSitesWithPendingResolution += CallSite(
                    calleeFunction = inferredCallee,
                    callerFunction = pending.callerFunction,
                    callNodeId = pending.callNodeId
                )
            }
        }

        if (vtableDispatchIndex != null && unresolvedIndirectCalls.isNotEmpty()) {
            val preview = unresolvedIndirectCalls.take(10).joinToString("; ") {
                "${it.callerFunction}::${it.callNodeId} callee=%${it.calleeVariable}"
            }
            val suffix = if (unresolvedIndirectCalls.size > 10) "; ... (+${unresolvedIndirectCalls.size - 10} more)" else ""
            logger.lifecycle(
                "stigConvertPhasarRawToDot: strict dispatch unresolved indirect calls={}, preview={}",
                unresolvedIndirectCalls.size,
                preview + suffix
            )
        }

        val functionCallEdges = callSitesWithPendingResolution
            .mapNotNull { cs ->
                val caller = cs.callerFunction.trim()
                val callee = cs.calleeFunction.trim()
                if (caller.isBlank() || callee.isBlank()) null else caller to callee
            }
            .toCollection(linkedSetOf())

        for ((_, nodeIds) in functionNodeIds) {
            nodeIds.zipWithNext().forEach { (a, b) ->
                if (a in fullNodesById.keys && b in fullNodesById.keys) {
                    controlEdges += a to b
                }
            }
        }

        for (call in callSitesWithPendingResolution) {
            firstNodeByFunction[call.calleeFunction]?.let { calleeFirst ->
                if (calleeFirst in fullNodesById.keys) {
                    controlEdges += call.callNodeId to calleeFirst
                }
            }

            val callerNodes = functionNodeIds[call.callerFunction].orEmpty()
            val callIdx = callerNodes.indexOf(call.callNodeId)
            val retNext = if (callIdx >= 0 && callIdx + 1 < callerNodes.size) callerNodes[callIdx + 1] else null
            if (retNext != null && retNext in fullNodesById.keys) {
                functionReturnNodeIds[call.calleeFunction].orEmpty().forEach { retNode ->
                    if (retNode in fullNodesById.keys) {
                        controlEdges += retNode to retNext
                    }
                }
            }
        }

        val dataEdgesValidated = dataEdges.filterTo(linkedSetOf()) { (a, b) ->
            a in fullNodesById.keys && b in fullNodesById.keys
        }
        val controlEdgesValidated = controlEdges
            .filterTo(linkedSetOf()) { (a, b) -> a in fullNodesById.keys && b in fullNodesById.keys }
            .filterTo(linkedSetOf()) { (from, to) -> from to to !in dataEdgesValidated }

        val edgeUnion = dataEdgesValidated
            .toCollection(linkedSetOf())
            .also { it.addAll(controlEdgesValidated) }

        val preferredSourceEndpointByCallContext = buildPreferredSourceEndpointAliasByCallContext(
            cfg = cfg,
            callSites = callSitesWithPendingResolution,
            functionLabels = demangledSectionFunctions
        )
        val preferredSourceEndpointByFunction = buildPreferredSourceEndpointAliasByFunction(
            cfg = cfg,
            functionCallEdges = functionCallEdges,
            functionLabels = demangledSectionFunctions
        )

        val sourceNodeEndpointSymbols = fullNodesById.values
            .mapNotNull { node ->
                resolveSourceEndpointSymbol(
                    cfg = cfg,
                    sourceEndpointAliasByCallContext = preferredSourceEndpointByCallContext,
                    sourceEndpointAliasByFunction = preferredSourceEndpointByFunction,
                    callerFunction = node.function,
                    callee = node.callee
                )?.let { endpoint -> node.id to endpoint }
            }
            .toMap()
            .toMutableMap()

        cfg.sourceFunctions.forEach { srcFn ->
            directSourceNodeByFunction[srcFn]?.takeIf { it in fullNodesById }?.let { sourceNodeId ->
                sourceNodeEndpointSymbols.putIfAbsent(sourceNodeId, srcFn)
            }
        }

        val sourceNodeIds = sourceNodeEndpointSymbols.keys.toMutableSet()
        val sinkNodeIds = fullNodesById.values
            .asSequence()
            .filter { it.isSinkCall }
            .map { it.id }
            .toMutableSet()
        cfg.sinkFunctions.forEach { sinkFn ->
            directSinkNodeByFunction[sinkFn]?.takeIf { it in fullNodesById }?.let { sinkNodeId ->
                sinkNodeIds += sinkNodeId
            }
        }

        return FullGraph(
            fullNodesById,
            edgeUnion,
            controlEdgesValidated,
            sourceNodeIds,
            sinkNodeIds,
            functionCallEdges,
            sourceNodeEndpointSymbols
        )
    }

    private fun buildPreferredSourceEndpointAliasByFunction(
        cfg: TaintConfig,
        functionCallEdges: Set<Pair<String, String>>,
        functionLabels: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        if (cfg.sourceFunctions.isEmpty()) return emptyMap()
        if (functionCallEdges.isEmpty()) return cfg.sourceFunctions.associateWith { it }

        val adjacency = linkedMapOf<String, MutableSet<String>>()
        val knownFunctions = linkedSetOf<String>()
        knownFunctions.addAll(cfg.sourceFunctions)
        functionCallEdges.forEach { (from, to) ->
            if (from.isBlank() || to.isBlank()) return@forEach
            adjacency.getOrPut(from) { linkedSetOf() }.add(to)
            knownFunctions.add(from)
            knownFunctions.add(to)
        }

        val cache = linkedMapOf<String, String?>()

        // Memoized walk over callees; a function under evaluation maps to null so cycles end.
        fun resolve(function: String): String? {
            if (cache.containsKey(function)) return cache[function]
            if (function in cfg.sourceFunctions) {
                cache[function] = function
                return function
            }
            cache[function] = null

            val successors = adjacency[function] ?: emptySet()
            val candidateSources = linkedSetOf<String>()
            successors.forEach { successor ->
                val resolved = resolve(successor)
                if (!resolved.isNullOrBlank()) {
                    candidateSources.add(resolved)
                }
            }
            val selected = selectPreferredSourceAlias(function, candidateSources, functionLabels)
            cache[function] = selected
            return selected
        }

        val aliases = linkedMapOf<String, String>()
        knownFunctions.forEach { function ->
            resolve(function)?.let { aliases[function] = it }
        }
        return aliases
    }

    private fun buildPreferredSourceEndpointAliasByCallContext(
        cfg: TaintConfig,
        callSites: List<CallSite>,
        functionLabels: Map<String, String> = emptyMap(),
    ): Map<Pair<String, String>, String> {
        if (cfg.sourceFunctions.isEmpty()) return emptyMap()
        if (callSites.isEmpty()) return emptyMap()

        val outgoingByFunction = linkedMapOf<String, MutableList<CallSite>>()
        callSites.forEach { callSite ->
            val caller = callSite.callerFunction.trim()
            val callee = callSite.calleeFunction.trim()
            if (caller.isBlank() || callee.isBlank()) return@forEach
            outgoingByFunction.getOrPut(caller) { mutableListOf() }.add(callSite)
        }

        val cache = linkedMapOf<Pair<String, String>, String?>()

        // Memoized walk from a call edge through the callee's own calls; an edge under
        // evaluation maps to null so cycles end.
        fun resolve(caller: String, callee: String): String? {
            val key = caller to callee
            if (cache.containsKey(key)) return cache[key]
            if (callee in cfg.sourceFunctions) {
                cache[key] = callee
                return callee
            }
            cache[key] = null

            val outgoingEdges = outgoingByFunction[callee] ?: emptyList()
            val candidateSources = linkedSetOf<String>()
            outgoingEdges.forEach { edge ->
                val resolved = resolve(edge.callerFunction.trim(), edge.calleeFunction.trim())
                if (!resolved.isNullOrBlank()) {
                    candidateSources.add(resolved)
                }
            }

            val selected = selectPreferredSourceAlias(callee, candidateSources, functionLabels)
            cache[key] = selected
            return selected
        }

        val aliases = linkedMapOf<Pair<String, String>, String>()
        callSites.forEach { callSite ->
            val caller = callSite.callerFunction.trim()
            val callee = callSite.calleeFunction.trim()
            if (caller.isBlank() || callee.isBlank()) return@forEach
            resolve(caller, callee)?.let { alias ->
                aliases[caller to callee] = alias
            }
        }
        return aliases
    }

    private fun selectPreferredSourceAlias(
        originFunction: String,
        candidateSources: Set<String>,
        functionLabels: Map<String, String>,
    ): String? {
        if (candidateSources.isEmpty()) return null
        if (candidateSources.size == 1) return candidateSources.first()

        val ranked = candidateSources
            .map { source ->
                source to sourceAliasSimilarityScore(originFunction, source, functionLabels)
            }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })

        val top = ranked.first()
        val second = ranked.getOrNull(1)
        if (second == null) return top.first
        // Require strict preference. If multiple sources are equally plausible, suppress alias.
        return if (top.second > second.second) top.first else null
    }

    private fun sourceAliasSimilarityScore(
        originFunction: String,
        candidateSource: String,
        functionLabels: Map<String, String>,
    ): Int {
        val originLabel = functionLabels[originFunction] ?: originFunction
        val sourceLabel = functionLabels[candidateSource] ?: candidateSource
        val originTokens = sourceAliasTokens(originLabel)
        val sourceTokens = sourceAliasTokens(sourceLabel)
        val overlap = if (originTokens.isNotEmpty() && sourceTokens.isNotEmpty()) {
            originTokens.intersect(sourceTokens).size
        } else {
            0
        }

        val originName = originFunction.trim()
        val sourceName = candidateSource.trim()
        val commonPrefix = originName
            .zip(sourceName)
            .takeWhile { (left, right) -> left == right }
            .size

        return overlap * 100 + commonPrefix
    }

    private fun sourceAliasTokens(functionName: String): Set<String> {
        val lower = functionName
            .substringBefore('(')
            .trim()
            .lowercase()
        if (lower.isBlank()) return emptySet()

        val coarseTokens = lower
            .replace("::", " ")
            .replace(Regex("[^a-z0-9_]+"), " ")
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (coarseTokens.isEmpty()) return emptySet()

        val expanded = coarseTokens.flatMap { token ->
            token
                .split('_')
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        return LinkedHashSet<String>().apply {
            addAll(coarseTokens)
            addAll(expanded)
        }
    }

    private fun parseDemangledMemberSymbol(
        mangledSymbol: String,
        demangledSymbol: String,
    ): MemberSymbolInfo? {
        val normalized = demangledSymbol.trim()
        if (normalized.isBlank()) return null
        val openParenIndex = normalized.indexOf('(')
        val closeParenIndex = normalized.lastIndexOf(')')
        if (openParenIndex < 0 || closeParenIndex <= openParenIndex) return null

        val head = normalized.substring(0, openParenIndex).trim()
        val args = normalized.substring(openParenIndex + 1, closeParenIndex).trim()
        val separator = head.lastIndexOf("::")
        if (separator <= 0) return null

        val owner = head.substring(0, separator).trim()
        if (owner.isBlank()) return null
        val method = head.substring(separator + 2).trim()
        if (method.isBlank()) return null

        val ownerSimple = owner.substringAfterLast("::").trim()
        if (ownerSimple.isBlank()) return null

        val isConstructor = method == ownerSimple
        val isDestructor = method == "~$ownerSimple"

        return MemberSymbolInfo(
            mangledSymbol,
            owner,
            method,
            countTopLevelArguments(args),
            isConstructor,
            isDestructor,
        )
    }

    private fun countTopLevelArguments(rawArgs: String): Int {
        val args = rawArgs.trim()
        if (args.isBlank() || args == "void") return 0
        var depthParen = 0
        var depthAngle = 0
        var depthBracket = 0
        var count = 1
        args.forEach { ch ->
            when (ch) {
                '(' -> depthParen++
                ')' -> if (depthParen > 0) depthParen--
                '<' -> depthAngle++
                '>' -> if (depthAngle > 0) depthAngle--
                '[' -> depthBracket++
                ']' -> if (depthBracket > 0) depthBracket--
                ',' -> if (depthParen == 0 && depthAngle == 0 && depthBracket == 0) count++
            }
        }
        return count
    }

    private fun dFactReferencesConfiguredFunctionParam(
        dLine: String,
        function: String,
        configuredParamIndexes: List<Int>,
    ): Boolean {
        val functionPattern = Regex.escape(function)
        val observedIndexes = Regex("\\bID:\\s*$functionPattern\\.([0-9]+)\\s*;")
            .findAll(dLine)
            .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
            .toList()

        if (observedIndexes.isEmpty()) return false
        if (configuredParamIndexes.isEmpty()) return true

        val configured = configuredParamIndexes.toSet()
        // Accept an observed index that is off by one from a configured index.
        return observedIndexes.any { observed ->
            observed in configured ||
                (observed + 1) in configured ||
                ((observed - 1) in configured && observed > 0)
        }
    }

  @Suppress("LongMethod", "CyclomaticComplexMethod")
  private fun trimToSourceSinkPaths(graph: FullGraph): FullGraph {
    if (graph.sinkNodeIds.isEmpty()) return graph
    val dataEdges = graph.dataEdges()
    if (dataEdges.isEmpty()) return graph

    val dataOutgoing = mutableMapOf<String, MutableSet<String>>()
    val dataIncoming = mutableMapOf<String, MutableSet<String>>()
    for ((src, dst) in dataEdges) {
      dataOutgoing.getOrPut(src) { mutableSetOf() }.add(dst)
      dataIncoming.getOrPut(dst) { mutableSetOf() }.add(src)
    }

    var reachableFromSink = reachable(graph.sinkNodeIds, dataIncoming)
    var reachableFromSource = reachable(graph.sourceNodeIds, dataOutgoing)
    val sourcesOnPath = graph.sourceNodeIds.filter { reachableFromSink.contains(it) }
    var usedFallbackToAllEdges = false
    // No source reaches a sink over data edges alone: retry over all edges.
    if (sourcesOnPath.isEmpty() && graph.sourceNodeIds.isNotEmpty()) {
      val allOutgoing = mutableMapOf<String, MutableSet<String>>()
      val allIncoming = mutableMapOf<String, MutableSet<String>>()
      for ((src, dst) in graph.edges) {
        allOutgoing.getOrPut(src) { mutableSetOf() }.add(dst)
        allIncoming.getOrPut(dst) { mutableSetOf() }.add(src)
      }
      reachableFromSink = reachable(graph.sinkNodeIds, allIncoming)
      reachableFromSource = reachable(graph.sourceNodeIds, allOutgoing)
      usedFallbackToAllEdges = true
    }

    val keep = mutableSetOf<String>()
    keep.addAll(reachableFromSource.intersect(reachableFromSink))
    keep.addAll(graph.sourceNodeIds.filter { reachableFromSink.contains(it) })
    keep.addAll(graph.sinkNodeIds)

    val nodes =
      graph.nodesById.filterKeys { keep.contains(it) }
    val edges = graph.edges.filterTo(mutableSetOf()) { (src, dst) -> keep.contains(src) && keep.contains(dst) }
    val controlEdges =
      if (usedFallbackToAllEdges) {
        mutableSetOf()
      } else {
        graph.controlEdges.filterTo(mutableSetOf()) { (src, dst) -> keep.contains(src) && keep.contains(dst) }
      }
    val sourceNodes = graph.sourceNodeIds.filterTo(mutableSetOf()) { keep.contains(it) }
    val sinkNodes = graph.sinkNodeIds.filterTo(mutableSetOf()) { keep.contains(it) }
    val calls = graph.functionCallEdges
    val sourceEndpoints =
      graph.sourceEndpointSymbolsByNodeId
        .filterKeys { keep.contains(it) }
        .toMap(LinkedHashMap())
    return FullGraph(nodes, edges, controlEdges, sourceNodes, sinkNodes, calls, sourceEndpoints)
  }

  private fun reachable(
    starts: Set<String>,
    adjacency: Map<String, Set<String>>,
  ): Set<String> {
    val seen = mutableSetOf<String>()
    val queue = ArrayDeque<String>()
    for (start in starts) {
      if (seen.add(start)) queue.add(start)
    }
    while (queue.isNotEmpty()) {
      val curr = queue.removeFirst()
      val next = adjacency[curr] ?: emptySet()
      for (succ in next) {
        if (seen.add(succ)) queue.add(succ)
      }
    }
    return seen
  }

  private fun extractCallArgVars(line: String): List<String> {
    val callAt = line.indexOf('@')
    val argsStart =
      if (callAt >= 0) {
        line.indexOf('(', callAt)
      } else {
        val fallbackCallAt = Regex("%[A-Za-z0-9_.]+\\(").find(line)?.range?.first ?: return emptyList()
        line.indexOf('(', fallbackCallAt)
      }
    if (argsStart < 0) return emptyList()
    var depth = 0
    var argsEnd = -1
    for (i in argsStart until line.length) {
      val c = line[i]
      if (c == '(') {
        depth += 1
      } else if (c == ')') {
        depth -= 1
        if (depth == 0) {
          argsEnd = i
          break
        }
      }
    }
    if (argsEnd <= argsStart) return emptyList()
    val args = line.substring(argsStart + 1, argsEnd)
    return Regex("%[A-Za-z0-9_.]+")
      .findAll(args)
      .map { it.value }
      .toList()
  }

  private fun selectSinkArgVars(
    argVars: List<String>,
    sinkIndexes: List<Int>,
    implicitThis: Boolean,
  ): List<String> {
    if (argVars.isEmpty()) return emptyList()
    if (sinkIndexes.isEmpty()) {
      return if (implicitThis && argVars.size > 1) argVars.drop(1) else argVars
    }
    val out = mutableListOf<String>()
    for (index in sinkIndexes) {
      // With an implicit `this` the index maps directly; otherwise parameters are 1-based.
      val candidateA = if (implicitThis) index else index - 1
      val candidateB = index - 1
      when {
        candidateA in argVars.indices -> out.add(argVars[candidateA])
        candidateB in argVars.indices -> out.add(argVars[candidateB])
      }
    }
    return out
  }

  private fun hasImplicitThisArgument(argVars: List<String>): Boolean {
    val first = argVars.firstOrNull() ?: return false
    return first.matches(Regex("^this\\d*$"))
  }

  private fun demangleNames(
    names: Set<String>,
    cxxfiltExecutable: String?,
  ): Map<String, String> {
    if (names.isEmpty()) return emptyMap()
    if (cxxfiltExecutable == null || cxxfiltExecutable.isBlank()) {
      return names.associateWith { it }
    }
    return buildSymbolDisplayNames(
      execOperations,
      names.toList(),
      cxxfiltExecutable,
    )
  }

  @Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")
  private fun buildReducedEvidence(
    edges: Set<Pair<String, String>>,
    functionLabelBySymbol: Map<String, String>,
    cfg: TaintConfig,
    foundSources: Set<String>,
    foundSinks: Set<String>,
  ): String {
    if (edges.isEmpty()) {
      return buildString {
        appendLine("No source-to-sink evidence found in raw results.")
        if (foundSources.isNotEmpty() || foundSinks.isNotEmpty()) {
          appendLine()
          appendLine("Matched endpoint functions in raw sections: sources=${foundSources.size}, sinks=${foundSinks.size}")
        }
      }
    }
    val reducedTargetAsilBySource = reducedSourceAsilByFunction(cfg)
    val sinkInterferenceChecks = buildReducedSinkInterferenceChecks(edges, cfg, functionLabelBySymbol, reducedTargetAsilBySource)
    return buildString {
      appendLine("Source-to-sink evidence (derived from PhASAR raw results):")
      for ((source, sink) in sortEdges(edges)) {
        val sourceLabel = formatEndpointLabel(source, functionLabelBySymbol, cfg, endpointKindFor(source, cfg))
        val sinkLabel = formatEndpointLabel(sink, functionLabelBySymbol, cfg, endpointKindFor(sink, cfg))
        appendLine("  $sourceLabel -> $sinkLabel")
      }
      appendLine()
      for (result in sinkInterferenceChecks) {
        appendLine(result.toEvidenceLine())
      }
    }
  }

    private fun extractReducedEndpoints(graph: FullGraph): ReducedEndpoints {
        val sources =
            graph.sourceNodeIds
                .mapNotNull { id ->
                    graph.sourceEndpointSymbolsByNodeId[id]
                        ?: graph.nodesById[id]?.callee
                        ?: graph.nodesById[id]?.function
                }.filter { it.isNotBlank() }
                .toCollection(linkedSetOf())
        val sinks =
            graph.sinkNodeIds
                .mapNotNull { id ->
                    val node = graph.nodesById[id] ?: return@mapNotNull null
                    if (node.isSinkCall) node.callee ?: node.function else node.function
                }.filter { it.isNotBlank() }
                .toCollection(linkedSetOf())
        return ReducedEndpoints(sources, sinks)
    }

    private fun deriveReducedEdgesFromGraph(graph: FullGraph): Set<Pair<String, String>> {
        if (graph.sourceNodeIds.isEmpty() || graph.sinkNodeIds.isEmpty()) return emptySet()
        val traversalEdges = graph.dataEdges().ifEmpty { graph.edges }
        if (traversalEdges.isEmpty()) return emptySet()

        val reverseAdjacency = LinkedHashMap<String, MutableSet<String>>()
        traversalEdges.forEach { (src, dst) ->
            reverseAdjacency.getOrPut(dst) { linkedSetOf() }.add(src)
        }

        val sourceSymbolByNodeId =
            graph.sourceNodeIds
                .mapNotNull { id ->
                    val symbol = graph.sourceEndpointSymbolsByNodeId[id]
                        ?: graph.nodesById[id]?.callee
                        ?: graph.nodesById[id]?.function
                    symbol?.takeIf { it.isNotBlank() }?.let { id to it }
                }.toMap()
        if (sourceSymbolByNodeId.isEmpty()) return emptySet()

        val sinkSymbolByNodeId =
            graph.sinkNodeIds
                .mapNotNull { id ->
                    val node = graph.nodesById[id] ?: return@mapNotNull null
                    val symbol = if (node.isSinkCall) node.callee ?: node.function else node.function
                    symbol.takeIf { it.isNotBlank() }?.let { id to it }
                }.toMap()
        if (sinkSymbolByNodeId.isEmpty()) return emptySet()

        val sinkNodeIdsBySymbol = sinkSymbolByNodeId.entries.groupBy({ it.value }, { it.key })
        val derivedEdges = linkedSetOf<Pair<String, String>>()

        // Walk backwards from every sink node and record each source node reached on the way.
        sinkNodeIdsBySymbol.forEach { (sinkSymbol, sinkNodeIds) ->
            val visited = linkedSetOf<String>()
            val queue = ArrayDeque<String>()
            sinkNodeIds.forEach { sinkNodeId ->
                if (visited.add(sinkNodeId)) queue.add(sinkNodeId)
            }

            while (queue.isNotEmpty()) {
                val nodeId = queue.removeFirst()
                val sourceSymbol = sourceSymbolByNodeId[nodeId]
                if (sourceSymbol != null) derivedEdges.add(sourceSymbol to sinkSymbol)

                reverseAdjacency[nodeId].orEmpty().forEach { pred ->
                    if (visited.add(pred)) queue.add(pred)
                }
            }
        }

        return derivedEdges
    }

    private fun buildFullEvidence(
        graph: FullGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
    ): String {
        if (graph.nodesById.isEmpty()) {
            return "No instruction-level data-flow facts found in raw results.\n"
        }
        val sb = StringBuilder()
        sb.appendLine("Instruction-level data-flow evidence (derived from PhASAR N: statements via def/use, load/store, and call/sequence links):")
        sb.appendLine(
            "  nodes=${graph.nodesById.size}, edges=${graph.edges.size}, sourceNodes=${graph.sourceNodeIds.size}, sinkNodes=${graph.sinkNodeIds.size}",
        )
        sb.appendLine("  dataEdges=${graph.edges.size - graph.controlEdges.size}, controlEdges=${graph.controlEdges.size}")
        val sourceAsilByNodeId = computeSourceNodeAsils(graph, cfg)
        val sourceOriginsByNodeId = computeSourceOriginNodeIds(graph, sourceAsilByNodeId.keys)
        val incomingAsilByNodeId = computeIncomingAsils(sourceOriginsByNodeId, sourceAsilByNodeId)
        val interferenceByNodeId = computeSinkInterferenceChecks(graph, incomingAsilByNodeId, nameLabels, cfg)
        if (interferenceByNodeId.isNotEmpty()) {
            sb.appendLine()
            interferenceByNodeId.values
                .sortedBy { it.sinkId }
                .forEach { check ->
                    sb.appendLine(check.toEvidenceLine())
                }
        }
        sb.appendLine()
        if (graph.sourceNodeIds.isNotEmpty()) {
            sb.appendLine("Source nodes:")
            sortIds(graph.sourceNodeIds).forEach { id ->
                val node = graph.nodesById[id] ?: return@forEach
                val fn =
                    graph.sourceEndpointSymbolsByNodeId[id]
                        ?: node.callee
                        ?: node.function
                val label = formatEndpointLabel(fn, nameLabels, cfg, "Source")
                sb.appendLine("  $id: $label")
            }
            sb.appendLine()
        }
        if (graph.sinkNodeIds.isNotEmpty()) {
            sb.appendLine("Sink nodes:")
            sortIds(graph.sinkNodeIds).forEach { id ->
                val node = graph.nodesById[id] ?: return@forEach
                val fn = if (node.isSinkCall) node.callee ?: node.function else node.function
                val label = formatEndpointLabel(fn, nameLabels, cfg, "Sink")
                sb.appendLine("  $id: $label")
            }
            sb.appendLine()
        }
        sb.appendLine("Nodes:")
        sortIds(graph.nodesById.keys).forEach { id ->
            val node = graph.nodesById[id] ?: return@forEach
            val stmt = applyDemangledNames(node.statement, nameLabels)
            sb.appendLine("  $id | ${node.function} | ${stmt}")
        }
        sb.appendLine()
        sb.appendLine("Edges:")
        if (graph.edges.isEmpty()) {
            sb.appendLine("  <none>")
        } else {
            sortEdges(graph.edges).forEach { (src, dst) ->
                sb.appendLine("  $src -> $dst")
            }
        }
        return sb.toString()
    }



    /**
     * Builds the summarized reduced DOT graph text: node styling, rank groups, and the edges between endpoints.
     */
    private fun buildReducedDot(
        edges: Set<Pair<String, String>>,
        labels: Map<String, String>,
        cfg: TaintConfig,
        extraNodes: Set<String>,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean
    ): String {
        val orderedEdges = sortEdges(edges)
        val orderedNodes = sortIds(
            buildSet {
                orderedEdges.forEach { edge ->
                    add(edge.first)
                    add(edge.second)
                }
                addAll(extraNodes)
            }
        )
        val sourceAsilByFunction = reducedSourceAsilByFunction(cfg)
        val sinkInterferenceByFunction = buildReducedSinkInterferenceChecks(
            edges = orderedEdges.toSet(),
            cfg = cfg,
            labels = labels,
            sourceAsilByFunction = sourceAsilByFunction
        ).associateBy { it.sinkId }
        val out = StringBuilder()
        out.appendLine("digraph \"Program Data Flow (Summarized)\" {")
        out.appendLine("  rankdir=LR;")
        out.appendLine("  node [shape=box,style=filled,fontsize=10];")

        for (node in orderedNodes) {
            val kind = endpointKindFor(node, cfg)
            val label = formatEndpointLabel(node, labels, cfg, kind)
            val fillColor = if (asilColoringEnabled) {
                when {
                    node in cfg.sinkFunctions -> {
                        val sinkAsil = sinkInterferenceByFunction[node]
                        val observedSinkAsil = sinkAsil?.observedAsil
                        if (highlightSinkInterferenceFill && sinkAsil != null && sinkAsil.failed && observedSinkAsil != null) {
                            // Failed sink: split fill of observed and expected ASIL colors
                            "${observedSinkAsil.fillHex(asilPaletteStyle)}:" +
                                sinkAsil.expectedAsil.fillHex(asilPaletteStyle)
                        } else {
                            sinkAsil?.expectedAsil?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
                        }
                    }
                    node in cfg.sourceFunctions -> {
                        sourceAsilByFunction[node]?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
                    }
                    else -> FILL_DEFAULT
                }
            } else {
                when {
                    node in cfg.sourceFunctions && node in cfg.sinkFunctions -> FILL_REDUCED_SOURCE_SINK
                    node in cfg.sourceFunctions -> FILL_REDUCED_SOURCE
                    node in cfg.sinkFunctions -> FILL_REDUCED_SINK
                    else -> FILL_DEFAULT
                }
            }
            val tooltip = dotQuote(label)
            val isSourceFn = node in cfg.sourceFunctions
            val isSinkFn = node in cfg.sinkFunctions
            val icon = StigIcon.forEndpoint(isSourceFn, isSinkFn)
            val iconPrefix = icon?.unicode.orEmpty()
            val displayLabel = if (iconPrefix.isEmpty()) label else "$iconPrefix $label"
            out.appendLine(
                "  \"${dotQuote(label)}\" [label=\"${dotQuote(displayLabel)}\",fillcolor=\"$fillColor\",color=\"$COLOR_BORDER\",tooltip=\"$tooltip\"];"
            )
        }

        val sourceOnly = orderedNodes.filter { it in cfg.sourceFunctions && it !in cfg.sinkFunctions }
        val sinkOnly = orderedNodes.filter { it in cfg.sinkFunctions && it !in cfg.sourceFunctions }
        val sourceSink = orderedNodes.filter { it in cfg.sourceFunctions && it in cfg.sinkFunctions }

        if (sourceOnly.isNotEmpty()) {
            out.appendLine("  { rank=source; ${sourceOnly.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }
        if (sourceSink.isNotEmpty()) {
            out.appendLine("  { rank=same; ${sourceSink.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }
        if (sinkOnly.isNotEmpty()) {
            out.appendLine("  { rank=sink; ${sinkOnly.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }

        for (edge in orderedEdges) {
            val source = edge.first
            val sink = edge.second
            val s = formatEndpointLabel(source, labels, cfg, endpointKindFor(source, cfg))
            val t = formatEndpointLabel(sink, labels, cfg, endpointKindFor(sink, cfg))
            val interferenceViolation = if (asilColoringEnabled && sink in cfg.sinkFunctions) {
                val sourceAsil = sourceAsilByFunction[source]
                val sinkAsil = cfg.sinkAsilByFunction[sink] ?: FullGraphAsil.B
                sourceAsil != null && sourceAsil.level < sinkAsil.level
            } else {
                false
            }
            out.emitDotEdge(
                dotQuote(s),
                dotQuote(t),
                interference = interferenceViolation,
                defaultColor = COLOR_EDGE_REDUCED
            )
        }
        out.appendLine("}")
        return out.toString()
    }



    // --------------------------------------------------------------------------
    // Full program data-flow graph (detailed)
    // --------------------------------------------------------------------------

    /**
     * Build the full program DOT graph: one node per instruction, grouped into
     * activity, namespace and function clusters. Interior IR chains are contracted,
     * and edges are highlighted where a lower incoming ASIL reaches a failed sink check.
     */
    private fun buildFullDot(
        graph: FullGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean,
        activityName: String
    ): String {
        val orderedNodes = sortIds(graph.nodesById.keys)
            .mapNotNull { graph.nodesById[it] }
        val orderedEdges = sortEdges(graph.edges)
        val sinkChainEntries = orderedEdges.asSequence()
            .filter { (from, to) ->
                graph.sinkNodeIds.contains(to) &&
                    !graph.sinkNodeIds.contains(from) &&
                    !graph.sourceNodeIds.contains(from)
            }
            .map { (from, _) -> from }
            .toSet()
        val sinkFanInEdges = buildList {
            for (sink in graph.sinkNodeIds) {
                for (entry in sinkChainEntries) {
                    add(entry to sink)
                }
            }
        }
        val keptEdgesForContraction = (orderedEdges.filterNot { (from, to) ->
            graph.sinkNodeIds.contains(from) || graph.sourceNodeIds.contains(to)
        } + sinkFanInEdges).distinct()
        val irContraction = contractInteriorIrChains(
            nodeIds = orderedNodes.map { it.id },
            edges = keptEdgesForContraction,
            controlEdges = graph.controlEdges,
            endpointIds = graph.sourceNodeIds + graph.sinkNodeIds
        )
        val valueAliases = linkedMapOf<String, String>()
        val sourceAsilByNodeId = computeSourceNodeAsils(graph, cfg)
        val sourceOriginsByNodeId = computeSourceOriginNodeIds(graph, sourceAsilByNodeId.keys)
        val incomingAsilByNodeId = computeIncomingAsils(sourceOriginsByNodeId, sourceAsilByNodeId)
        val sinkInterferenceByNodeId = computeSinkInterferenceChecks(
            graph = graph,
            incomingAsilByNodeId = incomingAsilByNodeId,
            nameLabels = nameLabels,
            cfg = cfg
        )
        val maxExpectedFailedSinkReachableByNodeId = computeMaxExpectedFailedSinkReachable(
            graph = graph,
            sinkInterferenceByNodeId = sinkInterferenceByNodeId
        )
        val nodeAsilById = if (asilColoringEnabled) computeNodeAsils(graph, incomingAsilByNodeId, cfg) else emptyMap()

        data class NodeEmit(
            val line: String,
            val namespace: String,
            val function: String,
            val asil: FullGraphAsil?
        )

        val nodeEmits = mutableListOf<NodeEmit>()
        for (node in orderedNodes) {
            if (node.id in irContraction.elidedNodeIds) continue
            val isSource = node.isSourceCall || graph.sourceNodeIds.contains(node.id)
            val isSink = node.isSinkCall || graph.sinkNodeIds.contains(node.id)
            val functionName = nameLabels[node.function] ?: node.function
            val statement = applyDemangledNames(node.statement, nameLabels)
            val statementLabel = compactInstructionLabel(
                statement = statement,
                calleeSymbol = node.callee,
                nameLabels = nameLabels,
                valueAliases = valueAliases
            )
            val functionLabel = compactFunctionLabel(functionName)
            // Sources prefer their per-node endpoint symbol, then the callee, then the function.
            val endpointLabel = when {
                !isSource && !isSink -> null
                else -> {
                    val endpointSymbol = if (isSource) {
                        graph.sourceEndpointSymbolsByNodeId[node.id]
                            ?: node.callee ?: node.function
                    } else {
                        node.callee ?: node.function
                    }
                    val kind = when {
                        isSource && isSink -> "Source/Sink"
                        isSink -> "Sink"
                        else -> "Source"
                    }
                    formatEndpointLabel(endpointSymbol, nameLabels, cfg, kind)
                }
            }
            val fill = nodeFillColor(
                node, isSource, isSink,
                asilColoringEnabled, asilPaletteStyle, highlightSinkInterferenceFill,
                nodeAsilById, sinkInterferenceByNodeId
            )
            val icon = StigIcon.forEndpoint(isSource, isSink)
            val iconUnicode = icon?.unicode.orEmpty()
            val label = if (endpointLabel != null) {
                val mark = if (iconUnicode.isNotEmpty()) "$iconUnicode ${shorten(endpointLabel, 86)}" else shorten(endpointLabel, 88)
                "" +
                    mark +
                    labelLineBreakToken +
                    shorten(statementLabel, 88) + labelLineBreakToken +
                    "in ${shorten(functionLabel, 80)}"
            } else {
                "" +
                    shorten(statementLabel, 88) + labelLineBreakToken +
                    "in ${shorten(functionLabel, 80)}"
            }
            // Hover tooltip: the full, unshortened statement (and endpoint) text.
            val tooltip = buildString {
                if (endpointLabel != null) {
                    appendLine(if (iconUnicode.isNotEmpty()) "$iconUnicode $endpointLabel" else endpointLabel)
                }
                appendLine(statementLabel)
                append("in $functionLabel")
            }
            val nodeLine = "" +
                "\"n${dotQuote(node.id)}\" [label=\"${dotQuoteLabel(label)}\",tooltip=\"${dotQuote(tooltip)}\",fillcolor=\"$fill\",color=\"$COLOR_BORDER\"];"

            val namespace = deriveNamespaceLabel(functionLabel)
            nodeEmits.add(NodeEmit(nodeLine, namespace, functionLabel, nodeAsilById[node.id]))
        }
        data class FunctionBucket(
            val lines: MutableList<String> = mutableListOf(),
            val asils: MutableList<FullGraphAsil?> = mutableListOf()
        )
        data class NamespaceBucket(
            val byFunction: MutableMap<String, FunctionBucket> = linkedMapOf(),
            val asils: MutableList<FullGraphAsil?> = mutableListOf()
        )
        val byNamespace = linkedMapOf<String, NamespaceBucket>()
        for (emit in nodeEmits) {
            val nsBucket = byNamespace.getOrPut(emit.namespace) { NamespaceBucket() }
            val fnBucket = nsBucket.byFunction.getOrPut(emit.function) { FunctionBucket() }
            fnBucket.lines.add(emit.line)
            fnBucket.asils.add(emit.asil)
            nsBucket.asils.add(emit.asil)
        }

        val activityAsil = minAsilNullable(byNamespace.values.flatMap { it.asils })
        val activityFill = clusterFillForAsil(
            activityAsil, asilColoringEnabled, asilPaletteStyle, ACTIVITY_CLUSTER_WHITE_RATIO
        )

        val sb = StringBuilder()
        sb.appendLine("digraph \"Program Data Flow (Detailed)\" {")
        sb.appendLine("  rankdir=TB;")
        sb.appendLine("  compound=true;")
        sb.appendLine("  node [shape=box,style=filled,fontsize=9,fontname=\"Helvetica\"];")
        sb.appendLine("  edge [color=\"$COLOR_BORDER\"];")

        val activityIndent = if (activityName.isNotBlank()) "  " else ""
        if (activityName.isNotBlank()) {
            sb.appendLine("  subgraph cluster_activity {")
            sb.appendLine(
                "    label=${stereotypeClusterLabel(activityName).replace("\u00abnamespace\u00bb", "\u00abactivity\u00bb").replace("\u00abclass\u00bb", "\u00abactivity\u00bb")};"
            )
            sb.appendLine(
                "    style=\"rounded,filled\"; fillcolor=\"$activityFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=12;"
            )
        }
        var nsIndex = 0
        for ((namespace, nsBucket) in byNamespace) {
            nsIndex++
            val nsAsil = minAsilNullable(nsBucket.asils)
            val nsFill = clusterFillForAsil(
                nsAsil, asilColoringEnabled, asilPaletteStyle, NAMESPACE_CLUSTER_WHITE_RATIO
            )
            sb.appendLine("$activityIndent  subgraph cluster_ns_$nsIndex {")
            sb.appendLine("$activityIndent    label=${stereotypeClusterLabel(namespace)};")
            sb.appendLine(
                "$activityIndent    style=\"rounded,filled\"; fillcolor=\"$nsFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=11;"
            )
            var fnIndex = 0
            for ((fn, fnBucket) in nsBucket.byFunction) {
                fnIndex++
                val fnAsil = minAsilNullable(fnBucket.asils)
                val fnFill = clusterFillForAsil(
                    fnAsil, asilColoringEnabled, asilPaletteStyle, FUNCTION_CLUSTER_WHITE_RATIO
                )
                sb.appendLine("$activityIndent    subgraph cluster_fn_${nsIndex}_$fnIndex {")
                sb.appendLine("$activityIndent      label=\"${dotQuote(fn)}\";")
                sb.appendLine(
                    "$activityIndent      style=\"rounded,filled\"; fillcolor=\"$fnFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=10;"
                )
                for (it in fnBucket.lines) sb.appendLine("$activityIndent      $it")
                sb.appendLine("$activityIndent    }")
            }
            sb.appendLine("$activityIndent  }")
        }
        if (activityName.isNotBlank()) sb.appendLine("  }")

        val remainingEdges = keptEdgesForContraction.filterNot { edge ->
            irContraction.elidedEdgeKeys.contains(edge)
        }
        for ((from, to) in remainingEdges) {
            val isControlEdge = graph.controlEdges.contains(Pair(from, to))
            val sinkCheck = sinkInterferenceByNodeId[to]
            val sourceAsil = incomingAsilByNodeId[from]
            val directSinkInterference = sinkCheck != null &&
                sinkCheck.failed &&
                sourceAsil != null &&
                sourceAsil.level < sinkCheck.expectedAsil.level
            // Failed checks propagate downstream: an ASIL below any
            // failed sink's expectation is unsafe even after more hops.
            // Control edges take no part in this downstream check.
            val expectedFailedReachableMax = if (!isControlEdge) maxExpectedFailedSinkReachableByNodeId[to] else null
            val chainInterference = expectedFailedReachableMax != null &&
                sourceAsil != null &&
                sourceAsil.level < expectedFailedReachableMax.level
            val highlightInterference = directSinkInterference || chainInterference
            sb.emitDotEdge(
                "n${dotQuote(from)}",
                "n${dotQuote(to)}",
                isControl = isControlEdge,
                interference = asilColoringEnabled && highlightInterference
            )
        }
        for (contracted in irContraction.contractedEdges) {
            val sinkCheck = sinkInterferenceByNodeId[contracted.to]
            val sourceAsil = incomingAsilByNodeId[contracted.from]
            val directSinkInterference = sinkCheck != null &&
                sinkCheck.failed &&
                sourceAsil != null &&
                sourceAsil.level < sinkCheck.expectedAsil.level
            val expectedFailedReachableMax = maxExpectedFailedSinkReachableByNodeId[contracted.to]
            val chainInterference = expectedFailedReachableMax != null &&
                sourceAsil != null &&
                sourceAsil.level < expectedFailedReachableMax.level
            val highlightInterference = directSinkInterference || chainInterference
            sb.emitDotEdge(
                "n${dotQuote(contracted.from)}",
                "n${dotQuote(contracted.to)}",
                isControl = false,
                interference = asilColoringEnabled && highlightInterference,
                stepCount = contracted.steps
            )
        }
        sb.appendLine("}")
        return sb.toString()
    }



    /**
     * "Nose tag" label for DOT CLUSTER elements: stereotype at top, name below.
     *
     * UML convention: types get <<class>>, namespaces/packages get <<namespace>>.
     * Detection: if last segment starts with uppercase → class; else → namespace.
     */
    private fun stereotypeClusterLabel(qualifiedName: String): String {
        val stripped = qualifiedName.trim()
        if (stripped.isBlank() || stripped == "(global)") {
            return "<<I>«namespace»</I><BR/>${escapeHtmlForDot(stripped.ifBlank { "(global)" })}>"
        }
        val lastSegment = stripped.split("::").lastOrNull().orEmpty()
        val isClass = lastSegment.isNotEmpty() && lastSegment[0].isUpperCase()
        val tag = if (isClass) "«class»" else "«namespace»"
        return "<<I>$tag</I><BR/>${escapeHtmlForDot(stripped)}>"
    }

    /** Escape HTML special characters for Graphviz HTML-like labels. */
    private fun escapeHtmlForDot(raw: String): String =
        raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Lowest ASIL among the non-null entries, or null if there are none. */
    private fun minAsilNullable(asils: Collection<FullGraphAsil?>): FullGraphAsil? =
        asils.filterNotNull().minByOrNull { it.level }

    /**
     * Cluster fill from ASIL; a missing ASIL falls back to B.
     *
     * When [asilColoringEnabled] is false, returns [CLUSTER_FILL_NEUTRAL] regardless of ASIL.
     */
    private fun clusterFillForAsil(
        asil: FullGraphAsil?,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        whiteRatio: Double,
    ): String {
        if (!asilColoringEnabled) return CLUSTER_FILL_NEUTRAL
        val effectiveAsil = asil ?: FullGraphAsil.B
        return effectiveAsil.desaturatedFillHex(asilPaletteStyle, whiteRatio)
    }

    /** Best-effort namespace prefix from the displayed function signature. */
    private fun deriveNamespaceLabel(compactFunction: String): String {
        val beforeParams = compactFunction.substringBefore('(').trim()
        if (beforeParams.isBlank()) return "(global)"
        val parts = splitDoubleColonRespectingTemplates(beforeParams)
        if (parts.size <= 1) return "(global)"
        return parts.dropLast(1).joinToString("::")
    }

    /**
     * If enabled, post-process a detailed DOT in place with `tred`.
     *
     *  - DISABLED: no-op.
     *  - ENABLED:  always run tred if on PATH.
     *  - IF_TIMEOUT: probe-render with `dot -Tsvg` (writing to /dev/null) under
     *    [renderProbeTimeoutSeconds]; only run tred if the probe did not render
     *    successfully within the deadline.
     *
     * Missing tools, tred errors and replacement failures are logged and keep the
     * un-reduced DOT.
     */
    private fun maybeApplyTredToDetailedDot(dotFile: File) {
        if (!dotFile.exists() || dotFile.length() == 0L) return
        val mode = tredMode.get()
        val tredExe = runCatching { resolveExecutable("tred") }.getOrNull()
        when (mode) {
            TredMode.DISABLED -> return
            TredMode.ENABLED -> {
                if (tredExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: tredMode=enabled but `tred` not found on PATH; " +
                            "leaving '${dotFile.absolutePath}' as-is",
                    )
                    return
                }
                applyTredInPlace(tredExe, dotFile)
            }
            TredMode.IF_TIMEOUT -> {
                val dotExe = runCatching { resolveExecutable("dot") }.getOrNull()
                if (dotExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: tredMode=if-timeout but `dot` not found on PATH; " +
                            "skipping tred for '${dotFile.absolutePath}'",
                    )
                    return
                }
                val timeoutSec = renderProbeTimeoutSeconds.get().coerceAtLeast(1)
                val renderable = probeDotRender(dotExe, dotFile, timeoutSec)
                if (renderable) return
                if (tredExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: probe-render timed out for " +
                            "'${dotFile.absolutePath}' but `tred` not on PATH; leaving as-is",
                    )
                    return
                }
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: probe-render of '${dotFile.absolutePath}' exceeded " +
                        "${timeoutSec}s; applying tred",
                )
                applyTredInPlace(tredExe, dotFile)
            }
        }
    }

    /**
     * Run `dot -Tsvg <dotFile> -o /dev/null` under [timeoutSeconds]; return true
     * iff the process exits 0 within the deadline. Stdout/stderr are discarded so
     * the child cannot block on a full pipe buffer.
     */
    private fun probeDotRender(dotExe: String, dotFile: File, timeoutSeconds: Int): Boolean {
        // Where /dev/null is absent, a temp file takes the output and is deleted once the probe ends.
        val probeTmp = if (File("/dev/null").exists()) null else {
            File.createTempFile("stig-probe-", ".svg").apply { deleteOnExit() }
        }
        val sink = probeTmp?.absolutePath ?: "/dev/null"
        return try {
            val proc = ProcessBuilder(dotExe, "-Tsvg", dotFile.absolutePath, "-o", sink)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            val finished = proc.waitFor(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            if (!finished) {
                proc.destroyForcibly()
                false
            } else {
                proc.exitValue() == 0
            }
        } catch (ex: Exception) {
            logger.lifecycle("stigConvertPhasarRawToDot: probe-render failed for '${dotFile.absolutePath}': ${ex.message}")
            false
        } finally {
            probeTmp?.delete()
        }
    }

    /**
     * Run `tred` writing to a temp file then move it over the input.
     * `tred` writes the reduced graph to stdout; for in-place edits we
     * capture stdout to a temp file and rename over the source.
     */
    private fun applyTredInPlace(tredExe: String, dotFile: File) {
        val tmp = File.createTempFile("tred-", ".dot", dotFile.parentFile ?: File("."))
        try {
            val t0 = System.nanoTime()
            val proc = ProcessBuilder(tredExe, dotFile.absolutePath)
                .redirectErrorStream(false)
                .redirectOutput(tmp)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val finished = proc.waitFor(60, TimeUnit.SECONDS)
            if (!finished) {
                proc.destroyForcibly()
                logger.lifecycle("stigConvertPhasarRawToDot: tred timed out for '${dotFile.absolutePath}'; leaving as-is")
                tmp.delete()
                return
            }
            if (proc.exitValue() != 0 || tmp.length() == 0L) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: tred failed (rc=${proc.exitValue()}) for " +
                        "'${dotFile.absolutePath}'; leaving as-is",
                )
                tmp.delete()
                return
            }
            val originalLen = dotFile.length()
            if (!dotFile.delete() || !tmp.renameTo(dotFile)) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: tred wrote '${dotFile.absolutePath}' but in-place " +
                        "replacement failed; leaving original",
                )
                tmp.delete()
                return
            }
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            logger.lifecycle(
                "stigConvertPhasarRawToDot: tred applied to '${dotFile.absolutePath}' " +
                    "(${originalLen} -> ${dotFile.length()} bytes, ${elapsedMs} ms)",
            )
        } catch (ex: Exception) {
            logger.lifecycle("stigConvertPhasarRawToDot: tred threw for '${dotFile.absolutePath}': ${ex.message}")
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Split qualified name on `::` only at template bracket depth 0 (e.g. `std::vector<A::B>` stays whole). */
    private fun splitDoubleColonRespectingTemplates(raw: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        val cur = StringBuilder()
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            when {
                c == '<' -> { depth++; cur.append(c) }
                c == '>' -> { if (depth > 0) depth--; cur.append(c) }
                depth == 0 && c == ':' && i + 1 < raw.length && raw[i + 1] == ':' -> {
                    parts.add(cur.toString())
                    cur.clear()
                    i++
                }
                else -> cur.append(c)
            }
            i++
        }
        if (cur.isNotEmpty()) parts.add(cur.toString())
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }



    // Builds the pruned function control-flow graph from the parsed graph,
    // the taint configuration and the entry points.
    private fun buildFunctionControlFlowGraph(
        graph: FullGraph,
        cfg: TaintConfig,
        requiredSourceFunctions: Set<String>,
        entryPointRoots: Set<String>,
        enforceConfiguredEntryPoints: Boolean,
        forceTrimToEndpoints: Boolean = false
    ): FunctionControlFlowGraph {

        /*
         * === GETTING FUNCTIONS ===
         */
        val observedFunctions: Set<String> = graph.nodesById.values
            .map { it.function.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        val observedCallEdges: Set<Pair<String, String>> =
            if (graph.functionCallEdges.isNotEmpty()) {
                graph.functionCallEdges
                    .filter { (caller, callee) ->
                        caller.isNotBlank() && callee.isNotBlank() &&
                                !caller.startsWith("llvm.") && !callee.startsWith("llvm.")
                    }
                    .toSet()
            } else {
                graph.nodesById.values.map { node ->
                    node.function.trim() to (node.callee ?: "").trim()
                }.filter { (caller, callee) ->
                    caller.isNotBlank() && callee.isNotBlank() &&
                            !caller.startsWith("llvm.") && !callee.startsWith("llvm.")
                }.toSet()
            }

        val callEdges: Set<Pair<String, String>> = observedCallEdges

        val calledFunctions: Set<String> = callEdges.map { it.second }.toSet()

        val allFunctions: Set<String> = (observedFunctions + callEdges.map { it.first } + calledFunctions + requiredSourceFunctions + cfg.sourceFunctions + cfg.sinkFunctions + entryPointRoots)
            .filter { it.isNotBlank() }
            .toSet()

        val sinkFunctions: Set<String> = cfg.sinkFunctions.filter { it in allFunctions }.toSet()
        val sourceTargetsForPathSelection: Set<String> = requiredSourceFunctions.filter { it in allFunctions }.toSet()
        val sourceFunctions: Set<String> = sourceTargetsForPathSelection
        val endpointTargets: Set<String> = sourceTargetsForPathSelection + sinkFunctions

        val naturalRoots: Set<String> = allFunctions
            .filter { it !in calledFunctions }
            .toSet()
            .ifEmpty { allFunctions.firstOrNull()?.let { setOf(it) } ?: emptySet() }

        val preferredRoots: Set<String> = entryPointRoots
            .filter { it in allFunctions }
            .toSet()

        if (enforceConfiguredEntryPoints && entryPointRoots.isNotEmpty() && preferredRoots.isEmpty()) {
            throw GradleException(
                "Configured entry point(s) were not found in parsed control-flow graph: ${entryPointRoots.joinToString(", ")}"
            )
        }

        val forward = mutableMapOf<String, MutableSet<String>>()
        val reverse = mutableMapOf<String, MutableSet<String>>()
        callEdges.forEach { (caller, callee) ->
            forward.getOrPut(caller) { mutableSetOf() }.add(callee)
            reverse.getOrPut(callee) { mutableSetOf() }.add(caller)
        }

        // Number of endpoint targets reachable from the given roots.
        fun endpointCoverage(seedSet: Set<String>): Int {
            if (seedSet.isEmpty() || endpointTargets.isEmpty()) return 0
            return reachable(seedSet, forward).count { it in endpointTargets }
        }

        val functionsThatCanReachEndpoints: Set<String> = if (endpointTargets.isEmpty()) {
            emptySet()
        } else {
            reachable(endpointTargets, reverse)
        }

        val preferredReachableRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            preferredRoots
        } else {
            preferredRoots.filter { it in functionsThatCanReachEndpoints }.toSet()
        }

        val naturalReachableRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            naturalRoots
        } else {
            naturalRoots.filter { it in functionsThatCanReachEndpoints }.toSet()
        }

        val endpointCoverageRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            emptySet()
        } else {
            functionsThatCanReachEndpoints
                .filter { it !in endpointTargets }
                .maxWithOrNull(
                    compareBy<String>(
                        { endpointCoverage(setOf(it)) },
                        { -it.length },
                        { it }
                    )
                )?.takeIf { endpointCoverage(setOf(it)) > 0 }?.let { linkedSetOf(it) } ?: emptySet()
        }

        // Functions reaching an endpoint that no other such function calls.
        val endpointBoundaryRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            emptySet()
        } else {
            functionsThatCanReachEndpoints.filter { fn ->
                reverse[fn].orEmpty().none { pred -> pred in functionsThatCanReachEndpoints }
            }.toSet()
        }

        val bestEndpointRoots: Set<String>? = listOf(
            preferredReachableRoots,
            naturalReachableRoots,
            endpointCoverageRoots,
            endpointBoundaryRoots
        ).filter { it.isNotEmpty() }.maxWithOrNull(
            compareBy<Set<String>>(
                { candidate ->
                    reachable(candidate, forward).size +
                            endpointTargets.count { it in reachable(candidate, forward) } * 100
                },
                { it.size },
                { it.minOrNull().orEmpty() }
            )
        )

        val roots: Set<String> = if (enforceConfiguredEntryPoints && preferredRoots.isNotEmpty()) {
            preferredRoots
        } else {
            when {
                preferredReachableRoots.isNotEmpty() -> preferredReachableRoots
                bestEndpointRoots != null && endpointCoverage(bestEndpointRoots) > 0 -> bestEndpointRoots
                naturalRoots.isNotEmpty() -> naturalRoots
                preferredRoots.isNotEmpty() -> preferredRoots
                else -> naturalRoots
            }
        }

        val trimToEndpoints: Boolean = trimControlFlowOnlyGraphToEndpoints.get() || forceTrimToEndpoints
        val keepFunctions: Set<String> = if (trimToEndpoints && endpointTargets.isNotEmpty()) {
            val reachableFromRoots = reachable(roots, forward).ifEmpty { roots }
            val canReachTargets = functionsThatCanReachEndpoints
            buildSet {
                addAll(reachableFromRoots.filter { it in canReachTargets })
                if (isEmpty()) addAll(reachableFromRoots)
                addAll(roots.filter { it in allFunctions })
                if (isEmpty()) addAll(roots)
            }
        } else {
            reachable(roots, forward).ifEmpty { roots }
        }

        val keptEdges = callEdges.filter { (caller, callee) -> caller in keepFunctions && callee in keepFunctions }.toSet()
        val keptCalledFunctions = keptEdges.map { it.second }.toSet()
        val keptRoots = roots.filter { it in keepFunctions }.toSet()
            .ifEmpty { keepFunctions.filter { it !in keptCalledFunctions }.ifEmpty { keepFunctions.firstOrNull()?.let { setOf(it) } ?: emptySet() }.toSet() }

        return FunctionControlFlowGraph(
            keepFunctions,
            keptEdges,
            sourceFunctions.filter { it in keepFunctions }.toSet(),
            sinkFunctions.filter { it in keepFunctions }.toSet(),
            keptRoots
        )
    }



    // Collapses the graph to direct edges from each entry point to the source/sink functions it reaches.
    private fun buildFunctionControlFlowSummaryGraph(graph: FunctionControlFlowGraph): FunctionControlFlowGraph {
        if (graph.functions.isEmpty()) return graph

        val entryFunctions = graph.rootFunctions
            .filter { it in graph.functions }
            .toCollection(linkedSetOf())
            .ifEmpty { linkedSetOf(graph.functions.first()) }
        val endpointSet = (graph.sourceFunctions + graph.sinkFunctions)
            .filter { it in graph.functions }
            .toCollection(linkedSetOf())

        val forward = LinkedHashMap<String, MutableSet<String>>()
        graph.edges.forEach { (src, dst) ->
            forward.getOrPut(src) { linkedSetOf() }.add(dst)
        }

        val reachableFromAnyEntry = reachable(entryFunctions, forward)
        val relevantEndpoints = endpointSet.filter { it in reachableFromAnyEntry || it in entryFunctions }.toCollection(linkedSetOf())

        val summaryNodes = linkedSetOf<String>()
        summaryNodes.addAll(entryFunctions)
        summaryNodes.addAll(relevantEndpoints)

        val summaryEdges = linkedSetOf<Pair<String, String>>()
        entryFunctions.forEach { entry ->
            val fromEntry = reachable(setOf(entry), forward)
            relevantEndpoints.forEach { endpoint ->
                if (endpoint != entry && endpoint in fromEntry) {
                    summaryEdges.add(entry to endpoint)
                }
            }
        }

        val summarySources = graph.sourceFunctions.filterTo(linkedSetOf()) { it in summaryNodes }
        val summarySinks = graph.sinkFunctions.filterTo(linkedSetOf()) { it in summaryNodes }
        return FunctionControlFlowGraph(
            functions = summaryNodes,
            edges = summaryEdges,
            sourceFunctions = summarySources,
            sinkFunctions = summarySinks,
            rootFunctions = entryFunctions,
        )
    }

    private fun buildFunctionControlFlowEvidence(graph: FunctionControlFlowGraph, nameLabels: Map<String, String>, cfg: TaintConfig): String {
        val functions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val edges = graph.edges.sortedWith(compareBy({ nameLabels[it.first] ?: it.first }, { nameLabels[it.second] ?: it.second }))
        return buildString {
            appendLine("Function-level control-flow evidence (sink-trimmed)")
            appendLine("functions=${functions.size}, edges=${edges.size}")
            appendLine()
            appendLine("Functions:")
            functions.forEach { symbol ->
                val kind = endpointKindFor(symbol, cfg)
                val label = nameLabels[symbol] ?: symbol
                if (kind != null) {
                    appendLine(" - [$kind] $label")
                } else {
                    appendLine(" - $label")
                }
            }
            appendLine()
            appendLine("Edges:")
            if (edges.isEmpty()) {
                appendLine(" - <none>")
            } else {
                edges.forEach { (src, dst) ->
                    val srcLabel = nameLabels[src] ?: src
                    val dstLabel = nameLabels[dst] ?: dst
                    appendLine(" - $srcLabel -> $dstLabel")
                }
            }
        }
    }

    private fun buildFunctionControlFlowSummaryEvidence(graph: FunctionControlFlowGraph, nameLabels: Map<String, String>, cfg: TaintConfig): String {
        val functions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val edges = graph.edges.sortedWith(compareBy({ nameLabels[it.first] ?: it.first }, { nameLabels[it.second] ?: it.second }))
        return buildString {
            appendLine("Function-level summarized control-flow evidence (entry-point to endpoints)")
            appendLine("functions=${functions.size}, edges=${edges.size}")
            appendLine()
            appendLine("Functions:")
            functions.forEach { symbol ->
                val kind = endpointKindFor(symbol, cfg)
                val role = if (symbol in graph.rootFunctions) " [EntryPoint]" else ""
                val label = nameLabels[symbol] ?: symbol
                if (kind != null) {
                    appendLine(" - [$kind] $label$role")
                } else {
                    appendLine(" - $label$role")
                }
            }
            appendLine()
            appendLine("Edges:")
            if (edges.isEmpty()) {
                appendLine(" - <none>")
            } else {
                edges.forEach { (src, dst) ->
                    val srcLabel = nameLabels[src] ?: src
                    val dstLabel = nameLabels[dst] ?: dst
                    appendLine(" - $srcLabel -> $dstLabel")
                }
            }
        }
    }



    // ── Function-level program control flow ─────────────────────────────────────
    // Nodes are function symbols; edges are caller→callee pairs.

    /**
     * Builds a clustered, top-level Graphviz digraph for function control flow.
     * When [activityName] is not blank an activity cluster wraps the namespace clusters.
     * Namespace clusters keep their stereotype label; the activity cluster is labelled `«activity»`.
     */
    private fun buildFunctionControlFlowDot(
        graph: FunctionControlFlowGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        entryPointAsil: FullGraphAsil,
        activityName: String = "",
    ): String {
        /** Node lines and ASILs collected per namespace. */
        data class NsBucket(
            val lines: MutableList<String>,
            val asils: MutableList<FullGraphAsil?>,
        )

        /** Per-function emit (node line + ASIL) before namespace bucketing. */
        data class FunctionEmit(
            val line: String,
            val namespace: String,
            val asil: FullGraphAsil?,
        )

        val orderedFunctions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val orderedEdges = graph.edges.sortedWith(
            compareBy<Pair<String, String>>(
                { nameLabels[it.first] ?: it.first },
                { nameLabels[it.second] ?: it.second },
            ),
        )
        val roots = graph.rootFunctions.filterTo(mutableSetOf()) { it in graph.functions }
        val summaryLike = orderedEdges.isNotEmpty() &&
            roots.isNotEmpty() &&
            orderedEdges.all { (source, target) ->
                source in roots && target !in roots
            }
        val denseGraph = orderedFunctions.size >= 40 || orderedEdges.size >= 60
        val rankSep = when {
            denseGraph && summaryLike -> 0.4
            denseGraph -> 0.3
            summaryLike -> 0.9
            else -> 0.55
        }
        val nodeSep = if (denseGraph) 0.12 else 0.2
        val edgeMinLen = if (summaryLike && !denseGraph) 2 else 1
        val propagatedAsilByFunction = if (asilColoringEnabled) {
            propagateFunctionAsilFromRoots(graph, entryPointAsil)
        } else {
            emptyMap()
        }
        val functionEmits = orderedFunctions.map { function ->
            val label = nameLabels[function] ?: function
            val isSource = function in graph.sourceFunctions
            val isSink = function in graph.sinkFunctions
            val isRoot = function in graph.rootFunctions
            val sourceAsil = cfg.sourceAsilByFunction[function]
                ?: FullGraphAsil.B
            val sinkAsil = cfg.sinkAsilByFunction[function]
                ?: FullGraphAsil.B
            val endpointKind = when {
                isSource && isSink -> "Source/Sink"
                isSink -> "Sink"
                isSource -> "Source"
                else -> null
            }
            val displayLabel = if (endpointKind != null) {
                formatEndpointLabel(function, nameLabels, cfg, endpointKind)
            } else {
                compactFunctionLabel(label)
            }
            val fillColor = when {
                asilColoringEnabled && propagatedAsilByFunction[function] != null ->
                    propagatedAsilByFunction.getValue(function).fillHex(asilPaletteStyle)
                isSink -> if (asilColoringEnabled) sinkAsil.fillHex(asilPaletteStyle) else FILL_SINK
                isSource -> if (asilColoringEnabled) sourceAsil.fillHex(asilPaletteStyle) else FILL_SOURCE
                isRoot -> if (asilColoringEnabled) FullGraphAsil.B.fillHex(asilPaletteStyle) else FILL_ROOT
                else -> FILL_DEFAULT
            }
            val iconizedLabel = StigIcon.forEndpoint(isSource, isSink)?.unicode.orEmpty().let { icon ->
                if (icon.isEmpty()) displayLabel else "$icon $displayLabel"
            }
            val tooltip = label
            val nodeLine = "\"f${dotQuote(function)}\" [label=\"${dotQuote(iconizedLabel)}\",tooltip=\"${dotQuote(tooltip)}\",fillcolor=\"$fillColor\",color=\"${COLOR_BORDER}\"];"
            val namespace = deriveNamespaceLabel(compactFunctionLabel(label))

            // Use the propagated ASIL if available, otherwise
            // use the endpoint ASIL from config for source/sink nodes.
            val perFunctionAsil = propagatedAsilByFunction[function]
                ?: if (isSource) sourceAsil
                else if (isSink) sinkAsil
                else null
            FunctionEmit(nodeLine, namespace, perFunctionAsil)
        }
        val byNamespace = mutableMapOf<String, NsBucket>()
        functionEmits.forEach { e ->
            val bucket = byNamespace.getOrPut(e.namespace) { NsBucket(mutableListOf(), mutableListOf()) }
            bucket.lines.add(e.line)
            bucket.asils.add(e.asil)
        }
        val activityAsil = minAsilNullable(byNamespace.values.flatMap { it.asils })
        val activityFill = clusterFillForAsil(activityAsil, asilColoringEnabled, asilPaletteStyle, ACTIVITY_CLUSTER_WHITE_RATIO)
        val builder = StringBuilder()
        builder.appendLine("digraph \"Program Control Flow (Function-Level)\" {")
        builder.appendLine("  rankdir=TB;")
        builder.appendLine("  compound=true;")
        builder.appendLine("  graph [size=\"16,9\",ratio=fill,nodesep=$nodeSep,ranksep=$rankSep];")
        builder.appendLine("  node [shape=box,style=filled,fontsize=9,fontname=\"Helvetica\"];")
        builder.appendLine("  edge [color=\"${COLOR_BORDER}\",minlen=$edgeMinLen];")
        val activityIndent = if (activityName.isNotBlank()) "  " else ""
        if (activityName.isNotBlank()) {
            builder.appendLine("  subgraph cluster_activity {")
            builder.appendLine("    label=${stereotypeClusterLabel(activityName).replace("«namespace»", "«activity»").replace("«class»", "«activity»")};")
            builder.appendLine("    style=\"rounded,filled\"; fillcolor=\"$activityFill\"; color=\"${COLOR_BORDER}\"; penwidth=1.0; fontsize=12;")
        }
        var nsIdx = 0
        byNamespace.forEach { (namespace, bucket) ->
            nsIdx++
            val nsAsil = minAsilNullable(bucket.asils)
            val nsFill = clusterFillForAsil(nsAsil, asilColoringEnabled, asilPaletteStyle, NAMESPACE_CLUSTER_WHITE_RATIO)
            builder.appendLine("$activityIndent  subgraph cluster_ns_$nsIdx {")
            builder.appendLine("$activityIndent    label=${stereotypeClusterLabel(namespace)};")
            builder.appendLine("$activityIndent    style=\"rounded,filled\"; fillcolor=\"$nsFill\"; color=\"${COLOR_BORDER}\"; penwidth=1.0; fontsize=11;")
            bucket.lines.forEach { builder.appendLine("$activityIndent    $it") }
            builder.appendLine("$activityIndent  }")
        }
        if (activityName.isNotBlank()) builder.appendLine("  }")

        orderedEdges.forEach { (source, target) ->
            builder.appendLine("  \"f${dotQuote(source)}\" -> \"f${dotQuote(target)}\";")
        }
        builder.appendLine("}")
        return builder.toString()
    }

    /**
     * Propagates [entryPointAsil] from the root functions along the call edges.
     * Each reached callee takes the **minimum** ASIL over the callers that reach it.
     */
    private fun propagateFunctionAsilFromRoots(
        graph: FunctionControlFlowGraph,
        entryPointAsil: FullGraphAsil,
    ): Map<String, FullGraphAsil> {
        if (graph.functions.isEmpty()) {
            return emptyMap()
        }
        val outgoing = LinkedHashMap<String, MutableSet<String>>()
        graph.edges.forEach { (source, target) ->
            outgoing.getOrPut(source) { linkedSetOf() }.add(target)
        }

        val roots = graph.rootFunctions
            .filterTo(linkedSetOf()) { it in graph.functions }
            .ifEmpty { setOfNotNull(graph.functions.firstOrNull()) }

        val nodeAsilByFunction = linkedMapOf<String, FullGraphAsil>()
        val queue = ArrayDeque<String>()
        roots.forEach { root ->
            nodeAsilByFunction[root] = entryPointAsil
            queue.add(root)
        }

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val currentAsil = nodeAsilByFunction[current] ?: continue
            outgoing[current].orEmpty().forEach { target ->
                val previous = nodeAsilByFunction[target]
                val merged = minAsil(listOfNotNull(previous, currentAsil))
                    ?: currentAsil
                if (previous != merged) {
                    nodeAsilByFunction[target] = merged
                    queue.add(target)
                }
            }
        }

        // Functions not reached from any root get the entry-point ASIL.
        graph.functions.forEach { function ->
            nodeAsilByFunction.putIfAbsent(function, entryPointAsil)
        }
        return nodeAsilByFunction
    }

    private fun nodeFillColor(
        node: FullNode,
        isSourceEndpoint: Boolean,
        isSinkEndpoint: Boolean,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean,
        nodeAsilById: Map<String, FullGraphAsil>,
        sinkInterferenceByNodeId: Map<String, SinkInterferenceCheck>,
    ): String {
        if (asilColoringEnabled) {
            if (isSinkEndpoint) {
                val sinkCheck = sinkInterferenceByNodeId[node.id]
                if (highlightSinkInterferenceFill && sinkCheck != null && sinkCheck.failed) {
                    val observed = sinkCheck.observedAsil
                    if (observed != null) return "${observed.fillHex(asilPaletteStyle)}:${sinkCheck.expectedAsil.fillHex(asilPaletteStyle)}"
                }
                return sinkCheck?.expectedAsil?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
            }
            nodeAsilById[node.id]?.let { return it.fillHex(asilPaletteStyle) }
            if (isSourceEndpoint) return FullGraphAsil.B.fillHex(asilPaletteStyle)
        }
        return when {
            isSourceEndpoint && isSinkEndpoint -> FILL_SOURCE_SINK
            isSourceEndpoint -> FILL_SOURCE
            isSinkEndpoint -> FILL_SINK
            else -> FILL_DEFAULT
        }
    }



    private fun computeSourceOriginNodeIds(
        graph: FullGraph,
        sourceOriginNodeIds: Set<String>,
    ): Map<String, Set<String>> {
        val edges = graph.dataEdges()
        val nodes = graph.nodesById.keys
        if (nodes.isEmpty() || edges.isEmpty() || sourceOriginNodeIds.isEmpty()) {
            return sourceOriginNodeIds.associateWith { setOf(it) }
        }

        val outgoing = linkedMapOf<String, MutableSet<String>>()
        for ((from, to) in edges) {
            // Edges between two source nodes are not followed, so each source
            // starts its own flow instead of inheriting an enclosing source's origin.
            if (from in graph.sourceNodeIds && to in graph.sourceNodeIds) {
                continue
            }
            outgoing.getOrPut(from) { mutableSetOf() }.add(to)
        }

        val originsByNodeId = linkedMapOf<String, MutableSet<String>>()
        val queue = ArrayDeque<String>()

        for (sourceNodeId in sourceOriginNodeIds) {
            originsByNodeId.getOrPut(sourceNodeId) { mutableSetOf() }.add(sourceNodeId)
            queue.add(sourceNodeId)
        }

        while (queue.isNotEmpty()) {
            val currentNodeId = queue.removeFirst()
            val currentOrigins = originsByNodeId[currentNodeId].orEmpty().toSet()
            for (successor in outgoing[currentNodeId].orEmpty()) {
                val successorOrigins = originsByNodeId.getOrPut(successor) { mutableSetOf() }
                val previousSize = successorOrigins.size
                successorOrigins.addAll(currentOrigins)
                if (successorOrigins.size != previousSize) {
                    queue.add(successor)
                }
            }
        }

        return originsByNodeId.mapValues { (_, origins) -> origins.toSet() }
    }

    private fun computeSourceNodeAsils(
        graph: FullGraph,
        cfg: TaintConfig,
    ): Map<String, FullGraphAsil> {
        val sourceAsilByNodeId = linkedMapOf<String, FullGraphAsil>()
        for (node in graph.nodesById.values) {
            if (node.isSinkCall) continue
            if (node.id !in graph.sourceNodeIds) continue
            val sourceSymbol = graph.sourceEndpointSymbolsByNodeId[node.id] ?: node.callee ?: continue
            sourceAsilByNodeId[node.id] = cfg.sourceAsilByFunction[sourceSymbol] ?: FullGraphAsil.B
        }
        return sourceAsilByNodeId
    }

    private fun reducedSourceAsilByFunction(cfg: TaintConfig): Map<String, FullGraphAsil> {
        return cfg.sourceFunctions.associateWith { sourceFunction ->
            cfg.sourceAsilByFunction[sourceFunction] ?: FullGraphAsil.B
        }
    }

    private fun endpointKindFor(symbol: String, cfg: TaintConfig): String? {
        val isSource = symbol in cfg.sourceFunctions
        val isSink = symbol in cfg.sinkFunctions
        return when {
            isSource && isSink -> "Source/Sink"
            isSource -> "Source"
            isSink -> "Sink"
            else -> null
        }
    }

    private fun formatEndpointLabel(
        symbol: String,
        labels: Map<String, String>,
        cfg: TaintConfig,
        kind: String? = endpointKindFor(symbol, cfg),
    ): String {
        val base = labels[symbol] ?: symbol
        val topic = extractTopicName(base) ?: extractTopicName(symbol)
        val leafField = extractLeafFieldPath(base) ?: extractLeafFieldPath(symbol)
        val connectorLabel = when {
            topic != null && leafField != null -> "$topic::$leafField"
            topic != null -> topic
            else -> compactFunctionLabel(base)
        }
        return if (kind.isNullOrBlank()) connectorLabel else "$kind: $connectorLabel"
    }

    private fun extractLeafFieldPath(raw: String): String? {
        if (raw.isBlank() || ("SourceLeaf<" !in raw && "SinkLeaf<" !in raw)) return null
        val leafPathRegex = Regex("""harness::tags::[A-Za-z][A-Za-z0-9_]*::([A-Za-z0-9_:]+?)(?=\s*[>,])""")
        return leafPathRegex.find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.trimEnd(':')
            ?.takeIf { it.isNotBlank() }
    }

    private fun extractTopicName(raw: String): String? {
        if (raw.isBlank()) return null
        val wrappedTypeRegex = Regex("""(?:^|[<(\s,])(?:adp::)?([A-Za-z][A-Za-z0-9_]*Topic)\b""")
        wrappedTypeRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }

        val adapterSetupRegex =
            Regex("""Set(?:Subscriber|Publish(?:Queue|Once))CallbackINS_(?:\d+)?([A-Za-z][A-Za-z0-9_]*Topic)E""")
        adapterSetupRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }

        val plainTopicRegex = Regex("""([A-Za-z][A-Za-z0-9_]*Topic)\b""")
        plainTopicRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }
        return null
    }

    private fun computeIncomingAsils(
        sourceOriginsByNodeId: Map<String, Set<String>>,
        sourceAsilByNodeId: Map<String, FullGraphAsil>,
    ): Map<String, FullGraphAsil> {
        val incomingAsilByNode = linkedMapOf<String, FullGraphAsil>()
        for ((nodeId, originNodes) in sourceOriginsByNodeId) {
            minAsil(originNodes.orEmpty().mapNotNull(sourceAsilByNodeId::get).toSet())?.let { asil ->
                incomingAsilByNode[nodeId] = asil
            }
        }
        return incomingAsilByNode
    }

    private fun computeNodeAsils(
        graph: FullGraph,
        incomingAsilByNodeId: Map<String, FullGraphAsil>,
        cfg: TaintConfig,
    ): Map<String, FullGraphAsil> {
        val asilByNode = linkedMapOf<String, FullGraphAsil>()
        for (node in graph.nodesById.values) {
            when {
                node.isSinkCall -> {
                    val sinkSymbol = node.callee ?: node.function
                    asilByNode[node.id] = cfg.sinkAsilByFunction[sinkSymbol] ?: FullGraphAsil.B
                }

                node.id in graph.sourceNodeIds -> {
                    val sourceSymbol = graph.sourceEndpointSymbolsByNodeId[node.id] ?: node.callee ?: node.function
                    asilByNode[node.id] = cfg.sourceAsilByFunction[sourceSymbol] ?: FullGraphAsil.B
                }

                else -> {
                    incomingAsilByNodeId[node.id]?.let { asilByNode[node.id] = it }
                }
            }
        }
        return asilByNode
    }

    private fun computeSinkInterferenceChecks(
        graph: FullGraph,
        incomingAsilByNodeId: Map<String, FullGraphAsil>,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
    ): Map<String, SinkInterferenceCheck> {
        val checks = linkedMapOf<String, SinkInterferenceCheck>()
        for (sinkNodeId in graph.sinkNodeIds) {
            val sinkNode = graph.nodesById[sinkNodeId] ?: continue
            val sinkSymbol = sinkNode.callee ?: sinkNode.function
            val sinkLabel = formatEndpointLabel(sinkSymbol, nameLabels, cfg, kind = "Sink")
            val aliasAsil = cfg.sinkAsilByFunction[sinkSymbol] ?: FullGraphAsil.B
            val requirementAsil = incomingAsilByNodeId[sinkNodeId]
            checks[sinkNodeId] = SinkInterferenceCheck(
                sinkId = sinkNodeId,
                sinkFunction = sinkLabel,
                expectedAsil = aliasAsil,
                observedAsil = requirementAsil,
                failed = requirementAsil != null && requirementAsil.level < aliasAsil.level,
            )
        }
        return checks
    }

    // Propagates the expected ASIL of each failed sink backwards along data edges,
    // keeping the highest level seen per node.
    private fun computeMaxExpectedFailedSinkReachable(
        graph: FullGraph,
        sinkInterferenceByNodeId: Map<String, SinkInterferenceCheck>
    ): Map<String, FullGraphAsil> {
        val failedSinks = sinkInterferenceByNodeId.entries
            .asSequence()
            .filter {
                it.value.failed
            }
            .associate {
                it.key to it.value.expectedAsil
            }
        if (failedSinks.isEmpty()) {
            return emptyMap()
        }

        val reverseDataAdj = LinkedHashMap<String, MutableSet<String>>()
        graph.dataEdges().forEach { (u, v) ->
            if (u !in graph.sinkNodeIds) {
                reverseDataAdj.getOrPut(v) { linkedSetOf() }.add(u)
            }
        }

        val maxByNode = LinkedHashMap<String, FullGraphAsil>()
        val queue = ArrayDeque<String>()
        failedSinks.forEach { (sinkId, expected) ->
            maxByNode[sinkId] = expected
            queue.add(sinkId)
        }

        while (queue.isNotEmpty()) {
            val v = queue.removeFirst()
            val current = maxByNode[v] ?: continue
            reverseDataAdj[v].orEmpty().forEach { u ->
                val existing = maxByNode[u]
                if (existing == null || current.level > existing.level) {
                    maxByNode[u] = current
                    queue.add(u)
                }
            }
        }

        return maxByNode
    }

    private fun buildReducedSinkInterferenceChecks(
        edges: Set<Pair<String, String>>,
        cfg: TaintConfig,
        labels: Map<String, String>,
        sourceAsilByFunction: Map<String, FullGraphAsil>
    ): List<SinkInterferenceCheck> {
        return cfg.sinkFunctions.map { sinkFunction ->
            val sinkLabel = formatEndpointLabel(sinkFunction, labels, cfg, "Sink")
            val expected = cfg.sinkAsilByFunction[sinkFunction] ?: FullGraphAsil.B
            val observed = minAsil(
                edges
                    .asSequence()
                    .filter {
                        it.second == sinkFunction
                    }
                    .mapNotNull {
                        sourceAsilByFunction[it.first]
                    }
                    .toSet()
            )
            SinkInterferenceCheck(
                sinkId = sinkFunction,
                sinkFunction = sinkLabel,
                expectedAsil = expected,
                observedAsil = observed,
                failed = observed != null && observed.level < expected.level
            )
        }.sortedBy {
            it.sinkFunction
        }
    }

    private fun minAsil(asils: Collection<FullGraphAsil>): FullGraphAsil? {
        if (asils.isEmpty()) {
            return null
        }
        return asils.minByOrNull {
            it.level
        }
    }

    private fun SinkInterferenceCheck.toEvidenceLine(): String {
        val status = if (failed) "FAILED" else "PASSED"
        val observed = observedAsil?.displayName ?: "NONE"
        return "Interference check: $status for sink $sinkFunction (expected=${expectedAsil.displayName}, observed=$observed)"
    }

    private fun compactInstructionLabel(
        statement: String,
        calleeSymbol: String?,
        nameLabels: Map<String, String>,
        valueAliases: MutableMap<String, String>
    ): String {
        val callRe = Regex("^(?:%[A-Za-z0-9_.]+\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?call\\b")
        val loadRe = Regex("^%[A-Za-z0-9_.]+\\s*=\\s*load\\s+[^,]+,\\s+ptr\\s+%?([A-Za-z0-9_.]+)")
        val storeRe = Regex("^store\\s+[^,]+\\s+([^,]+),\\s+ptr\\s+%?([A-Za-z0-9_.]+)")
        val arithmeticRe =
            Regex("^%[A-Za-z0-9_.]+\\s*=\\s*(add|sub|mul|sdiv|udiv|fadd|fsub|fmul|fdiv|and|or|xor)\\b(?:\\s+\\w+)*\\s+([^,]+),\\s+(.+)$")
        val defVar = extractDefinedVariable(statement)

        if (callRe.containsMatchIn(statement)) {
            val callee = (calleeSymbol?.let { nameLabels[it] ?: it } ?: extractCallTarget(statement)?.let {
                nameLabels[it] ?: it
            } ?: "<call>")
            val calleeLabel = compactFunctionLabel(callee)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                valueAliases[it] = human
                human
            }
            return if (resultTarget != null) "$resultTarget = $calleeLabel" else calleeLabel
        }

        storeRe.find(statement)?.let { m ->
            val value = compactValueLabel(m.groupValues[1], valueAliases)
            val pointer = compactValueLabel(m.groupValues[2], valueAliases)
            return "*$pointer = $value"
        }

        loadRe.find(statement)?.let { m ->
            val pointer = compactValueLabel(m.groupValues[1], valueAliases)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                valueAliases[it] = pointer
                human
            }
            return if (resultTarget != null) "$resultTarget = *$pointer" else "*$pointer"
        }

        arithmeticRe.find(statement)?.let { m ->
            val op = m.groupValues[1]
            val left = compactValueLabel(m.groupValues[2], valueAliases)
            val right = compactValueLabel(m.groupValues[3], valueAliases)
            val formatted = formatBinaryOperation(op, left, right)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                valueAliases[it] = shorten(formatted, 48)
                human
            }
            return if (resultTarget != null) "$resultTarget = $formatted" else formatted
        }

        val opcode = extractOpcode(statement)
        val action = computeActionForOpcode(opcode)
        val resultTarget = defVar?.let {
            val human = humanizeSsaToken(it)
            valueAliases[it] = computeAliasForAction(action)
            human
        }

        return if (resultTarget != null) "$resultTarget = $action" else action
    }

    private fun computeActionForOpcode(opcode: String): String {
        return when (opcode.lowercase()) {
            "add", "fadd" -> "sum"
            "sub", "fsub" -> "difference"
            "mul", "fmul" -> "product"
            "sdiv", "udiv", "fdiv" -> "quotient"
            "and" -> "bitwise and"
            "or" -> "bitwise or"
            "xor" -> "bitwise xor"
            "zext", "sext", "fpext", "fptrunc", "fptoui", "fptosi", "sitofp", "uitofp",
            "trunc", "ptrtoint", "inttoptr", "bitcast", "addrspacecast" -> "cast"
            "select" -> "selection"
            "phi" -> "merge"
            "getelementptr" -> "address calculation"
            "icmp", "fcmp" -> "comparison"
            else -> "based on inputs"
        }
    }

    private fun formatBinaryOperation(opcode: String, left: String, right: String): String {
        val symbol = when (opcode.lowercase()) {
            "add", "fadd" -> "+"
            "sub", "fsub" -> "-"
            "mul", "fmul" -> "*"
            "sdiv", "udiv", "fdiv" -> "/"
            "and" -> "&"
            "or" -> "|"
            "xor" -> "^"
            else -> null
        }
        return if (symbol != null) {
            "$left $symbol $right"
        } else {
            "${computeActionForOpcode(opcode)}($left, $right)"
        }
    }

    private fun computeAliasForAction(action: String): String {
        return if (action == "based on inputs") "computed value" else action
    }

    private fun extractOpcode(statement: String): String {
        val noResult = statement.replace(Regex("^%[A-Za-z0-9_.]+\\s*=\\s*"), "").trim()
        return noResult.substringBefore(' ').lowercase()
    }

    private fun extractDefinedVariable(statement: String): String? {
        return Regex("^%([A-Za-z0-9_.]+)\\s*=").find(statement)?.groupValues?.getOrNull(1)?.trim()
            ?.ifBlank {
                null
            }
    }

    private fun extractCallTarget(statement: String): String? {
        val at = statement.indexOf('@')
        if (at < 0) {
            return null
        }
        val end = statement.substring(at + 1).indexOfFirst {
            it == '(' || it.isWhitespace()
        }
        val raw = if (end < 0) statement.substring(at + 1) else statement.substring(at + 1, at + 1 + end)
        return raw.ifBlank {
            null
        }
    }

    private fun compactValueLabel(raw: String, valueAliases: Map<String, String>): String {
        val value = raw.trim()
        Regex("%([A-Za-z0-9_.]+)").find(value)?.let {
            val token = it.groupValues[1]
            return valueAliases[token] ?: humanizeSsaToken(token)
        }
        Regex("@([^ (]+)").find(value)?.let {
            return compactFunctionLabel(it.groupValues[1])
        }

        if (value.matches(Regex("^[A-Za-z_][A-Za-z0-9_.]*$"))) {
            return valueAliases[value] ?: value
        }

        if (value.matches(Regex("^[-]?[0-9]+$"))) {
            return value
        }

        return value
    }

    private fun humanizeSsaToken(token: String): String {
        return if (token.matches(Regex("^[0-9]+$"))) {
            "tmp$token"
        } else {
            token
        }
    }

    private fun compactFunctionLabel(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) {
            return "<unknown>"
        }
        val normalized = text.removePrefix("@").trim()

        val callableHead = normalized.substringBefore('(').trim().ifBlank {
            normalized
        }
        if (callableHead.isBlank()) {
            return "<unknown>()"
        }

        if (preserveFullNamespaces.get()) {
            return "$callableHead()"
        }

        val parts = callableHead.split("::").map {
            it.trim()
        }.filter {
            it.isNotBlank()
        }
        if (parts.size >= 2) {
            val owner = parts[parts.size - 2].substringAfterLast(' ').trim()
            val function = parts.last().substringAfterLast(' ').trim().ifBlank {
                "<unknown>"
            }
            return if (owner.isNotBlank()) "$owner::$function()" else "$function()"
        }

        return "${callableHead.substringAfterLast(' ').trim().ifBlank {
            "<unknown>"
        }}()"
    }

    private fun configuredDefaultNamespaces(): List<String> {
        val raw = defaultNamespace.orNull?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        return raw
            .split(Regex("[\\s,;\\r\\n]+"))
            .map { it.trim().removePrefix("::").removeSuffix("::") }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun simplifyFullGraphForReadability(
        graph: FullGraph,
        mode: FullGraphSimplifyMode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>,
    ): FullGraph {
        if (mode == FullGraphSimplifyMode.NONE) return graph
        if (graph.nodesById.size > maxNodesForIterativeSimplification || graph.edges.size > maxEdgesForIterativeSimplification) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: skipping readability simplification " +
                    "(nodes={}, edges={}, mode='{}')",
                graph.nodesById.size,
                graph.edges.size,
                mode,
            )
            return graph
        }

        var current = graph
        while (current.edges.isNotEmpty()) {
            val incoming = LinkedHashMap<String, MutableSet<String>>()
            val outgoing = LinkedHashMap<String, MutableSet<String>>()
            current.edges.forEach { (from, to) ->
                outgoing.getOrPut(from) { linkedSetOf() }.add(to)
                incoming.getOrPut(to) { linkedSetOf() }.add(from)
            }

            val removable = current.nodesById.values.firstOrNull { node ->
                if (node.id in current.sourceNodeIds || node.id in current.sinkNodeIds) return@firstOrNull false
                if (node.callee == null) {
                    val preds = incoming[node.id].orEmpty()
                    val succs = outgoing[node.id].orEmpty()
                    if (preds.size != 1 || succs.size != 1) return@firstOrNull false
                    val predId = preds.first()
                    val succId = succs.first()
                    if (predId == node.id || succId == node.id || predId == succId) return@firstOrNull false

                    val predNode = current.nodesById[predId]
                    val succNode = current.nodesById[succId]
                    if (predNode == null || succNode == null) return@firstOrNull false
                    if (predNode.function != node.function || succNode.function != node.function) return@firstOrNull false

                    return@firstOrNull shouldSimplifyTransitNodeForMode(
                        node = node,
                        predecessor = predNode,
                        successor = succNode,
                        mode = mode,
                        defaultNamespaces = defaultNamespaces,
                        nameLabels = nameLabels,
                    )
                }
                return@firstOrNull false
            } ?: return current

            val removedId = removable.id
            val predecessor = incoming[removedId]?.singleOrNull()
            val successor = outgoing[removedId]?.singleOrNull()

            val nextNodes = current.nodesById.filterKeys { it != removedId }
            val nextEdges = current.edges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            val nextControl = current.controlEdges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            if (predecessor != null && successor != null && predecessor != successor) {
                nextEdges.add(predecessor to successor)
                val predWasControl = (predecessor to removedId) in current.controlEdges
                val succWasControl = (removedId to successor) in current.controlEdges
                if (predWasControl && succWasControl) {
                    nextControl.add(predecessor to successor)
                }
            }

            current = FullGraph(
                nodesById = nextNodes,
                edges = nextEdges,
                controlEdges = nextControl,
                sourceNodeIds = current.sourceNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                sinkNodeIds = current.sinkNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                functionCallEdges = current.functionCallEdges,
                sourceEndpointSymbolsByNodeId = current.sourceEndpointSymbolsByNodeId
                    .filterKeys { it in nextNodes },
            )
        }
        return current
    }

    private fun bypassNonEndpointCallNodes(
        graph: FullGraph,
        nameLabels: Map<String, String>,
    ): FullGraph {
        val maxNodesForBypass = 20_000
        val maxEdgesForBypass = 120_000
        if (graph.nodesById.size > maxNodesForBypass || graph.edges.size > maxEdgesForBypass) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: skipping non-endpoint call-node bypass (nodes={}, edges={})",
                graph.nodesById.size,
                graph.edges.size,
            )
            return graph
        }

        var current = graph
        while (current.edges.isNotEmpty()) {
            val incoming = LinkedHashMap<String, MutableSet<String>>()
            val outgoing = LinkedHashMap<String, MutableSet<String>>()
            current.edges.forEach { (from, to) ->
                outgoing.getOrPut(from) { linkedSetOf() }.add(to)
                incoming.getOrPut(to) { linkedSetOf() }.add(from)
            }

            val removable = current.nodesById.values.firstOrNull { node ->
                node.callee != null &&
                    !node.isSourceCall &&
                    !node.isSinkCall &&
                    !shouldKeepNonEndpointCallNode(node, nameLabels)
            } ?: return current

            val removedId = removable.id
            val predecessors = incoming[removedId].orEmpty()
            val successors = outgoing[removedId].orEmpty()

            val nextNodes = current.nodesById.filterKeys { it != removedId }
            val nextEdges = current.edges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()
            val nextControl = current.controlEdges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            // Reconnect every predecessor to every successor of the removed call node.
            predecessors.forEach { predecessor ->
                successors.forEach { successor ->
                    if (predecessor == successor) return@forEach
                    if (predecessor !in nextNodes || successor !in nextNodes) return@forEach
                    nextEdges.add(predecessor to successor)
                    if ((predecessor to removedId) in current.controlEdges &&
                        (removedId to successor) in current.controlEdges
                    ) {
                        nextControl.add(predecessor to successor)
                    }
                }
            }

            current = FullGraph(
                nodesById = nextNodes,
                edges = nextEdges,
                controlEdges = nextControl,
                sourceNodeIds = current.sourceNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                sinkNodeIds = current.sinkNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                functionCallEdges = current.functionCallEdges,
                sourceEndpointSymbolsByNodeId = current.sourceEndpointSymbolsByNodeId
                    .filterKeys { it in nextNodes },
            )
        }
        return current
    }

    private fun shouldKeepNonEndpointCallNode(node: FullNode, nameLabels: Map<String, String>): Boolean {
        val callee = node.callee ?: return false
        val calleeName = nameLabels[callee] ?: callee
        return calleeName.contains("read", ignoreCase = true)
    }



    private fun isOutsideDefaultNamespace(
        node: FullNode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>
    ): Boolean? {
        // Keep null when label/type information is unavailable.
        val qualifiedName = nameLabels[node.function] ?: node.function
        val owner = extractFunctionOwnerQualifier(qualifiedName)
        if (owner == null) return null
        return defaultNamespaces.none { ns -> owner == ns || owner.startsWith("$ns::") }
    }

    private fun shouldSimplifyTransitNodeForMode(
        node: FullNode,
        predecessor: FullNode,
        successor: FullNode,
        mode: FullGraphSimplifyMode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>
    ): Boolean {
        return when (mode) {
            FullGraphSimplifyMode.NONE -> false
            FullGraphSimplifyMode.ALL -> true
            FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE -> {
                if (defaultNamespaces.isEmpty()) return false
                val subjectOutsideDefault = isOutsideDefaultNamespace(node, defaultNamespaces, nameLabels)
                if (subjectOutsideDefault == null) return false
                val predecessorOutsideDefault = isOutsideDefaultNamespace(predecessor, defaultNamespaces, nameLabels)
                if (predecessorOutsideDefault == null) return false
                val successorOutsideDefault = isOutsideDefaultNamespace(successor, defaultNamespaces, nameLabels)
                if (successorOutsideDefault == null) return false
                subjectOutsideDefault && predecessorOutsideDefault && successorOutsideDefault
            }
        }
    }

    private fun extractFunctionOwnerQualifier(function: String?): String? {
        if (function.isNullOrBlank()) return null
        val normalized = function.removePrefix("@").trim()
        if (normalized.isBlank()) return null
        val signature = normalized.substringBefore('(').trim()
        if (!signature.contains("::")) return null
        val owner = signature.substringBeforeLast("::", missingDelimiterValue = "").trim()
        if (owner.isBlank()) return null
        return owner.substringAfterLast(' ')
            .trim()
            .ifBlank { null }
    }

    private fun sanitizeInstructionLabel(raw: String): String {
        return raw
            .replace(Regex(",\\s*!psr\\.id\\s*!\\d+\\s*$"), "")
            .trim()
    }

    private fun applyDemangledNames(raw: String, labels: Map<String, String>): String {
        return labels
            .entries
            .filter { entry -> entry.key != entry.value && entry.key.startsWith("_Z") }
            .sortedByDescending { entry -> entry.key }
            .fold(raw) { current, entry ->
                current.replace(entry.key, entry.value)
            }
    }

    private fun shorten(raw: String, maxLength: Int): String {
        if (maxLength < 4 || raw.length <= maxLength) return raw
        return raw.take(maxLength - 3) + "..."
    }

    private fun sortIds(ids: Collection<String>): List<String> {
        return ids.sortedWith { left, right ->
            val leftNumber = left.toLongOrNull()
            val rightNumber = right.toLongOrNull()
            when {
                leftNumber != null && rightNumber != null -> {
                    val compare = leftNumber.compareTo(rightNumber)
                    if (compare != 0) compare else left.compareTo(right)
                }

                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> left.compareTo(right)
            }
        }
    }

    private fun sortEdges(edges: Collection<Pair<String, String>>): List<Pair<String, String>> {
        return edges.sortedWith { left, right ->
            val fromCompare = compareNodeIds(left.first, right.first)
            if (fromCompare != 0) {
                fromCompare
            } else {
                compareNodeIds(left.second, right.second)
            }
        }
    }

    private fun FullGraph.dataEdges(): Set<Pair<String, String>> {
        if (controlEdges.isEmpty()) return edges
        return edges.filterTo(linkedSetOf()) { edge -> edge !in controlEdges }
    }

    private fun FullGraph.withoutEdgesAtTaintEndpoints(): FullGraph {
        if (sourceNodeIds.isEmpty() && sinkNodeIds.isEmpty()) return this
        fun keep(src: String, dst: String) =
            src !in sourceNodeIds && dst !in sinkNodeIds
        val newEdges = edges.filterTo(linkedSetOf()) { (s, d) -> keep(s, d) }
        val newControl = controlEdges.filterTo(linkedSetOf()) { (s, d) -> keep(s, d) }
        if (newEdges.size == edges.size && newControl.size == controlEdges.size) return this
        return copy(edges = newEdges, controlEdges = newControl)
    }

    private fun FullGraph.withDataEdgesOnly(): FullGraph {
        if (controlEdges.isEmpty()) return this
        return copy(
            edges = edges.filterTo(linkedSetOf()) { edge -> edge !in controlEdges },
            controlEdges = linkedSetOf()
        )
    }

    private fun FullGraph.withControlEdgesOnly(): FullGraph {
        if (controlEdges.isEmpty()) return copy(
            edges = linkedSetOf(),
            controlEdges = linkedSetOf()
        )
        // Only control edges that are also present in the edge set survive.
        val controlOnlyEdges = controlEdges.filterTo(linkedSetOf()) { edge -> edge in edges }
        return copy(
            edges = controlOnlyEdges,
            controlEdges = controlOnlyEdges
        )
    }

    private fun compareNodeIds(left: String, right: String): Int {
        val leftNumber = left.toLongOrNull()
        val rightNumber = right.toLongOrNull()
        return when {
            leftNumber != null && rightNumber != null -> {
                val compare = leftNumber.compareTo(rightNumber)
                if (compare != 0) compare else left.compareTo(right)
            }

            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.compareTo(right)
        }
    }

    private fun deleteIfExists(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    private fun dotQuote(raw: String): String {
        return raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
    }

    private fun dotQuoteLabel(raw: String): String {
        return dotQuote(raw).replace(labelLineBreakToken, "\\n")
    }

    private fun StringBuilder.emitDotEdge(
        sourceId: String,
        targetId: String,
        isControl: Boolean = false,
        interference: Boolean = false,
        defaultColor: String? = null,
        stepCount: Int = 1
    ) {
        val stepLabel = if (stepCount > 1) " ($stepCount statements)" else ""
        when {
            interference -> {
                val style = if (isControl) ",style=\"dashed\"" else ""
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$COLOR_INTERFERENCE\",fontcolor=\"$COLOR_INTERFERENCE\",penwidth=2.2,label=\"Cascading fault$stepLabel\"$style];").append('\n')
            }

            isControl ->
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$COLOR_EDGE_CONTROL\",style=\"dashed\"${if (stepCount > 1) ",label=\"$stepCount statements\"" else ""}];").append('\n')

            defaultColor != null ->
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$defaultColor\"${if (stepCount > 1) ",label=\"$stepCount statements\"" else ""}];").append('\n')

            else ->
                append("  \"$sourceId\" -> \"$targetId\"${if (stepCount > 1) " [label=\"$stepCount statements\"]" else ""};").append('\n')
        }
    }



    init {
        onlyIf { codePresent.get() }
    }

    private fun isRawResultsFile(file: File): Boolean =
        file.isFile && file.name == "psr-raw-results.txt"

    // Records vtable entries and the lowest vptr store offset seen for each vtable symbol on one IR line
    private fun indexVtableDispatchLine(
        vtableDefinitionRegex: Regex,
        vptrStoreRegex: Regex,
        ptrTokenRegex: Regex,
        vtableEntriesBySymbol: LinkedHashMap<String, List<String?>>,
        vptrOffsetBySymbol: LinkedHashMap<String, Int>,
        rawLine: String,
    ) {
        val line = rawLine.trim()
        vtableDefinitionRegex.find(line)?.let { match ->
            val vtableSymbol = normalizeLlSymbol(match.groupValues[1])
            val entriesRaw = match.groupValues[2]
            val entries = ptrTokenRegex.findAll(entriesRaw).map { ptrMatch ->
                val token = ptrMatch.groupValues[1].trim()
                if (token == "null") null
                else if (token.startsWith("@")) normalizeLlSymbol(token.removePrefix("@"))
                else null
            }.toList()
            if (entries.isNotEmpty()) vtableEntriesBySymbol[vtableSymbol] = entries
        }
        vptrStoreRegex.find(line)?.let { match ->
            val vtableSymbol = normalizeLlSymbol(match.groupValues[1])
            match.groupValues[2].toIntOrNull()?.let { offset ->
                val previous = vptrOffsetBySymbol[vtableSymbol]
                if (previous == null || offset < previous) vptrOffsetBySymbol[vtableSymbol] = offset
            }
        }
    }

    private fun describeEdge(pair: Pair<String, String>): CharSequence {
        val (src, dst) = pair
        return "$src -> $dst"
    }

    // Collapses chains of single-in/single-out nodes that are neither endpoints nor touched by control edges
    private fun contractInteriorIrChains(
        nodeIds: Collection<String>,
        edges: Collection<Pair<String, String>>,
        controlEdges: Set<Pair<String, String>>,
        endpointIds: Set<String>,
    ): IrContraction {
        val outgoing = linkedMapOf<String, MutableList<String>>()
        val incoming = linkedMapOf<String, MutableList<String>>()
        edges.forEach { (s, t) ->
            outgoing.getOrPut(s) { mutableListOf() }.add(t)
            incoming.getOrPut(t) { mutableListOf() }.add(s)
        }
        val nodesTouchedByControl = linkedSetOf<String>()
        controlEdges.forEach { (s, t) ->
            nodesTouchedByControl += s
            nodesTouchedByControl += t
        }
        val isInterior = nodeIds.associateWith { nodeId ->
            nodeId !in endpointIds && nodeId !in nodesTouchedByControl &&
                incoming[nodeId]?.size == 1 && outgoing[nodeId]?.size == 1
        }
        val elidedNodes = linkedSetOf<String>()
        val elidedEdges = linkedSetOf<Pair<String, String>>()
        val contracted = mutableListOf<ContractedEdge>()
        nodeIds.forEach { entry ->
            if (isInterior[entry] != true) {
                val successors = outgoing[entry] ?: emptyList()
                successors.forEach { firstInterior ->
                    if (isInterior[firstInterior] == true && firstInterior !in elidedNodes) {
                        val chain = mutableListOf<String>()
                        var cursor: String? = firstInterior
                        while (cursor != null && isInterior[cursor] == true && cursor !in elidedNodes) {
                            chain += cursor
                            cursor = outgoing[cursor]?.firstOrNull()
                        }
                        val exit = cursor ?: return@forEach
                        if (chain.isNotEmpty()) {
                            elidedNodes.addAll(chain)
                            elidedEdges += entry to chain.first()
                            for (i in 0 until chain.size - 1) {
                                elidedEdges += chain[i] to chain[i + 1]
                            }
                            elidedEdges += chain.last() to exit
                            val steps = chain.size + 1
                            contracted += ContractedEdge(entry, exit, steps)
                        }
                    }
                }
            }
        }
        return IrContraction(elidedNodes, elidedEdges, contracted)
    }

    private fun isSourceLeafFunction(cfg: TaintConfig, fn: String): Boolean =
        fn in cfg.sourceFunctions || fn.startsWith("_ZN7harness10SourceLeaf")

    private fun isSinkLeafFunction(cfg: TaintConfig, fn: String): Boolean =
        fn in cfg.sinkFunctions || fn.startsWith("_ZN7harness8SinkLeaf")

    // Parses a node record that may span several lines; returns null if it is cut off by a section or another node
    private fun parseNodeRecord(
        lines: List<String>,
        nodeInlineRe: Regex,
        nodeStartRe: Regex,
        sectionRe: Regex,
        nodeContinuationIdRe: Regex,
        startIndex: Int,
    ): ParsedNodeRecord? {
        if (startIndex !in lines.indices) return null
        val startLine = lines[startIndex].trimEnd()
        nodeInlineRe.find(startLine)?.let { return ParsedNodeRecord(it.groupValues[1].trim(), it.groupValues[2].trim(), startIndex + 1) }
        val startMatch = nodeStartRe.find(startLine) ?: return null
        val descriptorParts = mutableListOf<String>()
        val displayNamePart = startMatch.groupValues[1].trim()
        if (displayNamePart.isNotBlank()) descriptorParts += displayNamePart
        var index = startIndex + 1
        while (index < lines.size) {
            val line = lines[index].trimEnd()
            val trimmed = line.trim()
            if (trimmed.isBlank()) { index++; continue }
            if (sectionRe.containsMatchIn(trimmed) || trimmed.startsWith("N:")) return null
            val continuationMatch = nodeContinuationIdRe.find(trimmed)
            if (continuationMatch != null) {
                val continuationDescriptor = continuationMatch.groupValues[1].trim()
                if (continuationDescriptor.isNotBlank() && !continuationDescriptor.all { it == '-' }) descriptorParts += continuationDescriptor
                val descriptor = descriptorParts.joinToString(" ").trim()
                val displayName = continuationMatch.groupValues[2].trim()
                return ParsedNodeRecord(statementRaw = descriptor, nodeId = displayName, nextIndex = index + 1)
            }
            if (!trimmed.startsWith("D:")) {
                if (!trimmed.all { it == '-' }) descriptorParts += trimmed
            }
            index++
        }
        return null
    }

    private fun isLikelyFunctionSymbol(knownFunctionSymbols: Set<String>, symbol: String): Boolean {
        val normalized = normalizeLlSymbol(symbol)
        if (normalized.isBlank()) return false
        if (normalized.startsWith("llvm.")) return false
        return normalized in knownFunctionSymbols || normalized.startsWith("_Z") || "::" in normalized
    }

    private fun extractFunctionSymbols(functionSymbolRe: Regex, knownFunctionSymbols: Set<String>, value: String): Set<String> {
        if (value.isBlank()) return emptySet()
        return functionSymbolRe.findAll(value)
            .map { match -> normalizeLlSymbol(match.groupValues[1]) }
            .filter { symbol -> isLikelyFunctionSymbol(knownFunctionSymbols, symbol) }
            .toCollection(LinkedHashSet())
    }

    private fun addFunctionTargets(mapping: MutableMap<String, MutableSet<String>>, key: String, targets: Set<String>) {
        if (key.isBlank() || targets.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        existing.addAll(targets)
    }

    private fun functionTargetsForVariable(
        variable: String,
        variableTargets: Map<String, Set<String>>,
        pointerTargets: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        return linkedSetOf<String>().apply {
            addAll(variableTargets[variable] ?: emptySet())
            addAll(pointerTargets[variable] ?: emptySet())
        }
    }

    private fun addParamOriginIndexes(mapping: MutableMap<String, MutableSet<Int>>, key: String, originIndexes: Set<Int>) {
        if (key.isBlank() || originIndexes.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        existing.addAll(originIndexes.filter { it > 0 })
    }

    private fun paramOriginIndexesForVariable(
        variable: String,
        variableOrigins: Map<String, Set<Int>>,
        pointerOrigins: Map<String, Set<Int>>,
    ): Set<Int> {
        if (variable.isBlank()) return emptySet()
        return linkedSetOf<Int>().apply {
            addAll(variableOrigins[variable] ?: emptySet())
            addAll(pointerOrigins[variable] ?: emptySet())
        }
    }

    private fun addObjectClassCandidates(mapping: MutableMap<String, MutableSet<String>>, key: String, candidates: Set<String>) {
        if (key.isBlank() || candidates.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        existing.addAll(candidates.filter { it.isNotBlank() })
    }

    private fun objectClassCandidatesForVariable(
        variable: String,
        variableCandidates: Map<String, Set<String>>,
        pointerCandidates: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        val out = linkedSetOf<String>()
        out.addAll(variableCandidates[variable].orEmpty())
        out.addAll(pointerCandidates[variable].orEmpty())
        return out
    }

    private fun addVtableOwnerCandidates(
        mapping: MutableMap<String, MutableSet<String>>,
        key: String,
        candidates: Set<String>,
    ) {
        if (key.isBlank() || candidates.isEmpty()) return
        mapping.getOrPut(key) { linkedSetOf() }.addAll(candidates.filter { it.isNotBlank() })
    }

    private fun vtableOwnerCandidatesForVariable(
        variable: String,
        variableCandidates: Map<String, Set<String>>,
        pointerCandidates: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        val out = linkedSetOf<String>()
        out.addAll(variableCandidates[variable].orEmpty())
        out.addAll(pointerCandidates[variable].orEmpty())
        return out
    }

    private fun resolveDispatchSlotIndexForVariable(
        variable: String,
        slotByVariable: Map<String, Int>,
        loadedPointerByVariable: Map<String, String>,
    ): Int? {
        if (variable.isBlank()) return null
        var current: String? = variable
        val seen = linkedSetOf<String>()
        while (current != null && seen.add(current)) {
            slotByVariable[current]?.let { return it }
            current = loadedPointerByVariable[current]
        }
        return null
    }

    private fun mergeSymbolSetByFunctionAndParam(
        mapping: MutableMap<String, MutableMap<Int, MutableSet<String>>>,
        function: String,
        paramIndex: Int,
        values: Set<String>,
    ): Boolean {
        if (function.isBlank() || paramIndex <= 0 || values.isEmpty()) return false
        val indexed = mapping.getOrPut(function) { linkedMapOf() }.getOrPut(paramIndex) { linkedSetOf() }
        val before = indexed.size
        indexed.addAll(values.filter { it.isNotBlank() })
        return indexed.size != before
    }

    private fun buildPreferredSourceEndpointAliasByFunction(
        cfg: TaintConfig,
        forwardAdjacency: Map<String, Set<String>>,
        labels: Map<String, String>,
    ): Map<String, String> {
        val out = linkedMapOf<String, String>()
        val memo = linkedMapOf<String, String?>()

        fun resolve(function: String): String? {
            memo[function]?.let { return it }
            if (function in cfg.sourceFunctions) {
                memo[function] = function
                return function
            }

            // Choose the nearest reachable source alias; ties go to selectPreferredSourceAlias.
            val queue = ArrayDeque<Pair<String, Int>>()
            val visited = linkedSetOf<String>()
            queue.add(function to 0)
            visited.add(function)
            var nearestDistance: Int? = null
            val nearestCandidates = linkedSetOf<String>()
            while (queue.isNotEmpty()) {
                val (current, dist) = queue.removeFirst()
                if (nearestDistance != null && dist > nearestDistance) break
                if (current in cfg.sourceFunctions) {
                    if (nearestDistance == null || dist < nearestDistance) {
                        nearestDistance = dist
                        nearestCandidates.clear()
                        nearestCandidates.add(current)
                    } else if (dist == nearestDistance) {
                        nearestCandidates.add(current)
                    }
                    continue
                }
                if (nearestDistance != null && dist + 1 > nearestDistance) continue
                val successors = forwardAdjacency[current].orEmpty()
                for (next in successors) {
                    if (visited.add(next)) {
                        queue.add(next to (dist + 1))
                    }
                }
            }

            val selected =
                when {
                    nearestCandidates.size == 1 -> nearestCandidates.first()
                    nearestCandidates.isNotEmpty() -> selectPreferredSourceAlias(function, nearestCandidates, labels)
                    else -> null
                }
            memo[function] = selected
            return selected
        }

        (forwardAdjacency.keys + labels.keys).forEach { function ->
            resolve(function)?.let { out[function] = it }
        }
        return out
    }

    private fun buildPreferredSourceEndpointAliasByCallContext(
        cfg: TaintConfig,
        outgoingByFunction: Map<String, List<CallSite>>,
        labels: Map<String, String>,
    ): Map<Pair<String, String>, String> {
        data class AliasState(
            val function: String,
            val callerContext: String?,
        )

        val out = linkedMapOf<Pair<String, String>, String>()
        val memo = linkedMapOf<Pair<String, String>, String?>()

        fun resolve(callerFunction: String, calleeFunction: String): String? {
            val seedKey = callerFunction to calleeFunction
            memo[seedKey]?.let { return it }
            if (calleeFunction in cfg.sourceFunctions) {
                memo[seedKey] = calleeFunction
                return calleeFunction
            }

            val start = AliasState(function = calleeFunction, callerContext = callerFunction)
            val queue = ArrayDeque<Pair<AliasState, Int>>()
            val visited = linkedSetOf<AliasState>()
            queue.add(start to 0)
            visited.add(start)
            var nearestDistance: Int? = null
            val nearestCandidates = linkedSetOf<String>()

            while (queue.isNotEmpty()) {
                val (state, dist) = queue.removeFirst()
                if (nearestDistance != null && dist > nearestDistance) break

                if (state.function in cfg.sourceFunctions) {
                    if (nearestDistance == null || dist < nearestDistance) {
                        nearestDistance = dist
                        nearestCandidates.clear()
                        nearestCandidates.add(state.function)
                    } else if (dist == nearestDistance) {
                        nearestCandidates.add(state.function)
                    }
                    continue
                }

                if (nearestDistance != null && dist + 1 > nearestDistance) continue

                val nextCalls = outgoingByFunction[state.function].orEmpty()
                for (call in nextCalls) {
                    val requiredCaller = call.requiredCallerFunction?.trim()?.takeIf { it.isNotBlank() }
                    if (requiredCaller != null && state.callerContext != requiredCaller) continue

                    val next =
                        AliasState(
                            function = call.calleeFunction,
                            callerContext = state.function,
                        )
                    if (visited.add(next)) {
                        queue.add(next to (dist + 1))
                    }
                }
            }

            val selected =
                when {
                    nearestCandidates.size == 1 -> nearestCandidates.first()
                    nearestCandidates.isNotEmpty() -> selectPreferredSourceAlias(calleeFunction, nearestCandidates, labels)
                    else -> null
                }
            memo[seedKey] = selected
            return selected
        }

        outgoingByFunction.forEach { (caller, callSites) ->
            callSites.forEach { site ->
                resolve(caller, site.calleeFunction)?.let { out[caller to site.calleeFunction] = it }
            }
        }
        return out
    }

    private fun resolveSourceEndpointSymbol(
        cfg: TaintConfig,
        sourceEndpointAliasByCallContext: Map<Pair<String, String>, String>,
        sourceEndpointAliasByFunction: Map<String, String>,
        callerFunction: String,
        callee: String?,
    ): String? {
        val symbol = callee?.trim().orEmpty()
        if (symbol.isBlank() || symbol.startsWith("llvm.")) return null
        if (symbol in cfg.sourceFunctions) return symbol

        sourceEndpointAliasByCallContext[callerFunction to symbol]?.let { return it }
        return sourceEndpointAliasByFunction[symbol]
    }

    private fun referencedParamIndex(match: MatchResult): Int? = match.groupValues.getOrNull(1)?.toIntOrNull()

    private fun callArgVarName(it: MatchResult): String = it.value.trimStart('%')

    private fun trimmedSymbol(it: String): String = it.trim()

    private fun isOtherNonBlankVariable(defVar: String, it: String): Boolean = it.isNotBlank() && it != defVar

    private fun describeUnresolvedIndirectCall(unresolved: PendingIndirectCallSite): CharSequence =
        "${unresolved.callerFunction}#${unresolved.callNodeId} var=%${unresolved.calleeVariable} slot=${unresolved.dispatchSlotIndex ?: "?"}"

    private fun quotedEndpointLabel(labels: Map<String, String>, cfg: TaintConfig, it: String): CharSequence =
        "\"" + dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg))) + "\""

    private fun isEdgeIntoSink(graph: FullGraph, edge: Pair<String, String>): Boolean {
        val (s, d) = edge
        return d in graph.sinkNodeIds && s !in graph.sinkNodeIds
    }

    private fun edgeSource(edge: Pair<String, String>): String {
        val (s, _) = edge
        return s
    }

    // Counts how many endpoint targets are reachable from the given roots.
    private fun endpointCoverage(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
        rootSet: Set<String>,
    ): Int {
        if (endpointTargets.isEmpty() || rootSet.isEmpty()) return 0
        val reachableFromRootSet = reachable(rootSet, forward)
        return endpointTargets.count { endpoint -> endpoint in reachableFromRootSet }
    }

    // Orders single roots by endpoint coverage, then by negated name length, then by name.
    private fun rootCandidateOrder(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
    ): Comparator<String> =
        compareBy<String>(
            { candidate -> endpointCoverage(endpointTargets, forward, setOf(candidate)) },
            { candidate -> -candidate.length },
            { candidate -> candidate },
        )

    // Orders root sets by endpoint coverage, then by negated set size, then by joined names.
    private fun rootSetOrder(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
    ): Comparator<Set<String>> =
        compareBy<Set<String>>(
            { candidateRoots -> endpointCoverage(endpointTargets, forward, candidateRoots) },
            { candidateRoots -> -candidateRoots.size },
            { candidateRoots -> candidateRoots.joinToString("\u0001") },
        )

    private fun evidenceEdgeOrder(nameLabels: Map<String, String>): Comparator<Pair<String, String>> =
        compareBy<Pair<String, String>>(
            { nameLabels[it.first] ?: it.first },
            { nameLabels[it.second] ?: it.second },
        )

    private fun summaryEvidenceOrder(nameLabels: Map<String, String>): Comparator<Pair<String, String>> =
        compareBy { nameLabels[it.first] ?: it.first }

    // Sort key for summary evidence: the display label of the target node, or its id when unlabelled.
    private fun summaryEvidenceLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.second] ?: pair.second

    private fun dotFirstLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.first] ?: pair.first

    private fun dotSecondLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.second] ?: pair.second

    private fun isFailedSinkCheck(entry: Map.Entry<*, *>): Boolean {
        val check = entry.value as SinkInterferenceCheck
        return check.failed
    }

    private fun matchesSinkFunction(sinkFunction: String, pair: Pair<String, String>): Boolean =
        pair.second == sinkFunction

    private fun sourceAsilOf(sourceAsilByFunction: Map<String, FullGraphAsil>, pair: Pair<String, String>): FullGraphAsil? =
        sourceAsilByFunction[pair.first]

    private fun compareIds(left: String, right: String): Int =
        compareNodeIds(left, right)

    // Edges are ordered by source node first, then by target node.
    private fun compareEdges(
        left: Pair<String, String>,
        right: Pair<String, String>,
    ): Int {
        val bySource = compareNodeIds(left.first, right.first)
        return if (bySource != 0) bySource else compareNodeIds(left.second, right.second)
    }

    // Keeps an edge unless it enters a taint source or leaves a taint sink.
    private fun isKeptEdge(graph: FullGraph, src: String, dst: String): Boolean =
        dst !in graph.sourceNodeIds && src !in graph.sinkNodeIds

    private data class CallArgumentState(val functionTargets: Set<String>,
        val objectClassCandidates: Set<String>,
        val vtableOwnerCandidates: Set<String>,
        val paramOriginIndexes: Set<Int>)

    private data class CallSite(val callerFunction: String, val callNodeId: String, val calleeFunction: String,
                        val requiredCallerFunction: String? = null,
                        val callArgStateByIndex: Map<Int, CallArgumentState> = emptyMap(),)

    private data class ContractedEdge(val from: String, val to: String, val steps: Int)

    private data class ConversionResult(
        val reducedEdgeCount: Int,
        val fullNodeCount: Int,
        val fullEdgeCount: Int,
    ) {
        val hasAnyGraph: Boolean
            get() = reducedEdgeCount > 0 || fullNodeCount > 0
    }

    private data class EndpointAsilMetadata(
        val sourceAsilByFunction: Map<String, FullGraphAsil>,
        val sinkAsilByFunction: Map<String, FullGraphAsil>,
    )



    private data class FullNode(
        val id: String,
        val function: String,
        val statement: String,
        val callee: String?,
        val isSourceCall: Boolean,
        val isSinkCall: Boolean
    )

    private data class FullGraph(
        val nodesById: Map<String, FullNode>,
        val edges: Set<Pair<String, String>>,
        val controlEdges: Set<Pair<String, String>>,
        val sourceNodeIds: Set<String>,
        val sinkNodeIds: Set<String>,
        val functionCallEdges: Set<Pair<String, String>> = emptySet(),
        val sourceEndpointSymbolsByNodeId: Map<String, String> = emptyMap()
    )

    private data class FunctionControlFlowGraph(
        val functions: Set<String>,
        val edges: Set<Pair<String, String>>,
        val sourceFunctions: Set<String>,
        val sinkFunctions: Set<String>,
        val rootFunctions: Set<String>
    )

    /**
     * ASIL levels with a display name (QM, ASIL_A … ASIL_D) and an integer level (0–4).
     */
    internal enum class FullGraphAsil(val displayName: String, val level: Int, val asil: ASIL) {
        QM("QM", 0, ASIL.QM),
        A("ASIL_A", 1, ASIL.A),
        B("ASIL_B", 2, ASIL.B),
        C("ASIL_C", 3, ASIL.C),
        D("ASIL_D", 4, ASIL.D);

        companion object {
            fun fromAsil(asil: ASIL): FullGraphAsil = entries.first { it.asil == asil }

            // Accepts both bare letters and "ASIL" prefixed forms; whitespace and dashes become underscores.
            fun from(raw: String): FullGraphAsil? =
                when (raw.trim().uppercase().replace(Regex("[\\s-]+"), "_")) {
                    "QM", "ASIL_QM" -> QM
                    "A", "ASIL_A" -> A
                    "B", "ASIL_B" -> B
                    "C", "ASIL_C" -> C
                    "D", "ASIL_D" -> D
                    else -> null
                }
        }

        fun fillHex(style: ASILPalette.Style): String = ASILPalette.fillHex(asil, style)

        fun desaturatedFillHex(style: ASILPalette.Style, whiteRatio: Double): String =
            ASILPalette.desaturatedFillHex(asil, whiteRatio, style)
    }



    private data class IrContraction(
        val elidedNodeIds: Set<String>,
        val elidedEdgeKeys: Set<Pair<String, String>>,
        val contractedEdges: List<ContractedEdge>
    )

    private data class MemberSymbolInfo(
        val mangledSymbol: String,
        val ownerQualified: String,
        val methodName: String,
        val explicitParamCount: Int,
        val isConstructor: Boolean,
        val isDestructor: Boolean
    )

    private data class PendingIndirectCallSite(
        val callerFunction: String,
        val callNodeId: String,
        val calleeVariable: String,
        val localCandidateFunctions: Set<String>,
        val receiverClassCandidates: Set<String>,
        val dispatchSlotIndex: Int?,
        val originParamIndexes: Set<Int> = emptySet(),
        val receiverParamIndexes: Set<Int> = emptySet(),
        val callArgCount: Int = 0
    )

    private data class ReducedEndpoints(
        val sources: Set<String>,
        val sinks: Set<String>
    )



    internal data class SinkInterferenceCheck(
        val sinkId: String,
        val sinkFunction: String,
        val expectedAsil: FullGraphAsil,
        val observedAsil: FullGraphAsil?,
        val failed: Boolean
    )

    internal data class TaintConfig(
        val sourceFunctions: Set<String>,
        val sinkFunctions: Set<String>,
        val sourceParamMap: Map<String, List<Int>>,
        val sinkParamMap: Map<String, List<Int>>,
        val sourceAsilByFunction: Map<String, FullGraphAsil>,
        val sinkAsilByFunction: Map<String, FullGraphAsil>
    )

    private data class ViewSpec(
        val viewPath: String,
        val cfgRelDir: String,
        val includeControlFlowInFullGraph: Boolean,
        val controlFlowOnly: Boolean = false
    )

    internal data class VtableDispatchIndex(
        val targetsByOwnerBySlot: Map<String, Map<Int, String>>,
        val targetsBySlot: Map<Int, Set<String>> = emptyMap()
    )

}

