/*
 * Outcomes an update run can report: three carry the saved update state, UpToDate carries only a
 * version, and two carry nothing.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal sealed interface StigUpdateResult {
    data object LocalSource : StigUpdateResult

    data object Cancelled : StigUpdateResult

    data class UpToDate(val version: String) : StigUpdateResult

    data class AwaitingReload(val state: StigUpdateState) : StigUpdateResult

    data class AwaitingVerification(val state: StigUpdateState) : StigUpdateResult

    data class Complete(val state: StigUpdateState) : StigUpdateResult
}
