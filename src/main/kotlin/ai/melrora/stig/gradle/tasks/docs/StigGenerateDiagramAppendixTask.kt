/*
 * Builds one Markdown appendix, diagrams.md, for the package derived from the Dokka source roots.
 * It walks an exported diagram tree into cells keyed by six path segments, publishes each cell's
 * SVG, gzipped Cytoscape and optional Sigma files beside the page, and renders them section by
 * section with sink-status and per-sink complexity tables read from analyzer JSON. Element-level
 * and per-function metric tables come from function_metrics.json, and an Analyzer IR scope table
 * comes from the applied-transformations report. Caches hold parsed analyses and metric rows for
 * the task instance. Rendering records oversized artifacts and metric values that
 * reportPostconditions consumes, so run() must render before it reports, and it checks the page's
 * links only after writing it.
 */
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
import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.engine.diagram.projectToLogicalSink
import com.fasterxml.jackson.databind.ObjectMapper
import ai.melrora.stig.gradle.support.StigIcon
import java.net.URLEncoder
import ai.melrora.stig.engine.diagram.ControlFlowNode
import ai.melrora.stig.gradle.support.gzipPublicationArtifact
import ai.melrora.stig.gradle.support.writePublicationArtifact
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.security.MessageDigest
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.engine.diagram.SourceToSinkDataFlowVerdict
import ai.melrora.stig.engine.diagram.materializedDataFlowDAG
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.gradle.support.ComplexityPresentation
import ai.melrora.stig.metamodels.analysis.AnalysisKind
import ai.melrora.stig.engine.docs.StigAsilBadge
import ai.melrora.stig.engine.metrics.nexy.AppliedNexyMetric
import ai.melrora.stig.engine.metrics.nexy.NexyEvidenceAvailability
import ai.melrora.stig.engine.metrics.nexy.NexyRenderPlans
import ai.melrora.stig.engine.metrics.nexy.NexyReportPayloads
import ai.melrora.stig.gradle.support.copyPublicationArtifact
import java.util.Locale
import ai.melrora.stig.engine.llvm.LlvmIrModuleDiagnostics
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.problems.PostconditionViolated

