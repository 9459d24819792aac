/*
 * Update steps, declared in order from SELECTED through COMPLETE.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal enum class StigUpdatePhase { SELECTED, AWAITING_RELOAD, AWAITING_VERIFICATION, COMPLETE }
