package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.StigIcon
import java.util.ArrayDeque
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    private val ACTIVITY_CLUSTER_WHITE_RATIO: Double
    private val NAMESPACE_CLUSTER_WHITE_RATIO: Double
    private val FILL_DEFAULT: String
    private val FILL_SOURCE: String
    private val FILL_SINK: String
    private val FILL_SOURCE_SINK: String
    private val FILL_ROOT: String
    private val COLOR_BORDER: String

    // ── Function-level program control flow ─────────────────────────────────────
    // Nodes are function symbols; edges are caller→callee pairs.

    /**
     * Builds a clustered, top-level Graphviz digraph for function control flow.
     * When [activityName] is not blank an activity cluster wraps the namespace clusters.
     * Namespace clusters keep their stereotype label; the activity cluster is labelled `«activity»`.
     */
    private fun buildFunctionControlFlowDot(
        graph: FunctionControlFlowGraph,
        nameLabels: Map<String, String>,
        cfg: TaintConfig,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        entryPointAsil: FullGraphAsil,
        activityName: String = "",
    ): String {
        /** Node lines and ASILs collected per namespace. */
        data class NsBucket(
            val lines: MutableList<String>,
            val asils: MutableList<FullGraphAsil?>,
        )

        /** Per-function emit (node line + ASIL) before namespace bucketing. */
        data class FunctionEmit(
            val line: String,
            val namespace: String,
            val asil: FullGraphAsil?,
        )

        // Functions and edges are sorted by display label, so node and edge order, and therefore
        // layout, does not depend on the collections' iteration order.
        val orderedFunctions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val orderedEdges = graph.edges.sortedWith(
            compareBy<Pair<String, String>>(
                { nameLabels[it.first] ?: it.first },
                { nameLabels[it.second] ?: it.second },
            ),
        )
        val roots = graph.rootFunctions.filterTo(mutableSetOf()) { it in graph.functions }
        // True when every edge runs from a root to a non-root, i.e. a single layer of calls. Roots
        // {main} with main→a and main→b qualifies; adding a→c does not.
        val summaryLike = orderedEdges.isNotEmpty() &&
            roots.isNotEmpty() &&
            orderedEdges.all { (source, target) ->
                source in roots && target !in roots
            }
        // At 40 or more functions, or 60 or more edges, spacing tightens. For example, 45
        // functions in a summary-like graph gives ranksep 0.4, nodesep 0.12 and minlen 1.
        val denseGraph = orderedFunctions.size >= 40 || orderedEdges.size >= 60
        val rankSep = when {
            denseGraph && summaryLike -> 0.4
            denseGraph -> 0.3
            summaryLike -> 0.9
            else -> 0.55
        }
        val nodeSep = if (denseGraph) 0.12 else 0.2
        // Longer edges spread a small one-layer graph vertically.
        val edgeMinLen = if (summaryLike && !denseGraph) 2 else 1
        val propagatedAsilByFunction = if (asilColoringEnabled) {
            propagateFunctionAsilFromRoots(graph, entryPointAsil)
        } else {
            emptyMap()
        }
        val functionEmits = orderedFunctions.map { function ->
            val label = nameLabels[function] ?: function
            val isSource = function in graph.sourceFunctions
            val isSink = function in graph.sinkFunctions
            val isRoot = function in graph.rootFunctions
            // An endpoint with no configured ASIL is treated as B.
            val sourceAsil = cfg.sourceAsilByFunction[function]
                ?: FullGraphAsil.B
            val sinkAsil = cfg.sinkAsilByFunction[function]
                ?: FullGraphAsil.B
            val endpointKind = when {
                isSource && isSink -> "Source/Sink"
                isSink -> "Sink"
                isSource -> "Source"
                else -> null
            }
            val displayLabel = if (endpointKind != null) {
                formatEndpointLabel(function, nameLabels, cfg, endpointKind)
            } else {
                compactFunctionLabel(label)
            }
            // A propagated ASIL takes precedence over endpoint or root colouring.
            val fillColor = when {
                asilColoringEnabled && propagatedAsilByFunction[function] != null ->
                    propagatedAsilByFunction.getValue(function).fillHex(asilPaletteStyle)
                isSink -> if (asilColoringEnabled) sinkAsil.fillHex(asilPaletteStyle) else FILL_SINK
                isSource -> if (asilColoringEnabled) sourceAsil.fillHex(asilPaletteStyle) else FILL_SOURCE
                isRoot -> if (asilColoringEnabled) FullGraphAsil.B.fillHex(asilPaletteStyle) else FILL_ROOT
                else -> FILL_DEFAULT
            }
            val iconizedLabel = StigIcon.forEndpoint(isSource, isSink)?.unicode.orEmpty().let { icon ->
                if (icon.isEmpty()) displayLabel else "$icon $displayLabel"
            }
            val tooltip = label
            // Node ids carry an "f" prefix, and the edges below must build ids the same way.
            val nodeLine = "\"f${dotQuote(function)}\" [label=\"${dotQuote(iconizedLabel)}\",tooltip=\"${dotQuote(tooltip)}\",fillcolor=\"$fillColor\",color=\"${COLOR_BORDER}\"];"
            val namespace = deriveNamespaceLabel(compactFunctionLabel(label))

            // Use the propagated ASIL if available, otherwise
            // use the endpoint ASIL from config for source/sink nodes.
            val perFunctionAsil = propagatedAsilByFunction[function]
                ?: if (isSource) sourceAsil
                else if (isSink) sinkAsil
                else null
            FunctionEmit(nodeLine, namespace, perFunctionAsil)
        }
        // The map keeps insertion order, so clusters appear in sorted first-seen order and
        // cluster_ns_N numbering stays stable.
        val byNamespace = mutableMapOf<String, NsBucket>()
        functionEmits.forEach { e ->
            val bucket = byNamespace.getOrPut(e.namespace) { NsBucket(mutableListOf(), mutableListOf()) }
            bucket.lines.add(e.line)
            bucket.asils.add(e.asil)
        }
        // The activity cluster is shaded by the lowest ASIL among all of its nodes.
        val activityAsil = minAsilNullable(byNamespace.values.flatMap { it.asils })
        val activityFill = clusterFillForAsil(activityAsil, asilColoringEnabled, asilPaletteStyle, ACTIVITY_CLUSTER_WHITE_RATIO)
        val builder = StringBuilder()
        builder.appendLine("digraph \"Program Control Flow (Function-Level)\" {")
        builder.appendLine("  rankdir=TB;")
        builder.appendLine("  compound=true;")
        builder.appendLine("  graph [size=\"16,9\",ratio=fill,nodesep=$nodeSep,ranksep=$rankSep];")
        builder.appendLine("  node [shape=box,style=filled,fontsize=9,fontname=\"Helvetica\"];")
        builder.appendLine("  edge [color=\"${COLOR_BORDER}\",minlen=$edgeMinLen];")
        val activityIndent = if (activityName.isNotBlank()) "  " else ""
        if (activityName.isNotBlank()) {
            builder.appendLine("  subgraph cluster_activity {")
            // Whatever stereotype the helper produces, the wrapper is relabelled «activity».
            builder.appendLine("    label=${stereotypeClusterLabel(activityName).replace("«namespace»", "«activity»").replace("«class»", "«activity»")};")
            builder.appendLine("    style=\"rounded,filled\"; fillcolor=\"$activityFill\"; color=\"${COLOR_BORDER}\"; penwidth=1.0; fontsize=12;")
        }
        var nsIdx = 0
        byNamespace.forEach { (namespace, bucket) ->
            nsIdx++
            val nsAsil = minAsilNullable(bucket.asils)
            val nsFill = clusterFillForAsil(nsAsil, asilColoringEnabled, asilPaletteStyle, NAMESPACE_CLUSTER_WHITE_RATIO)
            builder.appendLine("$activityIndent  subgraph cluster_ns_$nsIdx {")
            builder.appendLine("$activityIndent    label=${stereotypeClusterLabel(namespace)};")
            builder.appendLine("$activityIndent    style=\"rounded,filled\"; fillcolor=\"$nsFill\"; color=\"${COLOR_BORDER}\"; penwidth=1.0; fontsize=11;")
            bucket.lines.forEach { builder.appendLine("$activityIndent    $it") }
            builder.appendLine("$activityIndent  }")
        }
        // The activity cluster is closed before the edges, so all edges are declared at top level.
        if (activityName.isNotBlank()) builder.appendLine("  }")

        orderedEdges.forEach { (source, target) ->
            builder.appendLine("  \"f${dotQuote(source)}\" -> \"f${dotQuote(target)}\";")
        }
        builder.appendLine("}")
        return builder.toString()
    }

    /**
     * Propagates [entryPointAsil] from the root functions along the call edges.
     * Each reached callee takes the **minimum** ASIL over the callers that reach it.
     */
    private fun propagateFunctionAsilFromRoots(
        graph: FunctionControlFlowGraph,
        entryPointAsil: FullGraphAsil,
    ): Map<String, FullGraphAsil> {
        if (graph.functions.isEmpty()) {
            return emptyMap()
        }
        // Using sets collapses duplicate caller→callee pairs.
        val outgoing = LinkedHashMap<String, MutableSet<String>>()
        graph.edges.forEach { (source, target) ->
            outgoing.getOrPut(source) { linkedSetOf() }.add(target)
        }

        // Roots that are not in the function set are dropped. If none remain, the first function
        // in the graph seeds the walk, so something is always propagated.
        val roots = graph.rootFunctions
            .filterTo(linkedSetOf()) { it in graph.functions }
            .ifEmpty { setOfNotNull(graph.functions.firstOrNull()) }

        val nodeAsilByFunction = linkedMapOf<String, FullGraphAsil>()
        val queue = ArrayDeque<String>()
        roots.forEach { root ->
            nodeAsilByFunction[root] = entryPointAsil
            queue.add(root)
        }

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Every queued name was stored before being added, so this skip is only a guard.
            val currentAsil = nodeAsilByFunction[current] ?: continue
            outgoing[current].orEmpty().forEach { target ->
                val previous = nodeAsilByFunction[target]
                val merged = minAsil(listOfNotNull(previous, currentAsil))
                    ?: currentAsil
                // A target is re-queued only when its stored ASIL changes, so call cycles stop
                // once a pass leaves every value as it was.
                if (previous != merged) {
                    nodeAsilByFunction[target] = merged
                    queue.add(target)
                }
            }
        }

        // Functions not reached from any root get the entry-point ASIL.
        graph.functions.forEach { function ->
            nodeAsilByFunction.putIfAbsent(function, entryPointAsil)
        }
        // Every function in graph.functions has an entry here.
        return nodeAsilByFunction
    }

    private fun nodeFillColor(
        node: FullNode,
        isSourceEndpoint: Boolean,
        isSinkEndpoint: Boolean,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean,
        nodeAsilById: Map<String, FullGraphAsil>,
        sinkInterferenceByNodeId: Map<String, SinkInterferenceCheck>,
    ): String {
        if (asilColoringEnabled) {
            if (isSinkEndpoint) {
                val sinkCheck = sinkInterferenceByNodeId[node.id]
                if (highlightSinkInterferenceFill && sinkCheck != null && sinkCheck.failed) {
                    val observed = sinkCheck.observedAsil
                    // Graphviz treats the colon-separated pair as a two-colour fill, observed ASIL
                    // first and expected ASIL second.
                    if (observed != null) return "${observed.fillHex(asilPaletteStyle)}:${sinkCheck.expectedAsil.fillHex(asilPaletteStyle)}"
                }
                // Sinks never read nodeAsilById. They show the expected ASIL from their check, or
                // B when they have no check.
                return sinkCheck?.expectedAsil?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
            }
            // Non-sink nodes prefer their propagated ASIL. Sources without one fall back to B, and
            // everything else falls through to the fixed fills.
            nodeAsilById[node.id]?.let { return it.fillHex(asilPaletteStyle) }
            if (isSourceEndpoint) return FullGraphAsil.B.fillHex(asilPaletteStyle)
        }
        return when {
            isSourceEndpoint && isSinkEndpoint -> FILL_SOURCE_SINK
            isSourceEndpoint -> FILL_SOURCE
            isSinkEndpoint -> FILL_SINK
            else -> FILL_DEFAULT
        }
    }

}
