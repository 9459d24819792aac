/*
 * Keeps thenByReceiver's order and breaks its ties by each map's dotFile entry, compared as a
 * string. A missing or null entry reads as "" and sorts first. Elements that tie must be Maps.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

internal class StigAnalyzeP7EnrichDotsTaskEnrichView3ThenByDotFile<T>(
    private val thenByReceiver: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val previousCompare = thenByReceiver.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(
                (a as Map<*, *>)["dotFile"]?.toString() ?: "",
                (b as Map<*, *>)["dotFile"]?.toString() ?: "",
            )
        }
    }
}
