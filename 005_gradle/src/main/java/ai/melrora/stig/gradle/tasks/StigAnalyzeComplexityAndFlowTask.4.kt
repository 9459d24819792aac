package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    private fun computeTotals(
        keptNodeIds: Set<String>,
        nodeLookup: NodeMetricLookupResult,
    ): DiagramMetricTotals {
        var cognitive = 0
        var branches = 0
        var statements = 0
        var parameters = 0
        var variables = 0
        var lines = 0
        var composite = 0.0
        var recommendedTests = 0

        keptNodeIds.forEach { nodeId ->
            val metric = nodeLookup.metricsByNodeId[nodeId] ?: return@forEach
            cognitive += metric.cognitiveComplexity
            branches += metric.branches
            statements += metric.statements
            parameters += metric.parameters
            variables += metric.variables
            lines += metric.lines
            composite += metric.compositeComplexity
            recommendedTests += metric.recommendedTests
        }

        // The composite sum is rounded once to four places after summing, so per-node rounding
        // does not accumulate.
        return DiagramMetricTotals(
            cognitiveComplexity = cognitive,
            branches = branches,
            statements = statements,
            parameters = parameters,
            variables = variables,
            lines = lines,
            compositeComplexity = roundTo(composite, 4),
            recommendedTests = recommendedTests,
        )
    }

    private fun annotateNodesWithMetrics(
        graph: ParsedDotGraph,
        metricsByFunctionToken: Map<String, FunctionMetric>,
        descriptionsByFunctionToken: Map<String, FunctionDescriptionEntry>,
        functionUrlByToken: Map<String, String>,
    ): NodeMetricLookupResult {
        val metricsByNodeId = linkedMapOf<String, FunctionMetric?>()
        val unmatchedTokensByNodeId = linkedMapOf<String, String>()
        var updatedNodeCount = 0

        graph.nodes.forEach { node ->
            // Try multiple candidates from label/id/shape-specific control-flow labels.
            val candidateTokens = extractFunctionTokenCandidates(node)
            if (candidateTokens.isEmpty()) {
                // Every node gets an entry, null when nothing resolved, and computeTotals skips
                // those.
                metricsByNodeId[node.id] = null
                return@forEach
            }
            val metric = candidateTokens.firstNotNullOfOrNull { token -> metricsByFunctionToken[token] }
            val resolvedDescription = candidateTokens
                .firstNotNullOfOrNull { token -> descriptionsByFunctionToken[token]?.description?.takeIf { it.isNotBlank() } }
                .orEmpty()
            val functionUrl = candidateTokens.firstNotNullOfOrNull { token -> functionUrlByToken[token] }.orEmpty()
            // For unmatched nodes, the first candidate is reported, which is the label-derived one
            // when present.
            val unmatchedToken = candidateTokens.firstOrNull().orEmpty()
            metricsByNodeId[node.id] = metric
            if (metric == null && unmatchedToken.isNotBlank()) {
                unmatchedTokensByNodeId[node.id] = unmatchedToken
            }

            var rewrittenLine = node.line

            val originalLabel = node.label
            if (originalLabel != null) {
                // With no metrics supplied at all, no metric line is added. With metrics but no
                // match for this node, an n/a line marks it as unresolved.
                val metricLine = if (metricsByFunctionToken.isEmpty()) {
                    null
                } else if (metric != null) {
                    "Co:${metric.cognitiveComplexity} Br:${metric.branches} St:${metric.statements} " +
                        "Pa:${metric.parameters} Va:${metric.variables} Li:${metric.lines} Cc:${formatComposite(metric.compositeComplexity)}"
                } else {
                    "Co:n/a Br:n/a St:n/a Pa:n/a Va:n/a Li:n/a Cc:n/a"
                }
                val decoratedLabel = buildDecoratedLabel(
                    label = originalLabel,
                    metricLine = metricLine,
                    description = resolvedDescription,
                )
                if (decoratedLabel != null) {
                    rewrittenLine = replaceLabelInLine(rewrittenLine, decoratedLabel)
                    // The node keeps the plain form, while the DOT line may carry the HTML form.
                    node.label = decoratedLabel.plainLabel
                }
                val tooltipTextBase = decoratedLabel?.plainLabel ?: originalLabel
                val tooltipText = buildNodeTooltip(
                    baseLabel = tooltipTextBase,
                    metricLine = metricLine,
                    description = resolvedDescription,
                    functionUrl = functionUrl,
                )
                if (tooltipText.isNotBlank()) {
                    // Both tooltip attributes get the same text.
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "tooltip", value = tooltipText)
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "labeltooltip", value = tooltipText)
                }
                if (functionUrl.isNotBlank()) {
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "URL", value = functionUrl)
                    rewrittenLine = upsertDotNodeAttribute(rewrittenLine, key = "target", value = "_blank")
                }

                // Only nodes whose DOT text actually changed are counted.
                if (rewrittenLine != node.line) {
                    node.line = rewrittenLine
                    updatedNodeCount++
                }
            }
        }

        return NodeMetricLookupResult(
            metricsByNodeId = metricsByNodeId,
            unmatchedTokensByNodeId = unmatchedTokensByNodeId,
            updatedNodeCount = updatedNodeCount,
        )
    }

    private fun extractFunctionTokenCandidates(node: ParsedDotNode): List<String> {
        val candidates = linkedSetOf<String>()

        val labelFirstLine = splitDotLabelLines(node.label.orEmpty()).firstOrNull()?.trim().orEmpty()
        extractFunctionToken(labelFirstLine).takeIf { it.isNotBlank() }?.let { candidates += it }

        extractFunctionTokenFromNodeId(node.id)?.takeIf { it.isNotBlank() }?.let { candidates += it }

        // Control-flow endpoint nodes can carry a structured function token.
        parseControlFlowEndpointNode(node)?.let { endpoint ->
            endpoint.functionToken?.let { candidates += it }
        }

        // Candidates are ordered label first line, then node id, then endpoint token. The set
        // drops duplicates, and callers take the first candidate that hits, so a label-derived
        // token wins.
        return candidates.toList()
    }

    private fun extractFunctionToken(text: String): String {
        val merged = text
            .trim()
        if (merged.isBlank()) return ""

        // Each marker is stripped only when present, since a missing delimiter keeps the text, and
        // then the Action: and In: tails are cut. For example, "Endpoint: a.B::run(Int) In: x"
        // leaves "a.B::run(Int)".
        val cleaned = merged
            .substringAfter("Endpoint:", merged).trim()
            .let { it.substringAfter("Source:", it).trim() }
            .let { it.substringAfter("Sink:", it).trim() }
            .substringBefore("Action:").trim()
            .substringBefore("In:")
            .trim()
        if (cleaned.isBlank()) return ""

        // Only the bare member name is kept, so "a.B::run(Int)" becomes "run".
        val minimal = cleaned.substringAfterLast("::", cleaned).substringBefore("(").trim()
        if (minimal.matches(FUNCTION_TOKEN_EXACT_REGEX)) {
            return minimal
        }

        // Fallback: extract only a clean token from noisy endpoint labels.
        val fallback = FUNCTION_TOKEN_REGEX.find(cleaned)?.groupValues?.getOrNull(1).orEmpty()
        if (fallback.matches(FUNCTION_TOKEN_EXACT_REGEX)) return fallback
        return ""
    }

    private fun extractFunctionTokenFromNodeId(nodeId: String): String? {
        val trimmed = nodeId.trim()
        if (trimmed.isBlank()) return null

        // Ids starting with "f" are parsed without that letter. Other ids count only if they
        // contain "::" or "(", so an id like "n1" yields no token.
        if (trimmed.startsWith("f")) {
            return extractFunctionToken(trimmed.removePrefix("f"))
                .takeIf { it.isNotBlank() }
        }

        if (!trimmed.contains("::") && !trimmed.contains("(")) {
            return null
        }

        return extractFunctionToken(trimmed)
            .takeIf { it.isNotBlank() }
    }

    private fun buildDecoratedLabel(label: String, metricLine: String?, description: String): LabelUpdate? {
        val existingParts = splitDotLabelLines(label)
        // Earlier metric and description lines are dropped before new ones are added, so rerunning
        // replaces them instead of stacking copies. Any label line starting with a metric prefix
        // such as "Li:" is dropped too.
        val parts = existingParts.filterNot { line ->
            looksLikeMetricsLabelLine(line) || looksLikeDescriptionLabelLine(line)
        }.toMutableList()
        if (!metricLine.isNullOrBlank()) {
            parts += metricLine
        }
        val normalizedDescription = description.trim()
        if (normalizedDescription.isNotBlank()) {
            parts += normalizedDescription
        }
        val updatedLabel = parts.joinToString("\n")
        // Null means nothing changed, so the caller leaves the DOT line and node label untouched.
        if (updatedLabel == label) return null

        if (normalizedDescription.isBlank()) {
            return LabelUpdate(plainLabel = updatedLabel, renderedLabel = updatedLabel, html = false)
        }

        // The description is always the last part here, so only it gets the small font.
        val prefixLines = parts.dropLast(1)
        val htmlLines = buildList {
            prefixLines.forEach { add(escapeDotHtmlText(it)) }
            add("""<FONT POINT-SIZE="6">${escapeDotHtmlText(normalizedDescription)}</FONT>""")
        }
        return LabelUpdate(
            plainLabel = updatedLabel,
            renderedLabel = htmlLines.joinToString("<BR/>"),
            html = true,
        )
    }

    private fun looksLikeMetricsLabelLine(part: String): Boolean {
        val normalized = part.trimStart()
        return normalized.startsWith("M ") ||
            normalized.startsWith("C:") ||
            normalized.startsWith("Co:") ||
            normalized.startsWith("Br:") ||
            normalized.startsWith("St:") ||
            normalized.startsWith("Pa:") ||
            normalized.startsWith("Va:") ||
            normalized.startsWith("Li:") ||
            normalized.startsWith("Cc:")
    }

    private fun looksLikeDescriptionLabelLine(part: String): Boolean {
        val normalized = part.trim()
        if (normalized.isBlank()) return false
        if (normalized.startsWith("<FONT", ignoreCase = true)) return true
        return normalized.contains("POINT-SIZE", ignoreCase = true)
    }

    private fun replaceLabelInLine(line: String, labelUpdate: LabelUpdate): String {
        val marker = "label=\""
        val start = line.indexOf(marker)
        if (start < 0) return line
        val valueEnd = findClosingQuote(line, start + marker.length)
        // Only quoted labels with a closing quote are rewritten; any other label form leaves the
        // line as is.
        if (valueEnd <= start) return line

        val replacement = if (labelUpdate.html) {
            "label=<${labelUpdate.renderedLabel}>"
        } else {
            val escapedLabel = escapeDotLabel(labelUpdate.renderedLabel)
            "label=\"$escapedLabel\""
        }
        // The whole old value, including its closing quote, is replaced.
        return line.substring(0, start) + replacement + line.substring(valueEnd + 1)
    }

    private fun escapeDotLabel(value: String): String {
        // Backslashes are doubled before quotes and newlines are escaped, so the backslashes added
        // by those steps are not doubled again.
        return normalizeDotLineBreakEscapes(value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
    }

    private fun escapeDotHtmlText(raw: String): String {
        // "&" goes first so the entities made for "<" and ">" are not escaped twice.
        return raw
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    companion object {
        private val FUNCTION_TOKEN_REGEX = Regex("""([A-Za-z0-9_$.]+(?:::[A-Za-z0-9_$<>]+)?(?:\([^)]*\)|\([^)]+\)|/\d+|\s*)?)""")
        /**
         * The exact form is identifier characters and dots, an optional "::" member that may
         * contain angle brackets, and an optional argument list or "/" digit suffix.
         */
        private val FUNCTION_TOKEN_EXACT_REGEX = Regex("""[A-Za-z0-9_$.]+(?:::[A-Za-z0-9_$<>]+)?(?:\([^)]*\)|\([^)]+\)|/\d+)?""")
    }
}
