/*
 * Groups the module, count and rule audit records with a list of unavailable-check strings into
 * one audit result.
 */
package ai.melrora.stig.gradle.tasks.analysis

/**
 * originalDefinitions defaults to null, so callers can omit it.
 */
data class StigEvidenceMechanicalAudit(
    val modules: List<StigEvidenceAuditModule>,
    val counts: List<StigEvidenceAuditCount>,
    val rules: List<StigEvidenceAuditRule>,
    val unavailableChecks: List<String>,
    val originalDefinitions: StigRewriteDefinitionCoverage? = null,
)
