/*
 * A Gradle task action that resolves the tracker provider only when it runs, then passes that
 * task's logging handle to the tracker's configureTaskLogging.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.Serializable

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Provider

internal class ConfigureAnalysisTaskLogging(
    private val tracker: Provider<StigAnalysisAttemptTracker>,
) : Action<Task>, Serializable {
    override fun execute(task: Task) {
        val tracker = tracker.get()
        tracker.configureTaskLogging(task.logging)
    }
}
