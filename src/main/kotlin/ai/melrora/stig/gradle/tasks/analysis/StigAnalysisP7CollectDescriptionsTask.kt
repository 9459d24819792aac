/*
 * Collects function descriptions as a Gradle task by building one request for the engine's
 * analysis and reporting progress and elapsed time. Settings come from Gradle properties, which
 * have defaults set at construction, or from command-line options, whose setters resolve paths
 * through project providers. At execution the action reads each property once, maps the
 * Gradle-side enums onto the engine's enums by constant name, and calls the engine synchronously.
 * The task is skipped when codePresent is false, and build caching is disabled for it.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCodeBrowserCommitRef
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsOutputFormat
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsRequest
import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.FunctionMetricsFormat
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.nio.file.Path

/**
 * Analyzes source files and reports function descriptions.
 */
@DisableCachingByDefault(
    because = "Reads upstream source files; not audited for cache correctness.",
)
abstract class StigAnalysisP7CollectDescriptionsTask : DefaultTask() {
    private val log: KLogger = KotlinLogging.logger {}

    /**
     * Internal, so the project root never takes part in up-to-date checks.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Internal here; only its absolute path is tracked, through elementDirPath below, so edits to
     * files inside the directory do not change that input.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Calls elementDir.get(), so an unset elementDir fails when Gradle fingerprints inputs, not
     * only when the action runs.
     */
    @get:Input
    val elementDirPath: String
        get() = elementDir.get().asFile.absolutePath

    /**
     * Content is fingerprinted with relative path sensitivity, so moving the project keeps the
     * task up to date while a changed file makes it rerun.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    @get:Input
    abstract val sourceGlobs: ListProperty<String>

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @get:Input
    abstract val outputFormat: Property<FunctionMetricsFormat>

    @get:Input
    abstract val codeBrowserCommitRef: Property<CodeMetricsCommitRef>

    @get:Input
    @get:Optional
    abstract val codeBrowserBaseUrl: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    init {
        sourceGlobs.convention(
            listOf(
                "**/*.cpp",
                "**/*.cc",
                "**/*.cxx",
                "**/*.h",
                "**/*.hpp",
                "**/*.hh",
                "**/*.hxx",
            ),
        )
        outputFormat.convention(FunctionMetricsFormat.JSON)
        codeBrowserCommitRef.convention(CodeMetricsCommitRef.CURRENT)
        codePresent.convention(true)
        // Evaluated just before execution; when it returns false the action does not run and no
        // report is written.
        onlyIf("code present") { codePresent.get() }
    }

    @Option(option = "projectRoot", description = "Project root directory.")
    fun optRepositoryRoot(path: String) {
        projectRoot.set(layoutDir(path))
    }

    @Option(option = "elementDir", description = "Element/component directory to analyze.")
    fun optElementDir(path: String) {
        elementDir.set(layoutDir(path))
    }

    @Option(option = "compileCommands", description = "Path to compile_commands JSON.")
    fun optCompileCommands(path: String) {
        compileCommandsFile.set(layoutFile(path))
    }

    @Option(option = "outputFile", description = "Output report file path (json|yaml based on --outputFormat).")
    fun optOutputFile(path: String) {
        outputFile.set(layoutFile(path))
    }

    @Option(option = "outputFormat", description = "Output format: json | yaml.")
    fun optOutputFormat(raw: String) {
        outputFormat.set(FunctionMetricsFormat.parse(raw))
    }

    @Option(option = "sourceGlobs", description = "Comma-separated source globs relative to elementDir (default includes cpp/cc/cxx and h/hpp/hh/hxx).")
    fun optSourceGlobs(raw: String) {
        sourceGlobs.set(raw.split(',').map { it.trim() }.filter { it.isNotBlank() })
    }

    @Option(option = "codeBrowserCommitRef", description = "Commit reference for fileUrl in report: current | upstream-parent (default current).")
    fun optCodeBrowserCommitRef(raw: String) {
        codeBrowserCommitRef.set(CodeMetricsCommitRef.parse(raw))
    }

    @Option(option = "codeBrowserBaseUrl", description = "Optional override for code browser repo URL (for example https://host/org/repo).")
    fun optCodeBrowserBaseUrl(raw: String) {
        codeBrowserBaseUrl.set(raw.trim())
    }

    @TaskAction
    fun runAnalyzeFunctionDescriptions() {
        // Logged before any property is read, so a missing required value fails after START has
        // been reported.
        stigReporter.lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()

        // Each get() throws if the property has no value; projectRoot, elementDir,
        // compileCommandsFile and outputFile have no defaults.
        val projectRootPath: Path = projectRoot.get().asFile.toPath()
        val elementPath: Path = elementDir.get().asFile.toPath()
        val compileCommandsPath: Path = compileCommandsFile.get().asFile.toPath()
        val outputPath: Path = outputFile.get().asFile.toPath()
        val globs: List<String> = sourceGlobs.get()
        // The conversion relies on both enums sharing constant names; valueOf throws
        // IllegalArgumentException for a name the engine enum lacks.
        val format = AnalyzeFunctionDescriptionsOutputFormat.valueOf(outputFormat.get().name)
        val ref = AnalyzeFunctionDescriptionsCodeBrowserCommitRef.valueOf(codeBrowserCommitRef.get().name)
        val baseUrl = codeBrowserBaseUrl.orNull?.trim()?.takeIf { it.isNotBlank() }

        val request =
            AnalyzeFunctionDescriptionsRequest(
                projectRootPath,
                elementPath,
                compileCommandsPath,
                outputPath,
                globs,
                format,
                ref,
                baseUrl,
            )

        log.info { "Calling stig-engine analyzeFunctionDescriptions(...)" }
        // Runs on the task thread and blocks until the engine returns; any exception fails the
        // task, and no SUMMARY is logged.
        val result = StigEngine.analyzeFunctionDescriptions(request)

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "collectFunctionDescriptions finished (files: {}, functions: {}, report: {})",
            result.sourceFilesAnalyzed,
            result.functionCount,
            result.outputFile.toAbsolutePath().normalize().toString(),
        )

        // Integer division truncates to whole milliseconds: 2_500_400_000 ns gives 2500 ms,
        // reported as 2.5 seconds.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        stigReporter.lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to elapsedMs / 1000.0,
        )
    }

    // Resolves CLI-provided paths lazily through project providers.
    private fun layoutFile(path: String): Provider<RegularFile> = project.layout.file(project.provider { project.file(path) })

    /**
     * Same lazy resolution as layoutFile, for directories; project.file resolves a relative path
     * against the project directory.
     */
    private fun layoutDir(path: String): Provider<Directory> = project.layout.dir(project.provider { project.file(path) })
}
