/*
 * Gradle task that asks StigHtmlPreviewServerManager to stop the preview server tracked in the
 * state directory, then logs the stopped server's URL and PID or notes that none was running.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** `stigStopHtmlServer`: stops the preview server that `stigGenerateHtml --serve` started. */
@DisableCachingByDefault(because = "Stops a local process.")
abstract class StigStopHtmlServerTask : DefaultTask() {
    /**
     * Marked Internal, so this directory is not fingerprinted as a task input.
     */
    @get:Internal
    abstract val serverStateDirectory: DirectoryProperty

    init {
        // Forces the task to run each time it is invoked.
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun stop() {
        // get() fails if serverStateDirectory was never set.
        when (val result = StigHtmlPreviewServerManager.stop(serverStateDirectory.get().asFile)) {
            is StigHtmlPreviewServerStopResult.Stopped ->
                stigReporter.lifecycle(StigLogEvent.PROGRESS, "stopped managed preview server at {} (PID {})", result.url, result.pid)
            StigHtmlPreviewServerStopResult.NotRunning ->
                stigReporter.lifecycle(StigLogEvent.PROGRESS, "no managed preview server is running")
        }
    }
}
