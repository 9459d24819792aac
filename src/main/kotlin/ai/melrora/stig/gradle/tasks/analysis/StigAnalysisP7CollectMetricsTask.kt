/*
 * Runs one function-metrics analysis through StigEngine as a Gradle task. Command-line options and
 * build-script conventions fill Gradle properties, and the task action reads them all into a
 * single AnalyzeFunctionMetricsRequest, including a composite calibration built from fifteen
 * values. The properties marked as inputs and the output file drive Gradle's up-to-date check,
 * while the build cache is off by default. The action logs START, calls the engine once, reports
 * file and function counts with the report path, and then logs the elapsed seconds as a SUMMARY,
 * unless codePresent is false and the task is skipped.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsCompositeCalibration
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsRequest
import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.FunctionMetricsFormat
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter

import io.github.oshai.kotlinlogging.KotlinLogging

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
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Build caching is off unless it is enabled elsewhere, but the declared inputs and output still
 * let Gradle skip the task as up to date.
 */
@DisableCachingByDefault(because = "Runs external clang-tidy over upstream source files; not audited for cache correctness.")
abstract class StigAnalysisP7CollectMetricsTask : DefaultTask() {

    /**
     * Conventions are only fallbacks: a value set by an option or by the build script replaces
     * them. Every composite default is read from one default-constructed calibration, so the
     * task's defaults follow whatever that class declares.
     */
    init {
        val defaultComposite = AnalyzeFunctionMetricsCompositeCalibration()
        sourceGlobs.convention(emptyList())
        excludedSourceGlobs.convention(emptyList())
        excludedSourceFiles.convention(emptyList())
        outputFormat.convention(FunctionMetricsFormat.JSON)
        clangTidyBinary.convention("clang-tidy-18")
        codeBrowserCommitRef.convention(CodeMetricsCommitRef.CURRENT)
        codePresent.convention(true)
        compositeWeightCognitiveComplexity.convention(defaultComposite.weightCognitiveComplexity)
        compositeWeightBranches.convention(defaultComposite.weightBranches)
        compositeWeightStatements.convention(defaultComposite.weightStatements)
        compositeWeightLines.convention(defaultComposite.weightLines)
        compositeWeightParameters.convention(defaultComposite.weightParameters)
        compositeWeightVariables.convention(defaultComposite.weightVariables)
        compositeScaleCognitiveComplexity.convention(defaultComposite.scaleCognitiveComplexity)
        compositeScaleBranches.convention(defaultComposite.scaleBranches)
        compositeScaleStatements.convention(defaultComposite.scaleStatements)
        compositeScaleLines.convention(defaultComposite.scaleLines)
        compositeScaleParameters.convention(defaultComposite.scaleParameters)
        compositeScaleVariables.convention(defaultComposite.scaleVariables)
        compositeScoreGain.convention(defaultComposite.scoreGain)
        compositeScoreOffset.convention(defaultComposite.scoreOffset)
        compositeMinimumRecommendedTests.convention(defaultComposite.minimumRecommendedTests)
        // The predicate is checked at execution time, so a codePresent value set late in
        // configuration still decides whether the task runs. By convention it runs.
        onlyIf("code present") { codePresent.get() }
    }

    private val log = KotlinLogging.logger {}

    /**
     * Internal, so the project root is not fingerprinted, and changing it alone does not make the
     * task out of date.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Marked Internal and tracked instead through elementDirPath as a plain absolute-path string.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Absolute path of the element directory, tracked as a task input string.
     */
    @get:Input
    val elementDirPath: String
        get() = elementDir.get().asFile.absolutePath

    /**
     * Gradle requires this file to exist before the action runs. RELATIVE sensitivity means that
     * moving the project tree, without changing the file's content or relative path, keeps the
     * task up to date.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    @get:Input
    abstract val sourceGlobs: ListProperty<String>

    @get:Input
    abstract val excludedSourceGlobs: ListProperty<String>

    /**
     * Unlike the two glob lists, this one has no command-line option. The action turns each string
     * into a Path with Path.of and does not resolve it against the project.
     */
    @get:Input
    abstract val excludedSourceFiles: ListProperty<String>

    /**
     * There is no convention, so this must be set before the action calls get() on it.
     */
    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @get:Input
    abstract val outputFormat: Property<FunctionMetricsFormat>

