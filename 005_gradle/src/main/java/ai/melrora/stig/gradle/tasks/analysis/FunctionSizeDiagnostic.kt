package ai.melrora.stig.gradle.tasks.analysis

/** Per-function line-count summary used by the task's diagnostics. */
data class Diagnostic(
    val demangled: String,
    val mangledName: String,
    val lineCount: Int,
    val status: String,
    val abiVariant: String?,
    val referenceStatus: String,
)
