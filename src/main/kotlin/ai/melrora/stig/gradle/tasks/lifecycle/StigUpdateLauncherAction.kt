/*
 * Task action that installs the updater under the given root; it holds only a File, so it can be
 * serialized.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import java.io.File
import java.io.Serializable
import org.gradle.api.Action
import org.gradle.api.Task

internal class StigUpdateLauncherAction(private val root: File) : Action<Task>, Serializable {
    override fun execute(task: Task) {
        StigUpdateTask.installUpdater(root.toPath())
    }
}
