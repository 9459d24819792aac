/*
 * Decides which P7 presentations and diagram cells are produced, and checks rendered diagrams
 * against the analyzer run that fed them. Each analysis becomes one all-sinks projection plus one
 * per logical sink, and the gate functions limit summary and diagram types by merge mode and
 * diagram kind. For data-flow diagrams it finds the sink segments reachable from configured
 * sources, collects the endpoint instructions a Vista shows, and compares rendered endpoints with
 * configured and reached ones, returning messages rather than throwing. For summarized
 * control-flow graphs it checks endpoint-only edges, self-loops and cycles among physical endpoint
 * edges. Per-sink gap observations are then compared with known faults and required flows, and a
 * demangler caches batch-resolved symbol names.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.DataFlowSegment
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.engine.diagram.SinkDataFlowDAG
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.vista.CodeConstructView
import ai.melrora.stig.metamodels.vista.EdgeKind
import ai.melrora.stig.metamodels.vista.EndpointEdgeProvenance
import ai.melrora.stig.metamodels.vista.Vista
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem

/**
 * A missing-flow gap is present when no physical sink was reached, and a cascading fault when any
 * was. For example, [false, true] gives false for MISSING_EXPECTED_FLOW and true for
 * CASCADING_FAULT.
 */
fun stigLogicalSinkGapPresent(
    kind: StigKnownGapKind,
    physicalSinkReached: List<Boolean>,
): Boolean {
    // An empty list would make any() false and so report a missing flow for a sink that has no
    // physical sinks at all, so it is rejected with IllegalArgumentException.
    require(physicalSinkReached.isNotEmpty()) { "A logical sink must have at least one physical analyzer sink." }
    val reachedAnyPhysicalSink = physicalSinkReached.any { it }
    return when (kind) {
        StigKnownGapKind.MISSING_EXPECTED_FLOW -> !reachedAnyPhysicalSink
        StigKnownGapKind.CASCADING_FAULT -> reachedAnyPhysicalSink
    }
}

/**
 * Yields lazily: the aggregate view comes first, then one view per logical sink sorted by slug, so
 * the order does not depend on input order. With aggregate "a" and sink slug "x", the title is
 * "a--x".
 */
fun stigP7PresentationProjections(
    aggregateSlug: String,
    logicalSinks: List<StigP7LogicalSinkMetadata>,
): Sequence<StigP7PresentationProjection> = sequence {
    yield(StigP7PresentationProjection(MergeMode.ALL_SINKS, aggregateSlug, null))
    for (sink in logicalSinks.sortedBy { it.slug }) {
        yield(StigP7PresentationProjection(MergeMode.ONE_SINK, "$aggregateSlug--${sink.slug}", sink.symbol))
    }
}

/**
 * SUMMARIZED fits every diagram type, per-segment detail fits only data-flow diagrams, and
 * per-instruction detail fits only control-flow diagrams.
 */
fun isP7SummaryTypeValidForDiagram(
    summaryType: SummaryType,
    diagramType: DiagramType,
): Boolean =
    when (summaryType) {
        SummaryType.SUMMARIZED -> true
        SummaryType.DETAILED_PER_SEGMENT -> diagramType == DiagramType.DATA_FLOW_DIAGRAM
        SummaryType.DETAILED_PER_IR_INSTRUCTION -> diagramType == DiagramType.CONTROL_FLOW_DIAGRAM
    }

/**
 * The all-sinks view allows only SUMMARIZED, and a one-sink view allows every summary type.
 */
fun isP7SummaryTypeEnabledForMergeMode(
    summaryType: SummaryType,
    mergeMode: MergeMode,
): Boolean =
    mergeMode != MergeMode.ALL_SINKS || summaryType == SummaryType.SUMMARIZED

/**
 * The all-sinks view allows every diagram type, and a one-sink view allows only data-flow
 * diagrams.
 */
