package ai.melrora.stig.engine.commands.initsourceanalysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity

/**
 * One item a reviewer (or a coding agent) must settle before the analysis is evidence-ready: the transform or symbol
 * [id], what the native inventory knows of it, the transform in effect, the machine's classification and reasoning,
 * and the [requiredAction].
 */
data class SourceAnalysisHandoffAction(
    val id: String,
    val symbols: List<String> = emptyList(),
    val mangledSymbols: List<String> = emptyList(),
    val ownerCompileUnits: List<String> = emptyList(),
    val ownerRepoNames: List<String> = emptyList(),
    val ownerSourceLocations: List<String> = emptyList(),
    val requiredBySourceCompileUnits: List<String> = emptyList(),
    val requiredByFunctions: List<String> = emptyList(),
    val currentTransform: BitcodeTransformRule? = null,
    val machineLlvmDerivedClassification: String,
    val machineReasoning: String,
    val rawFacts: List<String> = emptyList(),
    val endpointMappings: List<String> = emptyList(),
    val requiredAction: String,
)

/**
 * The handoff of [task] for one element: its goal, status, the files to read, the decisions taken, the commands that
 * update, check and show the analysis, and the [actionItems] left. [noFurtherWorkRequired] says nothing remains;
 * [actionRequired] asks the reader to act on the items.
 */
data class SourceAnalysisHandoffRequest(
    val task: String,
    val elementGoal: String,
    val status: List<String>,
    val contextFilePaths: List<String>,
    val decisions: List<String>,
    val noFurtherWorkRequired: Boolean,
    val actionRequired: Boolean,
    val updateCommand: String,
    val checkCommand: String,
    val htmlCommand: String,
    val gapAnalysisCommand: String,
    val actionItems: List<SourceAnalysisHandoffAction>,
)

/** The rendered handoff (Markdown). */
data class SourceAnalysisHandoff(val content: String)

/** Renders [request] as a Markdown handoff: goal, status, context, decisions, the action items and the commands. */
fun renderSourceAnalysisHandoff(request: SourceAnalysisHandoffRequest): SourceAnalysisHandoff {
    val text = buildString {
        appendLine("# Source-analysis handoff (${request.task})")
        appendLine()
        appendLine("## Goal")
        appendLine()
        appendLine(request.elementGoal)
        section("Status", request.status)
        section("Context files", request.contextFilePaths.map { "`$it`" })
        section("Decisions", request.decisions)
        appendLine()
        appendLine("## Action items (${request.actionItems.size})")
        appendLine()
        when {
            request.noFurtherWorkRequired -> appendLine("No further work is required.")
            request.actionRequired -> appendLine("Settle every item below from the real implementation, then run the update and check commands.")
        }
        request.actionItems.forEachIndexed { index, action ->
            appendLine()
            appendLine("### ${index + 1}. `${action.id}`")
            appendLine()
            appendLine("- Required action: ${action.requiredAction}")
            appendLine("- Machine classification: ${action.machineLlvmDerivedClassification}")
            appendLine("- Machine reasoning: ${action.machineReasoning}")
            item("Symbols", action.symbols)
            item("LLVM symbols", action.mangledSymbols)
            item("Owner compile units", action.ownerCompileUnits)
            item("Owner repositories", action.ownerRepoNames)
            item("Owner source locations", action.ownerSourceLocations)
            item("Required by compile units", action.requiredBySourceCompileUnits)
            item("Required by functions", action.requiredByFunctions)
            action.currentTransform?.let { appendLine("- Current transform: `${analysisTransformIdentity(it)}` (${it.kind}, ${it.reviewStatus})") }
            item("LLVM facts", action.rawFacts)
            item("Endpoint mappings", action.endpointMappings)
        }
        section(
            "Commands",
            listOf(
                "Update: `${request.updateCommand}`",
                "Check: `${request.checkCommand}`",
                "HTML: `${request.htmlCommand}`",
                "Gap analysis: `${request.gapAnalysisCommand}`",
            ),
        )
    }
    return SourceAnalysisHandoff(text)
}

private fun StringBuilder.section(title: String, lines: List<String>) {
    appendLine()
    appendLine("## $title")
    appendLine()
    lines.forEach { appendLine("- $it") }
}

/** One list item; values repeat in the inputs, so each is shown once. */
private fun StringBuilder.item(label: String, values: List<String>) {
    if (values.isNotEmpty()) appendLine("- $label: ${values.distinct().joinToString { "`$it`" }}")
}
