package ai.melrora.stig.gradle.tasks.lifecycle

import org.gradle.StartParameter

/**
 * Recognizes worker builds through the `ai.melrora.stig.update.worker` project property.
 */
internal object StigUpdateInvocation {
    /**
     * A missing property, or any value besides write or verify, means a normal build.
     */
    const val WORKER_PROPERTY = "ai.melrora.stig.update.worker"

    /** True when the worker project property is `write` or `verify`. */
    fun worker(start: StartParameter): Boolean =
        start.projectProperties[WORKER_PROPERTY] in
            setOf("write", "verify")
}
