/*
 * Orders evidence references by their path strings, lexicographically and case-sensitively.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class EvidencePathComparator : Comparator<StigEvidenceReference> {
    override fun compare(a: StigEvidenceReference, b: StigEvidenceReference): Int =
        compareValues(a.path, b.path)
}
