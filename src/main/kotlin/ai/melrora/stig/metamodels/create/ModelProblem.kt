package ai.melrora.stig.metamodels.create

import ai.melrora.stig.problems.ProblemSeverity
import java.security.MessageDigest

/**
 * One result of a model-check [rule]: its [severity] and [message], the entity it is about ([entityName]) and where
 * that is declared, how to fix it ([remediation], else the rule's) and the [quickFixes] an editor can offer. [kind]
 * tells a violation from a review item; [subjectId] and [ownerElementId] name what the result is about and the
 * element that owns it, [relatedEntityIds] the other entities involved.
 */
data class ModelProblem(
    val rule: ModelRule,
    val severity: ProblemSeverity,
    val message: String,
    val entityName: String? = null,
    val sourceFile: String? = null,
    val sourceLine: Int? = null,
    val remediation: String? = null,
    val quickFixes: List<QuickFix> = emptyList(),
    val kind: SarifKind = if (rule.evaluation == RuleEvaluation.SEMANTIC) SarifKind.REVIEW else SarifKind.FAIL,
    val subjectId: String? = null,
    val ownerElementId: String? = null,
    val relatedEntityIds: List<String> = emptyList(),
) {
    /** Guidance kept apart from the problem because it is long: the problem carries only its summary. */
    data class RemediationInventory(val id: String, val guidance: String)

    val effectiveRemediation: String get() = remediation?.takeIf(String::isNotBlank) ?: rule.remediation

    /** The first sentence of the remediation, at most [SUMMARY_LENGTH] characters. */
    val effectiveRemediationSummary: String
        get() = effectiveRemediation.trim().let { text ->
            val sentence = Regex("""^.*?[.!?](?=\s|$)""", RegexOption.DOT_MATCHES_ALL).find(text)?.value ?: text
            if (sentence.length <= SUMMARY_LENGTH) sentence else sentence.take(SUMMARY_LENGTH - 1).trimEnd() + "…"
        }

    /** The remediation as an inventory entry when the summary leaves some of it out; null otherwise. */
    val remediationInventory: RemediationInventory?
        get() = effectiveRemediation.trim().takeIf { it != effectiveRemediationSummary }?.let { guidance ->
            val digest = MessageDigest.getInstance("SHA-256").digest(guidance.toByteArray()).take(6)
            RemediationInventory("${rule.id}-${digest.joinToString("") { "%02x".format(it) }}", guidance)
        }

    private companion object {
        const val SUMMARY_LENGTH = 160
    }
}
