/*
 * Sorts keys by their nameLabels label, falling back to the key itself when unlabeled.
 */
package ai.melrora.stig.gradle.tasks

import java.util.Comparator

private class FunctionControlFlowDotComparator(
    private val nameLabels: Map<String, String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(nameLabels[a] ?: a, nameLabels[b] ?: b)
}
