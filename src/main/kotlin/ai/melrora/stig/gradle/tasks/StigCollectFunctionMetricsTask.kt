/*
 * Gradle task that gathers per-function metrics for the sources of one element directory by
 * handing a single request to the STIG engine, then logging the counts it returns and the elapsed
 * time. Every setting is a Gradle property: the init block gives defaults, and the build script or
 * the command-line options below can override them, with option strings parsed or rejected here.
 * At execution the task action reads every property once, packs the values into an
 * AnalyzeFunctionMetricsRequest with a composite calibration, and calls
 * StigEngine.analyzeFunctionMetrics. The input and output annotations decide what Gradle compares
 * for up-to-date checks; build caching stays off.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsCompositeCalibration
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsRequest
import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.FunctionMetricsFormat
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

/**
 * Collects function metrics (clang-tidy derived) via the STIG engine.
 */
@DisableCachingByDefault(because = "Runs external clang-tidy over upstream source files; not audited for cache correctness.")
abstract class StigCollectFunctionMetricsTask : DefaultTask() {

    /**
     * Engine-side logger used for info-level detail; user-facing progress goes through Gradle's
     * own task logger instead.
     */
    private val log: KLogger = KotlinLogging.logger {}

    init {
        // A calibration built with no arguments supplies every composite default below, so those
        // defaults stay whatever the engine's calibration class declares rather than being
        // repeated in this task.
        val defaultComposite = AnalyzeFunctionMetricsCompositeCalibration()
        // Conventions apply only while a property has no explicit value, so a build script or
        // command-line option replaces them.
        sourceGlobs.convention(listOf("**/*.cpp"))
        outputFormat.convention(FunctionMetricsFormat.JSON)
        clangTidyBinary.convention("clang-tidy")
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
        // The predicate is evaluated when Gradle is about to run the task; if codePresent is false
        // the action is skipped entirely and no engine call or report is made.
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * Internal, so changing the project root alone does not make the task out of date.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Marked Internal because the directory contents are not fingerprinted; its path is tracked
     * through elementDirPath instead.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Exposes only the absolute path string as an input, so moving to another element directory
     * reruns the task while edits to files inside it are not tracked through this property.
     * Reading it calls get(), which fails if elementDir was never set.
     */
    @get:Input
    val elementDirPath: String
        get() = elementDir.get().asFile.absolutePath

    /**
     * RELATIVE path sensitivity means the fingerprint covers this file's content and relative
     * path, not its absolute location.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Patterns are relative to elementDir, as the sourceGlobs option describes; defaults to a
     * single C++ source pattern.
     */
    @get:Input
    abstract val sourceGlobs: ListProperty<String>

    /**
     * Declared as the task's output, so Gradle checks this file when deciding whether the task is
     * up to date.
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
     * Optional, so the task runs with no value; the action also turns a blank value into null.
     */
    @get:Input
    @get:Optional
    abstract val codeBrowserBaseUrl: Property<String>

    /**
     * An Input as well as the onlyIf guard, so flipping it changes the recorded inputs.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Each weight and scale below feeds the calibration with the same-named field at run time; all
     * default to the no-argument calibration's values.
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

    /**
     * Gain and offset are passed unchanged into the calibration's scoreGain and scoreOffset.
     */
    @get:Input
    abstract val compositeScoreGain: Property<Double>

    @get:Input
    abstract val compositeScoreOffset: Property<Double>

    @get:Input
    abstract val compositeMinimumRecommendedTests: Property<Int>

    /**
     * Gradle exposes each Option as a command-line flag on this task, for example
     * --projectRoot=some/dir.
     */
    @Option(option = "projectRoot", description = "Project root directory.")
    fun optRepositoryRoot(path: String) {
        // layoutDir resolves the path lazily against the project directory, so relative paths are
        // taken from the project, not the shell's working directory.
        projectRoot.set(layoutDir(path))
    }

    @Option(option = "elementDir", description = "Element/component directory to analyze.")
    fun optElementDir(path: String) {
        elementDir.set(layoutDir(path))
    }

    @Option(option = "compileCommands", description = "Path to compile_commands JSON used by clang-tidy.")
    fun optCompileCommands(path: String) {
        // Same resolution as the directory options, but producing a regular-file provider.
        compileCommandsFile.set(layoutFile(path))
    }

    @Option(option = "outputFile", description = "Output report file path (json|yaml based on --outputFormat).")
    fun optOutputFile(path: String) {
        outputFile.set(layoutFile(path))
    }

    @Option(option = "outputFormat", description = "Output format: json | yaml.")
    fun optOutputFormat(raw: String) {
        // Any rejection of an unknown format comes from FunctionMetricsFormat.parse, not from this
        // task.
        outputFormat.set(FunctionMetricsFormat.parse(raw))
    }

    @Option(option = "sourceGlobs", description = "Comma-separated source globs relative to elementDir (default **/*.cpp).")
    fun optSourceGlobs(raw: String) {
        sourceGlobs.set(
            raw.split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() }
        )
    }