fun isP7DiagramTypeEnabledForMergeMode(
    diagramType: DiagramType,
    mergeMode: MergeMode,
): Boolean =
    mergeMode == MergeMode.ALL_SINKS || diagramType == DiagramType.DATA_FLOW_DIAGRAM

fun requireP7DetailedAllSinksDisabled(
    enabled: Boolean,
) {
    // Throws IllegalArgumentException when the flag is set and does nothing otherwise.
    require(!enabled) {
        "enableDetailedDiagramsForAllSinks=true is no longer supported: P7 emits only the bounded endpoint-only " +
            "summarized all-sinks presentation; detailed evidence remains available in one-sink presentations"
    }
}

/**
 * Uses the sink's own DAG.
 */
fun reachedSinkSegments(
    sink: Sink,
    configuredSourceInstructionIds: Set<String>,
): List<DataFlowSegment> = reachedSinkSegments(sink, sink.dataFlowDAG, configuredSourceInstructionIds)

/**
 * Returns the segments that a forward search from source segments reaches and that contain the
 * sink's id. With A(source) -> B -> C, where C holds the sink, the result is [C], and a segment D
 * holding the sink but not reached is left out.
 */
fun reachedSinkSegments(
    sink: Sink,
    dag: SinkDataFlowDAG,
    configuredSourceInstructionIds: Set<String>,
): List<DataFlowSegment> {
    val segments = dag.materializedSegments()
    val edges = dag.materializedEdges()
    // A segment counts as a source when any of its instructions is a configured source.
    val sourceSegmentIds = segments
        .filter { segment -> segment.instructionIds.any(configuredSourceInstructionIds::contains) }
        .mapTo(mutableSetOf()) { segment -> segment.id }
    // Without a source segment nothing can be reached, so the search is skipped.
    if (sourceSegmentIds.isEmpty()) return emptyList()

    // Edges join segment ids, so the adjacency is looked up with the ids the search visits.
    val successors = edges.groupBy({ it.from }, { it.to })
    val reachable = mutableSetOf<String>()
    val frontier = ArrayDeque(sourceSegmentIds)
    while (frontier.isNotEmpty()) {
        val segmentId = frontier.removeFirst()
        // add() is false for a segment already seen, so each segment is expanded once and joins or
        // cycles end the loop.
        if (!reachable.add(segmentId)) continue
        successors[segmentId].orEmpty().forEach(frontier::addLast)
    }
    // Keeps the materialized order of the segments.
    return segments.filter { segment ->
        segment.id in reachable && sink.id in segment.instructionIds
    }
}

/**
 * Returns null when nothing was expected to render, otherwise one HIGH violation whose text gives
 * the cause.
 */
fun emptyDiagramCellViolation(
    path: String,
    noAnalyzerSegmentDag: Boolean,
    hasReachedConfiguredSink: Boolean,
    evidenceMode: AnalysisEvidenceMode,
): DiagramCompletenessViolation? {
    // With no DAG and no reached sink an empty cell is expected. With no DAG but a reached sink it
    // is still a violation.
    if (noAnalyzerSegmentDag && !hasReachedConfiguredSink) {
        return null
    }

    return DiagramCompletenessViolation(
        severity = ProblemSeverity.HIGH,
        message = when {
            // The missing DAG is checked before the evidence mode, so it takes precedence even in
            // exploratory runs.
            noAnalyzerSegmentDag ->
                "detailed_per_segment diagram cannot render because analyzer emitted no data-flow DAG segments: $path"

            evidenceMode == AnalysisEvidenceMode.EXPLORATORY ->
                "provisional exploratory analysis projected to 0 data-flow nodes; taint may stop at an active NOP boundary: $path"

            else ->
                "enabled diagram cell cannot render because analysis data projected to 0 nodes: $path"
        },
    )
}

/**
 * Sources are instruction views flagged as source endpoints plus the source instruction ids each
 * segment view carries. Sinks are built the same way in a second pass.
 */
