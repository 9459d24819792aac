package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/** Shared fail-closed options for diagnostic tasks that may write analysis-evidence ZIPs. */
@DisableCachingByDefault(
    because = "Shared option base; concrete diagnostic tasks declare their cache policy."
)
abstract class StigAnalysisEvidenceArchiveOptionsTask : DefaultTask() {
    /** True only when the separate `--zip` opt-in toggle is present. */
    @get:Input
    abstract val zipRequested: Property<Boolean>

    /** Root project name by default. */
    @get:Input
    abstract val evidenceProjectName: Property<String>

    /** Directory that relative `--zip-directory` values resolve against. */
    @get:Internal
    abstract val evidenceProjectDirectory: DirectoryProperty

    /** Raw `--zip-directory` argument, or absent. */
    @get:Input
    @get:Optional
    abstract val zipDirectoryArgument: Property<String>

    /** Output directory for `--zip`; defaults to a sibling of the root project. */
    @get:Internal
    abstract val zipDirectory: DirectoryProperty

    /** ZIP passphrase, or absent. */
    @get:Internal
    abstract val archivePassword: Property<String>

    init {
        // Export stays off unless enableZipExport runs.
        zipRequested.convention(false)
        evidenceProjectName.convention(project.rootProject.name)
        evidenceProjectDirectory.convention(project.rootProject.layout.projectDirectory)
        // This sits beside the root project: a root project named app in /work/app gives
        // /work/app-check-analysis-evidence.
        zipDirectory.convention(
            project.rootProject.layout.projectDirectory.dir(
                "../${project.rootProject.name}-check-analysis-evidence"
            )
        )
    }

    /** Enables one self-contained ZIP export for the selected evaluation scope. */
    @Option(
        option = "zip",
        description = "Create one self-contained evidence ZIP for the selected modules " +
            "(disabled by default)."
    )
    fun enableZipExport() {
        zipRequested.set(true)
    }

    /** Changes the ZIP directory; relative paths resolve from the root project. */
    @Option(
        option = "zip-directory",
        description = "Export directory, relative to the root project or absolute; requires --zip. " +
            "Defaults to ../<project-name>-check-analysis-evidence/."
    )
    fun configureZipDirectory(value: String) {
        require(value.isNotBlank()) { "--zip-directory must not be blank." }
        // The raw value is kept apart from zipDirectory, which always has a convention, so
        // validation can tell whether --zip-directory was actually given.
        zipDirectoryArgument.set(value)
        val configuredDirectory = File(value)
        zipDirectory.set(
            if (configuredDirectory.isAbsolute) {
                configuredDirectory
            } else {
                // Relative values resolve against evidenceProjectDirectory as it is when the
                // option is parsed; with the convention, "out" becomes <root project>/out.
                evidenceProjectDirectory.get().asFile.resolve(value)
            }
        )
    }

    /** Requires a non-blank ZIP passphrase; validation decides whether it may be used. */
    @Option(
        option = "password",
        description = "Encrypt ZIP contents with AES-256; requires --zip and must not be blank."
    )
    fun configureArchivePassword(value: String) {
        // Blank passphrases are refused at parse time, before the ZIP option checks run.
        require(value.isNotBlank()) { "--password must not be blank." }
        archivePassword.set(value)
    }

    /**
     * This throws, so --password or --zip-directory given without --zip fails the task instead of
     * being silently dropped.
     */
    internal fun validateArchiveOptions(taskName: String) {
        // ZIP-only options are rejected unless --zip was also given.
        if (archivePassword.isPresent && !zipRequested.get()) {
            throw GradleException("$taskName --password requires --zip.")
        }
        if (zipDirectoryArgument.isPresent && !zipRequested.get()) {
            throw GradleException("$taskName --zip-directory requires --zip.")
        }
    }
}
