/*
 * Builds diagram vistas from an analyzer result in two forms: one with only the endpoints of all
 * leaked configured sinks, and one with the full segment detail of the sinks calling one symbol.
 * Each entry point feeds instruction ids, data-flow edges and segment DAGs into a fresh Builder.
 * The Builder collects views in an insertion-ordered map keyed by id, edges in an
 * insertion-ordered set and DAG records in a list. Its `vista` call must come last, because it
 * turns that accumulated state into the result.
 */
package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.CodeFunction
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.highway.CodeSegment
import ai.melrora.stig.metamodels.highway.CodeSource
import ai.melrora.stig.metamodels.vista.CodeConstructView
import ai.melrora.stig.metamodels.vista.DataFlowSegmentDag
import ai.melrora.stig.metamodels.vista.EdgeKind
import ai.melrora.stig.metamodels.vista.EndpointEdgeProvenance
import ai.melrora.stig.metamodels.vista.InterfacePointView
import ai.melrora.stig.metamodels.vista.Vista
import ai.melrora.stig.metamodels.vista.VistaEdge
import java.io.File

/**
 * Builds the [Vista] of an analyzer result ([AnalysisResult]) for the P7 diagrams: every instruction keeps its
 * analyzer id, sits in a view of its function (`fn:<symbol>`), and calls of endpoint symbols carry the ASIL that
 * [asilBySymbol] gives them. Source files lie in the analysis' repositories, else relative to the source root.
 */
object AnalysisJsonLoader {
    /**
     * All sinks of [analysis], endpoints only: the configured source and sink instructions of [summary], a
     * data-flow edge from each source to each sink it reached, and the control-flow steps between the endpoints.
     */
    fun loadEndpointSummaryVista(
        analysis: AnalysisResult,
        summary: DataFlowEndpointSummary,
        asilBySymbol: Map<String, ASIL>,
        sourceRoot: File,
    ): Vista {
        // The Builder is given the summary's configured source and sink instruction ids, so it can
        // flag those instruction views as diagram endpoints.
        val builder = Builder(analysis, asilBySymbol, sourceRoot, summary.configuredSourceInstructionIds, summary.configuredSinkInstructionIds)
        val endpoints = summary.configuredSourceInstructionIds + summary.configuredSinkInstructionIds
        // Sorting by INSTRUCTION_ORDER fixes the insertion order of the views map, and with it the
        // order of codeConstructViews in the result.
        endpoints.sortedWith(INSTRUCTION_ORDER).forEach(builder::instruction)
        // Only sinks whose id the summary lists as leaked get data-flow edges and a DAG record.
        analysis.sinks.filter { it.id in summary.leakedConfiguredSinkInstructionIds }.forEach { sink ->
            val dag = analysis.materializedDataFlowDAG(sink)
            // The DAG components' source instructions are used first, keeping only configured
            // ones. If none remain, any configured source instruction found inside a materialized
            // segment counts as reaching the sink.
            val fromComponents = dag.components.map { it.sourceInstructionId }.filter { it in summary.configuredSourceInstructionIds }
            val reaching = fromComponents.ifEmpty {
                dag.materializedSegments().flatMap { it.instructionIds }.filter { it in summary.configuredSourceInstructionIds }
            }
            // distinct() stops repeated sources from producing duplicate calls. The edges are
            // marked as endpoint steps so they carry from/to provenance.
            reaching.distinct().forEach { builder.dataFlow(it, sink.id, endpointStep = true) }
            // represented = false records the DAG with zero represented counts, because no segment
            // views are drawn in this summary.
            builder.segmentDag(sink.id, dag, represented = false)
        }
        // Control flow is limited to the configured endpoints, so its steps join source and sink
        // instructions directly.
        builder.controlFlowBetween(endpoints)
        return builder.vista(analysis.codeAnalysisConfiguration.configuredSources + analysis.codeAnalysisConfiguration.configuredSinks)
    }