fun p7DataFlowEndpointInstructionIds(graph: Vista): P7DataFlowEndpointInstructionIds {
    val sourceIds = buildSet {
        graph.codeConstructViews.forEach { view ->
            if (view.construct is CodeInstruction && view.isDiagramSourceEndpoint) {
                add(view.construct.id)
            }
            // A segment adds its ids even when those instructions have no view of their own in the
            // graph.
            if (view.construct.kind == CodeConstructKind.SEGMENT) {
                addAll(view.sourceInstructionIds)
            }
        }
    }
    val sinkIds = buildSet {
        graph.codeConstructViews.forEach { view ->
            if (view.construct is CodeInstruction && view.isDiagramSinkEndpoint) {
                add(view.construct.id)
            }
            if (view.construct.kind == CodeConstructKind.SEGMENT) {
                addAll(view.sinkInstructionIds)
            }
        }
    }
    return P7DataFlowEndpointInstructionIds(sourceIds = sourceIds, sinkIds = sinkIds)
}

/**
 * Runs three checks and returns one message per failure, or an empty list when consistent:
 * rendered sources not configured, rendered sinks not configured, and reached configured sinks
 * that were not rendered. For example, configured {s1, s2} and rendered {s1, s3} give one message
 * with extraSources=[s3].
 */
fun validateP7DataFlowEndpointInstructionIds(
    configuredSourceIds: Set<String>,
    configuredSinkIds: Set<String>,
    configuredSinkSymbols: Set<String>,
    leakedConfiguredSinkIds: Set<String>,
    renderedSourceIds: Set<String>,
    renderedSinkIds: Set<String>,
    graphLabel: String,
    requireReachedSinks: Boolean,
): List<String> {
    val messages = mutableListOf<String>()
    // Ids are sorted in every message so the text is the same on each run.
    renderedSourceIds.minus(configuredSourceIds).takeIf(Set<String>::isNotEmpty)?.let { extraSourceIds ->
        messages +=
            "data-flow diagram contains source endpoint(s) outside this analyzer run: $graphLabel " +
                "extraSources=${extraSourceIds.sorted()} configuredSources=${configuredSourceIds.sorted()}"
    }
    renderedSinkIds.minus(configuredSinkIds).takeIf(Set<String>::isNotEmpty)?.let { extraSinkIds ->
        messages +=
            "data-flow diagram contains sink endpoint(s) outside this analyzer run: $graphLabel " +
                "extraSinks=${extraSinkIds.sorted()} configuredSinkIds=${configuredSinkIds.sorted()} " +
                "configuredSinkSymbols=${configuredSinkSymbols.sorted()}"
    }
    // The difference is always computed, but it is reported only when reached sinks are required.
    leakedConfiguredSinkIds.minus(renderedSinkIds).takeIf(Set<String>::isNotEmpty)?.let { missingSinkIds ->
        if (requireReachedSinks) {
            messages +=
                "data-flow diagram dropped reached configured sink endpoint(s): $graphLabel " +
                    "missingSinks=${missingSinkIds.sorted()} renderedSinks=${renderedSinkIds.sorted()}"
        }
    }
    return messages
}

/**
 * The same three checks as for instruction ids, on segment ids. They are skipped entirely when
 * segment validation is off.
 */
