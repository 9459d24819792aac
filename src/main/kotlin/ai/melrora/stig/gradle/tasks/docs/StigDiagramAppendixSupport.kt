package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.ControlFlowNode
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.engine.diagram.materializedDataFlowDAG
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.engine.metrics.nexy.NexyEvidenceAvailability
import ai.melrora.stig.engine.metrics.nexy.NexyReportPayloads
import ai.melrora.stig.gradle.dsl.SourceBrowserMode
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Paths

// The diagram appendix's helpers: its quick links and intros, cell selection, logical sinks and their metrics.

/** Whether the source browser is written at all, and whether it is published with the site (GENERATE is local-only). */
internal val SourceBrowserMode.generates: Boolean get() = this != SourceBrowserMode.NONE
internal val SourceBrowserMode.publishes: Boolean get() = generates && this != SourceBrowserMode.GENERATE

/** The notice above the appendix when P6's `provisional_analysis.json` says the run is no safety evidence; else "". */
internal fun stigRenderProvisionalAnalysisNotice(root: JsonNode): String {
    if (root.path("evidenceEligible").asBoolean(false)) return ""
    val reason = root.path("evidenceIneligibilityReason").asText("").ifBlank { "The analysis is provisional." }
    val boundaries = root.path("provisionalBoundaries").size()
    val unresolved = root.path("unresolvedApplicationSymbols").size()
    if (reason.isBlank() && boundaries == 0 && unresolved == 0) return ""
    return "> **${escapeDokkaRawHtmlText(reason)}** Provisional boundaries: $boundaries; unresolved application symbols: $unresolved.\n\n"
}

internal fun appendDataAndControlFlowIntro(b: StringBuilder) {
    b.appendLine(
        "Data-and-control-flow analysis follows data from the configured input ports to each safety-related output port. " +
            "An expected flow that is not found marks an output port as unreachable.",
    )
    b.appendLine()
}

internal fun appendCascadingFailureIntro(b: StringBuilder) {
    b.appendLine(
        "Cascading-failure analysis looks for data flow from lower-ASIL or QM input ports into higher-ASIL output ports; " +
            "any such flow is a possible cascading failure.",
    )
    b.appendLine()
}

/** One quick link per analysis type and sink section. */
internal fun stigAnalysisQuickLinkSectionIdentity(analysisType: String, sectionKey: String): String = "$analysisType\u0000$sectionKey"

internal fun stigAnalysisQuickLinkOutputScope(asil: String): String = "Scope: ASIL $asil output ports"

/** The per-sink complexity table under its own anchor. */
internal fun stigPerSinkComplexityTableBlock(anchorId: String, tableHtml: String): String = buildString {
    appendLine("<a id=\"$anchorId\"></a>")
    appendLine("#### Per-sink complexity")
    appendLine()
    append(tableHtml)
}

/** A sink named by a sink section key (`sink::<label>`); all-sinks sections name none. */
internal data class SummarySinkLink(val label: String) {
    companion object {
        fun parse(sectionKey: String): SummarySinkLink? =
            sectionKey.removePrefix("sink::").takeIf { sectionKey.startsWith("sink::") && it.isNotBlank() }?.let(::SummarySinkLink)
    }
}

/** Sigma viewers are offered for the detailed diagrams only, and only when Sigma output is on. */
internal fun stigShouldOfferSigmaViewer(sigmaEnabled: Boolean, summaryType: String): Boolean =
    sigmaEnabled && (summaryType == "detailed_per_ir_instruction" || summaryType == "detailed_per_segment")

/**
 * Whether a cell gets its own place in the appendix: a summarized diagram always; a per-IR one when there is no
 * summarized one (else it is a button of that); a per-segment one when there is neither.
 */
internal fun stigShouldRenderDiagramCell(
    selectedSummaryType: String,
    diagramType: String,
    hasSummarizedPdf: Boolean,
    hasPerIrPdf: Boolean,
): Boolean = when (selectedSummaryType) {
    "summarized" -> true
    "detailed_per_ir_instruction" -> !hasSummarizedPdf
    "detailed_per_segment" -> diagramType == "data_flow_diagram" && !hasSummarizedPdf && !hasPerIrPdf
    else -> true
}

