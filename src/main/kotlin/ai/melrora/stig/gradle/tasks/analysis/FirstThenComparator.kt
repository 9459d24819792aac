/*
 * Extends another pair comparator: the supplied comparator decides first, and only its ties are
 * broken by comparing the pairs' first components.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.Pair
import kotlin.comparisons.compareValues

private class FirstThenComparator<A : Comparable<A>, B>(
    private val previous: Comparator<Pair<A, B>>,
) : Comparator<Pair<A, B>> {
    override fun compare(a: Pair<A, B>, b: Pair<A, B>): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.first, b.first)
    }
}