fun validateP7DataFlowEndpointSegmentIds(
    validateAnalyzerSegmentIds: Boolean,
    configuredSourceSegmentIds: Set<String>,
    configuredSinkSegmentIds: Set<String>,
    leakedConfiguredSinkSegmentIds: Set<String>,
    renderedSourceSegmentIds: Set<String>,
    renderedSinkSegmentIds: Set<String>,
    graphLabel: String,
    requireReachedSinkSegments: Boolean,
): List<String> {
    if (!validateAnalyzerSegmentIds) return emptyList()
    val messages = mutableListOf<String>()
    renderedSourceSegmentIds.minus(configuredSourceSegmentIds).takeIf(Set<String>::isNotEmpty)?.let { extraSegmentIds ->
        messages +=
            "data-flow diagram contains source segment endpoint(s) outside this analyzer run: $graphLabel " +
                "extraSourceSegments=${extraSegmentIds.sorted()} " +
                "configuredSourceSegments=${configuredSourceSegmentIds.sorted()}"
    }
    renderedSinkSegmentIds.minus(configuredSinkSegmentIds).takeIf(Set<String>::isNotEmpty)?.let { extraSegmentIds ->
        messages +=
            "data-flow diagram contains sink segment endpoint(s) outside this analyzer run: $graphLabel " +
                "extraSinkSegments=${extraSegmentIds.sorted()} " +
                "configuredSinkSegments=${configuredSinkSegmentIds.sorted()}"
    }
    leakedConfiguredSinkSegmentIds.minus(renderedSinkSegmentIds).takeIf(Set<String>::isNotEmpty)?.let { missingSegmentIds ->
        if (requireReachedSinkSegments) {
            messages +=
                "data-flow diagram dropped reached configured sink segment endpoint(s): $graphLabel " +
                    "missingSinkSegments=${missingSegmentIds.sorted()} " +
                    "renderedSinkSegments=${renderedSinkSegmentIds.sorted()}"
        }
    }
    return messages
}

/**
 * Endpoints here come only from instruction views, not from the ids carried by segments as in the
 * data-flow check.
 */
fun controlFlowSummaryEndpointViolations(graph: Vista, graphLabel: String): List<String> {
    val sourceInstructionIds = graph.codeConstructViews
        .mapNotNullTo(mutableSetOf()) { view ->
            val instruction = view.construct as? CodeInstruction ?: return@mapNotNullTo null
            instruction.id.takeIf { view.isDiagramSourceEndpoint }
        }
    val sinkInstructionIds = graph.codeConstructViews
        .mapNotNullTo(mutableSetOf()) { view ->
            val instruction = view.construct as? CodeInstruction ?: return@mapNotNullTo null
            instruction.id.takeIf { view.isDiagramSinkEndpoint }
        }
    val endpointIds = sourceInstructionIds + sinkInstructionIds
    // A graph with no endpoints yields no messages, and its edges are not checked.
    if (endpointIds.isEmpty()) return emptyList()

    val controlFlowEdges = graph.edges.filter { it.kind == EdgeKind.CONTROL_FLOW }
    // An edge is invalid when either end is not an endpoint.
    val invalidEdges = controlFlowEdges
        .filterNot { it.sourceId in endpointIds && it.targetId in endpointIds }
        .map { it.sourceId to it.targetId }
    // A self-loop between endpoints passes the invalid-edge check, so it is reported on its own.
    val selfEdges = controlFlowEdges
        .filter { it.sourceId == it.targetId }
        .map { it.sourceId to it.targetId }
    // Each edge stands for the physical endpoint pairs in its provenance. An edge without
    // provenance stands for itself, so cycles are sought among physical pairs.
    val physicalEndpointEdges = controlFlowEdges.flatMap { edge ->
        edge.endpointEdgeProvenance.ifEmpty {
            listOf(EndpointEdgeProvenance(edge.sourceId, edge.targetId))
        }
    }
    val physicalCycle = firstDirectedCycle(physicalEndpointEdges.map { it.sourceId to it.targetId })
    val messages = mutableListOf<String>()
    if (invalidEdges.isNotEmpty()) {
        // Lists at most ten edges. With 13 invalid edges the text shows ten and "... (+3 more)".
        messages +=
            "control-flow summarized graph contains non-endpoint edge(s): $graphLabel " +
                "invalidEdges=${invalidEdges.take(10)}${if (invalidEdges.size > 10) " ... (+${invalidEdges.size - 10} more)" else ""} " +
                "endpoints=${endpointIds.sorted()}"
    }
    if (selfEdges.isNotEmpty()) {
        messages +=
            "control-flow summarized graph contains self-loop endpoint edge(s): $graphLabel " +
                "selfEdges=${selfEdges.take(10)}${if (selfEdges.size > 10) " ... (+${selfEdges.size - 10} more)" else ""}"
    }
    if (physicalCycle != null) {
        messages +=
            "control-flow summarized graph contains physical endpoint cycle: $graphLabel cycle=$physicalCycle"
    }
    return messages
}

