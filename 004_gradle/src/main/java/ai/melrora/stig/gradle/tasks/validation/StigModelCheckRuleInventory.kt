/*
 * Turns a rule's results into an inventory record, reads a stored inventory back from JSON, and
 * renders text summaries of how rules ran. Each record built here describes a single scope. Its
 * selected and evaluated counts are each 0 or 1. Both summaries derive "not selected" and "not
 * invoked" from the gaps between scope, selected and evaluated counts.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.ModelProblem
import ai.melrora.stig.metamodels.create.ModelRule
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

internal data class StigModelCheckRuleInventory(
    val schemaVersion: Int = MODEL_RULE_INVENTORY_SCHEMA_VERSION,
    val rules: List<StigModelCheckRuleRecord>,
)

internal const val MODEL_RULE_INVENTORY_SCHEMA_VERSION = 2

/**
 * The two flags become 0/1 scope counts, and scopeCount keeps its default of 1.
 */
internal fun ModelRule.inventoryRecord(
    results: List<ModelProblem>,
    selected: Boolean,
    evaluated: Boolean,
): StigModelCheckRuleRecord {
    // Only FAIL results count as problems. resultCounts below tallies every SarifKind, including
    // kinds with zero results.
    val problemCount = results.count { it.kind == SarifKind.FAIL }

    return StigModelCheckRuleRecord(
        id = id,
        name = name,
        description = description,
        remediation = remediation,
        category = category,
        defaultSeverity = defaultSeverity,
        viewpoint = viewpoint.name.lowercase(),
        problemCount = problemCount,
        evaluation = evaluation,
        resultCounts = SarifKind.entries.associateWith { kind ->
            results.count { it.kind == kind }
        },
        selectedScopeCount = if (selected) 1 else 0,
        evaluatedScopeCount = if (evaluated) 1 else 0,
    )
}

internal fun readModelRuleInventory(file: File): StigModelCheckRuleInventory {
    val inventory = jacksonObjectMapper().readValue(
        file,
        StigModelCheckRuleInventory::class.java,
    )
    // Any version other than 2 throws IllegalArgumentException, whose message asks the user to
    // rerun stigCheckModel.
    require(inventory.schemaVersion == MODEL_RULE_INVENTORY_SCHEMA_VERSION) {
        "Unsupported model rule inventory schema ${inventory.schemaVersion} in $file; " +
            "rerun stigCheckModel."
    }
    return inventory
}

/**
 * For example, scopeCount 3, selected 2, evaluated 1 and two FAIL results give "1 scope(s) not
 * selected; 1 scope(s) not invoked; 2 " followed by FAIL's sarifValue. The result is empty when
 * nothing applies.
 */
internal fun StigModelCheckRuleRecord.executionSummary(): String = buildList {
    if (selectedScopeCount < scopeCount) {
        add("${scopeCount - selectedScopeCount} scope(s) not selected")
    }
    if (evaluatedScopeCount < selectedScopeCount) {
        add("${selectedScopeCount - evaluatedScopeCount} scope(s) not invoked")
    }
    resultCounts.filterValues { it > 0 }.forEach { (kind, count) ->
        add("$count ${kind.sarifValue}")
    }
    // This note appears only when some scope ran and no results of any kind were recorded.
    // SEMANTIC rules word it as missing review records.
    if (evaluatedScopeCount > 0 && resultCounts.values.sum() == 0) {
        add(
            if (evaluation == RuleEvaluation.SEMANTIC) {
                "no local review records"
            } else {
                "no reported violations"
            },
        )
    }
}.joinToString("; ")

/**
 * Totals are summed across all rules, and missing REVIEW or OPEN keys count as 0. For example, 4
 * scopes, 3 selected and 2 evaluated give "2 invoked / 1 not selected / 1 not invoked".
 */
internal fun modelRuleExecutionSummary(rules: List<StigModelCheckRuleRecord>): String {
    val scopeCount = rules.sumOf { it.scopeCount }
    val selected = rules.sumOf { it.selectedScopeCount }
    val evaluated = rules.sumOf { it.evaluatedScopeCount }
    val review = rules.sumOf { it.resultCounts[SarifKind.REVIEW] ?: 0 }
    val open = rules.sumOf { it.resultCounts[SarifKind.OPEN] ?: 0 }

    return "$evaluated invoked / ${scopeCount - selected} not selected / " +
        "${selected - evaluated} not invoked; $review pending review / $open unresolved"
}
