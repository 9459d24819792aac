package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.vista.CodeConstructView
import ai.melrora.stig.metamodels.vista.DataFlowPruningReport
import ai.melrora.stig.metamodels.vista.EdgeKind
import ai.melrora.stig.metamodels.vista.EndpointEdgeProvenance
import ai.melrora.stig.metamodels.vista.Vista
import ai.melrora.stig.metamodels.vista.VistaEdge

/**
 * Projects a [Vista] onto one diagram: which constructs it shows (segments, instructions, or the source and sink
 * endpoints only) and which edges between them, with the functions and the element that hold what it shows.
 */
object Transform {
    enum class DiagramType { DATA_FLOW, CONTROL_FLOW, COMBINED, ICFG, DATA_RESTRICTED_CONTROL_FLOW }

    enum class SummaryType { DETAILED_PER_IR_INSTRUCTION, DETAILED_PER_SEGMENT, SUMMARIZED }

    /**
     * The diagram of [type] at [summaryType]: data flow per segment, control flow per instruction, or summarized
     * (endpoints, joined where data or control reaches one from the other). With [directInterfacesOnly] and a
     * [subjectNamespace], only the functions of that namespace stay; a [subjectElementId] keeps that element's view
     * only. A data-flow diagram pruned to source-to-sink paths reports what it removed. With
     * [requireConfiguredEndpoints], a configured endpoint of the input that the diagram drops fails.
     */
    fun transform(
        vista: Vista,
        type: DiagramType,
        summaryType: SummaryType,
        directInterfacesOnly: Boolean = false,
        subjectElementId: String? = null,
        subjectNamespace: String? = null,
        pruneDataFlowToSourceSinkPaths: Boolean = true,
        configuredSourceEndpointIds: Set<String> = emptySet(),
        configuredSinkEndpointIds: Set<String> = emptySet(),
        requireConfiguredEndpoints: Boolean = false,
    ): Vista {
        val scoped = if (directInterfacesOnly && subjectNamespace != null) {
            val outside = vista.codeConstructViews.filter { it.construct.kind == CodeConstructKind.FUNCTION && !inNamespace(it, subjectNamespace) }
                .mapTo(hashSetOf()) { it.id }
            vista.copy(codeConstructViews = vista.codeConstructViews.filter { it.id !in outside && it.parentId !in outside })
        } else {
            vista
        }
        val leaves = scoped.codeConstructViews.filter { it.construct.kind != CodeConstructKind.FUNCTION }
        val instructions = leaves.filter { it.construct is CodeInstruction }
        val endpoints = instructions.filter { it.isDiagramSourceEndpoint || it.isDiagramSinkEndpoint }
        val (shown, shownEdges) = when {
            type == DiagramType.DATA_FLOW && summaryType == SummaryType.DETAILED_PER_SEGMENT -> {
                val segments = leaves.filter { it.construct.kind == CodeConstructKind.SEGMENT }
                segments to edgesAmong(scoped, segments, EdgeKind.DATA_FLOW)
            }
            summaryType == SummaryType.SUMMARIZED -> endpoints to summarizedEdges(scoped, endpoints, type)
            type == DiagramType.DATA_RESTRICTED_CONTROL_FLOW -> {
                val flowing = instructions.filter { view -> scoped.edges.any { it.kind == EdgeKind.DATA_FLOW && view.id in setOf(it.sourceId, it.targetId) } }
                flowing to edgesAmong(scoped, flowing, EdgeKind.CONTROL_FLOW)
            }
            type == DiagramType.DATA_FLOW -> instructions to edgesAmong(scoped, instructions, EdgeKind.DATA_FLOW)
            else -> instructions to edgesAmong(scoped, instructions, EdgeKind.CONTROL_FLOW)
        }
        var result = withHolders(scoped, shown, shownEdges, subjectElementId)
        if (type == DiagramType.DATA_FLOW && pruneDataFlowToSourceSinkPaths) {
            result = pruneToSourceSinkPaths(result, "${type.name.lowercase()}/${summaryType.name.lowercase()}")
        }
        if (requireConfiguredEndpoints) {
            val present = vista.codeConstructViews.mapTo(hashSetOf()) { it.id }
            val shownIds = result.codeConstructViews.mapTo(hashSetOf()) { it.id }
            val missing = (configuredSourceEndpointIds + configuredSinkEndpointIds).filter { it in present && it !in shownIds }
            check(missing.isEmpty()) { "Diagram ${type.name} ${summaryType.name} drops configured endpoint(s) ${missing.sorted()}" }
        }
        return result
    }

