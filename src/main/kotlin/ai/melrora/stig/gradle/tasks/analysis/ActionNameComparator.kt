/*
 * Orders StigSourceCodeAnalysisActionCode values by name alone via compareValues, so entries with
 * equal names compare as 0.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

private class ActionNameComparator : Comparator<StigSourceCodeAnalysisActionCode> {
    override fun compare(
        a: StigSourceCodeAnalysisActionCode,
        b: StigSourceCodeAnalysisActionCode,
    ): Int = compareValues(a.name, b.name)
}
