package ai.melrora.stig.gradle.tasks.docs

/**
 * With no arguments this is schema version 1 listing no files.
 */
internal data class StigHtmlOutputManifest(
    val schemaVersion: Int = 1,
    val files: List<StigHtmlOutputFile> = emptyList(),
)

/**
 * One generated file: its path under the HTML root ('/'-separated), size, SHA-256 and whether it may be
 * published; a local-only file carries the reason.
 */
internal data class StigHtmlOutputFile(
    val path: String,
    val size: Long,
    val sha256: String,
    val publishable: Boolean,
    val localOnlyReason: String = "",
)
