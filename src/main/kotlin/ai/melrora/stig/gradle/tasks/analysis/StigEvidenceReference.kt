package ai.melrora.stig.gradle.tasks.analysis

/** A file a review rests on: its [path] relative to the project root, its SHA-256 and its media type. */
data class StigEvidenceReference(
    val path: String = "",
    val sha256: String = "",
    val mediaType: String = "application/json",
)