    /**
     * The sinks that call [sinkSymbol], in detail: the segments of their data-flow DAGs with the instructions in
     * them, the data flow between instructions and between segments, the control-flow steps between those
     * instructions, and the sink instructions tainted data did not reach.
     */
    fun loadOneSinkPresentationVista(
        analysis: AnalysisResult,
        sinkSymbol: String,
        asilBySymbol: Map<String, ASIL>,
        sourceRoot: File,
    ): Vista {
        // Only configured sinks whose callee is exactly sinkSymbol are shown. With none, the vista
        // holds just the interface points.
        val sinks = analysis.sinks.filter { it.isConfigured && it.calleeSymbol == sinkSymbol }
        val sourceIds = configuredSourceInstructionIds(analysis)
        val builder = Builder(analysis, asilBySymbol, sourceRoot, sourceIds, sinks.mapTo(hashSetOf()) { it.id })
        sinks.forEach { sink ->
            val dag = analysis.materializedDataFlowDAG(sink)
            // Segments are indexed by id so that DAG edges, which name segment ids, can be
            // resolved below.
            val segments = dag.materializedSegments().associateBy { it.id }
            segments.values.forEach { segment ->
                segment.instructionIds.forEach(builder::instruction)
                // Consecutive instructions in a segment are chained. For example, [a, b, c] gives
                // a→b and b→c.
                segment.instructionIds.zipWithNext { from, to -> builder.dataFlow(from, to) }
                builder.segment(sink.id, segment)
            }
            // A segment edge becomes an instruction edge from the last instruction of the source
            // segment to the first of the target. It is skipped when either segment is unknown or
            // empty.
            dag.materializedEdges().forEach { edge ->
                val from = segments[edge.from]?.instructionIds?.lastOrNull() ?: return@forEach
                val to = segments[edge.to]?.instructionIds?.firstOrNull() ?: return@forEach
                builder.dataFlow(from, to)
                // The same edge is also added between the two segment views, using their
                // presentation ids.
                builder.dataFlow(presentationSegmentId(sink.id, edge.from), presentationSegmentId(sink.id, edge.to))
            }
            // The sink instruction is added even if no segment contains it, so sinks that tainted
            // data did not reach still appear. If it is already present, the call is a no-op.
            builder.instruction(sink.id)
            builder.segmentDag(sink.id, dag, represented = true)
        }
        // This must run after the loop, because the stops are every instruction view gathered so
        // far.
        builder.controlFlowBetween(builder.instructionIds())
        return builder.vista(analysis.codeAnalysisConfiguration.configuredSources + sinkSymbol)
    }

