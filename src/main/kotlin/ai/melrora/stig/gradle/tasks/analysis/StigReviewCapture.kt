/*
 * Holds the optional invocation id, mode, status and completeness of a review capture, each
 * defaulting to null.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigReviewCapture(
    val invocationId: String? = null,
    val mode: String? = null,
    val status: String? = null,
    val completeness: String? = null,
)
