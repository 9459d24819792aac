package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    companion object {
    }

    // Sort key for summary evidence: the display label of the target node, or its id when unlabelled.
    private fun summaryEvidenceLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.second] ?: pair.second

    /**
     * Falls back to the raw source id when the node has no display label.
     */
    private fun dotFirstLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.first] ?: pair.first

    private fun dotSecondLabel(nameLabels: Map<String, String>, pair: Pair<String, String>): String =
        nameLabels[pair.second] ?: pair.second

    /**
     * The unchecked cast throws if an entry's value is null or anything other than a
     * SinkInterferenceCheck, so only pass entries from maps holding those checks.
     */
    private fun isFailedSinkCheck(entry: Map.Entry<*, *>): Boolean {
        val check = entry.value as SinkInterferenceCheck
        return check.failed
    }

    /**
     * Exact string match on the edge target, with no label lookup.
     */
    private fun matchesSinkFunction(sinkFunction: String, pair: Pair<String, String>): Boolean =
        pair.second == sinkFunction

    /**
     * Returns null when the edge's source function has no recorded ASIL.
     */
    private fun sourceAsilOf(sourceAsilByFunction: Map<String, FullGraphAsil>, pair: Pair<String, String>): FullGraphAsil? =
        sourceAsilByFunction[pair.first]

    private fun compareIds(left: String, right: String): Int =
        compareNodeIds(left, right)

    // Edges are ordered by source node first, then by target node.
    private fun compareEdges(
        left: Pair<String, String>,
        right: Pair<String, String>,
    ): Int {
        val bySource = compareNodeIds(left.first, right.first)
        return if (bySource != 0) bySource else compareNodeIds(left.second, right.second)
    }

    // Keeps an edge unless it enters a taint source or leaves a taint sink.
    private fun isKeptEdge(graph: FullGraph, src: String, dst: String): Boolean =
        dst !in graph.sourceNodeIds && src !in graph.sinkNodeIds

    private data class CallArgumentState(val functionTargets: Set<String>,
        val objectClassCandidates: Set<String>,
        val vtableOwnerCandidates: Set<String>,
        val paramOriginIndexes: Set<Int>)

    private data class CallSite(val callerFunction: String, val callNodeId: String, val calleeFunction: String,
                        val requiredCallerFunction: String? = null,
                        val callArgStateByIndex: Map<Int, CallArgumentState> = emptyMap(),)

    private data class ContractedEdge(val from: String, val to: String, val steps: Int)

    private data class ConversionResult(
        val reducedEdgeCount: Int,
        val fullNodeCount: Int,
        val fullEdgeCount: Int,
    ) {
        /**
         * True when the reduced graph has an edge or the full graph has a node; the full edge
         * count alone never decides it.
         */
        val hasAnyGraph: Boolean
            get() = reducedEdgeCount > 0 || fullNodeCount > 0
    }

    private data class EndpointAsilMetadata(
        val sourceAsilByFunction: Map<String, FullGraphAsil>,
        val sinkAsilByFunction: Map<String, FullGraphAsil>,
    )
}
