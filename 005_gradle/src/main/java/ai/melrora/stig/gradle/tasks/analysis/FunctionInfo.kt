package ai.melrora.stig.gradle.tasks.analysis

/** Captures the mangled and demangled names of a function plus its line count. */
data class FunctionInfo(
    val name: String,
    val demangled: String,
    val lineCount: Int,
)
