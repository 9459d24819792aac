/*
 * Renders a Markdown checklist from problem records whose evidence maps to the REVIEW or OPEN
 * result kind. These records are sorted and grouped by project and rule, and each group is headed
 * by that rule's name, description and remediation from the rule records. Under the heading, each
 * subject lists its message, an optional source location and any related entity ids.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.problems.StigProblemRecord

internal fun renderManualReviewChecklist(
    records: List<StigProblemRecord>,
    rules: List<StigModelCheckRuleRecord>
): String = buildString {
    appendLine("# Model review checklist")
    appendLine()
    appendLine("These requests require human or AI judgment; they are not detected violations or approvals.")
    appendLine("Record PASS, FAIL, OPEN, or NOT_APPLICABLE with evidence, rationale, and the reviewed source revision")
    appendLine("in a separate review report. Regeneration replaces this checklist and does not ingest review decisions.")
    val contracts = rules.associateBy { it.id }
    // Sorting by project path, then problem id, then subject id makes the output order independent
    // of the input order.
    val requests = records
        .filter { modelResultKind(it.evidence) in setOf(SarifKind.REVIEW, SarifKind.OPEN) }
        .sortedWith(compareBy(StigProblemRecord::projectPath, StigProblemRecord::problemId, StigProblemRecord::subjectId))
    appendLine()
    appendLine("Review requests: ${requests.size}")
    // groupBy keeps the sorted order, giving one section per project and rule.
    requests.groupBy { it.projectPath to it.problemId }.forEach { (key, subjects) ->
        val contract = contracts.getValue(key.second)
        appendLine()
        appendLine("## ${key.first} — ${contract.name}")
        appendLine()
        appendLine("Rule: `${contract.id}`. Viewpoint: ${contract.viewpoint}.")
        appendLine()
        appendLine(contract.description)
        appendLine()
        appendLine(contract.remediation)
        subjects.forEach { subject ->
            appendLine()
            appendLine("### `${subject.subjectId}`")
            appendLine()
            appendLine(subject.message)
            // A source is printed only when exactly one sourceFile is recorded; a missing or
            // ambiguous sourceLine falls back to "1".
            subject.evidence["sourceFile"]?.singleOrNull()?.let { sourceFile ->
                val sourceLine = subject.evidence["sourceLine"]?.singleOrNull() ?: "1"
                appendLine()
                appendLine("Source: `$sourceFile:$sourceLine`.")
            }
            // A missing key yields an empty list, so the related line is omitted.
            val relatedEntities = subject.evidence["relatedEntityId"].orEmpty()
            if (relatedEntities.isNotEmpty()) {
                appendLine()
                // Each id is wrapped in backticks and joined with ", ", so ids a and b give `a`,
                // `b`.
                appendLine("Related evidence: ${relatedEntities.joinToString { "`$it`" }}.")
            }
        }
    }
}
