package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.engine.diagram.SourceToSinkDataFlowVerdict
import ai.melrora.stig.engine.diagram.materializedDataFlowDAG
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {
    /** Metric values recorded for each sink by [sinkMetricValues]. */
    private val sinkMetricPostconditionValues: MutableList<StigNamedMetricValues> = mutableListOf()

    private fun shouldRenderAnalysisTable(
        key: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): Boolean {
        // A summarized table always renders. A per-IR-instruction table renders only when no
        // summarized cell exists for the same key. Per-segment tables never render here.
        val summarizedKey = key.copy(summaryType = "summarized")
        return key.summaryType == "summarized" ||
            (key.summaryType == "detailed_per_ir_instruction" && summarizedKey !in cellsByKey)
    }

    /**
     * Unknown summary types get 99, so they sort after every known type.
     */
    private fun summarySortOrder(summaryType: String): Int =
        when (summaryType) {
            "summarized" -> 0
            "detailed_per_ir_instruction" -> 1
            "detailed_per_segment" -> 2
            else -> 99
        }

    /**
     * Unknown diagram types get 99, so they sort after data-flow and control-flow diagrams.
     */
    private fun diagramTypeSortOrder(diagramType: String): Int =
        when (diagramType) {
            "data_flow_diagram" -> 0
            "control_flow_diagram" -> 1
            else -> 99
        }

    /** Renders an icon as an inline SVG sprite reference sized to the surrounding text, colored when a CSS color is set. */
    private fun icon(i: StigIcon): String {
        // Without a CSS color, no style attribute is emitted, and the icon inherits the
        // surrounding text color.
        val color = i.cssColor?.let { " style=\"color:$it\"" } ?: ""
        return "<svg class=\"stig-icon\" data-stig-icon=\"${i.semanticName}\" aria-label=\"${i.semanticName}\"" +
            "$color width=\"1em\" height=\"1em\"><use href=\"${imagesPrefix.get()}/stig-icons.svg#${i.spriteId}\"/></svg>"
    }

    private fun renderSinkStatusTable(
        analysisType: String,
        loadedAnalysis: LoadedAnalysis,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String> = emptyMap(),
    ): String {
        // With no sinks, the caller gets an empty string and no intro text or table wrapper.
        if (sinks.isEmpty()) return ""
        // An analysis type starting with "cascading" flips the table label, the intro sentence and
        // the icon polarity.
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
        val endpointAsils = loadEndpointAsils(loadedAnalysis)
        val rows =
            stigLogicalSinkGroups(sinks)
                .sortedBy { physicalSinks -> sinkFieldLabel(physicalSinks.first()) }
                .map { physicalSinks ->
                    val sink = physicalSinks.first()
                    val label = sinkFieldLabel(sink)
                    // Sink ASILs are looked up by callee symbol, while source ASILs are keyed by
                    // demangled name.
                    val sinkAsil = endpointAsils.sinkAsilBySymbol[sink.calleeSymbol]
                    // The logical sink counts as having a flow when any of its physical sinks
                    // leaked.
                    val verdict = SourceToSinkDataFlowVerdict.of(physicalSinks.any { it.leaked })
                    val sources =
                        physicalSinks
                            .flatMap { taintingSourceRows(loadedAnalysis.analysis, it, endpointAsils, cascading) }
                            .distinct()
                            .sortedWith(compareBy(EndpointSource::display) { it.calleeSymbol?.text.orEmpty() })
                    // A present cascading flow carries the minimum ASIL among its source endpoints.
                    val propagatedAsil =
                        if (cascading && verdict.dataFlowPresent) sources.mapNotNull { it.asil }.minOrNull() else null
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
        val configPath = loadedAnalysis.analysis.codeAnalysisConfiguration.configPath
        if (configPath.isBlank()) return EndpointAsils.EMPTY
        val configFile = File(configPath)
        val endpointsFile = File(configFile.parentFile, configFile.nameWithoutExtension + ".endpoints.json")
        // Without a sidecar, every ASIL lookup yields null. Cascading rows then filter no sources
        // and carry no propagated ASIL.
        if (!endpointsFile.isFile) return EndpointAsils.EMPTY
        // An unreadable or malformed sidecar is treated like a missing one instead of failing the
        // task.
        val root = runCatching { ObjectMapper().readTree(endpointsFile) }.getOrNull() ?: return EndpointAsils.EMPTY
        fun read(group: String): Map<String, ASIL?> =
            root[group]
                ?.associate { endpoint ->
                    val name =
                        endpoint["signature"]?.takeIf { !it.isMissingNode }?.asText()
                            ?: endpoint["symbol"]?.asText().orEmpty()
                    // A missing "asil" field maps to null rather than failing.
                    name to endpoint["asil"]?.takeIf { !it.isMissingNode }?.asText()?.let(ASIL::parse)
                } ?: emptyMap()
        return EndpointAsils(read("sources"), read("sinks"))
    }

    private fun taintingSourceRows(
        analysis: AnalysisResult,
        sink: Sink,
        endpointAsils: EndpointAsils,
        cascading: Boolean,
    ): List<EndpointSource> {
        val sinkAsil = endpointAsils.sinkAsilBySymbol[sink.calleeSymbol]
        val instructionsById = analysis.controlFlowGraph.nodes.associateBy { it.id }
        // The LinkedHashSet drops repeated instruction ids across segments while keeping
        // first-seen order. Ids absent from the control-flow graph are skipped.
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
                val sourceAsil = endpointAsils.sourceAsilByName[display]
                // This filter applies only when both ASILs are known. A source or sink without an
                // ASIL is always listed.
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
            .sortedWith(compareBy(EndpointSource::display) { it.calleeSymbol?.text.orEmpty() })
            .toList()
    }

    private fun taintingSourcesCell(sources: List<EndpointSource>): String {
        // An empty source list renders as an explicit "none" so the cell is never blank.
        if (sources.isEmpty()) return "<em>none</em>"
        return sources.joinToString("<br>") { source ->
            endpointCell(source.display, source.asil, propagatedAsil = null, href = source.calleeSymbol?.let { reportLink(it) })
        }
    }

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
            // Truth table: with unexpected flow, present fails and absent passes. With expected
            // flow, present passes and absent fails.
            unexpectedFlow && dataFlowPresent -> StigIcon.FAIL
            unexpectedFlow -> StigIcon.OK
            dataFlowPresent -> StigIcon.OK
            else -> StigIcon.FAIL
        }

    /**
     * sinks must be non-empty. Only the first sink names the recorded entry, though metrics cover
     * the whole group.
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
        // Blank names fall through to the next candidate, so the label is non-blank whenever the
        // id is.
        val sinkName = sink.calleeDemangled.ifBlank { sink.calleeSymbol.ifBlank { sink.id } }
        // Each call appends an entry. Calling again for the same sink records it twice.
        sinkMetricPostconditionValues.add(StigNamedMetricValues(sinkName, selectedSinkMetrics))
        return selectedSinkMetrics
    }

}