/**
 * Depth-first search with three states. Returns the first cycle found, closed by repeating its
 * start: edges a->b, b->c, c->a give [a, b, c, a]. The search follows edge and vertex insertion
 * order, so the result is fixed for a given edge list.
 */
private fun firstDirectedCycle(edges: List<Pair<String, String>>): List<String>? {
    val graph = edges.groupBy({ it.first }, { it.second })
    // Includes vertices that only appear as targets, so every vertex gets a state.
    val vertices = buildSet {
        edges.forEach { (source, target) ->
            add(source)
            add(target)
        }
    }
    val state = mutableMapOf<String, VisitState>()
    val path = mutableListOf<String>()

    fun visit(vertex: String): List<String>? {
        state[vertex] = VisitState.VISITING
        path += vertex
        graph[vertex].orEmpty().forEach { successor ->
            when (state[successor]) {
                // A successor still being visited is on the current path, so the cycle is the path
                // from it onward.
                VisitState.VISITING -> {
                    val start = path.indexOf(successor)
                    return path.drop(start) + successor
                }
                // A finished vertex was fully explored without yielding a cycle, so it is not
                // entered again.
                VisitState.VISITED -> Unit
                // A cycle found deeper is returned at once, leaving state and path as they are
                // because the search ends.
                null -> visit(successor)?.let { return it }
            }
        }
        // The vertex leaves the path before it is marked finished, so the path always holds
        // exactly the vertices being visited.
        path.removeAt(path.lastIndex)
        state[vertex] = VisitState.VISITED
        return null
    }

    vertices.forEach { vertex ->
        if (state[vertex] == null) {
            visit(vertex)?.let { return it }
        }
    }
    return null
}

/**
 * An absent entry means unseen. VISITING means on the current search path, and VISITED means fully
 * explored.
 */
private enum class VisitState {
    VISITING,
    VISITED,
}

/** A completeness problem of one P7 run, with the severity it is reported at. */
data class DiagramCompletenessViolation(val severity: ProblemSeverity, val message: String)

/** The configured source and sink instructions a data-flow diagram shows. */
data class P7DataFlowEndpointInstructionIds(val sourceIds: Set<String>, val sinkIds: Set<String>)

/** A logical sink of an analysis as its endpoint sidecar names it: the sink [symbol] and its file-name [slug]. */
data class StigP7LogicalSinkMetadata(val symbol: String, val slug: String)

/** One presentation of an analysis: all its sinks, or the one logical sink [logicalSinkSymbol], titled [viewTitle]. */
data class StigP7PresentationProjection(val mergeMode: MergeMode, val viewTitle: String, val logicalSinkSymbol: String?)

/**
 * The gaps an analysis can show at a logical sink: a data-and-control-flow analysis expects its sources to reach
 * it (a gap is a missing flow), a cascading-failures analysis expects them not to (a gap is a cascading fault).
 */
enum class StigKnownGapKind { MISSING_EXPECTED_FLOW, CASCADING_FAULT }

/** Whether the gap of [kind] is present at the logical sink [stigLogicalSinkSymbol] in [analysisFile]. */
data class StigKnownGapObservation(
    val kind: StigKnownGapKind,
    val stigLogicalSinkSymbol: String,
    val sinkASIL: String,
    val stigLogicalSinkGapPresent: Boolean,
    val analysisFile: String,
)

/**
 * The problems of the observed gaps against the known ones: a present cascading fault that [knownFaults] does not
 * name, a present missing flow that [requiredFlows] does not name, and each known gap that no analysis shows any
 * more.
 */
