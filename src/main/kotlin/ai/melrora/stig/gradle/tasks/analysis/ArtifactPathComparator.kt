/*
 * Orders native action input fingerprints by artifact path alone, so fingerprints with equal paths
 * compare as equal.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.util.Comparator

internal class ArtifactPathComparator :
    Comparator<StigBuildNativeTargetTask.NativeActionInputFingerprint> {
    override fun compare(
        a: StigBuildNativeTargetTask.NativeActionInputFingerprint,
        b: StigBuildNativeTargetTask.NativeActionInputFingerprint,
    ): Int = compareValues(a.artifactPath, b.artifactPath)
}
