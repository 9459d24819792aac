/*
 * Update levels; `choices` reports them in this order, patch first.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal enum class StigUpdateLevel {
    PATCH,
    MINOR,
    MAJOR,
}
