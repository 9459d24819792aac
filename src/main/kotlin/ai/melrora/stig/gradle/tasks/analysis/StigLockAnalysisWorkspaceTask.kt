package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigAnalysisWorkspaceLock
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Takes the checkout's analysis workspace lock before any analysis task runs; the lock service holds it until the
 * build ends, and a second build of the checkout stops here.
 */
@DisableCachingByDefault(because = "Acquires a build-scoped file lock.")
abstract class StigLockAnalysisWorkspaceTask : DefaultTask() {
    @get:Internal
    abstract val workspaceLock: Property<StigAnalysisWorkspaceLock>

    init {
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun lock() = workspaceLock.get().acquire()
}
