/*
 * Orders pairs by their second component from largest to smallest by swapping the operands given
 * to compareValues.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.Pair
import kotlin.comparisons.compareValues

private class SecondDescendingComparator<A, B : Comparable<B>> : Comparator<Pair<A, B>> {
    override fun compare(a: Pair<A, B>, b: Pair<A, B>): Int = compareValues(b.second, a.second)
}
