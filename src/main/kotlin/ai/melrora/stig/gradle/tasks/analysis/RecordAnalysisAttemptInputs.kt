/*
 * A Gradle task action that, when the enabled provider yields true, passes the task's path and its
 * evidence roots to the tracker's beforeTask.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.Serializable

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Provider

internal class RecordAnalysisAttemptInputs(
    private val enabled: Provider<Boolean>,
    private val tracker: Provider<StigAnalysisAttemptTracker>,
    private val roots: Provider<List<AnalysisAttemptEvidenceRoot>>,
) : Action<Task>, Serializable {
    override fun execute(task: Task) {
        if (enabled.get()) {
            // Only roots whose taskPath equals this task's path are passed on, so an empty list
            // goes to beforeTask when none match.
            tracker.get().beforeTask(task.path, roots.get().filter { root -> root.taskPath == task.path })
        }
    }
}
