package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode

/** Report of one analysis-evidence audit. */
data class StigAnalysisEvidenceAudit(
    val source: String,
    val activity: String?,
    val gradleProjectPath: String?,
    val metadata: JsonNode?,
    val pipeline: JsonNode?,
    val payloads: List<StigEvidenceAuditPayload>,
    val verifiedPayloadCount: Int,
    val checks: Map<String, String>,
    val issues: List<StigEvidenceAuditIssue>,
    val supportingMetadata: Map<String, JsonNode> = emptyMap(),
    val details: StigEvidenceMechanicalAudit? = null,
    val archiveBytes: Long? = null,
    val archiveSha256: String? = null,
    /** `PASSED`, `BLOCKED`, or `INCOMPLETE`; derived from [checks] and [issues]. */
    val outcome: String =
        if (issues.isNotEmpty()) {
            "BLOCKED"
        } else if (checks.values.any { it in setOf("UNAVAILABLE", "INCOMPLETE") }) {
            "INCOMPLETE"
        } else {
            "PASSED"
        },
    val schemaId: String = "ai.melrora.stig/analysis-evidence-audit",
    val schemaVersion: Int = 1,
)
