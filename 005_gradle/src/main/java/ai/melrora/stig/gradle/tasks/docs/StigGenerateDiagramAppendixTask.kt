package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.docs.GeneratedDocsLinkValidator
import ai.melrora.stig.engine.metrics.nexy.NexyMetricDescriptors
import ai.melrora.stig.gradle.dsl.SourceBrowserMode
import ai.melrora.stig.gradle.support.OmittedOversizedArtifact
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Outputs are restored from the build cache by input fingerprint. Any new property that changes
 * the output must carry an input annotation, or stale results will be reused.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    @get:Input
    abstract val projectPath: Property<String>

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputDirectory
    @get:Optional
    abstract val diagramsRoot: DirectoryProperty

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val functionMetricsFile: RegularFileProperty

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val irDiagnosticsFile: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val complexitySummaryFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity?>

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val appliedTransformationsFile: RegularFileProperty

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val provisionalAnalysisFile: RegularFileProperty

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputDirectory
    @get:Optional
    abstract val analyzerOutputDir: DirectoryProperty

    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFiles
    abstract val dokkaSourceRoots: ConfigurableFileCollection

    /**
     * Title for the generated Markdown. Defaults to `Diagrams`.
     */
    @get:Input
    @get:Optional
    abstract val title: Property<String>

    /**
     * URL prefix for image paths in the generated Markdown. Defaults to
     * `"../../images"`.
     */
    @get:Input
    @get:Optional
    abstract val imagesPrefix: Property<String>

    @get:OutputDirectory
    abstract val docsOutputDir: DirectoryProperty

    /**
     * Which preview image the Markdown references per cell. Defaults to
     * `"svg"`.
     */
    @get:Input
    @get:Optional
    abstract val primaryDiagram: Property<String>

    /**
     * Whether the diagram walk includes sigma outputs. Defaults to `false`.
     */
    @get:Input
    abstract val diagramOutputsSigma: Property<Boolean>

    @get:Input
    abstract val sourceBrowserMode: Property<SourceBrowserMode>

    @get:Input
    @get:Optional
    abstract val cytoscapeInitialLayout: Property<String>

    @get:Input
    @get:Optional
    abstract val repoGitRoots: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemoteUrls: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemotePaths: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCommits: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCodeBrowsers: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val maxArtifactSizeMiB: Property<Int>

    /**
     * Insertion order is kept, so omitted artifacts are listed in the order they were recorded.
     */
    private val oversizedArtifacts = LinkedHashMap<String, OmittedOversizedArtifact>()

    /**
     * Cache of loaded analyses, shared across the render passes.
     */
    private val analysisCache = HashMap<String, LoadedAnalysis>()

    /**
     * Lazily filled caches for the function-metrics data.
     */
    private var functionMetricsRootCache: JsonNode? = null
    private var functionMetricRowsCache: List<MetricRow>? = null
    private var functionMetricsCache: Map<String, MetricRow>? = null
    private var functionMetricAnalyzerSourceSelectionCache: StigAnalyzerSourceSelection? = null
    private var functionMetricSourceHintsCache: Map<String, MetricRow>? = null
    private var functionMetricScopeCache: FunctionMetricScope? = null
    private var elementMetricPostconditionValues: Map<String, Double>? = null
    private val sinkMetricPostconditionValues = mutableListOf<StigNamedMetricValues>()

    init {
        // Conventions apply only when the build script leaves a property unset. projectPath is
        // read from the project during configuration.
        projectPath.convention(project.path)
        title.convention("Diagrams")
        primaryDiagram.convention("svg")
        diagramOutputsSigma.convention(false)
        sourceBrowserMode.convention(SourceBrowserMode.NONE)
        cytoscapeInitialLayout.convention("preset")
        imagesPrefix.convention("../../images")
    }

    @TaskAction
    fun run() {
        // This map is instance state, so it is reset at the start of each action so that entries
        // from an earlier run are not reported again.
        oversizedArtifacts.clear()
        // Delete any prior complexity-summary snapshot up front.
        complexitySummaryFile.orNull?.asFile?.delete()
        val docsRoot = docsOutputDir.get().asFile
        // The package path drives the destination — the output lives at
        // <docs>/<package>/analysis/diagrams.md. An empty package path
        // collapses to `<docs>/analysis/`.
        val packagePath = resolveElementPackagePath()
        // For packagePath "com/x", the output is `<docs>/com/x/analysis/diagrams.md` and
        // packageName is "com.x.analysis".
        val analysisDir = if (packagePath.isNotBlank()) {
            File(docsRoot, "$packagePath/analysis")
        } else {
            File(docsRoot, "analysis")
        }
        analysisDir.mkdirs()
        val outFile = File(analysisDir, "diagrams.md")
        // Dotted package name of the analysis output, or `analysis`
        // without a package path.
        val packageName = if (packagePath.isNotBlank()) {
            "${packagePath.replace('/', '.')}.analysis"
        } else {
            "analysis"
        }
        // The last package segment (or `appendix`) is the file name
        // prefix of every per-cell asset.
        val sequence = packagePath.substringAfterLast('/', packagePath)
        // For packagePath "a/b/c", sequence is "c". substringAfterLast returns the whole string
        // when there is no '/', so "a" gives "a". An empty path gives "" and falls back to
        // "appendix".
        val activityLeaf = sequence.ifBlank { "appendix" }
        // Clear diagram and source-browser assets before the generators
        // re-emit them. Files are scoped by the `<activityLeaf>--` prefix,
        // so only this activity's stale assets are removed.
        analysisDir.listFiles()
            ?.filter { f ->
                f.isFile && f.name.startsWith("$activityLeaf--") && (
                    f.name.endsWith(".svg")
                        || f.name.endsWith(".cyjson")
                        || f.name.endsWith(".cyjson.gz")
                        || f.name.endsWith(".sigma.json")
                        || f.name.endsWith(".pruning.json")
                        || f.name.endsWith(LEGACY_SOURCE_INDEX_EXT)
                        || f.name.endsWith(SOURCE_BROWSER_MANIFEST_EXT)
                        || f.name.contains(SOURCE_BROWSER_SOURCE_INFIX)
                    )
            }
            ?.forEach { it.delete() }
        // A missing or non-directory root yields no cells and no empty analyses rather than an
        // error.
        val root = diagramsRoot.orNull?.asFile?.takeIf { it.isDirectory }
        // getOrElse(false) also covers the case where the convention is cleared.
        val cells = if (root != null) walkCells(root, diagramOutputsSigma.getOrElse(false)) else emptyList()
        val emptyAnalyses = if (root != null) walkEmptyAnalyses(root) else emptyList()
        // This runs after the stale-asset sweep above. Running it before the sweep would delete
        // the freshly written files that share the `<activityLeaf>--` prefix.
        val sourceBrowserManifest = writeSourceBrowserAssets(cells, analysisDir, activityLeaf)
        // The component analysis comes from the first all-sinks
        // data-and-control-flow cell.
        val cell = cells.firstOrNull {
            // Only the first match in walk order is used. With no match, componentAnalysis is null
            // and the metrics section gets no component data.
            it.key.mergeMode == "all_sinks"
                && it.key.analysisType.startsWith("data_and_control_flow")
        }
        val componentAnalysis: AnalysisResult? = cell?.let { loadAnalysis(it.key.slug) }
        val appliedTransformationsSection = renderAppliedTransformationsSection()
        val metricsSection = renderMetricsSection(componentAnalysis)
        val provisionalNotice = renderProvisionalAnalysisNotice()
        // The placeholder page is used only when all four collections are empty. A non-empty
        // source-browser manifest alone does not prevent it.
        val renderedBody = if (cells.isEmpty() && emptyAnalyses.isEmpty() && appliedTransformationsSection.isEmpty() && metricsSection.isEmpty()) {
            renderEmpty(packageName)
        } else {
            renderMarkdown(
                cells,
                emptyAnalyses,
                packageName,
                analysisDir,
                activityLeaf,
                appliedTransformationsSection,
                metricsSection,
                sourceBrowserManifest,
            )
        }
        val body = if (provisionalNotice.isBlank()) {
            renderedBody
        } else {
            // The notice goes right after the first line of the rendered body, so it sits below
            // the title. A body "# T\nrest" becomes "# T\n\n<notice>rest". If the body has no
            // newline, replaceFirst matches nothing and the notice is dropped.
            renderedBody.replaceFirst("\n", "\n\n" + provisionalNotice)
        }
        reportPostconditions()
        // Postconditions are reported before the file is written. Reference validation comes
        // after, because the validator reads the Markdown from disk.
        outFile.writeText(body)
        validateGeneratedMarkdownReferences(outFile, analysisDir)
    }

    private fun validateGeneratedMarkdownReferences(markdownFile: File, resourceDir: File) {
        val result = GeneratedDocsLinkValidator.validateGeneratedMarkdown(
            listOf(markdownFile.toPath()),
            listOf(resourceDir.toPath()),
        )
        // This throws only after the Markdown has been written, so a file with unresolved
        // references stays in the output directory when the build fails.
        if (!result.isValid) {
            throw GradleException(
                result.failureMessage(
                    "stigGenerateDiagramAppendix postcondition failed: generated Markdown references do not resolve.",
                ),
            )
        }
        // Nothing is logged when the Markdown contains no checked references.
        if (result.checkedReferences > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "validated generated Markdown references — {} reference(s), all correct",
                result.checkedReferences,
            )
        }
    }

    companion object {
        private const val NO_DATA_MARKER_EXT = ".no-data.txt"
        private const val LEGACY_SOURCE_INDEX_EXT = ".source-index.json"
        private const val SOURCE_BROWSER_MANIFEST_EXT = "--source-browser-manifest.json"
        private const val SOURCE_BROWSER_SOURCE_INFIX = "--source-browser-source--"
        /**
         * This is the same value as the imagesPrefix convention.
         */
        private const val IMAGES_PREFIX_FROM_PACKAGE = "../../images"

        private val COMPONENT_COMPLEXITY_METRIC_ORDER = listOf(
            "cognitiveComplexity",
            "branches",
            "statements",
            "parameters",
            "variables",
            "lines",
            "recommendedTests",
            "nexy",
        )

        // Component metrics without `recommendedTests` and `nexy`.
        private val FUNCTION_NEXY_METRIC_KEYS = COMPONENT_COMPLEXITY_METRIC_ORDER.filterNot {
            it == "recommendedTests" || it == "nexy"
        }

        // Component metrics without `nexy`, followed by the analyzer metrics and `nexy`.
        private val SINK_COMPLEXITY_METRIC_ORDER = COMPONENT_COMPLEXITY_METRIC_ORDER.filterNot { it == "nexy" } +
            listOf(
                "dataFlowBranches",
                "dataFlowStatements",
                "controlFlowStatements",
                "sourcesUsed",
                "nexy",
            )

        /**
         * These are the same four analyzer keys appended in SINK_COMPLEXITY_METRIC_ORDER. Keep the
         * two lists in step.
         */
        private val ANALYZER_NEXY_METRIC_KEYS = setOf(
            "dataFlowBranches",
            "dataFlowStatements",
            "controlFlowStatements",
            "sourcesUsed",
        )

        /**
         * On a duplicate key the right-hand map wins, so "nexy" always gets this label even if a
         * descriptor defines one.
         */
        private val METRIC_LABELS = NexyMetricDescriptors.all.associate { it.key to it.label } +
            mapOf("nexy" to "Normalized Engineering compleXY (NEXY)")

        private val VIEWPOINT_NAMES = setOf(
            "analysis",
            "context",
            "design",
            "requirements",
            "tests",
        )

        /**
         * Keys cover analysis types, merge modes, diagram kinds and the three summary levels named
         * by the constants below.
         */
        val AXIS_TITLES: Map<String, String> = mapOf(
            "data_and_control_flow_analysis" to "Data and control flow analysis",
            "control_flow_analysis" to "Control flow analysis",
            "cascading_failure_analysis" to "Cascading failure analysis",
            "per_group" to "Per group",
            "per_leaf" to "Per leaf",
            "all_sinks" to "All sinks",
            "one_sink" to "One sink",
            "data_flow_diagram" to "Data flow diagram",
            "control_flow_diagram" to "Control flow diagram",
            "combined_data_and_control_flow_diagram" to "Combined data and control flow diagram",
            "detailed_per_ir_instruction" to "Detailed per IR instruction",
            "detailed_per_segment" to "Detailed per segment",
            "summarized" to "Summarized",
        )

        const val SUMMARY_DETAILED_PER_IR = "detailed_per_ir_instruction"
        const val SUMMARY_DETAILED_PER_SEGMENT = "detailed_per_segment"
        const val SUMMARY_SUMMARIZED = "summarized"
    }
}
