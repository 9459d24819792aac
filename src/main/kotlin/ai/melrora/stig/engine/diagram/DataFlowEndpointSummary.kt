package ai.melrora.stig.engine.diagram

/**
 * The endpoints of one analyzer result, or of one logical sink of it: the instructions that call a configured
 * source or sink, the configured sink symbols, which sink instructions tainted data reached, and the data-flow
 * segments (as `<sink instruction>/<segment>` ids) that hold a source or a sink instruction.
 */
data class DataFlowEndpointSummary(
    val configuredSourceInstructionIds: Set<String>,
    val configuredSinkInstructionIds: Set<String>,
    val configuredSinkSymbols: Set<String>,
    val leakedConfiguredSinkInstructionIds: Set<String>,
    val configuredSourceSegmentIds: Set<String>,
    val configuredSinkSegmentIds: Set<String>,
    val leakedConfiguredSinkSegmentIds: Set<String>,
)

/** The id a diagram gives segment [segmentId] of the data-flow DAG of the sink at [sinkInstructionId]. */
fun presentationSegmentId(sinkInstructionId: String, segmentId: String): String = "$sinkInstructionId/$segmentId"

/** The instructions that call a configured source of [analysis] (the analyzer marks them as leaking). */
fun configuredSourceInstructionIds(analysis: AnalysisResult): Set<String> {
    val sources = analysis.codeAnalysisConfiguration.configuredSources.toSet()
    return analysis.controlFlowGraph.nodes.filter { it.leaking || it.calleeSymbol in sources }.mapTo(linkedSetOf()) { it.id }
}

/**
 * The endpoint summary of [analysis], of its configured sinks or of those calling [logicalSinkSymbol]. With
 * [requireEndpointEvidence], a reached sink of an analysis that emitted its data-flow graph must lie in a segment
 * of its DAG, else this throws.
 */
fun dataFlowEndpointSummary(
    analysis: AnalysisResult,
    requireEndpointEvidence: Boolean,
    logicalSinkSymbol: String?,
): DataFlowEndpointSummary {
    val sinks = analysis.sinks.filter { it.isConfigured && (logicalSinkSymbol == null || it.calleeSymbol == logicalSinkSymbol) }
    val sourceIds = configuredSourceInstructionIds(analysis)
    val sourceSegments = linkedSetOf<String>()
    val sinkSegments = linkedSetOf<String>()
    val leakedSinkSegments = linkedSetOf<String>()
    sinks.forEach { sink ->
        val withSink = analysis.materializedDataFlowDAG(sink).materializedSegments().filter { segment ->
            if (segment.instructionIds.any(sourceIds::contains)) sourceSegments += presentationSegmentId(sink.id, segment.id)
            sink.id in segment.instructionIds
        }.map { presentationSegmentId(sink.id, it.id) }
        sinkSegments += withSink
        if (sink.leaked) leakedSinkSegments += withSink
        check(!requireEndpointEvidence || !sink.leaked || analysis.codeAnalysisConfiguration.emitDataFlowGraph != true || withSink.isNotEmpty()) {
            "Reached sink '${sink.calleeSymbol}' at instruction ${sink.id} has no data-flow segment holding it."
        }
    }
    return DataFlowEndpointSummary(
        configuredSourceInstructionIds = sourceIds,
        configuredSinkInstructionIds = sinks.mapTo(linkedSetOf()) { it.id },
        configuredSinkSymbols = logicalSinkSymbol?.let { setOf(it) } ?: analysis.codeAnalysisConfiguration.configuredSinks.toSet(),
        leakedConfiguredSinkInstructionIds = sinks.filter { it.leaked }.mapTo(linkedSetOf()) { it.id },
        configuredSourceSegmentIds = sourceSegments,
        configuredSinkSegmentIds = sinkSegments,
        leakedConfiguredSinkSegmentIds = leakedSinkSegments,
    )
}
