/*
 * Immutable record pairing a file path with its byte size and SHA-256 digest.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigEvidenceAuditPayload(
    val path: String,
    val bytes: Long,
    val sha256: String,
)
