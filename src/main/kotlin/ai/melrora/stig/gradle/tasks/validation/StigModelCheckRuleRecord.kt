package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity

/** One rule’s count and issue coverage for this model request. */
internal data class StigModelCheckRuleRecord(
    val id: String,
    val name: String,
    val description: String,
    val remediation: String,
    val category: ProblemCategory,
    val defaultSeverity: ProblemSeverity,
    val viewpoint: String,
    val problemCount: Int,
    val withoutIssueCount: Int,
    val evaluation: RuleEvaluation = RuleEvaluation.EXECUTABLE,
    val resultCounts: Map<SarifKind, Int> = emptyMap(),
    val scopeCount: Int = 1,
    val selectedScopeCount: Int = 0,
    val evaluatedScopeCount: Int = 0,
    /** Severities the rule can report; only [defaultSeverity] unless given. */
    val possibleSeverities: Set<ProblemSeverity> = setOf(defaultSeverity),
)
