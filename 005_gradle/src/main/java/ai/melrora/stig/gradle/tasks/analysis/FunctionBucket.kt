/*
 * Pairs a function's emitted lines with the asil values gathered for them.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class FunctionBucket(
    val lines: List<String>,
    val asils: List<StigAnalyzeP7ConvertPhasarToDotTask.FullGraphAsil>,
)
