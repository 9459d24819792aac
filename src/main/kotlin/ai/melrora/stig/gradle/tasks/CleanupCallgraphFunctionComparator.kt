/*
 * Sorts String values longest first; casting any other type throws ClassCastException.
 */
package ai.melrora.stig.gradle.tasks

private class CleanupCallgraphFunctionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as String).length, (a as String).length)
}