/** The physical sinks (call sites) grouped by the logical sink they call, in first-seen order. */
internal fun stigLogicalSinkGroups(sinks: List<Sink>): List<List<Sink>> =
    sinks.groupBy { it.calleeSymbol.ifBlank { it.id } }.values.toList()

/** Test-setup calls (stubs, mocks, fakes, fixtures) are no tainting sources. */
internal object EndpointKind {
    private val TEST_SETUP = Regex("(^|[^A-Za-z])(stub|mock|fake|fixture)", RegexOption.IGNORE_CASE)

    fun isTestSetup(display: String): Boolean = TEST_SETUP.containsMatchIn(display)
}

internal fun escapeDokkaRawHtmlText(value: String): String =
    value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

internal fun escapeDokkaRawHtmlAttribute(value: String): String =
    escapeDokkaRawHtmlText(value).replace("\"", "&quot;").replace("'", "&#39;")

/** A local path with forward slashes, `.` and `..` segments resolved. */
internal fun normalizeReportLocalPath(path: String): String {
    val slashed = path.trim().replace('\\', '/')
    if (slashed.isEmpty()) return slashed
    return runCatching { Paths.get(slashed).normalize().toString().replace('\\', '/') }.getOrDefault(slashed)
}

/** A path inside repository [repo], as the reports show it: `${repo}/rel`. */
internal fun repoPathDisplay(repo: String, relativePath: String): String = "\${$repo}/${relativePath.trimStart('/')}"

/** This path as inline code that may break after each `/`, inside one of [repoRoots] shown relative to it. */
internal fun String.stigBreakablePathCode(repoRoots: List<String>): String {
    val normalized = normalizeReportLocalPath(this)
    val shown = repoRoots.map { normalizeReportLocalPath(File(it).absolutePath).trimEnd('/') }
        .sortedByDescending { it.length }
        .firstOrNull { it.isNotBlank() && normalized.startsWith("$it/") }
        ?.let { repoPathDisplay(File(it).name, normalized.removePrefix("$it/")) }
        ?: normalized
    return "<code>" + escapeDokkaRawHtmlText(shown).replace("/", "/<wbr>") + "</code>"
}

/** Whether a sink's metrics can be assessed, as the per-sink table shows it. */
internal enum class StigSinkMetricEvidenceState(val wireValue: String, val shortLabel: String) {
    AVAILABLE("available", "assessed"),
    NO_DATA_FLOW("no-data-flow", "no data flow"),
}

internal data class StigSinkMetricEvidence(val state: StigSinkMetricEvidenceState, val reason: String) {
    val available: Boolean get() = state == StigSinkMetricEvidenceState.AVAILABLE
}

/** The metrics of a logical sink rest on the data flow into it: without a leaked physical sink there is none. */
internal fun stigSinkMetricEvidence(analysis: AnalysisResult, sinks: List<Sink>): StigSinkMetricEvidence =
    if (sinks.any { it.leaked && materializedDataFlowDAG(analysis, it).materializedSegments().isNotEmpty() }) {
        StigSinkMetricEvidence(StigSinkMetricEvidenceState.AVAILABLE, "data flow into the sink was found")
    } else {
        StigSinkMetricEvidence(
            StigSinkMetricEvidenceState.NO_DATA_FLOW,
            "no data flow reaches this sink, so no code contributes to its complexity",
        )
    }

/** The analyzer's source selection of P7's `function_metrics.json`: the globs and excluded files, under [elementDir]. */
internal class StigAnalyzerSourceSelection private constructor(
    private val includes: List<String>,
    private val excludes: List<String>,
    private val excludedSourceFiles: Set<String>,
    private val elementDir: File,
) {
    fun selects(source: File): Boolean {
        val path = normalizeReportLocalPath(source.absolutePath)
        if (path in excludedSourceFiles) return false
        val relative = normalizeReportLocalPath(source.absoluteFile.relativeToOrSelf(elementDir).path)
        fun matches(glob: String) = FileSystems.getDefault().getPathMatcher("glob:$glob").let { m ->
            m.matches(Paths.get(relative)) || m.matches(Paths.get(path))
        }
        return (includes.isEmpty() || includes.any(::matches)) && excludes.none(::matches)
    }

    companion object {
        fun from(includeGlobs: List<String>, excludeGlobs: List<String>, excludedSourceFiles: List<String>, elementDir: String) =
            StigAnalyzerSourceSelection(
                includeGlobs.filter(String::isNotBlank),
                excludeGlobs.filter(String::isNotBlank),
                excludedSourceFiles.map { normalizeReportLocalPath(File(elementDir).resolve(it).absolutePath) }.toSet(),
                File(elementDir),
            )
    }
}