    /** The summarized diagram of [type]. */
    fun toSummarized(vista: Vista, type: DiagramType): Vista = transform(vista, type, SummaryType.SUMMARIZED)

    /** [vista] without the element and interface-point views that hold or name nothing it shows. */
    fun pruneIsolatedElements(vista: Vista): Vista {
        val holders = vista.codeConstructViews.mapNotNullTo(hashSetOf()) { it.parentId }
        val callees = vista.codeConstructViews.mapNotNullTo(hashSetOf()) { (it.construct as? CodeInstruction)?.calleeSymbol }
        return vista.copy(
            elementViews = vista.elementViews.filter { it.element.id in holders },
            interfacePointViews = vista.interfacePointViews.filter { it.symbol in callees },
        )
    }

    /**
     * [vista] with endpoint marks only where the configured ids say: an instruction stays a source (sink) endpoint
     * if it is in [sourceIds] ([sinkIds]); a segment keeps the configured source and sink instructions it holds.
     */
    fun applyDiagramEndpointScope(vista: Vista, sourceIds: Set<String>, sinkIds: Set<String>): Vista = vista.copy(
        codeConstructViews = vista.codeConstructViews.map { view ->
            when (view.construct.kind) {
                CodeConstructKind.INSTRUCTION -> view.copy(
                    isDiagramSourceEndpoint = view.isDiagramSourceEndpoint && view.id in sourceIds,
                    isDiagramSinkEndpoint = view.isDiagramSinkEndpoint && view.id in sinkIds,
                )
                CodeConstructKind.SEGMENT -> {
                    val sources = view.sourceInstructionIds.filter { it in sourceIds }
                    val sinks = view.sinkInstructionIds.filter { it in sinkIds }
                    view.copy(sourceInstructionIds = sources, sinkInstructionIds = sinks,
                        isDiagramSourceEndpoint = sources.isNotEmpty(), isDiagramSinkEndpoint = sinks.isNotEmpty())
                }
                CodeConstructKind.FUNCTION -> view
            }
        },
    )

    /** [vista] with the labels of generated harness functions blanked where they hold no configured endpoint. */
    fun hideUnconfiguredHarnessEndpointContainerLabels(vista: Vista): Vista {
        val holdingEndpoints = vista.codeConstructViews.filter { it.isDiagramSourceEndpoint || it.isDiagramSinkEndpoint }
            .mapNotNullTo(hashSetOf()) { it.parentId }
        return vista.copy(codeConstructViews = vista.codeConstructViews.map { view ->
            val label = view.name ?: view.construct.demangledName ?: view.construct.name ?: ""
            if (view.construct.kind == CodeConstructKind.FUNCTION && "harness::" in label && view.id !in holdingEndpoints) view.copy(name = "") else view
        })
    }

    private fun inNamespace(view: CodeConstructView, namespace: String): Boolean {
        val name = view.name ?: view.construct.demangledName ?: view.construct.name ?: return false
        return name.startsWith("$namespace::")
    }

    private fun edgesAmong(vista: Vista, views: List<CodeConstructView>, kind: EdgeKind): List<VistaEdge> {
        val ids = views.mapTo(hashSetOf()) { it.id }
        return vista.edges.filter { it.kind == kind && it.sourceId in ids && it.targetId in ids }
    }

