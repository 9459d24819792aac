package ai.melrora.stig.gradle.tasks.analysis

/** Node line with its namespace and asil. */
internal data class FunctionEmit(
    val line: String,
    val namespace: String,
    val asil: StigAnalyzeP7ConvertPhasarToDotTask.FullGraphAsil?,
)
