package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    enum class FullGraphSimplifyMode {
        NONE,
        ALL,
        OUTSIDE_DEFAULT_NAMESPACE,
    }

    /**
     * Splits on whitespace, commas or semicolons and strips leading and trailing "::", so
     * "::a::b::, c;c" gives ["a", "b"]... no: gives ["a::b", "c"], with duplicates dropped and
     * first order kept. A blank or unset value gives an empty list.
     */
    private fun configuredDefaultNamespaces(): List<String> {
        val raw = defaultNamespace.orNull?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        return raw
            .split(Regex("[\\s,;\\r\\n]+"))
            .map { it.trim().removePrefix("::").removeSuffix("::") }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun simplifyFullGraphForReadability(
        graph: FullGraph,
        mode: FullGraphSimplifyMode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>,
    ): FullGraph {
        // NONE returns the input graph unchanged. The other modes are decided per node by
        // shouldSimplifyTransitNodeForMode.
        if (mode == FullGraphSimplifyMode.NONE) return graph
        // Each pass removes one node and rebuilds the adjacency maps, so the cost grows with nodes
        // times edges. Larger graphs are returned unsimplified.
        val maxNodesForSimplification = 20_000
        val maxEdgesForSimplification = 120_000
        if (graph.nodesById.size > maxNodesForSimplification || graph.edges.size > maxEdgesForSimplification) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: skipping readability simplification " +
                    "(nodes={}, edges={}, mode='{}')",
                graph.nodesById.size,
                graph.edges.size,
                mode,
            )
            return graph
        }

        var current = graph
        // The loop ends because every pass removes exactly one node, or it returns when none
        // qualifies. A graph with no edges is returned as is.
        while (current.edges.isNotEmpty()) {
            // Insertion-ordered maps and sets keep node choice and output order deterministic
            // across runs, which the cacheable task relies on.
            val incoming = LinkedHashMap<String, MutableSet<String>>()
            val outgoing = LinkedHashMap<String, MutableSet<String>>()
            current.edges.forEach { (from, to) ->
                outgoing.getOrPut(from) { linkedSetOf() }.add(to)
                incoming.getOrPut(to) { linkedSetOf() }.add(from)
            }

            val removable = current.nodesById.values.firstOrNull { node ->
                if (node.id in current.sourceNodeIds || node.id in current.sinkNodeIds) return@firstOrNull false
                if (node.callee == null) {
                    val preds = incoming[node.id].orEmpty()
                    val succs = outgoing[node.id].orEmpty()
                    if (preds.size != 1 || succs.size != 1) return@firstOrNull false
                    val predId = preds.first()
                    val succId = succs.first()
                    if (predId == node.id || succId == node.id || predId == succId) return@firstOrNull false

                    val predNode = current.nodesById[predId]
                    val succNode = current.nodesById[succId]
                    if (predNode == null || succNode == null) return@firstOrNull false
                    if (predNode.function != node.function || succNode.function != node.function) return@firstOrNull false

                    return@firstOrNull shouldSimplifyTransitNodeForMode(
                        node = node,
                        predecessor = predNode,
                        successor = succNode,
                        mode = mode,
                        defaultNamespaces = defaultNamespaces,
                        nameLabels = nameLabels,
                    )
                }
                return@firstOrNull false
            } ?: return current

            val removedId = removable.id
            val predecessor = incoming[removedId]?.singleOrNull()
            val successor = outgoing[removedId]?.singleOrNull()

            val nextNodes = current.nodesById.filterKeys { it != removedId }
            val nextEdges = current.edges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            val nextControl = current.controlEdges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            // Bridging the removed node keeps the path. The new edge counts as control only if
            // both replaced edges were control edges.
            if (predecessor != null && successor != null && predecessor != successor) {
                nextEdges.add(predecessor to successor)
                val predWasControl = (predecessor to removedId) in current.controlEdges
                val succWasControl = (removedId to successor) in current.controlEdges
                if (predWasControl && succWasControl) {
                    nextControl.add(predecessor to successor)
                }
            }

            current = FullGraph(
                nodesById = nextNodes,
                edges = nextEdges,
                controlEdges = nextControl,
                sourceNodeIds = current.sourceNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                sinkNodeIds = current.sinkNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                functionCallEdges = current.functionCallEdges,
                sourceEndpointSymbolsByNodeId = current.sourceEndpointSymbolsByNodeId
                    .filterKeys { it in nextNodes },
            )
        }
        return current
    }

    private fun bypassNonEndpointCallNodes(
        graph: FullGraph,
        nameLabels: Map<String, String>,
    ): FullGraph {
        val maxNodesForBypass = 20_000
        val maxEdgesForBypass = 120_000
        if (graph.nodesById.size > maxNodesForBypass || graph.edges.size > maxEdgesForBypass) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: skipping non-endpoint call-node bypass (nodes={}, edges={})",
                graph.nodesById.size,
                graph.edges.size,
            )
            return graph
        }

        var current = graph
        while (current.edges.isNotEmpty()) {
            val incoming = LinkedHashMap<String, MutableSet<String>>()
            val outgoing = LinkedHashMap<String, MutableSet<String>>()
            current.edges.forEach { (from, to) ->
                outgoing.getOrPut(from) { linkedSetOf() }.add(to)
                incoming.getOrPut(to) { linkedSetOf() }.add(from)
            }

            // Removes call nodes that are neither source nor sink calls and whose callee is not
            // kept by shouldKeepNonEndpointCallNode, one per pass.
            val removable = current.nodesById.values.firstOrNull { node ->
                node.callee != null &&
                    !node.isSourceCall &&
                    !node.isSinkCall &&
                    !shouldKeepNonEndpointCallNode(node, nameLabels)
            } ?: return current

            val removedId = removable.id
            val predecessors = incoming[removedId].orEmpty()
            val successors = outgoing[removedId].orEmpty()

            val nextNodes = current.nodesById.filterKeys { it != removedId }
            val nextEdges = current.edges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()
            val nextControl = current.controlEdges
                .filterNot { (from, to) -> from == removedId || to == removedId }
                .toMutableSet()

            // Reconnect every predecessor to every successor of the removed call node.
            predecessors.forEach { predecessor ->
                successors.forEach { successor ->
                    if (predecessor == successor) return@forEach
                    // Drops pairs that involve the removed node itself, which happens when it had
                    // a self-loop. For example, preds {a, x} and succs {x, b} with x removed give
                    // only a→b.
                    if (predecessor !in nextNodes || successor !in nextNodes) return@forEach
                    nextEdges.add(predecessor to successor)
                    if ((predecessor to removedId) in current.controlEdges &&
                        (removedId to successor) in current.controlEdges
                    ) {
                        nextControl.add(predecessor to successor)
                    }
                }
            }

            current = FullGraph(
                nodesById = nextNodes,
                edges = nextEdges,
                controlEdges = nextControl,
                sourceNodeIds = current.sourceNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                sinkNodeIds = current.sinkNodeIds.filterTo(LinkedHashSet()) { it in nextNodes },
                functionCallEdges = current.functionCallEdges,
                sourceEndpointSymbolsByNodeId = current.sourceEndpointSymbolsByNodeId
                    .filterKeys { it in nextNodes },
            )
        }
        return current
    }

    /**
     * The label is looked up by callee, falling back to the raw callee. Any name containing "read"
     * in any case, such as "ReadAll" or "spread", is kept.
     */
    private fun shouldKeepNonEndpointCallNode(node: FullNode, nameLabels: Map<String, String>): Boolean {
        val callee = node.callee ?: return false
        val calleeName = nameLabels[callee] ?: callee
        return calleeName.contains("read", ignoreCase = true)
    }
}
