/*
 * Immutable value pairing a callee symbol with its leak flag and physical record count.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class ReplayConfiguredSinkSummary(
    val calleeSymbol: String,
    val leaked: Boolean,
    val physicalRecords: Int,
)
