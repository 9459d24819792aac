/*
 * Merges the rule records from several module inventories into one record per rule id. Records
 * that share an id must agree on every field that is not a count, and their counts are summed into
 * that shared definition.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.SarifKind
import org.gradle.api.GradleException

internal fun mergeModelRuleInventories(inventories: List<StigModelCheckRuleInventory>): List<StigModelCheckRuleRecord> {
    // Sorting by id makes the merged list order independent of module and inventory order.
    val grouped = inventories.flatMap { it.rules }.groupBy { it.id }.toSortedMap()
    return grouped.map { (id, records) ->
        val contracts = records.map { it.copy(problemCount = 0, withoutIssueCount = 0, resultCounts = emptyMap(), scopeCount = 0, selectedScopeCount = 0, evaluatedScopeCount = 0) }.distinct()
        if (contracts.size != 1) throw GradleException("model rule '$id' has contradictory definitions across module inventories.")
        val base = contracts.single()
        base.copy(
            problemCount = records.sumOf { it.problemCount },
            withoutIssueCount = records.sumOf { it.withoutIssueCount },
            resultCounts = SarifKind.entries.associateWith { kind -> records.sumOf { it.resultCounts[kind] ?: 0 } },
            scopeCount = records.sumOf { it.scopeCount },
            selectedScopeCount = records.sumOf { it.selectedScopeCount },
            evaluatedScopeCount = records.sumOf { it.evaluatedScopeCount }
        )
    }
}
