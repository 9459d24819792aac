/*
 * Orders StigEvidenceReference values by path alone via compareValues, so equal paths compare as 0
 * whatever their other fields hold.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

private class EvidenceReferencePathComparator : Comparator<StigEvidenceReference> {
    override fun compare(
        a: StigEvidenceReference,
        b: StigEvidenceReference,
    ): Int = compareValues(a.path, b.path)
}
