package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.ModelProblem
import ai.melrora.stig.metamodels.create.ModelRule
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.Locale

/** The rule inventory of one model check (`model_check_rules.json`): a record per known rule. */
internal data class StigModelCheckRuleInventory(
    val schemaVersion: Int = MODEL_RULE_INVENTORY_SCHEMA_VERSION,
    val rules: List<StigModelCheckRuleRecord>,
)

/** Builds one rule inventory record from parsed findings. */
internal fun ModelRule.inventoryRecord(
    results: List<ModelProblem>,
    selected: Boolean,
    evaluated: Boolean,
    withoutIssueCount: Int,
) = StigModelCheckRuleRecord(
    id = id,
    name = name,
    description = description,
    remediation = remediation,
    category = category,
    defaultSeverity = defaultSeverity,
    viewpoint = viewpoint.name.lowercase(Locale.ROOT),
    problemCount = results.count { it.kind == SarifKind.FAIL },
    withoutIssueCount = withoutIssueCount,
    evaluation = evaluation,
    resultCounts = SarifKind.entries.associateWith { kind -> results.count { it.kind == kind } },
    selectedScopeCount = if (selected) 1 else 0,
    evaluatedScopeCount = if (evaluated) 1 else 0,
    possibleSeverities = possibleSeverities,
)

/** Reads one generated rule inventory and rejects other schema versions. */
internal fun readModelRuleInventory(file: File): StigModelCheckRuleInventory {
    val inventory = jacksonObjectMapper().readValue(file, StigModelCheckRuleInventory::class.java)
    require(inventory.schemaVersion == MODEL_RULE_INVENTORY_SCHEMA_VERSION) {
        "Unsupported model rule inventory schema ${inventory.schemaVersion} in $file; rerun stigCheckModel."
    }
    return inventory
}

/**
 * Inventories written with any other value are rejected on read, so changing this forces
 * stigCheckModel to be rerun.
 */
internal const val MODEL_RULE_INVENTORY_SCHEMA_VERSION = 4

/** Human-readable summary of how this rule was executed and what it reported. */
internal fun StigModelCheckRuleRecord.executionSummary(): String =
    buildList {
        if (selectedScopeCount < scopeCount) add("${scopeCount - selectedScopeCount} scope(s) not selected")
        if (evaluatedScopeCount < selectedScopeCount) add("${selectedScopeCount - evaluatedScopeCount} scope(s) not invoked")
        // Kinds with a zero count are left out; only the FAIL entry carries the count without a
        // filed issue.
        resultCounts.filterValues { it > 0 }.forEach { (kind, count) ->
            add("$count ${kind.sarifValue}" + if (kind == SarifKind.FAIL) " ($withoutIssueCount without filed issue)" else "")
        }
        // A rule that ran but produced no result of any kind still gets a note, so an empty
        // summary only means nothing was selected or invoked.
        if (evaluatedScopeCount > 0 && resultCounts.values.sum() == 0) {
            add(if (evaluation == RuleEvaluation.SEMANTIC) "no local review records" else "no reported violations")
        }
    }.joinToString("; ")

/**
 * A missing "issueUrl" key and an empty list both count as having no filed issue.
 */
internal fun hasModelIssue(evidence: Map<String, List<String>>): Boolean = !evidence["issueUrl"].isNullOrEmpty()

/**
 * The result kind stigCheckModel recorded in a problem's "sarifKind" evidence; a problem without one (another
 * producer's) is a violation. A repeated or unknown kind is refused.
 */
internal fun modelResultKind(evidence: Map<String, List<String>>): SarifKind {
    val values = evidence["sarifKind"].orEmpty()
    if (values.isEmpty()) return SarifKind.FAIL
    val value = requireNotNull(values.singleOrNull()) { "A problem records more than one model result kind: $values" }
    return requireNotNull(SarifKind.entries.firstOrNull { it.sarifValue == value }) { "Unknown model result kind '$value'." }
}

/** Totals scope and result counts over all rules into one line. */
internal fun modelRuleExecutionSummary(rules: List<StigModelCheckRuleRecord>): String {
    val total = rules.sumOf { it.scopeCount }
    val selected = rules.sumOf { it.selectedScopeCount }
    val evaluated = rules.sumOf { it.evaluatedScopeCount }
    val review = rules.sumOf { it.resultCounts[SarifKind.REVIEW] ?: 0 }
    val unresolved = rules.sumOf { it.resultCounts[SarifKind.OPEN] ?: 0 }
    // With 5 scopes, 4 selected and 3 evaluated, this reads "3 invoked / 1 not selected / 1 not
    // invoked".
    return "$evaluated invoked / ${total - selected} not selected / ${selected - evaluated} not invoked; " +
        "$review pending review / $unresolved unresolved"
}
