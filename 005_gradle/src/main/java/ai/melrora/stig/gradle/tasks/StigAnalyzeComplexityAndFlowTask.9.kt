package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {
    /**
     * line and label are vars so a parsed node can be rewritten in place; label is nullable
     * because a node may carry none.
     */
    private data class ParsedDotNode(
        val id: String,
        var line: String,
        var label: String?
    )

    /**
     * html records whether renderedLabel is HTML rather than plain text.
     */
    private data class LabelUpdate(
        val plainLabel: String,
        val renderedLabel: String,
        val html: Boolean
    )

    private data class FunctionMetric(
        val cognitiveComplexity: Int,
        val branches: Int,
        val statements: Int,
        val parameters: Int,
        val variables: Int,
        val lines: Int,
        val compositeComplexity: Double,
        val recommendedTests: Int,
        val fileUrl: String
    )

    private data class FunctionDescriptionEntry(
        val description: String,
        val fileUrl: String
    )

    /**
     * Holds the same numeric fields as FunctionMetric, without fileUrl.
     */
    private data class DiagramMetricTotals(
        val cognitiveComplexity: Int,
        val branches: Int,
        val statements: Int,
        val parameters: Int,
        val variables: Int,
        val lines: Int,
        val compositeComplexity: Double,
        val recommendedTests: Int
    )
}
