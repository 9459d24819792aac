/*
 * Gradle task that packs its directories, compile database, source globs and report settings into
 * one AnalyzeFunctionDescriptionsRequest, runs StigEngine.analyzeFunctionDescriptions once, and
 * logs the file and function counts and elapsed time. Values come from the build script or the
 * @Option setters. init supplies conventions and an onlyIf gate on codePresent. elementDirPath and
 * sourceFiles are derived getters that Gradle reads when fingerprinting inputs, so elementDir and
 * compileCommandsFile must be set before inputs are snapshotted.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCommand
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCodeBrowserCommitRef
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsOutputFormat
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsRequest
import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.FunctionMetricsFormat
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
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
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Collects function descriptions through the stig engine and writes a report (json|yaml).
 */
@DisableCachingByDefault(because = "Reads upstream source files; not audited for cache correctness.")
abstract class StigAnalyzeP7CollectDescriptionsTask : DefaultTask() {
    /**
     * Used only for the info-level line before the engine call; lifecycle messages go through
     * Gradle's own logger instead.
     */
    private val log: KLogger = KotlinLogging.logger {}

    /**
     * Marked Internal, so pointing it elsewhere does not by itself make the task out of date.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Tracked through elementDirPath and the sources in [sourceFiles], not through the rest of its files.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Exposes the absolute path as a string input, so moving the element directory reruns the task
     * even when its files are unchanged.
     */
    @get:Input
    val elementDirPath: String
        get() = elementDir.get().asFile.absolutePath

    /**
     * With RELATIVE sensitivity, the file's contents count toward up-to-date checks and its
     * absolute location does not.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /** Source globs relative to elementDir */
    @get:Input
    abstract val sourceGlobs: ListProperty<String>

    /**
     * The sources the action reads: the files under elementDir that match sourceGlobs and the
     * compile database's files inside it, so editing one of them makes the task run again.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    val sourceFiles: List<File>
        get() {
            val element = elementDir.get().asFile.toPath().toAbsolutePath().normalize()
            // A missing element directory, or a path that is a regular file, yields no tracked
            // sources instead of an error while fingerprinting.
            if (!element.toFile().isDirectory) return emptyList()
            // Source selection goes through the engine's own helper, reading the compile database
            // from its path, so compileCommandsFile must already be set here.
            return AnalyzeFunctionDescriptionsCommand.sourceFiles(element, compileCommandsFile.get().asFile.toPath(), sourceGlobs.get())
                .map { it.toFile() }
        }

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    /**
     * valueOf maps its constant name onto AnalyzeFunctionDescriptionsOutputFormat at run time, so
     * both enums need matching names; the same holds for codeBrowserCommitRef.
     */
    @get:Input
    abstract val outputFormat: Property<FunctionMetricsFormat>

    @get:Input
    abstract val codeBrowserCommitRef: Property<CodeMetricsCommitRef>

    /** Optional override for code browser repo prefix (e.g. https://host/org/repo). */
    @get:Input
    @get:Optional
    abstract val codeBrowserBaseUrl: Property<String>

    /**
     * When false, the onlyIf in init skips the action entirely and no report is written.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    init {
        // Conventions apply only while a property is unset; --sourceGlobs replaces this whole list
        // rather than adding to it.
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
        // The spec is evaluated at execution time, so codePresent may be wired to a provider
        // computed late.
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
        sourceGlobs.set(
            raw.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() },
        )
    }

    @Option(option = "codeBrowserCommitRef", description = "Commit reference for fileUrl in report: current | upstream-parent (default current).")
    fun optCodeBrowserCommitRef(raw: String) {
        codeBrowserCommitRef.set(CodeMetricsCommitRef.parse(raw))
    }

    @Option(option = "codeBrowserBaseUrl", description = "Optional override for code browser repo URL (for example https://host/org/repo).")
    fun optCodeBrowserBaseUrl(raw: String) {
        // A value that is blank after trimming is treated as absent when the request is built.
        codeBrowserBaseUrl.set(raw.trim())
    }

    @TaskAction
    fun runAnalyzeFunctionDescriptions() {
        logger.lifecycle("stigCollectFunctionDescriptions: start")
        val t0 = System.nanoTime()

        // Arguments are positional and must follow the request's parameter order. A blank or unset
        // base URL is passed as null.
        val request = AnalyzeFunctionDescriptionsRequest(
            projectRoot.get().asFile.toPath(),
            elementDir.get().asFile.toPath(),
            compileCommandsFile.get().asFile.toPath(),
            outputFile.get().asFile.toPath(),
            sourceGlobs.get(),
            AnalyzeFunctionDescriptionsOutputFormat.valueOf(outputFormat.get().name),
            AnalyzeFunctionDescriptionsCodeBrowserCommitRef.valueOf(codeBrowserCommitRef.get().name),
            codeBrowserBaseUrl.orNull?.trim()?.takeIf { it.isNotBlank() },
        )

        log.info { "Calling stig-engine analyzeFunctionDescriptions(...)" }
        val result = StigEngine.analyzeFunctionDescriptions(request)
        // The engine's returned output path is normalized to absolute form for the log.
        logger.lifecycle(
            "STIG: collectFunctionDescriptions finished (files: {}, functions: {}, report: {})",
            result.sourceFilesAnalyzed,
            result.functionCount,
            result.outputFile.toAbsolutePath().normalize().toString(),
        )
        // Example: 2_345_000_000 ns elapsed gives 2345 ms, logged as 2.345 s.
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigCollectFunctionDescriptions: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * project.file resolves a relative path against the project directory, and the provider defers
     * that until the property is read.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
