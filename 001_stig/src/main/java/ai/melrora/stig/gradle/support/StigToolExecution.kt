/*
 * Carries a tool's name and start reading from toolStart to toolDone.
 */
package ai.melrora.stig.gradle.support

class StigToolExecution(
    internal val tool: String,
    internal val startedAtNanos: Long,
)
