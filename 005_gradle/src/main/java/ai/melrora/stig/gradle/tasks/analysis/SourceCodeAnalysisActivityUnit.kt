package ai.melrora.stig.gradle.tasks.analysis

/**
 * Paths under `bazel-out/` belong to the activity when the target's package equals the activity
 * source root and the selected target is the native target. Any other path belongs to it when the
 * target is the native target and the path is the activity source root or lies beneath it.
 */

internal fun isSourceCodeAnalysisActivityUnit(
    path: String,
    target: String,
    selectedTarget: String,
    activitySourceRoot: String,
    nativeTarget: String,
): Boolean {
    if (path.startsWith("bazel-out/")) {
        // For "@repo//pkg/sub:lib" this gives "pkg/sub", and for "//pkg" it gives "pkg".
        val targetPackage = target.substringAfter("//", missingDelimiterValue = "")
            .substringBefore(':')
            .trim('/')
        return selectedTarget == nativeTarget && targetPackage == activitySourceRoot
    }

    // The trailing "/" keeps "src/app" from matching "src/application/x.c".
    return target == nativeTarget &&
        (path == activitySourceRoot || path.startsWith("$activitySourceRoot/"))
}
