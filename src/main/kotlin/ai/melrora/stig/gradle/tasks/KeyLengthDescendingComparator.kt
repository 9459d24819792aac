/*
 * Puts longer keys first by swapping operands, e.g. "abc" before "ab"; equal lengths tie.
 */
package ai.melrora.stig.gradle.tasks

import java.util.Comparator

private class KeyLengthDescendingComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
        return compareValues(b.key.length, a.key.length)
    }
}
