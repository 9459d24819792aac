/*
 * Keeps the ordering of the wrapped comparator and only breaks its ties by comparing first
 * components in ascending order.
 */
package ai.melrora.stig.gradle.tasks

import java.util.Comparator

import kotlin.Pair

private class PreferredAliasFirstTieBreaker(
    private val previous: Comparator<Pair<*, Comparable<*>>>
) : Comparator<Pair<*, Comparable<*>>> {
    override fun compare(a: Pair<*, Comparable<*>>, b: Pair<*, Comparable<*>>): Int {
        val base = previous.compare(a, b)
        if (base != 0) {
            return base
        }
        // Each first component must be Comparable or null, because of the cast; nulls sort before
        // non-null values.
        return compareValues(a.first as Comparable<*>?, b.first as Comparable<*>?)
    }
}
