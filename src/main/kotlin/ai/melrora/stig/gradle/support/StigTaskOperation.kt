/*
 * Holds the event area and operation label a task reports under.
 */
package ai.melrora.stig.gradle.support

internal data class StigTaskOperation(
    val area: StigEventArea,
    val operation: String,
)
