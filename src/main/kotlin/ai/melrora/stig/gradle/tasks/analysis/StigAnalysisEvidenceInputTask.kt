/*
 * Gathers the evidence a task should read at run time: repeatable ZIP, index and directory paths
 * from command-line options, an optional ZIP password and an output directory for reports. A
 * relative output path is resolved against rootProjectDirectory while its option is parsed, so
 * that property must already hold a value by then.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.options.Option
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/** Shared state and no-cache policy for tasks that select evidence inputs at run time. */
@DisableCachingByDefault(
    because =
        "Evidence tasks verify the current contents of explicitly selected archives and directories."
)
abstract class StigAnalysisEvidenceInputTask : DefaultTask() {
    @get:Inject abstract val execOperations: ExecOperations

    @get:Input
    @get:Option(
        option = "evidence-zip",
        description = "stigCheckAnalysis ZIP; repeat for multiple activities.",
    )
    abstract val evidenceZips: ListProperty<String>
    @get:Input
    @get:Option(
        option = "evidence-index",
        description = "Existing local review_evidence_index.json; selects no pipeline producer.",
    )
    abstract val evidenceIndexes: ListProperty<String>
    /**
     * Marked internal, so the password is not tracked as a task input.
     */
    @get:Internal abstract val archivePassword: Property<String>
    @Option(option = "password", description = "Password for the supplied encrypted evidence ZIPs.")
    fun configurePassword(value: String) {
        // Only an empty value is rejected; a password of spaces is kept as given.
        require(value.isNotEmpty()) { "--password must not be empty." }
        archivePassword.set(value)
    }

    @get:Input
    @get:Option(
        option = "evidence-directory",
        description = "Extracted stigCheckAnalysis archive directory; repeat for multiple activities.",
    )
    abstract val evidenceDirectories: ListProperty<String>
    @get:OutputDirectory abstract val outputDirectory: DirectoryProperty
    @get:Internal abstract val rootProjectDirectory: DirectoryProperty
    @Option(
        option = "output-directory",
        description = "Directory for generated evidence reports, outside the input evidence.",
    )
    fun configureOutputDirectory(value: String) {
        require(value.isNotBlank()) { "--output-directory must not be blank." }
        outputDirectory.set(resolve(value))
    }
    /**
     * An absolute path is returned unchanged, while a relative one such as "reports/out" becomes
     * that path under the root project directory.
     */
    protected fun resolve(value: String): File =
        File(value).let { if (it.isAbsolute) it else rootProjectDirectory.get().asFile.resolve(it) }

    /**
     * The empty-list conventions mean an option that is never given reads as an empty selection
     * rather than an absent value.
     */
    init {
        evidenceDirectories.convention(emptyList())
        evidenceZips.convention(emptyList())
        evidenceIndexes.convention(emptyList())
        // Never up to date: the selected evidence is re-read on every run.
        outputs.upToDateWhen { false }
    }
}
