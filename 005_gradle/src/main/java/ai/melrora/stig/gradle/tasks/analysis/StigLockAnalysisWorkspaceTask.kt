package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigAnalysisWorkspaceLock
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** Takes the analysis workspace lock (the build service) for the rest of the build; fails while another build holds it. */
@DisableCachingByDefault(because = "Takes a lock; it has no outputs.")
abstract class StigLockAnalysisWorkspaceTask : DefaultTask() {
    @get:Internal
    abstract val workspaceLock: Property<StigAnalysisWorkspaceLock>

    @TaskAction
    fun lock() {
        workspaceLock.get().acquire()
    }
}
