/*
 * Immutable value of three strings; as a data class, equality compares text, evidence and seed.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class PreviousReviewCell(
    val text: String,
    val evidence: String,
    val seed: String,
)
