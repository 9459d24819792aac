/*
 * Completes the root flow-gap check. It confirms that every configured evidence archive exists as
 * a file, then logs the archive count and a summary built from the archive list and the inherited
 * options.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File

@DisableCachingByDefault(because = "Aggregate lifecycle task; child collectors own the evidence outputs.")
abstract class StigCheckAnalysisFlowErrorsAggregateTask : StigCheckAnalysisFlowErrorsOptionsTask() {
    /**
     * By default, repository sync is off and no archives are expected, so an unconfigured task
     * passes and reports zero archives.
     */
    init {
        syncEvidenceRepositories.convention(false)
        evidenceArchivePaths.convention(emptyList())
    }

    @get:Input abstract val syncEvidenceRepositories: Property<Boolean>

    /**
     * This property is marked Internal, so archive paths do not count as task inputs for
     * up-to-date checks.
     */
    @get:Internal abstract val evidenceArchivePaths: ListProperty<String>

    @Option(
        option = "syncEvidenceRepositories",
        description =
            "Synchronize evidence repositories, then regenerate the aggregate report before collecting evidence.",
    )
    /**
     * The option can only turn sync on. It stays off unless the flag is given.
     */
    fun enableEvidenceRepositorySynchronization() {
        syncEvidenceRepositories.set(true)
    }

    @TaskAction
    fun reportCompletion() {
        // Duplicate paths count once, and sorting keeps the count, the error text and the summary
        // in a stable order.
        val configuredArchives = evidenceArchivePaths.get().distinct().sorted()
        val missingArchives = configuredArchives.filterNot { File(it).isFile }
        if (missingArchives.isNotEmpty())
            // Every missing archive is listed in a single failure rather than stopping at the
            // first one.
            throw GradleException(
                "Root stigCheckAnalysisFlowErrors completed without ${missingArchives.size} expected " +
                    "evidence archive(s): ${missingArchives.joinToString()}",
            )
        getStigReporter()
            .lifecycle(StigLogEvent.PROGRESS, "flow-gap evidence archives: {}", configuredArchives.size)
        // The summary is told only whether a password is set, not what its value is.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            renderAnalyzeFlowGapSummary(configuredArchives, forceAdd.get(), archivePassword.isPresent),
        )
    }
}