    /**
     * Between [endpoints]: a data-flow edge where data reaches a sink from a source along the data-flow edges, a
     * control-flow edge where control reaches one endpoint from another without passing a third; each with the
     * endpoint steps it stands for.
     */
    private fun summarizedEdges(vista: Vista, endpoints: List<CodeConstructView>, type: DiagramType): List<VistaEdge> {
        val ids = endpoints.mapTo(linkedSetOf()) { it.id }
        val dataFlow = if (type == DiagramType.CONTROL_FLOW) emptyList() else {
            val successors = vista.edges.filter { it.kind == EdgeKind.DATA_FLOW }.groupBy({ it.sourceId }, { it.targetId })
            val sinks = endpoints.filter { it.isDiagramSinkEndpoint }.map { it.id }
            endpoints.filter { it.isDiagramSourceEndpoint }.flatMap { source ->
                sinks.filter { it != source.id && reaches(source.id, it, successors) }
                    .map { VistaEdge(source.id, it, EdgeKind.DATA_FLOW, listOf(EndpointEdgeProvenance(source.id, it))) }
            }
        }
        val controlFlow = if (type == DiagramType.DATA_FLOW) emptyList() else {
            contractedSteps(ids, vista.edges.filter { it.kind == EdgeKind.CONTROL_FLOW }.map { it.sourceId to it.targetId })
                .map { (from, to) -> VistaEdge(from, to, EdgeKind.CONTROL_FLOW, listOf(EndpointEdgeProvenance(from, to))) }
        }
        return dataFlow + controlFlow
    }

    /** [shown] with its [edges], the functions that hold it, the element views and the interface points. */
    private fun withHolders(vista: Vista, shown: List<CodeConstructView>, edges: List<VistaEdge>, subjectElementId: String?): Vista {
        val holders = shown.mapNotNullTo(hashSetOf()) { it.parentId }
        val functions = vista.codeConstructViews.filter { it.construct.kind == CodeConstructKind.FUNCTION && it.id in holders }
        return vista.copy(
            elementViews = vista.elementViews.filter { subjectElementId == null || it.element.id == subjectElementId },
            codeConstructViews = functions + shown,
            edges = edges,
        )
    }

    /** [vista] without the constructs that lie on no path from a source endpoint to a sink endpoint. */
    private fun pruneToSourceSinkPaths(vista: Vista, diagram: String): Vista {
        val leaves = vista.codeConstructViews.filter { it.construct.kind != CodeConstructKind.FUNCTION }
        val forward = vista.edges.groupBy({ it.sourceId }, { it.targetId })
        val backward = vista.edges.groupBy({ it.targetId }, { it.sourceId })
        fun closure(starts: List<String>, next: Map<String, List<String>>): Set<String> {
            val seen = starts.toHashSet()
            val queue = ArrayDeque(starts)
            while (queue.isNotEmpty()) next[queue.removeFirst()]?.forEach { if (seen.add(it)) queue.addLast(it) }
            return seen
        }
        val onPaths = closure(leaves.filter { it.isDiagramSourceEndpoint }.map { it.id }, forward) intersect
            closure(leaves.filter { it.isDiagramSinkEndpoint }.map { it.id }, backward)
        val removed = leaves.map { it.id }.filter { it !in onPaths }
        if (removed.isEmpty()) return vista
        val keptEdges = vista.edges.filter { it.sourceId in onPaths && it.targetId in onPaths }
        val keptLeaves = leaves.filter { it.id in onPaths }
        val holders = keptLeaves.mapNotNullTo(hashSetOf()) { it.parentId }
        return vista.copy(
            codeConstructViews = vista.codeConstructViews.filter { it.construct.kind == CodeConstructKind.FUNCTION && it.id in holders } + keptLeaves,
            edges = keptEdges,
            dataFlowPruningReports = vista.dataFlowPruningReports + DataFlowPruningReport(
                diagram, removed, vista.edges.size - keptEdges.size, "not on a path from a source endpoint to a sink endpoint",
            ),
        )
    }
}