    @Option(option = "clangTidyBinary", description = "clang-tidy executable (for example clang-tidy or clang-tidy-17).")
    fun optClangTidyBinary(raw: String) {
        clangTidyBinary.set(raw)
    }

    @Option(option = "codeBrowserCommitRef", description = "Commit reference for fileUrl in metrics report: current | upstream-parent (default current).")
    fun optCodeBrowserCommitRef(raw: String) {
        // The accepted spellings are decided by CodeMetricsCommitRef.parse.
        codeBrowserCommitRef.set(CodeMetricsCommitRef.parse(raw))
    }

    @Option(
        option = "codeBrowserBaseUrl",
        description = "Optional override for code browser repo URL (for example https://host/org/repo)."
    )
    fun optCodeBrowserBaseUrl(raw: String) {
        // Trimmed here and again in the task action; a value that is only spaces later becomes
        // null.
        codeBrowserBaseUrl.set(raw.trim())
    }

    @Option(option = "compositeWeightCognitiveComplexity", description = "Composite weight for cognitive complexity.")
    fun optCompositeWeightCognitiveComplexity(raw: String) {
        // Every numeric option goes through parseDouble or parseInt, so bad input fails during
        // option parsing with the option's name in the message.
        compositeWeightCognitiveComplexity.set(parseDouble(raw, "compositeWeightCognitiveComplexity"))
    }

    @Option(option = "compositeWeightBranches", description = "Composite weight for branch count.")
    fun optCompositeWeightBranches(raw: String) {
        compositeWeightBranches.set(parseDouble(raw, "compositeWeightBranches"))
    }

    @Option(option = "compositeWeightStatements", description = "Composite weight for statement count.")
    fun optCompositeWeightStatements(raw: String) {
        compositeWeightStatements.set(parseDouble(raw, "compositeWeightStatements"))
    }

    @Option(option = "compositeWeightLines", description = "Composite weight for line count.")
    fun optCompositeWeightLines(raw: String) {
        compositeWeightLines.set(parseDouble(raw, "compositeWeightLines"))
    }

    @Option(option = "compositeWeightParameters", description = "Composite weight for parameter count.")
    fun optCompositeWeightParameters(raw: String) {
        compositeWeightParameters.set(parseDouble(raw, "compositeWeightParameters"))
    }

    @Option(option = "compositeWeightVariables", description = "Composite weight for variable count.")
    fun optCompositeWeightVariables(raw: String) {
        compositeWeightVariables.set(parseDouble(raw, "compositeWeightVariables"))
    }

    @Option(option = "compositeScaleCognitiveComplexity", description = "Composite scale reference for cognitive complexity.")
    fun optCompositeScaleCognitiveComplexity(raw: String) {
        compositeScaleCognitiveComplexity.set(parseDouble(raw, "compositeScaleCognitiveComplexity"))
    }

    @Option(option = "compositeScaleBranches", description = "Composite scale reference for branch count.")
    fun optCompositeScaleBranches(raw: String) {
        compositeScaleBranches.set(parseDouble(raw, "compositeScaleBranches"))
    }

    @Option(option = "compositeScaleStatements", description = "Composite scale reference for statement count.")
    fun optCompositeScaleStatements(raw: String) {
        compositeScaleStatements.set(parseDouble(raw, "compositeScaleStatements"))
    }

    @Option(option = "compositeScaleLines", description = "Composite scale reference for line count.")
    fun optCompositeScaleLines(raw: String) {
        compositeScaleLines.set(parseDouble(raw, "compositeScaleLines"))
    }

