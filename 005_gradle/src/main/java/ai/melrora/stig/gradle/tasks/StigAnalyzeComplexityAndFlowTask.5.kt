package ai.melrora.stig.gradle.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    private enum class ThresholdProfile(val id: String) {
        SINK("sink"),
        COMPONENT("component")
    }

    private companion object {
        private val DOT_NODE_LINE_END_REGEX = Regex("""\]\s*;?\s*$""")
    }

    private fun buildNodeTooltip(baseLabel: String, metricLine: String?, description: String, functionUrl: String): String {
        val lines = mutableListOf<String>()
        val nameLine = splitDotLabelLines(baseLabel).firstOrNull().orEmpty().trim().let { normalizeTooltipNameLine(it) }
        if (nameLine.isNotBlank()) {
            lines.add(nameLine)
        }
        if (metricLine != null && metricLine.trim().isNotBlank()) {
            lines.add(metricLine.trim())
        }
        if (description.trim().isNotBlank()) {
            lines.add(description.trim())
        }
        if (functionUrl.trim().isNotBlank()) {
            lines.add(functionUrl.trim())
        }
        return lines.joinToString(separator = "\n")
    }

    private fun normalizeTooltipNameLine(raw: String): String {
        var left = raw.trim()
        if (left.isBlank()) {
            return ""
        }
        left = left.removePrefix("Endpoint:").trim()
        left = left.removePrefix("Source/Sink:").trim()
        left = left.removePrefix("Source:").trim()
        left = left.removePrefix("Sink:").trim()
        // Prefixes are stripped one after another, so "Endpoint: Sink: x" becomes "x". A name that
        // is only a prefix, such as "Sink:", is kept as it was.
        return if (left.isBlank()) raw.trim() else left
    }

    // Replaces the attribute if present, otherwise appends it before the closing bracket of the node line.
    private fun upsertDotNodeAttribute(nodeLine: String, key: String, value: String): String {
        if (value.isBlank()) {
            return nodeLine
        }
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled; CRLF is collapsed before lone CR so one break yields one "\n", not two.
        val escapedValue = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\n", "\\n")
        val replacement = "$key=\"$escapedValue\""
        // The value alternatives are a quoted string with escapes, an HTML-like <...> value, or a
        // bare token ending at a comma or bracket. The leading \b keeps a key from matching inside
        // a longer attribute name.
        val attrRegex = Regex("""\b${Regex.escape(key)}\s*=\s*(\"(?:\\.|[^\"])*\"|<[^>]*>|[^,\]]+)""")
        if (attrRegex.containsMatchIn(nodeLine)) {
            // escapeReplacement stops "$" and "\" in the value being read as group references.
            // Every occurrence of the key is replaced.
            return attrRegex.replace(nodeLine, Regex.escapeReplacement(replacement))
        }
        if (DOT_NODE_LINE_END_REGEX.containsMatchIn(nodeLine)) {
            // The line's ending is rewritten to "];" whether or not it had a semicolon.
            return DOT_NODE_LINE_END_REGEX.replace(nodeLine, ",${Regex.escapeReplacement(replacement)}];")
        }
        // A line with no closing bracket is returned unchanged.
        return nodeLine
    }

    // A quote counts as closing only when preceded by an even number of backslashes.
    private fun findClosingQuote(text: String, startIdx: Int): Int {
        for (idx in startIdx until text.length) {
            if (text[idx] != '"') {
                continue
            }
            var slashCount = 0
            var check = idx - 1
            while (check >= 0 && text[check] == '\\') {
                slashCount++
                check--
            }
            // For example, a quote after "\\" (two backslashes) closes the string, but a quote
            // after "\\\" (three) does not. The method returns -1 when nothing closes.
            if (slashCount % 2 == 0) {
                return idx
            }
        }
        return -1
    }

    private fun findDotFiles(root: File): List<File> {
        if (!root.exists() || !root.isDirectory) {
            return emptyList()
        }
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "dot" }
            .sortedBy { it.invariantSeparatorsPath }
            .toList()
    }

    private fun findView3DetailedControlFlowDots(root: File): List<File> {
        if (!root.exists() || !root.isDirectory) {
            return emptyList()
        }
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "dot" }
            .filter { it.invariantSeparatorsPath.contains("view3", ignoreCase = true) }
            .sortedBy { it.invariantSeparatorsPath }
            .toList()
    }

    // Keeps the nodes that lead to a matching sink or to a source, restricted to those reachable from graph roots.
    private fun sliceNodeIdsForSink(graph: ParsedDotGraph, sinkToken: String): Set<String> {
        if (sinkToken.isBlank()) {
            return emptySet()
        }
        val sinkNodeIds = graph.nodes
            .filter { nodeMatchesSinkToken(it, sinkToken) }
            .map(ParsedDotNode::id)
            .toSet()
        if (sinkNodeIds.isEmpty()) {
            return emptySet()
        }
        val forward = buildAdjacency(graph.edges, reverse = false)
        val reverse = buildAdjacency(graph.edges, reverse = true)
        val indegree = mutableMapOf<String, Int>().apply {
            graph.nodes.forEach { put(it.id, 0) }
            // Edges into undeclared ids are counted too, but roots come only from declared nodes.
            graph.edges.forEach { edge -> put(edge.to, (this[edge.to] ?: 0) + 1) }
        }
        val rootNodeIds = graph.nodes
            .map(ParsedDotNode::id)
            .filter { (indegree[it] ?: 0) == 0 }
            .toSet()
        val sourceNodeIds = graph.nodes
            .filter { parseControlFlowEndpointNode(it)?.isSource == true }
            .map(ParsedDotNode::id)
            .toSet()
        val ancestorNodeIds = collectReachableNodeIds(reverse, sinkNodeIds) +
            collectReachableNodeIds(reverse, sourceNodeIds)
        if (ancestorNodeIds.isEmpty()) {
            return emptySet()
        }
        // With no roots, such as when every node sits on a cycle, the entry filter is skipped.
        val fromEntry = if (rootNodeIds.isEmpty()) {
            ancestorNodeIds
        } else {
            collectReachableNodeIds(forward, rootNodeIds)
        }
        val retained = ancestorNodeIds.intersect(fromEntry)
        // If no ancestor is reachable from a root, the unfiltered ancestors are kept so the slice
        // is never emptied here.
        return if (retained.isEmpty()) ancestorNodeIds else retained
    }

    private fun nodeMatchesSinkToken(node: ParsedDotNode, sinkToken: String): Boolean {
        if (sinkToken.isBlank()) {
            return false
        }
        val haystack = "${node.label.orEmpty()} ${node.id}"
        // Case-sensitive substring match on the label and the id.
        return haystack.contains(sinkToken)
    }

    private fun selectThresholdProfile(sinkSlug: String): ThresholdProfile {
        return if (isAllSinksSlug(sinkSlug)) {
            ThresholdProfile.COMPONENT
        } else {
            ThresholdProfile.SINK
        }
    }

    private fun isAllSinksSlug(sinkSlug: String): Boolean {
        return sinkSlug.equals("AllConfiguredSinks", ignoreCase = true)
    }

    private fun buildAdjacency(edges: List<ParsedDotEdge>, reverse: Boolean): Map<String, List<String>> {
        val targets = mutableMapOf<String, MutableList<String>>()
        for (edge in edges) {
            val source = if (reverse) edge.to else edge.from
            val target = if (reverse) edge.from else edge.to
            targets.getOrPut(source) { mutableListOf() }.add(target)
        }
        return targets
    }

    // Breadth-first traversal from the start nodes.
    private fun collectReachableNodeIds(
        adjacency: Map<String, List<String>>,
        startIds: Set<String>
    ): Set<String> {
        if (startIds.isEmpty()) {
            return emptySet()
        }
        val visited = linkedSetOf<String>()
        val queue = ArrayDeque<String>()
        startIds.forEach { queue.add(it) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // A node can be queued twice before it is visited, so duplicates are dropped here.
            // This also ends cycles, and the start ids appear in the result.
            if (!visited.add(current)) {
                continue
            }
            val next = adjacency[current] ?: emptyList()
            for (nextId in next) {
                if (nextId !in visited) {
                    queue.add(nextId)
                }
            }
        }
        return visited
    }

}
