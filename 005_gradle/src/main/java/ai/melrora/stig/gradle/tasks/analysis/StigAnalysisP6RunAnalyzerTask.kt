package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.dsl.DEFAULT_ANALYZER_DIAGNOSTICS
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlin.io.resolve
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.options.Option
import org.gradle.process.ExecOperations

// Runs the analyzer, either from the local pipeline or from captured
// transformed evidence selected with --start-with=transformed.
@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    @get:Inject
    abstract val providers: ProviderFactory

    @get:Input
    @get:Optional
    @get:Option(
        option = "start-with",
        description =
            "Run from a captured transformed checkpoint. " +
                "Only transformed is supported; omit for the local pipeline."
    )
    /**
     * Presence alone selects transformed mode; usesTransformedInput checks nothing else.
     */
    abstract val startWith: Property<StigAnalyzerStartWith>

    @get:Input
    @get:Optional
    abstract val transformedEvidencePath: Property<String>

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val transformedEvidenceFiles: ConfigurableFileCollection

    @get:OutputDirectory
    @get:Optional
    abstract val transformedOutputDirectory: DirectoryProperty

    /**
     * With path sensitivity NONE only the executable's contents count, so the same binary at a
     * different path stays up to date.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val analyzerExecutable: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val preparedAnalyzerExecutable: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val runtimeLibrariesManifestFile: RegularFileProperty

    /**
     * Absolute path sensitivity means that moving a library invalidates the task even when its
     * contents are unchanged.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    abstract val analyzerRuntimeLibraries: ConfigurableFileCollection

    @get:Input
    @get:Optional
    @get:Option(
        option = "run",
        description = "One exact captured run name in transformed mode; omit to execute every captured run."
    )
    abstract val transformedRun: Property<String>

    /**
     * Internal keeps the password out of tracked inputs, so it never forms part of the task's
     * input fingerprint.
     */
    @get:Internal
    abstract val transformedArchivePassword: Property<String>

    @get:Internal
    abstract val rootProjectDirectory: DirectoryProperty

    @get:Internal
    abstract val normalPipelineOutputDirectory: DirectoryProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val runPlanFile: RegularFileProperty

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    @get:org.gradle.work.Incremental
    abstract val analyzerRunInputFiles: ConfigurableFileCollection

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compilationUnitsFile: RegularFileProperty

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputFile
    abstract val completedNativeRunsFile: RegularFileProperty

    @get:OutputFile
    abstract val runtimeStatisticsFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    @get:Input
    abstract val runTimeoutSeconds: Property<Int>

    @get:Input
    abstract val maxParallelAnalyzerExecutions: Property<Int>

    @get:Input
    abstract val progressContextProjectPath: Property<String>

    @get:Input
    abstract val maxParallelAnalyzerExecutionsSetBy: Property<String>

    @get:Input
    @get:Optional
    abstract val maxSinksPerSolver: Property<Int>

    @get:Input
    abstract val retryOnTimeout: Property<Boolean>

    @get:Input
    abstract val executionValueSources: MapProperty<String, String>

    @get:Input
    abstract val diagnosticProfiles: ListProperty<String>

    @get:Input
    abstract val diagnosticIntervalSeconds: Property<Int>

    @get:Input
    abstract val maxSinksPerSolverSetBy: Property<String>

    @get:Input
    @get:Optional
    abstract val maxAllowedRamAndSwapMiB: Property<Int>

    @get:Input
    abstract val maxAllowedRamAndSwapMiBSetBy: Property<String>
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    abstract val cleanOutputDir: Property<Boolean>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedAnalysisTransformsFile: RegularFileProperty

    @get:Input
    abstract val generatedAnalysisTransformsOwner: Property<String>

    @get:Input
    abstract val evidenceMode: Property<AnalysisEvidenceMode>

    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val bitcodeTransformsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val bitcodeRewriteReportFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val bitcodeTransformValidationFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    @get:org.gradle.work.Incremental
    abstract val transformReviewContextFile: RegularFileProperty

    @get:Input
    abstract val stigVersion: Property<String>

    @get:Input
    @get:Optional
    abstract val expectedAnalyzerPhasarVersion: Property<String>

    @get:Input
    abstract val estimateSecondsPerSourceMiB: Property<Double>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLlFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val requiredSymbolsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5UnresolvedApplicationSymbolsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBcFile: RegularFileProperty

    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val provenanceBcDir: DirectoryProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val provenanceCompileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val unresolvedApplicationSymbolsFile: RegularFileProperty

    @get:OutputFile
    abstract val allowedExternalSymbolsFile: RegularFileProperty

    @get:Input
    abstract val verificationMode: Property<SymbolVerificationMode>

    @get:Input
    abstract val symbolIgnorePatterns: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val optBinary: Property<String>

    init {
        runTimeoutSeconds.convention(0)
        maxParallelAnalyzerExecutions.convention(1)
        progressContextProjectPath.convention(":")
        maxParallelAnalyzerExecutionsSetBy.convention("FACTORY")
        retryOnTimeout.convention(false)
        executionValueSources.convention(emptyMap<String, String>())
        // Sorting makes the list input independent of the declaration order of
        // DEFAULT_ANALYZER_DIAGNOSTICS, so reordering that list does not change the input value.
        diagnosticProfiles.convention(DEFAULT_ANALYZER_DIAGNOSTICS.map { it.cliName }.sorted())
        diagnosticIntervalSeconds.convention(30)
        maxSinksPerSolverSetBy.convention("FACTORY")
        maxAllowedRamAndSwapMiBSetBy.convention("FACTORY")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        codePresent.convention(true)
        cleanOutputDir.convention(true)
        verificationMode.convention(SymbolVerificationMode.CHECK_REQUIRED_ANALYZER_SYMBOLS)
        symbolIgnorePatterns.convention(emptyList())
        nmBinary.convention("llvm-nm-18")
        optBinary.convention("opt-18")
        estimateSecondsPerSourceMiB.convention(1.1)
        evidenceMode.convention(AnalysisEvidenceMode.EVIDENCE)
        // By default the transforms inherit from the parent and add no rules of their own.
        bitcodeTransformsJson.convention("""{"inheritParent":true,"rules":[]}""")
        // The default location is build/stig/<task name>/ and is unique per task, so several
        // instances of this task type do not overwrite each other's file.
        completedNativeRunsFile.convention(project.layout.buildDirectory.file("stig/$name/completed-native-runs.json"))
        // In transformed mode statistics go to the task-owned output directory; otherwise they go
        // to build/stig/<task name>/runtime-statistics.json.
        runtimeStatisticsFile.convention(
            transformedOutputDirectory.file("runtime-statistics.json")
                .orElse(project.layout.buildDirectory.file("stig/$name/runtime-statistics.json")))
        // The evidence file set is derived lazily from --from. With no path it is empty, so normal
        // runs track no evidence files.
        transformedEvidenceFiles.from(
            transformedEvidencePath.map { EvidencePathTreeFactory.nonNestedInputFiles(it) }
                .orElse(emptyList<File>())
        )
        // The run plan's contents determine the per-run input files. With no plan file the
        // collection is empty. These files are tracked incrementally with absolute paths.
        analyzerRunInputFiles.from(
            providers.fileContents(runPlanFile).asText.map { text -> readPlan(text).inputFiles }.orElse(emptyList<File>())
        )
        // The tracked runtime files combine the libraries named in the manifest with files derived
        // from the chosen analyzer executable. Either part is empty when its source is absent.
        analyzerRuntimeLibraries.from(
            providers.fileContents(runtimeLibrariesManifestFile).asText.map { text -> readRuntimeLibrariesManifest(text).files }
                .orElse(emptyList<File>()),
            analyzerExecutable.map { executable -> analyzerExecutableInputFiles(executable.asFile) }.orElse(emptyList<File>())
        )
        // In transformed mode the task counts as up to date only once completed-native-runs.json
        // exists in the transformed output directory, so an interrupted diagnostic run is
        // repeated. In normal mode this check always passes and Gradle's own input and output
        // tracking decides.
        outputs.upToDateWhen {
            !usesTransformedInput() ||
                transformedOutputDirectory.asFile.orNull?.resolve("completed-native-runs.json")?.isFile == true
        }
        // Transformed runs are never taken from or stored in the build cache, so each one measures
        // the analyzer afresh.
        outputs.doNotCacheIf("Transformed analyzer runs are fresh diagnostic measurements") {
            usesTransformedInput()
        }
        // A project without code is skipped, unless a captured transformed checkpoint supplies the
        // input instead.
        onlyIf("code present or captured transformed input") {
            codePresent.get() || usesTransformedInput()
        }
    }

    @Option(
        option = "from",
        description = "Evidence ZIP or extracted evidence directory for --start-with=transformed; relative paths use the root project."
    )
    fun optTransformedEvidence(path: String) {
        // Stored as an absolute path string, so the tracked input value does not depend on the
        // directory it was resolved from.
        transformedEvidencePath.set(resolveTransformedOptionPath(path, "--from").absolutePath)
    }

    @Option(
        option = "output-directory",
        description = "Separate task-owned diagnostic output directory, required with --start-with=transformed."
    )
    fun optTransformedOutput(path: String) {
        transformedOutputDirectory.set(resolveTransformedOptionPath(path, "--output-directory"))
    }

    @Option(
        option = "analyzer-executable",
        description = "Existing stig-code-analyzer executable for transformed mode. Skips analyzer build/install and records its identity and SHA-256."
    )
    fun optAnalyzerExecutable(path: String) {
        analyzerExecutable.set(resolveTransformedOptionPath(path, "--analyzer-executable"))
    }

    @Option(
        option = "password",
        description = "Password for an encrypted transformed evidence ZIP."
    )
    fun optTransformedPassword(value: String) {
        transformedArchivePassword.set(value)
    }

    /**
     * Relative option paths resolve against the root project directory, not the process working
     * directory, so the result does not depend on where Gradle was started. Blank paths are
     * rejected.
     */
    private fun resolveTransformedOptionPath(raw: String, option: String): File {
        require(raw.isNotBlank()) { "$option must not be blank." }
        val given = File(raw)
        return if (given.isAbsolute) given else rootProjectDirectory.get().asFile.resolve(given)
    }

    internal fun usesTransformedInput(): Boolean = startWith.isPresent

    /**
     * The shared problem output is initialized only for the local pipeline; transformed runs leave
     * it untouched.
     */
    override fun initializeProblemOutput() {
        if (!usesTransformedInput()) super.initializeProblemOutput()
    }

    internal fun validateStartWithOptions(checkOutputOwnership: Boolean = false) {
        // Without --start-with every transformed-only option must be absent, so these options are
        // never silently ignored.
        if (!usesTransformedInput()) {
            require(
                !transformedEvidencePath.isPresent && !transformedOutputDirectory.isPresent &&
                    !analyzerExecutable.isPresent && !transformedRun.isPresent &&
                    !transformedArchivePassword.isPresent
            ) { "--from, --output-directory, --analyzer-executable, --run and --password require --start-with=transformed." }
            return
        }

        require(transformedEvidencePath.isPresent && transformedOutputDirectory.isPresent) {
            "--start-with=transformed requires --from=<ZIP-or-directory> and --output-directory=<diagnostic-output>."
        }

        val inputPath = File(transformedEvidencePath.get())
        require(inputPath.isFile || inputPath.isDirectory) { "Transformed evidence input does not exist: $inputPath" }
        // A file is taken as a ZIP without further checks here; a directory must contain
        // evidence_manifest.json at its top level.
        require(!inputPath.isDirectory || inputPath.resolve("evidence_manifest.json").isFile) {
            "Transformed evidence directory needs evidence_manifest.json: $inputPath"
        }
        // An absent --run passes (null != false) and means every captured run; only a present but
        // blank name fails.
        require(transformedRun.orNull?.isNotBlank() != false) { "--run must not be blank." }
        analyzerExecutable.orNull?.asFile?.let { executable ->
            require(executable.isFile && executable.canExecute()) {
                "--analyzer-executable must name an existing executable: $executable"
            }
            // Canonical paths resolve symlinks and "..", and Path.startsWith compares whole path
            // segments, so an executable reached through a link into the output directory is still
            // rejected.
            require(!executable.canonicalFile.toPath().startsWith(transformedOutputDirectory.get().asFile.canonicalFile.toPath())) {
                "--analyzer-executable must be outside the task-owned output directory."
            }
        }

        val output = transformedOutputDirectory.get().asFile
        val normalPipelineOutput = normalPipelineOutputDirectory.get().asFile
        val root = rootProjectDirectory.get().asFile
        validateTransformedOutputLocation(
            inputPath,
            output,
            normalPipelineOutput,
            root,
            checkOutputOwnership,
        )
    }

    companion object {
        private const val PROVISIONAL_SYMBOL_DISPLAY_LIMIT = 50

        /**
         * Timestamps carry milliseconds and the offset of the JVM's default zone, for example
         * 2024-01-02T03:04:05.678+01:00.
         */
        private val ISO_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault())
    }
}
