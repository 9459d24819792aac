/*
 * Immutable record of one finding: the check that raised it, the affected artifact, and its
 * message.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigEvidenceAuditIssue(
    val check: String,
    val artifact: String,
    val message: String,
)
