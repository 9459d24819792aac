/*
 * Compares String names through nameLabels, so items sort by their shown label and not by their
 * key.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class FlowSummaryEvidenceNameComparator<T>(
    private val nameLabels: Map<String, String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A name that is missing from nameLabels stands in as its own label.
        val labelA = (a as String).let { nameLabels[it] ?: it }
        val labelB = (b as String).let { nameLabels[it] ?: it }
        return compareValues(labelA, labelB)
    }
}