/**
 * Gradle may restore the declared outputs from the build cache instead of running the action when
 * the inputs match. With PathSensitivity.RELATIVE, only the contents and root-relative paths of
 * the file inputs enter that key, so moving the workspace alone does not force a rerun.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {


    /**
     * Gradle path of the owning project, set by convention in init and handed to the problem
     * reporter as the producer's identity.
     */
    @get:Input
    abstract val projectPath: Property<String>

    /**
     * Root of the exported diagram tree. When it is unset or not a directory, no cells or empty
     * analyses are found and the page lists no diagrams.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputDirectory
    @get:Optional
    abstract val diagramsRoot: DirectoryProperty

    /**
     * Source of function_metrics.json. The per-function and element tables read it, and
     * functionMetricAnalyzerSourceSelection throws without it. That makes it required whenever a
     * source browser is generated from cells or a per-sink complexity row with evidence is
     * computed.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val functionMetricsFile: RegularFileProperty

    /**
     * LLVM IR diagnostics JSON handed to the metric postconditions; when it is set but Jackson
     * cannot read it, readIrDiagnostics fails the task.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val irDiagnosticsFile: RegularFileProperty

    /**
     * Optional JSON snapshot of the element NEXY verdict. run() deletes it first, and
     * writeComplexitySummaryJson recreates it only when function metric rows exist, so a run
     * without metrics leaves no earlier snapshot behind.
     */
    @get:OutputFile
    @get:Optional
    abstract val complexitySummaryFile: RegularFileProperty

    /**
     * File that GradleStigProblemReporter writes the reported postcondition problems to.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * Severity threshold passed unchanged to the reporter; when it is left unset, the reporter
     * receives null.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity?>

    /**
     * Applied-transformations report whose `entries` array feeds the Analyzer IR scope table. A
     * missing or unparseable file, a missing array or an array without named entries drops that
     * section.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val appliedTransformationsFile: RegularFileProperty

    /**
     * Provisional-analysis JSON. When it is present and parseable, its rendered notice is inserted
     * directly under the page heading.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFile
    @get:Optional
    abstract val provisionalAnalysisFile: RegularFileProperty

    /**
     * Only directory searched for analyzer JSON, laid out as
     * <dir>/<aggregateSlug>/analysis-<aggregateSlug>.json; hasAnalyzerData searches it
     * recursively.
     */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputDirectory
    @get:Optional
    abstract val analyzerOutputDir: DirectoryProperty

    /**
     * Dokka source roots. They serve only to derive the package path that places the page and
     * names its asset prefix.
     */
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

    /**
     * Root of the generated docs; the page and every asset it references go under
     * <docsOutputDir>/<package>/analysis.
     */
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

    /**
     * Decides whether source-browser shards and a manifest are generated and whether the manifest
     * may mark them as published; NONE by convention.
     */
    @get:Input
    abstract val sourceBrowserMode: Property<SourceBrowserMode>

    /**
     * Cytoscape layout for diagram types other than data-flow and control-flow diagrams, which
     * always use dagre-routed.
     */
    @get:Input
    @get:Optional
    abstract val cytoscapeInitialLayout: Property<String>

    /**
     * Git repository roots. Besides feeding CodeBrowserUrl.contextsFrom, they shorten absolute
     * paths in sourcePathDisplay, and their directory names match node repositories in
     * functionSourceUrls.
     */
    @get:Input
    @get:Optional
    abstract val repoGitRoots: ListProperty<String>

    /**
     * Remote URLs, remote paths, commits and code-browser kinds are passed together with the git
     * roots to CodeBrowserUrl.contextsFrom in a fixed argument order; the task reads them nowhere
     * else.
     */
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

    /**
     * Publication size cap in MiB. When it is unset, null is handed to the publication helpers and
     * no source-browser asset counts as oversized.
     */
    @get:Input
    @get:Optional
    abstract val maxArtifactSizeMiB: Property<Int>

    /**
     * Artifacts left out of publication because of their size, keyed by path. putIfAbsent keeps
     * the first record per path, and reportPostconditions turns each record into a HIGH
     * postcondition problem.
     */
    private val oversizedArtifacts = LinkedHashMap<String, OmittedOversizedArtifact>()

    /**
     * Per-slug memo for loadAnalysisData. getOrPut treats a stored null like a missing key, so a
     * slug that resolves to null is looked up again on every call, while a successful load is
     * parsed only once.
     */
    private val analysisCache = HashMap<String, LoadedAnalysis?>()

    /**
     * Lazily filled caches for the function-metrics data.
     */
    private var functionMetricsRootCache: JsonNode? = null

    /**
     * Parsed `functions` rows. An empty list is cached as well, so a missing or row-less file is
     * parsed only once through this path.
     */
    private var functionMetricRowsCache: List<MetricRow>? = null

    /**
     * Rows keyed by function name; associateBy keeps the last row when several rows share a name.
     */
    private var functionMetricsCache: Map<String, MetricRow>? = null

    /**
     * Include and exclude globs, excluded files and element directory from function_metrics.json,
     * cached after the first successful read.
     */
    private var functionMetricAnalyzerSourceSelectionCache: StigAnalyzerSourceSelection? = null

    /**
     * Source-location hints per function name, built by functionMetricSourceHintsByName.
     */
    private var functionMetricSourceHintsCache: Map<String, MetricRow>? = null

    /**
     * Source-selection summary for the metric-scope sentence, filled by functionMetricScope.
     */
    private var functionMetricScopeCache: FunctionMetricScope? = null

    /**
     * Element-level metric values recorded by renderComponentComplexitySummary. While this stays
     * null, reportPostconditions reports no metric problems at all.
     */
    private var elementMetricPostconditionValues: Map<String, Double>? = null

    /** Metric values recorded for each sink by [sinkMetricValues]. */
    private val sinkMetricPostconditionValues: MutableList<StigNamedMetricValues> = mutableListOf()

    /**
     * Conventions apply only where the build script sets nothing. failAt, maxArtifactSizeMiB and
     * the repository lists have no convention, so they stay absent unless configured.
     */
    init {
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
        // Cleared because the publication helpers add entries during rendering, and
        // reportPostconditions reports everything the map holds.
        oversizedArtifacts.clear()
        // Delete any prior complexity-summary snapshot up front.
        complexitySummaryFile.orNull?.asFile?.delete()
        val docsRoot = docsOutputDir.get().asFile
        // The package path drives the destination — the output lives at
        // <docs>/<package>/analysis/diagrams.md. An empty package path
        // collapses to `<docs>/analysis/`.
        val packagePath = resolveElementPackagePath()
        // Example: package path "ai/x/lane" gives <docs>/ai/x/lane/analysis/diagrams.md, package
        // name "ai.x.lane.analysis" and asset prefix "lane".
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
        // substringAfterLast uses the path itself as the fallback, so a path without a slash such
        // as "lane" stays "lane". The same prefix also names the source-browser manifest and its
        // shards.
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
        // The diagram root counts only when it is an existing directory; otherwise both directory
        // walks are skipped.
        val root = diagramsRoot.orNull?.asFile?.takeIf { it.isDirectory }
        val cells = if (root != null) walkCells(root, diagramOutputsSigma.getOrElse(false)) else emptyList()
        val emptyAnalyses = if (root != null) walkEmptyAnalyses(root) else emptyList()
        // Written before any cell is rendered because renderCell puts the returned manifest name
        // into viewer URLs. A null result means no manifest parameter is added.
        val sourceBrowserManifest = writeSourceBrowserAssets(cells, analysisDir, activityLeaf)
        // The component analysis comes from the first all-sinks
        // data-and-control-flow cell.
        val cell = cells.firstOrNull {
            it.key.mergeMode == "all_sinks"
                && it.key.analysisType.startsWith("data_and_control_flow")
        }
        // The loaded component analysis supplies only the per-function source links of the metrics
        // table. With no matching cell or no analyzer JSON it is null, and those links fall back
        // to the metric rows' own URLs.
        val componentAnalysis: AnalysisResult? = cell?.let { loadAnalysis(it.key.slug) }
        val appliedTransformationsSection = renderAppliedTransformationsSection()
        val metricsSection = renderMetricsSection(componentAnalysis)
        val provisionalNotice = renderProvisionalAnalysisNotice()
        // The provisional notice is not part of this test, so a page that has only a notice still
        // uses the empty template, and the notice is then added to it.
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
            // Inserts the notice after the first line, which is the "# Package" heading: "#
            // Package p\n\nbody" becomes "# Package p\n\n" + notice + "\nbody".
            renderedBody.replaceFirst("\n", "\n\n" + provisionalNotice)
        }
        // This call must follow rendering, because the element metrics, per-sink metric values and
        // oversized artifacts it reports are all recorded while the sections are built.
        reportPostconditions()
        outFile.writeText(body)
        // Runs on the written file, so every link and image reference in the final text, including
        // the inserted notice, is checked against the analysis directory.
        validateGeneratedMarkdownReferences(outFile, analysisDir)
    }

    /**
     * Delegates to GeneratedDocsLinkValidator, with the page as the document and its analysis
     * directory as the resource root. Any unresolved reference fails the task with the validator's
     * message, and the progress message appears only when at least one reference was checked.
     */
    private fun validateGeneratedMarkdownReferences(markdownFile: File, resourceDir: File) {
        val result = GeneratedDocsLinkValidator.validateGeneratedMarkdown(
            listOf(markdownFile.toPath()),
            listOf(resourceDir.toPath()),
        )
        if (!result.isValid) {
            throw GradleException(
                result.failureMessage(
                    "stigGenerateDiagramAppendix postcondition failed: generated Markdown references do not resolve.",
                ),
            )
        }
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

        /**
         * These name endings and the source infix select the files that the stale-asset sweep in
         * run() deletes; the manifest and shard names written by writeSourceBrowserAssets carry
         * them.
         */
        private const val LEGACY_SOURCE_INDEX_EXT = ".source-index.json"

        private const val SOURCE_BROWSER_MANIFEST_EXT = "--source-browser-manifest.json"

        private const val SOURCE_BROWSER_SOURCE_INFIX = "--source-browser-source--"

    private const val IMAGES_PREFIX_FROM_PACKAGE = "../../images"

        /**
         * Column order for the element table; the first six keys are raw source metrics and the
         * last two are derived ones.
         */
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
        // Leaves the six raw metric keys, and metricRowFromJson expects a numeric weight for each
        // of them under metrics.nexy.metrics.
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
     * Keys computed by the analyzer rather than from source. renderMetricGaugeCell flags them as
     * available analyzer evidence when it applies the default NEXY models.
     */
    private val ANALYZER_NEXY_METRIC_KEYS = setOf(
        "dataFlowBranches",
        "dataFlowStatements",
        "controlFlowStatements",
        "sourcesUsed",
    )

    /**
     * Labels for gauge tooltips. The explicit nexy entry comes last in the sum, so it replaces any
     * descriptor with the key nexy; metricLabel returns the key itself for unknown metrics.
     */
    private val METRIC_LABELS = NexyMetricDescriptors.all.associate { it.key to it.label } +
        mapOf("nexy" to "Normalized Engineering compleXY (NEXY)")

        /**
         * Trailing directory names that resolveElementPackagePath removes, so viewpoint folders do
         * not become package segments.
         */
        private val VIEWPOINT_NAMES = setOf(
        "analysis",
        "context",
        "design",
        "requirements",
        "tests",
    )

        // Display titles for the diagram axes.
    val AXIS_TITLES: Map<String, String> = mapOf(
        "execution_paths"                    to "Execution Paths",
        "cfg"                                to "Control Flow Graph (CFG)",
        "data_flow_graph"                    to "Data Flow Graph (DFG)",
        "program_dependence_graph"           to "Program Dependence Graph (PDG)",
        "control_cluster"                    to "Control Cluster",
        "call_graph"                         to "Subroutine Call Graph",
        "abstract_syntax_tree"               to "Abstract Syntax Tree (AST)",
        "abstract_semantic_graph"            to "Abstract Semantic Graph (ASG)",
        "concrete_syntax_tree"               to "Concrete Syntax Tree",
        "data_dependence_matrix"             to "Data Dependence Matrix",
        "control_dependence_matrix"          to "Control Dependence Matrix",
        "control_dependence_structure_graph" to "Control Dependence Structure Graph (CDSG)",
        "symbol_dependence_matrix"           to "Symbol Dependence Matrix",
        "augmented_program_structure_tree"   to "Augmented Program Structure Tree (APST)",
    )

        /**
         * Summary-type values as they appear in the fifth segment of a diagram path; the rendering
         * code compares the same strings as literals.
         */
        const val SUMMARY_DETAILED_PER_IR = "detailed_per_ir_instruction"

        const val SUMMARY_DETAILED_PER_SEGMENT = "detailed_per_segment"

        const val SUMMARY_SUMMARIZED = "summarized"



    }



    /**
     * Returns the first non-blank result over the source roots in collection order. For each
     * directory root it takes the parent directory of every file relative to the root, skips files
     * lying directly in the root, keeps the longest shared segment prefix and strips a trailing
     * viewpoint name. Example: files under a/b/design and a/b/tests give "a/b", and files only
     * under a/b/design give "a/b/design", stripped to "a/b". No usable root yields "".
     */
    private fun resolveElementPackagePath(): String {
        for (sourceRoot in dokkaSourceRoots.files) {
            if (!sourceRoot.isDirectory) continue
            val paths = sourceRoot.walkTopDown()
                .filter { it.isFile }
                .map { it.parentFile.relativeTo(sourceRoot).path.replace('\\', '/') }
                .filter { it.isNotBlank() }
                .toList()
            if (paths.isEmpty()) continue
            val common = commonAncestorSegments(paths).joinToString("/")
            val stripped = stripTrailingViewpoint(common)
            // A root whose common path is only a viewpoint name strips to "", and the loop moves
            // on to the next root.
            if (stripped.isNotBlank()) return stripped
        }
        return ""
    }

    /**
     * Compares each position against the first path and stops at the first mismatch, bounded by
     * the shortest path. For example, "a/b/c" and "a/b/d" give [a, b], while "a/x" and "b/x" give
     * [].
     */
    private fun commonAncestorSegments(paths: List<String>): List<String> {
        if (paths.isEmpty()) return emptyList()
        val split = paths.map { it.split('/').filter(String::isNotBlank) }
        val minLen = split.minOf(List<String>::size)
        val out = ArrayList<String>()
        for (i in 0 until minLen) {
            val seg = split[0][i]
            if (split.all { it[i] == seg }) out.add(seg) else break
        }
        return out
    }

    /**
     * Only the last segment is examined. For a single-segment path, the empty
     * missingDelimiterValue turns "design" into "" instead of keeping it.
     */
    private fun stripTrailingViewpoint(path: String): String {
        val last = path.substringAfterLast('/')
        return if (last in VIEWPOINT_NAMES) path.substringBeforeLast('/', missingDelimiterValue = "") else path
    }

    /**
     * Used only when there are no cells, no empty analyses, no transformation table and no metrics
     * section.
     */
    private fun renderEmpty(packageName: String): String = buildString {
        appendLine("# Package $packageName")
        appendLine()
        appendLine("_No diagrams were generated._")
        appendLine()
    }

    /**
     * A missing file, a non-file path or unparseable JSON all yield "", so a bad provisional file
     * leaves the notice out instead of failing the task.
     */
    private fun renderProvisionalAnalysisNotice(): String {
        val file = provisionalAnalysisFile.orNull?.asFile ?: return ""
        if (!file.isFile) return ""
        val root = runCatching { ObjectMapper().readTree(file) }.getOrNull() ?: return ""
        return stigRenderProvisionalAnalysisNotice(root)
    }

    // Cells are laid out as five directory segments followed by the diagram file name.
    private fun walkCells(root: File, sigmaEnabled: Boolean): List<DiagramCell> {
        // Groups files by key, so the SVG, Cytoscape and Sigma exports of one slug form a single
        // cell. LinkedHashMap keeps walk order, which renderMarkdown later replaces with its own
        // sort.
        val byCell = LinkedHashMap<CellKey, MutableMap<String, File>>()
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            val parts = file.relativeTo(root).path.replace('\\', '/').split('/').filter(String::isNotBlank)
            if (parts.size != 6) return@forEach
            val filename = parts[5]
            // Sigma is tested first and only when enabled; with Sigma off, "x.sigma.json" matches
            // neither later suffix and is skipped. Sidecars such as "x.cyjson.pruning.json" end in
            // none of the suffixes and are skipped too.
            val (slug, format) = when {
                filename.endsWith(".sigma.json") && sigmaEnabled ->
                    filename.removeSuffix(".sigma.json") to "sigma"
                filename.endsWith(".cyjson") ->
                    filename.removeSuffix(".cyjson") to "cytoscape"
                filename.endsWith(".svg") ->
                    filename.removeSuffix(".svg") to "svg"
                else -> return@forEach
            }
            byCell.getOrPut(CellKey(parts[0], parts[1], parts[2], parts[3], parts[4], slug)) { mutableMapOf() }[format] = file
        }
        return byCell.entries.map { (k, files) -> DiagramCell(k, files.toMap()) }
    }

    /**
     * Markers must sit exactly four segments deep, as
     * analysisType/depth/mergeMode/<slug>.no-data.txt; markers at other depths are ignored.
     */
    private fun walkEmptyAnalyses(root: File): List<EmptyAnalysis> {
        val out = ArrayList<EmptyAnalysis>()
        root.walkTopDown().filter { it.isFile && it.name.endsWith(".no-data.txt") }.forEach { file ->
            val parts = file.relativeTo(root).path.replace('\\', '/').split('/').filter(String::isNotBlank)
            if (parts.size != 4) return@forEach
            val slug = parts[3].removeSuffix(".no-data.txt")
            out.add(EmptyAnalysis(parts[0], parts[1], parts[2], slug))
        }
        return out
    }

    /**
     * A slug "agg--sink" loads <analyzerOutputDir>/agg/analysis-agg.json. Through the endpoint
     * sidecar it projects that analysis onto the one logical sink whose slug is "sink" and records
     * the sink's field. A slug without "--" returns the aggregate unprojected with no field.
     * runCatching turns parse failures, validation failures and the sidecar's require failures
     * into null.
     */
    private fun loadAnalysisData(slug: String): LoadedAnalysis? =
        analysisCache.getOrPut(slug) {
            val aggregateSlug = slug.substringBefore("--")
            val file = analyzerDirs()
                .map { File(File(it, aggregateSlug), "analysis-$aggregateSlug.json") }
                .firstOrNull(File::isFile) ?: return@getOrPut null
            runCatching {
                val aggregate = AnalysisResultJson.parseAndValidate(file)
                // The empty missingDelimiterValue plus the blank filter make plain aggregate slugs
                // skip the sidecar lookup entirely.
                val sinkSlug = slug.substringAfter("--", missingDelimiterValue = "").takeIf(String::isNotBlank)
                val sinkMetadata = sinkSlug?.let { logicalSinkMetadataForPresentationSlug(aggregate, it) }
                val analysis = sinkMetadata?.let { projectToLogicalSink(aggregate, it.symbol) } ?: aggregate
                LoadedAnalysis(file, analysis, sinkMetadata?.field)
            }.getOrNull()
        }

    /**
     * Searches <config dir>/<config name>.endpoints.json, beside the configuration the aggregate
     * names, for `sinks` entries whose trimmed slug matches. Entries with a blank name or field
     * are dropped and duplicates are merged, and exactly one identity must remain. Zero or several
     * raise IllegalArgumentException, which loadAnalysisData turns into null.
     */
    private fun logicalSinkMetadataForPresentationSlug(
        analysis: AnalysisResult,
        sinkSlug: String,
    ): LogicalSinkPresentationMetadata {
        val configPath = analysis.codeAnalysisConfiguration.configPath
        require(configPath.isNotBlank()) {
            "Aggregate analysis has no configPath while resolving logical sink slug '$sinkSlug'."
        }
        val configFile = File(configPath)
        val sidecar = File(configFile.parentFile, "${configFile.nameWithoutExtension}.endpoints.json")
        require(sidecar.isFile) {
            "Aggregate endpoint sidecar is missing while resolving logical sink slug '$sinkSlug': $sidecar"
        }
        val matches = ObjectMapper().readTree(sidecar).path("sinks")
            .filter { it.path("slug").asText("").trim() == sinkSlug }
            .map {
                LogicalSinkPresentationMetadata(
                    symbol = it.path("name").asText("").trim(),
                    field = it.path("field").asText("").trim(),
                )
            }
            .filter { it.symbol.isNotBlank() && it.field.isNotBlank() }
            .distinct()
        require(matches.size == 1) {
            "Logical sink slug '$sinkSlug' must resolve to exactly one non-blank symbol/field identity in $sidecar; matches=$matches"
        }
        return matches.single()
    }

    /**
     * Analysis-only view of loadAnalysisData, for callers that need neither the source file nor
     * the sink field.
     */
    private fun loadAnalysis(slug: String): AnalysisResult? =
        loadAnalysisData(slug)?.analysis



    /**
     * Whether any `analysis-*.json` files are present anywhere under [analyzerOutputDir]. The
     * directory tree is searched recursively.
     */
    private fun hasAnalyzerData(): Boolean =
        analyzerDirs()
            .filter { it.isDirectory }
            .any { dir ->
                dir.walkTopDown().any { it.isFile && it.name.startsWith("analysis-") && it.extension == "json" }
            }

    /**
     * Holds at most one directory and is empty when analyzerOutputDir is unset, which makes every
     * analysis lookup return null.
     */
    private fun analyzerDirs(): List<File> {
        return listOfNotNull(
            analyzerOutputDir.orNull?.asFile,
        )
    }

    /**
     * Renders the markdown appendix: every analysis type is wrapped in `<a id="...">`+`## <heading>`
     * for in-page anchor navigation, every sink section gets a `###` heading followed by its tables,
     * and each cell is rendered inside its section.
     */
    private fun renderMarkdown(
        cells: List<DiagramCell>,
        emptyAnalyses: List<EmptyAnalysis>,
        packageName: String,
        analysisDir: File,
        activityLeaf: String,
        bitcodeRewritesSection: String,
        metricsSection: String,
        sourceBrowserManifest: String?,
    ): String {
        val b = StringBuilder()
        // walkCells already makes the keys unique, so this map loses no cell; it lets sibling
        // lookups by copied key find the other summary types.
        val cellsByKey = cells.associateBy { it.key }
        // The filter sees the full map, so the decision for a cell can depend on which
        // summary-type siblings exist, even when those siblings are not rendered themselves.
        val rendered = cells.filter { shouldRenderCellInAppendix(it.key, cellsByKey) }
        // This order keeps each analysis type and each sink section contiguous, which the heading
        // logic below relies on. Within a type, "all_sinks::…" keys sort before "sink::…" keys, so
        // all-sinks sections come first.
        val sorted = rendered.sortedWith(
            compareBy(
                { it.key.analysisType },
                { sinkSectionKey(it.key) },
                { it.key.mergeMode },
                { it.key.diagramType },
                { it.key.slug },
            ),
        )
        // The heading must stay the first line, because run() inserts the provisional notice after
        // the first newline.
        b.appendLine("# Package $packageName")
        b.appendLine()
        // Warn prominently when diagrams exist but the analyzer output is missing.
        if (cells.isNotEmpty() && !hasAnalyzerData()) {
            b.appendLine(
                "> ${icon(StigIcon.FAIL)} **CRITICAL — analysis data missing.** Diagrams were generated but the " +
                    "analyzer output directory is empty, so per-sink flow/path and complexity tables could " +
                    "not be produced. Re-run the full `stigGenerateHtml` (the analyzer step did not populate " +
                    "its output).",
            )
            b.appendLine()
        }
        b.append(
            renderAnalysisQuickLinks(rendered, hasElementComplexity = metricsSection.isNotBlank()),
        )
        // The transformation section and the element metrics section come before all diagram
        // sections.
        if (bitcodeRewritesSection.isNotBlank()) {
            b.append(bitcodeRewritesSection)
        }
        if (metricsSection.isNotBlank()) {
            b.append(metricsSection)
        }
        // Section-major walk. A section is (analysis type × sink section key); each new
        // section is directly followed by its flow and complexity tables when the
        // analyzer data provides them.
        var lastAnalysisType: String? = null
        var lastSection: String? = null
        for (cell in sorted) {
            val key = cell.key
            // A new analysis type also resets lastSection, so its first sink section gets a
            // heading and tables even when its key string equals the previous type's last section
            // key.
            if (key.analysisType != lastAnalysisType) {
                b.appendLine("<a id=\"${analysisAnchorId(key.analysisType)}\"></a>")
                b.appendLine("## ${pretty(key.analysisType)}")
                b.appendLine()
                if (key.analysisType.startsWith("data_and_control_flow")) {
                    appendDataAndControlFlowIntro(b)
                } else if (key.analysisType.startsWith("cascading")) {
                    appendCascadingFailureIntro(b)
                }
                lastAnalysisType = key.analysisType
                lastSection = null
            }
            val sectionKey = sinkSectionKey(key)
            // Tables are appended once per section, right after its heading and before the
            // section's first cell.
            if (sectionKey != lastSection) {
                b.appendLine("<a id=\"${sinkSectionAnchorId(key)}\"></a>")
                b.appendLine("### ${sinkSectionHeading(key)}")
                b.appendLine()
                appendSectionTables(b, key, cellsByKey)
                lastSection = sectionKey
            }
            b.renderCell(cell, analysisDir, activityLeaf, cellsByKey, sourceBrowserManifest)
        }
        // Empty analyses close the page under their own heading.
        if (emptyAnalyses.isNotEmpty()) {
            b.append(renderEmptyAnalysesSection(emptyAnalyses))
        }
        return b.toString()
    }

    /**
     * Links only all-sinks sections, one per identity of analysis type and section. Items come in
     * a fixed order: element complexity when a metrics section exists, then per-sink complexity
     * links and unreachable-port links for each data-and-control-flow section, then
     * cascading-failure links. With no items nothing is rendered. The anchor ids come from the
     * same functions that renderMarkdown and appendSectionTables use for their targets.
     */
    private fun renderAnalysisQuickLinks(rendered: List<DiagramCell>, hasElementComplexity: Boolean): String {
        val allSinkSections =
            rendered
                .map { it.key }
                .filter { it.mergeMode == "all_sinks" }
                .distinctBy { stigAnalysisQuickLinkSectionIdentity(it.analysisType, sinkSectionKey(it)) }
                .sortedWith(compareBy({ it.analysisType }, { sinkSectionKey(it) }))
        // Prefix tests take in every analysis type starting with data_and_control_flow or
        // cascading.
        val dataAndControlFlowSections = allSinkSections.filter { it.analysisType.startsWith("data_and_control_flow") }
        val cascadingSections = allSinkSections.filter { it.analysisType.startsWith("cascading") }
        val items = mutableListOf<StigQuickLink>()
        if (hasElementComplexity) {
            items +=
                StigQuickLink(
                    id = "element-level-complexity",
                    href = "#element-level-complexity",
                    title = "How complex is the component, and are dedicated safety measures needed?",
                    detail = "Assess the component as a whole: is its complexity low enough that normal ASIL testing is sufficient, or are dedicated safety measures needed?",
                    context = "Scope: whole component",
                )
        }
        dataAndControlFlowSections.forEach { key ->
            val anchorId = perSinkComplexityAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    title = "How complex are the output ports, and which need dedicated safety measures?",
                    detail = "Compare complexity per safety-related output port to identify where normal ASIL testing is sufficient and where dedicated safety measures are needed.",
                    context = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        dataAndControlFlowSections.forEach { key ->
            val anchorId = sinkSectionAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    title = "Which safety-related output ports are unreachable?",
                    detail = "Identify safety-related output ports for which the analysis found no expected data flow from configured input ports.",
                    context = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        cascadingSections.forEach { key ->
            val anchorId = sinkSectionAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    title = "Which safety-related output ports can lower-ASIL failures reach?",
                    detail = "Identify safety-related output ports that can receive data flow from lower-ASIL or QM input ports, indicating a possible cascading failure.",
                    context = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        if (items.isEmpty()) return ""
        return stigRenderQuickLinks(
            title = "Analysis quick links",
            dataTocId = "analysis-quick-links",
            imagesPrefix = imagesPrefix.get(),
            items = items,
            closeDetails = true,
        )
    }

    /**
     * Always tries a sink-status table from the section's data_flow_diagram cell. Only
     * data-and-control-flow sections also get the per-sink complexity table, preferably from the
     * control_flow_diagram cell.
     */
    private fun appendSectionTables(
        builder: StringBuilder,
        sectionKey: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
    ) {
        val sinkLinksByLabel = sinkSectionLinksByLabel(sectionKey.analysisType, cellsByKey)
        // Null when the section has no eligible data-flow cell; then no status table is written.
        val flowAnalysisKey = analysisTableKeyForSection(sectionKey, "data_flow_diagram", cellsByKey)
        val flowAnalysis = flowAnalysisKey?.let { loadAnalysisData(it.slug) }
        if (flowAnalysisKey != null && flowAnalysis != null) {
            // Only configured sinks are listed; unconfigured sinks appear in neither table.
            val sinks = flowAnalysis.analysis.sinks.filter { it.isConfigured }
            builder.append(renderSinkStatusTable(flowAnalysisKey.analysisType, flowAnalysis, sinks, sinkLinksByLabel))
        }
        if (!sectionKey.analysisType.startsWith("data_and_control_flow")) {
            return
        }

        // Falls back to the data-flow key when no control-flow cell qualifies.
        val metricsAnalysisKey = analysisTableKeyForSection(sectionKey, "control_flow_diagram", cellsByKey) ?: flowAnalysisKey
        // When the chosen analysis cannot be loaded, the data-flow analysis is used instead; with
        // neither available, the section gets no complexity table.
        val metricsAnalysis = metricsAnalysisKey?.let { loadAnalysisData(it.slug) } ?: flowAnalysis ?: return
        val sinks = metricsAnalysis.analysis.sinks.filter { it.isConfigured }
        if (sinks.isEmpty()) return
        // The table receives a slug rather than the loaded analysis, because
        // resolveSinkMetricSource reloads the aggregate named by the slug's prefix and checks that
        // aggregate's ASIL policy.
        builder.append(
            stigPerSinkComplexityTableBlock(
                anchorId = perSinkComplexityAnchorId(sectionKey),
                tableHtml = renderSinkGaugeTable(metricsAnalysisKey?.slug ?: flowAnalysisKey?.slug.orEmpty(), sinks, sinkLinksByLabel),
            ),
        )
    }

    /**
     * Picks the cell whose analysis feeds a section's table. It must match the analysis type, the
     * sink section and the requested diagram type; depth "intra" is preferred, then the other
     * depths alphabetically, and the first key that shouldRenderAnalysisTable accepts wins.
     * Example: cells at depths "inter" and "intra" yield the intra cell if it qualifies, otherwise
     * the inter one.
     */
    private fun analysisTableKeyForSection(
        sectionKey: CellKey,
        diagramType: String,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): CellKey? =
        cellsByKey.keys
            .asSequence()
            .filter {
                it.analysisType == sectionKey.analysisType &&
                    sinkSectionKey(it) == sinkSectionKey(sectionKey) &&
                    it.diagramType == diagramType
            }.sortedWith(compareBy({ if (it.depth == "intra") 0 else 1 }, { it.depth }))
            .firstOrNull { shouldRenderAnalysisTable(it, cellsByKey) }

    /**
     * Maps each sink label that SummarySinkLink parses from the rendered all-sinks overview cells
     * (inter-core dependency and flow maps) to the analysis-type anchor. Keys that do not parse
     * are skipped, and toMap keeps the last href for a repeated label.
     */
    private fun sinkSectionLinksByLabel(
        analysisType: String,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): Map<String, String> =
        cellsByKey.keys
            .asSequence()
            .filter { key ->
                key.analysisType == analysisType &&
                    key.mergeMode == "all_sinks" &&
                    (
                        key.diagramType == "inter_core_dependency" ||
                            key.diagramType == "flow_map" ||
                            key.diagramType == "intercore_flow_map"
                    )
            }.filter { key -> shouldRenderCellInAppendix(key, cellsByKey) }
            .mapNotNull { key ->
                val sink = SummarySinkLink.parse(sinkSectionKey(key)) ?: return@mapNotNull null
                sink.label to analysisAnchorId(key.analysisType)
            }.distinctBy { (label, href) -> "$label\u0000$href" }
            .toMap()



    /**
     * Groups markers by analysis type, depth and merge mode, sorted on all three, and lists the
     * slugs alphabetically under one heading per group.
     */
    private fun renderEmptyAnalysesSection(emptyAnalyses: List<EmptyAnalysis>): String =
        buildString {
            appendLine("## Empty analyses")
            appendLine()
            appendLine(
                "The analyzer was asked to run on these leaves but produced no nodes, edges, or paths " +
                    "— so no diagrams are emitted. The list is shown here so the analyzer's full coverage " +
                    "stays visible (a missing diagram could otherwise be confused with a missing leaf in " +
                    "the configuration).",
            )
            appendLine()
            emptyAnalyses.groupBy { Triple(it.analysisType, it.depth, it.mergeMode) }.toSortedMap(
                compareBy({ it.first }, { it.second }, { it.third }),
            ).forEach { (axes, items) ->
                val (at, depth, mm) = axes
                appendLine("### ${pretty(at)} — ${pretty(depth)} — ${pretty(mm)}")
                appendLine()
                items.sortedBy { it.slug }.forEach { e ->
                    appendLine("- `${e.slug}`")
                }
                appendLine()
            }
        }

    /**
     * Publishes the cell's files under flat names in the analysis directory. It then emits a
     * metadata strip with an inline preview, an optional note, viewer buttons and a pruning
     * report. A copy rejected for size returns null, which removes that format from both the
     * preview and the buttons.
     */
    private fun StringBuilder.renderCell(
        cell: DiagramCell,
        analysisDir: File,
        activityLeaf: String,
        cellsByKey: Map<CellKey, DiagramCell>,
        sourceBrowserManifest: String?,
    ) {
        val k = cell.key
        // Example: activity "lane" and key (a, d, m, t, s, x) give "lane--a--d--m--t--s--x", which
        // matches the "lane--" prefix swept at the start of run().
        val basename = flatDiagramBasename(activityLeaf, k)
        val sigmaEnabled = diagramOutputsSigma.getOrElse(false)
        val sourceSvgFile = cell.files["svg"]?.takeIf { it.isFile }
        val sourceCyFile = cell.files["cytoscape"]?.takeIf { it.isFile }
        // Sigma files are ignored entirely unless diagramOutputsSigma is on.
        val sourceSigmaFile = cell.files["sigma"]?.takeIf { sigmaEnabled && it.isFile }
        val flatSvg = "$basename.svg"
        val flatCyBase = "$basename.cyjson"
        // Cytoscape data is always published gzipped as <basename>.cyjson.gz, while the pruning
        // sidecar name keeps the uncompressed base.
        val flatCy = "$flatCyBase.gz"
        val flatSigma = "$basename.sigma.json"
        val flatCyPruning = "$flatCyBase.pruning.json"
        val flatSigmaPruning = "$flatSigma.pruning.json"
        val svgFile = sourceSvgFile?.let { copyToPublication(it, File(analysisDir, flatSvg)) }
        val cyFile = sourceCyFile?.let { gzipCytoscapeToPublication(it, File(analysisDir, flatCy)) }
        val sigmaFile = sourceSigmaFile?.let { copyToPublication(it, File(analysisDir, flatSigma)) }
        // The Cytoscape sidecar is preferred. The Sigma one is tried only when no Cytoscape copy
        // was published or that copy had no sidecar.
        val pruningReportFile =
            cyFile?.let { copyPruningSidecar(sourceCyFile, File(analysisDir, flatCyPruning)) }
                ?: sigmaFile?.let { copyPruningSidecar(sourceSigmaFile, File(analysisDir, flatSigmaPruning)) }
        val rawTitle = diagramTitle(k)
        val safeTitle = escapeAttr(rawTitle)
        // The title is escaped for HTML attributes and URL-encoded separately for query strings;
        // URLEncoder writes spaces as "+".
        val titleParam = URLEncoder.encode(rawTitle, Charsets.UTF_8)
        val sourceBrowserManifestParam =
            sourceBrowserManifest?.let { "&sourceBrowserManifest=${URLEncoder.encode(it, Charsets.UTF_8)}" }.orEmpty()
        val cytoscapeInitialLayoutValue = cytoscapeInitialLayoutFor(k)
        val safeCytoscapeInitialLayout = escapeAttr(cytoscapeInitialLayoutValue)
        val cytoscapeInitialLayoutParam = cytoscapeInitialLayoutParamFor(k)
        val cytoscapeDirection = cytoscapeDirectionFor(k)
        val safeCytoscapeDirection = escapeAttr(cytoscapeDirection)
        // Only the value "cytoscape", in any case, selects a Cytoscape preview; every other value
        // behaves like "svg".
        val wantCy = primaryDiagram.getOrElse("svg").equals("cytoscape", ignoreCase = true)

        // Skip the preview and viewer buttons when the underlying diagram has
        // no nodes — there is nothing to show, nothing to click.
        if (diagramIsEmpty(sourceCyFile, sourceSvgFile)) {
            // The diagram type label prefixes the message, so a data-flow diagram reads "Data flow
            // diagram: no nodes in the diagram — nothing to show."
            val typeHint = diagramTypeLabel(k.diagramType).takeIf { it.isNotBlank() }
                ?.let { "$it: " }
                .orEmpty()
            appendLine(
                "<p class=\"stig-diagram-empty\"><em>${escapeText(typeHint)}no nodes in the diagram — nothing to show.</em></p>",
            )
            appendLine()
            return
        }

        // Pick which format to render as the inline preview. Summarized rows
        // prefer SVG, then Cytoscape; other rows respect `primaryDiagram` and
        // fall back to whichever format is available.
        val summaryPreview = k.summaryType == "summarized"
        // The returned format only decides whether a blank line follows. When neither export was
        // published, nothing is previewed and the result is "".
        val primaryEmitted: String = when {
            summaryPreview && svgFile != null -> {
                emitSvgInline(this, k, flatSvg, titleParam, sourceBrowserManifestParam, safeTitle)
                "svg"
            }
            summaryPreview && cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            wantCy && cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            svgFile != null -> {
                emitSvgInline(this, k, flatSvg, titleParam, sourceBrowserManifestParam, safeTitle)
                "svg"
            }
            cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            else -> ""
        }

        if (primaryEmitted.isNotEmpty()) {
            appendLine()
        }

        // Summarized all-sinks cells get this note instead of detailed buttons;
        // detailedViewerButtonsForPreview returns none for them.
        if (shouldShowDetailedAllSinksDisabledNote(k)) {
            appendLine(
                "<p class=\"stig-diagram-note\"><em>No detailed diagrams for 'all sinks' enabled.</em></p>",
            )
            appendLine()
        }

        // Detailed viewer buttons only appear on summarized rows; the Cytoscape
        // and Sigma viewer buttons for this cell follow them.
        val buttons = mutableListOf<String>()
        // Buttons for the detailed siblings come first, followed by this cell's own viewer
        // buttons.
        buttons.addAll(
            detailedViewerButtonsForPreview(
                key = k,
                cellsByKey = cellsByKey,
                analysisDir = analysisDir,
                activityLeaf = activityLeaf,
                sourceBrowserManifestParam = sourceBrowserManifestParam,
                sigmaEnabled = sigmaEnabled,
            ),
        )
        // Only per-IR and per-segment rows offer their own Cytoscape viewer; summarized rows reach
        // their detailed graphs through the sibling buttons above.
        if (cyFile != null && shouldOfferCytoscapeViewer(k)) {
            buttons.add(
                viewerButton(
                    href = "${imagesPrefix.get()}/cytoscape-viewer.html?src=$flatCy&title=$titleParam" +
                        sourceBrowserManifestParam +
                        cytoscapeInitialFocusParamFor(k) +
                        cytoscapeInitialLayoutParam +
                        cytoscapeDirectionParamFor(k),
                    key = k,
                    format = "cytoscape",
                ),
            )
        }
        // sigmaFile is non-null only when Sigma output is enabled, so the viewer decision here
        // depends on the summary type alone.
        if (sigmaFile != null && shouldOfferSigmaViewer(k, true)) {
            buttons.add(
                viewerButton(
                    href = "${imagesPrefix.get()}/sigma-viewer.html?src=$flatSigma&title=$titleParam" +
                        sourceBrowserManifestParam,
                    key = k,
                    format = "sigma",
                ),
            )
        }
        if (buttons.isNotEmpty()) {
            appendLine("<div class=\"stig-diagram-links\">${buttons.joinToString(" ")}</div>")
            appendLine()
        }

        // Appended only when the sidecar parsed and named at least one pruned id; otherwise
        // renderPruningReport returns an empty string.
        pruningReportFile?.let { report ->
            append(renderPruningReport(report, "${imagesPrefix.get()}/${report.name}"))
        }
    }

    /**
     * For a summarized, non-all-sinks key, looks up the per-IR sibling for Cytoscape and Sigma
     * buttons. For data-flow diagrams only, it also looks up the per-segment sibling, with
     * Cytoscape only and Sigma forced off. Detailed keys and all-sinks keys yield no buttons.
     */
    private fun detailedViewerButtonsForPreview(
        key: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
        analysisDir: File,
        activityLeaf: String,
        sourceBrowserManifestParam: String,
        sigmaEnabled: Boolean,
    ): List<String> {
        if (key.summaryType != "summarized") return emptyList()
        if (shouldShowDetailedAllSinksDisabledNote(key)) return emptyList()
        val buttons = mutableListOf<String>()
        // key.copy changes only the summary type, so a sibling must share every other axis and the
        // slug.
        cellsByKey[key.copy(summaryType = "detailed_per_ir_instruction")]?.let { cell ->
            addDetailedCell(activityLeaf, analysisDir, buttons, sourceBrowserManifestParam, cell, sigmaEnabled)
        }
        if (key.diagramType == "data_flow_diagram") {
            cellsByKey[key.copy(summaryType = "detailed_per_segment")]?.let { cell ->
                addDetailedCell(activityLeaf, analysisDir, buttons, sourceBrowserManifestParam, cell, false)
            }
        }
        return buttons
    }

    /**
     * The source sidecar sits beside the export as "<export file name>.pruning.json". A missing
     * sidecar or a size rejection gives null.
     */
    private fun copyPruningSidecar(sourceDiagram: File?, target: File): File? {
        if (sourceDiagram == null) return null
        val sourcePruning =
            File(sourceDiagram.parentFile, "${sourceDiagram.name}.pruning.json")
                .takeIf { it.isFile }
                ?: return null
        return copyToPublication(sourcePruning, target)
    }

    /**
     * Expects a JSON array of entries with prunedSegmentIds and prunedSinkInstructionIds arrays. A
     * non-array, a parse error or the absence of any non-blank id produces no output. Ids are
     * de-duplicated across entries, counted in the summary line and listed sorted.
     */
    private fun renderPruningReport(reportFile: File, href: String): String {
        val root = runCatching { ObjectMapper().readTree(reportFile) }.getOrNull() ?: return ""
        if (!root.isArray || root.isEmpty) return ""
        val prunedSegments = linkedSetOf<String>()
        val prunedSinks = linkedSetOf<String>()
        root.forEach { entry ->
            entry.path("prunedSegmentIds").forEach { id -> id.asText("").takeIf(String::isNotBlank)?.let(prunedSegments::add) }
            entry.path("prunedSinkInstructionIds").forEach { id -> id.asText("").takeIf(String::isNotBlank)?.let(prunedSinks::add) }
        }
        if (prunedSegments.isEmpty() && prunedSinks.isEmpty()) return ""
        return buildString {
            appendLine("<details class=\"stig-diagram-pruning\">")
            appendLine("<summary>Data-flow pruning: ${prunedSegments.size} segment(s), ${prunedSinks.size} sink(s) pruned</summary>")
            appendLine("<p><a href=\"$href\">Pruning JSON</a></p>")
            if (prunedSegments.isNotEmpty()) {
                appendLine("<p><strong>Pruned segments:</strong> ${codeList(prunedSegments)}</p>")
            }
            if (prunedSinks.isNotEmpty()) {
                appendLine("<p><strong>Pruned sinks:</strong> ${codeList(prunedSinks)}</p>")
            }
            appendLine("</details>")
            appendLine()
        }
    }

    /**
     * Sorted and escaped, so the listed order does not depend on insertion order.
     */
    private fun codeList(values: Collection<String>): String =
        values.sorted().joinToString(", ") { "<code>${escapeText(it)}</code>" }

    /**
     * Summarized all-sinks cells get the "no detailed diagrams" note and never receive detailed
     * buttons.
     */
    private fun shouldShowDetailedAllSinksDisabledNote(key: CellKey): Boolean =
        key.summaryType == "summarized" && key.mergeMode == "all_sinks"

    /** The SVG preview of a cell, opening the SVG viewer. */
    private fun emitSvgInline(
        b: StringBuilder,
        k: CellKey,
        flatSvg: String,
        titleParam: String,
        sourceBrowserManifestParam: String,
        safeTitle: String,
    ) {
        // Clicking the preview opens the SVG viewer in a new tab, while the image itself loads
        // lazily from the flat file next to the page.
        b.appendLine(diagramMetaHtml(k, "svg"))
        b.appendLine(
            "<a class=\"stig-diagram-preview\" href=\"${imagesPrefix.get()}/svg-viewer.html?src=$flatSvg&title=$titleParam" +
                "$sourceBrowserManifestParam\" target=\"_blank\" rel=\"noopener noreferrer\">" +
                "<img src=\"$flatSvg\" alt=\"$safeTitle\" title=\"$safeTitle\" loading=\"lazy\"/></a>",
        )
    }

    /** The Cytoscape preview of a cell: the graph, drawn by the viewer page in its direction and layout. */
    private fun emitCyInline(
        b: StringBuilder,
        k: CellKey,
        flatCy: String,
        safeDirection: String,
        safeTitle: String,
        safeLayout: String,
    ) {
        b.appendLine(diagramMetaHtml(k, "cy"))
        // The preview div carries the data source, direction and layout that the page script needs
        // to draw the graph. The inner link is the fallback that opens the full viewer with the
        // same direction and layout.
        b.appendLine(
            "<div class=\"stig-cytoscape-preview\" data-stig-cy-src=\"${imagesPrefix.get()}/$flatCy\" " +
                "data-stig-cy-direction=\"$safeDirection\" data-stig-cy-layout=\"$safeLayout\" aria-label=\"$safeTitle\">" +
                "<a href=\"${imagesPrefix.get()}/cytoscape-viewer.html?src=$flatCy&dir=$safeDirection&initialLayout=$safeLayout\" " +
                "target=\"_blank\" rel=\"noopener noreferrer\">$safeTitle</a></div>",
        )
    }

    /** Publishes a detailed sibling of a summarized cell and adds its Cytoscape (and Sigma) viewer buttons. */
    private fun addDetailedCell(
        activityLeaf: String,
        analysisDir: File,
        buttons: MutableList<String>,
        sourceBrowserManifestParam: String,
        cell: DiagramCell,
        sigmaEnabled: Boolean,
    ) {
        // Each format is published independently, so a size rejection of one format omits only
        // that format's button.
        val k = cell.key
        val basename = flatDiagramBasename(activityLeaf, k)
        val titleParam = URLEncoder.encode(diagramTitle(k), Charsets.UTF_8)
        // The detailed graph is gzipped to the same flat name that renderCell gives that cell, so
        // both paths write the same file.
        cell.files["cytoscape"]?.takeIf { it.isFile }?.let { source ->
            val flatCy = "$basename.cyjson.gz"
            gzipCytoscapeToPublication(source, File(analysisDir, flatCy)) ?: return@let
            buttons += viewerButton(
                href = "${imagesPrefix.get()}/cytoscape-viewer.html?src=$flatCy&title=$titleParam" + sourceBrowserManifestParam +
                    cytoscapeInitialFocusParamFor(k) + cytoscapeInitialLayoutParamFor(k) + cytoscapeDirectionParamFor(k),
                key = k,
                format = "cytoscape",
            )
        }
        // Sigma needs both the caller's flag and a files entry. The per-segment call passes false,
        // so per-segment cells never get a Sigma button here.
        cell.files["sigma"]?.takeIf { sigmaEnabled && it.isFile && shouldOfferSigmaViewer(k, true) }?.let { source ->
            val flatSigma = "$basename.sigma.json"
            copyToPublication(source, File(analysisDir, flatSigma)) ?: return@let
            buttons += viewerButton(
                href = "${imagesPrefix.get()}/sigma-viewer.html?src=$flatSigma&title=$titleParam" + sourceBrowserManifestParam,
                key = k,
                format = "sigma",
            )
        }
    }

    /** Where a source endpoint is defined: the source link of the measured function of that name, if any. */
    private fun reportLink(symbol: String): String? =
        functionMetricSourceHintsByName()[symbol]?.fileUrl?.takeIf { it.isNotBlank() }

    /**
     * Renders one viewer link button with a format badge and a short
     * analysis / diagram type / summary label.
     */
    private fun viewerButton(href: String, key: CellKey, format: String): String {
        // Known formats get fixed badges, and other formats use their first three letters
        // upper-cased, so "svg" becomes "SVG".
        val badge = when (format) {
            "cytoscape" -> "CY"
            "sigma" -> "SIG"
            else -> format.take(3).uppercase()
        }
        // Visible label such as "D&CF · DF · per IR"; the title attribute adds the summary type
        // and the sink-section heading.
        val label = "${analysisShortLabel(key.analysisType)} · " +
            "${diagramTypeShortLabel(key.diagramType)} · ${summaryShortLabel(key.summaryType)}"
        // With the summary included, diagramTitle still ends with sinkSectionHeading, which may
        // load analysis data and throws for per-sink keys that lack field metadata.
        val title = "Open ${formatLabel(format)}: ${diagramTitle(key, true)}"
        return "<a class=\"stig-diagram-button stig-diagram-button--$format\" href=\"$href\" " +
            "title=\"${escapeAttr(title)}\" target=\"_blank\" rel=\"noopener noreferrer\">" +
            "<span class=\"stig-diagram-button__badge\" aria-hidden=\"true\">$badge</span>" +
            "<span>${escapeText(label)}</span></a>"
    }

    private fun formatLabel(format: String): String = when (format) {
        "cytoscape" -> "Cytoscape"
        "sigma" -> "Sigma"
        else -> format.uppercase()
    }

    /**
     * Unknown summary types fall back to pretty() lower-cased, so "foo_bar" becomes "foo bar".
     */
    private fun summaryShortLabel(summaryType: String): String = when (summaryType) {
        "detailed_per_ir_instruction" -> "per IR"
        "summarized" -> "summarized"
        "detailed_per_segment" -> "per segment"
        else -> pretty(summaryType).lowercase()
    }

    /**
     * Summarized graphs open showing everything, while detailed graphs open focused on the first
     * sink.
     */
    private fun initialFocusFor(key: CellKey): String = when (key.summaryType) {
        "summarized" -> "full"
        else -> "first-sink"
    }

    private fun cytoscapeInitialFocusParamFor(key: CellKey): String =
        "&initialFocus=${initialFocusFor(key)}"

    /**
     * Data-flow and control-flow diagrams always use dagre-routed and ignore
     * cytoscapeInitialLayout; the URL parameter form encodes the same value.
     */
    private fun cytoscapeInitialLayoutFor(key: CellKey): String =
        when (key.diagramType) {
            "data_flow_diagram", "control_flow_diagram" -> "dagre-routed"
            else -> cytoscapeInitialLayout.getOrElse("preset")
        }

    private fun cytoscapeInitialLayoutParamFor(key: CellKey): String =
        "&initialLayout=${URLEncoder.encode(cytoscapeInitialLayoutFor(key), Charsets.UTF_8)}"

    /**
     * Summarized graphs run DOWN and detailed ones RIGHT. Only RIGHT is written into viewer URLs,
     * so summarized links carry no dir parameter.
     */
    private fun cytoscapeDirectionFor(key: CellKey): String =
        if (key.summaryType == "summarized") "DOWN" else "RIGHT"

    private fun cytoscapeDirectionParamFor(key: CellKey): String =
        if (cytoscapeDirectionFor(key) == "RIGHT") "&dir=RIGHT" else ""

    private fun shouldOfferCytoscapeViewer(key: CellKey): Boolean =
        key.summaryType == "detailed_per_ir_instruction" || key.summaryType == "detailed_per_segment"

    private fun shouldOfferSigmaViewer(key: CellKey, sigmaEnabled: Boolean): Boolean =
        stigShouldOfferSigmaViewer(sigmaEnabled, key.summaryType)

    /**
     * Seven parts joined with "--", starting with the activity prefix, so every published diagram
     * file of this activity begins with "<activityLeaf>--".
     */
    private fun flatDiagramBasename(activityLeaf: String, key: CellKey): String =
        listOf(
            activityLeaf,
            key.analysisType,
            key.depth,
            key.mergeMode,
            key.diagramType,
            key.summaryType,
            key.slug
        ).joinToString("--")

    /**
     * Collects every distinct source file behind the selected control-flow nodes of the analyses
     * that the cells use, gzips each into a shard and writes a manifest describing them. It
     * returns the manifest file name, or null when the mode generates nothing, there are no cells,
     * or no readable source file is found.
     */
    private fun writeSourceBrowserAssets(cells: List<DiagramCell>, analysisDir: File, activityLeaf: String): String? {
        val mode = sourceBrowserMode.getOrElse(SourceBrowserMode.NONE)
        if (!mode.generates || cells.isEmpty()) return null
        // Throws a GradleException when function_metrics.json is absent, so generating a source
        // browser needs the metrics input.
        val frontend = functionMetricAnalyzerSourceSelection()
        val files = LinkedHashMap<String, SourceBrowserFileCandidate>()
        // Slugs are de-duplicated and sorted, so each analysis is read once and the first
        // candidate for each key is chosen in a stable order.
        for (slug in cells.asSequence().map { it.key.slug }.distinct().sorted()) {
            val data = loadAnalysisData(slug) ?: continue
            // Relative repository paths resolve against the directory of the analysis JSON, and
            // all roots are canonicalized so later comparisons use real paths.
            val repoRoots = data.analysis.repos.associate { repo ->
                val path = File(repo.path)
                repo.name to (if (path.isAbsolute) path else File(data.file.parentFile, repo.path)).canonicalFile
            }
            data.analysis.controlFlowGraph.nodes.forEach { node ->
                if (!stigAnalyzerInstructionSelected(data.analysis, node, frontend, data.file.parentFile)) return@forEach
                // The key is the display path; for example, repository "core" with file "src/a.c"
                // gives "${core}/src/a.c". Nodes without a source file contribute nothing.
                val key = sourceDisplayPath(node) ?: return@forEach
                val source = resolveSourceFile(node, repoRoots) ?: return@forEach
                val canonical = source.canonicalFile
                // Nonexistent or unreadable files are skipped without failing the task.
                if (!canonical.isFile || !canonical.canRead()) return@forEach
                val candidate = SourceBrowserFileCandidate(
                    key = key,
                    repo = node.sourceRepo.takeIf { it.isNotBlank() },
                    path = node.sourceFile,
                    displayPath = key,
                    file = canonical,
                    language = languageForSourcePath(node.sourceFile),
                    sourceUrl = sourceUrlFor(canonical.absolutePath, null)
                )
                // The first candidate per key wins. A later node with the same key is accepted
                // only when it resolves to the same canonical file; otherwise the build fails,
                // because one manifest key cannot name two files.
                files.putIfAbsent(key, candidate)?.let { previous ->
                    if (previous.file != canonical) {
                        throw GradleException("Source-browser path '$key' resolves to both '${previous.file.absolutePath}' and '${canonical.absolutePath}'.")
                    }
                }
            }
        }
        if (files.isEmpty()) return null
        // The size limit applies only in modes that publish. Otherwise publicationLimit is null
        // and nothing counts as oversized.
        val publicationLimit = maxArtifactSizeMiB.orNull.takeIf { mode.publishes }
        val oversizedAssets = mutableListOf<OmittedOversizedArtifact>()
        val entries = files.values.sortedBy { it.key }.map { candidate ->
            val contentFile = sourceBrowserSourceFileName(activityLeaf, candidate)
            val compressed = File(analysisDir, contentFile)
            // Shards are always written with a null limit, and oversize is judged afterwards on
            // the compressed file.
            candidate.file.gzipPublicationArtifact(compressed, contentFile, null)
            // Example: with maxArtifactSizeMiB=5 the limit is 5,242,880 bytes, so a shard of
            // 5,242,881 compressed bytes is recorded as oversized.
            val oversizedAsset = oversizedLocalSourceBrowserAsset(
                compressed,
                relativePath = contentFile,
                maxArtifactSizeMiB = publicationLimit
            )
            if (oversizedAsset != null) {
                oversizedAssets += oversizedAsset
                // Oversized shards also go into oversizedArtifacts, so they are reported as
                // postcondition problems.
                oversizedArtifacts.putIfAbsent(oversizedAsset.path, oversizedAsset)
            }
            SourceBrowserFileEntry(
                key = candidate.key,
                repo = candidate.repo,
                path = candidate.path,
                displayPath = candidate.displayPath,
                language = candidate.language,
                contentFile = contentFile,
                sourceUrl = candidate.sourceUrl,
                sourceBytes = candidate.file.length(),
                compressedBytes = compressed.length(),
                lineCount = sourceBrowserLineCount(candidate.file),
                sourceSha256 = sourceBrowserSha256(candidate.file),
            )
        }
        val manifestFile = "$activityLeaf--source-browser-manifest.json"
        // GENERATE mode is always local-only, and in a publishing mode a single oversized shard
        // keeps the whole browser local. The reason is empty only when publication is allowed.
        val publicationOmissionReason = when {
            mode == SourceBrowserMode.GENERATE -> "source-browser mode GENERATE is local-only"
            oversizedAssets.isNotEmpty() -> "at least one source-browser asset exceeds " +
                "maxArtifactSizeMiB=$publicationLimit; the complete source browser " +
                "is retained local-only"
            else -> ""
        }
        // Arguments in order: schema version 1, activity prefix, mode, publish flag, omission
        // reason and entries. Publishing requires a publishing mode and no oversized shard.
        var manifest = SourceBrowserManifest(
            1,
            activityLeaf,
            mode,
            mode.publishes && oversizedAssets.isEmpty(),
            publicationOmissionReason,
            entries
        )
        val manifestTarget = File(analysisDir, manifestFile)
        // The manifest is written through writePublicationArtifact with a null limit, followed by
        // a trailing newline.
        manifestTarget.writePublicationArtifact(manifestFile, null) { target ->
            jacksonObjectMapper().writerWithDefaultPrettyPrinter()
                .writeValue(target, manifest)
            target.appendText("\n")
        }
        // After writing, the manifest itself is measured. If it exceeds the limit while
        // publication is still on, it is rewritten with publish=false and a reason, then measured
        // again; only that final size is recorded as oversized.
        oversizedLocalSourceBrowserAsset(
            manifestTarget,
            relativePath = manifestFile,
            maxArtifactSizeMiB = publicationLimit
        )?.let {
            // The manifest itself is too large to publish, so the whole browser stays local.
            if (manifest.publish) {
                manifest = manifest.copy(
                    publish = false,
                    publicationOmissionReason = "the source-browser manifest exceeds " +
                        "maxArtifactSizeMiB=$publicationLimit; the complete source " +
                        "browser is retained local-only"
                )
                // The rewrite overwrites the file in place with the plain mapper rather than going
                // through writePublicationArtifact.
                jacksonObjectMapper().writerWithDefaultPrettyPrinter()
                    .writeValue(manifestTarget, manifest)
                manifestTarget.appendText("\n")
            }
            oversizedLocalSourceBrowserAsset(
                manifestTarget,
                relativePath = manifestFile,
                maxArtifactSizeMiB = publicationLimit
            )?.let { oversizedManifest ->
                oversizedArtifacts[oversizedManifest.path] = oversizedManifest
            }
        }
        // check() raises IllegalStateException when any shard named in the manifest is missing
        // from the analysis directory.
        entries.forEach { entry ->
            check(File(analysisDir, entry.contentFile).isFile) {
                "Source-browser manifest references a missing shard: ${entry.contentFile}"
            }
        }
        // Logs the mode, the publish decision, the file count and the total source and compressed
        // bytes.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "source browser mode={} publish={} files={} sourceBytes={} compressedBytes={} manifest={}",
            mode.name,
            manifest.publish,
            entries.size,
            entries.sumOf { it.sourceBytes },
            entries.sumOf { it.compressedBytes },
            manifestFile
        )
        return manifestFile
    }

    /**
     * Converts MiB to bytes with multiplyExact, which throws ArithmeticException on overflow; an
     * Int number of MiB times 1,048,576 always fits in a Long. A file is reported only when it is
     * strictly larger than the limit, and a null limit never reports anything.
     */
    private fun oversizedLocalSourceBrowserAsset(
        file: File,
        relativePath: String,
        maxArtifactSizeMiB: Int?
    ): OmittedOversizedArtifact? {
        val limitMiB = maxArtifactSizeMiB ?: return null
        val limitBytes = Math.multiplyExact(limitMiB.toLong(), 1024L * 1024L)
        return relativePath.takeIf { file.length() > limitBytes }?.let {
            OmittedOversizedArtifact(it, file.length(), limitMiB, true)
        }
    }

    /**
     * Example: "my file.cpp" for activity "lane" becomes "lane--source-browser-source--my-file--",
     * followed by the first 16 hex digits of the SHA-256 of the key and ".txt.gz". The readable
     * part keeps at most 48 characters and becomes "source" when nothing survives sanitizing.
     */
    private fun sourceBrowserSourceFileName(activityLeaf: String, candidate: SourceBrowserFileCandidate): String {
        val readableName = candidate.file.nameWithoutExtension
            .replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-')
            .ifBlank { "source" }
            .take(48)
        // A short hash of the source key keeps equally named files apart.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(candidate.key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return "$activityLeaf--source-browser-source--$readableName--$digest.txt.gz"
    }

    /**
     * Counts '\n' bytes and adds one, so an empty file counts 1 line and "a\nb\n" counts 3. The
     * file is read one byte at a time through a buffered stream.
     */
    private fun sourceBrowserLineCount(file: File): Int =
        BufferedInputStream(FileInputStream(file)).use { input ->
            var newlines = 0
            while (true) {
                val value = input.read()
                if (value < 0) break
                if (value == '\n'.code) newlines++
            }
            newlines + 1
        }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex characters.
     */
    private fun sourceBrowserSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The repository name is written literally inside "${…}", since the backslash escapes Kotlin's
     * template; for example, "${core}/src/a.c". Without a repository, the bare source path is the
     * key.
     */
    private fun sourceDisplayPath(node: ControlFlowNode): String? {
        if (node.sourceFile.isBlank()) return null
        return if (node.sourceRepo.isBlank()) node.sourceFile else "\${${node.sourceRepo}}/${node.sourceFile}"
    }

    /**
     * Resolves the path against the node's repository root. An unknown or blank repository name
     * falls back to the path itself, which is accepted only when it is absolute.
     */
    private fun resolveSourceFile(node: ControlFlowNode, repoRoots: Map<String, File>): File? {
        if (node.sourceFile.isBlank()) return null
        return repoRoots[node.sourceRepo]?.resolve(node.sourceFile) ?: File(node.sourceFile).takeIf { it.isAbsolute }
    }

    /**
     * Matches the text after the last dot, ignoring case, so "Main.KT" gives "kotlin" and "x.h"
     * gives "cpp". A path without a dot gives "", which maps to "plaintext".
     */
    private fun languageForSourcePath(path: String): String =
        when (path.substringAfterLast('.', "").lowercase()) {
            "kt", "kts" -> "kotlin"
            "java" -> "java"
            "c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx" -> "cpp"
            "json" -> "json"
            "md" -> "markdown"
            "xml" -> "xml"
            else -> "plaintext"
        }

    /**
     * Passes whether summarized and per-IR siblings exist to stigShouldRenderDiagramCell, which
     * makes the decision.
     */
    private fun shouldRenderCellInAppendix(key: CellKey, cellsByKey: Map<CellKey, DiagramCell>): Boolean =
        stigShouldRenderDiagramCell(
            selectedSummaryType = key.summaryType,
            diagramType = key.diagramType,
            hasSummarizedPdf = cellsByKey.containsKey(key.copy(summaryType = "summarized")),
            hasPerIrPdf = cellsByKey.containsKey(key.copy(summaryType = "detailed_per_ir_instruction"))
        )

    /**
     * Summarized cells always qualify, and a per-IR cell qualifies only when no summarized sibling
     * exists. Per-segment and other summary types never feed tables.
     */
    private fun shouldRenderAnalysisTable(
        key: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): Boolean {
        val summarizedKey = key.copy(summaryType = "summarized")
        return key.summaryType == "summarized" ||
            (key.summaryType == "detailed_per_ir_instruction" && summarizedKey !in cellsByKey)
    }

    private fun summarySortOrder(summaryType: String): Int =
        when (summaryType) {
            "summarized" -> 0
            "detailed_per_ir_instruction" -> 1
            "detailed_per_segment" -> 2
            else -> 99
        }

    private fun diagramTypeSortOrder(diagramType: String): Int =
        when (diagramType) {
            "data_flow_diagram" -> 0
            "control_flow_diagram" -> 1
            else -> 99
        }

    /** Renders an icon as an inline SVG sprite reference sized to the surrounding text, colored when a CSS color is set. */
    private fun icon(i: StigIcon): String {
        val color = i.cssColor?.let { " style=\"color:$it\"" } ?: ""
        return "<svg class=\"stig-icon\" data-stig-icon=\"${i.semanticName}\" aria-label=\"${i.semanticName}\"" +
            "$color width=\"1em\" height=\"1em\"><use href=\"${imagesPrefix.get()}/stig-icons.svg#${i.spriteId}\"/></svg>"
    }

    /**
     * Returns "" when there are no sinks. Cascading analyses describe a present flow as unexpected
     * and other analyses as expected, and the rows themselves travel as JSON inside a script
     * element of the table wrapper.
     */
    private fun renderSinkStatusTable(
        analysisType: String,
        loadedAnalysis: LoadedAnalysis,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String> = emptyMap(),
    ): String {
        if (sinks.isEmpty()) return ""
        val flowFinding = if (analysisType.startsWith("cascading")) "Unexpected data flow" else "Expected data flow"
        return buildString {
            appendLine(
                if (analysisType.startsWith("cascading")) {
                    "_Cascading-failure analysis treats source-to-sink information flow as unexpected interference._"
                } else {
                    "_Data/control-flow analysis treats source-to-sink information flow as expected evidence._"
                },
            )
            appendLine()
            appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"sink-status\">")
            appendLine("<div class=\"stig-tabulator-toolbar\" aria-label=\"Sink data-flow status table controls\"></div>")
            appendLine("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"$flowFinding\"></div>")
            appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
            appendLine(sinkStatusJson(loadedAnalysis, sinks, analysisType.startsWith("cascading"), sinkLinksByLabel))
            appendLine("</script>")
            appendLine("</div>")
            appendLine()
        }
    }

    private fun sinkStatusJson(
        loadedAnalysis: LoadedAnalysis,
        sinks: List<Sink>,
        cascading: Boolean,
        sinkLinksByLabel: Map<String, String>,
    ): String {
        // ASILs come from the endpoint sidecar. When the sidecar is missing or unreadable, every
        // ASIL is unknown and no badges appear.
        val endpointAsils = loadEndpointAsils(loadedAnalysis)
        // One row per logical sink group from stigLogicalSinkGroups, sorted by the first physical
        // sink's field label, which also labels the row.
        val rows =
            stigLogicalSinkGroups(sinks)
                .sortedBy { physicalSinks -> sinkFieldLabel(physicalSinks.first()) }
                .map { physicalSinks ->
                    val sink = physicalSinks.first()
                    val label = sinkFieldLabel(sink)
                    val sinkAsil = endpointAsils.sinkAsilBySymbol[sink.calleeSymbol]
                    // Flow counts as present when any physical sink in the group leaked.
                    val verdict = SourceToSinkDataFlowVerdict.of(physicalSinks.any { it.leaked })
                    // Sources are merged across all physical sinks of the group, then
                    // de-duplicated and sorted by display name and symbol.
                    val sources =
                        physicalSinks
                            .flatMap { taintingSourceRows(loadedAnalysis.analysis, it, endpointAsils, cascading) }
                            .distinct()
                            .sortedWith(compareBy({ it.display }, { it.calleeSymbol.orEmpty() }))
                    // A present cascading flow carries the minimum ASIL among its source endpoints.
                    val propagatedAsil =
                        if (cascading && verdict.dataFlowPresent) sources.mapNotNull { it.asil }.minOrNull() else null
                    // Row fields: the sink cell with its ASIL badge and any propagated ASIL, a
                    // plain sinkKey label, the verdict icon with its label, and the sources HTML.
                    mapOf(
                        "sink" to endpointCell(label, sinkAsil, propagatedAsil, sinkLinksByLabel[label]),
                        "sinkKey" to label,
                        "verdict" to sourceToSinkDataFlowVerdictCell(verdict, cascading),
                        "sources" to taintingSourcesCell(sources),
                    )
                }
        return ObjectMapper()
            .writeValueAsString(rows)
            // Keep markup-shaped cell text from terminating the HTML data island.
            .replace("</", "<\\/")
    }

    /** Reads the `<config name>.endpoints.json` sidecar next to the analysis configuration file. */
    private fun loadEndpointAsils(loadedAnalysis: LoadedAnalysis): EndpointAsils {
        // A blank configuration path, a missing sidecar or a parse error all return EMPTY instead
        // of failing.
        val configPath = loadedAnalysis.analysis.codeAnalysisConfiguration.configPath
        if (configPath.isBlank()) return EndpointAsils.EMPTY
        val configFile = File(configPath)
        val endpointsFile = File(configFile.parentFile, configFile.nameWithoutExtension + ".endpoints.json")
        if (!endpointsFile.isFile) return EndpointAsils.EMPTY
        val root = runCatching { ObjectMapper().readTree(endpointsFile) }.getOrNull() ?: return EndpointAsils.EMPTY
        // Reads one group as name to ASIL. A missing name becomes "", a missing asil field gives
        // null, other values go through parseAsil, and a repeated name keeps its last entry.
        fun read(group: String): Map<String, ASIL?> =
            root[group]
                ?.associate { endpoint ->
                    val name = endpoint["name"]?.asText().orEmpty()
                    name to endpoint["asil"]?.takeIf { !it.isMissingNode }?.asText()?.let(::parseAsil)
                } ?: emptyMap()
        // Drops endpoints without an ASIL, so an unknown ASIL shows up only as an absent key.
        fun known(group: String): Map<String, ASIL> = read(group).mapNotNull { (name, asil) -> asil?.let { name to it } }.toMap()
        return EndpointAsils(known("sources"), known("sinks"))
    }

    /**
     * Walks the materialized data-flow DAG of one sink, collects its segments' instruction ids in
     * order, and keeps the leaking control-flow nodes, one per demangled callee. Test-setup
     * callees are dropped. In cascading mode, sources whose ASIL is at or above a known sink ASIL
     * are dropped as well. Each result carries its source ASIL when the sidecar gives one.
     */
    private fun taintingSourceRows(
        analysis: AnalysisResult,
        sink: Sink,
        endpointAsils: EndpointAsils,
        cascading: Boolean,
    ): List<EndpointSource> {
        val sinkAsil = endpointAsils.sinkAsilBySymbol[sink.calleeSymbol]
        // Instruction ids missing from the control-flow graph are skipped by the mapNotNull below.
        val instructionsById = analysis.controlFlowGraph.nodes.associateBy { it.id }
        return materializedDataFlowDAG(analysis, sink).materializedSegments()
            .flatMapTo(LinkedHashSet()) { it.instructionIds }
            .asSequence()
            .mapNotNull(instructionsById::get)
            .filter { it.leaking }
            .distinctBy { it.calleeDemangled }
            .mapNotNull { node ->
                val display = node.calleeDemangled
                // Test-setup calls (stubs, mocks, fixtures) are never listed as tainting sources.
                if (EndpointKind.isTestSetup(display)) return@mapNotNull null
                // When either the sink ASIL or the source ASIL is unknown, the source stays listed
                // even in cascading mode.
                val sourceAsil = endpointAsils.sourceAsilBySymbol[display]
                if (cascading &&
                    sinkAsil != null &&
                    sourceAsil != null &&
                    sourceAsil >= sinkAsil
                ) {
                    // In cascading analysis, sources whose ASIL compares at or above the sink's are not reported.
                    null
                } else {
                    EndpointSource(display, node.calleeSymbol, sourceAsil)
                }
            }.distinct()
            .sortedWith(compareBy({ it.display }, { it.calleeSymbol.orEmpty() }))
            .toList()
    }

    /**
     * Sources are separated by <br>, and each links to its function's source location when a
     * metric hint for its symbol carries a URL.
     */
    private fun taintingSourcesCell(sources: List<EndpointSource>): String {
        if (sources.isEmpty()) return "<em>none</em>"
        return sources.joinToString("<br>") { source ->
            endpointCell(source.display, source.asil, propagatedAsil = null, href = source.calleeSymbol?.let { reportLink(it) })
        }
    }

    /**
     * The verdict label comes from SourceToSinkDataFlowVerdict, and cascading rows pass
     * unexpectedFlow=true.
     */
    private fun sourceToSinkDataFlowVerdictCell(
        verdict: SourceToSinkDataFlowVerdict,
        unexpectedFlow: Boolean,
    ): String = "${icon(dataFlowVerdictIcon(verdict.dataFlowPresent, unexpectedFlow))} ${verdict.label}"

    /** Picks the verdict icon: for unexpected flows a present flow fails, otherwise a missing flow fails. */
    private fun dataFlowVerdictIcon(
        dataFlowPresent: Boolean,
        unexpectedFlow: Boolean,
    ): StigIcon =
        when {
            unexpectedFlow && dataFlowPresent -> StigIcon.FAIL
            unexpectedFlow -> StigIcon.OK
            dataFlowPresent -> StigIcon.OK
            else -> StigIcon.FAIL
        }

    /**
     * Converts every function metric row into values, passes them with the analyzer source
     * selection and the analysis directory to stigLogicalSinkMetricValues, and records the result
     * under the first sink's name for the postcondition checks.
     */
    private fun sinkMetricValues(
        analysis: AnalysisResult,
        sinks: List<Sink>,
        analysisJsonDir: File,
    ): Map<String, Double> {
        val functionMetrics =
            functionMetricsByName().mapValues { (_, row) ->
                row.toStigFunctionMetricValues()
            }
        val selectedSinkMetrics =
            stigLogicalSinkMetricValues(
                analysis,
                sinks,
                functionMetrics,
                functionMetricAnalyzerSourceSelection(),
                analysisJsonDir,
            )
        // Record the sink's values, labeled by its demangled callee, else its callee symbol, else its id.
        val sink = sinks.first()
        val sinkName = sink.calleeDemangled.ifBlank { sink.calleeSymbol.ifBlank { sink.id } }
        sinkMetricPostconditionValues.add(StigNamedMetricValues(sinkName, selectedSinkMetrics))
        return selectedSinkMetrics
    }

    /**
     * Maps each function base name to a repository URL built from the first control-flow node that
     * yields one. A node is skipped when its repository does not match a git root's directory
     * name, its file is blank, or no URL can be built.
     */
    private fun functionSourceUrls(analysis: AnalysisResult?): Map<String, String> {
        if (analysis == null) return emptyMap()
        // Contexts are keyed by directory name only, so two git roots with the same final
        // directory name collapse into the last one.
        val byName = codeBrowserContexts().associateBy { it.gitRoot.fileName.toString() }
        if (byName.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (node in analysis.controlFlowGraph.nodes) {
            val fn = node.functionBaseName.takeIf { it.isNotBlank() } ?: continue
            if (fn in out) continue
            val context = byName[node.sourceRepo] ?: continue
            val file = node.sourceFile.takeIf { it.isNotBlank() } ?: continue
            val url =
                CodeBrowserUrl.buildRepositoryUrl(
                    baseUrl = context.baseUrl,
                    commitHash = context.commit,
                    relativePath = file,
                    line = node.line,
                    remotePath = context.remotePath,
                    codeBrowser = context.codeBrowser,
                ) ?: continue
            out[fn] = url
        }
        return out
    }

    /**
     * URLs containing "/-/blob/" or "/-/edit/" count as GitLab and everything else as GitHub,
     * which selects the icon and the title.
     */
    private fun sourceLink(url: String): String {
        val isGitLab = "/-/blob/" in url || "/-/edit/" in url
        val icon = if (isGitLab) StigIcon.SOURCE_GITLAB_VIEW else StigIcon.SOURCE_GITHUB_VIEW
        val provider = if (isGitLab) "GitLab" else "GitHub"
        val color = icon.cssColor?.let { " style=\"color:$it\"" } ?: ""
        return "<span class=\"stig-source-actions\" aria-label=\"Source actions\">" +
            "<a class=\"stig-source-action\" href=\"${escapeDokkaRawHtmlAttribute(url)}\" " +
            "target=\"_blank\" rel=\"noopener noreferrer\" title=\"View in $provider\" " +
            "aria-label=\"View in $provider\">" +
                "<svg class=\"stig-icon\" data-stig-icon=\"${icon.semanticName}\" width=\"1em\" height=\"1em\" " +
                "aria-hidden=\"true\"$color>" +
                "<use href=\"${imagesPrefix.get()}/stig-icons.svg#${icon.spriteId}\"/>" +
                "</svg>" +
            "</a>" +
            "</span>"
    }

    /**
     * Every gauge in this file comes through here at 150×96 px; the scope selects which default
     * NEXY models apply.
     */
    private fun gaugeCell(
        metricKey: String,
        value: Double,
        scope: MetricScope,
    ): String = renderMetricGaugeCell(metricKey, value, scope, width = 150, height = 96)

    /**
     * A dash with the evidence reason as its tooltip, used for every metric column of a sink
     * without evidence.
     */
    private fun unavailableSinkMetricCell(evidence: StigSinkMetricEvidence): String =
        "<span class=\"stig-sink-metric-unavailable\" title=\"" +
            escapeDokkaRawHtmlAttribute(evidence.reason) +
            "\">—</span>"

    private fun unavailableSinkMeasuresCell(evidence: StigSinkMetricEvidence): String =
        "<span class=\"stig-sink-metric-unavailable stig-sink-metric-unavailable-measures\" " +
            "title=\"${escapeDokkaRawHtmlAttribute(evidence.reason)}\">" +
            "not assessed" +
            "</span>"

    /**
     * Shows a badge with the evidence state's short label when metrics are unavailable, and
     * nothing otherwise.
     */
    private fun sinkMetricEvidenceBadge(evidence: StigSinkMetricEvidence): String =
        if (evidence.available) {
            ""
        } else {
            "<span class=\"stig-sink-metric-evidence\" title=\"" +
                    escapeDokkaRawHtmlAttribute(evidence.reason) + "\">" +
                    escapeDokkaRawHtmlText(evidence.state.shortLabel) +
                    "</span>"
        }

    /**
     * Clamped to 0–100 before classification, so 130 is judged as 100 and -5 as 0.
     */
    private fun measuresImpactCell(nexyPercent: Double): String {
        val summary =
            ComplexityPresentation.nexySummaryForPercent(
                nexyPercent.coerceIn(0.0, 100.0),
            )
        return ComplexityPresentation.impactBadge(summary.impactOnSafetyMeasures)
    }

    /**
     * Returns "" for no sinks; otherwise it wraps the per-sink complexity JSON in the same table
     * structure as the status table.
     */
    private fun renderSinkGaugeTable(
        analysisSlug: String,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String> = emptyMap(),
    ): String {
        if (sinks.isEmpty()) return ""

        return buildString {
            appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"sink-complexity\">")
            appendLine(
                "<div class=\"stig-tabulator-toolbar\" aria-label=\"Per-sink complexity table controls\"></div>",
            )
            appendLine(
                "<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Per-sink complexity\"></div>",
            )
            appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
            appendLine(sinkComplexityJson(analysisSlug, sinks, sinkLinksByLabel))
            appendLine("</script>")
            appendLine("</div>")
            appendLine()
        }
    }

    /**
     * One row per logical sink group, sorted by field label. Each row has its metric evidence and
     * either gauges for the values returned or dashes for the whole fixed column order. "</" is
     * escaped as in the other data islands.
     */
    private fun sinkComplexityJson(
        analysisSlug: String,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String>,
    ): String {
        val mapper = ObjectMapper()
        val rows =
            stigLogicalSinkGroups(sinks)
                .sortedBy { sinkFieldLabel(it.first()) }
                .map { physicalSinks ->
                    val sink = physicalSinks.first()
                    val label = sinkFieldLabel(sink)
                    // Resolves the aggregate analysis and every sink with the same symbol. It
                    // throws when the symbol is not unique, the aggregate is missing, or the ASIL
                    // policy fails.
                    val metricSource = resolveSinkMetricSource(analysisSlug, physicalSinks)
                    val evidence =
                        stigSinkMetricEvidence(
                            analysis = metricSource.analysis,
                            sinks = metricSource.sinks,
                        )
                    // linkedMapOf keeps insertion order, so the JSON fields appear as sink,
                    // sinkKey, evidence, reason, then metrics and measures.
                    linkedMapOf<String, Any>(
                        "sink" to sinkNameCell(label, sinkLinksByLabel[label]) + sinkMetricEvidenceBadge(evidence),
                        "sinkKey" to label,
                        "metricEvidence" to evidence.state.wireValue,
                        "metricEvidenceReason" to evidence.reason,
                    ).apply {
                        if (evidence.available) {
                            val rawValues =
                                sinkMetricValues(
                                    analysis = metricSource.analysis,
                                    sinks = metricSource.sinks,
                                    analysisJsonDir = metricSource.file.parentFile,
                                )
                            // Only metric keys that were actually returned are emitted, in
                            // SINK_COMPLEXITY_METRIC_ORDER; returned keys outside that order are
                            // dropped.
                            sinkComplexityMetricKeys(rawValues).forEach { key ->
                                put(key, gaugeCell(key, rawValues[key] ?: 0.0, MetricScope.SINK))
                            }
                            // A missing nexy value counts as 0.
                            put("measures", measuresImpactCell(rawValues["nexy"] ?: 0.0))
                        } else {
                            // Without evidence, every column of the fixed order gets the dash
                            // cell, so the table keeps its full set of columns.
                            SINK_COMPLEXITY_METRIC_ORDER.forEach { key ->
                                put(key, unavailableSinkMetricCell(evidence))
                            }
                            put("measures", unavailableSinkMeasuresCell(evidence))
                        }
                    }
                }
        val json = mapper.writeValueAsString(rows)

        // Keep the JSON data block HTML-safe.
        return json.replace("</", "<\\/")
    }

    private fun resolveSinkMetricSource(
        analysisSlug: String,
        sinks: List<Sink>,
    ): LoadedSinkMetricSource {
        require(sinks.isNotEmpty()) { "At least one physical sink is required for per-sink metrics." }
        // Example: two physical sinks with symbol "s" give ["s"] and pass, while ["s", "t"] or
        // [""] fail the require below.
        val symbols = sinks.map { it.calleeSymbol }.distinct()
        require(symbols.singleOrNull()?.isNotBlank() == true) {
            "Per-sink metrics require one exact logical sink symbol; symbols=$symbols"
        }
        // Per-sink metrics are read from the aggregate analysis named by the slug prefix.
        val aggregateSlug = analysisSlug.substringBefore("--")
        // Loads the aggregate by its prefix. The prefix contains no "--", so the analysis is not
        // projected onto a sink.
        val loaded =
            loadAnalysisData(aggregateSlug)
                ?: throw GradleException(
                    "Missing aggregate analyzer JSON for logical sink '${symbols.single()}'. " +
                        "Expected analysis slug '$aggregateSlug'.",
                )
        // Collects every configured sink in the aggregate with that symbol, which can be more
        // physical sinks than the caller passed.
        val matchingSinks =
            loaded.analysis.sinks.filter {
                it.isConfigured && it.calleeSymbol == symbols.single()
            }
        require(matchingSinks.isNotEmpty()) {
            "Aggregate analyzer JSON '${loaded.file}' does not contain configured sink symbol '${symbols.single()}'."
        }
        // Fails unless the sidecar gives this sink an ASIL and gives the sources ASILs that fit
        // the analysis kind.
        validateAggregateMetricSourcePolicy(loaded, symbols.single())
        return LoadedSinkMetricSource(
            file = loaded.file,
            analysis = loaded.analysis,
            sinks = matchingSinks,
        )
    }

    /**
     * With sink ASIL X, a data-and-control-flow analysis rejects any source ASIL that compares
     * below X, and a cascading-faults analysis rejects any source at or above X. The when has no
     * else branch, so it must cover every AnalysisKind, and a new kind needs its own branch here.
     */
    private fun validateAggregateMetricSourcePolicy(
        loaded: LoadedAnalysis,
        sinkSymbol: String,
    ) {
        val endpointAsils = loadEndpointAsils(loaded)
        val sinkAsil =
            endpointAsils.sinkAsilBySymbol[sinkSymbol]
                ?: throw GradleException(
                    "Aggregate endpoint metadata for '${loaded.file}' has no ASIL for sink '$sinkSymbol'.",
                )
        if (endpointAsils.sourceAsilBySymbol.isEmpty()) {
            throw GradleException(
                "Aggregate endpoint metadata for '${loaded.file}' contains no configured source ASILs.",
            )
        }
        // Sources whose ASIL runs against the direction required by the analysis kind.
        val invalidSources =
            endpointAsils.sourceAsilBySymbol.filterValues { sourceAsil ->
                when (loaded.analysis.codeAnalysisConfiguration.analysisKind) {
                    AnalysisKind.DATA_AND_CONTROL_FLOW -> sourceAsil < sinkAsil
                    AnalysisKind.CASCADING_FAULTS -> sourceAsil >= sinkAsil
                }
            }
        if (invalidSources.isNotEmpty()) {
            throw GradleException(
                "Aggregate source policy does not match ${loaded.analysis.codeAnalysisConfiguration.analysisKind.wire} " +
                    "for sink '$sinkSymbol' at ASIL ${sinkAsil.name}: invalidSources=$invalidSources",
            )
        }
    }

    /**
     * Keeps the fixed sink column order and filters it down to the keys present in the values.
     */
    private fun sinkComplexityMetricKeys(values: Map<String, Double>): List<String> =
        SINK_COMPLEXITY_METRIC_ORDER.filter { it in values.keys }

    /**
     * Example: "emit<tags::Brake::Pressure>(double)" becomes "Brake.Pressure". When "tags::" is
     * missing, or no ">(" follows it, the label is the callee symbol, or the sink id when the
     * symbol is blank.
     */
    private fun sinkFieldLabel(sink: Sink): String =
        sink.calleeDemangled
            .substringAfterLast("tags::", "")
            .substringBeforeLast(">(", "")
            .let { tag ->
                if (tag.isNotBlank()) tag.replace("::", ".") else sink.calleeSymbol.ifBlank { sink.id }
            }

    private fun sourceFieldLabel(source: ControlFlowNode): String =
        source.calleeDemangled
            .substringAfterLast("tags::", "")
            .substringBeforeLast(">(", "")
            .let { tag ->
                if (tag.isNotBlank()) tag.replace("::", ".") else source.calleeSymbol.ifBlank { source.id }
            }

    /**
     * Spaces become &nbsp; and the span forbids wrapping, so labels stay on one line; a blank href
     * counts as no link.
     */
    private fun sinkNameCell(
        label: String,
        href: String? = null,
    ): String {
        val code = "<code>${escapeText(label).replace(" ", "&nbsp;")}</code>"
        val content = href?.takeIf { it.isNotBlank() }?.let { "<a href=\"${escapeAttr(it)}\">$code</a>" } ?: code
        return "<span style=\"white-space: nowrap;\">$content</span>"
    }



    /**
     * Appends an ASIL badge only when the ASIL is known, and propagatedAsil is passed to
     * StigAsilBadge together with it.
     */
    private fun endpointCell(
        label: String, asil: ASIL?, propagatedAsil: ASIL? = null, href: String? = null,
    ): String = sinkNameCell(label, href) + (asil?.let { " ${StigAsilBadge.toHtml(it, propagatedAsil)}" } ?: "")

    /**
     * Cytoscape takes precedence: when that file exists, only its elements.nodes array decides,
     * and any read or parse failure counts as empty. Otherwise an SVG is judged by whether it
     * contains "<rect", and with neither file the diagram counts as empty.
     */
    private fun diagramIsEmpty(cyFile: File?, svgFile: File?): Boolean {
        if (cyFile != null && cyFile.isFile) {
            val nodes =
                runCatching { ObjectMapper().readTree(cyFile.readText()).path("elements").path("nodes") }
                    .getOrNull()
            return nodes == null || !nodes.isArray || nodes.isEmpty
        }
        if (svgFile != null && svgFile.isFile) {
            // Without a Cytoscape export, an SVG without any rect shape counts as empty.
            return !svgFile.readText().contains("<rect")
        }
        return true
    }

    /**
     * Only a successful parse is cached; a missing or unparseable file returns null and is tried
     * again on the next call.
     */
    private fun functionMetricsRoot(): JsonNode? {
        functionMetricsRootCache?.let { return it }
        val file = functionMetricsFile.getOrNull()?.asFile?.takeIf { it.isFile } ?: return null
        return runCatching { ObjectMapper().readTree(file.readText()) }
            .getOrNull()
            ?.also { functionMetricsRootCache = it }
    }

    /**
     * A missing or non-array `functions` field gives an empty list. Rows with blank names are
     * skipped, but malformed metrics inside a named row fail the task.
     */
    private fun functionMetricRows(): List<MetricRow> {
        functionMetricRowsCache?.let { return it }
        return functionMetricsRoot()?.path("functions")?.takeIf { it.isArray }?.mapNotNull { metricRowFromJson(it) }
                .orEmpty().also { functionMetricRowsCache = it }
    }

    /**
     * score is NEXY's display value as given, while nexyValue scales the 0–1 value to a percent,
     * so 0.42 becomes 42.0. Weights come from metrics.nexy.metrics.<key>.weight for each of the
     * six raw keys, and a non-positive fileLine is stored as null.
     */
    private fun metricRowFromJson(fn: JsonNode): MetricRow? {
        val name = fn.path("function").asText("").trim().takeIf { it.isNotBlank() } ?: return null
        val m = fn.path("metrics")
        val raw = m.path("raw")
        val nexy = m.path("nexy")
        val file = fn.path("file").asText("").trim()
        val fileLine = fn.path("fileLine").asInt(0).takeIf { it > 0 }
        val fileUrl = fn.path("fileUrl").asText("").trim()
        val nexyMetrics = nexy.path("metrics")
        return MetricRow(
            name = name,
            cog = raw.requiredMetricInt("cognitiveComplexity", name),
            lines = raw.requiredMetricInt("lines", name),
            statements = raw.requiredMetricInt("statements", name),
            branches = raw.requiredMetricInt("branches", name),
            params = raw.requiredMetricInt("parameters", name),
            vars = raw.requiredMetricInt("variables", name),
            score = nexy.requiredMetricDouble("displayValue", name),
            nexyValue = nexy.requiredMetricDouble("value", name) * 100.0,
            nexyWeights = FUNCTION_NEXY_METRIC_KEYS.associateWith { nexyMetrics.path(it).requiredMetricDouble("weight", name) },
            tests = m.requiredMetricInt("recommendedTests", name),
            file = file,
            fileUrl = fileUrl,
            fileLine = fileLine,
        )
    }

    /**
     * Any JSON number passes, and asInt truncates fractions, so 3.9 becomes 3; strings that hold
     * digits fail.
     */
    private fun JsonNode.requiredMetricInt(field: String, functionName: String): Int {
        val value = path(field)
        if (!value.isNumber) {
            throw GradleException("Malformed function_metrics.json: function '$functionName' is missing numeric metric '$field'.")
        }
        return value.asInt()
    }

    private fun JsonNode.requiredMetricDouble(field: String, functionName: String): Double {
        val value = path(field)
        if (!value.isNumber) {
            throw GradleException("Malformed function_metrics.json: function '$functionName' is missing numeric metric '$field'.")
        }
        return value.asDouble()
    }

    private fun functionMetricsByName(): Map<String, MetricRow> {
        functionMetricsCache?.let { return it }
        return functionMetricRows().associateBy { it.name }.also { functionMetricsCache = it }
    }

    /**
     * Unlike the lenient readers, this one fails hard: a missing function_metrics.json, a missing
     * array, a non-string array item or a non-string elementDir raises a GradleException.
     */
    private fun functionMetricAnalyzerSourceSelection(): StigAnalyzerSourceSelection {
        functionMetricAnalyzerSourceSelectionCache?.let { return it }
        val root = functionMetricsRoot()
            ?: throw GradleException("Missing function_metrics.json; per-sink analyzer metrics require sourceSelection metadata.")
        val sourceSelection = root.path("sourceSelection")
        return StigAnalyzerSourceSelection.from(
            includeGlobs = sourceSelection.requiredStringArray("includeGlobs", "function_metrics.json sourceSelection"),
            excludeGlobs = sourceSelection.requiredStringArray("excludeGlobs", "function_metrics.json sourceSelection"),
            excludedSourceFiles = root.requiredStringArray("excludedSourceFiles", "function_metrics.json"),
            elementDir = root.path("elementDir").takeIf { it.isTextual }?.asText()
                ?: throw GradleException("Malformed function_metrics.json: missing string field 'elementDir'."),
        ).also { functionMetricAnalyzerSourceSelectionCache = it }
    }

    /**
     * Requires an array whose every item is a string, and the error names the field and the
     * failing index; an empty array is accepted.
     */
    private fun JsonNode.requiredStringArray(field: String, context: String): List<String> {
        val value = path(field)
        if (!value.isArray) {
            throw GradleException("Malformed $context: missing array field '$field'.")
        }
        return value.mapIndexed { index, item ->
            if (!item.isTextual) {
                throw GradleException("Malformed $context: field '$field' item $index is not a string.")
            }
            item.asText()
        }
    }

    private fun functionMetricSourceHintsByName(): Map<String, MetricRow> {
        functionMetricSourceHintsCache?.let { return it }
        // A name only gets a hint when all its rows point at the same file; with several rows
        // the line anchor is stripped from the URL and no line is kept.
        return functionMetricRows()
            .filter { it.file.isNotBlank() }
            .groupBy { it.name }
            .mapNotNull { (name, rows) ->
                val files = rows.map { normalizeLocalPath(it.file) }.distinct()
                // A name whose rows normalize to different files gets no hint at all.
                if (files.size != 1) return@mapNotNull null
                // With several rows in one file, the hint keeps the first row's URL without its
                // "#L…" anchor, so ".../a.c#L42" becomes ".../a.c". When that URL had no anchor,
                // the hint URL becomes empty. fileLine survives only for a single row.
                name to rows.first().copy(
                    fileUrl = if (rows.size == 1) rows.first().fileUrl else rows.first().fileUrl.substringBefore("#L").takeIf { it != rows.first().fileUrl }.orEmpty(),
                    fileLine = rows.singleOrNull()?.fileLine,
                )
            }
            .toMap()
            .also { functionMetricSourceHintsCache = it }
    }



    /**
     * Turns each named entry into a BitcodeRewriteRow, sorts by compile-unit scope, demangled name
     * and name, and renders a summary sentence plus a JSON-fed table. A missing input, a parse
     * failure, a missing entries array or zero named entries yields "".
     */
    private fun renderAppliedTransformationsSection(): String {
        val file = appliedTransformationsFile.orNull?.asFile ?: return ""
        if (!file.isFile) {
            return ""
        }
        val root = runCatching { ObjectMapper().readTree(file.readText()) }.getOrNull() ?: return ""
        val entries = root.path("entries").takeIf { it.isArray } ?: return ""
        val rewriteRows = entries
            .mapNotNull { entry ->
                // Reads a string field of the entry, empty when absent.
                fun text(field: String): String = entry.path(field).asText("")

                // A blank kind counts as NOT_TRANSFORMED, which also feeds the transformed count
                // below.
                val kind = text("kind").ifBlank { "NOT_TRANSFORMED" }
                val name = text("name")
                val reason = text("reason")
                val subjectKind = text("subjectKind")
                val demangledName = text("demangledName").ifBlank { name }
                // Line numbers default to 0 and become null later through takeIf { it > 0 }, while
                // IR line counts are kept only when they are numeric.
                val originalSourceLine = entry.path("originalSourceLine").asInt(0)
                val transformedSourceLine = entry.path("transformedSourceLine").asInt(0)
                val sourceLine = entry.path("sourceLine").asInt(0)
                val originalIrLine = entry.path("originalIrLines")
                    .takeIf { it.isNumber }
                    ?.asInt()
                val transformedIrLine = entry.path("transformedIrLines")
                    .takeIf { it.isNumber }
                    ?.asInt()
                if (name.isBlank()) {
                    return@mapNotNull null
                }
                BitcodeRewriteRow(
                    kind = kind,
                    changeKind = text("changeKind").ifBlank { "none" },
                    label = text("rewriteLabel").ifBlank {
                        // Without an explicit rewriteLabel, transformed entries show their kind
                        // and all others show "Not transformed".
                        if (entry.path("transformed").asBoolean(false)) kind else "Not transformed"
                    },
                    definition = text("rewriteDefinition"),
                    ruleScope = text("ruleScope"),
                    ruleOwner = text("ruleOwner"),
                    symbolPattern = text("symbolPattern"),
                    ruleId = text("ruleId"),
                    reason = reason,
                    subjectKind = subjectKind,
                    name = name,
                    demangledName = demangledName,
                    originalSourceFile = text("originalSourceFile"),
                    originalSourceLine = originalSourceLine.takeIf { it > 0 },
                    originalSourceCategory = text("originalSourceCategory"),
                    originalCompileUnitSourceFile = text("originalCompileUnitSourceFile"),
                    originalCompileUnitSourceCategory = text("originalCompileUnitSourceCategory"),
                    transformedSourceFile = text("transformedSourceFile"),
                    transformedSourceLine = transformedSourceLine.takeIf { it > 0 },
                    transformedSourceCategory = text("transformedSourceCategory"),
                    transformedCompileUnitSourceFile = text("transformedCompileUnitSourceFile"),
                    transformedCompileUnitSourceCategory = text("transformedCompileUnitSourceCategory"),
                    sourceFile = text("sourceFile"),
                    sourceLine = sourceLine.takeIf { it > 0 },
                    sourceCategory = text("sourceCategory"),
                    originalIrLines = originalIrLine,
                    transformedIrLines = transformedIrLine,
                    implementationSourceFile = text("implementationSourceFile"),
                    replacementSourceFile = text("replacementSourceFile"),
                    usedByDataAndControlFlowAnalysis = entry.path("usedByDataAndControlFlowAnalysis").asBoolean(false),
                    usedByCascadingFaultsAnalysis = entry.path("usedByCascadingFaultsAnalysis").asBoolean(false),
                )
            }
            .sortedWith(
                compareBy<BitcodeRewriteRow> { row -> bitcodeCompileUnitScopeKey(row) }
                    .thenBy { row -> row.demangledName }
                    .thenBy { row -> row.name },
            )
        if (rewriteRows.isEmpty()) {
            return ""
        }
        // Example: 10 rows with 3 non-NOT_TRANSFORMED kinds produce "10 P5 function(s): 3
        // transformed, 7 not transformed".
        val transformedRows = rewriteRows.count { it.kind != "NOT_TRANSFORMED" }
        val dataAndControlFlowAnalyzedRows = rewriteRows.count { it.usedByDataAndControlFlowAnalysis }
        val cascadingFaultsAnalyzedRows = rewriteRows.count { it.usedByCascadingFaultsAnalysis }
        val builder = StringBuilder()
        // Four anchors precede one heading, so a link using any of these ids lands on the same
        // section.
        builder.appendLine("<a id=\"applied-transformations\"></a>")
        builder.appendLine("<a id=\"analyzer-ir-scope\"></a>")
        builder.appendLine("<a id=\"bitcode-rewrites\"></a>")
        builder.appendLine("<a id=\"bitcode-transformations\"></a>")
        builder.appendLine("## Analyzer IR scope")
        builder.appendLine()
        builder.appendLine("This section lists the LLVM IR functions present in the final P5 bitcode module that is given to the analyzer. It is the analyzer code scope, so it includes the element entry points plus harness, stub, model, framework, and dependency functions reached through compilation and calls. The transformation column shows whether each function body is unchanged target code, rewritten, or appended by STIG. The data-and-control-flow and cascading-faults columns show whether the function appears in the all-sinks analyzer control-flow graph for each analysis kind; functions outside those trees can still be present in the P5 module.")
        builder.appendLine()
        builder.appendLine("${rewriteRows.size} P5 function(s): $transformedRows transformed, ${rewriteRows.size - transformedRows} not transformed, $dataAndControlFlowAnalyzedRows used by data-and-control-flow all-sinks analysis, $cascadingFaultsAnalyzedRows used by cascading-faults all-sinks analysis.")
        builder.appendLine()
        builder.appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"bitcode-rewrites\">")
        builder.appendLine("<div class=\"stig-tabulator-toolbar\" aria-label=\"Bitcode rewrites table controls\"></div>")
        builder.appendLine("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Bitcode rewrites\"></div>")
        builder.appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
        builder.appendLine(bitcodeRewritesJson(rewriteRows))
        builder.appendLine("</script>")
        builder.appendLine("</div>")
        builder.appendLine()
        return builder.toString()
    }

    /**
     * Each cell is pre-rendered HTML. The reason is escaped and shown as "n/a" when blank, and
     * "</" is escaped so the JSON cannot close the script element.
     */
    private fun bitcodeRewritesJson(rows: List<BitcodeRewriteRow>): String =
        ObjectMapper().writeValueAsString(
            rows.map { row ->
                mapOf(
                    "scopeKey" to bitcodeCompileUnitScopeKey(row),
                    "scope" to bitcodeCompileUnitScopeCell(row),
                    "function" to bitcodeSubjectAfterCell(row),
                    "originalFunction" to bitcodeSubjectBeforeCell(row),
                    "rewrite" to bitcodeRewriteCell(row),
                    "usedByDataAndControlFlow" to analyzerUsageCell(row.usedByDataAndControlFlowAnalysis),
                    "usedByCascadingFaults" to analyzerUsageCell(row.usedByCascadingFaultsAnalysis),
                    "reason" to escapeText(row.reason.ifBlank { "n/a" }),
                )
            },
        ).replace("</", "<\\/")

    /**
     * The scope key is both the sort key and the group column; without any file it falls back to
     * the rule scope text.
     */
    private fun bitcodeCompileUnitScopeKey(row: BitcodeRewriteRow): String =
        bitcodeCompileUnitScopeFile(row)
            .takeIf { it.isNotBlank() }
            ?.let(::sourcePathDisplay)
            ?: bitcodeFallbackScope(row)



    /**
     * Shows the display path, plus a source link when a code-browser URL resolves, or the fallback
     * scope text in code style.
     */
    private fun bitcodeCompileUnitScopeCell(row: BitcodeRewriteRow): String {
        val file = bitcodeCompileUnitScopeFile(row)
        if (file.isBlank()) {
            return "<code>${escapeText(bitcodeFallbackScope(row))}</code>"
        }
        val path = sourcePathDisplay(file)
        val sourceUrl = sourceUrlFor(file, null)
        val link = sourceUrl?.let { "<br>${sourceLink(it)}" }.orEmpty()
        return "<code>${escapeText(path)}</code>$link"
    }

    /**
     * Compile-unit and source-file fields are tried in priority order, ending with the
     * function-metrics hint for function subjects.
     */
    private fun bitcodeCompileUnitScopeFile(row: BitcodeRewriteRow): String =
        row.transformedCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile.takeIf { it.isNotBlank() }
            ?: row.transformedSourceFile.takeIf { it.isNotBlank() }
            ?: row.implementationSourceFile.takeIf { it.isNotBlank() }
            ?: row.replacementSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalSourceFile.takeIf { it.isNotBlank() }
            ?: bitcodeMetricSource(row)?.file
            ?: ""

    /**
     * Uses ruleOwner without a leading ":", then the rule scope, then the source category, and
     * finally "unknown".
     */
    private fun bitcodeFallbackScope(row: BitcodeRewriteRow): String =
        row.ruleOwner.removePrefix(":").takeIf { it.isNotBlank() }
            ?: row.ruleScope.takeIf { it.isNotBlank() }
            ?: row.sourceCategory.takeIf { it.isNotBlank() }
            ?: "unknown"

    /**
     * The before cell stays empty unless the row is a replacement, has a real original file
     * (neither blank nor "null"), or has an original IR line count.
     */
    private fun bitcodeSubjectBeforeCell(row: BitcodeRewriteRow): String {
        if (row.changeKind != "replacement" && isBlankOrJsonNull(row.originalSourceFile) && row.originalIrLines == null) {
            return ""
        }
        val displayName = row.demangledName.ifBlank { row.name }
        val metricSource = bitcodeMetricSource(row)
        val beforeSourceFile = row.originalSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile.takeIf { it.isNotBlank() }
            ?: metricSource?.file
            ?: ""
        // Line preference: the original line, then the generic source line, then the metric hint's
        // line.
        val beforeSourceLine = row.originalSourceLine ?: row.sourceLine ?: metricSource?.fileLine
        // A URL computed from the file wins over the URL stored in the metric row.
        val beforeSourceUrl = sourceUrlFor(beforeSourceFile, beforeSourceLine)
            ?: metricSource?.fileUrl?.takeIf { it.isNotBlank() }
        val source = beforeSourceUrl?.let { "<br>${sourceLink(it)}" }.orEmpty()
        val category = row.subjectKind.takeIf { it.isNotBlank() }?.let {
            "<br><em>${escapeText(it)}</em>"
        }.orEmpty()
        val irLines = bitcodeIrSizeLine(irLines = row.originalIrLines, before = true, subjectKind = row.subjectKind)
        return "<code>${escapeText(displayName.shortenMiddle(120))}</code>$source${category}${irLines}"
    }

    // JSON input may carry the literal string "null" for a missing value.
    private fun isBlankOrJsonNull(value: String): Boolean = value.isBlank() || value == "null"

    /**
     * The after cell prefers the implementation or replacement file. Its line is shown only when
     * that file is the same path as the generated file, because the line numbers belong to the
     * generated file.
     */
    private fun bitcodeSubjectAfterCell(row: BitcodeRewriteRow): String {
        val displayName = row.demangledName.ifBlank { row.name }
        val moduleSourceFile = row.implementationSourceFile.takeIf { it.isNotBlank() } ?: row.replacementSourceFile
        val afterSourceFile = moduleSourceFile.takeIf { it.isNotBlank() }
            ?: row.transformedSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile
        val afterSourceLine = if (moduleSourceFile.isNotBlank()) {
            val generatedSourceFile = row.transformedSourceFile.takeIf { it.isNotBlank() } ?: row.sourceFile
            if (samePath(moduleSourceFile, generatedSourceFile)) {
                row.transformedSourceLine ?: row.sourceLine
            } else {
                null
            }
        } else {
            row.transformedSourceLine ?: row.sourceLine
        }
        val source = sourceUrlFor(afterSourceFile, afterSourceLine)?.let { "<br>${sourceLink(it)}" }.orEmpty()
        // The module file is also listed as text when it differs from the generic source file.
        val implementationSource = moduleSourceFile
            .takeIf { it.isNotBlank() && !samePath(it, row.sourceFile) }
            ?.let { "<br><code>${escapeText(shortSourcePath(it))}</code>" }
            .orEmpty()
        val category = row.subjectKind.takeIf { it.isNotBlank() }?.let {
            "<br><em>${escapeText(it)}</em>"
        }.orEmpty()
        val irLines = bitcodeIrSizeLine(irLines = row.transformedIrLines, before = false, subjectKind = row.subjectKind)
        return "<code>${escapeText(displayName.shortenMiddle(120))}</code>$source$implementationSource$category$irLines"
    }

    private fun bitcodeRewriteCell(row: BitcodeRewriteRow): String {
        val icon = icon(bitcodeRewriteIcon(row))
        val label = escapeText(row.label)
        val description = row.definition.takeIf { it.isNotBlank() }?.let {
            " title=\"${escapeAttr(it)}\""
        }.orEmpty()
        return "<span class=\"stig-tabulator-icon-label\"$description>$icon<span>$label</span></span>"
    }

    /**
     * Transfer and model rewrites share one icon, and analysis compile-unit additions are split by
     * exact label into harness, stub or custom icons.
     */
    private fun bitcodeRewriteIcon(row: BitcodeRewriteRow): StigIcon =
        when (row.kind) {
            "REWRITE_FUNCTION_WITH_TRANSFER" -> StigIcon.BITCODE_REPLACE_TRANSFER
            "REWRITE_FUNCTION_WITH_MODEL" -> StigIcon.BITCODE_REPLACE_TRANSFER
            "REWRITE_FUNCTION_TO_NOP" -> StigIcon.BITCODE_REPLACE_NOOP
            "REWRITE_GLOBAL_TO_ZERO" -> StigIcon.BITCODE_GLOBAL_ZERO
            "REWRITE_WITH_ANALYSIS_COMPILE_UNIT" -> when (row.label) {
                "function added by analysis harness compile unit" -> StigIcon.BITCODE_ADD_HARNESS
                "function added by analysis stub compile unit" -> StigIcon.BITCODE_ADD_STUB
                else -> StigIcon.BITCODE_ADD_CUSTOM
            }

            "NOT_TRANSFORMED" -> StigIcon.INFO
            else -> StigIcon.INFO
        }

    /**
     * data-stig-filter, aria-label and title all carry the plain label "Used" or "Not used".
     */
    private fun analyzerUsageCell(value: Boolean): String {
        val icon = icon(if (value) StigIcon.OK else StigIcon.INFO)
        val label = if (value) "Used" else "Not used"
        val escapedLabel = escapeAttr(label)
        return "<span class=\"stig-tabulator-icon-label\" data-stig-filter=\"$escapedLabel\" aria-label=\"$escapedLabel\" title=\"$escapedLabel\">$icon<span>$label</span></span>"
    }

    /**
     * Only "function" subjects look up metric hints, by base name.
     */
    private fun bitcodeMetricSource(row: BitcodeRewriteRow): MetricRow? =
        if (row.subjectKind != "function") {
            null
        } else {
            val name = row.demangledName.ifBlank { row.name }
            val baseName = bitcodeFunctionBaseName(name)
            if (baseName.isBlank()) null else functionMetricSourceHintsByName()[baseName]
        }

    /**
     * Example: "int ns::Foo::bar(int)" gives "bar", dropping the parameters, the return type
     * before the last space and the namespaces. "typeinfo for ns::Foo" gives "", so no hint is
     * looked up.
     */
    private fun bitcodeFunctionBaseName(demangledName: String): String {
        val withoutParams = demangledName.substringBefore("(").trim()
        if (withoutParams.startsWith("typeinfo ")) return ""
        val lastSpace = withoutParams.substringAfterLast(" ")
        return lastSpace.substringAfterLast("::").trim()
    }

    /**
     * Globals show "global". Otherwise the IR line count is shown, or "no body" on the before side
     * and "missing" on the after side when the count is absent.
     */
    private fun bitcodeIrSizeLine(irLines: Int?, before: Boolean, subjectKind: String): String {
        if (subjectKind == "global") return "<br><em>global</em>"
        val value = when {
            irLines != null -> "<code>$irLines</code>"
            before -> "<em>no body</em>"
            else -> "<em>missing</em>"
        }
        return "<br><span>IR lines: $value</span>"
    }

    private fun sourceUrlFor(file: String, line: Int?): String? =
        if (file.isBlank()) null else CodeBrowserUrl.resolveSourceUrl(
            file,
            repoRelativeSourceFallback(file),
            line ?: 0,
            codeBrowserContexts(),
        )

    /**
     * Example: "/cache/x/execroot/_main/src/a.c" becomes "src/a.c"; paths without the marker only
     * have their backslashes turned into slashes.
     */
    private fun repoRelativeSourceFallback(file: String): String {
        val normalized = file.replace('\\', '/')
        val bazelExecrootMarker = "/execroot/_main/"
        return if (bazelExecrootMarker in normalized) {
            normalized.substringAfter(bazelExecrootMarker)
        } else {
            normalized
        }
    }

    /**
     * Rebuilt from the five repository lists on every call.
     */
    private fun codeBrowserContexts(): List<CodeBrowserUrl.Context> =
        CodeBrowserUrl.contextsFrom(
            repoGitRoots.getOrElse(emptyList()),
            repoRemoteUrls.getOrElse(emptyList()),
            repoCommits.getOrElse(emptyList()),
            repoRemotePaths.getOrElse(emptyList()),
            repoCodeBrowsers.getOrElse(emptyList()),
        )

    private fun shortSourcePath(file: String): String =
        sourcePathDisplay(file).shortenMiddle(96)

    /**
     * Normalizes the path, then tries three cases in order. Bazel execroot paths are shown
     * relative to a root where the file exists. Paths under a git root are matched longest root
     * first, so nested roots win. Relative paths are matched to a root under which they exist.
     * Example: root /w/core and "/w/core/src/a.c" give repoPathDisplay("core", "src/a.c").
     * Anything else is returned normalized.
     */
    private fun sourcePathDisplay(path: String): String {
        val normalized = normalizeLocalPath(path)
        val roots =
            repoGitRoots.getOrElse(emptyList()).map { File(it).absolutePath }.map {
                normalizeLocalPath(it).trimEnd('/')
            }.sortedByDescending { it.length }

        if (normalized.contains("/execroot/_main/")) {
            val rel = normalized.substringAfter("/execroot/_main/")
            roots.firstOrNull { File(it, rel).exists() }?.let { return repoPathDisplay(File(it).name, rel) }
            // When no root contains the execroot-relative file, only the relative part is shown.
            return rel
        }

        roots.firstOrNull { normalized == it || normalized.startsWith("$it/") }?.let { workspaceRoot ->
            val repo = File(workspaceRoot).name
            val rel = normalized.removePrefix(workspaceRoot).removePrefix("/")
            return repoPathDisplay(repo, rel)
        }

        if (!File(normalized).isAbsolute) {
            roots.firstOrNull { File(it, normalized).exists() }?.let { return repoPathDisplay(File(it).name, normalized) }
            return normalized
        }

        return normalized
    }

    /**
     * Matches equal paths, or either path as a slash-bounded suffix of the other. "src/a.c" and
     * "/w/src/a.c" match, and so do "a.c" and "/w/src/a.c"; blank inputs never match.
     */
    private fun samePath(left: String, right: String): Boolean {
        if (left.isBlank() || right.isBlank()) return false
        val l = normalizeLocalPath(left).trimEnd('/')
        val r = normalizeLocalPath(right).trimEnd('/')
        return l == r || l.endsWith("/$r") || r.endsWith("/$l")
    }

    private fun normalizeLocalPath(path: String): String {
        return normalizeReportLocalPath(path)
    }

    /**
     * Keeps a head of maxLength/2−2 characters and enough tail to reach maxLength with "...". A
     * 20-character text at maxLength 10 gives 3 + "..." + 4; text within the limit is returned as
     * is.
     */
    private fun shortenMiddle(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        val head = (maxLength / 2) - 2
        val tail = maxLength - head - 3
        return text.take(head) + "..." + text.takeLast(tail)
    }

    /**
     * Sorts by display file key, then by line with line-less rows first, then by name. It returns
     * "" without rows, so the element summary, the complexity-summary file and the element
     * postconditions all depend on function rows existing.
     */
    private fun renderMetricsSection(componentAnalysis: AnalysisResult?): String {
        val rows =
            functionMetricRows().sortedWith(
                compareBy<MetricRow> { codeMetricFileKey(it) }.thenBy { it.fileLine }.thenBy { it.name },
            )
        if (rows.isEmpty()) return ""
        val metricScope = functionMetricScopeText(rows.size)
        return buildString {
            // Rendered first; as side effects it records elementMetricPostconditionValues and
            // writes the complexity summary file.
            append(renderComponentComplexitySummary(rows, metricScope))
            append("$metricScope (grouped and sorted by scope).").append('\n')
            append('\n')
            val fnUrls = functionSourceUrls(componentAnalysis)
            append("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"code-metrics\">").append('\n')
            append("<div class=\"stig-tabulator-toolbar\" aria-label=\"Code metrics table controls\"></div>").append('\n')
            append("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Per-function code metrics\"></div>").append('\n')
            append("<script type=\"application/json\" class=\"stig-tabulator-data\">").append('\n')
            append(codeMetricsJson(rows, fnUrls)).append('\n')
            append("</script>").append('\n')
            append("</div>").append('\n')
            append('\n')
        }
    }

    /**
     * The score is rounded to two decimals before the gauge, so 3.14159 becomes 3.14.
     */
    private fun codeMetricsJson(rows: List<MetricRow>, fnUrls: Map<String, String>): String {
        val mapper = ObjectMapper()
        val data =
            rows.map { row ->
                mapOf(
                    "file" to codeMetricFileCell(row),
                    "fileKey" to codeMetricFileKey(row),
                    "function" to codeMetricFunctionCell(row, fnUrls),
                    "cognitive" to functionGaugeCell("cognitiveComplexity", row.cog),
                    "lines" to functionGaugeCell("lines", row.lines),
                    "statements" to functionGaugeCell("statements", row.statements),
                    "branches" to functionGaugeCell("branches", row.branches),
                    "params" to functionGaugeCell("parameters", row.params),
                    "vars" to functionGaugeCell("variables", row.vars),
                    "tests" to functionGaugeCell("recommendedTests", row.tests),
                    "score" to functionGaugeCell("nexy", kotlin.math.round(row.score * 100.0) / 100.0),
                )
            }
        return mapper.writeValueAsString(data).replace("</", "<\\/")
    }

    private fun functionGaugeCell(metricKey: String, value: Int): String = functionGaugeCell(metricKey, value.toDouble())

    /**
     * The JvmName prevents a JVM signature clash: this extension and the member
     * shortenMiddle(String, Int) would both compile to shortenMiddle(String, int).
     */
    @JvmName("shortenMiddleOf")
    private fun String.shortenMiddle(maxLength: Int): String = shortenMiddle(this, maxLength)

    private fun functionGaugeCell(metricKey: String, value: Double): String =
        gaugeCell(metricKey, value, MetricScope.FUNCTION)

    /**
     * Shows the display path plus ":line", shortened in the middle to 110 characters; a blank file
     * gives "n/a".
     */
    private fun codeMetricFileCell(row: MetricRow): String {
        if (row.file.isBlank()) return "n/a"
        val line = row.fileLine?.let { ":$it" }.orEmpty()
        return "<code>" + escapeText(shortenMiddle(codeMetricFileKey(row) + line, 110)) + "</code>"
    }

    /**
     * Prefers the row's own URL, then the function URL map from the component analysis; when both
     * are blank there is no link.
     */
    private fun codeMetricFunctionCell(row: MetricRow, fnUrls: Map<String, String>): String {
        // Long names keep their last 120 characters rather than a middle ellipsis.
        val name = if (row.name.length > 120) row.name.takeLast(120) else row.name
        val url = row.fileUrl.ifBlank { fnUrls[row.name].orEmpty() }
        val link = if (url.isNotBlank()) "<br>${sourceLink(url)}" else ""
        return "<code>${escapeText(name)}</code>$link"
    }

    private fun codeMetricFileKey(row: MetricRow): String {
        if (row.file.isBlank()) return "n/a"
        return sourcePathDisplay(row.file)
    }

    /**
     * Reads the file on its own, apart from functionMetricsRoot, and leniently: missing fields
     * become "", 0 or empty lists. Only a successful read is cached.
     */
    private fun functionMetricScope(): FunctionMetricScope? {
        if (functionMetricScopeCache != null) return functionMetricScopeCache
        val file = functionMetricsFile.orNull?.asFile?.takeIf { it.isFile } ?: return null
        val root = runCatching { ObjectMapper().readTree(file.readText()) }.getOrNull() ?: return null
        val selection = root.path("sourceSelection")
        val compileCommandsFile = root.path("compileCommandsFile").asText("").trim()
        val sourceFileCount = root.path("sourceFileCount").asInt(0)
        val includeGlobs =
            selection.path("includeGlobs").takeIf { it.isArray }?.mapNotNull { it.asText("").trim().takeIf { value -> value.isNotBlank() } }
                ?: emptyList()
        val excludeGlobs =
            selection.path("excludeGlobs").takeIf { it.isArray }?.mapNotNull { it.asText("").trim().takeIf { value -> value.isNotBlank() } }
                ?: emptyList()
        return FunctionMetricScope(compileCommandsFile, sourceFileCount, includeGlobs, excludeGlobs).also { functionMetricScopeCache = it }
    }



    private fun functionMetricScopeText(rowCount: Int): String {
        val scope = functionMetricScope() ?: return "all $rowCount measured source function(s) from function_metrics.json"
        val repoRoots = repoGitRoots.getOrElse(emptyList())
        val includes = if (scope.includes.isEmpty()) {
            "all C/C++ source paths"
        } else {
            "source paths matching ${scope.includes.joinToString { it.stigBreakablePathCode(repoRoots) }}"
        }
        val excludes = if (scope.excludes.isEmpty()) {
            ""
        } else {
            ", excluding ${scope.excludes.joinToString { it.stigBreakablePathCode(repoRoots) }}"
        }
        val compileCommands = scope.compileCommandsFile.takeIf { it.isNotBlank() }
            ?.let { " from ${it.stigBreakablePathCode(repoRoots)}" }
            .orEmpty()
        return "$rowCount measured source function(s) selected from $includes$excludes$compileCommands (${scope.sourceFileCount} translation unit(s))"
    }

    private fun elementComplexityMetricKeys(): List<String> =
        COMPONENT_COMPLEXITY_METRIC_ORDER

    /**
     * Aggregates the per-function rows into element values and applies the default component NEXY
     * models to all of them except recommendedTests. It then adds recommendedTests back with the
     * composite NEXY as a percent, renders the gauge row, and finishes with a three-indicator
     * table.
     */
    private fun renderComponentComplexitySummary(rows: List<MetricRow>, metricScope: String): String {
        val sb = StringBuilder()
        val elementMetrics = stigElementMetricValues(rows.map { it.toStigFunctionMetricValues() })
        val sourceMetrics = elementComplexityMetricKeys()
        // recommendedTests is kept out of the NEXY model input but required afterwards;
        // requireNotNull throws when the element values lack it.
        val rawSourceMetrics = elementMetrics.filterKeys { it != "recommendedTests" }
        val nexy = NexyReportPayloads.applyDefaultModels(MetricScope.COMPONENT, rawSourceMetrics)
        // The composite NEXY is stored as a percent, so 0.37 becomes 37.0, matching the percent
        // scale of the per-function nexyValue.
        val metricValues = hashMapOf(
            *rawSourceMetrics.map { it.key to it.value }.toTypedArray(),
            "recommendedTests" to requireNotNull(elementMetrics["recommendedTests"]),
            "nexy" to nexy.composite.nexy * 100.0,
        )
        // Stored for reportPostconditions, which checks the per-function, element and per-sink
        // values together.
        elementMetricPostconditionValues = metricValues
        sb.appendLine("""<a id="element-level-complexity"></a>""")
        sb.appendLine("""<a id="complexity-metrics"></a>""")
        sb.appendLine("## Element-level complexity")
        sb.appendLine()
        sb.appendLine(
            "This section reports element-level complexity for the selected element-core source functions. " +
                "It is a subset of the analyzer IR scope above: analyzer-scope dependencies, framework code, " +
                "generated headers, harnesses, stubs, and models are not included in these totals. " +
                "The selected source scope is $metricScope."
        )
        sb.appendLine()
        sb.appendLine("""<div class="stig-tabulator-wrap" data-stig-tabulator-table="element-complexity">""")
        sb.appendLine("""<div class="stig-tabulator-toolbar" aria-label="Element-level complexity table controls"></div>""")
        sb.appendLine("""<div class="stig-tabulator" role="region" aria-label="Element-level complexity"></div>""")
        sb.appendLine("""<script type="application/json" class="stig-tabulator-data">""")
        sb.appendLine(elementComplexityJson(sourceMetrics, metricValues))
        sb.appendLine("</script>")
        sb.appendLine("</div>")
        sb.appendLine()
        val complexityScore = metricValues["nexy"] ?: 0.0
        val summary = ComplexityPresentation.nexySummaryForPercent(complexityScore)
        // The JSON snapshot holds the same score and summary as the indicator table below.
        writeComplexitySummaryJson(complexityScore, summary)
        sb.appendLine("| Indicator | Value | Explanation |")
        sb.appendLine("| --- | --- | --- |")
        sb.appendLine(
            "| ISO PAS 8926 Complexity-related uncertainty | " +
                "${ComplexityPresentation.uncertaintyBadge(summary.uncertaintyClass)} | " +
                escapeTable(summary.uncertaintyExplanation) + " |"
        )
        sb.appendLine(
            "| Overall complexity indication | ${ComplexityPresentation.nexyZoneBadge(summary.zone)} | " +
                escapeTable(summary.overallExplanation) + " |"
        )
        sb.appendLine(
            "| Impact on safety measures | ${ComplexityPresentation.impactBadge(summary.impactOnSafetyMeasures)} | " +
                escapeTable(summary.impactExplanation) + " |"
        )
        sb.appendLine()
        return sb.toString()
    }

    /**
     * Creates the parent directory first and writes the medium, high and non-acceptable thresholds
     * as explicit nulls.
     */
    private fun writeComplexitySummaryJson(complexityScore: Double, summary: ComplexityPresentation.NexyComplexitySummary) {
        val target = complexitySummaryFile.orNull ?: return
        val out = target.asFile
        out.parentFile.mkdirs()
        val payload = mapOf(
            "uncertaintyClass" to summary.uncertaintyClass,
            "overallIndication" to summary.zone.displayLabel,
            "impactOnSafetyMeasures" to summary.impactOnSafetyMeasures.value,
            "nexy" to mapOf(
                "value" to complexityScore,
                "medium" to null,
                "high" to null,
                "nonAcceptable" to null,
                "indication" to summary.zone.displayLabel,
            ),
        )
        ObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(out, payload)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "wrote complexity summary to {}", out.absolutePath)
    }

    /**
     * Builds a single-row table in which metrics missing from the values show as 0.
     */
    private fun elementComplexityJson(sourceMetrics: List<String>, metricValues: Map<String, Double>): String {
        val mapper = ObjectMapper()
        val row = linkedMapOf<String, Any?>()
        for (metric in sourceMetrics) {
            row[metric] = gaugeCell(metric, metricValues[metric] ?: 0.0, MetricScope.COMPONENT)
        }
        val complexityScore = metricValues["nexy"]
        row["measures"] = measuresImpactCell(complexityScore ?: 0.0)
        return mapper.writeValueAsString(listOf(row)).replace("</", "<\\/")
    }

    private fun metricLabel(metricKey: String): String = METRIC_LABELS[metricKey] ?: metricKey

    /**
     * nexy values are percents, turned into a clamped 0–1 gauge. Other metrics go through the
     * scope's default NEXY models, with analyzer-only keys flagged as available evidence, and the
     * cell is empty unless the models return exactly one metric.
     */
    private fun renderMetricGaugeCell(
        metricKey: String,
        value: Double,
        scope: MetricScope,
        width: Int = 200,
        height: Int = 120,
    ): String {
        val payload = if (metricKey == "nexy") {
            NexyReportPayloads.nexyGaugeMap(NexyRenderPlans.nexyGauge("NEXY", (value / 100.0).coerceIn(0.0, 1.0), ""))
        } else {
            val applied = NexyReportPayloads.applyDefaultModels(
                scope,
                mapOf(metricKey to value),
                evidence = NexyEvidenceAvailability(ANALYZER_NEXY_METRIC_KEYS.contains(metricKey), false),
            )
            val metric: AppliedNexyMetric = applied.metrics.singleOrNull() ?: return ""
            NexyReportPayloads.rawMetricRulerMap(metric.rawMetricRuler)
        }
        // The JSON goes into a single-quoted attribute, so its double quotes need no escaping;
        // "</" is still escaped.
        val cytoscape = ObjectMapper().writeValueAsString(payload).replace("</", "<\\/")
        val renderedValue = formatGaugeValue(value)
        val label = "$renderedValue ${metricLabel(metricKey)}"
        return """<div data-stig-gauge='$cytoscape' data-stig-filter="${escapeAttr(renderedValue)}" aria-label="${escapeAttr(label)}" title="${escapeAttr(label)}" style="width:${width}px;height:${height}px"></div>"""
    }

    /**
     * Whole values print without decimals and others with up to two, with trailing zeros dropped:
     * 3.0 gives "3", 2.50 gives "2.5", 2.456 gives "2.46" and 2.001 gives "2".
     */
    private fun formatGaugeValue(value: Double): String =
        if (kotlin.math.abs(value - kotlin.math.round(value)) < 1e-9) {
            kotlin.math.round(value).toLong().toString()
        } else {
            String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
        }

    /**
     * Returns the destination when published. A non-null omission from copyPublicationArtifact is
     * recorded, and the null return tells the caller to skip that format.
     */
    private fun copyToPublication(source: File, dest: File): File? {
        val omitted = copyPublicationArtifact(source, dest, dest.name, maxArtifactSizeMiB.orNull)
        if (omitted != null) {
            oversizedArtifacts.putIfAbsent(omitted.path, omitted)
            return null
        }
        return dest
    }

    /**
     * Logs the original and published sizes with their ratio; 1,000,000 bytes published as 120,000
     * logs "12.00", and an empty source logs 0. Oversized results are recorded and null is
     * returned.
     */
    private fun gzipCytoscapeToPublication(source: File, dest: File): File? {
        val omitted = gzipPublicationArtifact(source, dest, dest.name, maxArtifactSizeMiB.orNull)
        val publishedBytes = omitted?.sizeBytes ?: dest.length()
        val pct = if (source.length() == 0L) 0.0 else publishedBytes.toDouble() * 100.0 / source.length().toDouble()
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "Cytoscape publication gzip {} -> {} bytes ({}%) {}",
            source.length(),
            publishedBytes,
            String.format(Locale.ROOT, "%.2f", pct),
            dest.name,
        )
        if (omitted != null) {
            oversizedArtifacts.putIfAbsent(omitted.path, omitted)
            return null
        }
        return dest
    }

    /**
     * Checks AXIS_TITLES first; otherwise it turns underscores into spaces and capitalizes the
     * first letter, so "data_and_control_flow_analysis" becomes "Data and control flow analysis".
     */
    private fun pretty(segment: String): String =
        AXIS_TITLES[segment] ?: segment.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

    private fun diagramTypeLabel(diagramType: String): String =
        pretty(diagramType)

    /**
     * Joined with " — ": analysis, diagram type, the optional summary, then the sink-section
     * heading. That heading may load analysis data and throws for per-sink keys without field
     * metadata.
     */
    private fun diagramTitle(k: CellKey, includeSummary: Boolean = false): String {
        val parts = mutableListOf(pretty(k.analysisType), diagramTypeLabel(k.diagramType))
        if (includeSummary) parts += pretty(k.summaryType)
        parts += sinkSectionHeading(k)
        return parts.joinToString(" — ")
    }

    /**
     * Four chips for analysis, flow type, summary and format, each with a short label and a full
     * title.
     */
    private fun diagramMetaHtml(k: CellKey, format: String): String {
        val chips = listOf(
            diagramChip(analysisShortLabel(k.analysisType), pretty(k.analysisType), "analysis"),
            diagramChip(diagramTypeShortLabel(k.diagramType), diagramTypeLabel(k.diagramType), "flow"),
            diagramChip(summaryShortLabel(k.summaryType), pretty(k.summaryType), "summary"),
            diagramChip(format, formatTitle(format), "format"),
        )
        return chips.joinToString("", prefix = """<div class="stig-diagram-meta" aria-label="Diagram metadata">""", postfix = "</div>")
    }



    private fun diagramChip(text: String, title: String, kind: String): String =
        """<span class="stig-diagram-chip stig-diagram-chip--$kind" title="${escapeAttr(title)}">${escapeText(text)}</span>"""

    private fun analysisShortLabel(analysisType: String): String = when (analysisType) {
        "control_flow_analysis" -> "CF analysis"
        "data_and_control_flow_analysis" -> "D&CF"
        "cascading_failure_analysis" -> "Cascading"
        else -> pretty(analysisType)
    }

    private fun diagramTypeShortLabel(diagramType: String): String = when (diagramType) {
        "control_flow_diagram" -> "CF"
        "data_flow_diagram" -> "DF"
        "combined_data_and_control_flow_diagram" -> "DF+CF"
        else -> pretty(diagramType)
    }

    /**
     * Matches on upper case, so the "cy" passed by emitCyInline shows "Cytoscape".
     */
    private fun formatTitle(format: String): String = when (format.uppercase(Locale.ROOT)) {
        "SVG" -> "SVG preview"
        "CY" -> "Cytoscape"
        "SIG" -> "Sigma"
        else -> format
    }

    // "*" sorts before "_", so all-sinks sections come before per-sink sections.
    private fun sinkSectionSortKey(k: CellKey): String =
        if (k.mergeMode == "all_sinks") "*${asilFromSlug(k.slug)}" else "_${k.slug}"

    /**
     * All-sinks cells group by the ASIL suffix of their slug and per-sink cells by their full
     * slug; "all_sinks::" sorts before "sink::".
     */
    private fun sinkSectionKey(k: CellKey): String =
        if (k.mergeMode == "all_sinks") "all_sinks::${asilFromSlug(k.slug)}"
        else "sink::${k.slug}"

    /**
     * Per-sink headings come from the logical sink field found through the endpoint sidecar. When
     * loading or resolving it failed, the task stops here.
     */
    private fun sinkSectionHeading(k: CellKey): String =
        if (k.mergeMode == "all_sinks") {
            "All sinks of ASIL ${asilFromSlug(k.slug)}"
        } else {
            loadAnalysisData(k.slug)?.logicalSinkField
                ?: throw GradleException("Missing exact logical-sink field metadata for presentation '${k.slug}'.")
        }

    /**
     * Example: "data_and_control_flow_analysis" gives "analysis-data-and-control-flow-analysis".
     */
    private fun analysisAnchorId(analysisType: String): String =
        "analysis-${htmlAnchorId(analysisType)}"

    /**
     * Example: an all-sinks section of "cascading_failure_analysis" with slug suffix "b" gives
     * "cascading-failure-analysis-all-sinks-asil-b". Per-sink sections use their field heading, so
     * "Brake.Pressure" gives "…-sink-brake-pressure".
     */
    private fun sinkSectionAnchorId(k: CellKey): String =
        if (k.mergeMode == "all_sinks") {
            "${htmlAnchorId(k.analysisType)}-all-sinks-asil-${htmlAnchorId(asilFromSlug(k.slug))}"
        } else {
            "${htmlAnchorId(k.analysisType)}-sink-${htmlAnchorId(sinkSectionHeading(k))}"
        }

    private fun perSinkComplexityAnchorId(k: CellKey): String =
        "${sinkSectionAnchorId(k)}-per-sink-complexity"

    /**
     * Lower-cases the text, collapses each run of other characters into one hyphen and trims the
     * ends; an input of symbols only becomes "section".
     */
    private fun htmlAnchorId(raw: String): String =
        raw.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "section" }

    /**
     * Returns the text after the last hyphen, so "abc-def" gives "def". With no hyphen, or one
     * only at index 0, the whole slug is returned, and a trailing hyphen gives "".
     */
    private fun asilFromSlug(slug: String): String {
        val idx = slug.lastIndexOf('-')
        return if (idx in 1..slug.lastIndex) slug.substring(idx + 1) else slug
    }

    /**
     * Ampersands are escaped first, so the entities added afterwards are not escaped twice.
     */
    private fun escapeAttr(text: String): String =
            text.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    private fun escapeText(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    /**
     * Escapes only pipes, which keeps explanation text inside one Markdown table cell.
     */
    private fun escapeTable(text: String): String = text.replace("|", "\\|")

    /**
     * The positional order of cognitive, branches, statements, parameters, variables, lines and
     * tests must match StigFunctionMetricValues' constructor.
     */
    private fun MetricRow.toStigFunctionMetricValues(): StigFunctionMetricValues =
        StigFunctionMetricValues(
            cog,
            branches,
            statements,
            params,
            vars,
            lines,
            tests,
        )

    /**
     * Builds a reporter and reports the oversized-artifact problems, sorted by file and all HIGH,
     * followed by the metric postcondition violations. Metric checks run only when element metrics
     * were rendered. Each function contributes its raw values plus its percent NEXY and weights,
     * and violations with identical details are reported once.
     */
    private fun reportPostconditions() {
        val reporter = GradleStigProblemReporter(
            projectPath.get(),
            name,
            logger,
            problemsFile.get().asFile,
            failAt.orNull,
            getStigReporter(),
        )
        val rows = functionMetricRows()
        val metricProblems = elementMetricPostconditionValues?.let { elements ->
            val functions = rows.map { row ->
                StigNamedMetricValues(
                    row.name,
                    row.toStigFunctionMetricValues().asStigMetricValues() + ("nexy" to row.nexyValue),
                    row.nexyWeights,
                )
            }
            stigMetricPostconditionViolations(
                functions,
                elements,
                sinkMetricPostconditionValues,
                readIrDiagnostics(),
            ).distinctBy { it.details }
                .map { violation -> violation.toStigProblem() }
        }.orEmpty()
        val oversizedArtifactProblems = oversizedArtifacts.values
            .sortedBy { it.file }
            .map { artifact ->
                PostconditionViolated(
                    artifact.problemMessage(),
                    ProblemSeverity.HIGH,
                )
            }
        reporter.reportAll(oversizedArtifactProblems + metricProblems)
    }

    /**
     * No file means no diagnostics, while a file that Jackson cannot map fails the task with the
     * path in the message.
     */
    private fun readIrDiagnostics(): LlvmIrModuleDiagnostics? {
        val file = irDiagnosticsFile.orNull?.asFile?.takeIf(File::isFile) ?: return null
        return try {
            jacksonObjectMapper().readValue(file, LlvmIrModuleDiagnostics::class.java)
        } catch (error: Exception) {
            throw GradleException(
                "Cannot read LLVM IR metric diagnostics from ${file.absolutePath}",
                error,
            )
        }
    }



    // One rewritten bitcode symbol, with its source locations before and after the rewrite.
    private data class BitcodeRewriteRow(
        val kind: String,
        val changeKind: String,
        val label: String,
        val definition: String,
        val ruleScope: String,
        val ruleOwner: String,
        val symbolPattern: String,
        val ruleId: String,
        val reason: String,
        val subjectKind: String,
        val name: String,
        val demangledName: String,
        val originalSourceFile: String,
        val originalSourceLine: Int?,
        val originalSourceCategory: String,
        val originalCompileUnitSourceFile: String,
        val originalCompileUnitSourceCategory: String,
        val transformedSourceFile: String,
        val transformedSourceLine: Int?,
        val transformedSourceCategory: String,
        val transformedCompileUnitSourceFile: String,
        val transformedCompileUnitSourceCategory: String,
        val sourceFile: String,
        val sourceLine: Int?,
        val sourceCategory: String,
        val originalIrLines: Int?,
        val transformedIrLines: Int?,
        val implementationSourceFile: String,
        val replacementSourceFile: String,
        val usedByDataAndControlFlowAnalysis: Boolean,
        val usedByCascadingFaultsAnalysis: Boolean,
    )

    // Identifies one diagram cell in the appendix matrix.
    private data class CellKey(
        val analysisType: String,
        val depth: String,
        val mergeMode: String,
        val diagramType: String,
        val summaryType: String,
        val slug: String,
    )

    /**
     * logicalSinkField is null for aggregate analyses and set for projections onto one logical
     * sink.
     */
    private data class LoadedAnalysis(
        val file: File,
        val analysis: AnalysisResult,
        val logicalSinkField: String? = null,
    )

    /**
     * Holds the aggregate file, its analysis, and all configured sinks that share the requested
     * symbol.
     */
    private data class LoadedSinkMetricSource(
        val file: File,
        val analysis: AnalysisResult,
        val sinks: List<Sink>,
    )

    /**
     * asil is null when the sidecar gives the source no ASIL.
     */
    private data class EndpointSource(val display: String, val calleeSymbol: String?, val asil: ASIL?)

    private data class LogicalSinkPresentationMetadata(val symbol: String, val field: String)

    /**
     * Both maps hold only endpoints whose sidecar entry carries an ASIL.
     */
    private data class EndpointAsils(
        val sourceAsilBySymbol: Map<String, ASIL>,
        val sinkAsilBySymbol: Map<String, ASIL>,
    ) {
        companion object {
            /**
             * Returned for every sidecar failure, so every ASIL lookup misses.
             */
            val EMPTY = EndpointAsils(emptyMap(), emptyMap())
        }
    }

    /**
     * Selection summary from function_metrics.json, used only for the metric-scope sentence.
     */
    private data class FunctionMetricScope(
        val compileCommandsFile: String,
        val sourceFileCount: Int,
        val includes: List<String>,
        val excludes: List<String>,
    )

    /**
     * files maps "svg", "cytoscape" or "sigma" to the exported file of that format.
     */
    private data class DiagramCell(val key: CellKey, val files: Map<String, File>)

    /**
     * One no-data marker, located by its three path axes and its slug.
     */
    internal data class EmptyAnalysis(
        val analysisType: String,
        val depth: String,
        val mergeMode: String,
        val slug: String,
    )



    /**
     * score is NEXY's display value and nexyValue is the 0–1 value as a percent; nexyWeights is
     * keyed by the six raw metric names.
     */
    internal data class MetricRow(
        val name: String,
        val cog: Int,
        val lines: Int,
        val statements: Int,
        val branches: Int,
        val params: Int,
        val vars: Int,
        val score: Double,
        val nexyValue: Double,
        val nexyWeights: Map<String, Double>,
        val tests: Int,
        val fileUrl: String = "",
        val file: String = "",
        // Null when the row carries no line number.
        val fileLine: Int? = null,
    )

    /**
     * One readable source file chosen for the browser, before compression.
     */
    internal data class SourceBrowserFileCandidate(
        val key: String,
        val repo: String?,
        val path: String,
        val displayPath: String,
        val language: String,
        val file: File,
        val sourceUrl: String?,
    )

    /**
     * Serialized into the manifest as is: the shard name, the sizes before and after gzip, the
     * line count and the SHA-256 of the uncompressed file.
     */
    private data class SourceBrowserFileEntry(
        val key: String,
        val repo: String?,
        val path: String,
        val displayPath: String,
        val language: String,
        val contentFile: String,
        val sourceUrl: String?,
        val sourceBytes: Long,
        val compressedBytes: Long,
        val lineCount: Int,
        val sourceSha256: String,
    )



    /**
     * Manifest describing the source browser: its mode, whether it is published and why,
     * and the file entries it lists.
     */
    private data class SourceBrowserManifest(
        val schemaVersion: Int,
        val activity: String,
        val mode: SourceBrowserMode,
        val publish: Boolean,
        val publicationOmissionReason: String,
        val files: List<SourceBrowserFileEntry>
    )

}

