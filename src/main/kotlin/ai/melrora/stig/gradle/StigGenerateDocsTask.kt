/*
 * Runs the STIG engine's docs generation as a Gradle task. Build wiring or the command-line
 * options fill its lazy properties. Only viewpoints and updateNavigation get conventions in init,
 * so format, outputDir and repositoryRoot must be set elsewhere, or runGenerate fails on get().
 * runGenerate reads every property once into a GenerateDocsRequest and maps the format through
 * toEngine. It then calls StigEngine.generateDocs and logs the file count with the absolute output
 * path.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsRequest
import io.github.oshai.kotlinlogging.KotlinLogging
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Gradle task that calls `StigEngine.generateDocs(...)`.
 */
abstract class StigGenerateDocsTask : DefaultTask() {

    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    @get:Input
    abstract val format: Property<DocsFormat>

    /**
     * Comma-separated viewpoints to include.
     */
    @get:Input
    abstract val viewpoints: Property<String>

    /**
     * This is a required output, because runGenerate calls get() on it; Gradle creates the
     * directory before the action runs.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Input
    abstract val updateNavigation: Property<Boolean>

    /**
     * Optional: specific navigation file path.
     */
    @get:InputFile
    @get:Optional
    abstract val navigationFile: RegularFileProperty

    @Option(option = "format", description = "Docs format: MKDOCS | WRITERSIDE | DOKKA.")
    fun optFormat(raw: String) = format.set(DocsFormat.parse(raw))

    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints (optional).")
    fun optViewpoints(raw: String) = viewpoints.set(raw)

    @Option(option = "outputDir", description = "Output directory for generated docs.")
    fun optOutputDir(path: String) = outputDir.set(layoutDir(path))

    /**
     * Only the exact strings true and false parse. Any other text becomes true only when it is 1,
     * so TRUE or yes turn navigation updates off.
     */
    @Option(option = "updateNavigation", description = "Update navigation files (default true).")
    fun optUpdateNavigation(raw: String) = updateNavigation.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))

    /**
     * The path is resolved lazily against the project directory. Because the property is an
     * InputFile, it must name an existing file when it is set.
     */
    @Option(option = "navigationFile", description = "Navigation file to update (format-specific).")
    fun optNavigationFile(path: String) = navigationFile.set(layoutFile(path))

    init {
        viewpoints.convention("")
        updateNavigation.convention(true)
        // The viewpoint sources it reads are no tracked input, so it runs every time.
        outputs.upToDateWhen { false }
    }

    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runGenerate() {
        // elementDir is always this task's own project directory, and navigationFile stays null
        // when it is unset.
        val req = GenerateDocsRequest(
            repositoryRoot = repositoryRoot.get().asFile.toPath(),
            elementDir = project.projectDir.toPath(),
            format = format.get().toEngine(),
            outputDir = outputDir.get().asFile.toPath(),
            viewpoints = parseCsv(viewpoints.get()),
            updateNavigation = updateNavigation.get(),
            navigationFile = navigationFile.orNull?.asFile?.toPath()
        )

        log.info { "Calling stig-engine generateDocs(...)" }
        val result = StigEngine.generateDocs(req)

        // The output path is made absolute and normalised, so . and .. segments do not appear in
        // the message.
        logger.lifecycle(
            "STIG: generated {} doc file(s) in {}",
            result.generatedFiles.size,
            req.outputDir.toAbsolutePath().normalize().toString()
        )
    }

    /**
     * Commas separate the names and blank pieces are dropped, so the empty default yields an empty
     * list.
     */
    private fun parseCsv(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotBlank() }

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })
}
