package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import java.util.ArrayDeque

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    /**
     * Builds the endpoint symbol sets. A source uses its recorded endpoint symbol, then the
     * callee, then the function. Blank names are dropped, and the linked sets keep first-seen
     * order without duplicates.
     */
    private fun extractReducedEndpoints(graph: FullGraph): ReducedEndpoints {
        val sources =
            graph.sourceNodeIds
                .mapNotNull { id ->
                    graph.sourceEndpointSymbolsByNodeId[id]
                        ?: graph.nodesById[id]?.callee
                        ?: graph.nodesById[id]?.function
                }.filter { it.isNotBlank() }
                .toCollection(linkedSetOf())
        val sinks =
            graph.sinkNodeIds
                .mapNotNull { id ->
                    val node = graph.nodesById[id] ?: return@mapNotNull null
                    // A sink call is named by its callee, falling back to the function. Any other
                    // sink node is named by the function that contains it.
                    if (node.isSinkCall) node.callee ?: node.function else node.function
                }.filter { it.isNotBlank() }
                .toCollection(linkedSetOf())
        return ReducedEndpoints(sources, sinks)
    }

    /**
     * Returns (source symbol, sink symbol) pairs where some source node reaches some sink node.
     * For example, with edges a->b and b->c, source a = "read" and sink c = "write", the result is
     * {("read", "write")}.
     */
    private fun deriveReducedEdgesFromGraph(graph: FullGraph): Set<Pair<String, String>> {
        // With no sources or no sinks, no pair can exist.
        if (graph.sourceNodeIds.isEmpty() || graph.sinkNodeIds.isEmpty()) return emptySet()
        // Prefers data edges. Only when there are none does it traverse every edge, including
        // control edges.
        val traversalEdges = dataEdges(graph).ifEmpty { graph.edges }
        if (traversalEdges.isEmpty()) return emptySet()

        // Edges are reversed so the search can walk from sinks back toward sources.
        val reverseAdjacency = LinkedHashMap<String, MutableSet<String>>()
        traversalEdges.forEach { (src, dst) ->
            reverseAdjacency.getOrPut(dst) { linkedSetOf() }.add(src)
        }

        val sourceSymbolByNodeId =
            graph.sourceNodeIds
                .mapNotNull { id ->
                    val symbol = graph.sourceEndpointSymbolsByNodeId[id]
                        ?: graph.nodesById[id]?.callee
                        ?: graph.nodesById[id]?.function
                    symbol?.takeIf { it.isNotBlank() }?.let { id to it }
                }.toMap()
        // Every source id may lack a usable symbol, which would leave nothing to report.
        if (sourceSymbolByNodeId.isEmpty()) return emptySet()

        val sinkSymbolByNodeId =
            graph.sinkNodeIds
                .mapNotNull { id ->
                    val node = graph.nodesById[id] ?: return@mapNotNull null
                    val symbol = if (node.isSinkCall) node.callee ?: node.function else node.function
                    symbol.takeIf { it.isNotBlank() }?.let { id to it }
                }.toMap()
        if (sinkSymbolByNodeId.isEmpty()) return emptySet()

        // Sink nodes that share a symbol are searched together in one walk, so each predecessor is
        // visited once per symbol rather than once per node.
        val sinkNodeIdsBySymbol = sinkSymbolByNodeId.entries.groupBy({ it.value }, { it.key })
        val derivedEdges = linkedSetOf<Pair<String, String>>()

        // Walk backwards from every sink node and record each source node reached on the way.
        sinkNodeIdsBySymbol.forEach { (sinkSymbol, sinkNodeIds) ->
            val visited = linkedSetOf<String>()
            val queue = ArrayDeque<String>()
            sinkNodeIds.forEach { sinkNodeId ->
                if (visited.add(sinkNodeId)) queue.add(sinkNodeId)
            }

            while (queue.isNotEmpty()) {
                val nodeId = queue.removeFirst()
                val sourceSymbol = sourceSymbolByNodeId[nodeId]
                // A sink node that is also a source counts as reaching itself.
                if (sourceSymbol != null) derivedEdges.add(sourceSymbol to sinkSymbol)

                reverseAdjacency[nodeId].orEmpty().forEach { pred ->
                    if (visited.add(pred)) queue.add(pred)
                }
            }
        }

        return derivedEdges
    }

    private fun buildFullEvidence(
        graph: FullGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
    ): String {
        // An empty graph yields a one-line notice instead of empty section headers.
        if (graph.nodesById.isEmpty()) {
            return "No instruction-level data-flow facts found in raw results.\n"
        }
        val sb = StringBuilder()
        sb.appendLine("Instruction-level data-flow evidence (derived from PhASAR N: statements via def/use, load/store, and call/sequence links):")
        sb.appendLine(
            "  nodes=${graph.nodesById.size}, edges=${graph.edges.size}, sourceNodes=${graph.sourceNodeIds.size}, sinkNodes=${graph.sinkNodeIds.size}",
        )
        // Data edges are counted as every edge that is not a control edge.
        sb.appendLine("  dataEdges=${graph.edges.size - graph.controlEdges.size}, controlEdges=${graph.controlEdges.size}")
        // Each step feeds the next: source ASILs, then the sources that reach each node, then the
        // incoming ASILs per node, then the sink checks.
        val sourceAsilByNodeId = computeSourceNodeAsils(graph, cfg)
        val sourceOriginsByNodeId = computeSourceOriginNodeIds(graph, sourceAsilByNodeId.keys)
        val incomingAsilByNodeId = computeIncomingAsils(sourceOriginsByNodeId, sourceAsilByNodeId)
        val interferenceByNodeId = computeSinkInterferenceChecks(graph, incomingAsilByNodeId, nameLabels, cfg)
        if (interferenceByNodeId.isNotEmpty()) {
            sb.appendLine()
            // Checks are sorted by node id so the output is stable from run to run.
            interferenceByNodeId.values
                .sortedBy { it.nodeId }
                .forEach { check ->
                    sb.appendLine(toEvidenceLine(check))
                }
        }
        sb.appendLine()
        if (graph.sourceNodeIds.isNotEmpty()) {
            sb.appendLine("Source nodes:")
            sortIds(graph.sourceNodeIds).forEach { id ->
                val node = graph.nodesById[id] ?: return@forEach
                val fn =
                    graph.sourceEndpointSymbolsByNodeId[id]
                        ?: node.callee
                        ?: node.function
                val label = formatEndpointLabel(fn, nameLabels, cfg, "Source")
                sb.appendLine("  $id: $label")
            }
            sb.appendLine()
        }
        if (graph.sinkNodeIds.isNotEmpty()) {
            sb.appendLine("Sink nodes:")
            sortIds(graph.sinkNodeIds).forEach { id ->
                val node = graph.nodesById[id] ?: return@forEach
                val fn = if (node.isSinkCall) node.callee ?: node.function else node.function
                val label = formatEndpointLabel(fn, nameLabels, cfg, "Sink")
                sb.appendLine("  $id: $label")
            }
            sb.appendLine()
        }
        sb.appendLine("Nodes:")
        sortIds(graph.nodesById.keys).forEach { id ->
            val node = graph.nodesById[id] ?: return@forEach
            // Statements are shown with demangled names substituted from nameLabels.
            val stmt = applyDemangledNames(node.statement, nameLabels)
            sb.appendLine("  $id | ${node.function} | ${stmt}")
        }
        sb.appendLine()
        sb.appendLine("Edges:")
        if (graph.edges.isEmpty()) {
            sb.appendLine("  <none>")
        } else {
            sortEdges(graph.edges).forEach { (src, dst) ->
                sb.appendLine("  $src -> $dst")
            }
        }
        return sb.toString()
    }
}