fun evaluateKnownFlowGaps(
    observations: List<StigKnownGapObservation>,
    knownFaults: List<String>,
    requiredFlows: List<String>,
): List<StigProblem> {
    /**
     * Both kinds are keys, so getValue below always finds a set. Duplicate names collapse in
     * toSet.
     */
    val known = mapOf(StigKnownGapKind.CASCADING_FAULT to knownFaults.toSet(), StigKnownGapKind.MISSING_EXPECTED_FLOW to requiredFlows.toSet())
    /**
     * Each present gap whose symbol is not known for its kind becomes a HIGH problem tied to its
     * analysis file.
     */
    val unknown = observations.filter { it.stigLogicalSinkGapPresent && it.stigLogicalSinkSymbol !in known.getValue(it.kind) }.map {
        val what = if (it.kind == StigKnownGapKind.CASCADING_FAULT) "cascading fault reaches" else "expected data flow is missing at"
        PostconditionViolated("$what logical sink '${it.stigLogicalSinkSymbol}' (sink ASIL ${it.sinkASIL})", ProblemSeverity.HIGH, it.analysisFile)
    }
    /**
     * A known symbol is stale when no observation of the same kind shows that gap present. For
     * example, knownFaults ["s"] with CASCADING_FAULT at s observed absent gives "known
     * cascading_fault at logical sink 's' is not observed any more".
     */
    val stale = known.flatMap { (kind, symbols) ->
        symbols.filter { symbol -> observations.none { it.kind == kind && it.stigLogicalSinkSymbol == symbol && it.stigLogicalSinkGapPresent } }.map {
            PostconditionViolated("known ${kind.name.lowercase()} at logical sink '$it' is not observed any more", ProblemSeverity.MODERATE)
        }
    }
    /**
     * Unknown gaps come before stale ones.
     */
    return unknown + stale
}

/** Demangles symbols in batches through [resolve] and keeps every answer for later look-ups. */
class P7SymbolDemangler(private val resolve: (List<String>) -> Map<String, String>) {
    /**
     * Maps each symbol asked for to its answer. Entries are only ever added.
     */
    private val cache = hashMapOf<String, String>()

    /** How many of the symbols a [preload] demangled now, how many it found cached, and how many the cache holds. */
    data class Preload(val newSymbols: Int, val cachedSymbols: Int, val totalCachedSymbols: Int)

    /**
     * Deduplicates the symbols and resolves only uncached ones in a single call. With {a, b, c}
     * and a cached, it calls resolve([b, c]) and returns newSymbols 2, cachedSymbols 1.
     */
    fun preload(symbols: Sequence<String>): Preload {
        val wanted = symbols.toSet()
        val missing = wanted.filter { it !in cache }
        // When every symbol is cached, resolve is not called.
        if (missing.isNotEmpty()) {
            val resolved = resolve(missing)
            // A symbol the demangler does not know stands for itself.
            missing.forEach { cache[it] = resolved[it] ?: it }
        }
        // totalCachedSymbols counts the whole cache, including symbols from earlier preloads.
        return Preload(missing.size, wanted.size - missing.size, cache.size)
    }

    /** The demangled [symbol], demangling it alone when no preload had it. */
    fun demangle(symbol: String): String? = cache[symbol] ?: run { preload(sequenceOf(symbol)); cache[symbol] }
}

/** Whether [view] names a C++ symbol: a function, or a call of one. */
fun isDemanglableView(view: CodeConstructView): Boolean = demangleCandidate(view)?.startsWith("_Z") == true

/** The mangled name of [view] the demangler resolves: a function's symbol or a call's callee. */
fun demangleCandidate(view: CodeConstructView): String? = view.construct.mangledName

/** The order of analysis types in the per-view summary: by their folder name. */
internal fun AnalysisType.axisTypeKey(): String = folderName()

/** The order of depths in the per-view summary: as declared. */
internal fun AnalysisDepth.axisDepthKey(): Int = ordinal
