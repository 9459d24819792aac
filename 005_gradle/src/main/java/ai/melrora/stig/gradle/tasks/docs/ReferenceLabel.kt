package ai.melrora.stig.gradle.tasks.docs

/**
 * A reference [label] paired with the [title] of the reference.
 */
internal data class ReferenceLabel(val label: String, val title: String)
