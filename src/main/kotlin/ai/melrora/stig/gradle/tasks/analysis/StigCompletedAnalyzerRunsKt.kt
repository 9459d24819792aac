/*
 * Checks that analyzer runs write to separate child directories of one output root, and picks
 * which completed runs can be reused. A prior run is reused only when its recorded plan entry
 * equals the current one for the same output directory and none of its inputs changed.
 */
@file:JvmName("StigCompletedAnalyzerRunsKt")

package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import java.io.File

/**
 * Requires every analyzer run to own a distinct, non-overlapping child directory under [outputRoot].
 */
internal fun validateIndependentAnalyzerRunOutputs(runs: List<StigAnalyzerRunPlanEntry>, outputRoot: File) {
    val normalizedRoot = outputRoot.toPath().toAbsolutePath().normalize()
    val outputs = runs.map { File(it.outDir).toPath().toAbsolutePath().normalize() }
    require(outputs.all { it.startsWith(normalizedRoot) && it != normalizedRoot }) {
        "Each analyzer run must own a child output directory inside ${normalizedRoot}." }
    // Path.startsWith compares whole name segments, so equal paths or a nested pair such as out/a
    // and out/a/b fail, while out/a and out/ab pass.
    require(outputs.indices.none { left -> outputs.indices.any { right ->
        left != right && outputs[left].startsWith(outputs[right]) } }) {
        "Analyzer run output directories must be distinct and must not overlap." }
}

/** Selects prior runs that are safe to reuse for the current native-provider plan. */
internal fun reusableAnalyzerRuns(
    incremental: Boolean,
    current: List<StigAnalyzerRunPlanEntry>,
    previous: StigCompletedAnalyzerRuns,
    changedInputFiles: Set<File>,
): Map<String, StigCompletedAnalyzerRun> {
    // Non-incremental builds reuse nothing, before the previous record is checked at all.
    if (!incremental) return emptyMap()
    require(previous.schemaVersion == 1) { "Unsupported completed native run schema: ${previous.schemaVersion}" }
    require(previous.runs.map { it.run.outDir }.distinct().size == previous.runs.size) {
        "Completed native runs contain duplicate output directories." }
    val byDirectory = previous.runs.associateBy { it.run.outDir }
    // Files are matched by absolute normalized path string, so relative and absolute spellings of
    // one file compare equal.
    val changed = changedInputFiles.mapTo(mutableSetOf()) { it.absoluteFile.normalize().path }
    return current.mapNotNull { run ->
        byDirectory[run.outDir]?.takeIf { previous ->
            previous.run == run && analyzerRunInputFiles(run).none { it.absoluteFile.normalize().path in changed }
        }?.let { run.outDir to it }
    }.toMap()
}
