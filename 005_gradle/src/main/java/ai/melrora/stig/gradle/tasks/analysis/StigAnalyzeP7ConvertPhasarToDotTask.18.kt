package ai.melrora.stig.gradle.tasks.analysis

import java.util.ArrayDeque
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    private fun computeSourceOriginNodeIds(
        graph: FullGraph,
        sourceOriginNodeIds: Set<String>,
    ): Map<String, Set<String>> {
        val edges = graph.dataEdges()
        val nodes = graph.nodesById.keys
        // With nothing to propagate, each source is its own only origin and no other node gets an
        // entry.
        if (nodes.isEmpty() || edges.isEmpty() || sourceOriginNodeIds.isEmpty()) {
            return sourceOriginNodeIds.associateWith { setOf(it) }
        }

        val outgoing = linkedMapOf<String, MutableSet<String>>()
        for ((from, to) in edges) {
            // Edges between two source nodes are not followed, so each source
            // starts its own flow instead of inheriting an enclosing source's origin.
            if (from in graph.sourceNodeIds && to in graph.sourceNodeIds) {
                continue
            }
            outgoing.getOrPut(from) { mutableSetOf() }.add(to)
        }

        val originsByNodeId = linkedMapOf<String, MutableSet<String>>()
        val queue = ArrayDeque<String>()

        for (sourceNodeId in sourceOriginNodeIds) {
            originsByNodeId.getOrPut(sourceNodeId) { mutableSetOf() }.add(sourceNodeId)
            queue.add(sourceNodeId)
        }

        while (queue.isNotEmpty()) {
            val currentNodeId = queue.removeFirst()
            // Snapshot the set, because a self-loop makes the successor set the same object and
            // addAll would then change the set it is reading.
            val currentOrigins = originsByNodeId[currentNodeId].orEmpty().toSet()
            for (successor in outgoing[currentNodeId].orEmpty()) {
                val successorOrigins = originsByNodeId.getOrPut(successor) { mutableSetOf() }
                val previousSize = successorOrigins.size
                successorOrigins.addAll(currentOrigins)
                // A node is queued again only when its origin set grew. Sets only grow and are
                // bounded by the number of sources, so the loop always terminates.
                if (successorOrigins.size != previousSize) {
                    queue.add(successor)
                }
            }
        }

        return originsByNodeId.mapValues { (_, origins) -> origins.toSet() }
    }

    private fun computeSourceNodeAsils(
        graph: FullGraph,
        cfg: TaintConfig,
    ): Map<String, FullGraphAsil> {
        val sourceAsilByNodeId = linkedMapOf<String, FullGraphAsil>()
        for (node in graph.nodesById.values) {
            if (node.isSinkCall) continue
            if (node.id !in graph.sourceNodeIds) continue
            // Unlike computeNodeAsils, there is no fallback to node.function here, so a source
            // node without an endpoint symbol or callee gets no ASIL.
            val sourceSymbol = graph.sourceEndpointSymbolsByNodeId[node.id] ?: node.callee ?: continue
            // Sources with no configured ASIL default to B, as they do in the other lookups.
            sourceAsilByNodeId[node.id] = cfg.sourceAsilByFunction[sourceSymbol] ?: FullGraphAsil.B
        }
        return sourceAsilByNodeId
    }

    private fun reducedSourceAsilByFunction(cfg: TaintConfig): Map<String, FullGraphAsil> {
        return cfg.sourceFunctions.associateWith { sourceFunction ->
            cfg.sourceAsilByFunction[sourceFunction] ?: FullGraphAsil.B
        }
    }

    private fun endpointKindFor(symbol: String, cfg: TaintConfig): String? {
        val isSource = symbol in cfg.sourceFunctions
        val isSink = symbol in cfg.sinkFunctions
        return when {
            // A symbol listed as both source and sink gets the combined kind.
            isSource && isSink -> "Source/Sink"
            isSource -> "Source"
            isSink -> "Sink"
            else -> null
        }
    }

    private fun formatEndpointLabel(
        symbol: String,
        labels: Map<String, String>,
        cfg: TaintConfig,
        kind: String? = endpointKindFor(symbol, cfg),
    ): String {
        val base = labels[symbol] ?: symbol
        // The label is searched first, then the raw symbol. A result looks like "Sink:
        // FooTopic::a::b", or just the topic when there is no leaf path.
        val topic = extractTopicName(base) ?: extractTopicName(symbol)
        val leafField = extractLeafFieldPath(base) ?: extractLeafFieldPath(symbol)
        val connectorLabel = when {
            topic != null && leafField != null -> "$topic::$leafField"
            topic != null -> topic
            else -> compactFunctionLabel(base)
        }
        return if (kind.isNullOrBlank()) connectorLabel else "$kind: $connectorLabel"
    }

    private fun extractLeafFieldPath(raw: String): String? {
        if (raw.isBlank() || ("SourceLeaf<" !in raw && "SinkLeaf<" !in raw)) return null
        // The lazy group stops before the next '>' or ','. For example,
        // "SourceLeaf<harness::tags::X::a::b>" yields "a::b".
        val leafPathRegex = Regex("""harness::tags::[A-Za-z][A-Za-z0-9_]*::([A-Za-z0-9_:]+?)(?=\s*[>,])""")
        return leafPathRegex.find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.trimEnd(':')
            ?.takeIf { it.isNotBlank() }
    }

    private fun extractTopicName(raw: String): String? {
        if (raw.isBlank()) return null
        // Patterns go from most to least specific, and the first match wins.
        val wrappedTypeRegex = Regex("""(?:^|[<(\s,])(?:adp::)?([A-Za-z][A-Za-z0-9_]*Topic)\b""")
        wrappedTypeRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }

        val adapterSetupRegex =
            Regex("""Set(?:Subscriber|Publish(?:Queue|Once))CallbackINS_(?:\d+)?([A-Za-z][A-Za-z0-9_]*Topic)E""")
        adapterSetupRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }

        val plainTopicRegex = Regex("""([A-Za-z][A-Za-z0-9_]*Topic)\b""")
        plainTopicRegex.find(raw)?.groupValues?.getOrNull(1)?.let { return it }
        return null
    }

    private fun computeIncomingAsils(
        sourceOriginsByNodeId: Map<String, Set<String>>,
        sourceAsilByNodeId: Map<String, FullGraphAsil>,
    ): Map<String, FullGraphAsil> {
        val incomingAsilByNode = linkedMapOf<String, FullGraphAsil>()
        for ((nodeId, originNodes) in sourceOriginsByNodeId) {
            // Origins without a known source ASIL are dropped. A node whose origins all lack one
            // gets no incoming ASIL at all.
            minAsil(originNodes.orEmpty().mapNotNull(sourceAsilByNodeId::get).toSet())?.let { asil ->
                incomingAsilByNode[nodeId] = asil
            }
        }
        return incomingAsilByNode
    }

    private fun computeNodeAsils(
        graph: FullGraph,
        incomingAsilByNodeId: Map<String, FullGraphAsil>,
        cfg: TaintConfig,
    ): Map<String, FullGraphAsil> {
        val asilByNode = linkedMapOf<String, FullGraphAsil>()
        for (node in graph.nodesById.values) {
            when {
                // The sink check comes first, so a node that is both a sink call and a source
                // takes the sink's ASIL.
                node.isSinkCall -> {
                    val sinkSymbol = node.callee ?: node.function
                    asilByNode[node.id] = cfg.sinkAsilByFunction[sinkSymbol] ?: FullGraphAsil.B
                }

                node.id in graph.sourceNodeIds -> {
                    val sourceSymbol = graph.sourceEndpointSymbolsByNodeId[node.id] ?: node.callee ?: node.function
                    asilByNode[node.id] = cfg.sourceAsilByFunction[sourceSymbol] ?: FullGraphAsil.B
                }

                else -> {
                    // Other nodes have an ASIL only if some source flow reached them.
                    incomingAsilByNodeId[node.id]?.let { asilByNode[node.id] = it }
                }
            }
        }
        return asilByNode
    }

    private fun computeSinkInterferenceChecks(
        graph: FullGraph,
        incomingAsilByNodeId: Map<String, FullGraphAsil>,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
    ): Map<String, SinkInterferenceCheck> {
        val checks = linkedMapOf<String, SinkInterferenceCheck>()
        for (sinkNodeId in graph.sinkNodeIds) {
            val sinkNode = graph.nodesById[sinkNodeId] ?: continue
            val sinkSymbol = sinkNode.callee ?: sinkNode.function
            val sinkLabel = formatEndpointLabel(sinkSymbol, nameLabels, cfg, kind = "Sink")
            val aliasAsil = cfg.sinkAsilByFunction[sinkSymbol] ?: FullGraphAsil.B
            val requirementAsil = incomingAsilByNodeId[sinkNodeId]
            checks[sinkNodeId] = SinkInterferenceCheck(
                sinkNodeId = sinkNodeId,
                sinkLabel = sinkLabel,
                sinkAsil = aliasAsil,
                requirementAsil = requirementAsil,
                interferenceDetected = requirementAsil != null && requirementAsil.level < aliasAsil.level,
            )
        }
        return checks
    }

}
