/*
 * Starts analysis build logging through the shared tracker and reports the log file path; unlike
 * the attempt task it begins no attempt and takes no activity path.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.Factory
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.work.DisableCachingByDefault
import javax.inject.Inject

@DisableCachingByDefault(because = "Starts invocation-scoped analysis build logging.")
abstract class StigBeginProjectAnalysisCheckTask : DefaultTask() {
    @get:Inject
    abstract val loggingManagerFactory: Factory<LoggingManagerInternal>

    /**
     * Internal, so the shared tracker is excluded from the task's input fingerprint.
     */
    @get:Internal
    abstract val tracker: Property<StigAnalysisAttemptTracker>

    @TaskAction
    fun begin() {
        tracker.get().startLogging(loggingManagerFactory)
        getStigReporter().lifecycle(
            StigLogEvent.ARTIFACT,
            "STIG analysis build log: {}",
            tracker.get().parameters.logFile.get().asFile.absolutePath
        )
    }
}