    @Option(option = "compositeScaleParameters", description = "Composite scale reference for parameter count.")
    fun optCompositeScaleParameters(raw: String) {
        compositeScaleParameters.set(parseDouble(raw, "compositeScaleParameters"))
    }

    @Option(option = "compositeScaleVariables", description = "Composite scale reference for variable count.")
    fun optCompositeScaleVariables(raw: String) {
        compositeScaleVariables.set(parseDouble(raw, "compositeScaleVariables"))
    }

    @Option(option = "compositeScoreGain", description = "Final gain used by composite score transform.")
    fun optCompositeScoreGain(raw: String) {
        compositeScoreGain.set(parseDouble(raw, "compositeScoreGain"))
    }

    @Option(option = "compositeScoreOffset", description = "Final offset used by composite score transform.")
    fun optCompositeScoreOffset(raw: String) {
        compositeScoreOffset.set(parseDouble(raw, "compositeScoreOffset"))
    }

    @Option(option = "compositeMinimumRecommendedTests", description = "Minimum recommended tests derived from composite score.")
    fun optCompositeMinimumRecommendedTests(raw: String) {
        // Whole numbers only: "3" is accepted, "3.0" throws.
        compositeMinimumRecommendedTests.set(parseInt(raw, "compositeMinimumRecommendedTests"))
    }

    @TaskAction
    fun runAnalyzeFunctionMetrics() {
        // Lifecycle level is shown by default in Gradle output, unlike the info-level log below.
        logger.lifecycle("stigCollectFunctionMetrics: start")
        // nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes during
        // the run.
        val startedAt = System.nanoTime()
        // Each required property is read with get(), which throws if it has no value; with
        // conventions in place, only the paths (projectRoot, elementDir, compileCommandsFile,
        // outputFile) must be supplied.
        val request = AnalyzeFunctionMetricsRequest(
            projectRoot = projectRoot.get().asFile.toPath(),
            elementDir = elementDir.get().asFile.toPath(),
            compileCommandsFile = compileCommandsFile.get().asFile.toPath(),
            outputFile = outputFile.get().asFile.toPath(),
            sourceGlobs = sourceGlobs.get(),
            outputFormat = outputFormat.get().toEngine(),
            clangTidyBinary = clangTidyBinary.get(),
            codeBrowserCommitRef = codeBrowserCommitRef.get().toEngine(),
            codeBrowserBaseUrl = codeBrowserBaseUrl.orNull
                ?.trim()
                ?.takeIf { it.isNotBlank() },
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
            )
        )
        log.info { "Calling stig-engine analyzeFunctionMetrics(...)" }
        // Synchronous call; any exception from the engine propagates and fails the task before the
        // finish messages are logged.
        val result = StigEngine.analyzeFunctionMetrics(request)
        // The report path is made absolute and normalized, so the log shows a full path even when
        // the engine returns a relative one.
        logger.lifecycle(
            "STIG: collectFunctionMetrics finished (files: {}, functions: {}, report: {})",
            result.sourceFilesAnalyzed,
            result.functionCount,
            result.outputFile.toAbsolutePath().normalize().toString(),
        )
        // Integer division truncates to whole milliseconds, for example 2345678901 ns becomes 2345
        // ms.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        // Dividing by 1000.0 keeps the fraction, so 2345 ms is logged as 2.345 s.
        logger.lifecycle("stigCollectFunctionMetrics: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * project.file resolves the path relative to the project directory, and wrapping it in a
     * provider defers that work until the value is read.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    /**
     * Surrounding whitespace is ignored (" 0.5 " parses as 0.5); anything unparseable throws
     * IllegalArgumentException naming the option and quoting the raw text.
     */
    private fun parseDouble(raw: String, optionName: String): Double =
        raw.trim().toDoubleOrNull()
            ?: throw IllegalArgumentException("Invalid $optionName value '$raw' (expected number)")

    /**
     * Same contract as parseDouble, but through toIntOrNull, so decimals and values outside the
     * Int range are rejected.
     */
    private fun parseInt(raw: String, optionName: String): Int =
        raw.trim().toIntOrNull()
            ?: throw IllegalArgumentException("Invalid $optionName value '$raw' (expected integer)")
}
