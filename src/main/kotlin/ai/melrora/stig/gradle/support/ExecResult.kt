/*
 * Holds a process exit code together with its output text.
 */
package ai.melrora.stig.gradle.support

internal data class ExecResult(
    val exitCode: Int,
    val output: String,
)
