/*
 * Orders SourceCodeAnalysisTransformProvenance values by identity via compareValues, so
 * provenances sharing an identity compare as 0 and no other field breaks the tie.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import kotlin.comparisons.compareValues

private class ProvenanceIdentityComparator : Comparator<SourceCodeAnalysisTransformProvenance> {
    override fun compare(
        a: SourceCodeAnalysisTransformProvenance,
        b: SourceCodeAnalysisTransformProvenance,
    ): Int = compareValues(a.identity, b.identity)
}
