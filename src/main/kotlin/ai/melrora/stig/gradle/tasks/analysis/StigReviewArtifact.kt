/*
 * Describes one review artifact by path, byte size and SHA-256 digest, with an optional local
 * path.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigReviewArtifact(
    val path: String,
    val bytes: Long,
    val sha256: String,
    val localPath: String? = null,
)
