/*
 * Groups a namespace's per-function buckets, kept in insertion order, with the namespace's asil
 * values.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class NamespaceBucket(
    val byFunction: LinkedHashMap<String, FunctionBucket>,
    val asils: List<StigAnalyzeP7ConvertPhasarToDotTask.FullGraphAsil>,
)
