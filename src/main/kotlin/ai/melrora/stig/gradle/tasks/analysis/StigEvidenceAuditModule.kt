/*
 * Immutable record of one artifact's byte size, SHA-256 digest and symbol counts keyed by kind and
 * state.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigEvidenceAuditModule(
    val artifact: String,
    val bytes: Long,
    val sha256: String,
    val symbolsByKindAndState: Map<String, Int>,
)
