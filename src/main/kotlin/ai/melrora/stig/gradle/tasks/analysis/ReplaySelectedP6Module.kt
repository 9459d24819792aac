/*
 * Describes one selected module read from JSON, ignoring unknown keys; both sizes default to -1
 * when absent, and only moduleProfile may be null.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class ReplaySelectedP6Module(
    val runStem: String = "",
    val configuredModuleBc: String = "",
    val moduleProfile: String? = null,
    val archiveBcPath: String = "",
    val archiveLlPath: String = "",
    val bytes: Long = -1,
    val sha256: String = "",
    val llBytes: Long = -1,
    val llSha256: String = "",
)
