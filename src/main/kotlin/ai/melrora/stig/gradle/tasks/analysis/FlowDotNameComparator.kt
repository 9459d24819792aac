/*
 * Sorts String names by their display label in nameLabels, or by the name itself when it has no
 * label.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class FlowDotNameComparator<T>(
    private val nameLabels: Map<String, String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val labelA = (a as String).let { nameLabels[it] ?: it }
        val labelB = (b as String).let { nameLabels[it] ?: it }
        // For example, if "x" is labelled "b", then "x" sorts after an unlabelled "a".
        return compareValues(labelA, labelB)
    }
}
