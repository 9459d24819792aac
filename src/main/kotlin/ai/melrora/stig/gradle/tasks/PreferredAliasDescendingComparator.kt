/*
 * Orders pairs by their second value from highest to lowest, because the operands are swapped;
 * first components are never consulted.
 */
package ai.melrora.stig.gradle.tasks

import java.util.Comparator

import kotlin.Pair

private class PreferredAliasDescendingComparator : Comparator<Pair<*, Comparable<*>>> {
    override fun compare(a: Pair<*, Comparable<*>>, b: Pair<*, Comparable<*>>): Int =
        compareValues(b.second, a.second)
}
