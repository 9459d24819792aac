package ai.melrora.stig.gradle.tasks.docs

/**
 * With no arguments this is schema version 1 listing no files.
 */
internal data class StigHtmlOutputManifest(
    val schemaVersion: Int = 1,
    val files: List<StigHtmlOutputFile> = emptyList(),
)
