package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    private data class ParsedDotEdge(
        val from: String,
        val to: String,
        val line: String
    )

    private data class ParsedDotGraph(
        val preambleLines: List<String>,
        val nodes: List<ParsedDotNode>,
        val edges: List<ParsedDotEdge>
    )

    private data class NodeMetricLookupResult(
        val metricsByNodeId: Map<String, FunctionMetric>,
        val unmatchedTokensByNodeId: Map<String, String>,
        val updatedNodeCount: Int
    )

    private data class ControlFlowEndpointNode(
        val functionToken: String,
        val isSource: Boolean,
        val isSink: Boolean
    )

    private data class EnrichmentResult(
        val enrichedDotFiles: Int,
        val diagramTotals: Int,
        val sinkMetricsReportPath: String?
    )

    private enum class ComplexityIndication(val label: String) {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH_MANAGEABLE("High acceptable"),
        HIGH_NON_MANAGEABLE("High non-acceptable")
    }

    private enum class ThresholdProfile(val id: String) {
        SINK("sink"),
        COMPONENT("component")
    }

    private companion object {
        val METRIC_ORDER = listOf("timesCalled", "cyclomatic", "cognitive", "maxCFlowHeight", "lengthBytes", "cfaComplexity", "cfaWorstDepth")
        val DOT_NODE_REGEX = Regex("""^\s*"(function_\d+)"\s*\[(.*)\]\s*;\s*$""")
        val DOT_EDGE_REGEX = Regex("""^\s*"(function_\d+)"\s*->\s*"(function_\d+)"(?:\s*\[.*\])?\s*;\s*$""")
        /**
         * Backslash escapes, including \", stay inside the captured label instead of ending it.
         */
        val DOT_LABEL_ATTR_REGEX = Regex("""label\s*=\s*"((?:\\.|[^"\\])*)"""")
        /**
         * Matches the Graphviz line-break escapes \l, \r and \n, in either case.
         */
        val DOT_LINE_BREAK_ESCAPE_REGEX = Regex("""\\[LlRrNn]""")
        /**
         * Captures the ordinal and the name up to the first parenthesis, e.g. "12. foo_bar(int)"
         * gives "12" and "foo_bar".
         */
        val FUNCTION_TOKEN_REGEX = Regex("""^(\d+)\.\s*([A-Za-z0-9_]+)\s*\(""")
        /**
         * Accepts only an empty argument list with nothing after it, e.g. "12. foo()".
         */
        val FUNCTION_TOKEN_EXACT_REGEX = Regex("""^\d+\.\s*[A-Za-z0-9_]+\(\)$""")
        /**
         * Allows a trailing // comment after the closing semicolon.
         */
        val DOT_NODE_LINE_END_REGEX = Regex(""";\s*(?://.*)?$""")
    }
}
