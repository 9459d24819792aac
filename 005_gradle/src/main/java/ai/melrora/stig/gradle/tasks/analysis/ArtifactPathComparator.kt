package ai.melrora.stig.gradle.tasks.analysis

import java.util.Comparator

/**
 * Orders fingerprints by artifactPath alone, so entries that share a path compare equal.
 */
class ArtifactPathComparator :
    Comparator<StigAnalysisP1BuildNativeTargetTask.NativeActionInputFingerprint> {
    override fun compare(
        a: StigAnalysisP1BuildNativeTargetTask.NativeActionInputFingerprint,
        b: StigAnalysisP1BuildNativeTargetTask.NativeActionInputFingerprint,
    ): Int = compareValues(a.artifactPath, b.artifactPath)
}