    @get:Input
    abstract val clangTidyBinary: Property<String>

    @get:Input
    abstract val codeBrowserCommitRef: Property<CodeMetricsCommitRef>

    /**
     * It may stay unset, and the action turns an unset or blank value into null.
     */
    @get:Input @get:Optional
    abstract val codeBrowserBaseUrl: Property<String>

    /**
     * The five repo lists go side by side to CodeBrowserUrl.contextsFrom, and any unset list is
     * passed as empty.
     */
    @get:Input @get:Optional
    abstract val repoGitRoots: ListProperty<String>

    @get:Input @get:Optional
    abstract val repoRemoteUrls: ListProperty<String>

    @get:Input @get:Optional
    abstract val repoRemotePaths: ListProperty<String>

    @get:Input @get:Optional
    abstract val repoCommits: ListProperty<String>

    @get:Input @get:Optional
    abstract val repoCodeBrowsers: ListProperty<String>

    /**
     * Read only by the onlyIf predicate set in init, never by the action.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Each composite value defaults to the same-named field of a default calibration and is copied
     * one-to-one into the request's calibration.
     */
    @get:Input
    abstract val compositeWeightCognitiveComplexity: Property<Double>

    @get:Input
    abstract val compositeWeightBranches: Property<Double>

    @get:Input
    abstract val compositeWeightStatements: Property<Double>

    @get:Input
    abstract val compositeWeightLines: Property<Double>

    @get:Input
    abstract val compositeWeightParameters: Property<Double>

    @get:Input
    abstract val compositeWeightVariables: Property<Double>

    @get:Input
    abstract val compositeScaleCognitiveComplexity: Property<Double>

    @get:Input
    abstract val compositeScaleBranches: Property<Double>

    @get:Input
    abstract val compositeScaleStatements: Property<Double>

    @get:Input
    abstract val compositeScaleLines: Property<Double>

    @get:Input
    abstract val compositeScaleParameters: Property<Double>

    @get:Input
    abstract val compositeScaleVariables: Property<Double>

    @get:Input
    abstract val compositeScoreGain: Property<Double>

    @get:Input
    abstract val compositeScoreOffset: Property<Double>

    @get:Input
    abstract val compositeMinimumRecommendedTests: Property<Int>

    /**
     * Gradle calls these Option setters while it parses the task's command-line arguments.
     * Relative paths resolve against the project directory through layoutDir and layoutFile.
     */
    @Option(option = "projectRoot", description = "Project root directory.")
    fun optRepositoryRoot(path: String) {
        projectRoot.set(layoutDir(path))
    }

    @Option(option = "elementDir", description = "Element/component directory to analyze.")
    fun optElementDir(path: String) {
        elementDir.set(layoutDir(path))
    }

    @Option(option = "compileCommands", description = "Path to compile_commands JSON used by clang-tidy.")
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

