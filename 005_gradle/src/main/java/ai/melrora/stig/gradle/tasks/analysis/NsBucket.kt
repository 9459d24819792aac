package ai.melrora.stig.gradle.tasks.analysis

/** Bucket of emitted lines plus their asil values. */
internal data class NsBucket(
    val lines: List<String>,
    val asils: List<StigAnalyzeP7ConvertPhasarToDotTask.FullGraphAsil>,
)
