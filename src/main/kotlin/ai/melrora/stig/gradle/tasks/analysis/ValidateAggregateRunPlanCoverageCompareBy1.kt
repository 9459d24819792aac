/*
 * Orders arguments, which must be Pair instances, by their first elements.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

internal class ValidateAggregateRunPlanCoverageCompareBy1<T> : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val selector = { pair: Any? -> (pair as Pair<*, *>).first as Comparable<*>? }
        // compareValues puts a null first element before any non-null one, and a non-Pair argument
        // fails the cast.
        return compareValues(selector(a), selector(b))
    }
}
