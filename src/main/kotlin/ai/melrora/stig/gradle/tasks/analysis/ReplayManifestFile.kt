/*
 * One manifest entry; a bytes of -1 marks a size the JSON left out.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class ReplayManifestFile(
    val path: String = "",
    val bytes: Long = -1,
    val sha256: String = "",
)
