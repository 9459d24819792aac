package ai.melrora.stig.gradle.tasks

import groovy.json.JsonSlurper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    /**
     * Returns null for blank text, for text with no line starting with "digraph ", or for text
     * with no node lines. Parsing works line by line, and every line is kept verbatim so it can be
     * written out again.
     */
    private fun parseDotGraph(dotText: String): ParsedDotGraph? {
        if (dotText.isBlank()) {
            return null
        }
        val preambleLines = mutableListOf<String>()
        val nodes = mutableListOf<ParsedDotNode>()
        val edges = mutableListOf<ParsedDotEdge>()

        dotText.lineSequence().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank()) {
                preambleLines.add(line)
                return@forEach
            }
            // Every bare "}" line is skipped here. renderDotGraph writes a single closing brace at
            // the end.
            if (trimmed == "}") {
                return@forEach
            }
            // Edges are tested before nodes, so a line matching both patterns is stored as an
            // edge.
            val edgeMatch = DOT_EDGE_REGEX.matchEntire(trimmed)
            if (edgeMatch != null) {
                edges.add(
                    ParsedDotEdge(
                        source = edgeMatch.groupValues[1],
                        target = edgeMatch.groupValues[2],
                        line = line,
                    )
                )
                return@forEach
            }
            val nodeMatch = DOT_NODE_REGEX.matchEntire(trimmed)
            if (nodeMatch != null) {
                val attrs = nodeMatch.groupValues.getOrNull(2).orEmpty()
                val labelMatch = DOT_LABEL_ATTR_REGEX.find(attrs)
                // Escaped quotes inside the label are unescaped before the label is read.
                val label = labelMatch?.groupValues?.getOrNull(1)?.replace("\\\"", "\"")
                nodes.add(
                    ParsedDotNode(
                        id = nodeMatch.groupValues[1],
                        line = line,
                        label = label,
                    )
                )
                return@forEach
            }
            // Lines matching neither pattern, such as the header and graph attributes, stay in the
            // preamble in their original order.
            preambleLines.add(line)
        }

        val hasDigraphHeader = preambleLines.any { it.trimStart().startsWith("digraph ") }
        if (!hasDigraphHeader || nodes.isEmpty()) {
            return null
        }
        return ParsedDotGraph(
            preambleLines = preambleLines,
            nodes = nodes,
            edges = edges,
        )
    }

    /**
     * Output order is preamble, then all nodes, then all edges, so any original interleaving is
     * lost. The parser drops every "}" line, and exactly one closing brace is written here.
     */
    private fun renderDotGraph(graph: ParsedDotGraph): String {
        val builder = StringBuilder()
        graph.preambleLines.forEach { line ->
            builder.append(line)
            builder.append('\n')
        }
        graph.nodes.forEach { node ->
            builder.append(node.line)
            builder.append('\n')
        }
        graph.edges.forEach { edge ->
            builder.append(edge.line)
            builder.append('\n')
        }
        builder.append("}")
        builder.append('\n')
        return builder.toString()
    }

    /**
     * "f12" and "f 12" both give "12". "f" alone, or an id not starting with "f", gives null.
     */
    private fun functionTokenFromControlFlowNodeId(nodeId: String): String? {
        val trimmed = nodeId.trim()
        if (!trimmed.startsWith("f")) {
            return null
        }
        val candidate = trimmed.removePrefix("f").trim()
        return candidate.ifBlank { null }
    }

    private fun parseControlFlowEndpointNode(node: ParsedDotNode): ControlFlowEndpointNode? {
        val labelText = node.label ?: ""
        val firstLine = splitDotLabelLines(labelText).firstOrNull().orEmpty().trim()
        if (firstLine.isBlank()) {
            return null
        }
        // A "Source/Sink:" first line sets both flags.
        val hasSourceLabel = firstLine.startsWith("Source:") || firstLine.startsWith("Source/Sink:")
        val hasSinkLabel = firstLine.startsWith("Sink:") || firstLine.startsWith("Source/Sink:")
        if (!hasSourceLabel && !hasSinkLabel) {
            return null
        }
        val token = functionTokenFromControlFlowNodeId(node.id) ?: return null
        return ControlFlowEndpointNode(
            functionToken = token,
            isSource = hasSourceLabel,
            isSink = hasSinkLabel,
        )
    }
    /**
     * Unreadable JSON or a missing "functions" list yields an empty map. Missing or unparsable
     * metrics default to 0.
     */
    private fun readFunctionMetrics(reportFile: File): Map<String, FunctionMetric> {
        val root = runCatching { JsonSlurper().parse(reportFile) as? Map<*, *> }.getOrNull() ?: return emptyMap()
        val functions = root["functions"] as? List<*> ?: return emptyMap()
        val byToken = LinkedHashMap<String, FunctionMetric>()
        functions.forEach { value ->
            val row = value as? Map<*, *> ?: return@forEach
            val functionName = row["function"]?.toString()?.trim().orEmpty()
            if (functionName.isBlank()) {
                return@forEach
            }
            val token = extractFunctionToken(functionName)
            if (token.isBlank()) {
                return@forEach
            }
            val metrics = row["metrics"] as? Map<*, *> ?: emptyMap<Any, Any?>()
            val composite = metrics["compositeComplexity"] as? Map<*, *> ?: emptyMap<Any, Any?>()
            val candidate = FunctionMetric(
                cognitiveComplexity = parseInt(metrics["cognitiveComplexity"]) ?: 0,
                branches = parseInt(metrics["branches"]) ?: 0,
                statements = parseInt(metrics["statements"]) ?: 0,
                parameters = parseInt(metrics["parameters"]) ?: 0,
                variables = parseInt(metrics["variables"]) ?: 0,
                lines = parseInt(metrics["lines"]) ?: 0,
                compositeComplexity = parseDouble(composite["score"]) ?: 0.0,
                recommendedTests = parseInt(composite["recommendedTests"]) ?: 0,
                fileUrl = row["fileUrl"]?.toString()?.trim().orEmpty(),
            )
            val previous = byToken[token]
            if (previous == null) {
                byToken[token] = candidate
            } else if (candidate.compositeComplexity >= previous.compositeComplexity) {
                byToken[token] = candidate
            }
        }
        return byToken
    }

    private fun readFunctionDescriptions(reportFile: File): Map<String, FunctionDescriptionEntry> {
        val root = runCatching { JsonSlurper().parse(reportFile) as? Map<*, *> }.getOrNull() ?: return emptyMap()
        val functions = root["functions"] as? List<*> ?: return emptyMap()
        val byToken = LinkedHashMap<String, FunctionDescriptionEntry>()

        functions.forEach { value ->
            val row = value as? Map<*, *> ?: return@forEach
            val functionName = row["function"]?.toString()?.trim().orEmpty()
            if (functionName.isBlank()) {
                return@forEach
            }
            val token = extractFunctionToken(functionName)
            if (token.isBlank()) {
                return@forEach
            }
            val description = row["description"]?.toString()?.trim().orEmpty()
            val fileUrl = row["fileUrl"]?.toString()?.trim().orEmpty()
            // A row with neither a description nor a URL adds nothing, so it is skipped.
            if (description.isBlank() && fileUrl.isBlank()) {
                return@forEach
            }
            // Description and fileUrl merge independently, and the first non-blank value seen for
            // a token is kept. For example, row A has a description and row B has only a URL, so
            // the merged entry gets both.
            val previous = byToken[token]
            val mergedDescription = previous?.description?.takeIf { it.isNotBlank() } ?: description
            val mergedFileUrl = previous?.fileUrl?.takeIf { it.isNotBlank() } ?: fileUrl
            byToken[token] = FunctionDescriptionEntry(
                description = mergedDescription,
                fileUrl = mergedFileUrl,
            )
        }

        return byToken
    }

    /**
     * The metrics URL takes precedence. A description URL only fills tokens whose URL is absent or
     * blank.
     */
    private fun buildFunctionUrlByToken(
        metricsByFunctionToken: Map<String, FunctionMetric>,
        descriptionsByFunctionToken: Map<String, FunctionDescriptionEntry>,
    ): Map<String, String> {
        val byToken = mutableMapOf<String, String>()
        metricsByFunctionToken.forEach { (token, metric) ->
            val url = metric.fileUrl.trim()
            if (token.isNotBlank() && url.isNotBlank()) {
                byToken[token] = url
            }
        }
        descriptionsByFunctionToken.forEach { (token, entry) ->
            if (byToken[token].isNullOrBlank()) {
                val url = entry.fileUrl.trim()
                if (token.isNotBlank() && url.isNotBlank()) {
                    byToken[token] = url
                }
            }
        }
        return byToken
    }
}
