/*
 * Ends an aggregate analyze-gap run by checking that every expected evidence archive exists as a
 * file, then logs a summary built by renderAnalyzeFlowGapSummary. The summary also uses the
 * inherited forceAdd and archivePassword options. The syncSubrepos flag defaults to false and can
 * only be switched on by the --syncSubrepos command-line option.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File

@DisableCachingByDefault(
    because = "Aggregate lifecycle task; child collectors own the evidence outputs.",
)
abstract class StigAnalyzeGapAggregateTask : StigAnalyzeFlowGapsOptionsTask() {

    @get:Input
    abstract val syncSubrepos: Property<Boolean>

    /**
     * Marked internal, so the list of paths does not take part in up-to-date checks.
     */
    @get:Internal
    abstract val evidenceArchivePaths: ListProperty<String>

    init {
        syncSubrepos.convention(false)
        evidenceArchivePaths.convention(emptyList())
    }

    @Option(
        option = "syncSubrepos",
        description =
            "Run scripts/git-subrepo-sync.sh before every report/evidence task; " +
                "this may pull and push.",
    )
    fun enableSubrepoSynchronization() {
        syncSubrepos.set(true)
    }

    @TaskAction
    fun reportCompletion() {
        // Duplicate paths are counted once and the summary keeps a stable order.
        val archives = evidenceArchivePaths.get().distinct().sorted()
        val missing = archives.filterNot { File(it).isFile }
        // Any missing archive fails the build, and the message lists all of them at once.
        if (missing.isNotEmpty()) {
            throw GradleException(
                "Root stigAnalyzeGap completed without ${missing.size} expected evidence " +
                    "archive(s): ${missing.joinToString()}",
            )
        }
        logger.lifecycle(
            renderAnalyzeFlowGapSummary(
                archivePaths = archives,
                forceAdded = forceAdd.get(),
                passwordProtected = archivePassword.isPresent,
            ),
        )
    }
}
