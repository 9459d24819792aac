/*
 * Holds one emitted node line with its namespace, function and optional asil.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class NodeEmit(
    val line: String,
    val namespace: String,
    val function: String,
    val asil: StigAnalyzeP7ConvertPhasarToDotTask.FullGraphAsil?,
)
