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

/**
 * Runs [StigEngine.analyzeComplexityAndFlow] for a component and then enriches the control-flow
 * DOT diagrams with function metrics, optionally writing a sink totals report.
 */
@DisableCachingByDefault(
    because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness."
)
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {
    /**
     * Internal, so Gradle ignores this path in up-to-date checks. Changing it alone does not rerun
     * the task.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    @get:Internal
    abstract val elementDir: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val componentName: Property<String>

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    @get:Input
    abstract val analysisViewpoint: Property<String>

    @get:Input
    abstract val mode: Property<WriteMode>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Internal
    abstract val analysisDocsDir: DirectoryProperty

    /**
     * Paths are compared relative to this directory, so moving it without changing file contents
     * keeps the task up to date.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analysisProcessedDir: DirectoryProperty

    @get:OutputDirectory
    @get:Optional
    abstract val enrichedAnalysisProcessedDir: DirectoryProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val functionMetricsReportFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val functionDescriptionsReportFile: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val sinkMetricsReportFile: RegularFileProperty

    @get:Input
    abstract val sinkMetricWarningThresholds: MapProperty<String, Double>

    @get:Input
    abstract val sinkMetricErrorThresholds: MapProperty<String, Double>

    @get:Input
    abstract val componentMetricWarningThresholds: MapProperty<String, Double>

    @get:Input
    abstract val componentMetricErrorThresholds: MapProperty<String, Double>

    @get:Input
    abstract val sinkMetricTooHighThresholds: MapProperty<String, Double>

    @get:Input
    abstract val componentMetricTooHighThresholds: MapProperty<String, Double>

    init {
        // Blank stands for "not given". At run time it becomes null so the engine derives the
        // component name, and the optional input always has a value.
        componentName.convention("")
        placement.convention(ViewpointsPlacement.STIG_SUBDIR)
        analysisViewpoint.convention("design")
        mode.convention(WriteMode.OVERWRITE)
        // Same blank-means-absent rule as componentName: a blank value becomes null and the engine
        // infers the base package.
        basePackage.convention("")

        // Defaults apply only while no option or script value is set. Keys use the metric names
        // listed in METRIC_ORDER, such as lines and compositeComplexity.
        sinkMetricWarningThresholds.convention(defaultSinkWarningThresholds())
        sinkMetricErrorThresholds.convention(defaultSinkErrorThresholds())
        sinkMetricTooHighThresholds.convention(defaultSinkTooHighThresholds())
        componentMetricWarningThresholds.convention(defaultComponentWarningThresholds())
        componentMetricErrorThresholds.convention(defaultComponentErrorThresholds())
        componentMetricTooHighThresholds.convention(defaultComponentTooHighThresholds())

        // Mapped from placement, not read once, so a placement set later (for example by
        // --placement) still picks the docs folder name.
        analysisDocsDir.convention(
            project.layout.buildDirectory.dir(placement.map { it.docsDirName }),
        )
    }

    @Option(
        option = "componentName",
        description = "Component name (optional; derived from module folder if missing).",
    )
    fun optComponentName(name: String) {
        componentName.set(name)
    }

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
    fun optMode(raw: String) {
        mode.set(WriteMode.parse(raw))
    }

    @Option(option = "basePackage", description = "Base package (optional; inferred if missing).")
    fun optBasePackage(raw: String) {
        basePackage.set(raw)
    }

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

    @Option(
        option = "sinkMetricWarningThresholds",
        description = "Medium thresholds as comma-separated key=value pairs (e.g. lines=250,compositeComplexity=20).",
    )
    /**
     * set() replaces the whole map, conventions included. Passing only lines=250 drops every other
     * default sink warning key.
     */
    fun optSinkMetricWarningThresholds(raw: String) {
        sinkMetricWarningThresholds.set(parseThresholdMap(raw))
    }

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

    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runAnalyze() {
        logger.lifecycle("stigAnalyzeComplexityAndFlow: start")
        val t0 = System.nanoTime()

        // These have no convention, so get() fails at run time unless the build script configures
        // them.
        val projectRootPath = projectRoot.get().asFile.toPath()
        val elementDirPath = elementDir.get().asFile.toPath()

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
        val res = StigEngine.analyzeComplexityAndFlow(engineReq)
        // Enrichment runs only after the engine call returns. If the engine throws, no DOT file is
        // enriched and no sink report is written.
        val enriched = enrichView3ControlFlowWithFunctionMetrics(engineReq.projectRoot)

        logger.lifecycle(
            "STIG: analyzeComplexityAndFlow finished (component: {}, generated: {} file(s), enrichedDots: {}, sinkTotals: {})",
            res.componentName,
            res.generatedFiles.size,
            enriched.enrichedDotFiles,
            enriched.diagramTotals,
        )
        enriched.sinkMetricsReportPath?.let { logger.lifecycle("STIG: sink totals report created: {}", it) }

        // Whole milliseconds first, then seconds as a decimal: 1534 ms is logged as 1.534 s.
        val dtMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigAnalyzeComplexityAndFlow: done ({} s)", dtMs / 1000.0)
    }

    private companion object {
        /**
         * Fixed list of the metric keys the task knows, in this order.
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
         * Matches one whole node line such as "a" [label="x"]; and captures the quoted id and the
         * raw attribute text. Unquoted ids never match.
         */
        private val DOT_NODE_REGEX = Regex("^\"([^\"]+)\"\\s*\\[(.*)]\\s*;\\s*$")
        /**
         * Same as the node pattern, for "a" -> "b" lines. The bracketed attribute group is
         * optional, so group 3 may be absent.
         */
        private val DOT_EDGE_REGEX =
            Regex("^\"([^\"]+)\"\\s*->\\s*\"([^\"]+)\"(?:\\s*\\[(.*)])?\\s*;\\s*$")
        /**
         * Captures the quoted label value and keeps escaped characters such as \" inside it.
         */
        private val DOT_LABEL_ATTR_REGEX = Regex("\\blabel\\s*=\\s*\"((?:\\\\.|[^\"])*)\"")
        /**
         * Matches a run of one or more backslashes followed by n, l or r, so both \n and \\l are
         * caught.
         */
        private val DOT_LINE_BREAK_ESCAPE_REGEX = Regex("\\\\+[nlr]")
        /**
         * Takes an identifier that is followed by "(" or by the end of the text. The tilde counts
         * as an identifier character.
         */
        private val FUNCTION_TOKEN_REGEX = Regex("([~A-Za-z_][A-Za-z0-9_~]*)\\s*(?:\\(|$)")
        /**
         * Whole-token form of the pattern above, without the "(" check.
         */
        private val FUNCTION_TOKEN_EXACT_REGEX = Regex("[~A-Za-z_][A-Za-z0-9_~]*")
        /**
         * Matches the closing "];" of a node line, allowing spaces before the end.
         */
        private val DOT_NODE_LINE_END_REGEX = Regex("\\]\\s*;\\s*$")
    }
}
