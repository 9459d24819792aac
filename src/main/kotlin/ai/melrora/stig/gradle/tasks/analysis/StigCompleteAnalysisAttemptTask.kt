package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Completion barrier that emits the normal Gradle task outcome.
 */
@DisableCachingByDefault(because = "Completion barrier for Gradle task outcome events.")
abstract class StigCompleteAnalysisAttemptTask : DefaultTask() {
    /**
     * Does no work. Running it only gives dependents a Gradle task outcome to report.
     */
    @TaskAction
    fun complete() = Unit
}
