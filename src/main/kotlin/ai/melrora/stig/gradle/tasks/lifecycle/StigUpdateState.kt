/*
 * One update's snapshot: schema number, both versions, level, phase and optional verification
 * digest.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal data class StigUpdateState(
    val schemaVersion: Int,
    val fromVersion: String,
    val targetVersion: String,
    val level: StigUpdateLevel,
    val phase: StigUpdatePhase,
    val verificationDigest: String? = null,
)
