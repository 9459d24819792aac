package ai.melrora.stig.gradle.tasks.analysis

/**
 * Returns whether a build unit belongs to the current source-analysis activity.
 *
 * Units under `bazel-out/...` are matched by their target package rather than
 * by path.
 */
fun isSourceAnalysisActivityUnit(
    path: String,
    target: String,
    selectedTarget: String,
    activitySourceRoot: String,
    nativeTarget: String,
): Boolean = if (path.startsWith("bazel-out/")) {
    // "//foo/bar:lib" gives package "foo/bar"; a target without "//" gives an empty package.
    target.substringAfter("//", "")
        .substringBefore(':')
        .trim('/') == activitySourceRoot &&
        selectedTarget == nativeTarget
} else {
    // The trailing slash keeps root "src" from matching "src2/x".
    target == nativeTarget &&
        (path == activitySourceRoot || path.startsWith("$activitySourceRoot/"))
}
