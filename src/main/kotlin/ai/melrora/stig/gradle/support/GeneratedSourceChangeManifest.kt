/*
 * Holds one task's changed files as paths relative to its project directory.
 */
package ai.melrora.stig.gradle.support

internal data class GeneratedSourceChangeManifest(
    val schemaVersion: Int = 1,
    val taskPath: String,
    val projectDirectory: String,
    val changedFiles: List<String>,
)
