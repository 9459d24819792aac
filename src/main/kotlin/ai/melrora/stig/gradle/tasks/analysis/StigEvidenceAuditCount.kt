/*
 * Immutable record pairing an artifact with a counted quantity and its unit; equality compares all
 * three fields.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigEvidenceAuditCount(
    val artifact: String,
    val unit: String,
    val count: Int,
)
