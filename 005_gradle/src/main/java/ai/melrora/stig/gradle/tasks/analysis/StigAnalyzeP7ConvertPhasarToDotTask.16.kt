package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    // Collapses the graph to direct edges from each entry point to the source/sink functions it reaches.
    private fun buildFunctionControlFlowSummaryGraph(graph: FunctionControlFlowGraph): FunctionControlFlowGraph {
        // Returning early on an empty graph also keeps the fallback below from calling first() on
        // an empty collection.
        if (graph.functions.isEmpty()) return graph

        // Only roots present in graph.functions count as entries; if none are, the first function
        // becomes the sole entry so the summary still has a start.
        val entryFunctions = graph.rootFunctions
            .filter { it in graph.functions }
            .toCollection(linkedSetOf())
            .ifEmpty { linkedSetOf(graph.functions.first()) }
        val endpointSet = (graph.sourceFunctions + graph.sinkFunctions)
            .filter { it in graph.functions }
            .toCollection(linkedSetOf())

        // Adjacency map from each source to its destinations; the sets drop duplicate edges, and
        // functions with no outgoing edge get no key.
        val forward = LinkedHashMap<String, MutableSet<String>>()
        graph.edges.forEach { (src, dst) ->
            forward.getOrPut(src) { linkedSetOf() }.add(dst)
        }

        val reachableFromAnyEntry = reachable(entryFunctions, forward)
        // An endpoint that is itself an entry is kept even when no entry reaches it.
        val relevantEndpoints = endpointSet.filter { it in reachableFromAnyEntry || it in entryFunctions }.toCollection(linkedSetOf())

        val summaryNodes = linkedSetOf<String>()
        summaryNodes.addAll(entryFunctions)
        summaryNodes.addAll(relevantEndpoints)

        // Example: root A with edges A->B and B->S, where S is a sink, gives nodes {A, S} and the
        // single edge A->S.
        val summaryEdges = linkedSetOf<Pair<String, String>>()
        entryFunctions.forEach { entry ->
            val fromEntry = reachable(setOf(entry), forward)
            relevantEndpoints.forEach { endpoint ->
                if (endpoint != entry && endpoint in fromEntry) {
                    summaryEdges.add(entry to endpoint)
                }
            }
        }

        // Filtering the original sets, rather than rebuilding them, keeps their iteration order.
        val summarySources = graph.sourceFunctions.filterTo(linkedSetOf()) { it in summaryNodes }
        val summarySinks = graph.sinkFunctions.filterTo(linkedSetOf()) { it in summaryNodes }
        return FunctionControlFlowGraph(
            functions = summaryNodes,
            edges = summaryEdges,
            sourceFunctions = summarySources,
            sinkFunctions = summarySinks,
            rootFunctions = entryFunctions,
        )
    }

    private fun buildFunctionControlFlowEvidence(graph: FunctionControlFlowGraph, nameLabels: Map<String, String>, cfg: TaintConfig): String {
        // Sorting by label, or by the raw symbol when no label exists, makes the text the same for
        // the same graph.
        val functions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val edges = graph.edges.sortedWith(compareBy({ nameLabels[it.first] ?: it.first }, { nameLabels[it.second] ?: it.second }))
        return buildString {
            appendLine("Function-level control-flow evidence (sink-trimmed)")
            appendLine("functions=${functions.size}, edges=${edges.size}")
            appendLine()
            appendLine("Functions:")
            functions.forEach { symbol ->
                val kind = endpointKindFor(symbol, cfg)
                val label = nameLabels[symbol] ?: symbol
                if (kind != null) {
                    appendLine(" - [$kind] $label")
                } else {
                    appendLine(" - $label")
                }
            }
            appendLine()
            appendLine("Edges:")
            if (edges.isEmpty()) {
                appendLine(" - <none>")
            } else {
                edges.forEach { (src, dst) ->
                    val srcLabel = nameLabels[src] ?: src
                    val dstLabel = nameLabels[dst] ?: dst
                    appendLine(" - $srcLabel -> $dstLabel")
                }
            }
        }
    }

    private fun buildFunctionControlFlowSummaryEvidence(graph: FunctionControlFlowGraph, nameLabels: Map<String, String>, cfg: TaintConfig): String {
        val functions = graph.functions.sortedBy { nameLabels[it] ?: it }
        val edges = graph.edges.sortedWith(compareBy({ nameLabels[it.first] ?: it.first }, { nameLabels[it.second] ?: it.second }))
        return buildString {
            appendLine("Function-level summarized control-flow evidence (entry-point to endpoints)")
            appendLine("functions=${functions.size}, edges=${edges.size}")
            appendLine()
            appendLine("Functions:")
            functions.forEach { symbol ->
                val kind = endpointKindFor(symbol, cfg)
                // Entry-point marking follows the graph's rootFunctions, which for a summary
                // includes the fallback entry.
                val role = if (symbol in graph.rootFunctions) " [EntryPoint]" else ""
                val label = nameLabels[symbol] ?: symbol
                if (kind != null) {
                    appendLine(" - [$kind] $label$role")
                } else {
                    appendLine(" - $label$role")
                }
            }
            appendLine()
            appendLine("Edges:")
            if (edges.isEmpty()) {
                appendLine(" - <none>")
            } else {
                edges.forEach { (src, dst) ->
                    val srcLabel = nameLabels[src] ?: src
                    val dstLabel = nameLabels[dst] ?: dst
                    appendLine(" - $srcLabel -> $dstLabel")
                }
            }
        }
    }
}