/** Whether [node] lies in a source file of [selection] (its repository resolved against [analysisDir]). */
internal fun stigAnalyzerInstructionSelected(
    analysis: AnalysisResult,
    node: ControlFlowNode,
    selection: StigAnalyzerSourceSelection,
    analysisDir: File,
): Boolean {
    if (node.sourceFile.isBlank() || node.isCompilerGenerated) return false
    val repo = analysis.repos.firstOrNull { it.name == node.sourceRepo }
    val source = when {
        repo != null -> File(repo.path).let { if (it.isAbsolute) it else File(analysisDir, repo.path) }.resolve(node.sourceFile)
        else -> File(node.sourceFile).takeIf { it.isAbsolute } ?: return false
    }
    return selection.selects(source)
}

/**
 * The metrics of one logical sink: the source metrics of the selected functions its data flow passes through, the
 * data-flow statements (instructions) and branches (instructions with more than one successor), the control-flow
 * statements of those functions, the sources used and the NEXY of it all, in percent.
 */
internal fun stigLogicalSinkMetricValues(
    analysis: AnalysisResult,
    sinks: List<Sink>,
    functionMetrics: Map<String, StigFunctionMetricValues>,
    selection: StigAnalyzerSourceSelection,
    analysisDir: File,
): Map<String, Double> {
    val nodes = analysis.controlFlowGraph.nodes.associateBy { it.id }
    val dags = sinks.map { materializedDataFlowDAG(analysis, it) }
    val segmentsById = dags.flatMap { it.materializedSegments() }.associateBy { it.id }
    val instructions = segmentsById.values.flatMap { it.instructionIds }.toSet()
        .filter { id -> nodes[id]?.let { stigAnalyzerInstructionSelected(analysis, it, selection, analysisDir) } ?: false }
    val functions = instructions.mapNotNull { nodes[it]?.functionBaseName?.takeIf(String::isNotBlank) }.toSet()
    val successors = buildMap<String, MutableSet<String>> {
        dags.forEach { dag ->
            dag.materializedSegments().forEach { segment ->
                segment.instructionIds.zipWithNext().forEach { (from, to) -> getOrPut(from) { mutableSetOf() } += to }
            }
            dag.materializedEdges().forEach { edge ->
                val from = segmentsById[edge.from]?.instructionIds?.lastOrNull() ?: return@forEach
                val to = segmentsById[edge.to]?.instructionIds?.firstOrNull() ?: return@forEach
                getOrPut(from) { mutableSetOf() } += to
            }
        }
    }
    val selectedMetrics = functions.mapNotNull { functionMetrics[it] }
    val values = linkedMapOf<String, Double>()
    values.putAll(stigElementMetricValues(selectedMetrics))
    values["dataFlowBranches"] = instructions.count { (successors[it]?.size ?: 0) > 1 }.toDouble()
    values["dataFlowStatements"] = instructions.size.toDouble()
    values["controlFlowStatements"] = analysis.controlFlowGraph.nodes.count { it.functionBaseName in functions }.toDouble()
    values["sourcesUsed"] = dags.flatMap { dag -> dag.components.map { it.sourceInstructionId.ifBlank { it.id } } }.toSet().size.toDouble()
    values["nexy"] = NexyReportPayloads.applyDefaultModels(
        MetricScope.SINK,
        values.filterKeys { it != "recommendedTests" },
        evidence = NexyEvidenceAvailability(hasReachabilityCore = true),
    ).composite.nexy * 100.0
    return values
}
