/*
 * Runs the engine's complexity-and-flow analysis for one module and then post-processes the
 * Graphviz DOT files it works with. The task action builds a request from the configured
 * properties and calls the engine. It then copies the processed DOT directory into the enriched
 * directory and rewrites the node lines there with metric lines, descriptions, tooltips and links,
 * taken from two JSON reports keyed by a short function token. DOT files whose path contains view3
 * are also summed once for the whole graph and once per sink slice, rated against three threshold
 * tiers and written as diagram entries into a JSON report. Threshold maps come from conventions or
 * comma-separated command-line options and are rounded to whole numbers before use.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzecomplexityandflow.AnalyzeComplexityAndFlowRequest
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import io.github.oshai.kotlinlogging.KotlinLogging
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.nio.file.Path
import java.io.File
import groovy.json.JsonSlurper
import groovy.json.JsonOutput
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Runs [StigEngine.analyzeComplexityAndFlow] for a component and then enriches the control-flow
 * DOT diagrams with function metrics, optionally writing a sink totals report.
 */
@DisableCachingByDefault(
    because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness."
)
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {
    /**
     * Marked internal, so Gradle leaves this path out of its up-to-date inputs. It becomes the
     * request's project root and the base for the relative paths written into diagram ids and the
     * report's source block.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Also internal; passed unchanged as the request's element directory.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Optional, with a blank convention. A blank value reaches the engine request as null rather
     * than as an empty name.
     */
    @get:Input
    @get:Optional
    abstract val componentName: Property<String>

    /**
     * Besides going into the request, this value feeds the default of analysisDocsDir through a
     * provider map in init.
     */
    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    @get:Input
    abstract val analysisViewpoint: Property<String>

    @get:Input
    abstract val mode: Property<WriteMode>

    /**
     * Same blank-to-null rule as componentName when the request is built.
     */
    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    /**
     * Internal, so nothing written here is tracked by Gradle. Its default is set in init under the
     * build directory and follows the placement value.
     */
    @get:Internal
    abstract val analysisDocsDir: DirectoryProperty

    /**
     * When this is unset, missing or not a directory, DOT enrichment is skipped. The sink report,
     * if configured, is still written, with an empty diagrams list.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analysisProcessedDir: DirectoryProperty

    /**
     * Whenever the processed input exists, this directory is deleted and rebuilt from it before
     * annotation, so files placed here by hand do not survive a run.
     */
    @get:OutputDirectory
    @get:Optional
    abstract val enrichedAnalysisProcessedDir: DirectoryProperty

    /**
     * Holds JSON with a functions array. When it is unset or not a regular file, labels get no
     * metric line and every node counts as unmatched in the diagram totals.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val functionMetricsReportFile: RegularFileProperty

    /**
     * Holds JSON with a functions array of function, description and fileUrl entries. It supplies
     * label descriptions and fills link gaps left by the metrics report.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val functionDescriptionsReportFile: RegularFileProperty

    /**
     * When this is unset, no report is written, but the DOT files are still enriched.
     */
    @get:OutputFile
    @get:Optional
    abstract val sinkMetricsReportFile: RegularFileProperty

    /**
     * Maps metric id to the medium tier for per-sink diagrams. Only keys named in METRIC_ORDER are
     * read by the rating and written to the report.
     */
    @get:Input
    abstract val sinkMetricWarningThresholds: MapProperty<String, Double>

    /**
     * The high acceptable tier for per-sink diagrams. A metric at or above it, with its medium
     * tier also reached, is rated at least High acceptable.
     */
    @get:Input
    abstract val sinkMetricErrorThresholds: MapProperty<String, Double>

    /**
     * The medium tier used for the AllConfiguredSinks diagram, which selects the component
     * profile, in place of the sink map.
     */
    @get:Input
    abstract val componentMetricWarningThresholds: MapProperty<String, Double>

    @get:Input
    abstract val componentMetricErrorThresholds: MapProperty<String, Double>

    /**
     * The sink tier at or above which a metric is rated High non-acceptable, provided its medium
     * and high tiers are set and reached. Such a metric lifts the diagram to class C3.
     */
    @get:Input
    abstract val sinkMetricTooHighThresholds: MapProperty<String, Double>

    @get:Input
    abstract val componentMetricTooHighThresholds: MapProperty<String, Double>

    /**
     * Conventions hold only while nothing else is set. An option method or a build-script
     * assignment replaces a whole threshold map rather than merging keys into it.
     */
    init {
        componentName.convention("")
        placement.convention(ViewpointsPlacement.STIG_SUBDIR)
        analysisViewpoint.convention("design")
        mode.convention(WriteMode.OVERWRITE)
        basePackage.convention("")

        sinkMetricWarningThresholds.convention(defaultSinkWarningThresholds())
        sinkMetricErrorThresholds.convention(defaultSinkErrorThresholds())
        sinkMetricTooHighThresholds.convention(defaultSinkTooHighThresholds())
        componentMetricWarningThresholds.convention(defaultComponentWarningThresholds())
        componentMetricErrorThresholds.convention(defaultComponentErrorThresholds())
        componentMetricTooHighThresholds.convention(defaultComponentTooHighThresholds())

        // Built from the placement provider, so the default docs directory follows a placement
        // that is set later, for example through the placement option, instead of being fixed at
        // construction.
        analysisDocsDir.convention(
            project.layout.buildDirectory.dir(placement.map { it.docsDirName }),
        )
    }

    /**
     * Each option method sets one property from the raw command-line text before the task action
     * reads it.
     */
    @Option(
        option = "componentName",
        description = "Component name (optional; derived from module folder if missing).",
    )
    fun optComponentName(name: String) {
        componentName.set(name)
    }

    /**
     * The raw text is converted by ViewpointsPlacement.parse when the option is applied, so a
     * rejected value fails before the action starts.
     */
    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) {
        placement.set(ViewpointsPlacement.parse(raw))
    }

    @Option(
        option = "analysisViewpoint",
        description = "Viewpoint name used for flow/complexity output (default design).",
    )
    fun optAnalysisViewpoint(raw: String) {
        analysisViewpoint.set(raw)
    }

    @Option(
        option = "mode",
        description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.",
    )
    /**
     * Converted by WriteMode.parse in the same way as placement.
     */
    fun optMode(raw: String) {
        mode.set(WriteMode.parse(raw))
    }

    @Option(option = "basePackage", description = "Base package (optional; inferred if missing).")
    fun optBasePackage(raw: String) {
        basePackage.set(raw)
    }

    /**
     * project.file resolves a relative path against the project directory. The path is wrapped
     * lazily through layoutDir.
     */
    @Option(option = "analysisProcessedDir", description = "Processed DOT input directory.")
    fun optAnalysisProcessedDir(path: String) {
        analysisProcessedDir.set(layoutDir(path))
    }

    @Option(
        option = "enrichedAnalysisProcessedDir",
        description = "Output directory for enriched DOT files.",
    )
    fun optEnrichedAnalysisProcessedDir(path: String) {
        enrichedAnalysisProcessedDir.set(layoutDir(path))
    }

    /**
     * Resolved like the directory options, but as a regular-file provider through layoutFile.
     */
    @Option(option = "functionMetricsReportFile", description = "Function metrics JSON report.")
    fun optFunctionMetricsReportFile(path: String) {
        functionMetricsReportFile.set(layoutFile(path))
    }

    @Option(
        option = "functionDescriptionsReportFile",
        description = "Function descriptions JSON report.",
    )
    fun optFunctionDescriptionsReportFile(path: String) {
        functionDescriptionsReportFile.set(layoutFile(path))
    }

    @Option(
        option = "sinkMetricsReportFile",
        description = "Sink totals JSON report output path.",
    )
    fun optSinkMetricsReportFile(path: String) {
        sinkMetricsReportFile.set(layoutFile(path))
    }

    /**
     * A value such as lines=250,compositeComplexity=20 replaces the whole convention map. Metrics
     * left out lose their medium tier and therefore rate Low.
     */
    @Option(
        option = "sinkMetricWarningThresholds",
        description = "Medium thresholds as comma-separated key=value pairs (e.g. lines=250,compositeComplexity=20).",
    )
    fun optSinkMetricWarningThresholds(raw: String) {
        sinkMetricWarningThresholds.set(parseThresholdMap(raw))
    }

    /**
     * Ratings compare with >=. With lines=1250, a diagram of exactly 1250 lines is already High
     * acceptable, provided the medium tier for lines is set and reached too.
     */
    @Option(
        option = "sinkMetricErrorThresholds",
        description = "High acceptable thresholds as comma-separated key=value pairs (e.g. lines=1250,compositeComplexity=100).",
    )
    fun optSinkMetricErrorThresholds(raw: String) {
        sinkMetricErrorThresholds.set(parseThresholdMap(raw))
    }

    @Option(
        option = "componentMetricWarningThresholds",
        description = "Component medium thresholds as comma-separated key=value pairs.",
    )
    fun optComponentMetricWarningThresholds(raw: String) {
        componentMetricWarningThresholds.set(parseThresholdMap(raw))
    }

    @Option(
        option = "componentMetricErrorThresholds",
        description = "Component high acceptable thresholds as comma-separated key=value pairs.",
    )
    fun optComponentMetricErrorThresholds(raw: String) {
        componentMetricErrorThresholds.set(parseThresholdMap(raw))
    }

    /**
     * This tier counts only after both lower tiers are reached. Without a high tier for the same
     * metric, the rating stops at Medium whatever this value is.
     */
    @Option(
        option = "sinkMetricTooHighThresholds",
        description = "High non-acceptable thresholds as comma-separated key=value pairs.",
    )
    fun optSinkMetricTooHighThresholds(raw: String) {
        sinkMetricTooHighThresholds.set(parseThresholdMap(raw))
    }

    @Option(
        option = "componentMetricTooHighThresholds",
        description = "Component high non-acceptable thresholds as comma-separated key=value pairs.",
    )
    fun optComponentMetricTooHighThresholds(raw: String) {
        componentMetricTooHighThresholds.set(parseThresholdMap(raw))
    }

    /**
     * KotlinLogging carries info-level detail, while Gradle's own logger carries the lifecycle
     * lines that show by default.
     */
    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runAnalyze() {
        logger.lifecycle("stigAnalyzeComplexityAndFlow: start")
        // t0 is taken before the engine call, so the logged duration covers both analysis and
        // enrichment.
        val t0 = System.nanoTime()

        val projectRootPath = projectRoot.get().asFile.toPath()
        val elementDirPath = elementDir.get().asFile.toPath()

        // Blank componentName and basePackage become null here, so the request carries no value
        // rather than an empty string.
        val engineReq =
            AnalyzeComplexityAndFlowRequest(
                elementDir = elementDirPath,
                projectRoot = projectRootPath,
                componentName = componentName.get().takeIf { it.isNotBlank() },
                basePackage = basePackage.get().takeIf { it.isNotBlank() },
                placement = placement.get(),
                analysisViewpoint = analysisViewpoint.get(),
                analysisDocsDir = analysisDocsDir.orNull?.asFile?.toPath(),
                mode = mode.get(),
            )

        log.info { "Calling stig-engine analyzeComplexityAndFlow(...)" }
        // Enrichment starts only after this call returns. An exception from the engine ends the
        // action before any DOT file is copied or rewritten.
        val res = StigEngine.analyzeComplexityAndFlow(engineReq)
        // engineReq.projectRoot is the same path as projectRootPath. It is the base for the
        // relative paths in diagram ids and the report.
        val enriched = enrichView3ControlFlowWithFunctionMetrics(engineReq.projectRoot)

        logger.lifecycle(
            "STIG: analyzeComplexityAndFlow finished (component: {}, generated: {} file(s), enrichedDots: {}, sinkTotals: {})",
            res.componentName,
            res.generatedFiles.size,
            enriched.enrichedDotFiles,
            enriched.diagramTotals,
        )
        // Printed only when a sink report file is configured, because the path is null otherwise.
        enriched.sinkMetricsReportPath?.let { logger.lifecycle("STIG: sink totals report created: {}", it) }

        // Elapsed nanoseconds are cut to whole milliseconds and then printed as seconds. For
        // example, 1534 ms is logged as 1.534.
        val dtMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigAnalyzeComplexityAndFlow: done ({} s)", dtMs / 1000.0)
    }

    private companion object {
    /**
     * Fixes the key order of each diagram's totals and of the report's threshold blocks, and is
     * the set of metrics that get rated. Reordering it changes the JSON layout but not the overall
     * rating, which takes the worst metric.
     */
    private val METRIC_ORDER =
        listOf(
            "cognitiveComplexity",
            "branches",
            "statements",
            "parameters",
            "variables",
            "lines",
            "compositeComplexity",
            "recommendedTests",
        )

    /**
     * Matches a trimmed node line with a quoted id, a bracketed attribute list and a trailing
     * semicolon, e.g. "fFoo::bar" [label="x"]; gives id fFoo::bar and attributes label="x". The
     * greedy group runs to the last ]; lines with unquoted ids or no semicolon fall through to the
     * preamble.
     */
    private val DOT_NODE_REGEX = Regex("^\"([^\"]+)\"\\s*\\[(.*)]\\s*;\\s*$")

    /**
     * Matches a single quoted-id edge with optional attributes and a semicolon. A chained line
     * such as "a" -> "b" -> "c"; does not match and is kept as preamble text.
     */
    private val DOT_EDGE_REGEX =
        Regex("^\"([^\"]+)\"\\s*->\\s*\"([^\"]+)\"(?:\\s*\\[(.*)])?\\s*;\\s*$")

    /**
     * Captures a double-quoted label value that may contain backslash escapes. The word boundary
     * keeps xlabel from matching, and the required = keeps labeltooltip out.
     */
    private val DOT_LABEL_ATTR_REGEX = Regex("\\blabel\\s*=\\s*\"((?:\\\\.|[^\"])*)\"")

    /**
     * Matches a backslash followed by n or r in either case: the DOT escape written as two
     * characters, not a real line break.
     */
    private val DOT_LINE_BREAK_ESCAPE_REGEX = Regex("""(?i)\\(?:n|r)""")

        /**
         * Loose search pattern: identifier characters, an optional ::member, and then an optional
         * parameter list, a /arity suffix or whitespace. It is used only as the fallback in
         * extractFunctionToken.
         */
        private val FUNCTION_TOKEN_REGEX = Regex("""([A-Za-z0-9_$.]+(?:::[A-Za-z0-9_$<>]+)?(?:\([^)]*\)|\([^)]+\)|/\d+|\s*)?)""")

    /**
     * The same shape without the whitespace alternative. A candidate token is accepted only if it
     * matches this pattern in full.
     */
    private val FUNCTION_TOKEN_EXACT_REGEX = Regex("""[A-Za-z0-9_$.]+(?:::[A-Za-z0-9_$<>]+)?(?:\([^)]*\)|\([^)]+\)|/\d+)?""")

        /**
         * Matches a closing bracket with an optional semicolon at the end of a line. New
         * attributes are inserted at this point.
         */
        private val DOT_NODE_LINE_END_REGEX = Regex("""\]\s*;?\s*$""")

    }



    // Copies the processed analysis into the enriched directory, annotates every DOT file with
    // function metrics and descriptions, collects diagram entries for the view3 control-flow DOTs
    // (one for the whole graph and one per sink) and writes the sink metrics report.
    private fun enrichView3ControlFlowWithFunctionMetrics(projectRootPath: Path): EnrichmentResult {
        val sourceDir = analysisProcessedDir.orNull?.asFile
        val targetDir = enrichedAnalysisProcessedDir.orNull?.asFile
        val sinkReport = sinkMetricsReportFile.orNull?.asFile
        // Thresholds are normalised once here and shared by every diagram entry and by the
        // report's threshold block, so both show the same rounded values.
        val normalizedSinkWarningThresholds = normalizeThresholdMap(
            sinkMetricWarningThresholds.orNull ?: emptyMap(),
        )
        val normalizedSinkErrorThresholds = normalizeThresholdMap(
            sinkMetricErrorThresholds.orNull ?: emptyMap(),
        )
        val normalizedSinkTooHighThresholds = normalizeThresholdMap(
            sinkMetricTooHighThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentWarningThresholds = normalizeThresholdMap(
            componentMetricWarningThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentErrorThresholds = normalizeThresholdMap(
            componentMetricErrorThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentTooHighThresholds = normalizeThresholdMap(
            componentMetricTooHighThresholds.orNull ?: emptyMap(),
        )

        // Skipped when either directory is unset or the source is not an existing directory. The
        // report then still records the configured paths and thresholds, and the result reports
        // zero DOT files and zero diagrams.
        if (sourceDir == null || targetDir == null || !sourceDir.exists() || !sourceDir.isDirectory) {
            val fallbackMetrics = functionMetricsReportFile.orNull?.asFile
            writeSinkMetricsReport(
                reportFile = sinkReport,
                currentRootPath = projectRootPath,
                sourceProcessedRoot = sourceDir,
                enrichedProcessedRoot = targetDir,
                metricsInputFile = fallbackMetrics,
                sinkEntries = emptyList(),
                mediumWarningThresholds = normalizedSinkWarningThresholds,
                highErrorThresholds = normalizedSinkErrorThresholds,
                nonManageableTooHighThresholds = normalizedSinkTooHighThresholds,
                componentMediumWarningThresholds = normalizedComponentWarningThresholds,
                componentHighErrorThresholds = normalizedComponentErrorThresholds,
                componentNonManageableTooHighThresholds = normalizedComponentTooHighThresholds,
            )
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: DOT enrichment skipped; processed input directory missing",
            )
            return EnrichmentResult(0, 0, sinkReport?.absolutePath)
        }

        // Annotation happens in a fresh copy, so the processed input is never modified. A later
        // run decorates the original labels again instead of stacking a second metric line onto
        // already enriched ones.
        copyDirectoryRecursively(sourceDir, targetDir)

        val functionMetricsFile = functionMetricsReportFile.orNull?.asFile
        val functionDescriptionsFile = functionDescriptionsReportFile.orNull?.asFile
        // An unset path, a path that is not a file, or JSON that fails to parse each yields an
        // empty map instead of an error, and the run continues.
        val metricsByToken = if (functionMetricsFile != null && functionMetricsFile.isFile) {
            readFunctionMetrics(functionMetricsFile)
        } else {
            emptyMap()
        }
        val descriptionsByToken = if (functionDescriptionsFile != null && functionDescriptionsFile.isFile) {
            readFunctionDescriptions(functionDescriptionsFile)
        } else {
            emptyMap()
        }
        if (metricsByToken.isEmpty()) {
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: function metrics are empty or unavailable; DOT labels will not include numeric values",
            )
        }
        if (descriptionsByToken.isEmpty()) {
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: function descriptions are empty or unavailable; DOT labels will not include descriptions",
            )
        }
        // Built once for all files: metric-report URLs take precedence, and description-report
        // URLs fill in tokens that have none.
        val functionUrlByToken = buildFunctionUrlByToken(metricsByToken, descriptionsByToken)

        // Both lists are sorted by path. Every DOT file is annotated, but only files also found by
        // the view3 filter produce diagram entries.
        val allDots = findDotFiles(targetDir)
        val detailedDots = findView3DetailedControlFlowDots(targetDir)
        // Membership is tested by absolute path. Both lists walk the same root, so identical files
        // give identical strings.
        val detailedTargets = detailedDots.map { it.absolutePath }.toSet()
        val processedDots = mutableListOf<Map<String, Any?>>()

        allDots.forEach { dotFile ->
            val original = runCatching { dotFile.readText() }.getOrElse { "" }
            // Blank files, files without a line starting with "digraph ", and files with no
            // recognised node line are left as copied and yield no diagram entry.
            val graph = parseDotGraph(original) ?: return@forEach
            // Rewrites node lines and labels inside graph in place. The returned lookup maps node
            // ids to their matched metrics for the totals below.
            val nodeLookup = annotateNodesWithMetrics(
                graph = graph,
                metricsByFunctionToken = metricsByToken,
                descriptionsByFunctionToken = descriptionsByToken,
                functionUrlByToken = functionUrlByToken,
            )
            // Written back even when no node changed, so each parsed file is re-emitted in
            // preamble, nodes, edges order with a single closing brace.
            dotFile.writeText(renderDotGraph(graph))

            if (!detailedTargets.contains(dotFile.absolutePath)) {
                return@forEach
            }

            // The whole-graph entry keeps every parsed node, whether or not it matched a metric.
            val nodeIds = graph.nodes.map { it.id }.toSet()
            val dotPath = relativizeOrAbsolute(projectRootPath, dotFile.toPath())
            // The set is named after the DOT's parent folder; e.g. a folder Order Service becomes
            // Order_Service. A folder named AllConfiguredSinks, in any case, is shown as All sinks
            // and rated with the component thresholds.
            val setName = sanitizeFileStem(
                dotFile.parentFile?.name ?: "AllConfiguredSinks",
                "AllConfiguredSinks",
            )
            processedDots += buildDiagramEntry(
                nodeLookup = nodeLookup,
                keptNodeIds = nodeIds,
                sinkSlug = setName,
                sinkDisplayName = if (setName.equals("AllConfiguredSinks", ignoreCase = true)) "All sinks" else setName,
                relativeDotPath = dotPath,
                thresholdProfile = selectThresholdProfile(setName),
                sinkWarningThresholds = normalizedSinkWarningThresholds,
                sinkErrorThresholds = normalizedSinkErrorThresholds,
                sinkTooHighThresholds = normalizedSinkTooHighThresholds,
                componentWarningThresholds = normalizedComponentWarningThresholds,
                componentErrorThresholds = normalizedComponentErrorThresholds,
                componentTooHighThresholds = normalizedComponentTooHighThresholds,
            )

            // Sink tokens are the raw id remainders after the f prefix, taken from nodes whose
            // first label line starts with Sink: or Source/Sink:. The sorted set also drops
            // repeated tokens, so each one yields a single entry.
            val sinkTokens = graph.nodes.mapNotNull { node ->
                parseControlFlowEndpointNode(node)?.takeIf { it.isSink }?.functionToken
            }.toSortedSet()

            sinkTokens.forEach sinkToken@{ sinkToken ->
                val sinkNodeIds = sliceNodeIdsForSink(graph, sinkToken)
                if (sinkNodeIds.isEmpty()) {
                    return@sinkToken
                }
                // Example: a token com.x.Foo::bar becomes the slug com.x.Foo__bar, because every
                // character other than letters, digits, dot, underscore and dash is replaced by an
                // underscore.
                val sinkSlug = sanitizeFileStem(sinkToken, sinkToken)
                processedDots += buildDiagramEntry(
                    nodeLookup = nodeLookup,
                    keptNodeIds = sinkNodeIds,
                    sinkSlug = sinkSlug,
                    sinkDisplayName = sinkToken,
                    relativeDotPath = dotPath,
                    thresholdProfile = selectThresholdProfile(sinkSlug),
                    sinkWarningThresholds = normalizedSinkWarningThresholds,
                    sinkErrorThresholds = normalizedSinkErrorThresholds,
                    sinkTooHighThresholds = normalizedSinkTooHighThresholds,
                    componentWarningThresholds = normalizedComponentWarningThresholds,
                    componentErrorThresholds = normalizedComponentErrorThresholds,
                    componentTooHighThresholds = normalizedComponentTooHighThresholds,
                )
            }
        }

        // AllConfiguredSinks entries sort first. Then slugs sort case-insensitively, with a
        // case-sensitive tie-break so the order is stable; e.g. b, a, A sort to A, a, b.
        val orderedDiagrams = processedDots.sortedWith(
            compareBy<Map<String, Any?>> {
                if (isAllSinksSlug(it["sinkSlug"]?.toString().orEmpty())) 0 else 1
            }.thenBy { it["sinkSlug"]?.toString().orEmpty().lowercase() }
                .thenBy { it["sinkSlug"]?.toString().orEmpty() },
        )

        writeSinkMetricsReport(
            reportFile = sinkReport,
            currentRootPath = projectRootPath,
            sourceProcessedRoot = sourceDir,
            enrichedProcessedRoot = targetDir,
            metricsInputFile = functionMetricsFile,
            sinkEntries = orderedDiagrams,
            mediumWarningThresholds = normalizedSinkWarningThresholds,
            highErrorThresholds = normalizedSinkErrorThresholds,
            nonManageableTooHighThresholds = normalizedSinkTooHighThresholds,
            componentMediumWarningThresholds = normalizedComponentWarningThresholds,
            componentHighErrorThresholds = normalizedComponentErrorThresholds,
            componentNonManageableTooHighThresholds = normalizedComponentTooHighThresholds,
        )

        // enrichedDotFiles counts every DOT file found, including those that failed to parse and
        // were left unchanged.
        return EnrichmentResult(allDots.size, orderedDiagrams.size, sinkReport?.absolutePath)
    }



    /**
     * Sums the metrics of the kept nodes, then rates each metric against the tier maps of the
     * chosen profile. The worst rating is rolled up into an uncertainty class and a safety-measure
     * impact. The result is an insertion-ordered map, which JSON output writes key by key.
     */
    private fun buildDiagramEntry(
        nodeLookup: NodeMetricLookupResult,
        keptNodeIds: Set<String>,
        sinkSlug: String,
        sinkDisplayName: String?,
        relativeDotPath: String,
        thresholdProfile: ThresholdProfile,
        sinkWarningThresholds: Map<String, Double>,
        sinkErrorThresholds: Map<String, Double>,
        sinkTooHighThresholds: Map<String, Double>,
        componentWarningThresholds: Map<String, Double>,
        componentErrorThresholds: Map<String, Double>,
        componentTooHighThresholds: Map<String, Double>,
    ): Map<String, Any?> {
        // Nodes without a matched metric add nothing, so a diagram of mostly unmatched nodes can
        // rate Low; unmatchedNodeCount in the result exposes that.
        val totals = computeTotals(
            keptNodeIds = keptNodeIds,
            nodeLookup = nodeLookup
        )

        // The profile picks all three tiers together, so a sink diagram never mixes in component
        // thresholds.
        val mediumThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentWarningThresholds
            ThresholdProfile.SINK -> sinkWarningThresholds
        }
        val highManageableThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentErrorThresholds
            ThresholdProfile.SINK -> sinkErrorThresholds
        }
        val highNonManageableThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentTooHighThresholds
            ThresholdProfile.SINK -> sinkTooHighThresholds
        }

        // Integer totals are widened to Double, so one threshold map type and one classifier serve
        // every metric.
        val metricValues = linkedMapOf<String, Double>(
            "cognitiveComplexity" to totals.cognitiveComplexity.toDouble(),
            "branches" to totals.branches.toDouble(),
            "statements" to totals.statements.toDouble(),
            "parameters" to totals.parameters.toDouble(),
            "variables" to totals.variables.toDouble(),
            "lines" to totals.lines.toDouble(),
            "compositeComplexity" to totals.compositeComplexity,
            "recommendedTests" to totals.recommendedTests.toDouble()
        )

        val metricTotals = linkedMapOf<String, Map<String, Any?>>()
        METRIC_ORDER.forEach { metric ->
            val value = metricValues[metric] ?: 0.0
            val mediumThreshold = mediumThresholds[metric]
            val highThreshold = highManageableThresholds[metric]
            val nonManageableThreshold = highNonManageableThresholds[metric]

            val indication = classifyComplexityIndication(
                value = value,
                mediumThreshold = mediumThreshold,
                highThreshold = highThreshold,
                nonManageableThreshold = nonManageableThreshold,
            )
            // These flags use the same >= as classifyComplexityIndication, so a value equal to its
            // threshold counts as reached, and a missing threshold is never reached.
            val mediumReached = mediumThreshold != null && value >= mediumThreshold
            val highReached = highThreshold != null && value >= highThreshold
            val nonManageableReached = nonManageableThreshold != null && value >= nonManageableThreshold

            metricTotals[metric] = linkedMapOf<String, Any?>(
                "value" to toMetricValue(metric, value),
                "mediumThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "highThreshold" to highThreshold?.let { toThresholdValue(it) },
                "nonManageableThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "complexityIndication" to indication.label,
                "mediumReached" to mediumReached,
                "highReached" to highReached,
                "nonManageableReached" to nonManageableReached,
                // Aliases
                "highComplexityThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "notManageableThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "highComplexityReached" to mediumReached,
                "notManageableReached" to nonManageableReached,
                "tooHighThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "tooHighReached" to nonManageableReached,
                "warningThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "errorThreshold" to highThreshold?.let { toThresholdValue(it) },
                "warningReached" to mediumReached,
                "errorReached" to highReached
            )
        }

        // The worst per-metric rating decides the diagram. One metric at High acceptable makes the
        // class C2 and the impact required, even when every other metric is Low.
        val overallIndication = determineOverallComplexityIndication(metricTotals)
        val complexityRelatedUncertaintyClass = determineComplexityRelatedUncertaintyClass(overallIndication)
        val complexityRelatedUncertaintyRationale = determineComplexityRelatedUncertaintyRationale(complexityRelatedUncertaintyClass)
        val impactOnSafetyMeasures = determineImpactOnSafetyMeasures(overallIndication)
        val complexityRelatedUncertaintyText = formatComplexityRelatedUncertaintyText(
            uncertaintyClass = complexityRelatedUncertaintyClass,
            uncertaintyRationale = complexityRelatedUncertaintyRationale
        )

        // Only tokens of kept nodes are listed, without duplicates and sorted, so a per-sink entry
        // shows just the gaps inside its own slice.
        val unmatchedTokens = keptNodeIds
            .mapNotNull { nodeId -> nodeLookup.unmatchedTokensByNodeId[nodeId] }
            .filter { token -> token.isNotBlank() }
            .distinct()
            .sorted()

        // Both counts range over the kept nodes and split them by whether a metric matched, so
        // together they equal nodeCount.
        val matchedNodeCount = keptNodeIds.count { nodeId -> nodeLookup.metricsByNodeId[nodeId] != null }
        val unmatchedNodeCount = keptNodeIds.count { nodeId -> nodeLookup.metricsByNodeId[nodeId] == null }

        // The id joins the DOT path and the slug, e.g. view3/a.dot::AllConfiguredSinks. The
        // summary block repeats the five rating fields from the top level.
        return linkedMapOf<String, Any?>(
            "id" to "$relativeDotPath::$sinkSlug",
            "view" to "view3",
            "kind" to "control-detailed",
            "sinkSlug" to sinkSlug,
            "sinkDisplayName" to sinkDisplayName,
            "thresholdProfile" to thresholdProfile.id,
            "dotFile" to relativeDotPath,
            "nodeCount" to keptNodeIds.size,
            "matchedNodeCount" to matchedNodeCount,
            "unmatchedNodeCount" to unmatchedNodeCount,
            "unmatchedFunctions" to unmatchedTokens,
            "complexityRelatedUncertaintyClass" to complexityRelatedUncertaintyClass,
            "complexityRelatedUncertaintyRationale" to complexityRelatedUncertaintyRationale,
            "complexityRelatedUncertaintyText" to complexityRelatedUncertaintyText,
            "overallComplexityIndication" to overallIndication.label,
            "impactOnSafetyMeasures" to impactOnSafetyMeasures,
            "summary" to linkedMapOf<String, Any?>(
                "complexityRelatedUncertaintyClass" to complexityRelatedUncertaintyClass,
                "complexityRelatedUncertaintyRationale" to complexityRelatedUncertaintyRationale,
                "complexityRelatedUncertaintyText" to complexityRelatedUncertaintyText,
                "overallComplexityIndication" to overallIndication.label,
                "impactOnSafetyMeasures" to impactOnSafetyMeasures
            ),
            "totals" to metricTotals
        )
    }

    /**
     * Constant order matters: determineOverallComplexityIndication compares ordinals, so LOW must
     * stay first and HIGH_NON_MANAGEABLE last. Labels are written into the JSON and also matched
     * back from it.
     */
    private enum class ComplexityIndication(val label: String) {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH_MANAGEABLE("High acceptable"),
        HIGH_NON_MANAGEABLE("High non-acceptable"),
    }

    /**
     * The id is written into each diagram entry as thresholdProfile.
     */
    private enum class ThresholdProfile(val id: String) {
        SINK("sink"),
        COMPONENT("component")
    }



    /**
     * Integer metrics are summed directly. The composite sum is rounded to four places, e.g.
     * 1.23456 plus 2.0 gives 3.2346.
     */
    private fun computeTotals(
        keptNodeIds: Set<String>,
        nodeLookup: NodeMetricLookupResult,
    ): DiagramMetricTotals {
        var cognitive = 0
        var branches = 0
        var statements = 0
        var parameters = 0
        var variables = 0
        var lines = 0
        var composite = 0.0
        var recommendedTests = 0

        keptNodeIds.forEach { nodeId ->
            val metric = nodeLookup.metricsByNodeId[nodeId] ?: return@forEach
            cognitive += metric.cognitiveComplexity
            branches += metric.branches
            statements += metric.statements
            parameters += metric.parameters
            variables += metric.variables
            lines += metric.lines
            composite += metric.compositeComplexity
            recommendedTests += metric.recommendedTests
        }

        return DiagramMetricTotals(
            cognitiveComplexity = cognitive,
            branches = branches,
            statements = statements,
            parameters = parameters,
            variables = variables,
            lines = lines,
            compositeComplexity = roundTo(composite, 4),
            recommendedTests = recommendedTests,
        )
    }

    /**
     * Each node gets its metric, description and URL from the first candidate token that has one,
     * so the three can come from different candidates. Labelled node lines are then rewritten.
     * Nodes without a label keep their line unchanged but still get a lookup entry.
     */
    private fun annotateNodesWithMetrics(
        graph: ParsedDotGraph,
        metricsByFunctionToken: Map<String, FunctionMetric>,
        descriptionsByFunctionToken: Map<String, FunctionDescriptionEntry>,
        functionUrlByToken: Map<String, String>,
    ): NodeMetricLookupResult {
        val metricsByNodeId = linkedMapOf<String, FunctionMetric?>()
        val unmatchedTokensByNodeId = linkedMapOf<String, String>()
        var updatedNodeCount = 0

        graph.nodes.forEach { node ->
            // Try multiple candidates from label/id/shape-specific control-flow labels.
            val candidateTokens = extractFunctionTokenCandidates(node)
            // Without candidates the node is stored as null, so it counts as unmatched but adds no
            // name to unmatchedFunctions.
            if (candidateTokens.isEmpty()) {
                metricsByNodeId[node.id] = null
                return@forEach
            }
            val metric = candidateTokens.firstNotNullOfOrNull { token -> metricsByFunctionToken[token] }
            val resolvedDescription = candidateTokens
                .firstNotNullOfOrNull { token -> descriptionsByFunctionToken[token]?.description?.takeIf { it.isNotBlank() } }
                .orEmpty()
            val functionUrl = candidateTokens.firstNotNullOfOrNull { token -> functionUrlByToken[token] }.orEmpty()
            // The first candidate, which is the label's token when the label yields one, is the
            // name reported when no metric matches.
            val unmatchedToken = candidateTokens.firstOrNull().orEmpty()
            metricsByNodeId[node.id] = metric
            if (metric == null && unmatchedToken.isNotBlank()) {
                unmatchedTokensByNodeId[node.id] = unmatchedToken
            }

            var rewrittenLine = node.line

            val originalLabel = node.label
            if (originalLabel != null) {
                // With no metrics report at all, no metric line is added, so labels are not filled
                // with n/a. With a report but no match, the n/a line marks the gap; a match gives,
                // e.g., Co:3 Br:2 St:10 Pa:1 Va:2 Li:15 Cc:4.50.
                val metricLine = if (metricsByFunctionToken.isEmpty()) {
                    null
                } else if (metric != null) {
                    "Co:${metric.cognitiveComplexity} Br:${metric.branches} St:${metric.statements} " +
                        "Pa:${metric.parameters} Va:${metric.variables} Li:${metric.lines} Cc:${formatComposite(metric.compositeComplexity)}"
                } else {
                    "Co:n/a Br:n/a St:n/a Pa:n/a Va:n/a Li:n/a Cc:n/a"
                }
                val decoratedLabel = buildDecoratedLabel(
                    label = originalLabel,
                    metricLine = metricLine,
                    description = resolvedDescription,
                )
                // A null result means the label text would not change. Tooltips are still built
                // from the original label.
                if (decoratedLabel != null) {
                    rewrittenLine = replaceLabelInLine(rewrittenLine, decoratedLabel)
                    // node.label is updated so later endpoint parsing and slicing read the plain
                    // multi-line text. The original first line stays on top unless it looks like a
                    // metric or description line, so Source: and Sink: detection still works.
                    node.label = decoratedLabel.plainLabel
                }
                val tooltipTextBase = decoratedLabel?.plainLabel ?: originalLabel
                val tooltipText = buildNodeTooltip(
                    baseLabel = tooltipTextBase,
                    metricLine = metricLine,
                    description = resolvedDescription,
                    functionUrl = functionUrl,
                )
                // tooltip and labeltooltip get the same text. The word boundary in upsert's
                // pattern keeps the tooltip key from matching inside labeltooltip.
                if (tooltipText.isNotBlank()) {
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "tooltip", value = tooltipText)
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "labeltooltip", value = tooltipText)
                }
                if (functionUrl.isNotBlank()) {
                    // target=_blank accompanies the URL so that, in Graphviz output that supports
                    // links, the linked file opens in a new window.
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "URL", value = functionUrl)
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "target", value = "_blank")
                }

                // The line is replaced and counted only when it differs, so updatedNodeCount
                // counts real changes.
                if (rewrittenLine != node.line) {
                    node.line = rewrittenLine
                    updatedNodeCount++
                }
            }
        }

        return NodeMetricLookupResult(
            metricsByNodeId = metricsByNodeId,
            unmatchedTokensByNodeId = unmatchedTokensByNodeId,
            updatedNodeCount = updatedNodeCount,
        )
    }

    /**
     * Candidates are tried in order: first label line, then node id, then endpoint token. The
     * linked set drops repeats while keeping that order. The endpoint token is the raw id
     * remainder, not reduced, so for id fFoo::bar it is Foo::bar, while the first two give bar.
     */
    private fun extractFunctionTokenCandidates(node: ParsedDotNode): List<String> {
        val candidates = linkedSetOf<String>()

        val labelFirstLine = splitDotLabelLines(node.label.orEmpty()).firstOrNull()?.trim().orEmpty()
        extractFunctionToken(labelFirstLine).takeIf { it.isNotBlank() }?.let { candidates += it }

        extractFunctionTokenFromNodeId(node.id)?.takeIf { it.isNotBlank() }?.let { candidates += it }

        // Control-flow endpoint nodes can carry a structured function token.
        parseControlFlowEndpointNode(node)?.let { endpoint ->
            endpoint.functionToken?.let { candidates += it }
        }

        return candidates.toList()
    }

    /**
     * Strips the Endpoint:, Source: and Sink: prefixes, cuts at Action: or In:, and keeps the text
     * after the last :: and before the first (. Example: Sink: com.x.Foo::bar(Int) Action: save
     * gives bar. Report keys go through the same reduction, so functions with the same name in
     * different classes share one key.
     */
    private fun extractFunctionToken(text: String): String {
        val merged = text
            .trim()
        if (merged.isBlank()) return ""

        val cleaned = merged
            .substringAfter("Endpoint:", merged).trim()
            .let { it.substringAfter("Source:", it).trim() }
            .let { it.substringAfter("Sink:", it).trim() }
            .substringBefore("Action:").trim()
            .substringBefore("In:")
            .trim()
        if (cleaned.isBlank()) return ""

        val minimal = cleaned.substringAfterLast("::", cleaned).substringBefore("(").trim()
        if (minimal.matches(FUNCTION_TOKEN_EXACT_REGEX)) {
            return minimal
        }

        // Fallback: extract only a clean token from noisy endpoint labels.
        val fallback = FUNCTION_TOKEN_REGEX.find(cleaned)?.groupValues?.getOrNull(1).orEmpty()
        // A fallback that fails the exact pattern gives an empty string, which every caller treats
        // as no token.
        if (fallback.matches(FUNCTION_TOKEN_EXACT_REGEX)) return fallback
        return ""
    }

    /**
     * Ids starting with f are treated as control-flow ids and reduced like labels, so fFoo::bar
     * gives bar. Other ids are tried only when they contain :: or (, so a plain id such as n12
     * gives null.
     */
    private fun extractFunctionTokenFromNodeId(nodeId: String): String? {
        val trimmed = nodeId.trim()
        if (trimmed.isBlank()) return null

        if (trimmed.startsWith("f")) {
            return extractFunctionToken(trimmed.removePrefix("f"))
                .takeIf { it.isNotBlank() }
        }

        if (!trimmed.contains("::") && !trimmed.contains("(")) {
            return null
        }

        return extractFunctionToken(trimmed)
            .takeIf { it.isNotBlank() }
    }

    /**
     * Removes earlier metric and description lines, appends the new metric line and the
     * description, and returns null when the text is unchanged. With a description, the rendered
     * form is an HTML-like label: escaped lines, the description in a 6-point FONT, joined by
     * <BR/>. plainLabel keeps the newline-joined text.
     */
    private fun buildDecoratedLabel(label: String, metricLine: String?, description: String): LabelUpdate? {
        val existingParts = splitDotLabelLines(label)
        val parts = existingParts.filterNot { line ->
            looksLikeMetricsLabelLine(line) || looksLikeDescriptionLabelLine(line)
        }.toMutableList()
        if (!metricLine.isNullOrBlank()) {
            parts += metricLine
        }
        val normalizedDescription = description.trim()
        if (normalizedDescription.isNotBlank()) {
            parts += normalizedDescription
        }
        val updatedLabel = parts.joinToString("\n")
        // The comparison is against the raw label, which may still contain escaped line breaks.
        // Such a label is rewritten even when no line was added, since splitting turned its
        // escapes into real newlines.
        if (updatedLabel == label) return null

        if (normalizedDescription.isBlank()) {
            return LabelUpdate(plainLabel = updatedLabel, renderedLabel = updatedLabel, html = false)
        }

        val prefixLines = parts.dropLast(1)
        val htmlLines = buildList {
            prefixLines.forEach { add(escapeDotHtmlText(it)) }
            add("""<FONT POINT-SIZE="6">${escapeDotHtmlText(normalizedDescription)}</FONT>""")
        }
        return LabelUpdate(
            plainLabel = updatedLabel,
            renderedLabel = htmlLines.joinToString("<BR/>"),
            html = true,
        )
    }

    /**
     * Lines starting with these prefixes are taken as earlier metric lines and removed, so
     * decorating a label again replaces its metric line instead of adding a second one.
     */
    private fun looksLikeMetricsLabelLine(part: String): Boolean {
        val normalized = part.trimStart()
        return normalized.startsWith("M ") ||
            normalized.startsWith("C:") ||
            normalized.startsWith("Co:") ||
            normalized.startsWith("Br:") ||
            normalized.startsWith("St:") ||
            normalized.startsWith("Pa:") ||
            normalized.startsWith("Va:") ||
            normalized.startsWith("Li:") ||
            normalized.startsWith("Cc:")
    }

    /**
     * Detects description lines left over from an earlier HTML rendering by their FONT tag or
     * POINT-SIZE text.
     */
    private fun looksLikeDescriptionLabelLine(part: String): Boolean {
        val normalized = part.trim()
        if (normalized.isBlank()) return false
        if (normalized.startsWith("<FONT", ignoreCase = true)) return true
        return normalized.contains("POINT-SIZE", ignoreCase = true)
    }

    /**
     * Finds the first label=" and its closing quote through findClosingQuote, then replaces the
     * whole attribute. HTML labels are written as <...> without quotes; plain labels are escaped
     * again. A line without a quoted label, or with an unterminated one, is returned unchanged.
     */
    private fun replaceLabelInLine(line: String, labelUpdate: LabelUpdate): String {
        val marker = "label=\""
        val start = line.indexOf(marker)
        if (start < 0) return line
        val valueEnd = findClosingQuote(line, start + marker.length)
        if (valueEnd <= start) return line

        val replacement = if (labelUpdate.html) {
            "label=<${labelUpdate.renderedLabel}>"
        } else {
            val escapedLabel = escapeDotLabel(labelUpdate.renderedLabel)
            "label=\"$escapedLabel\""
        }
        return line.substring(0, start) + replacement + line.substring(valueEnd + 1)
    }

    /**
     * Escaped line breaks are first turned into real newlines. Otherwise the backslash step would
     * double them: a\nb written with a literal backslash-n would come out as a\\nb and render a
     * visible backslash.
     */
    private fun escapeDotLabel(value: String): String {
        return normalizeDotLineBreakEscapes(value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
    }

    /**
     * Only &, < and > are escaped. & is replaced first so the entities added for < and > are not
     * escaped a second time.
     */
    private fun escapeDotHtmlText(raw: String): String {
        return raw
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }



    /**
     * Lines appear in a fixed order: name, metric line, description, URL. Blank parts are omitted,
     * so with nothing to show the result is empty and no tooltip is added.
     */
    private fun buildNodeTooltip(baseLabel: String, metricLine: String?, description: String, functionUrl: String): String {
        val lines = mutableListOf<String>()
        val nameLine = splitDotLabelLines(baseLabel).firstOrNull().orEmpty().trim().let { normalizeTooltipNameLine(it) }
        if (nameLine.isNotBlank()) {
            lines.add(nameLine)
        }
        if (metricLine != null && metricLine.trim().isNotBlank()) {
            lines.add(metricLine.trim())
        }
        if (description.trim().isNotBlank()) {
            lines.add(description.trim())
        }
        if (functionUrl.trim().isNotBlank()) {
            lines.add(functionUrl.trim())
        }
        return lines.joinToString(separator = "\n")
    }

    /**
     * Example: Sink: bar gives bar. A line holding only Sink: would be left empty, so it falls
     * back to the raw text.
     */
    private fun normalizeTooltipNameLine(raw: String): String {
        var left = raw.trim()
        if (left.isBlank()) {
            return ""
        }
        left = left.removePrefix("Endpoint:").trim()
        left = left.removePrefix("Source/Sink:").trim()
        left = left.removePrefix("Source:").trim()
        left = left.removePrefix("Sink:").trim()
        return if (left.isBlank()) raw.trim() else left
    }

    // Replaces the attribute if present, otherwise appends it before the closing bracket of the node line.
    private fun upsertDotNodeAttribute(nodeLine: String, key: String, value: String): String {
        // A blank value leaves the line as it is, so an existing attribute is never cleared to an
        // empty string.
        if (value.isBlank()) {
            return nodeLine
        }
        // Line breaks in any form become the two-character \n escape. This keeps the node on one
        // line, which the line-based parser needs in order to read the file again.
        val escapedValue = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\n", "\\n")
        val replacement = "$key=\"$escapedValue\""
        // The alternatives cover quoted, HTML-like and bare values. Every match of the key on the
        // line is replaced.
        val attrRegex = Regex("""\b${Regex.escape(key)}\s*=\s*(\"(?:\\.|[^\"])*\"|<[^>]*>|[^,\]]+)""")
        if (attrRegex.containsMatchIn(nodeLine)) {
            // escapeReplacement keeps any $ or backslash in the value literal instead of treating
            // it as a group reference.
            return attrRegex.replace(nodeLine, Regex.escapeReplacement(replacement))
        }
        if (DOT_NODE_LINE_END_REGEX.containsMatchIn(nodeLine)) {
            // Example: "fbar" [label="x"]; becomes "fbar" [label="x",tooltip="..."];. A line
            // without a closing bracket is returned unchanged, so the attribute is not added.
            return DOT_NODE_LINE_END_REGEX.replace(nodeLine, ",${Regex.escapeReplacement(replacement)}];")
        }
        return nodeLine
    }

    // A quote counts as closing only when preceded by an even number of backslashes.
    private fun findClosingQuote(text: String, startIdx: Int): Int {
        // For label="a\"b" the quote after one backslash is skipped and the final quote is
        // returned. Two backslashes before a quote are an escaped backslash, so that quote closes
        // the value.
        for (idx in startIdx until text.length) {
            if (text[idx] != '"') {
                continue
            }
            var slashCount = 0
            var check = idx - 1
            while (check >= 0 && text[check] == '\\') {
                slashCount++
                check--
            }
            if (slashCount % 2 == 0) {
                return idx
            }
        }
        return -1
    }

    /**
     * Sorting by the separator-independent path makes files process in the same order on different
     * systems. A missing root yields an empty list.
     */
    private fun findDotFiles(root: File): List<File> {
        if (!root.exists() || !root.isDirectory) {
            return emptyList()
        }
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "dot" }
            .sortedBy { it.invariantSeparatorsPath }
            .toList()
    }

    /**
     * A file qualifies when view3 appears anywhere in its path, in any case, whether in a folder
     * name or in the file name.
     */
    private fun findView3DetailedControlFlowDots(root: File): List<File> {
        if (!root.exists() || !root.isDirectory) {
            return emptyList()
        }
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "dot" }
            .filter { it.invariantSeparatorsPath.contains("view3", ignoreCase = true) }
            .sortedBy { it.invariantSeparatorsPath }
            .toList()
    }

    // Keeps the nodes that lead to a matching sink or to a source, restricted to those reachable from graph roots.
    private fun sliceNodeIdsForSink(graph: ParsedDotGraph, sinkToken: String): Set<String> {
        if (sinkToken.isBlank()) {
            return emptySet()
        }
        // Sink nodes are matched on the exact raw token, which is why the caller passes the token
        // and not the slug.
        val sinkNodeIds = graph.nodes
            .filter { nodeMatchesSinkToken(it, sinkToken) }
            .map(ParsedDotNode::id)
            .toSet()
        if (sinkNodeIds.isEmpty()) {
            return emptySet()
        }
        val forward = buildAdjacency(graph.edges, reverse = false)
        val reverse = buildAdjacency(graph.edges, reverse = true)
        // In-degree counts every edge, including edges to ids that have no node line. Root ids,
        // however, are taken from declared nodes only.
        val indegree = mutableMapOf<String, Int>().apply {
            graph.nodes.forEach { put(it.id, 0) }
            graph.edges.forEach { edge -> put(edge.to, (this[edge.to] ?: 0) + 1) }
        }
        val rootNodeIds = graph.nodes
            .map(ParsedDotNode::id)
            .filter { (indegree[it] ?: 0) == 0 }
            .toSet()
        val sourceNodeIds = graph.nodes
            .filter { parseControlFlowEndpointNode(it)?.isSource == true }
            .map(ParsedDotNode::id)
            .toSet()
        // Reverse reachability includes the start nodes, so every sink and source node is itself
        // in the ancestor set.
        val ancestorNodeIds = collectReachableNodeIds(reverse, sinkNodeIds) +
            collectReachableNodeIds(reverse, sourceNodeIds)
        if (ancestorNodeIds.isEmpty()) {
            return emptySet()
        }
        // When every node has an incoming edge, there are no roots, and the ancestor set is used
        // as it is.
        val fromEntry = if (rootNodeIds.isEmpty()) {
            ancestorNodeIds
        } else {
            collectReachableNodeIds(forward, rootNodeIds)
        }
        val retained = ancestorNodeIds.intersect(fromEntry)
        // Example: with edges A->B, B->S1 and C->S2, sinks S1 and S2, and no sources, the slice
        // for S1 is {S1, B, A}. When nothing in the ancestor set is reachable from a root, the
        // ancestors are returned unfiltered.
        return if (retained.isEmpty()) ancestorNodeIds else retained
    }

    private fun nodeMatchesSinkToken(node: ParsedDotNode, sinkToken: String): Boolean {
        if (sinkToken.isBlank()) {
            return false
        }
        val endpoint = parseControlFlowEndpointNode(node) ?: return false
        // Exact match on the sink endpoint's function token.
        return endpoint.isSink && endpoint.functionToken == sinkToken
    }

    /**
     * The component tiers apply only to the AllConfiguredSinks slug, in any case. Every other
     * slug, including folder-named sets, uses the sink tiers.
     */
    private fun selectThresholdProfile(sinkSlug: String): ThresholdProfile {
        return if (isAllSinksSlug(sinkSlug)) {
            ThresholdProfile.COMPONENT
        } else {
            ThresholdProfile.SINK
        }
    }

    private fun isAllSinksSlug(sinkSlug: String): Boolean {
        return sinkSlug.equals("AllConfiguredSinks", ignoreCase = true)
    }

    /**
     * An edge listed twice adds its target twice, and the traversal's visited set absorbs that.
     * Nodes without outgoing edges get no key.
     */
    private fun buildAdjacency(edges: List<ParsedDotEdge>, reverse: Boolean): Map<String, List<String>> {
        val targets = mutableMapOf<String, MutableList<String>>()
        for (edge in edges) {
            val source = if (reverse) edge.to else edge.from
            val target = if (reverse) edge.from else edge.to
            targets.getOrPut(source) { mutableListOf() }.add(target)
        }
        return targets
    }

    // Breadth-first traversal from the start nodes.
    private fun collectReachableNodeIds(
        adjacency: Map<String, List<String>>,
        startIds: Set<String>
    ): Set<String> {
        if (startIds.isEmpty()) {
            return emptySet()
        }
        // A node can be queued more than once; the visited check on removal skips later pops. The
        // linked set records nodes in breadth-first order.
        val visited = linkedSetOf<String>()
        val queue = ArrayDeque<String>()
        startIds.forEach { queue.add(it) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (!visited.add(current)) {
                continue
            }
            val next = adjacency[current] ?: emptyList()
            for (nextId in next) {
                if (nextId !in visited) {
                    queue.add(nextId)
                }
            }
        }
        return visited
    }



    /**
     * Each trimmed line is read as an edge, a node or preamble text; multi-line statements are not
     * joined. Labels keep their escapes, except \" which becomes a plain quote. Returns null for
     * blank text, for text without a line starting with "digraph " (so a strict digraph header
     * does not qualify), or for text without nodes.
     */
    private fun parseDotGraph(dotText: String): ParsedDotGraph? {
        if (dotText.isBlank()) {
            return null
        }
        val preambleLines = mutableListOf<String>()
        val nodes = mutableListOf<ParsedDotNode>()
        val edges = mutableListOf<ParsedDotEdge>()

        dotText.lineSequence().forEach { line ->
            val trimmed = line.trim()
            // Blank lines go to the preamble, so after rendering, spacing that sat between nodes
            // moves above them.
            if (trimmed.isBlank()) {
                preambleLines.add(line)
                return@forEach
            }
            val edgeMatch = DOT_EDGE_REGEX.matchEntire(trimmed)
            if (edgeMatch != null) {
                edges.add(
                    ParsedDotEdge(
                        from = edgeMatch.groupValues[1],
                        to = edgeMatch.groupValues[2],
                        line = line,
                    )
                )
                return@forEach
            }
            val nodeMatch = DOT_NODE_REGEX.matchEntire(trimmed)
            if (nodeMatch != null) {
                val attrs = nodeMatch.groupValues.getOrNull(2).orEmpty()
                val labelMatch = DOT_LABEL_ATTR_REGEX.find(attrs)
                // Only escaped quotes are resolved here. Escaped line breaks stay in the label and
                // are handled by splitDotLabelLines.
                val label = labelMatch?.groupValues?.getOrNull(1)?.replace("\\\"", "\"")
                nodes.add(
                    ParsedDotNode(
                        id = nodeMatch.groupValues[1],
                        line = line,
                        label = label,
                    )
                )
                return@forEach
            }
            preambleLines.add(line)
        }
        // Bare "}" lines that close subgraphs stay in the preamble. Only the last one, the graph's
        // own closing brace, is dropped, because renderDotGraph writes it at the end.
        val graphClosingBrace = preambleLines.indexOfLast { it.trim() == "}" }
        if (graphClosingBrace >= 0) {
            preambleLines.removeAt(graphClosingBrace)
        }

        // The header check runs on the preamble, which holds every line that is not a node or an
        // edge.
        val hasDigraphHeader = preambleLines.any { it.trimStart().startsWith("digraph ") }
        if (!hasDigraphHeader || nodes.isEmpty()) {
            return null
        }
        return ParsedDotGraph(
            preambleLines = preambleLines,
            nodes = nodes,
            edges = edges,
        )
    }

    /**
     * Output order is preamble, then all nodes, then all edges, so any original interleaving is
     * lost. The parser drops only the graph's closing "}" line, and it is written here.
     */
    private fun renderDotGraph(graph: ParsedDotGraph): String {
        val builder = StringBuilder()
        graph.preambleLines.forEach { line ->
            builder.append(line)
            builder.append('\n')
        }
        graph.nodes.forEach { node ->
            builder.append(node.line)
            builder.append('\n')
        }
        graph.edges.forEach { edge ->
            builder.append(edge.line)
            builder.append('\n')
        }
        // This brace stands in for the one removed from the preamble, so a parsed file ends with
        // exactly one graph-closing brace.
        builder.append("}")
        builder.append('\n')
        return builder.toString()
    }

    /**
     * Example: fFoo::bar gives Foo::bar, and a bare f gives null. The rest is returned without the
     * :: and ( reduction applied to report keys.
     */
    private fun functionTokenFromControlFlowNodeId(nodeId: String): String? {
        val trimmed = nodeId.trim()
        if (!trimmed.startsWith("f")) {
            return null
        }
        val candidate = trimmed.removePrefix("f").trim()
        return candidate.ifBlank { null }
    }

    /**
     * An endpoint needs a first label line starting with Source:, Sink: or Source/Sink: and an id
     * starting with f. Source/Sink: sets both flags, so such a node is both a slicing source and a
     * sink.
     */
    private fun parseControlFlowEndpointNode(node: ParsedDotNode): ControlFlowEndpointNode? {
        val labelText = node.label ?: ""
        val firstLine = splitDotLabelLines(labelText).firstOrNull().orEmpty().trim()
        if (firstLine.isBlank()) {
            return null
        }
        val hasSourceLabel = firstLine.startsWith("Source:") || firstLine.startsWith("Source/Sink:")
        val hasSinkLabel = firstLine.startsWith("Sink:") || firstLine.startsWith("Source/Sink:")
        if (!hasSourceLabel && !hasSinkLabel) {
            return null
        }
        val token = functionTokenFromControlFlowNodeId(node.id) ?: return null
        return ControlFlowEndpointNode(
            functionToken = token,
            isSource = hasSourceLabel,
            isSink = hasSinkLabel,
        )
    }

    private fun readFunctionMetrics(reportFile: File): Map<String, FunctionMetric> {
        val root = runCatching { JsonSlurper().parse(reportFile) as? Map<*, *> }.getOrNull() ?: return emptyMap()
        val functions = root["functions"] as? List<*> ?: return emptyMap()
        val byToken = LinkedHashMap<String, FunctionMetric>()
        functions.forEach { value ->
            val row = value as? Map<*, *> ?: return@forEach
            val functionName = row["function"]?.toString()?.trim().orEmpty()
            if (functionName.isBlank()) {
                return@forEach
            }
            val token = extractFunctionToken(functionName)
            if (token.isBlank()) {
                return@forEach
            }
            val metrics = row["metrics"] as? Map<*, *> ?: emptyMap<Any, Any?>()
            val composite = metrics["compositeComplexity"] as? Map<*, *> ?: emptyMap<Any, Any?>()
            val candidate = FunctionMetric(
                cognitiveComplexity = parseInt(metrics["cognitiveComplexity"]) ?: 0,
                branches = parseInt(metrics["branches"]) ?: 0,
                statements = parseInt(metrics["statements"]) ?: 0,
                parameters = parseInt(metrics["parameters"]) ?: 0,
                variables = parseInt(metrics["variables"]) ?: 0,
                lines = parseInt(metrics["lines"]) ?: 0,
                compositeComplexity = parseDouble(composite["score"]) ?: 0.0,
                recommendedTests = parseInt(composite["recommendedTests"]) ?: 0,
                fileUrl = row["fileUrl"]?.toString()?.trim().orEmpty(),
            )
            // When several functions reduce to the same token, the highest score is kept. On equal
            // scores the later row wins because of >=.
            val previous = byToken[token]
            if (previous == null) {
                byToken[token] = candidate
            } else if (candidate.compositeComplexity >= previous.compositeComplexity) {
                byToken[token] = candidate
            }
        }
        return byToken
    }

    /**
     * Rows with neither a description nor a URL are skipped. For a repeated token, the first
     * non-blank description and the first non-blank URL are kept separately: a row with URL u1 and
     * no description, followed by one with description d2 and URL u2, gives d2 with u1.
     */
    private fun readFunctionDescriptions(reportFile: File): Map<String, FunctionDescriptionEntry> {
        val root = runCatching { JsonSlurper().parse(reportFile) as? Map<*, *> }.getOrNull() ?: return emptyMap()
        val functions = root["functions"] as? List<*> ?: return emptyMap()
        val byToken = LinkedHashMap<String, FunctionDescriptionEntry>()

        functions.forEach { value ->
            val row = value as? Map<*, *> ?: return@forEach
            val functionName = row["function"]?.toString()?.trim().orEmpty()
            if (functionName.isBlank()) {
                return@forEach
            }
            val token = extractFunctionToken(functionName)
            if (token.isBlank()) {
                return@forEach
            }
            val description = row["description"]?.toString()?.trim().orEmpty()
            val fileUrl = row["fileUrl"]?.toString()?.trim().orEmpty()
            if (description.isBlank() && fileUrl.isBlank()) {
                return@forEach
            }
            val previous = byToken[token]
            val mergedDescription = previous?.description?.takeIf { it.isNotBlank() } ?: description
            val mergedFileUrl = previous?.fileUrl?.takeIf { it.isNotBlank() } ?: fileUrl
            byToken[token] = FunctionDescriptionEntry(
                description = mergedDescription,
                fileUrl = mergedFileUrl,
            )
        }

        return byToken
    }

    /**
     * Metric-report URLs are entered first. A description-report URL is used only for tokens that
     * still have no URL.
     */
    private fun buildFunctionUrlByToken(
        metricsByFunctionToken: Map<String, FunctionMetric>,
        descriptionsByFunctionToken: Map<String, FunctionDescriptionEntry>,
    ): Map<String, String> {
        val byToken = mutableMapOf<String, String>()
        metricsByFunctionToken.forEach { (token, metric) ->
            val url = metric.fileUrl.trim()
            if (token.isNotBlank() && url.isNotBlank()) {
                byToken[token] = url
            }
        }
        descriptionsByFunctionToken.forEach { (token, entry) ->
            if (byToken[token].isNullOrBlank()) {
                val url = entry.fileUrl.trim()
                if (token.isNotBlank() && url.isNotBlank()) {
                    byToken[token] = url
                }
            }
        }
        return byToken
    }

    /**
     * Does nothing when no report file is configured. Otherwise it creates the parent directory
     * and replaces any earlier report.
     */
    private fun writeSinkMetricsReport(
        reportFile: File?,
        currentRootPath: Path,
        sourceProcessedRoot: File?,
        enrichedProcessedRoot: File?,
        metricsInputFile: File?,
        sinkEntries: List<Map<String, Any?>>,
        mediumWarningThresholds: Map<String, Double>,
        highErrorThresholds: Map<String, Double>,
        nonManageableTooHighThresholds: Map<String, Double>,
        componentMediumWarningThresholds: Map<String, Double>,
        componentHighErrorThresholds: Map<String, Double>,
        componentNonManageableTooHighThresholds: Map<String, Double>,
    ) {
        val targetFile = reportFile ?: return
        targetFile.parentFile?.mkdirs()

        // Insertion-ordered maps keep the JSON keys in METRIC_ORDER; metrics absent from
        // that list are left out.
        val sinkRatingThresholds = linkedMapOf<String, Any?>()
        for (metricId in METRIC_ORDER) {
            sinkRatingThresholds[metricId] = linkedMapOf(
                "medium" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "high" to highErrorThresholds[metricId]?.let { toThresholdValue(it) },
                "nonManageable" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "highComplexity" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "notManageable" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "tooHigh" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "warning" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "error" to highErrorThresholds[metricId]?.let { toThresholdValue(it) },
            )
        }

        val componentRatingThresholds = linkedMapOf<String, Any?>()
        for (metricId in METRIC_ORDER) {
            componentRatingThresholds[metricId] = linkedMapOf(
                "medium" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "high" to componentHighErrorThresholds[metricId]?.let { toThresholdValue(it) },
                "nonManageable" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "highComplexity" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "notManageable" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "tooHigh" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "warning" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "error" to componentHighErrorThresholds[metricId]?.let { toThresholdValue(it) },
            )
        }

        // Paths are written relative to the project root with forward slashes, or absolute when
        // outside it. Unset paths and thresholds appear as JSON null.
        val report = linkedMapOf<String, Any?>(
            "schemaVersion" to 2,
            "generatedAtUtc" to Instant.now().toString(),
            "source" to linkedMapOf(
                "processedDir" to sourceProcessedRoot?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
                "enrichedProcessedDir" to enrichedProcessedRoot?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
                "functionMetricsFile" to metricsInputFile?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
            ),
            "thresholds" to linkedMapOf(
                "sink" to sinkRatingThresholds,
                "component" to componentRatingThresholds,
            ),
            "diagrams" to sinkEntries,
        )

        // prettyPrint only reformats the compact JSON. writeText overwrites the file using UTF-8.
        val payload = JsonOutput.prettyPrint(JsonOutput.toJson(report))
        targetFile.writeText(payload)
    }



    /**
     * Deleting the target first removes files left from earlier runs. The walk visits sourceDir
     * itself first, with an empty relative path, which creates targetDir.
     */
    private fun copyDirectoryRecursively(sourceDir: File, targetDir: File) {
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }

        sourceDir.walkTopDown().forEach { source ->
            val relative = sourceDir.toPath().relativize(source.toPath())
            val target = targetDir.toPath().resolve(relative).toFile()
            if (source.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                source.copyTo(target, overwrite = true)
            }
        }
    }

    /**
     * Keys are trimmed, and blank keys or NaN and infinite values are dropped. Values are rounded
     * with kotlin.math.round, which rounds halves to even: 249.6 becomes 250.0 and 20.5 becomes
     * 20.0.
     */
    private fun normalizeThresholdMap(raw: Map<String, Double>): Map<String, Double> {
        val normalized = linkedMapOf<String, Double>()
        raw.forEach { (metricRaw, valueRaw) ->
            val metric = metricRaw.trim()
            if (metric.isBlank() || !valueRaw.isFinite()) {
                return@forEach
            }
            normalized[metric] = kotlin.math.round(valueRaw)
        }
        return normalized
    }

    /**
     * Empty tokens between commas are ignored. Each token needs a key before = and a value after
     * it, so =5, lines= and lines=abc all throw when the option is applied. A repeated key keeps
     * its last value.
     */
    private fun parseThresholdMap(raw: String): Map<String, Double> {
        if (raw.isBlank()) {
            return emptyMap()
        }

        val parsed = linkedMapOf<String, Double>()
        raw.split(',').forEach { token ->
            val pair = token.trim()
            if (pair.isBlank()) {
                return@forEach
            }
            val separatorIdx = pair.indexOf('=')
            require(separatorIdx > 0 && separatorIdx < pair.length - 1) {
                "Invalid threshold token '$pair' (expected key=value)"
            }
            val key = pair.substring(0, separatorIdx).trim()
            val value = pair.substring(separatorIdx + 1).trim().toDoubleOrNull()
                ?: throw IllegalArgumentException("Invalid threshold value in '$pair'")
            parsed[key] = value
        }
        return parsed
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, e.g.
     * 3.14159 becomes 3.14.
     */
    private fun formatComposite(value: Double): String = "%.2f".format(Locale.ROOT, round(value, 2))

    /**
     * Whole values become Int, e.g. 12.0 lines is written as 12. compositeComplexity stays a
     * Double rounded to four places, so 12.0 is written as 12.0.
     */
    private fun toMetricValue(metric: String, value: Double): Any {
        return if (metric == "compositeComplexity") {
            round(value, 4)
        } else if (abs(value - value.toLong()) < 1e-6) {
            value.toLong().toInt()
        } else {
            round(value, 4)
        }
    }

    /**
     * Rounds halves to even before truncating to Int, so 2.5 is written as 2 and 3.5 as 4.
     */
    private fun toThresholdValue(value: Double): Int = kotlin.math.round(value).toInt()

    /**
     * Example with medium 20, high 100 and no non-manageable tier: 19 is Low, 20 is Medium, 100
     * and above are High acceptable. Without a medium tier, every value is Low.
     */
    private fun classifyComplexityIndication(
        value: Double,
        mediumThreshold: Double?,
        highThreshold: Double?,
        nonManageableThreshold: Double?,
    ): ComplexityIndication {
        if (mediumThreshold == null || value < mediumThreshold) {
            return ComplexityIndication.LOW
        }
        if (highThreshold == null || value < highThreshold) {
            return ComplexityIndication.MEDIUM
        }
        return if (nonManageableThreshold == null || value < nonManageableThreshold) {
            ComplexityIndication.HIGH_MANAGEABLE
        } else {
            ComplexityIndication.HIGH_NON_MANAGEABLE
        }
    }

    /**
     * The per-metric rating is recovered from its label string and the highest ordinal wins. A
     * block with a missing or unknown label counts as Low.
     */
    private fun determineOverallComplexityIndication(
        metricTotals: Map<String, Any?>,
    ): ComplexityIndication {
        var overall = ComplexityIndication.LOW
        METRIC_ORDER.forEach { metric ->
            val block = metricTotals[metric] as? Map<*, *> ?: return@forEach
            val indication = when (block["complexityIndication"]?.toString()?.trim().orEmpty()) {
                ComplexityIndication.HIGH_NON_MANAGEABLE.label -> ComplexityIndication.HIGH_NON_MANAGEABLE
                ComplexityIndication.HIGH_MANAGEABLE.label -> ComplexityIndication.HIGH_MANAGEABLE
                ComplexityIndication.MEDIUM.label -> ComplexityIndication.MEDIUM
                else -> ComplexityIndication.LOW
            }
            if (indication.ordinal > overall.ordinal) {
                overall = indication
            }
        }
        return overall
    }

    /**
     * Low and Medium share C1, so only the two High ratings change the class.
     */
    private fun determineComplexityRelatedUncertaintyClass(
        indication: ComplexityIndication,
    ): String {
        return when (indication) {
            ComplexityIndication.LOW,
            ComplexityIndication.MEDIUM,
            -> "C1"

            ComplexityIndication.HIGH_MANAGEABLE -> "C2"
            ComplexityIndication.HIGH_NON_MANAGEABLE -> "C3"
        }
    }

    /**
     * Keyed by the class string. Any value other than C2 or C3 gets the C1 rationale.
     */
    private fun determineComplexityRelatedUncertaintyRationale(
        uncertaintyClass: String,
    ): String {
        return when (uncertaintyClass) {
            "C3" -> "at least one complexity measure is high non-acceptable"
            "C2" -> "at least one complexity measure is above medium, but all are up to high acceptable"
            else -> "none of the complexity measures indicate high, meaning all are up to medium"
        }
    }

    private fun formatComplexityRelatedUncertaintyText(
        uncertaintyClass: String,
        uncertaintyRationale: String,
    ): String = "$uncertaintyClass - $uncertaintyRationale"

    /**
     * Both High ratings map to required, so C2 and C3 differ in class but not in impact.
     */
    private fun determineImpactOnSafetyMeasures(
        indication: ComplexityIndication,
    ): String {
        return when (indication) {
            ComplexityIndication.LOW -> "optional"
            ComplexityIndication.MEDIUM -> "recommended"
            ComplexityIndication.HIGH_MANAGEABLE,
            ComplexityIndication.HIGH_NON_MANAGEABLE,
            -> "required"
        }
    }

    /**
     * Non-finite input becomes 0.0. Otherwise it scales, rounds half to even and scales back, e.g.
     * round(3.14159, 2) gives 3.14.
     */
    private fun round(value: Double, digits: Int): Double {
        if (!value.isFinite()) {
            return 0.0
        }
        val factor = 10.0.pow(digits)
        return kotlin.math.round(value * factor) / factor
    }

    /**
     * Numbers are truncated by toInt. A string must be a whole number, so "12" gives 12 and "12.5"
     * gives null.
     */
    private fun parseInt(value: Any?): Int? =
        when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

    private fun parseDouble(value: Any?): Double? =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

    /**
     * Example: a label holding Sink: bar, an escaped \n, and Co:1 splits into Sink: bar and Co:1.
     * Lines are trimmed and empty lines removed.
     */
    private fun splitDotLabelLines(label: String): List<String> {
        if (label.isBlank()) {
            return emptyList()
        }
        return normalizeDotLineBreakEscapes(label)
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun normalizeDotLineBreakEscapes(value: String): String {
        if (value.isEmpty()) {
            return value
        }
        return value
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(DOT_LINE_BREAK_ESCAPE_REGEX, "\n")
    }

    /**
     * Example: :: becomes __, which trims to nothing, so the fallback is returned. The result only
     * contains letters, digits, dot, underscore and dash.
     */
    private fun sanitizeFileStem(raw: String, fallback: String): String {
        val candidate = raw.trim().ifBlank { fallback }
        val cleaned = candidate
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
        return cleaned.ifBlank { fallback }
    }

    /**
     * Both paths are made absolute and normalised before the prefix test, so a dot segment in
     * either one does not make a path inside the root look outside it.
     */
    private fun relativizeOrAbsolute(rootDir: Path, path: Path): String {
        val normalizedPath = path.toAbsolutePath().normalize()
        val normalizedRoot = rootDir.toAbsolutePath().normalize()
        return if (normalizedPath.startsWith(normalizedRoot)) {
            normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/')
        } else {
            normalizedPath.toString().replace('\\', '/')
        }
    }

    /**
     * The provider delays project.file until the value is read. The path resolves against the
     * project directory.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    /**
     * line and label are mutable so annotation can rewrite the node in place and renderDotGraph
     * writes the new line.
     */
    private data class ParsedDotNode(
        val id: String,
        var line: String,
        var label: String?
    )

    /**
     * plainLabel is newline text, used for node.label and tooltips. renderedLabel is what goes
     * into the DOT line, and html picks the <...> form over the quoted one.
     */
    private data class LabelUpdate(
        val plainLabel: String,
        val renderedLabel: String,
        val html: Boolean
    )

    /**
     * fileUrl is an empty string, not null, when the report has none.
     */
    private data class FunctionMetric(
        val cognitiveComplexity: Int,
        val branches: Int,
        val statements: Int,
        val parameters: Int,
        val variables: Int,
        val lines: Int,
        val compositeComplexity: Double,
        val recommendedTests: Int,
        val fileUrl: String
    )

    private data class FunctionDescriptionEntry(
        val description: String,
        val fileUrl: String
    )

    /**
     * Holds the summed values of a diagram's kept nodes. compositeComplexity is already rounded to
     * four places.
     */
    private data class DiagramMetricTotals(
        val cognitiveComplexity: Int,
        val branches: Int,
        val statements: Int,
        val parameters: Int,
        val variables: Int,
        val lines: Int,
        val compositeComplexity: Double,
        val recommendedTests: Int
    )



    /**
     * The line is kept verbatim; edges are never rewritten.
     */
    private data class ParsedDotEdge(
        val from: String,
        val to: String,
        val line: String
    )

    /**
     * Nodes and edges are kept in file order, and renderDotGraph writes them in that order after
     * the preamble.
     */
    private data class ParsedDotGraph(
        val preambleLines: List<String>,
        val nodes: List<ParsedDotNode>,
        val edges: List<ParsedDotEdge>
    )

    /**
     * metricsByNodeId has an entry for every parsed node, null when unmatched.
     * unmatchedTokensByNodeId lists only nodes that had a token but no metric. updatedNodeCount
     * counts rewritten lines.
     */
    private data class NodeMetricLookupResult(
        val metricsByNodeId: Map<String, FunctionMetric?>,
        val unmatchedTokensByNodeId: Map<String, String>,
        val updatedNodeCount: Int
    )

    /**
     * functionToken is the raw id remainder after f; both flags can be true for a Source/Sink:
     * node.
     */
    private data class ControlFlowEndpointNode(
        val functionToken: String,
        val isSource: Boolean,
        val isSink: Boolean
    )

    /**
     * enrichedDotFiles counts DOT files found, parsed or not. diagramTotals counts the diagram
     * entries written to the report.
     */
    private data class EnrichmentResult(
        val enrichedDotFiles: Int,
        val diagramTotals: Int,
        val sinkMetricsReportPath: String?
    )

}

