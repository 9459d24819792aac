/*
 * Private data class holding a symbol's demangled and mangled names, kind and two flags.
 */
package ai.melrora.stig.gradle.tasks.analysis

private data class HarnessSymbol(
    val demangled: String,
    val mangled: String,
    val kind: String,
    val isGroup: Boolean,
    val isSource: Boolean,
)
