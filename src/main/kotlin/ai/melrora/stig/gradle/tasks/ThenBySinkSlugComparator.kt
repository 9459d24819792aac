/*
 * Extends an existing ordering with a tie-breaker on the "sinkSlug" entry of map items, compared
 * as strings. A missing or null entry counts as empty and sorts first.
 */
package ai.melrora.stig.gradle.tasks

internal class ThenBySinkSlugComparator(
    private val thisThenBy: Comparator<Any>,
) : Comparator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(
        a: Any,
        b: Any,
    ): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else {
            // The cast runs only on a tie, so non-map items fail only when the first comparator
            // returns 0.
            val aAsMap = a as Map<String, Any?>
            val bAsMap = b as Map<String, Any?>
            val aValue = aAsMap["sinkSlug"]?.toString() ?: ""
            val bValue = bAsMap["sinkSlug"]?.toString() ?: ""
            aValue.compareTo(bValue)
        }
    }
}