    @Option(
        option = "sourceGlobs",
        description = "Comma-separated source include globs/prefixes. Empty means all C/C++ files in compile_commands.",
    )
    fun optSourceGlobs(raw: String) {
        sourceGlobs.set(
            raw.split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() },
        )
    }

    @Option(option = "excludedSourceGlobs", description = "Comma-separated source exclude globs/prefixes applied after sourceGlobs.")
    fun optExcludedSourceGlobs(raw: String) {
        excludedSourceGlobs.set(
            raw.split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() },
        )
    }

    @Option(
        option = "clangTidyBinary",
        description = "clang-tidy executable override; defaults to the pinned STIG LLVM toolchain binary.",
    )
    fun optClangTidyBinary(raw: String) {
        // Stored exactly as given, without trimming.
        clangTidyBinary.set(raw)
    }

    @Option(
        option = "codeBrowserCommitRef",
        description = "Commit reference for fileUrl in metrics report: current | upstream-parent (default current).",
    )
    fun optCodeBrowserCommitRef(raw: String) {
        codeBrowserCommitRef.set(CodeMetricsCommitRef.parse(raw))
    }

    @Option(
        option = "codeBrowserBaseUrl",
        description = "Optional override for code browser repo URL (for example https://host/org/repo).",
    )
    fun optCodeBrowserBaseUrl(raw: String) {
        // Trimmed here, but a blank result is still stored; it only becomes null when the action
        // builds the request.
        codeBrowserBaseUrl.set(raw.trim())
    }

    @Option(option = "compositeWeightCognitiveComplexity", description = "NEXY weight for cognitive complexity.")
    fun optCompositeWeightCognitiveComplexity(raw: String) {
        // Every composite option parses through parseDouble, so a non-numeric value fails during
        // option parsing, with the option's name in the message.
        compositeWeightCognitiveComplexity.set(parseDouble(raw, "compositeWeightCognitiveComplexity"))
    }

    @Option(option = "compositeWeightBranches", description = "NEXY weight for branch count.")
    fun optCompositeWeightBranches(raw: String) {
        compositeWeightBranches.set(parseDouble(raw, "compositeWeightBranches"))
    }

    @Option(option = "compositeWeightStatements", description = "NEXY weight for statement count.")
    fun optCompositeWeightStatements(raw: String) {
        compositeWeightStatements.set(parseDouble(raw, "compositeWeightStatements"))
    }

    @Option(option = "compositeWeightLines", description = "NEXY weight for line count.")
    fun optCompositeWeightLines(raw: String) {
        compositeWeightLines.set(parseDouble(raw, "compositeWeightLines"))
    }

    @Option(option = "compositeWeightParameters", description = "NEXY weight for parameter count.")
    fun optCompositeWeightParameters(raw: String) {
        compositeWeightParameters.set(parseDouble(raw, "compositeWeightParameters"))
    }

    @Option(option = "compositeWeightVariables", description = "NEXY weight for variable count.")
    fun optCompositeWeightVariables(raw: String) {
        compositeWeightVariables.set(parseDouble(raw, "compositeWeightVariables"))
    }

    @Option(option = "compositeScaleCognitiveComplexity", description = "NEXY low-to-medium reference for cognitive complexity.")
    fun optCompositeScaleCognitiveComplexity(raw: String) {
        compositeScaleCognitiveComplexity.set(parseDouble(raw, "compositeScaleCognitiveComplexity"))
    }

    @Option(option = "compositeScaleBranches", description = "NEXY low-to-medium reference for branch count.")
    fun optCompositeScaleBranches(raw: String) {
        compositeScaleBranches.set(parseDouble(raw, "compositeScaleBranches"))
    }

    @Option(option = "compositeScaleStatements", description = "NEXY low-to-medium reference for statement count.")
    fun optCompositeScaleStatements(raw: String) {
        compositeScaleStatements.set(parseDouble(raw, "compositeScaleStatements"))
    }

    @Option(option = "compositeScaleLines", description = "NEXY low-to-medium reference for line count.")
    fun optCompositeScaleLines(raw: String) {
        compositeScaleLines.set(parseDouble(raw, "compositeScaleLines"))
    }

    @Option(option = "compositeScaleParameters", description = "NEXY low-to-medium reference for parameter count.")
    fun optCompositeScaleParameters(raw: String) {
        compositeScaleParameters.set(parseDouble(raw, "compositeScaleParameters"))
    }

    @Option(option = "compositeScaleVariables", description = "NEXY low-to-medium reference for variable count.")
    fun optCompositeScaleVariables(raw: String) {
        compositeScaleVariables.set(parseDouble(raw, "compositeScaleVariables"))
    }

    @Option(option = "compositeScoreGain", description = "Deprecated compatibility option; NEXY ignores final gain.")
    fun optCompositeScoreGain(raw: String) {
        // Parsed and passed into the calibration exactly like the weight and scale values.
        compositeScoreGain.set(parseDouble(raw, "compositeScoreGain"))
    }

    @Option(option = "compositeScoreOffset", description = "Deprecated compatibility option; NEXY ignores final offset.")
    fun optCompositeScoreOffset(raw: String) {
        compositeScoreOffset.set(parseDouble(raw, "compositeScoreOffset"))
    }

    @Option(option = "compositeMinimumRecommendedTests", description = "Minimum recommended tests derived from function metrics.")
    fun optCompositeMinimumRecommendedTests(raw: String) {
        // Parsed as an integer, so '3.0' is rejected and ' 4 ' gives 4.
        compositeMinimumRecommendedTests.set(parseInt(raw, "compositeMinimumRecommendedTests"))
    }

    @TaskAction
    fun runAnalyzeFunctionMetrics() {
        // START is logged before any property is read, so a missing required value fails after
        // this event.
        stigReporter.lifecycle(StigLogEvent.START)
        val startedAtNs = System.nanoTime()
        // orNull.orEmpty() treats an unset optional list the same as an empty one.
        val codeBrowserContexts = CodeBrowserUrl.contextsFrom(
            gitRoots = repoGitRoots.orNull.orEmpty(),
            remoteUrls = repoRemoteUrls.orNull.orEmpty(),
            commits = repoCommits.orNull.orEmpty(),
            remotePaths = repoRemotePaths.orNull.orEmpty(),
            explicitUrls = repoCodeBrowsers.orNull.orEmpty(),
        )
        // projectRoot, elementDir, compileCommandsFile and outputFile have no convention, so get()
        // on any of them fails if it was never set.
        val request = AnalyzeFunctionMetricsRequest(
            projectRoot = projectRoot.get().asFile.toPath(),
            elementDir = elementDir.get().asFile.toPath(),
            compileCommandsFile = compileCommandsFile.get().asFile.toPath(),
            outputFile = outputFile.get().asFile.toPath(),
            sourceGlobs = sourceGlobs.get(),
            excludedSourceGlobs = excludedSourceGlobs.get(),
            excludedSourceFiles = excludedSourceFiles.get().map { Path.of(it) },
            outputFormat = outputFormat.get().toEngine(),
            clangTidyBinary = clangTidyBinary.get(),
            codeBrowserCommitRef = codeBrowserCommitRef.get().toEngine(),
            codeBrowserBaseUrl = codeBrowserBaseUrl.orNull?.trim()?.ifBlank { null },
            codeBrowserContexts = codeBrowserContexts,
            compositeCalibration = AnalyzeFunctionMetricsCompositeCalibration(
                weightCognitiveComplexity = compositeWeightCognitiveComplexity.get(),
                weightBranches = compositeWeightBranches.get(),
                weightStatements = compositeWeightStatements.get(),
                weightLines = compositeWeightLines.get(),
                weightParameters = compositeWeightParameters.get(),
                weightVariables = compositeWeightVariables.get(),
                scaleCognitiveComplexity = compositeScaleCognitiveComplexity.get(),
                scaleBranches = compositeScaleBranches.get(),
                scaleStatements = compositeScaleStatements.get(),
                scaleLines = compositeScaleLines.get(),
                scaleParameters = compositeScaleParameters.get(),
                scaleVariables = compositeScaleVariables.get(),
                scoreGain = compositeScoreGain.get(),
                scoreOffset = compositeScoreOffset.get(),
                minimumRecommendedTests = compositeMinimumRecommendedTests.get(),
            ),
        )

        // Logged through the class logger rather than stigReporter, just before the engine call.
        log.info { "Calling stig-engine analyzeFunctionMetrics(...)" }
        // This single engine call does the work. If it throws, the exception propagates, and
        // neither the PROGRESS nor the SUMMARY event is logged.
        val result = StigEngine.analyzeFunctionMetrics(request)
        // The report path is made absolute and normalized, so the log shows one form whatever path
        // the engine returned.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "collectFunctionMetrics finished (files: {}, functions: {}, report: {})",
            result.sourceFilesAnalyzed,
            result.functionCount,
            result.outputFile.toAbsolutePath().normalize().toString(),
        )
        // Integer division truncates to whole milliseconds, and the summary then divides by
        // 1000.0. For example, 2_345_678_901 ns gives 2345 ms and 2.345 seconds. The span covers
        // building contexts and the request as well as the engine call.
        val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to elapsedMs / 1000.0)
    }

    /**
     * project.file resolves a relative path against the project directory. Wrapping it in
     * project.provider defers that call until the value is read.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    /**
     * Directory counterpart of layoutFile, with the same relative-path resolution.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    /**
     * Trims before parsing but reports the untrimmed input in the error. For example, '1e2' gives
     * 100.0, and 'abc' throws IllegalArgumentException.
     */
    private fun parseDouble(raw: String, optionName: String): Double =
        raw.trim().toDoubleOrNull()
            ?: throw IllegalArgumentException("Invalid $optionName value '$raw' (expected number)")

    /**
     * Integer version of parseDouble, with the same trimming and error message form.
     */
    private fun parseInt(raw: String, optionName: String): Int =
        raw.trim().toIntOrNull()
            ?: throw IllegalArgumentException("Invalid $optionName value '$raw' (expected integer)")
}
