package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.StigIcon
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    private val ACTIVITY_CLUSTER_WHITE_RATIO: Double
    private val NAMESPACE_CLUSTER_WHITE_RATIO: Double
    private val FUNCTION_CLUSTER_WHITE_RATIO: Double
    private val COLOR_BORDER: String
    private val labelLineBreakToken: String

    // --------------------------------------------------------------------------
    // Full program data-flow graph (detailed)
    // --------------------------------------------------------------------------

    /**
     * Build the full program DOT graph: one node per instruction, grouped into
     * activity, namespace and function clusters. Interior IR chains are contracted,
     * and edges are highlighted where a lower incoming ASIL reaches a failed sink check.
     */
    private fun buildFullDot(
        graph: FullGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean,
        activityName: String
    ): String {
        // Sorted ids and edges keep node, cluster and edge order stable across runs, so the same
        // graph yields the same DOT text.
        val orderedNodes = sortIds(graph.nodesById.keys)
            .mapNotNull { graph.nodesById[it] }
        val orderedEdges = sortEdges(graph.edges)
        // A chain entry is a node with an edge into a sink that is neither a sink nor a source
        // itself. These entries become the only way into sinks after rewiring.
        val sinkChainEntries = orderedEdges.asSequence()
            .filter { (from, to) ->
                graph.sinkNodeIds.contains(to) &&
                    !graph.sinkNodeIds.contains(from) &&
                    !graph.sourceNodeIds.contains(from)
            }
            .map { (from, _) -> from }
            .toSet()
        // This is a cross product: every chain entry is wired to every sink, even one it did not
        // feed directly. For example, entries {a, b} and sinks {s1, s2} give four edges.
        val sinkFanInEdges = buildList {
            for (sink in graph.sinkNodeIds) {
                for (entry in sinkChainEntries) {
                    add(entry to sink)
                }
            }
        }
        // Edges leaving a sink or entering a source are dropped, so endpoints stay at the ends of
        // the flow. distinct() removes fan-in edges that repeat an original entry-to-sink edge.
        val keptEdgesForContraction = (orderedEdges.filterNot { (from, to) ->
            graph.sinkNodeIds.contains(from) || graph.sourceNodeIds.contains(to)
        } + sinkFanInEdges).distinct()
        // Sources and sinks are passed as endpoints so contraction keeps them as visible nodes.
        val irContraction = contractInteriorIrChains(
            nodeIds = orderedNodes.map { it.id },
            edges = keptEdgesForContraction,
            controlEdges = graph.controlEdges,
            endpointIds = graph.sourceNodeIds + graph.sinkNodeIds
        )
        val valueAliases = linkedMapOf<String, String>()
        val sourceAsilByNodeId = computeSourceNodeAsils(graph, cfg)
        val sourceOriginsByNodeId = computeSourceOriginNodeIds(graph, sourceAsilByNodeId.keys)
        val incomingAsilByNodeId = computeIncomingAsils(sourceOriginsByNodeId, sourceAsilByNodeId)
        val sinkInterferenceByNodeId = computeSinkInterferenceChecks(
            graph = graph,
            incomingAsilByNodeId = incomingAsilByNodeId,
            nameLabels = nameLabels,
            cfg = cfg
        )
        val maxExpectedFailedSinkReachableByNodeId = computeMaxExpectedFailedSinkReachable(
            graph = graph,
            checksByNodeId = sinkInterferenceByNodeId
        )
        // When coloring is off, the map is empty, so every emitted node and cluster carries a null
        // ASIL.
        val nodeAsilById = if (asilColoringEnabled) computeNodeAsils(graph, incomingAsilByNodeId, cfg) else emptyMap()

        data class NodeEmit(
            val line: String,
            val namespace: String,
            val function: String,
            val asil: FullGraphAsil?
        )

        val nodeEmits = mutableListOf<NodeEmit>()
        for (node in orderedNodes) {
            // Elided interior nodes are not drawn; their flow appears through a contracted edge.
            if (node.id in irContraction.elidedNodeIds) continue
            // A node counts as an endpoint if it is flagged as a call or listed in the graph's
            // source or sink id sets.
            val isSource = node.isSourceCall || graph.sourceNodeIds.contains(node.id)
            val isSink = node.isSinkCall || graph.sinkNodeIds.contains(node.id)
            val functionName = nameLabels[node.function] ?: node.function
            val statement = applyDemangledNames(node.statement, nameLabels)
            val statementLabel = compactInstructionLabel(
                statement = statement,
                callee = node.callee,
                nameLabels = nameLabels,
                valueAliases = valueAliases
            )
            val functionLabel = compactFunctionLabel(functionName)
            // Sources prefer their per-node endpoint symbol, then the callee, then the function.
            val endpointLabel = when {
                !isSource && !isSink -> null
                else -> {
                    val endpointSymbol = if (isSource) {
                        graph.sourceEndpointSymbolsByNodeId[node.id]
                            ?: node.callee ?: node.function
                    } else {
                        node.callee ?: node.function
                    }
                    val kind = when {
                        isSource && isSink -> "Source/Sink"
                        isSink -> "Sink"
                        else -> "Source"
                    }
                    formatEndpointLabel(endpointSymbol, nameLabels, cfg, kind)
                }
            }
            val fill = nodeFillColor(
                node, isSource, isSink,
                asilColoringEnabled, asilPaletteStyle, highlightSinkInterferenceFill,
                nodeAsilById, sinkInterferenceByNodeId
            )
            val icon = StigIcon.forEndpoint(isSource, isSink)
            val iconUnicode = icon?.unicode.orEmpty()
            val label = if (endpointLabel != null) {
                // The icon and its following space take two characters, so the endpoint text is
                // cut at 86 to keep the line near the 88 used without an icon.
                val mark = if (iconUnicode.isNotEmpty()) "$iconUnicode ${shorten(endpointLabel, 86)}" else shorten(endpointLabel, 88)
                "" +
                    mark +
                    labelLineBreakToken +
                    shorten(statementLabel, 88) + labelLineBreakToken +
                    "in ${shorten(functionLabel, 80)}"
            } else {
                "" +
                    shorten(statementLabel, 88) + labelLineBreakToken +
                    "in ${shorten(functionLabel, 80)}"
            }
            // Hover tooltip: the full, unshortened statement (and endpoint) text.
            val tooltip = buildString {
                if (endpointLabel != null) {
                    appendLine(if (iconUnicode.isNotEmpty()) "$iconUnicode $endpointLabel" else endpointLabel)
                }
                appendLine(statementLabel)
                append("in $functionLabel")
            }
            // Node ids get an "n" prefix. Every edge below must use the same "n" + dotQuote form
            // or it will point at a node that does not exist.
            val nodeLine = "" +
                "\"n${dotQuote(node.id)}\" [label=\"${dotQuoteLabel(label)}\",tooltip=\"${dotQuote(tooltip)}\",fillcolor=\"$fill\",color=\"$COLOR_BORDER\"];"

            val namespace = deriveNamespaceLabel(functionLabel)
            nodeEmits.add(NodeEmit(nodeLine, namespace, functionLabel, nodeAsilById[node.id]))
        }
        data class FunctionBucket(
            val lines: MutableList<String> = mutableListOf(),
            val asils: MutableList<FullGraphAsil?> = mutableListOf()
        )
        data class NamespaceBucket(
            val byFunction: MutableMap<String, FunctionBucket> = linkedMapOf(),
            val asils: MutableList<FullGraphAsil?> = mutableListOf()
        )
        // Insertion order follows the sorted node order, so namespace and function clusters appear
        // in first-seen order. The 1-based cluster indices below depend on that order.
        val byNamespace = linkedMapOf<String, NamespaceBucket>()
        for (emit in nodeEmits) {
            val nsBucket = byNamespace.getOrPut(emit.namespace) { NamespaceBucket() }
            val fnBucket = nsBucket.byFunction.getOrPut(emit.function) { FunctionBucket() }
            fnBucket.lines.add(emit.line)
            fnBucket.asils.add(emit.asil)
            nsBucket.asils.add(emit.asil)
        }

        // The activity cluster takes the lowest ASIL among all its nodes. Namespace and function
        // clusters do the same over their own members.
        val activityAsil = minAsilNullable(byNamespace.values.flatMap { it.asils })
        val activityFill = clusterFillForAsil(
            activityAsil, asilColoringEnabled, asilPaletteStyle, ACTIVITY_CLUSTER_WHITE_RATIO
        )

        val sb = StringBuilder()
        sb.appendLine("digraph \"Program Data Flow (Detailed)\" {")
        sb.appendLine("  rankdir=TB;")
        sb.appendLine("  compound=true;")
        sb.appendLine("  node [shape=box,style=filled,fontsize=9,fontname=\"Helvetica\"];")
        sb.appendLine("  edge [color=\"$COLOR_BORDER\"];")

        // The extra indent applies only when an activity cluster wraps the namespaces. A blank
        // activity name leaves namespaces at the top level.
        val activityIndent = if (activityName.isNotBlank()) "  " else ""
        if (activityName.isNotBlank()) {
            sb.appendLine("  subgraph cluster_activity {")
            // The stereotype label is reused with the namespace or class stereotype swapped for
            // the activity one.
            sb.appendLine(
                "    label=${stereotypeClusterLabel(activityName).replace("\u00abnamespace\u00bb", "\u00abactivity\u00bb").replace("\u00abclass\u00bb", "\u00abactivity\u00bb")};"
            )
            sb.appendLine(
                "    style=\"rounded,filled\"; fillcolor=\"$activityFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=12;"
            )
        }
        var nsIndex = 0
        for ((namespace, nsBucket) in byNamespace) {
            nsIndex++
            val nsAsil = minAsilNullable(nsBucket.asils)
            val nsFill = clusterFillForAsil(
                nsAsil, asilColoringEnabled, asilPaletteStyle, NAMESPACE_CLUSTER_WHITE_RATIO
            )
            sb.appendLine("$activityIndent  subgraph cluster_ns_$nsIndex {")
            sb.appendLine("$activityIndent    label=${stereotypeClusterLabel(namespace)};")
            sb.appendLine(
                "$activityIndent    style=\"rounded,filled\"; fillcolor=\"$nsFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=11;"
            )
            var fnIndex = 0
            for ((fn, fnBucket) in nsBucket.byFunction) {
                fnIndex++
                val fnAsil = minAsilNullable(fnBucket.asils)
                val fnFill = clusterFillForAsil(
                    fnAsil, asilColoringEnabled, asilPaletteStyle, FUNCTION_CLUSTER_WHITE_RATIO
                )
                sb.appendLine("$activityIndent    subgraph cluster_fn_${nsIndex}_$fnIndex {")
                sb.appendLine("$activityIndent      label=\"${dotQuote(fn)}\";")
                sb.appendLine(
                    "$activityIndent      style=\"rounded,filled\"; fillcolor=\"$fnFill\"; color=\"$COLOR_BORDER\"; penwidth=1.0; fontsize=10;"
                )
                for (it in fnBucket.lines) sb.appendLine("$activityIndent      $it")
                sb.appendLine("$activityIndent    }")
            }
            sb.appendLine("$activityIndent  }")
        }
        if (activityName.isNotBlank()) sb.appendLine("  }")

        // Edges absorbed into a contracted chain are skipped here and drawn once as a contracted
        // edge below.
        val remainingEdges = keptEdgesForContraction.filterNot { edge ->
            irContraction.elidedEdgeKeys.contains(edge)
        }
        for ((from, to) in remainingEdges) {
            val isControlEdge = graph.controlEdges.contains(Pair(from, to))
            val sinkCheck = sinkInterferenceByNodeId[to]
            val sourceAsil = incomingAsilByNodeId[from]
            // Direct interference needs a failed check on the target and a source ASIL strictly
            // below that check's expected level. An equal level is not highlighted.
            val directSinkInterference = sinkCheck != null &&
                sinkCheck.failed &&
                sourceAsil != null &&
                sourceAsil.level < sinkCheck.expectedAsil.level
            // Failed checks propagate downstream: an ASIL below any
            // failed sink's expectation is unsafe even after more hops.
            // Control edges take no part in this downstream check.
            val expectedFailedReachableMax = if (!isControlEdge) maxExpectedFailedSinkReachableByNodeId[to] else null
            val chainInterference = expectedFailedReachableMax != null &&
                sourceAsil != null &&
                sourceAsil.level < expectedFailedReachableMax.level
            val highlightInterference = directSinkInterference || chainInterference
            // Interference is always computed, but highlighting is shown only when ASIL coloring
            // is enabled.
            sb.emitDotEdge(
                "n${dotQuote(from)}",
                "n${dotQuote(to)}",
                isControl = isControlEdge,
                highlight = asilColoringEnabled && highlightInterference
            )
        }
        // Contracted edges are always drawn as data edges. The downstream check therefore applies
        // to them without the control-edge exclusion.
        for (contracted in irContraction.contractedEdges) {
            val sinkCheck = sinkInterferenceByNodeId[contracted.to]
            val sourceAsil = incomingAsilByNodeId[contracted.from]
            val directSinkInterference = sinkCheck != null &&
                sinkCheck.failed &&
                sourceAsil != null &&
                sourceAsil.level < sinkCheck.expectedAsil.level
            val expectedFailedReachableMax = maxExpectedFailedSinkReachableByNodeId[contracted.to]
            val chainInterference = expectedFailedReachableMax != null &&
                sourceAsil != null &&
                sourceAsil.level < expectedFailedReachableMax.level
            val highlightInterference = directSinkInterference || chainInterference
            sb.emitDotEdge(
                "n${dotQuote(contracted.from)}",
                "n${dotQuote(contracted.to)}",
                isControl = false,
                highlight = asilColoringEnabled && highlightInterference,
                steps = contracted.steps
            )
        }
        sb.appendLine("}")
        return sb.toString()
    }

}
