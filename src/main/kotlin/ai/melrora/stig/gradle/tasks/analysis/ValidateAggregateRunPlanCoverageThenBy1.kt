/*
 * Breaks ties left by a wrapped comparator by comparing the second elements of Pair arguments.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

internal class ValidateAggregateRunPlanCoverageThenBy1<T>(
    private val thisThenBy: Comparator<Any?>,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Only a zero result falls through, so (1,"b") against (1,"a") reaches the second elements
        // and comes out positive.
        if (previousCompare != 0) return previousCompare
        val selector = { pair: Any? -> (pair as Pair<*, *>).second as Comparable<*>? }
        return compareValues(selector(a), selector(b))
    }
}
