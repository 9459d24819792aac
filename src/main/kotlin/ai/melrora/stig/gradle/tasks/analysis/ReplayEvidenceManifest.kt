/*
 * Holds a replay evidence manifest read with Jackson; unknown keys are ignored, and every field
 * has a default, so missing keys yield empty values.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class ReplayEvidenceManifest(
    val schemaId: String = "",
    val schemaVersion: Int = 0,
    val activity: String = "",
    val gradleProjectPath: String = "",
    val files: List<ReplayManifestFile> = emptyList(),
)
