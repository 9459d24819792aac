/*
 * Symbols and notes are kept in sorted sets, so duplicates collapse and iteration order is stable.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class ReviewEndpoint(
    val key: String,
    val asil: String,
    val symbols: MutableSet<String> = sortedSetOf(),
    val notes: MutableSet<String> = sortedSetOf(),
)
