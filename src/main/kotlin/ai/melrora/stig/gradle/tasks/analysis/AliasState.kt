/*
 * Holds a function with an optional caller context; equality compares both fields.
 */
package ai.melrora.stig.gradle.tasks.analysis

private data class AliasState(
    val function: String,
    val callerContext: String?,
)
