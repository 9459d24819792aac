/*
 * Starts an analysis attempt: it has the shared tracker begin capturing the build log through the
 * injected logging-manager factory, reports where that log is written, and only then begins the
 * attempt for the configured activity path.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.Factory
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.work.DisableCachingByDefault
import javax.inject.Inject

@DisableCachingByDefault(because = "Starts invocation-scoped analysis evidence collection.")
abstract class StigBeginAnalysisAttemptTask : DefaultTask() {
    @get:Inject
    abstract val loggingManagerFactory: Factory<LoggingManagerInternal>

    @get:Input
    abstract val activityPath: Property<String>

    /**
     * Internal, so the tracker is excluded from the task's input fingerprint.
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
        // Called after logging has started, so the attempt begins with the log already capturing.
        tracker.get().begin(activityPath.get())
    }
}
