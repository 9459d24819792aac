/*
 * Builds a function-description report for the C/C++ sources under an element directory, using a
 * compile-commands database, by calling StigEngine.analyzeFunctionDescriptions and logging the
 * counts it returns. repositoryRoot and elementDir are internal. For up-to-date checks, the task
 * tracks the derived elementDirPath and sourceFiles instead, together with the compile database,
 * the globs, the format settings and the output file. The plugin's format and commit-ref enums are
 * mapped to the engine's enums by constant name when the request is built. When codePresent is
 * false, Gradle skips the task before the action runs.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCommand
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCodeBrowserCommitRef
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsOutputFormat
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsRequest
import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.FunctionMetricsFormat
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.nio.file.Path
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

@DisableCachingByDefault(because = "Reads upstream source files; not audited for cache correctness.")
public abstract class StigCollectFunctionDescriptionsTask : DefaultTask() {

    private val log = KotlinLogging.logger {}

    @get:Internal
    public abstract val repositoryRoot: DirectoryProperty

    @get:Internal
    public abstract val elementDir: DirectoryProperty

    /**
     * Tracks the element directory's location as a string, so pointing it elsewhere reruns the
     * task even though elementDir itself is internal. Reading it calls get(), which fails if
     * elementDir is unset.
     */
    @get:Input
    public val elementDirPath: String
        get() = elementDir.get().asFile.absolutePath

    /**
     * Tracked by content and by relative path, so only edits to the file or a change in its
     * relative location trigger a rerun.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val compileCommandsFile: RegularFileProperty

    @get:Input
    public abstract val sourceGlobs: ListProperty<String>

    /**
     * The sources the action reads: the files under elementDir that match sourceGlobs and the
     * compile database's files inside it, so editing one of them makes the task run again.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    public val sourceFiles: List<File>
        get() {
            // When the element directory does not exist, the getter returns an empty list instead
            // of asking the engine to scan a missing path.
            val element = elementDir.get().asFile.toPath().toAbsolutePath().normalize()
            if (!element.toFile().isDirectory) return emptyList()
            return AnalyzeFunctionDescriptionsCommand.sourceFiles(element, compileCommandsFile.get().asFile.toPath(), sourceGlobs.get())
                .map { it.toFile() }
        }

    /**
     * Declared as the output so Gradle can compare it, together with the inputs, when deciding
     * whether the task is up to date.
     */
    @get:OutputFile
    public abstract val outputFile: RegularFileProperty

    @get:Input
    public abstract val outputFormat: Property<FunctionMetricsFormat>

    @get:Input
    public abstract val codeBrowserCommitRef: Property<CodeMetricsCommitRef>

    @get:Input
    @get:Optional
    public abstract val codeBrowserBaseUrl: Property<String>

    /**
     * Drives the onlyIf predicate in init. It defaults to true, so the task runs unless a build
     * turns it off.
     */
    @get:Input
    public abstract val codePresent: Property<Boolean>

    init {
        sourceGlobs.convention(
            listOf("**/*.cpp", "**/*.cc", "**/*.cxx", "**/*.h", "**/*.hpp", "**/*.hh", "**/*.hxx")
        )
        outputFormat.convention(FunctionMetricsFormat.JSON)
        codeBrowserCommitRef.convention(CodeMetricsCommitRef.CURRENT)
        codePresent.convention(true)
        // The predicate is checked just before execution. False marks the task skipped, and the
        // action never runs.
        onlyIf("code present") { codePresent.get() }
    }

    @Option(option = "repositoryRoot", description = "Repository root directory.")
    public fun optRepositoryRoot(path: String) { repositoryRoot.set(layoutDir(path)) }

    @Option(option = "elementDir", description = "Element/component directory to analyze.")
    public fun optElementDir(path: String) { elementDir.set(layoutDir(path)) }

    @Option(option = "compileCommands", description = "Path to compile_commands JSON.")
    public fun optCompileCommands(path: String) { compileCommandsFile.set(layoutFile(path)) }

    @Option(option = "outputFile", description = "Output report file path (json|yaml based on --outputFormat).")
    public fun optOutputFile(path: String) { outputFile.set(layoutFile(path)) }

    @Option(option = "outputFormat", description = "Output format: json | yaml.")
    public fun optOutputFormat(raw: String) { outputFormat.set(FunctionMetricsFormat.parse(raw)) }

    @Option(option = "sourceGlobs", description = "Comma-separated source globs relative to elementDir (default includes cpp/cc/cxx and h/hpp/hh/hxx).")
    public fun optSourceGlobs(raw: String) { sourceGlobs.set(raw.split(',').map { it.trim() }.filter { it.isNotBlank() }) }

    @Option(option = "codeBrowserCommitRef", description = "Commit reference for fileUrl in report: current | upstream-parent (default current).")
    public fun optCodeBrowserCommitRef(raw: String) { codeBrowserCommitRef.set(CodeMetricsCommitRef.parse(raw)) }

    /**
     * Only the leading and trailing spaces are removed here. A blank result is turned into null
     * when the request is built.
     */
    @Option(option = "codeBrowserBaseUrl", description = "Optional override for code browser repo URL (for example https://host/org/repo).")
    public fun optCodeBrowserBaseUrl(raw: String) { codeBrowserBaseUrl.set(raw.trim()) }

    @TaskAction
    public fun runAnalyzeFunctionDescriptions() {
        logger.lifecycle("stigCollectFunctionDescriptions: start")
        val t0 = System.nanoTime()

        val root: Path = repositoryRoot.get().asFile.toPath()
        val element: Path = elementDir.get().asFile.toPath()
        val compileCommands: Path = compileCommandsFile.get().asFile.toPath()
        val out: Path = outputFile.get().asFile.toPath()
        val sourceGlobList: List<String> = sourceGlobs.get()

        val request = AnalyzeFunctionDescriptionsRequest(
            projectRoot = root,
            elementDir = element,
            compileCommandsFile = compileCommands,
            outputFile = out,
            sourceGlobs = sourceGlobList,
            // Engine enums mirror the plugin enums by constant name.
            outputFormat = AnalyzeFunctionDescriptionsOutputFormat.valueOf(outputFormat.get().name),
            codeBrowserCommitRef = AnalyzeFunctionDescriptionsCodeBrowserCommitRef.valueOf(codeBrowserCommitRef.get().name),
            codeBrowserBaseUrl = codeBrowserBaseUrl.orNull?.trim()?.takeIf { it.isNotBlank() },
        )

        log.info { "Calling stig-engine analyzeFunctionDescriptions(...)" }
        val result = StigEngine.analyzeFunctionDescriptions(request)

        logger.lifecycle(
            "STIG: collectFunctionDescriptions finished (files: {}, functions: {}, report: {})",
            result.sourceFilesAnalyzed,
            result.functionCount,
            result.outputFile.toAbsolutePath().normalize().toString()
        )
        // Same conversion as the check task: whole milliseconds divided by 1000.0, so 2500 ms is
        // logged as 2.5 s.
        val totalMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigCollectFunctionDescriptions: done ({} s)", totalMs / 1000.0)
    }

    /**
     * As with layoutDir, project.file resolves the path against the project directory when the
     * provider is read.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
