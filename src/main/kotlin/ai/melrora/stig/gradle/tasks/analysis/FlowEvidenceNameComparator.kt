/*
 * Orders String names by their label from nameLabels, using the raw name when no label exists.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class FlowEvidenceNameComparator<T>(
    private val nameLabels: Map<String, String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val labelA = (a as String).let { nameLabels[it] ?: it }
        val labelB = (b as String).let { nameLabels[it] ?: it }
        // Labels are compared in natural order, so two names with the same label compare as equal.
        return compareValues(labelA, labelB)
    }
}
