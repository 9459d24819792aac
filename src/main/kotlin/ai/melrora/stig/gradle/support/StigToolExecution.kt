package ai.melrora.stig.gradle.support

/**
 * Started external tool execution.
 */
class StigToolExecution internal constructor(
    internal val tool: String,
    internal val startedAtNanos: Long,
)
