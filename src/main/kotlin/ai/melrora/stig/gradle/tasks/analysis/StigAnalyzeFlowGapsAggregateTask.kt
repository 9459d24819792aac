/*
 * Confirms that every configured evidence archive exists on disk, then logs the archive count and
 * a readable summary. Paths arrive through evidenceArchivePaths, and the summary also reflects the
 * inherited forceAdd setting and whether archivePassword was given.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File

/**
 * Aggregate lifecycle task that verifies the expected evidence archives exist
 * and reports a summary of them.
 */
@DisableCachingByDefault(because = "Aggregate lifecycle task; child collectors own the evidence outputs.")
abstract class StigAnalyzeFlowGapsAggregateTask : StigAnalyzeFlowGapsOptionsTask() {

    @get:Input
    abstract val syncEvidenceRepositories: Property<Boolean>

    /**
     * This is internal, so changing the list does not mark the task out of date. It defaults to
     * empty, in which case the check passes and the summary reports that no ZIP was generated.
     */
    @get:Internal
    abstract val evidenceArchivePaths: ListProperty<String>

    init {
        syncEvidenceRepositories.convention(false)
        evidenceArchivePaths.convention(emptyList())
    }

    @Option(
        option = "syncEvidenceRepositories",
        description = "Synchronize evidence repositories, then regenerate the aggregate report before collecting evidence.",
    )
    /**
     * Takes no argument; naming the option only switches the flag from its false default to true.
     */
    fun enableEvidenceRepositorySynchronization() {
        syncEvidenceRepositories.set(true)
    }

    @TaskAction
    fun reportCompletion() {
        // Duplicates are dropped and the order is fixed, e.g. [b.zip, a.zip, b.zip] becomes
        // [a.zip, b.zip], so the logged count is 2.
        val configuredArchives = evidenceArchivePaths.get().distinct().sorted()
        // A path that is missing or names a directory counts as missing.
        val missingArchives = configuredArchives.filterNot { File(it).isFile }
        if (missingArchives.isNotEmpty()) {
            throw GradleException(
                "Root stigAnalyzeFlowGaps completed without ${missingArchives.size} expected evidence archive(s): " +
                    missingArchives.joinToString(),
            )
        }
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "flow-gap evidence archives: {}", configuredArchives.size)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            renderAnalyzeFlowGapSummary(
                configuredArchives,
                forceAdd.get(),
                archivePassword.isPresent,
            ),
        )
    }
}
