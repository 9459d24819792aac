/*
 * Singleton comparator that orders StigSourceCodeAnalysisActionCode values by name only; being an
 * object, one shared instance serves every caller.
 */
package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

private object LambdaActionNameComparator : Comparator<StigSourceCodeAnalysisActionCode> {
    override fun compare(
        left: StigSourceCodeAnalysisActionCode,
        right: StigSourceCodeAnalysisActionCode,
    ): Int = compareValues(left.name, right.name)
}