    private class Builder(
        val analysis: AnalysisResult,
        val asilBySymbol: Map<String, ASIL>,
        val sourceRoot: File,
        val sourceIds: Set<String>,
        val sinkIds: Set<String>,
    ) {
        /**
         * associateBy keeps the last node for a repeated id.
         */
        val nodes = analysis.controlFlowGraph.nodes.associateBy { it.id }
        val views = linkedMapOf<String, CodeConstructView>()
        val edges = linkedSetOf<VistaEdge>()
        val dags = mutableListOf<DataFlowSegmentDag>()

        /**
         * Function and segment views are excluded, so only instruction ids serve as control-flow
         * stops.
         */
        fun instructionIds(): Set<String> = views.values.filter { it.construct is CodeInstruction }.mapTo(linkedSetOf()) { it.id }

        /**
         * An empty sourceFile gives no source. A repo is used only when sourceRepo is non-empty
         * and names one of the analysis' repos. Otherwise an absolute path is taken as is, and a
         * relative one is resolved against sourceRoot.
         */
        fun source(node: ControlFlowNode): CodeSource? {
            val path = node.sourceFile.takeIf { it.isNotEmpty() } ?: return null
            val repo = analysis.repos.firstOrNull { it.name == node.sourceRepo && node.sourceRepo.isNotEmpty() }
            val file = when {
                repo != null -> File(repo.path, path)
                File(path).isAbsolute -> File(path)
                else -> File(sourceRoot, path)
            }
            return CodeSource(node.sourceRepo, path, file)
        }

        fun function(mangled: String): String {
            val id = "fn:$mangled"
            if (id !in views) {
                val first = analysis.controlFlowGraph.nodes.filter { it.functionMangled == mangled }.minByOrNull { if (it.line > 0) it.line else Int.MAX_VALUE }
                views[id] = CodeConstructView(CodeFunction(id, mangled, source = first?.let(::source), line = first?.line?.takeIf { it > 0 }))
            }
            return id
        }

        /**
         * An id missing from the control-flow graph still gets a view, but with an empty
         * functionId, no parent, no source and no ASIL.
         */
        fun instruction(id: String) {
            if (id in views) return
            val node = nodes[id]
            val functionId = node?.let { function(it.functionMangled) }
            val callee = node?.calleeSymbol?.takeIf { it.isNotEmpty() }
            val construct = CodeInstruction(
                id = id,
                functionId = functionId.orEmpty(),
                calleeSymbol = callee,
                demangledName = node?.calleeDemangled?.takeIf { it.isNotEmpty() },
                source = node?.let(::source),
                line = node?.line?.takeIf { it > 0 },
                asil = callee?.let(asilBySymbol::get),
                isCompilerGenerated = node?.isCompilerGenerated ?: false,
            )
            views[id] = CodeConstructView(construct, parentId = functionId, isDiagramSourceEndpoint = id in sourceIds, isDiagramSinkEndpoint = id in sinkIds)
        }

        /**
         * Unlike instruction(), this replaces any view already stored under the same presentation
         * id. The segment's ASIL is the maximum of its instructions' callee ASILs, and is null
         * when none has one.
         */
        fun segment(sinkId: String, segment: DataFlowSegment) {
            val id = presentationSegmentId(sinkId, segment.id)
            val first = segment.instructionIds.firstOrNull()?.let(nodes::get)
            val functionId = first?.let { function(it.functionMangled) }
            val sources = segment.instructionIds.filter { it in sourceIds }
            val sinks = segment.instructionIds.filter { it == sinkId }
            views[id] = CodeConstructView(
                CodeSegment(id, functionId.orEmpty(), segment.instructionIds, source = first?.let(::source), line = first?.line?.takeIf { it > 0 },
                    asil = segment.instructionIds.mapNotNull { instructionId -> nodes[instructionId]?.calleeSymbol?.let(asilBySymbol::get) }.maxOrNull()),
                parentId = functionId,
                segmentIds = listOf(id),
                sourceInstructionIds = sources,
                sinkInstructionIds = sinks,
                isDiagramSourceEndpoint = sources.isNotEmpty(),
                isDiagramSinkEndpoint = sinks.isNotEmpty(),
            )
        }

        /**
         * Self-edges are dropped, and the edge set collapses identical edges.
         */
        fun dataFlow(from: String, to: String, endpointStep: Boolean = false) {
            if (from != to) {
                edges += VistaEdge(from, to, EdgeKind.DATA_FLOW, if (endpointStep) listOf(EndpointEdgeProvenance(from, to)) else emptyList())
            }
        }

        /**
         * Every control-flow edge carries provenance of its two stops.
         */
        fun controlFlowBetween(stops: Set<String>) {
            val cfg = analysis.controlFlowGraph.edges.map { it.from to it.to }
            contractedSteps(stops, cfg).forEach { (from, to) ->
                edges += VistaEdge(from, to, EdgeKind.CONTROL_FLOW, listOf(EndpointEdgeProvenance(from, to)))
            }
        }

        /**
         * A DAG with no materialized segments is not recorded.
         */
        fun segmentDag(sinkId: String, dag: SinkDataFlowDAG, represented: Boolean) {
            val segments = dag.materializedSegments()
            if (segments.isEmpty()) return
            val segmentEdges = dag.materializedEdges().map {
                EndpointEdgeProvenance(presentationSegmentId(sinkId, it.from), presentationSegmentId(sinkId, it.to))
            }
            dags += DataFlowSegmentDag(
                sinkInstructionId = sinkId,
                segments = segments.map { presentationSegmentId(sinkId, it.id) },
                edges = segmentEdges,
                retainsAnalyzerEvidenceIds = true,
                representedSegmentCount = if (represented) segments.size else 0,
                representedEdgeCount = if (represented) segmentEdges.size else 0,
            )
        }

        /**
         * A symbol is a sink when it is not a configured source or is configured as a sink, so a
         * symbol configured as both gets both flags. The demangled name falls back to the symbol,
         * and for a repeated callee the last node's name wins.
         */
        fun vista(endpointSymbols: List<String>): Vista {
            val sources = analysis.codeAnalysisConfiguration.configuredSources.toSet()
            val demangled = analysis.controlFlowGraph.nodes.filter { it.calleeDemangled.isNotEmpty() }
                .associate { it.calleeSymbol to it.calleeDemangled }
            val interfacePoints = endpointSymbols.distinct().map { symbol ->
                InterfacePointView(symbol, demangled[symbol] ?: symbol, isSource = symbol in sources,
                    isSink = symbol !in sources || symbol in analysis.codeAnalysisConfiguration.configuredSinks, asil = asilBySymbol[symbol])
            }
            return Vista(interfacePointViews = interfacePoints, codeConstructViews = views.values.toList(), edges = edges.toList(), dataFlowSegmentDags = dags)
        }
    }
}
