/*
 * Orders map entries by the length of their String key, longest first.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class KeyLengthDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val keyA = (a as Map.Entry<*, *>).key as String
        val keyB = (b as Map.Entry<*, *>).key as String
        // The arguments are swapped to get descending order: comparing keys "abc" and "a" gives
        // 1.compareTo(3), which is negative, so "abc" sorts first.
        return keyB.length.compareTo(keyA.length)
    }
}
