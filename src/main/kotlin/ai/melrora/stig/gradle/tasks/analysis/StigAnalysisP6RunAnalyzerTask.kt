/*
 * Runs the native code analyzer for each run-plan entry, either in the local pipeline or by
 * replaying captured transformed evidence into a separate diagnostic directory. A local execution
 * validates its settings, verifies required symbols, derives provisional transform boundaries and
 * writes into a staging directory. It then reuses unchanged runs in incremental builds, launches
 * the rest one after another under an optional systemd memory scope, and publishes the staging
 * directory only when nothing threw. Transformed executions stop at the first failing run and
 * never use the build cache. Both paths flush a shared run-log list after every change, and a
 * shutdown hook stops whichever scope an AtomicReference names.
 */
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
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.analyzer.nativeRuntimeLibraries
import ai.melrora.stig.gradle.analyzer.runtimeLibrariesFromManifest
import ai.melrora.stig.gradle.analyzer.validateStigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LinuxMemoryAvailability
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.SymbolVerifierInputs
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbolsReport
import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.support.formatStigDuration
import ai.melrora.stig.gradle.support.formatStigDurationSeconds
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.support.verifyRequiredSymbolsPresent
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.gradle.api.tasks.TaskAction
import org.gradle.work.InputChanges
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.JsonNode
import org.gradle.api.GradleException
import ai.melrora.stig.gradle.support.AvailableRamAndSwap
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.requiresConcreteModel
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.gradle.support.loadGeneratedAnalysisTransforms
import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.dsl.validateAnalyzerDiagnostics
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol
import ai.melrora.stig.gradle.support.execToFile
import ai.melrora.stig.gradle.support.execToFileWithTimeout
import ai.melrora.stig.gradle.support.resolveExecutable
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.support.ExecResult
import ai.melrora.stig.problems.PostconditionViolated
import java.util.concurrent.TimeUnit
import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.materializedDataFlowDAG
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.gradle.dsl.EXECUTION_DSL_VALUE_SOURCE_KEYS
import ai.melrora.stig.gradle.dsl.DslValueSource
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.StigProblem
import ai.melrora.stig.problems.StigProblemReporter
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Runs the analyzer, either from the local pipeline or from captured
// transformed evidence selected with --start-with=transformed.
@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Gradle injects these services. execOperations is handed to the symbol verifier, the
     * demangler, the tool check and execToFile, while the systemctl and journalctl probes further
     * down start processes through ProcessBuilder instead.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    @get:Inject
    abstract val providers: ProviderFactory

    /**
     * Only presence matters: usesTransformedInput checks isPresent and never reads the value.
     * Setting the option therefore switches run to runTransformedAnalyzer, changes the up-to-date,
     * cache and onlyIf rules in init, and makes the other transformed-only options legal.
     */
    @get:Input
    @get:Optional
    @get:Option(
        option = "start-with",
        description =
            "Run from a captured transformed checkpoint. " +
                "Only transformed is supported; omit for the local pipeline."
    )
    abstract val startWith: Property<StigAnalyzerStartWith>

    /**
     * Holds an absolute path string, set by optTransformedEvidence after resolving against the
     * root project. As a String input it fingerprints only the path; the files below it are
     * tracked through transformedEvidenceFiles.
     */
    @get:Input
    @get:Optional
    abstract val transformedEvidencePath: Property<String>

    /**
     * Filled lazily in init from EvidencePathTreeFactory.nonNestedInputFiles of
     * transformedEvidencePath, and empty when no path is set, so local executions carry no
     * evidence files as inputs.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val transformedEvidenceFiles: ConfigurableFileCollection

    /**
     * Task-owned diagnostic directory for transformed mode. runTransformedAnalyzer deletes and
     * recreates it at every start, which is why validateStartWithOptions keeps the analyzer
     * executable outside it, and runtimeStatisticsFile defaults into it when it is set.
     */
    @get:OutputDirectory
    @get:Optional
    abstract val transformedOutputDirectory: DirectoryProperty

    /**
     * Set only by --analyzer-executable. In transformed mode it takes precedence over
     * preparedAnalyzerExecutable, and its native libraries join analyzerRuntimeLibraries; local
     * executions never read it.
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
     * Absolute path sensitivity makes a moved library count as a changed input. init fills the
     * collection from the manifest's libraries and from the libraries of analyzerExecutable, each
     * side contributing nothing when its property is absent.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    abstract val analyzerRuntimeLibraries: ConfigurableFileCollection

    /**
     * Passed to readTransformedAnalyzerInput as requestedRun; null means every captured run, and a
     * blank name is rejected in validateStartWithOptions before anything is deleted.
     */
    @get:Input
    @get:Optional
    @get:Option(
        option = "run",
        description = "One exact captured run name in transformed mode; omit to execute every captured run."
    )
    abstract val transformedRun: Property<String>

    @get:Internal
    abstract val transformedArchivePassword: Property<String>

    /**
     * Base directory for relative paths given to --from, --output-directory and
     * --analyzer-executable, so the process working directory plays no part in resolving them.
     */
    @get:Internal
    abstract val rootProjectDirectory: DirectoryProperty

    @get:Internal
    abstract val normalPipelineOutputDirectory: DirectoryProperty

    /**
     * Incremental input. init also reads its text lazily through analyzerRunPlanInputFiles to
     * derive analyzerRunInputFiles, and resolveRuns throws a GradleException when the file does
     * not exist.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val runPlanFile: RegularFileProperty

    /**
     * Files named by the run plan. run asks InputChanges which of them changed, and
     * reusableAnalyzerRuns uses that set to decide which earlier native runs may be copied instead
     * of launched again.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    @get:org.gradle.work.Incremental
    abstract val analyzerRunInputFiles: ConfigurableFileCollection

    /**
     * Read only by logRunInputs, which counts its distinct non-blank trimmed lines for the log and
     * the input validation message.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compilationUnitsFile: RegularFileProperty

    /**
     * Declared output that receives the staging directory through publishAnalyzerOutputs; every
     * run-plan outDir and --out path must lie inside it, or remapAnalyzerRunPlanOutputs throws.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * JSON form of StigCompletedAnalyzerRuns. An incremental execution reads it back to find
     * reusable runs, so run writes it after an empty plan and after all runs succeed, but leaves
     * it untouched when the execution throws.
     */
    @get:OutputFile
    abstract val completedNativeRunsFile: RegularFileProperty

    /**
     * Mirrors the run log as schemaVersion 1 plus a runs list. A local execution first resets it
     * to an empty list, and flushRunLog rewrites it after every log change in both modes.
     */
    @get:OutputFile
    abstract val runtimeStatisticsFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * Zero, the convention, or any negative value launches the analyzer without a timeout through
     * execToFile; a positive value goes to execToFileWithTimeout with that many seconds.
     */
    @get:Input
    abstract val runTimeoutSeconds: Property<Int>

    /**
     * Validated to be at least 1 and written into every start entry, but the loops in this class
     * run entries one after another whatever its value.
     */
    @get:Input
    abstract val maxParallelAnalyzerExecutions: Property<Int>

    @get:Input
    abstract val progressContextProjectPath: Property<String>

    /**
     * Each SetBy string must equal the matching entry of executionValueSources, or
     * validateP6ExecutionTaskConfiguration rejects the configuration before any tool starts.
     */
    @get:Input
    abstract val maxParallelAnalyzerExecutionsSetBy: Property<String>

    /**
     * null means no cap, shown as all. Every resolved run command must carry the same value in
     * --max-sinks-per-solver, and analysis output with schema 6 or later must serialize the same
     * cap.
     */
    @get:Input
    @get:Optional
    abstract val maxSinksPerSolver: Property<Int>

    /**
     * Must stay false: validateP6ExecutionTaskConfiguration rejects true in both execution modes.
     */
    @get:Input
    abstract val retryOnTimeout: Property<Boolean>

    /**
     * Maps DSL keys to DslValueSource names. Its key set must equal
     * EXECUTION_DSL_VALUE_SOURCE_KEYS exactly, and every value must be the name of a known source;
     * the diagnostics entries are also logged as setBy values.
     */
    @get:Input
    abstract val executionValueSources: MapProperty<String, String>

    /**
     * Each profile becomes one --diagnostic= argument appended by resolveRunCommand; the
     * convention is the sorted cliName values of DEFAULT_ANALYZER_DIAGNOSTICS, and run plans may
     * not add their own.
     */
    @get:Input
    abstract val diagnosticProfiles: ListProperty<String>

    @get:Input
    abstract val diagnosticIntervalSeconds: Property<Int>

    @get:Input
    abstract val maxSinksPerSolverSetBy: Property<String>

    /**
     * When set it must be positive. On Linux it wraps each launch in a systemd scope with
     * MemoryMax of this many MiB and enables the memory admission check; when null both are
     * skipped and the command runs unwrapped.
     */
    @get:Input
    @get:Optional
    abstract val maxAllowedRamAndSwapMiB: Property<Int>

    @get:Input
    abstract val maxAllowedRamAndSwapMiBSetBy: Property<String>

    /**
     * Used to demangle entry points for display in the progress log and handed unchanged to the
     * symbol verifier.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * With codePresent false the onlyIf in init skips local executions, while a transformed
     * execution still runs.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * True publishes with sync, which also removes files in outputDir that staging lacks; false
     * copies over whatever is already there, so stale files from earlier executions can remain.
     */
    @get:Input
    abstract val cleanOutputDir: Property<Boolean>

    /**
     * Legacy generated transforms; each provisional symbol read through
     * loadGeneratedAnalysisTransforms becomes a provisional boundary with review status NEW.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedAnalysisTransformsFile: RegularFileProperty

    @get:Input
    abstract val generatedAnalysisTransformsOwner: Property<String>

    /**
     * EXPLORATORY marks provisional_analysis.json as not evidence-eligible even when no boundary
     * and no unresolved symbol exists.
     */
    @get:Input
    abstract val evidenceMode: Property<AnalysisEvidenceMode>

    /**
     * Read only when bitcodeTransformsFile is absent or not a regular file; the convention
     * inherits the parent configuration and adds no rules.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:org.gradle.work.Incremental
    abstract val bitcodeTransformsFile: RegularFileProperty

    /**
     * Although declared optional, validateAnalysisEvidenceMode calls get() on this file and on
     * bitcodeTransformValidationFile, so every local execution needs both.
     */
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

    /**
     * Only the content matters here (PathSensitivity.NONE); when the property is unset, null is
     * passed to readTransformReviewContext.
     */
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

    /**
     * Rate behind the taint-run estimate, in seconds per source per MiB of module. With the 1.1
     * convention, 4 sources on a 10 MiB module give 44 seconds.
     */
    @get:Input
    abstract val estimateSecondsPerSourceMiB: Property<Double>

    /**
     * A local execution calls get() on it when building SymbolVerifierInputs, so it must be set
     * there even though it is declared optional.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLlFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val requiredSymbolsFile: RegularFileProperty

    /**
     * Unresolved application symbols reported by an earlier stage; merged with this task's own
     * required-symbol assessments before provisional_analysis.json is written.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5UnresolvedApplicationSymbolsFile: RegularFileProperty

    /**
     * Besides symbol verification, analyzerRuntimeStatistics hashes this file, when it is a
     * regular file, in place of the module named on the command line.
     */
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

    /**
     * Both this file and allowedExternalSymbolsFile are written through SymbolVerifierInputs by
     * verifyRequiredSymbolsPresent.
     */
    @get:OutputFile
    abstract val unresolvedApplicationSymbolsFile: RegularFileProperty

    @get:OutputFile
    abstract val allowedExternalSymbolsFile: RegularFileProperty

    @get:Input
    abstract val verificationMode: Property<SymbolVerificationMode>

    @get:Input
    abstract val symbolIgnorePatterns: ListProperty<String>

    /**
     * null is passed unchanged to both problem reporters and to the symbol verifier.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val optBinary: Property<String>

    init {
        // These conventions apply only where the build script sets nothing; the FACTORY strings
        // still have to agree with executionValueSources when the task runs.
        runTimeoutSeconds.convention(0)
        maxParallelAnalyzerExecutions.convention(1)
        progressContextProjectPath.convention(":")
        maxParallelAnalyzerExecutionsSetBy.convention("FACTORY")
        retryOnTimeout.convention(false)
        executionValueSources.convention(emptyMap<String, String>())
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
        // Default transform configuration: inherit the parent with an empty rule list, for which
        // validateAnalysisEvidenceMode evaluates no stage evidence and produces no configured
        // boundaries.
        bitcodeTransformsJson.convention("""{"inheritParent":true,"rules":[]}""")
        // Kept under the build directory and keyed by the task name, so each task instance keeps
        // its own completed-run state.
        completedNativeRunsFile.convention(project.layout.buildDirectory.file("stig/$name/completed-native-runs.json"))
        // Points into the transformed output directory when one is set, otherwise next to the
        // completed-run state under the build directory.
        runtimeStatisticsFile.convention(
            transformedOutputDirectory.file("runtime-statistics.json")
                .orElse(project.layout.buildDirectory.file("stig/$name/runtime-statistics.json")))
        transformedEvidenceFiles.from(
            transformedEvidencePath.map { EvidencePathTreeFactory.nonNestedInputFiles(it) }
                .orElse(emptyList<File>())
        )
        // Parses the run plan lazily so the files it names become tracked inputs; with no plan
        // content the collection stays empty.
        analyzerRunInputFiles.from(
            providers.fileContents(runPlanFile).asText.map { text -> analyzerRunPlanInputFiles(text) }.orElse(emptyList<File>())
        )
        analyzerRuntimeLibraries.from(
            runtimeLibrariesManifestFile.map { manifest -> runtimeLibrariesFromManifest(manifest.asFile.path) }
                .orElse(emptyList<File>()),
            analyzerExecutable.map { executable -> nativeRuntimeLibraries(executable.asFile) }.orElse(emptyList<File>())
        )
        // Local executions always pass this check; a transformed execution counts as up to date
        // only when its output directory already holds completed-native-runs.json.
        outputs.upToDateWhen {
            !usesTransformedInput() ||
                transformedOutputDirectory.asFile.orNull?.resolve("completed-native-runs.json")?.isFile == true
        }
        // Transformed executions do not use the build cache, since each one is meant as a fresh
        // measurement.
        outputs.doNotCacheIf("Transformed analyzer runs are fresh diagnostic measurements") {
            usesTransformedInput()
        }
        // Skips the task when there is no code to analyze, unless captured transformed input is
        // being replayed.
        onlyIf("code present or captured transformed input") {
            codePresent.get() || usesTransformedInput()
        }
    }

    /**
     * Resolves --from through resolveTransformedOptionPath and stores the absolute path string;
     * evidence/run.zip under root /work becomes /work/evidence/run.zip.
     */
    @Option(
        option = "from",
        description = "Evidence ZIP or extracted evidence directory for --start-with=transformed; relative paths use the root project."
    )
    fun optTransformedEvidence(path: String) {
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
     * Blank values fail with IllegalArgumentException; absolute paths are kept as given and
     * relative ones resolve against rootProjectDirectory, which must therefore be set whenever a
     * relative option is used.
     */
    private fun resolveTransformedOptionPath(raw: String, option: String): File {
        require(raw.isNotBlank()) { "$option must not be blank." }
        val given = File(raw)
        return if (given.isAbsolute) given else rootProjectDirectory.get().asFile.resolve(given)
    }

    /**
     * Presence of startWith is the one switch between the two execution paths, the up-to-date
     * rule, the cache rule and the onlyIf condition.
     */
    internal fun usesTransformedInput(): Boolean = startWith.isPresent

    /**
     * The superclass prepares problem output only in local mode; in transformed mode this override
     * does nothing, including when runTransformedAnalyzer calls it.
     */
    override fun initializeProblemOutput() {
        if (!usesTransformedInput()) super.initializeProblemOutput()
    }

    /**
     * Checks option combinations before anything is deleted or launched; run passes
     * checkOutputOwnership=true, which is forwarded to validateTransformedOutputLocation.
     */
    internal fun validateStartWithOptions(checkOutputOwnership: Boolean = false) {
        if (!usesTransformedInput()) {
            // In local mode every transformed-only option must be absent, so a stray --from or
            // --password fails the build instead of being silently ignored.
            require(
                !transformedEvidencePath.isPresent && !transformedOutputDirectory.isPresent &&
                    !analyzerExecutable.isPresent && !transformedRun.isPresent &&
                    !transformedArchivePassword.isPresent
            ) { "--from, --output-directory, --analyzer-executable, --run and --password require --start-with=transformed." }
            return
        }

        // Transformed mode needs both an evidence input and a separate output directory; either
        // one alone fails here.
        require(transformedEvidencePath.isPresent && transformedOutputDirectory.isPresent) {
            "--start-with=transformed requires --from=<ZIP-or-directory> and --output-directory=<diagnostic-output>."
        }

        val inputPath = File(transformedEvidencePath.get())
        require(inputPath.isFile || inputPath.isDirectory) { "Transformed evidence input does not exist: $inputPath" }
        // A regular file is accepted as is, while a directory must already be extracted evidence
        // with evidence_manifest.json at its top.
        require(!inputPath.isDirectory || inputPath.resolve("evidence_manifest.json").isFile) {
            "Transformed evidence directory needs evidence_manifest.json: $inputPath"
        }
        // An unset run passes (null != false), a non-blank name passes, and a blank name yields
        // false and fails.
        require(transformedRun.orNull?.isNotBlank() != false) { "--run must not be blank." }
        analyzerExecutable.orNull?.asFile?.let { executable ->
            require(executable.isFile && executable.canExecute()) {
                "--analyzer-executable must name an existing executable: $executable"
            }
            // The output directory is deleted at the start of every transformed execution, so an
            // executable inside it would be removed; canonical paths make symlinks and .. segments
            // count toward the check.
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
        /**
         * Caps how many provisional boundaries the warning in validateAnalysisEvidenceMode lists
         * one by one; the rest are summarized in a count line.
         */
        private const val PROVISIONAL_SYMBOL_DISPLAY_LIMIT = 50

    /**
     * Formats run-log timestamps with milliseconds and a zone offset in the JVM's default zone.
     */
    private val ISO_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault())

    }



    /**
     * Validates the options, hands transformed mode to runTransformedAnalyzer, and otherwise
     * drives the local pipeline, whose staging output is published in the outer finally only when
     * no exception escaped.
     */
    @TaskAction
    fun run(inputChanges: InputChanges) {
        validateStartWithOptions(true)
        if (usesTransformedInput()) {
            runTransformedAnalyzer()
            return
        }
        // A fixed name used in problem messages and failure text, not the Gradle task path.
        val taskPath = "stigAnalysisP6RunAnalyzer"
        // Resets the statistics file before any work, so an early failure leaves an empty run list
        // instead of the runs of an earlier execution.
        writeRuntimeStatistics(emptyList())
        val reporter = getStigReporter()
        // Rejects bad parallelism, retry, sink-cap and provenance settings with
        // IllegalArgumentException before any tool is started.
        validateP6ExecutionTaskConfiguration(
            maxParallelAnalyzerExecutions = maxParallelAnalyzerExecutions.get(),
            retryOnTimeout = retryOnTimeout.get(),
            valueSources = executionValueSources.get(),
            maxParallelAnalyzerExecutionsSetBy = maxParallelAnalyzerExecutionsSetBy.get(),
            maxSinksPerSolver = maxSinksPerSolver.orNull,
            maxSinksPerSolverSetBy = maxSinksPerSolverSetBy.get(),
            maxAllowedRamAndSwapMiBSetBy = maxAllowedRamAndSwapMiBSetBy.get()
        )
        LlvmToolChecker.verifyAllOnce(execOperations)
        reporter.lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()
        val problemReporter = GradleStigProblemReporter(
            projectPath = progressContextProjectPath.get(),
            taskName = name,
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            stigReporter = reporter
        )
        // Reads the bitcode transform evidence; contradictions fail the task here, and the
        // returned boundaries are reported and written to the provisional report inside the try
        // below.
        val incompleteBoundaryReviews = validateAnalysisEvidenceMode(taskPath, problemReporter)
        // The stripped-prototype module is a scratch file in temporaryDir, while the unresolved
        // and allowed symbol files are declared outputs of this task.
        val verifierInputs = SymbolVerifierInputs(
            projectPath = progressContextProjectPath.get(),
            mode = verificationMode.get(),
            moduleLlFile = moduleLlFile.get().asFile,
            moduleBcFile = moduleBcFile.orNull?.asFile,
            requiredSymbolsFile = requiredSymbolsFile.orNull?.asFile,
            provenanceBcDir = provenanceBcDir.orNull?.asFile,
            provenanceCompileCommandsFile = provenanceCompileCommandsFile.orNull?.asFile,
            unresolvedApplicationSymbolsOutFile = unresolvedApplicationSymbolsFile.get().asFile,
            allowedExternalSymbolsOutFile = allowedExternalSymbolsFile.get().asFile,
            prototypeStrippedModuleFile = File(temporaryDir, "symbol-verification-strip-dead-prototypes.bc"),
            optBinary = optBinary.get(),
            nmBinary = nmBinary.get(),
            cxxfiltBinary = cxxfiltBinary.get(),
            ignorePatterns = symbolIgnorePatterns.get(),
            failAt = failAt.orNull
        )
        // Returns the missing required symbols as seen by this task; they are merged below with
        // the earlier stage's list.
        val requiredSymbolAssessments = verifyRequiredSymbolsPresent(
            inputs = verifierInputs,
            execOperations = execOperations,
            logger = logger,
            taskName = taskPath,
            reporter = problemReporter,
            events = reporter
        )
        // An unset property contributes an empty list rather than failing.
        val transformedUnresolved = p5UnresolvedApplicationSymbolsFile.orNull?.asFile
            ?.let { file ->
                jacksonObjectMapper().readValue(file, UnresolvedApplicationSymbolsReport::class.java).symbols
            }
            .orEmpty()
        // Upstream entries come first, so distinctBy keeps them over this task's assessment of the
        // same symbol. The key is the mangled name, falling back to symbol, and the result is
        // sorted by symbol; two entries mangled _Z1fv collapse to the first.
        val earlyMissingSymbolReports = (transformedUnresolved + requiredSymbolAssessments)
            .distinctBy { symbol -> symbol.mangled ?: symbol.symbol }
            .sortedBy { symbol -> symbol.symbol }
        val publishedOutRoot = outputDir.get().asFile
        // The analyzer writes only into this staging directory; outputDir receives a copy in the
        // outer finally.
        val outRoot = File(temporaryDir, "analyzer-output")
        reporter.optionValues(
            linkedMapOf(
                "runTimeoutSeconds" to runTimeoutSeconds.get(),
                "diagnosticProfiles" to diagnosticProfiles.get(),
                "diagnostics.setBy" to executionValueSources.get()["diagnostics"],
                "diagnosticIntervalSeconds" to diagnosticIntervalSeconds.get(),
                "diagnosticInterval.setBy" to executionValueSources.get()["diagnosticInterval"],
                "maxParallelAnalyzerExecutions" to
                    maxParallelAnalyzerExecutions.get(),
                "maxParallelAnalyzerExecutions.setBy" to
                    maxParallelAnalyzerExecutionsSetBy.get(),
                "retryOnTimeout" to retryOnTimeout.get(),
                "maxSinksPerSolver" to maxSinksPerSolver.orNull,
                "maxSinksPerSolver.setBy" to maxSinksPerSolverSetBy.get(),
                "maxAllowedRamAndSwapMiB" to maxAllowedRamAndSwapMiB.orNull,
                "maxAllowedRamAndSwapMiB.setBy" to maxAllowedRamAndSwapMiBSetBy.get(),
                "cleanOutputDir" to cleanOutputDir.get(),
                "cxxfiltBinary" to cxxfiltBinary.get(),
                "estimateSecondsPerSourceMiB" to
                    estimateSecondsPerSourceMiB.get()
            )
        )
        reporter.outputPaths(
            linkedMapOf(
                "outputDir" to publishedOutRoot,
                "analyzerStagingDir" to outRoot
            )
        )
        // Clearing staging first keeps leftovers of an earlier failed execution from being
        // published together with this one.
        fileSystemOperations.delete { spec ->
            spec.delete(outRoot)
        }
        outRoot.mkdirs()
        reporter.lifecycle(
            StigLogEvent.PROGRESS,
            "native analyzer writes to staging directory {} before Gradle publishes {}",
            outRoot.absolutePath,
            publishedOutRoot.absolutePath
        )
        // Set by the outer catch; the finally publishes staging only while it stays null.
        var analyzerExecutionFailure: Throwable? = null
        try {
        // Each incomplete transform review becomes one CONFIGURATION problem that carries the
        // boundary's own severity and its matched symbols, owners, review status, readiness
        // problems and stage evidence.
        if (incompleteBoundaryReviews.isNotEmpty()) {
            problemReporter.reportAll(
                incompleteBoundaryReviews.map { boundary ->
                    CanonicalStigProblem(
                        category = ProblemCategory.CONFIGURATION,
                        problemId = "incomplete-bitcode-transform-review",
                        problemLabel = "Incomplete bitcode transform review",
                        subjectId = boundary.identity,
                        severity = boundary.severity,
                        message =
                            "Active bitcode transform '${boundary.identity}' is not evidence-ready: ${boundary.problems.joinToString()}",
                        details = boundary.reason,
                        evidence = mapOf(
                            "kind" to listOf(boundary.kind),
                            "exactMatchedLlvmSymbols" to boundary.exactMatchedSymbols,
                            "exactMatchedLlvmSymbolCount" to listOf(
                                boundary.exactMatchedSymbols.size.toString()
                            ),
                            "ownerCompilationUnits" to boundary.ownerCompilationUnits,
                            "ownerSourceLocations" to boundary.ownerSourceLocations,
                            "reviewStatus" to listOf(boundary.reviewStatus.name),
                            "readinessProblems" to boundary.problems,
                            "p5Evidence" to boundary.p5Evidence
                        )
                    )
                }
            )
        }
        // Written into staging before any analyzer launch, so it is published even when the plan
        // is empty; its eligibility depends on evidenceMode, the boundaries and the unresolved
        // symbols.
        writeProvisionalAnalysisReport(outRoot, incompleteBoundaryReviews, earlyMissingSymbolReports)

        // publishedRuns keeps the declared paths used for reuse lookups and completed-run records;
        // runs holds the same entries in the same order, rewritten into staging for execution.
        val publishedRuns = resolveRuns()
        validateIndependentAnalyzerRunOutputs(
            runs = publishedRuns,
            outputRoot = publishedOutRoot
        )
        val runs = remapAnalyzerRunPlanOutputs(
            runs = publishedRuns,
            publishedRoot = publishedOutRoot,
            stagingRoot = outRoot
        )
        // An incremental execution expects the previous completed-run state to exist and parse; a
        // non-incremental one starts from an empty state instead.
        val previousAnalyzerState = if (inputChanges.isIncremental) {
            jacksonObjectMapper().readValue<StigCompletedAnalyzerRuns>(
                completedNativeRunsFile.get().asFile
            )
        } else {
            // Non-incremental executions start without any previously completed runs.
            StigCompletedAnalyzerRuns()
        }
        // Only changes to files the run plan names are considered when choosing reusable runs;
        // other input changes do not affect reuse.
        val analyzerInputChanges = inputChanges.getFileChanges(
            analyzerRunInputFiles
        ).map { change -> change.file }.toSet()
        // The result is keyed by published outDir, as the lookup in the loop shows; a
        // non-incremental execution passes incremental=false.
        val reusableRuns = reusableAnalyzerRuns(
            incremental = inputChanges.isIncremental,
            current = publishedRuns,
            previous = previousAnalyzerState,
            changedInputFiles = analyzerInputChanges
        )
        val completedRuns = mutableListOf<StigCompletedAnalyzerRun>()
        // An empty plan still records an empty completed state and logs the duration; the return
        // passes through the outer finally, which publishes the provisional report.
        if (runs.isEmpty()) {
            val analyzerStateFile = completedNativeRunsFile.get().asFile
            analyzerStateFile.parentFile.mkdirs()
            jacksonObjectMapper().writeValue(analyzerStateFile, StigCompletedAnalyzerRuns())
            reporter.lifecycle(StigLogEvent.PROGRESS, "no run-plan entries; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            reporter.lifecycle(
                StigLogEvent.SUMMARY,
                "durationSeconds" to (elapsedMs / 1000.0)
            )
            return
        }
        // Logs the plan, compilation units and module files, and returns the counts and module
        // sizes that the estimates and the validation line use.
        val inputSnapshot = logRunInputs(runs)
        reporter.validationResult(
            "input validation",
            true,
            3,
            "runPlanEntries=${runs.size} compilationUnits=${inputSnapshot.compilationUnitsCount} modules=${inputSnapshot.moduleCount}"
        )

        var ok = 0
        var fail = 0
        val failureDetails = mutableListOf<String>()
        var postconditionChecked = 0
        // Trimmed, non-blank and distinct entry points across all runs, demangled once here for
        // every later log line.
        val entryPoints = runs
            .flatMap { it.entryPoints }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val entryPointNames =
            buildSymbolDisplayNames(
                execOperations,
                entryPoints,
                cxxfiltBinary.get()
            )

        reporter.lifecycle(
            StigLogEvent.PROGRESS,
            "settings runs={} entryPoints={} timeoutSeconds={}",
            runs.size,
            entryPoints.size,
            this.runTimeoutSeconds.get(),
        )
        reporter.lifecycle(
            StigLogEvent.PROGRESS,
            "entry points by name={}",
            entryPoints.joinToString(separator = ", ") { entry ->
                runDisplay(entry, entryPointNames)
            }.ifBlank { "<none>" },
        )

        val stigVersion = stigVersion.get()

        // Local mode always uses the prepared executable, and its identity must match stigVersion
        // and the expected PhASAR version before any run starts.
        val analyzerExecutable = preparedAnalyzerExecutable.get().asFile.toPath().toAbsolutePath()
        val analyzerIdentity = StigCodeAnalyzerInstaller.readIdentity(analyzerExecutable)
        validateStigCodeAnalyzerIdentity(
            identity = analyzerIdentity,
            expectedAnalyzerVersion = stigVersion,
            expectedPhasarVersion = expectedAnalyzerPhasarVersion.orNull,
            source = analyzerExecutable.toString()
        )
        reporter.lifecycle(StigLogEvent.PROGRESS, "analyzer")
        reporter.lifecycle(StigLogEvent.PROGRESS, "  path            = {}", analyzerExecutable)
        reporter.lifecycle(StigLogEvent.PROGRESS, "  stig version    = {}", stigVersion)
        reporter.lifecycle(StigLogEvent.PROGRESS, "  provenance      = {}", analyzerIdentity.display)
        val analyzerBin = analyzerExecutable.toString()
        // The run log lives inside staging, so it is published together with the analyzer output.
        val runLog = File(outRoot, "stig_analyzer_run_log.json")
        val runLogEntries = mutableListOf<Map<String, Any?>>()
        val effectiveMaxAllowedRamAndSwapMiB = this.maxAllowedRamAndSwapMiB.orNull
        // null when no memory cap is set, on a non-Linux host, or when /proc/meminfo cannot be
        // read; otherwise the first run reuses this reading as its start memory.
        val initialHostMemory = reportAvailableRamAndSwap(problemReporter)
        // Names a scope only while an analyzer process is running, so the shutdown hook stops at
        // most that one scope.
        val activeScopeRef = AtomicReference<String?>(null)
        // Stops the systemd scope of a still running analyzer when the JVM shuts down.
        val cleanupHook = Thread({
            activeScopeRef.get()?.let { scopeName ->
                stopScope(scopeName)
            }
        }, "stig-phasar-cleanup")
        Runtime.getRuntime().addShutdownHook(cleanupHook)
        try {
            // Runs execute strictly in order; a failing run is recorded and the loop goes on, and
            // the task fails once after the loop.
            runs.forEachIndexed { runIndex, run ->
                val outDir = File(run.outDir)
                outDir.mkdirs()

                val runLabel = runLabel(run)
                val entryNames = run.entryPoints.joinToString(separator = ", ") { entry ->
                    runDisplay(entry, entryPointNames)
                }.ifBlank { "<none>" }
                reporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "[{}/{}] start view='{}' run='{}' entryPoints={} names={} out={}",
                    runIndex + 1,
                    runs.size,
                    run.view,
                    runLabel,
                    run.entryPoints.size,
                    entryNames,
                    outDir.absolutePath,
                )
                if (logger.isInfoEnabled) {
                    reporter.info(
                        StigLogEvent.DETAIL,
                        "run details view='{}' config='{}' module='{}' profile='{}' roots={} sources={} sinks={}",
                        run.view,
                        run.config ?: "<none>",
                        run.moduleBc ?: "<unspecified>",
                        run.moduleProfile ?: "<none>",
                        summarizeForInfo(run.sliceFunctions.orEmpty()),
                        summarizeEndpoints(run.sources),
                        summarizeEndpoints(run.sinks),
                    )
                }
                val runStartedAt = System.nanoTime()

                // Resolved before the reuse check, so a reused run must still pass the argument
                // checks in resolveRunCommand.
                val command = resolveRunCommand(run, analyzerBin, stigVersion)
                // The same index holds in publishedRuns because remapAnalyzerRunPlanOutputs maps
                // entries one to one and in order.
                val request = publishedRuns[runIndex]
                val reusableRun = reusableRuns[request.outDir]
                // Reuse copies the output published earlier under the declared outDir into staging
                // and, for taint views, rechecks it against the current analyzer identity and stig
                // version before counting it as OK.
                if (reusableRun != null) {
                    val previousOutputDir = File(request.outDir)
                    if (!previousOutputDir.isDirectory) {
                        // A reusable run whose published output has vanished fails the task
                        // instead of silently running again.
                        throw IllegalStateException(
                            "Retained analyzer output is missing: $previousOutputDir"
                        )
                    }
                    fileSystemOperations.copy { spec ->
                        spec.from(previousOutputDir)
                        spec.into(outDir)
                    }
                    if (isTaintView(run.view)) {
                        validateTaintRawResults(
                            run = run,
                            outDir = outDir,
                            problemReporter = problemReporter,
                            analyzerIdentity = analyzerIdentity,
                            expectedStigVersion = stigVersion
                        )
                        postconditionChecked += 1
                    }
                    completedRuns.add(reusableRun)
                    ok += 1
                    runLogEntries.add(
                        linkedMapOf(
                            "run" to "${runIndex + 1}/${runs.size}",
                            "view" to run.view,
                            "label" to runLabel,
                            "status" to "REUSED",
                            "outDir" to outDir.absolutePath,
                            "originalExecution" to reusableRun.execution
                        )
                    )
                    flushRunLog(runLog, runLogEntries)
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "[{}/{}] reused native execution for '{}'; current evidence checks passed",
                        runIndex + 1,
                        runs.size,
                        runLabel
                    )
                    // Skips the launch and all per-run measurement below for this entry.
                    return@forEachIndexed
                }
                // On Linux with a memory cap this prefixes systemd-run; otherwise scopeName is
                // null and the command runs unwrapped.
                val scoped = wrapWithSystemdRunIfAvailable(command)
                val logFile = File(outDir, "${outDir.name}.log")

                // Used only for the log line below; the taint check reads the --out= argument
                // again on its own.
                val outFile = run.args
                    .firstOrNull { it.startsWith("--out=") }
                    ?.removePrefix("--out=")

                run.config?.let { cfg ->
                    reporter.lifecycle(StigLogEvent.PROGRESS, "[{}/{}]   cfg     = {}", runIndex + 1, runs.size, cfg)
                }
                outFile?.let { target ->
                    reporter.lifecycle(StigLogEvent.PROGRESS, "[{}/{}]   output  = {}", runIndex + 1, runs.size, target)
                }
                reporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "[{}/{}]   command = {}",
                    runIndex + 1,
                    runs.size,
                    scoped.command.joinToString(" ")
                )

                // Takes the size of the run's own module when logRunInputs recorded it, otherwise
                // the first recorded module; only files larger than zero are recorded, so a
                // missing module also falls back.
                val runModuleBc = run.moduleBc?.trim()?.takeIf { it.isNotBlank() }
                val runModuleSizeBytes = runModuleBc
                    ?.let { inputSnapshot.moduleSizes[it] }
                    ?: inputSnapshot.moduleSizes.values.firstOrNull()
                // Only taint views get an estimate, and estimateAnalyzerRun still returns null
                // without sources, sinks or a known module size.
                val estimate = if (isTaintView(run.view)) {
                    estimateAnalyzerRun(
                        sourceCount = run.sources?.size ?: 0,
                        sinkCount = run.sinks?.size ?: 0,
                        moduleSizeBytes = runModuleSizeBytes,
                        secondsPerSourceMiB =
                            this.estimateSecondsPerSourceMiB.get()
                    )
                } else {
                    null
                }
                if (estimate != null) {
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "[{}/{}]   workload = {}",
                        runIndex + 1,
                        runs.size,
                        analyzerRunEstimateSummary(estimate)
                    )
                }

                val runStartedMainAt = Instant.now()
                // The first run reuses the memory reading taken just before the loop when that
                // reading exists, and otherwise reads it now.
                val hostMemoryAtStart = if (runIndex == 0) {
                    initialHostMemory ?: LinuxMemoryAvailability.read()
                } else {
                    LinuxMemoryAvailability.read()
                }
                // Logged and flushed before the launch, so a crash mid-run still leaves a STARTED
                // entry on disk.
                val startEntry = linkedMapOf(
                    "run" to "${runIndex + 1}/${runs.size}",
                    "view" to run.view,
                    "label" to runLabel,
                    "status" to "STARTED",
                    "startedAt" to ISO_FORMATTER.format(runStartedMainAt),
                    "maxAllowedRamAndSwapMiB" to effectiveMaxAllowedRamAndSwapMiB,
                    "maxAllowedRamAndSwapMiBSetBy" to maxAllowedRamAndSwapMiBSetBy.get(),
                    "maxParallelAnalyzerExecutions"
                        to maxParallelAnalyzerExecutions.get(),
                    "maxParallelAnalyzerExecutionsSetBy"
                        to maxParallelAnalyzerExecutionsSetBy.get(),
                    "timeoutSeconds" to this.runTimeoutSeconds.get(),
                    "compilationUnits" to inputSnapshot.compilationUnitsCount,
                    "sourceCount" to estimate?.sourceCount,
                    "sinkCount" to estimate?.sinkCount,
                    "moduleSizeMiB" to estimate?.moduleSizeMiB?.let(::formatSeconds),
                    "estimatedSeconds" to estimate?.estimatedSeconds?.let(::formatSeconds),
                    "estimateSecondsPerSourceMiB" to estimate?.secondsPerSourceMiB,
                    "commandLine" to scoped.command.joinToString(" "),
                    "scopeName" to scoped.scopeName,
                    "outDir" to outDir.absolutePath,
                    "hostMemoryAtStart" to hostMemoryAtStart?.toRunLogMap()
                )
                runLogEntries.add(startEntry)
                flushRunLog(runLog, runLogEntries)

                // Exposes the scope to the shutdown hook just before launch; the finally clears it
                // before stopping the scope itself.
                activeScopeRef.set(scoped.scopeName)
                var scopeDiagnostics: SystemdScopeDiagnostics? = null
                val rc = try {
                    runPhasarCommandWrapped(
                        wrappedCmd = scoped.command,
                        logFile = logFile,
                        progressContext = "${progressContextProjectPath.get()}:$runLabel"
                    )
                } finally {
                    activeScopeRef.set(null)
                    // Scope properties are queried before stopScope, while the unit is still there
                    // to be inspected.
                    scopeDiagnostics = readSystemdScopeDiagnostics(scoped.scopeName)
                    stopScope(scoped.scopeName)
                }
                // The journal is searched for OOM evidence only when the exit code is 137 or
                // systemd reports oom-kill.
                val kernelOomEvidence = if (
                    rc == 137 ||
                    scopeDiagnostics?.result == "oom-kill"
                ) {
                    readKernelOomEvidence(
                        scopeName = scoped.scopeName,
                        startedAt = runStartedMainAt
                    )
                } else {
                    null
                }
                // The run log is scanned for peak-RSS checkpoints only after a failed run.
                val maximumAnalyzerPeakRssMiB =
                    if (rc == 0) {
                        null
                    } else {
                        maximumReportedAnalyzerPeakRssMiB(logFile)
                    }
                val terminationReason = analyzerTerminationReason(
                    exitCode = rc,
                    systemdResult = scopeDiagnostics?.result,
                    kernelOomKind = kernelOomEvidence?.kind
                )
                val hostMemoryAtExit = LinuxMemoryAvailability.read()
                // Taint output is validated only after exit code 0; a failed taint run records
                // skipped(rc=...) and other views n/a.
                val postconditionStatus = if (rc == 0 && isTaintView(run.view)) {
                    validateTaintRawResults(
                        run = run,
                        outDir = outDir,
                        problemReporter = problemReporter,
                        analyzerIdentity = analyzerIdentity,
                        expectedStigVersion = stigVersion
                    )
                    postconditionChecked += 1
                    "passed"
                } else {
                    if (isTaintView(run.view)) "skipped(rc=$rc)" else "n/a"
                }
                // A failed run is counted and described but does not stop the loop;
                // requireSuccessfulAnalyzerRuns turns the collected details into one exception
                // afterwards.
                if (rc != 0) {
                    fail += 1
                    val terminationFields = analyzerTerminationFields(
                        runLabel = runLabel,
                        exitCode = rc,
                        reason = terminationReason,
                        scopeDiagnostics = scopeDiagnostics,
                        kernelOomEvidence = kernelOomEvidence,
                        maximumReportedAnalyzerPeakRssMiB =
                            maximumAnalyzerPeakRssMiB,
                        configuredMemoryMaxMiB =
                            effectiveMaxAllowedRamAndSwapMiB
                    )
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        *terminationFields.entries.map { (key, value) -> key to value }.toTypedArray()
                    )
                    failureDetails += buildAnalyzerFailureDetail(
                        run.view,
                        runLabel,
                        rc,
                        logFile,
                        terminationFields
                    )
                } else {
                    ok += 1
                }
                val elapsedMs = (System.nanoTime() - runStartedAt) / 1_000_000
                val elapsedSeconds = elapsedMs / 1000.0
                // Actual versus estimated time in whole percent; null when the run had no
                // estimate.
                val etaVariancePercent = estimate
                    ?.let { estimated ->
                        analyzerEtaVariancePercent(
                            estimated.estimatedSeconds,
                            elapsedSeconds
                        )
                    }
                val runFinishedMainAt = Instant.now()
                val finishEntry = linkedMapOf(
                    "run" to "${runIndex + 1}/${runs.size}",
                    "view" to run.view,
                    "label" to runLabel,
                    "status" to if (rc == 0) "OK" else "FAILED",
                    "startedAt" to ISO_FORMATTER.format(runStartedMainAt),
                    "finishedAt" to ISO_FORMATTER.format(runFinishedMainAt),
                    "elapsedSeconds" to formatSeconds(elapsedSeconds),
                    "exitCode" to rc,
                    "terminationReason" to terminationReason,
                    "postcondition" to postconditionStatus,
                    "runtimeStatistics" to analyzerRuntimeStatistics(command),
                    "maxAllowedRamAndSwapMiB" to effectiveMaxAllowedRamAndSwapMiB,
                    "sourceCount" to estimate?.sourceCount,
                    "sinkCount" to estimate?.sinkCount,
                    "moduleSizeMiB" to estimate?.moduleSizeMiB?.let(::formatSeconds),
                    "estimatedSeconds" to estimate?.estimatedSeconds?.let(::formatSeconds),
                    "etaVariancePercent" to etaVariancePercent,
                    "systemdScope" to scopeDiagnostics?.toRunLogMap(),
                    "kernelOom" to kernelOomEvidence?.toRunLogMap(),
                    "maximumReportedAnalyzerPeakRssMiB"
                        to maximumAnalyzerPeakRssMiB,
                    "analyzerPeakRssMeasurement"
                        to maximumAnalyzerPeakRssMiB?.let {
                            "checkpoint-lower-bound"
                        },
                    "hostMemoryAfterExit" to hostMemoryAtExit?.toRunLogMap()
                )
                runLogEntries.add(finishEntry)
                // Only successful launches enter the completed state, with null values dropped
                // from both log entries so the stored execution holds only present fields.
                if (rc == 0) {
                    completedRuns.add(
                        StigCompletedAnalyzerRun(
                            run = request,
                            execution = listOf(startEntry, finishEntry).map { entry -> entry.filterValues { it != null }.mapValues { it.value!! } }
                        )
                    )
                }
                flushRunLog(runLog, runLogEntries)

                if (rc != 0) {
                    logFailureDetails(
                        tool = "analyzer-run",
                        stage = run.view,
                        id = runLabel,
                        logFile = logFile,
                        outDir = outDir
                    )
                }
                // Call-graph output is normalized to psr-cg.dot before the dot files are logged.
                if (isCallGraphView(run.view)) {
                    normalizeCallGraphDot(outDir)
                }
                logDotArtifacts(run.view, outDir, atLifecycle = false)
                // The ETA form of the done line needs a successful taint run with an estimate; the
                // variance prints with a sign, e.g. +25% or -10%.
                if (rc == 0 && isTaintView(run.view) && estimate != null) {
                    val variance = etaVariancePercent
                        ?.let { variance -> String.format(Locale.ROOT, "%+d%%", variance) }
                        ?: "n/a"
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "[{}/{}] done view='{}' run='{}' rc={} postcondition={} completed={} (ETA={}, variance={})",
                        runIndex + 1,
                        runs.size,
                        run.view,
                        runLabel,
                        rc,
                        postconditionStatus,
                        formatStigDuration(elapsedMs),
                        formatStigDurationSeconds(estimate.estimatedSeconds),
                        variance
                    )
                } else {
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "[{}/{}] done view='{}' run='{}' rc={} postcondition={} (duration={})",
                        runIndex + 1,
                        runs.size,
                        run.view,
                        runLabel,
                        rc,
                        postconditionStatus,
                        formatStigDuration(elapsedMs),
                    )
                }
            }
        } finally {
            // removeShutdownHook throws IllegalStateException once the JVM is already shutting
            // down, hence runCatching.
            runCatching { Runtime.getRuntime().removeShutdownHook(cleanupHook) }
        }

        logDotArtifacts("aggregate", outRoot, atLifecycle = true)
        // Throws when any run failed; the outer catch then records the error, so staging is not
        // published.
        requireSuccessfulAnalyzerRuns(
            taskName = taskPath,
            plannedRuns = runs.size,
            successfulRuns = ok,
            failedRunDetails = failureDetails
        )
        // Written only after every run succeeded, so a later incremental execution reuses runs
        // only from a fully successful one.
        val analyzerStateFile = completedNativeRunsFile.get().asFile
        analyzerStateFile.parentFile.mkdirs()
        jacksonObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(
                analyzerStateFile,
                StigCompletedAnalyzerRuns(runs = completedRuns)
            )
        reporter.validationResult(
            "output generation",
            true,
            2,
            "successfulRuns=$ok failedRuns=$fail taintPostconditions=$postconditionChecked"
        )
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        reporter.lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to (elapsedMs / 1000.0)
        )
        } catch (error: Throwable) {
            analyzerExecutionFailure = error
            throw error
        } finally {
            // Staged analyzer output is only published when the failure allows it.
            if (analyzerOutputsMayBePublished(analyzerExecutionFailure)) {
                publishAnalyzerOutputs(
                    stagingOutputDir = outRoot,
                    outputDir = publishedOutRoot
                )
            } else {
                reporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "retained failed analyzer staging output at ${outRoot.absolutePath}; declared analysis output was not published"
                )
            }
        }
    }

    /**
     * Replays captured evidence: recreates the output root, reads and verifies the captured input,
     * records what will run in transformed_input.json, then launches each captured run and checks
     * its analysis file. The first failure rethrows and ends the loop.
     */
    private fun runTransformedAnalyzer() {
    // The same execution-setting checks as local mode, passed positionally.
    validateP6ExecutionTaskConfiguration(
            maxParallelAnalyzerExecutions.get(),
            retryOnTimeout.get(),
            executionValueSources.get(),
            maxParallelAnalyzerExecutionsSetBy.get(),
            maxSinksPerSolver.orNull,
            maxSinksPerSolverSetBy.get(),
            maxAllowedRamAndSwapMiBSetBy.get(),
        )
        val outputRoot = transformedOutputDirectory.get().asFile
        // The whole directory is deleted each time, which is why validateStartWithOptions refuses
        // an analyzer executable inside it.
        fileSystemOperations.delete { it.delete(outputRoot) }
        outputRoot.mkdirs()
        // Marker file that labels the directory as transformed analyzer output.
        outputRoot.resolve(".stig-transformed-analyzer-output").writeText("1\n")
        initializeProblemOutput()
        val objectMapper = jacksonObjectMapper()
        // Extracts into captured-evidence under the output root; the callback logs how many
        // payloads have been verified out of the total.
        val prepared =
            readTransformedAnalyzerInput(
                input = File(transformedEvidencePath.get()),
                modulePath = progressContextProjectPath.get(),
                extractedDirectory = outputRoot.resolve("captured-evidence"),
                requestedRun = transformedRun.orNull,
                password =
                    transformedArchivePassword.orNull?.toCharArray(),
            ) { verified, total ->
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "transformed payloads verified={}/{}",
                    verified,
                    total,
                )
            }
        val reporter =
            GradleStigProblemReporter(
                projectPath = progressContextProjectPath.get(),
                taskName = name,
                logger = logger,
                problemsFile = problemsFile.get().asFile,
                failAt = failAt.orNull,
                stigReporter = stigReporter,
            )
        val resolvedStigVersion = stigVersion.get()
        // --analyzer-executable takes precedence; otherwise the prepared executable is used.
        val executable =
            (analyzerExecutable.orNull?.asFile?.toPath()?.toAbsolutePath())
                ?: preparedAnalyzerExecutable.get().asFile.toPath().toAbsolutePath()
        val executableIdentity = StigCodeAnalyzerInstaller.readIdentity(executable)
        // Records the input path, analyzer identity and SHA-256 hashes of the executable and of
        // each module and config before any run starts.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(
            outputRoot.resolve("transformed_input.json"),
            linkedMapOf(
                "schemaId" to "ai.melrora.stig/transformed-analyzer-run",
                "schemaVersion" to 1,
                "diagnosticOnly" to true,
                "from" to transformedEvidencePath.get(),
                "capturedManifest" to prepared.manifest,
                "verifiedPayloadCount" to prepared.payloadCount,
                "analyzerExecutable" to executable.toString(),
                "analyzerIdentity" to executableIdentity.display,
                "analyzerSha256" to sha256(executable.toFile()),
                "runnerStigVersion" to resolvedStigVersion,
                "timeoutSeconds" to runTimeoutSeconds.get(),
                "maxAllowedRamAndSwapMiB" to maxAllowedRamAndSwapMiB.orNull,
                "diagnostics" to diagnosticProfiles.get(),
                "diagnosticIntervalSeconds" to diagnosticIntervalSeconds.get(),
                "runs" to prepared.runs.map { run ->
                    linkedMapOf(
                        "runStem" to run.stem,
                        "capturedRun" to run.run,
                        "capturedConfiguration" to run.configuration,
                        "moduleArchivePath" to run.moduleArchivePath,
                        "moduleBytes" to run.module.length(),
                        "moduleSha256" to sha256(run.module),
                        "configSha256" to sha256(run.config),
                    )
                },
            ),
        )
        val runLog = outputRoot.resolve("stig_analyzer_run_log.json")
        val entries = mutableListOf<Map<String, Any?>>()
        val activeScope = AtomicReference<String?>(null)
        val cleanup =
            Thread(
                { activeScope.get()?.let(::stopScope) },
                "stig-transformed-analyzer-cleanup",
            )
        Runtime.getRuntime().addShutdownHook(cleanup)
        val started = System.nanoTime()
        try {
            reportAvailableRamAndSwap(reporter)
            // Unlike local mode, a failing run rethrows from the catch below and ends the loop,
            // leaving later runs unexecuted.
            prepared.runs.forEach { input ->
                val runOutputDir = outputRoot.resolve(input.stem).apply { mkdirs() }
                val output = runOutputDir.resolve("analysis-${input.stem}.json")
                val log = runOutputDir.resolve("${input.stem}.log")
                val effectiveArgs =
                    remapArchivedAnalyzerArguments(
                        input.run.args,
                        "<analyzer>",
                        input.module,
                        input.config,
                        output,
                        input.configuration,
                        emptyList(),
                        null,
                        false,
                    )
                // Points the captured entry at the extracted module and config and at this run's
                // own output directory.
                val remapped =
                    input.run.copy(
                        modulePath = input.module.absolutePath,
                        config = input.config.absolutePath,
                        iniPath = input.config.absolutePath,
                        outDir = runOutputDir.absolutePath,
                        args = effectiveArgs,
                    )
                // Passes the captured configuration's maxSinksPerSolver, so the argument check
                // compares against what was captured rather than this task's setting.
                val command =
                    resolveRunCommand(
                        remapped,
                        executable.toString(),
                        resolvedStigVersion,
                        input.configuration.maxSinksPerSolver,
                    )
                val runCommand = wrapWithSystemdRunIfAvailable(command)
                val runStarted = System.nanoTime()
                val runStartedAt = Instant.now()
                val sourceCount = remapped.sources?.size ?: 0
                val sinkCount = remapped.sinks?.size ?: 0
                // Start entry. The finish entry is this map plus the fields in the finally, where
                // the later status replaces STARTED, and both entries stay in the log.
                val base =
                    linkedMapOf(
                        "runStem" to input.stem,
                        "status" to "STARTED",
                        "startedAt" to runStartedAt.toString(),
                        "sourceCount" to sourceCount,
                        "sinkCount" to sinkCount,
                        "moduleBytes" to input.module.length(),
                        "command" to command,
                        "scopeName" to runCommand.scopeName,
                        "log" to log.absolutePath,
                    )
                entries.add(base)
                flushRunLog(runLog, entries)
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "transformed run={} sources={} sinks={} module={} bytes log={}",
                    input.stem,
                    sourceCount,
                    sinkCount,
                    input.module.length(),
                    log.absolutePath,
                )
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "command={}",
                    runCommand.command.joinToString(" "),
                )
                // exitCode stays null when the launch itself throws, and the finish entry records
                // it that way.
                var exitCode: Int? = null
                var failure: Throwable? = null
                activeScope.set(runCommand.scopeName)
                try {
                    exitCode =
                        runPhasarCommandWrapped(
                            runCommand.command,
                            log,
                            "${progressContextProjectPath.get()}:${input.stem}",
                        )
                    // A non-zero exit becomes an exception, so the output checks below run only
                    // after exit code 0.
                    if (exitCode != 0) {
                        throw GradleException(
                            "Transformed analyzer run '${input.stem}' failed with exit code $exitCode. Log: $log",
                        )
                    }
                    // Parses and validates the analysis file, then rebuilds the small JSON tree
                    // that the provenance and endpoint checks read.
                    val typed = requireTypedAnalyzerEvidence(output, reporter)
                    val embedded =
                        objectMapper.createObjectNode().apply {
                            put("schemaVersion", typed.schemaVersion)
                            set<JsonNode>(
                                "codeAnalysisConfiguration",
                                objectMapper.valueToTree(typed.codeAnalysisConfiguration),
                            )
                        }
                    validateAnalyzerProvenance(embedded, output, executableIdentity, resolvedStigVersion, reporter)
                    validateAnalyzerRunEndpointAgreement(remapped, embedded, output, reporter)
                    // The rerun must report the same analysis semantics as the captured
                    // configuration, or this run fails.
                    requireSameAnalysisSemantics(
                        input.configuration,
                        readCapturedAnalyzerConfiguration(output),
                        input.stem,
                    )
                    // Per-sink results for the configured sinks, written to sink_summary.json and
                    // logged one line per sink.
                    val sinkSummary = readConfiguredSinkSummary(output, input.configuration.configuredSinks)
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(
                        runOutputDir.resolve("sink_summary.json"),
                        sinkSummary,
                    )
                    sinkSummary.forEach { sink ->
                        stigReporter.lifecycle(
                            StigLogEvent.PROGRESS,
                            "sink={} leaked={} physicalRecords={}",
                            sink.calleeSymbol,
                            sink.leaked,
                            sink.physicalRecords,
                        )
                    }
                } catch (error: Throwable) {
                    failure = error
                    throw error
                } finally {
                    // Runs on success and failure alike: clears the hook's scope, reads scope
                    // diagnostics, stops the scope and appends the finish entry.
                    activeScope.set(null)
                    val diagnostics = readSystemdScopeDiagnostics(runCommand.scopeName)
                    stopScope(runCommand.scopeName)
                    // With a null exitCode only a systemd oom-kill result triggers the journal
                    // search.
                    val kernelOom =
                        if (exitCode == 137 || diagnostics?.result == "oom-kill") {
                            readKernelOomEvidence(runCommand.scopeName, runStartedAt)
                        } else {
                            null
                        }
                    entries.add(
                        base + linkedMapOf(
                            "status" to if (failure == null) "PASSED" else "FAILED",
                            "exitCode" to exitCode,
                            "durationSeconds" to (System.nanoTime() - runStarted) / 1_000_000_000.0,
                            "failure" to failure?.message,
                            "systemdScope" to diagnostics?.toRunLogMap(),
                            "kernelOom" to kernelOom?.toRunLogMap(),
                            "hostMemoryAfterExit" to LinuxMemoryAvailability.read()?.toRunLogMap(),
                        ),
                    )
                    flushRunLog(runLog, entries)
                }
            }
        } finally {
            runCatching { Runtime.getRuntime().removeShutdownHook(cleanup) }
            // Logged even when a run failed, with the total duration and the diagnostic output
            // path.
            stigReporter.lifecycle(
                StigLogEvent.SUMMARY,
                "durationSeconds" to (System.nanoTime() - started) / 1_000_000_000.0,
                "diagnosticOutput" to outputRoot.absolutePath,
            )
        }
    }

    /**
     * Copies staging into the declared output; cleanOutputDir chooses between sync, which prunes
     * extra files, and a plain copy.
     */
    private fun publishAnalyzerOutputs(stagingOutputDir: File, outputDir: File) {
        if (cleanOutputDir.get()) {
            fileSystemOperations.sync {
                it.from(stagingOutputDir)
                it.into(outputDir)
            }
        } else {
            fileSystemOperations.copy {
                it.from(stagingOutputDir)
                it.into(outputDir)
            }
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "published staged analyzer outputs to {} using Gradle file operations",
            outputDir.absolutePath
        )
    }

    /**
     * Returns the host memory reading used as the first run's start reading, or null when no cap
     * is set, on a non-Linux host, or when /proc/meminfo cannot be read.
     */
    private fun reportAvailableRamAndSwap(problemReporter: GradleStigProblemReporter): AvailableRamAndSwap? {
        val configuredLimitMiB = maxAllowedRamAndSwapMiB.orNull ?: return null
        // A zero or negative cap fails here with a GradleException, before any run starts.
        if (configuredLimitMiB <= 0) {
            throw GradleException("analyzerExecution.maxAllowedRamAndSwapMiB must be positive, got $configuredLimitMiB")
        }

        val osName = System.getProperty("os.name", "")
        if (!osName.startsWith("Linux", ignoreCase = true)) {
            stigReporter.info(
                StigLogEvent.DETAIL,
                "available RAM-and-swap check skipped because /proc/meminfo is Linux-specific"
            )
            return null
        }

        val availableRamAndSwap = LinuxMemoryAvailability.read()
        if (availableRamAndSwap == null) {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "could not read exact MemAvailable and SwapFree values from /proc/meminfo; the RAM-and-swap threshold check was skipped"
            )
            return null
        }

        // All figures are in KiB; e.g. 8,388,608 KiB of available RAM plus free swap gives 8192.0
        // MiB.
        val immediatelyAvailableMiB = availableRamAndSwap.totalKiB / 1024.0
        // A percentage only when both used and total swap are known and the total is above zero;
        // 1,048,576 KiB used of 4,194,304 gives 25.0.
        val swapUsedPercent = availableRamAndSwap.usedSwapKiB?.let { usedSwapKiB ->
            availableRamAndSwap.totalSwapKiB
                ?.takeIf { totalSwapKiB -> totalSwapKiB > 0L }
                ?.let { totalSwapKiB -> usedSwapKiB.toDouble() * 100.0 / totalSwapKiB.toDouble() }
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "stage" to "memory-admission",
            "configuredMemoryMaxMiB" to configuredLimitMiB,
            "configuredMemorySwapMax" to "not-set",
            "hostMemTotalKiB" to availableRamAndSwap.totalRamKiB,
            "hostMemAvailableKiB" to availableRamAndSwap.availableRamKiB,
            "hostSwapTotalKiB" to availableRamAndSwap.totalSwapKiB,
            "hostSwapUsedKiB" to availableRamAndSwap.usedSwapKiB,
            "hostSwapFreeKiB" to availableRamAndSwap.freeSwapKiB,
            "hostSwapUsedPercent" to swapUsedPercent?.let { String.format(Locale.US, "%.1f", it) },
            "hostImmediatelyAvailableRamAndSwapMiB" to String.format(
                Locale.US,
                "%.1f",
                immediatelyAvailableMiB
            )
        )

        // Exceeding the threshold is passed to the problem reporter as a HIGH precondition
        // problem; this method itself does not throw for it.
        if (LinuxMemoryAvailability.exceedsWarningThreshold(configuredLimitMiB, availableRamAndSwap)) {
            problemReporter.report(
                PreconditionViolated(
                    "Configured maxAllowedRamAndSwapMiB=$configuredLimitMiB MiB exceeds 95% of available RAM-and-swap at analyzer start",
                    ProblemSeverity.HIGH,
                    "MemAvailable=${availableRamAndSwap.availableRamKiB} KiB, " +
                            "SwapFree=${availableRamAndSwap.freeSwapKiB} KiB, " +
                            "availableRamAndSwap=${availableRamAndSwap.totalKiB} KiB " +
                            "(${String.format(Locale.US, "%.1f", immediatelyAvailableMiB)} MiB)"
                )
            )
        }
        return availableRamAndSwap
    }

    /**
     * Checks the cross-stage transform evidence against the configured rule inventory and returns
     * the transform rules that are still provisional for this analysis element.
     */
    internal fun validateAnalysisEvidenceMode(taskName: String, problemReporter: GradleStigProblemReporter): List<ProvisionalAnalysisBoundary> {
        // Rules come from bitcodeTransformsFile when it is a regular file, otherwise from
        // bitcodeTransformsJson.
        val configuredBitcodeTransforms =
            readAnalysisBitcodeTransforms(
                bitcodeTransformsFile.orNull?.asFile,
                bitcodeTransformsJson.get(),
            )
        val rewriteReport = jacksonObjectMapper().readValue<BitcodeRewriteReport>(bitcodeRewriteReportFile.get().asFile)
        val p5Context = readTransformReviewContext(transformReviewContextFile.orNull?.asFile)
        val finalModuleValidation =
            jacksonObjectMapper().readValue<LlvmIrTransformValidationReport>(bitcodeTransformValidationFile.get().asFile)
        // Maps each rule id to the sorted distinct symbols the rewrite report matched; entries
        // (r1,foo), (r1,bar), (r1,foo) give r1 -> [bar, foo], and entries without a ruleId are
        // dropped.
        val actualToolMatches =
            rewriteReport.entries
                .mapNotNull { entry -> entry.ruleId?.let { it to entry.name } }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, symbols) -> symbols.distinct().sorted() }
        // Without configured rules there is nothing to evaluate, so there are no rule states and
        // no contradictions.
        val stageEvidence =
            if (configuredBitcodeTransforms.rules.isEmpty()) {
                StigP5TransformEvidence(emptyMap(), emptyList())
            } else {
                evaluateP5TransformEvidence(
                    configuredBitcodeTransforms.rules.map { rule ->
                        val ruleId = analysisTransformIdentity(rule)
                        StigP5TransformReviewInput(
                            rule = rule,
                            expectedExactSymbols = p5Context.p3Matches[ruleId] ?: actualToolMatches[ruleId] ?: emptyList(),
                            p5InputExactSymbols = p5Context.p5InputMatches[ruleId] ?: actualToolMatches[ruleId] ?: emptyList(),
                        )
                    },
                    rewriteReport,
                    finalModuleValidation,
                )
            }
        // Contradictions are CRITICAL and go through fail, which does not return.
        if (stageEvidence.contradictions.isNotEmpty()) {
            problemReporter.fail(
                CanonicalStigProblem(
                    category = ProblemCategory.TOOLCHAIN,
                    problemId = "contradictory-transform-stage-evidence",
                    subjectId = "${progressContextProjectPath.get()}:P3-P5-P6-transform-inventory",
                    severity = ProblemSeverity.CRITICAL,
                    message = "Contradictory transform stage evidence",
                    details = "Cross-stage transform evidence contradicts the P6 configured rule inventory.",
                    evidence = mapOf("contradictions" to stageEvidence.contradictions),
                ),
            )
        }
        // One boundary per rule that has any problem; rules without problems map to null and are
        // dropped.
        val configuredProvisional =
            configuredBitcodeTransforms.rules.mapNotNull { rule ->
                val ruleId = analysisTransformIdentity(rule)
                val matches = actualToolMatches[ruleId] ?: emptyList()
                val ruleEvidence = stageEvidence.rules[ruleId]
                val entries = rewriteReport.entries.filter { it.ruleId == ruleId }
                // Owner units come from the review context when it names them, otherwise from the
                // rewrite entries' compile-unit or source files.
                val originalUnit = p5Context.ownerUnits[ruleId] ?: entries.mapNotNull { it.originalCompileUnitSourceFile ?: it.originalSourceFile }.distinct().sorted()
                // Definitions read as source:line, or just the source file when no line is known.
                val originalDefinitions =
                    entries.mapNotNull { entry ->
                        entry.originalSourceFile?.let { source -> entry.originalSourceLine?.let { "$source:$it" } ?: source }
                    }.distinct().sorted()
                val unavailableProblems = mutableListOf<String>()
                // Any unavailable evidence in the context adds this problem to every configured
                // rule, not only the affected one.
                if (p5Context.unavailable.isNotEmpty()) {
                    unavailableProblems += "original LLVM definition evidence is unavailable"
                }
                if (requiresConcreteModel(rule)) {
                    unavailableProblems += "a concrete semantic model is missing"
                }
                if (matches.isEmpty()) {
                    unavailableProblems += "P5 reported no exact transform match"
                }
                // A rule without evaluated evidence counts as NOT_RUN.
                if (ruleEvidence?.state != StigP5TransformValidationState.PASSED) {
                    unavailableProblems += "P5 application or final-module validation is ${ruleEvidence?.state?.name ?: "NOT_RUN"}"
                }
                // A non-null warning severity means the rule's review status still needs semantic
                // review.
                val reviewSeverity = rule.reviewStatus.warningSeverity
                val problems =
                    unavailableProblems +
                        if (reviewSeverity != null) {
                            listOf("project rule reviewStatus=${rule.reviewStatus}; semantic review is required")
                        } else {
                            emptyList()
                        }
                if (problems.isEmpty()) {
                    null
                } else {
                    ProvisionalAnalysisBoundary(
                        ruleId,
                        rule.kind.name,
                        rule.symbol,
                        rule.mangledSymbol,
                        rule.reason,
                        matches,
                        originalUnit,
                        originalDefinitions,
                        rule.reviewStatus,
                        if (unavailableProblems.isEmpty()) {
                            requireNotNull(reviewSeverity)
                        } else {
                            ProblemSeverity.HIGH
                        },
                        problems + (ruleEvidence?.problems ?: emptyList()),
                        ruleEvidence?.facts ?: emptyList(),
                    )
                }
            }
        // Legacy provisional symbols have no rule id, so the symbol itself serves as identity.
        val legacyProvisional =
            generatedAnalysisTransformsFile.orNull?.asFile?.let { generatedAnalysisTransformFile ->
                val generated = loadGeneratedAnalysisTransforms(generatedAnalysisTransformFile, generatedAnalysisTransformsOwner.get())
                generated.provisionalSymbols.map { symbol ->
                    ProvisionalAnalysisBoundary(
                        identity = symbol,
                        kind = "LEGACY_GENERATED_PROVISIONAL",
                        symbol = symbol,
                        reviewStatus = BitcodeTransformReviewStatus.NEW,
                        problems = listOf("legacy generated transform is provisional"),
                    )
                }
            } ?: emptyList()
        // Configured boundaries come first, so they win a duplicate key, the mangled symbol or
        // else the symbol; the list is sorted by the same key.
        val provisional =
            (configuredProvisional + legacyProvisional)
                .distinctBy { it.mangledSymbol ?: it.symbol }
                .sortedBy { it.mangledSymbol ?: it.symbol }
        if (provisional.isEmpty()) {
            return emptyList()
        }
        stigReporter.warn(
            StigLogEvent.WARNING,
            "{} bitcode transform rule(s) are not evidence-ready in this analysis element's resolved bitcodeTransforms configuration:",
            provisional.size,
        )
        // Lists at most PROVISIONAL_SYMBOL_DISPLAY_LIMIT entries; with 53 boundaries the following
        // line reports 3 more.
        provisional.take(PROVISIONAL_SYMBOL_DISPLAY_LIMIT).forEachIndexed { index, symbol ->
            stigReporter.warn(StigLogEvent.WARNING, "  {}. {}", index + 1, symbol.mangledSymbol ?: symbol.symbol)
        }
        if (provisional.size > PROVISIONAL_SYMBOL_DISPLAY_LIMIT) {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "  ... {} additional incomplete bitcode transform review(s) used by this analysis element",
                provisional.size - PROVISIONAL_SYMBOL_DISPLAY_LIMIT,
            )
        }
        stigReporter.warn(
            StigLogEvent.WARNING,
            "output is caveated while these analysis-element transform models require action.",
        )
        return provisional
    }



    /**
     * Writes provisional_analysis.json into the given directory; run passes staging, so the report
     * is published with the analyzer output.
     */
    internal fun writeProvisionalAnalysisReport(
        outRoot: File,
        provisionalBoundaries: List<ProvisionalAnalysisBoundary>,
        unresolvedApplicationSymbols: List<UnresolvedApplicationSymbol> = emptyList()
    ) {
        val mode = evidenceMode.get()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValue(
                File(outRoot, "provisional_analysis.json"),
                ProvisionalAnalysisReport(
                    evidenceMode = mode,
                    evidenceEligible = mode == AnalysisEvidenceMode.EVIDENCE &&
                        provisionalBoundaries.isEmpty() &&
                        unresolvedApplicationSymbols.isEmpty(),
                    evidenceIneligibilityReason = when {
                        // Unresolved symbols take precedence over the exploratory text; an
                        // EVIDENCE run that is ineligible only because of boundaries gets no
                        // reason text.
                        unresolvedApplicationSymbols.isNotEmpty() ->
                            "PROVISIONAL ANALYSIS — missing P5 implementations can hide data or control flow. " +
                                "Absence of a reported flow does not establish absence in the original program."
                        mode == AnalysisEvidenceMode.EXPLORATORY ->
                            "PROVISIONAL EXPLORATORY ANALYSIS — NOT SAFETY EVIDENCE. Unknown function models use neutral bodies and may stop taint."
                        else -> null
                    },
                    provisionalBoundaries = provisionalBoundaries,
                    unresolvedApplicationSymbols = unresolvedApplicationSymbols
                )
            )
    }

    /**
     * Reads the run plan with its declared output paths; a missing file is a GradleException.
     */
    private fun resolveRuns(): List<StigAnalyzerRunPlanEntry> {
        val planFile = runPlanFile.get().asFile
        if (!planFile.exists()) {
            throw GradleException("PhASAR run-plan file not found: ${planFile.absolutePath}")
        }
        val mapper = jacksonObjectMapper()
        return mapper.readValue(planFile)
    }

    /**
     * Builds the final command from run.args: the first element becomes the analyzer binary, the
     * module is forced to run.moduleBc, the stig version is added when missing, and diagnostics
     * come only from the task settings.
     */
    private fun resolveRunCommand(
        run: StigAnalyzerRunPlanEntry,
        analyzerBinary: String,
        stigVersion: String,
        expectedMaxSinksPerSolver: Int? = maxSinksPerSolver.orNull
    ): List<String> {
        if (run.args.isEmpty()) {
            throw GradleException("PhASAR run-plan args are empty for view='${run.view}' out='${run.outDir}'")
        }
        val command = run.args.toMutableList()
        // Whatever the run plan has at position 0 is replaced, so the plan never chooses the
        // executable.
        command[0] = analyzerBinary

        val configuredModule = run.moduleBc?.trim().orEmpty()
        // Every --module= argument is rewritten, and without one the module goes right after the
        // executable; [x, --out=o] with moduleBc m.bc becomes [bin, --module=m.bc, --out=o].
        if (configuredModule.isNotBlank()) {
            var replaced = false
            for (i in command.indices) {
                if (command[i].startsWith("--module=")) {
                    command[i] = "--module=$configuredModule"
                    replaced = true
                }
            }
            if (!replaced) {
                command.add(1, "--module=$configuredModule")
            }
        }

        // An existing --stig-version= is left alone even when it differs, and a blank version adds
        // nothing.
        if (stigVersion.isNotBlank() && command.none { it.startsWith("--stig-version=") }) {
            command.add("--stig-version=$stigVersion")
        }

        // Throws when the command's --max-sinks-per-solver disagrees with the expected cap; the
        // default is the task's setting, and transformed mode passes the captured one.
        requireMaxSinksPerSolverArgument(
            args = command,
            expected = expectedMaxSinksPerSolver,
            runIdentity = "view='${run.view}' out='${run.outDir}'"
        )

        validateAnalyzerDiagnostics(
            profiles = diagnosticProfiles.get(),
            intervalSeconds = diagnosticIntervalSeconds.get()
        )
        // Run plans may not carry diagnostic flags, so the task's profiles and interval are the
        // only ones on the command line.
        require(
            command.none {
                it == "--diagnostic" ||
                    it.startsWith("--diagnostic=") ||
                    it == "--diagnostic-interval-seconds" ||
                    it.startsWith("--diagnostic-interval-seconds=")
            }
        ) { "Run-plan diagnostics must be configured through analyzerExecution.diagnostics and diagnosticInterval" }
        diagnosticProfiles.get().forEach { profile ->
            command.add("--diagnostic=$profile")
        }
        command.add("--diagnostic-interval-seconds=${diagnosticIntervalSeconds.get()}")

        return command
    }

    /** [symbol] as [names] display it (demangled), else as written. */
    private fun runDisplay(symbol: String, names: Map<String, String>): String = names[symbol.trim()] ?: symbol

    private fun isCallGraphView(view: String): Boolean = StigAnalysisPaths.isCallGraphViewLabel(view)

    private fun isTaintView(view: String): Boolean = StigAnalysisPaths.isDataFlowViewLabel(view)

    /**
     * Label precedence: config file name, then first entry point, then outDir; config /a/b/run.ini
     * gives run.ini.
     */
    private fun runLabel(run: StigAnalyzerRunPlanEntry): String {
        run.config?.let { return File(it).name }
        run.entryPoints.firstOrNull()?.let { return it }
        return run.outDir
    }

    /**
     * Each endpoint becomes its name plus optional details; name f with ret and params [b, a, a]
     * gives f [ret;params=a,b].
     */
    private fun summarizeEndpoints(endpoints: List<StigRunPlanEndpointSummary>?): String {
        val items = (endpoints ?: emptyList()).map { endpoint ->
            val details = mutableListOf<String>()
            if (endpoint.ret) details += "ret"
            val paramNames = (endpoint.params ?: emptyList()).distinct().sorted()
            if (paramNames.isNotEmpty()) {
                details += "params=${paramNames.joinToString(",")}"
            }
            if (details.isEmpty()) {
                endpoint.name
            } else {
                "${endpoint.name} [${details.joinToString(";")}]"
            }
        }
        return summarizeForInfo(items)
    }

    private fun summarizeForInfo(items: List<String>, previewSize: Int = 30): String {
        if (items.isEmpty()) return "<none>"
        val preview = items.take(previewSize)
        val suffix = if (items.size > preview.size) " (+${items.size - preview.size} more)" else ""
        return preview.joinToString(", ").ifBlank { "<none>" } + suffix
    }

    private fun logRunInputs(runs: List<StigAnalyzerRunPlanEntry>): RunInputSnapshot {
        val planFile = runPlanFile.get().asFile
        val cuFile = compilationUnitsFile.orNull?.asFile
        stigReporter.inputPaths(
            linkedMapOf(
                "runPlanFile" to planFile,
                "compilationUnitsFile" to cuFile,
            ),
        )
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "run-plan file={} size={} B",
            planFile.absolutePath,
            if (planFile.exists()) planFile.length() else 0L,
        )
        var compilationUnitsCount = 0
        if (cuFile != null && cuFile.exists()) {
            val rawLines = cuFile.readLines()
            val uniquePaths = rawLines
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            compilationUnitsCount = uniquePaths.size
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "compilation units file={} files={} lines={}",
                cuFile.absolutePath,
                uniquePaths.size,
                rawLines.size,
            )
            val preview = uniquePaths
                .take(30)
                .joinToString(", ")
                .ifBlank { "<none>" }
            stigReporter.info(StigLogEvent.DETAIL, "compilation units preview={}", preview)
        } else {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "compilation units file=<unset>")
        }

        // Modules come from run.moduleBc and from every --module= argument, trimmed, non-blank and
        // distinct in that order.
        val modulesFromArgs = runs.flatMap { run ->
            run.args.mapNotNull { arg ->
                arg.takeIf { it.startsWith("--module=") }
                    ?.removePrefix("--module=")
                    ?.trim()
            }
        }.filter { it.isNotBlank() }
        val modules = (
            runs.mapNotNull { run -> run.moduleBc?.trim()?.takeIf { it.isNotBlank() } } +
                modulesFromArgs
            ).distinct()
        if (modules.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "module paths=<none>")
            return RunInputSnapshot(compilationUnitsCount = compilationUnitsCount, moduleCount = 0)
        }
        val moduleSizes = linkedMapOf<String, Long>()

        stigReporter.lifecycle(StigLogEvent.PROGRESS, "module path count={}", modules.size)
        // Missing or empty module files are logged with size 0 but left out of moduleSizes.
        for (modulePath in modules) {
            val moduleBc = File(modulePath)
            val size = if (moduleBc.exists()) moduleBc.length() else 0L
            if (size > 0L) {
                moduleSizes[modulePath] = size
            }
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "module.bc={} size={} ({})", moduleBc.absolutePath, size, formatMiB(size))
        }
        return RunInputSnapshot(compilationUnitsCount = compilationUnitsCount, moduleCount = modules.size, moduleSizes = moduleSizes)
    }

    private fun formatMiB(bytes: Long): String {
        val mib = bytes.toDouble() / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MiB", mib)
    }

    /**
     * Leaves psr-cg.dot in outDir: a direct psr-cg.txt is renamed when no dot exists, then the
     * newest subdirectory's txt is renamed the same way and its dot copied over outDir's.
     */
    private fun normalizeCallGraphDot(outDir: File) {
        // Phasar may emit `psr-cg.txt` straight into the output directory.
        val directTxt = outDir.resolve("psr-cg.txt")
        if (directTxt.exists()) {
            val directDot = outDir.resolve("psr-cg.dot")
            if (!directDot.exists()) {
                directTxt.renameTo(directDot)
            }
        }

        // Newest by lastModified among direct subdirectories; null when there are none or the
        // listing fails.
        val newestRunDir = newestPhasarRunDir(outDir)

        // Phasar may also emit `psr-cg.txt` into its own run directory.
        if (newestRunDir != null) {
            val newestCgTxt = newestRunDir.resolve("psr-cg.txt")
            if (newestCgTxt.exists()) {
                val dot = newestRunDir.resolve("psr-cg.dot")
                if (!dot.exists()) {
                    newestCgTxt.renameTo(dot)
                }
            }
        } else {
            return
        }

        val newestCgDot = newestRunDir.resolve("psr-cg.dot")
        if (!newestCgDot.exists()) {
            return
        }
        newestCgDot.copyTo(outDir.resolve("psr-cg.dot"), overwrite = true)
    }

    private fun newestPhasarRunDir(outDir: File): File? {
        return outDir.listFiles()
            ?.filter { it.isDirectory }
            ?.maxByOrNull { it.lastModified() }
    }

    /**
     * Logs where the failed run's log and output live, then up to its last 20 log lines joined by
     * |.
     */
    private fun logFailureDetails(tool: String, stage: String, id: String, logFile: File, outDir: File) {
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "{}: {} failure details for '{}': log={}, outDir={}",
            tool,
            stage,
            id,
            logFile.absolutePath,
            outDir.absolutePath,
        )
        if (logFile.exists()) {
            val tail = tailLines(logFile, 20)
            if (tail.isNotEmpty()) {
                stigReporter.lifecycle(StigLogEvent.PROGRESS, "{}: {} last log lines: {}", tool, stage, tail.joinToString(" | "))
            }
        }
    }

    /**
     * Keeps a sliding window of limit lines while streaming the file; with limit 2 and lines a, b,
     * c the result is [b, c].
     */
    private fun tailLines(file: File, limit: Int): List<String> {
        require(limit > 0)
        val tail = ArrayDeque<String>(limit)
        file.forEachLine { line ->
            if (tail.size == limit) {
                tail.removeFirst()
            }
            tail.addLast(line)
        }
        return tail.toList()
    }

    /**
     * Wraps one analyzer launch in toolStart and toolDone events; a launch that throws is recorded
     * with exit -1 and launch-failed before the error is rethrown.
     */
    private fun runPhasarCommandWrapped(wrappedCmd: List<String>, logFile: File, progressContext: String): Int {
        val execution = stigReporter.toolStart(
            "stig-code-analyzer",
            "runContext" to progressContext,
            "launcher" to File(wrappedCmd.first()).name,
            "log" to logFile.absolutePath,
        )
        val timeout = runTimeoutSeconds.get().toLong()
        val exitCode = try {
            // Without a positive timeout the output only goes to the log file; with one, each
            // output line is also relayed as progress tagged with the run context.
            if (timeout <= 0L) {
                execToFile(execOperations, wrappedCmd, null, logFile)
            } else {
                execToFileWithTimeout(wrappedCmd, null, logFile, timeout) { line ->
                    stigReporter.lifecycle(StigLogEvent.PROGRESS, "[{}] {}", progressContext, line)
                }
            }
        } catch (failure: Throwable) {
            stigReporter.toolDone(execution, -1, "result" to "launch-failed")
            throw failure
        }
        stigReporter.toolDone(execution, exitCode, "runContext" to progressContext)
        return exitCode
    }

    /**
     * Only the run-log write below is guarded; an error while writing the runtime statistics
     * propagates to the caller.
     */
    private fun flushRunLog(logFile: File, entries: List<Map<String, Any?>>) {
        // Mirror entries into the runtime-statistics file.
        writeRuntimeStatistics(entries)
        try {
            val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            // Writes a sibling .tmp file and then moves it over the run log, replacing the
            // previous version.
            val tmpFile = File(logFile.parentFile, logFile.name + ".tmp")
            tmpFile.writeText(mapper.writeValueAsString(entries))
            Files.move(tmpFile.toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            stigReporter.warn(StigLogEvent.WARNING, "failed to write run log to {}: {}", logFile.absolutePath, e.message)
        }
    }

    /**
     * Writes collected entries to [runtimeStatisticsFile] as
     * `{ "schemaVersion": 1, "runs": [...] }`.
     */
    private fun writeRuntimeStatistics(entries: List<Map<String, Any?>>) {
        val target = runtimeStatisticsFile.get().asFile
        // Parent directories are created before the .tmp file is written and moved over the
        // target.
        target.parentFile.mkdirs()
        val tmpFile = target.resolveSibling(target.name + ".tmp")
        val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
        mapper.writeValue(tmpFile, mapOf("schemaVersion" to 1, "runs" to entries))
        Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Wraps [cmd] in a `systemd-run` scope capped at [maxAllowedRamAndSwapMiB] MiB when the cap is
     * configured and we are on Linux. Otherwise the original command is returned.
     */
    private fun wrapWithSystemdRunIfAvailable(cmd: List<String>): ScopedCommand {
        val isLinux = System.getProperty("os.name", "").startsWith("Linux", ignoreCase = true)
        if (!isLinux) return ScopedCommand(cmd, null)
        // A configured cap on Linux requires systemd-run on PATH; without it the launch fails with
        // a GradleException instead of running unwrapped.
        val capMiB = maxAllowedRamAndSwapMiB.orNull ?: return ScopedCommand(cmd, null)
        val capMemoryMax = "${capMiB}M"
        val systemdRun = runCatching { resolveExecutable("systemd-run") }.getOrNull()
            ?: throw GradleException(
                "maxAllowedRamAndSwapMiB=$capMiB was set but 'systemd-run' is not on PATH. " +
                    "Install systemd or set analyzerExecution.maxAllowedRamAndSwapMiB = null in the Gradle Kotlin DSL.",
            )
        // Process id plus nanoTime keeps scope names distinct across runs and across concurrent
        // builds.
        val scopeName = "stig-phasar-${ProcessHandle.current().pid()}-${System.nanoTime()}"
        return ScopedCommand(systemdScopeCommand(systemdRun, scopeName, capMemoryMax, cmd), scopeName)
    }



    /**
     * Yields null when there is no scope, no systemctl, no output within the probe timeout, or a
     * non-zero exit; the last case is logged at info.
     */
    private fun readSystemdScopeDiagnostics(scopeName: String?): SystemdScopeDiagnostics? {
        val name = scopeName ?: return null
        val systemctl = runCatching { resolveExecutable("systemctl") }.getOrNull() ?: return null
        val unitName = systemdScopeUnitName(name)

        // Queries the user manager for the result and memory properties that the run log and
        // termination fields report.
        val result = captureDiagnosticCommand(
            listOf(
                systemctl,
                "--user",
                "show",
                unitName,
                "--no-pager",
                "--property=Result",
                "--property=MemoryCurrent",
                "--property=MemoryPeak",
                "--property=MemorySwapCurrent",
                "--property=MemorySwapPeak",
                "--property=MemoryMax",
                "--property=EffectiveMemoryMax",
                "--property=MemorySwapMax"
            )
        ) ?: return null

        if (result.exitCode != 0) {
            stigReporter.info(
                StigLogEvent.DETAIL,
                "could not inspect systemd scope '{}': rc={} output={}",
                unitName,
                result.exitCode,
                result.output.trim()
            )
            return null
        }

        return parseSystemdScopeDiagnostics(unitName, result.output)
    }

    /**
     * Searches kernel messages in the system journal from 5 seconds before start to 5 seconds
     * after now, keeping at most 20 lines that mention the scope name.
     */
    private fun readKernelOomEvidence(scopeName: String?, startedAt: Instant): KernelOomEvidence? {
        val name = scopeName ?: return null
        val journalctl = runCatching { resolveExecutable("journalctl") }.getOrNull() ?: return null

        val result = captureDiagnosticCommand(
            listOf(
                journalctl,
                "--system",
                "--dmesg",
                "--since=@${startedAt.minusSeconds(5).epochSecond}",
                "--until=@${Instant.now().plusSeconds(5).epochSecond}",
                "--no-pager",
                "--output=cat",
                "--lines=20",
                "--grep=$name"
            ),
            timeoutSeconds = 10
        ) ?: return null

        if (result.exitCode != 0) {
            stigReporter.info(
                StigLogEvent.DETAIL,
                "could not inspect the kernel journal for scope '{}': rc={} output={}",
                name,
                result.exitCode,
                result.output.trim()
            )
            return null
        }

        return parseKernelOomEvidence(name, result.output)
    }

    /**
     * Runs a short probe with stderr merged into stdout; on timeout it kills the process and
     * returns null, as it does on any launch error, and both cases are logged at info.
     */
    private fun captureDiagnosticCommand(command: List<String>, timeoutSeconds: Long = 5): ExecResult? = try {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            process.waitFor(2, TimeUnit.SECONDS)
            stigReporter.info(
                StigLogEvent.DETAIL,
                "diagnostic command timed out after {}s: {}",
                timeoutSeconds,
                command.joinToString(" ")
            )
            null
        } else {
            // Output is read only after the process has exited.
            ExecResult(process.exitValue(), process.inputStream.bufferedReader().readText())
        }
    } catch (e: Exception) {
        stigReporter.info(
            StigLogEvent.DETAIL,
            "diagnostic command failed: {} ({})",
            command.joinToString(" "),
            e.message
        )
        null
    }

    /**
     * null when the log is missing or cannot be read; otherwise the largest peak-RSS value any
     * checkpoint line reported.
     */
    private fun maximumReportedAnalyzerPeakRssMiB(logFile: File): Long? {
        if (!logFile.isFile) return null

        return runCatching {
            logFile.useLines { lines ->
                maximumReportedAnalyzerPeakRssMiB(lines)
            }
        }.getOrNull()
    }

    /**
     * Ordered fields for the termination progress event and the failure detail; byte counts become
     * MiB text with one decimal.
     */
    private fun analyzerTerminationFields(
        runLabel: String,
        exitCode: Int,
        reason: String?,
        scopeDiagnostics: SystemdScopeDiagnostics?,
        kernelOomEvidence: KernelOomEvidence?,
        maximumReportedAnalyzerPeakRssMiB: Long?,
        configuredMemoryMaxMiB: Int?
    ): LinkedHashMap<String, Any?> = linkedMapOf(
        "stage" to "analyzer-termination",
        "run" to runLabel,
        "exitCode" to exitCode,
        "terminationReason" to reason,
        "systemdResult" to scopeDiagnostics?.result,
        "kernelOomConstraint" to kernelOomEvidence?.constraint,
        "scopeMemoryPeakMiB" to scopeDiagnostics?.memoryPeakBytes?.let(::toMiBText),
        "scopeMemorySwapPeakMiB" to scopeDiagnostics?.memorySwapPeakBytes?.let(::toMiBText),
        "configuredMemoryMaxMiB" to configuredMemoryMaxMiB,
        "effectiveMemoryMaxMiB" to scopeDiagnostics?.effectiveMemoryMaxBytes?.let(::toMiBText),
        "scopeMemorySwapMax" to scopeDiagnostics?.memorySwapMax,
        "maximumReportedAnalyzerPeakRssMiB" to maximumReportedAnalyzerPeakRssMiB,
        "analyzerPeakRssMeasurement" to if (maximumReportedAnalyzerPeakRssMiB != null) "checkpoint-lower-bound" else null
    )

    /**
     * Drops stage, run, exitCode and null fields, since the line states those itself; a SIGKILL
     * run reads view='taint' run='a.ini' rc=137 terminationReason=sigkill-unclassified followed by
     * the log path.
     */
    private fun buildAnalyzerFailureDetail(
        view: String,
        runLabel: String,
        exitCode: Int,
        logFile: File,
        terminationFields: Map<String, Any?>
    ): String {
        val diagnostics = terminationFields
            .filterKeys { it != "stage" && it != "run" && it != "exitCode" }
            .filterValues { it != null }
            .entries
            .joinToString(" ") { (key, value) -> "$key=$value" }

        return "view='$view' run='$runLabel' rc=$exitCode $diagnostics log=${logFile.absolutePath}"
    }

    private fun AvailableRamAndSwap.toRunLogMap(): Map<String, Any?> = linkedMapOf(
        "memTotalKiB" to totalRamKiB,
        "memAvailableKiB" to availableRamKiB,
        "swapTotalKiB" to totalSwapKiB,
        "swapUsedKiB" to usedSwapKiB,
        "swapFreeKiB" to freeSwapKiB
    )

    private fun SystemdScopeDiagnostics.toRunLogMap(): Map<String, Any?> = linkedMapOf(
        "unit" to scopeName,
        "result" to result,
        "memoryCurrentBytes" to memoryCurrentBytes,
        "memoryPeakBytes" to memoryPeakBytes,
        "memorySwapCurrentBytes" to memorySwapCurrentBytes,
        "memorySwapPeakBytes" to memorySwapPeakBytes,
        "memoryMax" to memoryMax,
        "effectiveMemoryMax" to effectiveMemoryMax,
        "memorySwapMax" to memorySwapMax
    )

    private fun KernelOomEvidence.toRunLogMap(): Map<String, Any?> = linkedMapOf(
        "kind" to kind.wireName,
        "constraint" to constraint,
        "journalLine" to journalLine
    )

    /**
     * One decimal in US format: 1,572,864 bytes give 1.5.
     */
    private fun toMiBText(bytes: Long): String = "%.1f".format(Locale.US, bytes / (1024.0 * 1024.0))

    /**
     * Best effort: a null name returns at once, a systemctl that hangs is killed after 10 seconds,
     * and errors are only logged at info.
     */
    private fun stopScope(scopeName: String?) {
        if (scopeName == null) return
        try {
            val unitName = systemdScopeUnitName(scopeName)
            val systemctl = resolveExecutable("systemctl")
            val process = ProcessBuilder(systemctl, "--user", "stop", unitName)
                .redirectErrorStream(true)
                .start()
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                stigReporter.info(StigLogEvent.DETAIL, "timed out while stopping user scope '{}'", unitName)
                return
            }
            val rc = process.exitValue()
            if (rc == 0) {
                stigReporter.info(StigLogEvent.DETAIL, "systemd scope cleanup completed for '{}'", unitName)
            }
        } catch (e: Exception) {
            stigReporter.info(StigLogEvent.DETAIL, "failed to stop scope '{}': {}", scopeName, e.message)
        }
    }

    /**
     * Validates the file named by the run's first --out= argument; a missing argument, or a
     * missing or empty file, fails with a CRITICAL postcondition.
     */
    private fun validateTaintRawResults(
        run: StigAnalyzerRunPlanEntry,
        outDir: File,
        problemReporter: GradleStigProblemReporter,
        analyzerIdentity: StigCodeAnalyzerIdentity,
        expectedStigVersion: String
    ) {
        val outFlag = run.args.firstOrNull { it.startsWith("--out=") }
            ?: problemReporter.fail(
                PostconditionViolated(
                    "Analyzer run plan has no --out= argument.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "view='${run.view}', run='${runLabel(run)}'"
                )
            )
        val analysisFile = File(outFlag.removePrefix("--out="))

        if (analysisFile.exists() && analysisFile.length() > 0L) {
            val analysis = requireTypedAnalyzerEvidence(analysisFile, problemReporter)
            validateAnalysisJsonContent(
                run,
                analysisFile,
                analysis,
                problemReporter,
                analyzerIdentity,
                expectedStigVersion
            )
        } else {
            problemReporter.fail(
                PostconditionViolated(
                    "Analyzer output is missing or empty.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "view='${run.view}', run='${runLabel(run)}', analysisFile=${analysisFile.absolutePath}"
                )
            )
        }
    }



    /**
     * Rebuilds a small JSON tree for the provenance, sink-capacity and endpoint checks, logs sink
     * and ICFG counts, then collects A2, A4 and A5 problems for each leaked configured sink and
     * fails them together.
     */
    private fun validateAnalysisJsonContent(
        run: StigAnalyzerRunPlanEntry,
        analysisFile: File,
        analysis: AnalysisResult,
        problemReporter: GradleStigProblemReporter,
        analyzerIdentity: StigCodeAnalyzerIdentity,
        expectedStigVersion: String,
    ) {
        // The tree carries only schemaVersion and codeAnalysisConfiguration, the parts the three
        // checks below read.
        val metadataTree = jacksonObjectMapper().createObjectNode().apply {
            put("schemaVersion", analysis.schemaVersion)
            set<JsonNode>("codeAnalysisConfiguration", jacksonObjectMapper().valueToTree(analysis.codeAnalysisConfiguration))
        }
        validateAnalyzerProvenance(metadataTree, analysisFile, analyzerIdentity, expectedStigVersion, problemReporter)
        validateAnalyzerSinkCapacity(metadataTree, analysisFile, maxSinksPerSolver.orNull, problemReporter)
        validateAnalyzerRunEndpointAgreement(run, metadataTree, analysisFile, problemReporter)

        val sinks = analysis.sinks
        val configuredSinks = sinks.filter { it.isConfigured }
        val configuredStats = summarizeAnalyzerSinks(sinks)
        val unconfiguredLeaks = configuredStats.unconfiguredLeakCount
        val totalSinks = configuredStats.configuredLogicalSinkCount
        val reachedSinks = configuredStats.reachedLogicalSinkCount

        val cfgNodes = analysis.controlFlowGraph.nodes
        val totalNodes = cfgNodes.size
        val compilerGeneratedNodes = cfgNodes.count { it.isCompilerGenerated }
        // Nodes the compiler did not generate but that have no source file count as having
        // stripped debug info.
        val strippedDebugNodes = cfgNodes.count { !it.isCompilerGenerated && it.sourceFile.isEmpty() }

        val sinkAsil = run.sinkASIL.orEmpty().trim()
        val analysisKindText = run.analysisKind.orEmpty().trim()
        val structuralProblems = mutableListOf<PostconditionViolated>()
        val passLabel = "analysisKind='$analysisKindText' sinkASIL='$sinkAsil'"
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "${analysisFile.name} → $reachedSinks/$totalSinks configured logical sink(s) reached (" +
                "${configuredStats.reachedPhysicalSinkCount}/${configuredStats.configuredPhysicalSinkCount} " +
                "physical call site(s); sinkASIL=$sinkAsil), $unconfiguredLeaks unconfigured leak(s) | ICFG: " +
                "$totalNodes nodes, $compilerGeneratedNodes compiler-generated, " +
                "$strippedDebugNodes with stripped debug info",
        )

        val cfgIdSet = cfgNodes.mapTo(HashSet()) { it.id }
        val schemaVersion = analysis.schemaVersion
        // Schema 6+ states DAG emission in its configuration; older schemas infer it from any non-empty DAG.
        val dagEmitted = if (schemaVersion >= 6) {
            analysis.codeAnalysisConfiguration.emitDataFlowGraph == true
        } else {
            configuredSinks.any { it.dataFlowDAG.segments.isNotEmpty() }
        }

        // Only configured sinks that leaked are checked; the label falls back to the sink id when
        // the callee symbol is empty.
        configuredSinks.filter { it.leaked }.forEach { sink ->
            val sym = sink.calleeSymbol.ifEmpty { sink.id }
            // Retained evidence is counted per schema: 6 by DAG components, 7 by evidence
            // component indices, others by DAG segments.
            val retainedEvidenceCount = when (schemaVersion) {
                6 -> sink.dataFlowDAG.components.size
                7 -> sink.evidenceComponentIndices.size
                else -> sink.dataFlowDAG.segments.size
            }
            // A2 applies only when the DAG was emitted; otherwise an empty DAG is expected.
            if (dagEmitted && retainedEvidenceCount == 0) {
                structuralProblems += PostconditionViolated(
                    "A2: sink '$sym' is leaked but its dataFlow DAG is empty (leak reported with no path evidence).",
                    ProblemSeverity.CRITICAL,
                    "analysisFile=${analysisFile.absolutePath}",
                )
            }
            val sinkId = sink.id
            // An empty ICFG disables both node-membership checks.
            if (cfgIdSet.isNotEmpty() && sinkId.isNotEmpty() && sinkId !in cfgIdSet) {
                structuralProblems += PostconditionViolated(
                    "A4: sink '$sym' leaked at instruction '$sinkId' which is absent from the ICFG.",
                    ProblemSeverity.CRITICAL,
                    "analysisFile=${analysisFile.absolutePath}",
                )
            }
            if (cfgIdSet.isNotEmpty()) {
                // The instruction ids carried as evidence live in a different place for each schema version.
                val evidenceInstructionIds = when (schemaVersion) {
                    7 -> analysis.materializedDataFlowDAG(sink).states.asSequence().map { state -> state.instructionId }
                    6 -> sink.dataFlowDAG.states.asSequence().map { state -> state.instructionId }
                    else -> sink.dataFlowDAG.segments.asSequence().flatMap { segment -> segment.instructionIds.asSequence() }
                }
                // Each phantom id is reported once, in first-seen order.
                val phantom = evidenceInstructionIds.filter { it !in cfgIdSet }.distinct().toList()
                if (phantom.isNotEmpty()) {
                    structuralProblems += PostconditionViolated(
                        "A5: sink '$sym' dataFlow DAG references instruction id(s) absent from the ICFG: $phantom.",
                        ProblemSeverity.CRITICAL,
                        "analysisFile=${analysisFile.absolutePath}",
                    )
                }
            }
        }
        // With no problems nothing happens; otherwise every message is prefixed with the analysis
        // kind and sink ASIL.
        reportAnalyzerStructuralProblems(problemReporter, passLabel, structuralProblems)
    }

    /**
     * Lists .dot files under root sorted by path, with total bytes and up to 30 names; atLifecycle
     * chooses lifecycle or info level.
     */
    private fun logDotArtifacts(scope: String, root: File, atLifecycle: Boolean) {
        if (!root.exists()) {
            logByLevel(atLifecycle, "{}: artifact root missing: {}", scope, root.absolutePath)
            return
        }
        val dots = root.walkTopDown()
            .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
            .sortedBy { it.path }
            .toList()
        if (dots.isEmpty()) {
            logByLevel(atLifecycle, "{}: dot artifacts: <none> under {}", scope, root.absolutePath)
            return
        }
        val totalBytes = dots.sumOf { it.length() }
        logByLevel(atLifecycle, "{}: dot artifacts count={} totalBytes={} under {}", scope, dots.size, totalBytes, root.absolutePath)
        val preview = dots.take(30)
        logByLevel(
            atLifecycle,
            "{}: dot files: {}",
            scope,
            preview.joinToString(", ") { f -> "${f.relativeTo(root).invariantSeparatorsPath} (${f.length()} B)" },
        )
        if (dots.size > preview.size) {
            logByLevel(atLifecycle, "{}: dot list truncated ({} more)", scope, dots.size - preview.size)
        }
    }

    private fun logByLevel(atLifecycle: Boolean, message: String, vararg args: Any?) {
        if (atLifecycle) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, message, *args)
        } else {
            stigReporter.info(StigLogEvent.DETAIL, message, *args)
        }
    }

    private fun formatSeconds(seconds: Double): String = "%.3f".format(Locale.ROOT, seconds)



    /**
     * One transform rule or legacy symbol that keeps the analysis provisional; its fields feed the
     * problem evidence and provisional_analysis.json.
     */
    data class ProvisionalAnalysisBoundary(
        val identity: String,
        val kind: String,
        val symbol: String,
        val mangledSymbol: String? = null,
        val reason: String? = null,
        val exactMatchedSymbols: List<String> = emptyList(),
        val ownerCompilationUnits: List<String> = emptyList(),
        val ownerSourceLocations: List<String> = emptyList(),
        val reviewStatus: BitcodeTransformReviewStatus,
        val severity: ProblemSeverity = ProblemSeverity.HIGH,
        val problems: List<String>,
        val p5Evidence: List<String> = emptyList()
    )

    private data class ProvisionalAnalysisReport(
        val evidenceMode: AnalysisEvidenceMode,
        val evidenceEligible: Boolean,
        val evidenceIneligibilityReason: String?,
        val provisionalBoundaries: List<ProvisionalAnalysisBoundary>,
        val unresolvedApplicationSymbols: List<UnresolvedApplicationSymbol> = emptyList()
    )

    /**
     * Counts plus positive module sizes, keyed by module path as written in the plan.
     */
    private data class RunInputSnapshot(
        val compilationUnitsCount: Int,
        val moduleCount: Int,
        val moduleSizes: Map<String, Long> = emptyMap()
    )

    /**
     * A command plus its systemd scope name, which is null when the command was not wrapped.
     */
    private data class ScopedCommand(
        val command: List<String>,
        val scopeName: String?
    )

}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun parseNativeAnalyzerEvent(line: String): NativeAnalyzerEvent? {
    // Accepts only lines of exactly five ' | ' parts: STIG, P6, analyzer-run, an event type and
    // the payload; limit=5 keeps any further separators inside the payload.
    val parts = line.split(" | ", limit = 5)
    if (parts.size != 5 || parts[0] != "STIG" || parts[1] != "P6" || parts[2] != "analyzer-run") return null
    val type = runCatching { StigLogEvent.valueOf(parts[3]) }.getOrNull() ?: return null
    // Only START, PROGRESS and SUMMARY events count as analyzer progress.
    if (type !in setOf(StigLogEvent.START, StigLogEvent.PROGRESS, StigLogEvent.SUMMARY)) return null

    val fields = linkedMapOf<String, String>()
    val payload = parts[4].trim()
    if (payload.isNotEmpty()) {
        // Payload tokens split on single spaces must each be key=value with a non-empty key and
        // value, and one bad token rejects the line; a=1 b=2 gives {a=1, b=2}, while a=1 b= or a
        // double space gives null.
        payload.split(' ').forEach { token ->
            val separator = token.indexOf('=')
            if (separator <= 0 || separator == token.lastIndex) return null
            fields[token.substring(0, separator)] = token.substring(separator + 1)
        }
    }
    return NativeAnalyzerEvent(type = type, fields = fields)
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun isLiveAnalyzerProgressLine(line: String): Boolean =
    parseNativeAnalyzerEvent(line) != null

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/** Fails the task when any planned analyzer run failed. */
internal fun requireSuccessfulAnalyzerRuns(
    taskName: String,
    plannedRuns: Int,
    successfulRuns: Int,
    failedRunDetails: List<String>,
) {
    // Failure is decided by the detail list, not by the counts; 2 failures out of 5 planned runs
    // yield one GradleException listing both details.
    if (failedRunDetails.isEmpty()) return
    throw GradleException(
        "$taskName: ${failedRunDetails.size} of $plannedRuns analyzer run(s) failed; refusing to accept incomplete analysis evidence. " +
            "Successful runs=$successfulRuns. " +
            "Failures: ${failedRunDetails.joinToString(" | ")}",
    )
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun analyzerOutputsMayBePublished(executionFailure: Throwable?): Boolean = executionFailure == null

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun reportAnalyzerStructuralProblems(
    problemReporter: GradleStigProblemReporter,
    passLabel: String,
    structuralProblems: List<StigProblem>,
) {
    // Fails all problems in one call, keeping severity, details and cause, with the pass label
    // prepended to each message.
    if (structuralProblems.isEmpty()) return
    problemReporter.failAll(
        structuralProblems.map { problem ->
            PostconditionViolated(
                message = "$passLabel: ${problem.message}",
                severity = problem.severity,
                details = problem.details,
                cause = problem.cause,
            )
        },
    )
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun requireTypedAnalyzerEvidence(
    analysisFile: File,
    problemReporter: StigProblemReporter,
): AnalysisResult =
    try {
        // Any exception from parsing or validation becomes a CRITICAL postcondition failure
        // carrying the cause; fail does not return, which lets it stand in for the result.
        AnalysisResultJson.parseAndValidate(analysisFile)
    } catch (failure: Exception) {
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer output failed typed semantic validation.",
                severity = ProblemSeverity.CRITICAL,
                details = "analysisFile=${analysisFile.absolutePath}; ${failure.message ?: failure.javaClass.name}",
                cause = failure,
            ),
        )
    }

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun requireMaxSinksPerSolverArgument(
    args: List<String>,
    expected: Int?,
    runIdentity: String,
) {
    // At most one --max-sinks-per-solver argument, in the = form, holding a positive integer;
    // absence means all and matches only a null expectation.
    val option = "--max-sinks-per-solver"
    val configuredArguments = args.filter { it == option || it.startsWith("$option=") }
    if (configuredArguments.size > 1) {
        throw GradleException("Analyzer run plan has duplicate $option arguments for $runIdentity: $configuredArguments")
    }
    val actual =
        configuredArguments.singleOrNull()?.let { arg ->
            if (!arg.startsWith("$option=")) {
                throw GradleException("Analyzer run plan must serialize $option as $option=<positive integer> for $runIdentity")
            }
            // --max-sinks-per-solver=8 gives 8, while =0 or =x throw.
            arg.substringAfter('=').toIntOrNull()?.takeIf { it > 0 }
                ?: throw GradleException("Analyzer run plan has an invalid $option value for $runIdentity: '$arg'")
        }
    // A mismatch in either direction fails, 8 against null as well as null against 8.
    if (actual != expected) {
        throw GradleException(
            "Analyzer run-plan sink-capacity provenance mismatch for $runIdentity: " +
                "argument=${actual?.toString() ?: "all"}, " +
                "analyzerExecution.maxSinksPerSolver=${expected?.toString() ?: "all"}",
        )
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun systemdScopeUnitName(scopeName: String): String =
    if (scopeName.endsWith(".scope")) scopeName else "$scopeName.scope"

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun parseSystemdScopeDiagnostics(
    unitName: String,
    output: String,
): SystemdScopeDiagnostics? {
    // Parses systemctl show key=value lines; lines without = or with an empty key are skipped, and
    // no properties at all yields null.
    val properties =
        output
            .lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                if (separator <= 0) null else line.substring(0, separator) to line.substring(separator + 1).trim()
            }.toMap()
    if (properties.isEmpty()) return null
    // Non-numeric values such as infinity become null.
    fun bytes(property: String): Long? = properties[property]?.toLongOrNull()
    return SystemdScopeDiagnostics(
        scopeName = unitName,
        result = properties["Result"],
        memoryCurrentBytes = bytes("MemoryCurrent"),
        memoryPeakBytes = bytes("MemoryPeak"),
        memorySwapCurrentBytes = bytes("MemorySwapCurrent"),
        memorySwapPeakBytes = bytes("MemorySwapPeak"),
        memoryMax = properties["MemoryMax"],
        effectiveMemoryMax = properties["EffectiveMemoryMax"],
        memorySwapMax = properties["MemorySwapMax"],
    )
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun parseKernelOomEvidence(
    scopeName: String,
    output: String,
): KernelOomEvidence? {
    // Uses the last line mentioning both the scope and oom-kill:, so the most recent kill wins.
    val line =
        output.lineSequence()
            .filter { it.contains(scopeName) && it.contains("oom-kill:") }
            .lastOrNull()
            ?.trim()
            ?: return null
    // Captures the value after constraint= up to a comma or whitespace.
    val constraint = Regex("""\bconstraint=([^,\s]+)""").find(line)?.groupValues?.getOrNull(1)
    // Global markers are checked before cgroup ones; a line with neither is UNCLASSIFIED.
    val kind =
        when {
            "global_oom" in line || constraint == "CONSTRAINT_NONE" -> KernelOomKind.GLOBAL
            constraint == "CONSTRAINT_MEMCG" || "oom_memcg=" in line -> KernelOomKind.CGROUP
            else -> KernelOomKind.UNCLASSIFIED
        }
    return KernelOomEvidence(kind, constraint, line)
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun analyzerTerminationReason(
    exitCode: Int,
    systemdResult: String?,
    kernelOomKind: KernelOomKind?,
): String =
    when {
        // Order matters: success and exit 124 are settled before any OOM evidence, journal
        // evidence beats systemd's result, and a bare 137 is named SIGKILL only when nothing else
        // explains it.
        exitCode == 0 -> "success"
        exitCode == 124 -> "timeout"
        kernelOomKind == KernelOomKind.GLOBAL -> "linux-global-oom"
        kernelOomKind == KernelOomKind.CGROUP -> "linux-cgroup-oom"
        systemdResult == "oom-kill" -> "linux-oom-kill"
        kernelOomKind != null -> "linux-oom-kill"
        exitCode == 137 -> "sigkill-unclassified"
        else -> "exit-code"
    }

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun maximumReportedAnalyzerPeakRssMiB(lines: Sequence<String>): Long? {
    // Reads both checkpoint forms and returns the maximum; lines with peakRssMiB=512 and
    // peakRss=900 MiB give 900, and no match gives null.
    val patterns =
        listOf(
            Regex("""\bpeakRssMiB=(\d+)\b"""),
            Regex("""\bpeakRss=(\d+)\s+MiB\b"""),
        )
    return lines.flatMap { line ->
        patterns.asSequence().flatMap { regex -> regex.findAll(line) }
    }
        .mapNotNull { it.groupValues.getOrNull(1)?.toLongOrNull() }
        .maxOrNull()
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/**
 * Wraps [command] in a transient user systemd scope with memory accounting
 * and a `MemoryMax` limit of [memoryMax].
 */
internal fun systemdScopeCommand(
    systemdRun: String,
    scopeName: String,
    memoryMax: String,
    command: List<String>,
): List<String> =
    listOf(
        systemdRun,
        "--user",
        "--scope",
        "--unit=$scopeName",
        "--property=MemoryAccounting=yes",
        "--property=MemoryMax=$memoryMax",
        "--",
    ) + command

/**
 * The statistics a finished run records: the analyzed module, read from the command's `--module=`, and the SHA-256 of
 * P5's analyzer input it was cut from (the module itself without one), which stigCollectAnalysisStatistics compares
 * with P5's current module.
 */
internal fun StigAnalysisP6RunAnalyzerTask.analyzerRuntimeStatistics(command: List<String>): Map<String, Any> {
    // Uses the last --module= argument; no module, or one that is not a regular file, yields an
    // empty map.
    val module = command.lastOrNull { it.startsWith("--module=") }?.removePrefix("--module=")?.let(::File)
    if (module == null || !module.isFile) return emptyMap()
    // Hashes moduleBcFile when it is a regular file, otherwise the module itself.
    return mapOf("module" to module.absolutePath, "moduleSha256" to sha256(moduleBcFile.orNull?.asFile?.takeIf(File::isFile) ?: module))
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun validateP6ExecutionTaskConfiguration(
    maxParallelAnalyzerExecutions: Int,
    retryOnTimeout: Boolean,
    valueSources: Map<String, String>,
    maxParallelAnalyzerExecutionsSetBy: String = valueSources["maxParallelAnalyzerExecutions"].orEmpty(),
    maxSinksPerSolver: Int? = null,
    maxSinksPerSolverSetBy: String = valueSources["maxSinksPerSolver"].orEmpty(),
    maxAllowedRamAndSwapMiBSetBy: String = valueSources["maxAllowedRamAndSwapMiB"].orEmpty(),
) {
    // Settings come first, then provenance: every value must be a known DslValueSource name, keys
    // must equal EXECUTION_DSL_VALUE_SOURCE_KEYS exactly, and each SetBy string must match its
    // entry.
    require(maxParallelAnalyzerExecutions >= 1) {
        "analyzerExecution.maxParallelAnalyzerExecutions must be at least 1, got $maxParallelAnalyzerExecutions"
    }
    require(!retryOnTimeout) {
        "analyzerExecution.retryOnTimeout=true is not supported by the current P6 runner; " +
            "automatic retry would need a distinct systemd scope and durable attempt log."
    }
    require(maxSinksPerSolver == null || maxSinksPerSolver > 0) {
        "analyzerExecution.maxSinksPerSolver must be positive or null, got $maxSinksPerSolver"
    }
    val sources = valueSources.values.toSet()
    val knownSources = DslValueSource.entries.map { it.name }.toSet()
    val unknownSources = sources - knownSources
    require(unknownSources.isEmpty()) {
        "Unknown P6 DSL value source(s): ${unknownSources.sorted()}"
    }
    val missingSources = EXECUTION_DSL_VALUE_SOURCE_KEYS - valueSources.keys
    require(missingSources.isEmpty()) {
        "Missing P6 DSL provenance for: ${missingSources.sorted()}"
    }
    val unexpectedSources = valueSources.keys - EXECUTION_DSL_VALUE_SOURCE_KEYS
    require(unexpectedSources.isEmpty()) {
        "Unexpected P6 DSL provenance for: ${unexpectedSources.sorted()}"
    }
    // The SetBy parameters default to the same map entries, so callers that omit them pass these
    // comparisons by construction.
    require(maxParallelAnalyzerExecutionsSetBy == valueSources["maxParallelAnalyzerExecutions"].orEmpty()) {
        "maxParallelAnalyzerExecutions provenance mismatch: " +
            "separately logged=$maxParallelAnalyzerExecutionsSetBy, valueSources=${valueSources["maxParallelAnalyzerExecutions"]}"
    }
    require(maxAllowedRamAndSwapMiBSetBy == valueSources.getValue("maxAllowedRamAndSwapMiB")) {
        "P6 memory provenance mismatch: " +
            "maxAllowedRamAndSwapMiBSetBy=$maxAllowedRamAndSwapMiBSetBy, " +
            "executionValueSources.maxAllowedRamAndSwapMiB=${valueSources.getValue("maxAllowedRamAndSwapMiB")}"
    }
    require(maxSinksPerSolverSetBy == valueSources.getValue("maxSinksPerSolver")) {
        "P6 sink-capacity provenance mismatch: " +
            "maxSinksPerSolverSetBy=$maxSinksPerSolverSetBy, " +
            "executionValueSources.maxSinksPerSolver=${valueSources.getValue("maxSinksPerSolver")}"
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun summarizeAnalyzerSinks(sinks: JsonNode): AnalyzerSinkSummary {
    // A missing isConfigured counts as configured, and a missing leaked as not leaked.
    require(sinks.isArray) { "Analyzer sinks must be a JSON array" }
    val configuredPhysicalSinks = sinks.filter { it.path("isConfigured").asBoolean(true) }
    // Several physical sink rows can share one logical sink symbol.
    val logicalSinks = configuredPhysicalSinks.groupBy { it.path("calleeSymbol").asText().ifEmpty { it.path("id").asText() } }
    // A logical sink is reached when any of its physical rows leaked; rows send, send and recv
    // with one send leaked give 2 logical, 1 reached, 3 physical and 1 reached physical.
    val logicalLeaked = logicalSinks.values.count { sinksForSymbol -> sinksForSymbol.any { it.path("leaked").asBoolean(false) } }
    val configuredLeaked = configuredPhysicalSinks.count { it.path("leaked").asBoolean(false) }
    val unconfiguredLeaked = sinks.count { !it.path("isConfigured").asBoolean(true) && it.path("leaked").asBoolean(false) }
    return AnalyzerSinkSummary(
        configuredLogicalSinkCount = logicalSinks.size,
        reachedLogicalSinkCount = logicalLeaked,
        configuredPhysicalSinkCount = configuredPhysicalSinks.size,
        reachedPhysicalSinkCount = configuredLeaked,
        unconfiguredLeakCount = unconfiguredLeaked,
    )
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun summarizeAnalyzerSinks(sinks: List<Sink>): AnalyzerSinkSummary {
    // The same counts as the JsonNode variant, read from typed sinks.
    val configuredPhysicalSinks = sinks.filter { it.isConfigured }
    // Several physical sink rows can share one logical sink symbol.
    val logicalSinks = configuredPhysicalSinks.groupBy { sink -> sink.calleeSymbol.ifEmpty { sink.id } }
    return AnalyzerSinkSummary(
        configuredLogicalSinkCount = logicalSinks.size,
        reachedLogicalSinkCount = logicalSinks.values.count { sinksForSymbol -> sinksForSymbol.any { it.leaked } },
        configuredPhysicalSinkCount = configuredPhysicalSinks.size,
        reachedPhysicalSinkCount = configuredPhysicalSinks.count { it.leaked },
        unconfiguredLeakCount = sinks.count { !it.isConfigured && it.leaked },
    )
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private const val BYTES_PER_MIB_AS_DOUBLE = 1024.0 * 1024.0

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/**
 * Heuristic runtime estimate: seconds per source and MiB of module, times the
 * source count and module size. null if no estimate can be made.
 */
internal fun estimateAnalyzerRun(
    sourceCount: Int,
    sinkCount: Int,
    moduleSizeBytes: Long?,
    secondsPerSourceMiB: Double,
): AnalyzerRunEstimate? {
    // No estimate without sources, sinks and a positive module size.
    if (sourceCount <= 0 || sinkCount <= 0 || moduleSizeBytes == null || moduleSizeBytes <= 0L) {
        return null
    }
    if (secondsPerSourceMiB.isFinite() && secondsPerSourceMiB > 0.0) {
        val moduleSizeMiB = moduleSizeBytes.toDouble() / BYTES_PER_MIB_AS_DOUBLE
        // Rate times sources times MiB: 1.1 × 4 × 10 = 44 seconds; the sink count only gates the
        // estimate.
        val estimatedSeconds = secondsPerSourceMiB * sourceCount.toDouble() * moduleSizeMiB
        if (estimatedSeconds.isFinite() && estimatedSeconds > 0.0) {
            return AnalyzerRunEstimate(
                sourceCount = sourceCount,
                sinkCount = sinkCount,
                moduleSizeBytes = moduleSizeBytes,
                moduleSizeMiB = moduleSizeMiB,
                secondsPerSourceMiB = secondsPerSourceMiB,
                estimatedSeconds = estimatedSeconds,
            )
        }
        // `null` tells the caller that the estimate is invalid, not "zero seconds remaining".
        return null
    }
    // `null` tells the caller that the estimate is invalid, not "zero seconds remaining".
    return null
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun analyzerEtaVariancePercent(
    estimatedSeconds: Double,
    actualSeconds: Double,
): Int? {
    if (estimatedSeconds.isFinite() && estimatedSeconds > 0.0 && actualSeconds.isFinite() && actualSeconds >= 0.0) {
        // Relative error in percent: 44 seconds estimated and 55 actual give +25.
        val variance = ((actualSeconds - estimatedSeconds) / estimatedSeconds) * 100.0
        if (variance.isFinite()) {
            // Clamped at -99 below and at Int.MAX_VALUE above; 0 actual seconds give -99 rather
            // than -100.
            return variance.coerceAtLeast(-99.0).roundToLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            return null
        }
    }
    return null
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun analyzerRunEstimateSummary(estimate: AnalyzerRunEstimate): String =
    String.format(
        Locale.ROOT,
        "sources=%d sinks=%d module=%.1f MiB ETA=%s",
        estimate.sourceCount,
        estimate.sinkCount,
        estimate.moduleSizeMiB,
        formatStigDurationSeconds(estimate.estimatedSeconds),
    )

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
internal fun validateAnalyzerProvenance(
    tree: JsonNode,
    analysisFile: File,
    analyzerIdentity: StigCodeAnalyzerIdentity,
    expectedStigVersion: String,
    problemReporter: StigProblemReporter,
) {
    // Missing fields read as empty strings, so they mismatch any non-empty expectation.
    val configuration = tree.path("codeAnalysisConfiguration")
    val reportedStigVersion = configuration.path("stigVersion").asText("")
    val reportedAnalyzerVersion = configuration.path("analyzerSourceSha").asText("")
    val reportedPhasarVersion = configuration.path("phasarVersion").asText("")
    val mismatches =
        buildList {
            if (reportedStigVersion != expectedStigVersion) add("stigVersion='$reportedStigVersion' expected '$expectedStigVersion'")
            if (reportedAnalyzerVersion != analyzerIdentity.version) {
                add("analyzerSourceSha='$reportedAnalyzerVersion' expected '${analyzerIdentity.version}'")
            }
            if (reportedPhasarVersion != analyzerIdentity.phasarVersion) {
                add("phasarVersion='$reportedPhasarVersion' expected '${analyzerIdentity.phasarVersion}'")
            }
        }
    // All mismatches are reported together in one CRITICAL failure.
    if (mismatches.isNotEmpty()) {
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer output does not identify the analyzer binary that produced it.",
                severity = ProblemSeverity.CRITICAL,
                details = "analysisFile=${analysisFile.absolutePath}; ${mismatches.joinToString("; ")}",
            ),
        )
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/**
 * Rejects a serialized sink capacity that is missing, invalid or disagrees with [expected];
 * outputs with a schema version below 6 are only rejected when a capacity is expected.
 */
internal fun validateAnalyzerSinkCapacity(
    tree: JsonNode,
    analysisFile: File,
    expected: Int?,
    problemReporter: StigProblemReporter,
) {
    // A missing schemaVersion counts as 5.
    val schemaVersion = tree.path("schemaVersion").asInt(5)
    if (schemaVersion < 6) {
        if (expected != null) {
            problemReporter.fail(
                PostconditionViolated(
                    message = "Analyzer output cannot prove the configured sink capacity.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "analysisFile=${analysisFile.absolutePath}; schemaVersion=$schemaVersion; maxSinksPerSolver=$expected",
                ),
            )
        }
        return
    }

    val configuration = tree.path("codeAnalysisConfiguration")
    // get returns null for an absent field but a NullNode for JSON null, which is read below as no
    // cap.
    val field = configuration.get("maxSinksPerSolver")
    if (field == null) {
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer output omits the configured sink capacity.",
                severity = ProblemSeverity.CRITICAL,
                details = "analysisFile=${analysisFile.absolutePath}; schemaVersion=$schemaVersion; field=codeAnalysisConfiguration.maxSinksPerSolver",
            ),
        )
    }
    val actual =
        if (field.isNull) {
            null
        } else if (field.isIntegralNumber && field.canConvertToInt() && field.intValue() > 0) {
            field.intValue()
        } else {
            problemReporter.fail(
                PostconditionViolated(
                    message = "Analyzer output contains an invalid sink capacity.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "analysisFile=${analysisFile.absolutePath}; codeAnalysisConfiguration.maxSinksPerSolver=$field; expected null or a positive integer",
                ),
            )
        }
    // Compares with the task's cap, both null meaning all.
    if (actual != expected) {
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer output sink capacity disagrees with the resolved execution DSL.",
                severity = ProblemSeverity.CRITICAL,
                details =
                    "analysisFile=${analysisFile.absolutePath}; " +
                        "serialized=${actual?.toString() ?: "all"}; " +
                        "analyzerExecution.maxSinksPerSolver=${expected?.toString() ?: "all"}",
            ),
        )
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/**
 * Fails when the run plan, the serialized analysis configuration and the endpoint
 * sidecar disagree on endpoint symbols, ASIL values, analysis kind or config path.
 */
internal fun validateAnalyzerRunEndpointAgreement(
    run: StigAnalyzerRunPlanEntry,
    tree: JsonNode,
    analysisFile: File,
    problemReporter: StigProblemReporter,
) {
    // Collects every disagreement into one list and fails once at the end with all of them.
    val mismatches = mutableListOf<String>()
    val runSources = run.sources ?: emptyList()
    val runSinks = run.sinks ?: emptyList()
    // A missing list is a mismatch of its own and is then compared as empty.
    if (run.sources == null) mismatches += "run plan omits sources[]"
    if (run.sinks == null) mismatches += "run plan omits sinks[]"
    val expectedSourceSymbols = endpointSymbols(mismatches, "run-plan sources[]", runSources)
    val expectedSinkSymbols = endpointSymbols(mismatches, "run-plan sinks[]", runSinks)

    val serializedSourceSymbols = serializedSymbols(tree, mismatches, "configuredSources")
    val serializedSinkSymbols = serializedSymbols(tree, mismatches, "configuredSinks")
    if (serializedSourceSymbols != expectedSourceSymbols) {
        mismatches += "configuredSources=$serializedSourceSymbols expected run-plan sources=$expectedSourceSymbols"
    }
    if (serializedSinkSymbols != expectedSinkSymbols) {
        mismatches += "configuredSinks=$serializedSinkSymbols expected run-plan sinks=$expectedSinkSymbols"
    }
    val expectedAnalysisKind = run.analysisKind.orEmpty().trim()
    val serializedAnalysisKind =
        tree.path("codeAnalysisConfiguration").path("analysisKind").asText("").trim()
    // A blank run-plan analysis kind is always a mismatch.
    if (expectedAnalysisKind.isBlank() || serializedAnalysisKind != expectedAnalysisKind) {
        mismatches += "analysisKind='$serializedAnalysisKind' expected run-plan analysisKind='$expectedAnalysisKind'"
    }

    val endpointSourceAsils =
        canonicalAsils(
            mismatches,
            "run-plan sources[].asil",
            runSources.map { it.asil },
        )
    // The run plan's sourceASILs, parsed, deduplicated and sorted, must equal the set derived from
    // its sources.
    val runPlanSourceAsils = canonicalAsils(mismatches, "run-plan sourceASILs", run.sourceASILs ?: emptyList())
    if (run.sourceASILs == null) mismatches += "run plan omits sourceASILs"
    if (runPlanSourceAsils != endpointSourceAsils) {
        mismatches += "sourceASILs=$runPlanSourceAsils expected from run-plan sources=$endpointSourceAsils"
    }

    val configPath = run.config.orEmpty().trim()
    val serializedConfigPath =
        tree.path("codeAnalysisConfiguration").path("configPath").asText("").trim()
    if (configPath.isBlank()) {
        mismatches += "run plan omits config"
    } else {
        val expectedPath = File(configPath).toPath().toAbsolutePath().normalize()
        val actualPath = File(serializedConfigPath).toPath().toAbsolutePath().normalize()
        if (serializedConfigPath.isBlank() || actualPath != expectedPath) {
            mismatches += "configPath='$serializedConfigPath' expected '$expectedPath'"
        }

        val configFile = expectedPath.toFile()
        // The sidecar sits next to the config: run-a.ini pairs with run-a.endpoints.json.
        val sidecar =
            File(configFile.parentFile, "${configFile.nameWithoutExtension}.endpoints.json")
        val sidecarTree: JsonNode? =
            if (!sidecar.isFile) {
                mismatches += "endpoint sidecar is missing: ${sidecar.absolutePath}"
                null
            } else {
                runCatching { jacksonObjectMapper().readTree(sidecar) }
                    .onFailure {
                        mismatches += "endpoint sidecar is not parseable: ${sidecar.absolutePath}: ${it.message}"
                    }
                    .getOrNull()
            }
        // Sidecar comparison uses sorted name and ASIL pairs, so duplicate endpoints count.
        val expectedSidecarSources =
            endpointIdentities(mismatches, "run-plan sources[]", runSources)
        val expectedSidecarSinks =
            endpointIdentities(mismatches, "run-plan sinks[]", runSinks)
        val actualSidecarSources = sidecarIdentities(sidecarTree, mismatches, "sources")
        val actualSidecarSinks = sidecarIdentities(sidecarTree, mismatches, "sinks")
        if (actualSidecarSources != expectedSidecarSources) {
            mismatches += "endpoint sidecar sources=$actualSidecarSources expected=$expectedSidecarSources"
        }
        if (actualSidecarSinks != expectedSidecarSinks) {
            mismatches += "endpoint sidecar sinks=$actualSidecarSinks expected=$expectedSidecarSinks"
        }
    }

    if (mismatches.isNotEmpty()) {
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer endpoint provenance disagrees across generated artifacts.",
                severity = ProblemSeverity.CRITICAL,
                details = "analysisFile=${analysisFile.absolutePath}; ${mismatches.joinToString("; ")}",
            ),
        )
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/** Rewrites each validated analyzer output root into the staging directory. */
internal fun remapAnalyzerRunPlanOutputs(
    runs: List<StigAnalyzerRunPlanEntry>,
    publishedRoot: File,
    stagingRoot: File,
): List<StigAnalyzerRunPlanEntry> {
    // Both roots are absolute and normalized, so .. segments cannot slip past the published-root
    // check.
    val normalizedPublishedRoot = publishedRoot.toPath().toAbsolutePath().normalize()
    val normalizedStagingRoot = stagingRoot.toPath().toAbsolutePath().normalize()

    fun remap(
        path: String,
        description: String,
    ): String {
        val normalizedPath = File(path).toPath().toAbsolutePath().normalize()
        if (!normalizedPath.startsWith(normalizedPublishedRoot)) {
            throw GradleException(
                "$description must be inside the declared P6 output directory " +
                    "'$normalizedPublishedRoot', got '$normalizedPath'",
            )
        }
        // With published root /out and staging /tmp/s, /out/taint/a.json becomes
        // /tmp/s/taint/a.json.
        return normalizedStagingRoot.resolve(normalizedPublishedRoot.relativize(normalizedPath)).toString()
    }

    return runs.map { run ->
        val outArgumentCount = run.args.count { it.startsWith("--out=") }
        if (outArgumentCount != 1) {
            throw GradleException(
                "Analyzer run-plan entry for view='${run.view}' must contain exactly one " +
                    "--out= argument, found $outArgumentCount",
            )
        }
        run.copy(
            outDir = remap(run.outDir, "Analyzer run-plan outDir for view='${run.view}'"),
            args =
                run.args.map { argument ->
                    if (!argument.startsWith("--out=")) {
                        argument
                    } else {
                        "--out=" +
                            remap(
                                argument.removePrefix("--out="),
                                "Analyzer run-plan --out for view='${run.view}'",
                            )
                    }
                },
        )
    }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
/**
 * Reads the bitcode transforms from [effectiveFile] when it exists, otherwise from
 * [configuredJson]; blank input yields the default configuration.
 */
internal fun readAnalysisBitcodeTransforms(
    effectiveFile: File?,
    configuredJson: String,
): BitcodeTransformsConfig {
    // Trimming comes before the blank check, so whitespace-only text also yields the default;
    // non-blank text must parse as BitcodeTransformsConfig or Jackson throws.
    val raw =
        if (effectiveFile != null && effectiveFile.isFile) {
            effectiveFile.readText().trim()
        } else {
            configuredJson.trim()
        }
    if (raw.isBlank()) {
        return BitcodeTransformsConfig()
    }
    return jacksonObjectMapper().readValue(raw, BitcodeTransformsConfig::class.java)
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private fun endpointSymbols(
    mismatches: MutableList<String>,
    label: String,
    endpoints: List<StigRunPlanEndpointSummary>,
): Set<String> {
    // Blank names are reported and dropped; the rest become a set.
    val names = endpoints.map { it.name.trim() }
    if (names.any { it.isBlank() }) mismatches += "$label contains a blank endpoint symbol"
    return names.filter { it.isNotBlank() }.toSet()
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private fun serializedSymbols(
    tree: JsonNode,
    mismatches: MutableList<String>,
    field: String,
): Set<String> {
    // Reads codeAnalysisConfiguration.<field>; a non-array is a mismatch and compares as empty.
    val node = tree.path("codeAnalysisConfiguration").path(field)
    if (!node.isArray) {
        mismatches += "analysis.json codeAnalysisConfiguration.$field is not an array"
        return emptySet()
    }
    val names = node.map { it.asText("").trim() }
    if (names.any { it.isBlank() }) mismatches += "analysis.json $field contains a blank symbol"
    // Duplicates are reported here because the set comparison would hide them.
    if (names.size != names.toSet().size) {
        mismatches += "analysis.json $field contains duplicate symbols: $names"
    }
    return names.filter { it.isNotBlank() }.toSet()
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private fun canonicalAsils(
    mismatches: MutableList<String>,
    label: String,
    rawValues: List<String?>,
): List<String> {
    // Unrecognized values are reported by their trimmed text; valid ones return as sorted distinct
    // names.
    val parsed =
        rawValues.map { raw ->
            val text = raw.orEmpty().trim()
            text to parseAsil(text)
        }
    val invalid = parsed.filter { it.second == null }.map { it.first }
    if (invalid.isNotEmpty()) mismatches += "$label contains unrecognized ASIL values: $invalid"
    return parsed.mapNotNull { it.second }.distinct().sorted().map { it.name }
}

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private fun endpointIdentities(
    mismatches: MutableList<String>,
    label: String,
    endpoints: List<StigRunPlanEndpointSummary>,
): List<AnalyzerEndpointAsilIdentity> =
    endpoints.mapNotNull { endpoint ->
        val name = endpoint.name.trim()
        // Endpoints without a name or a parsable ASIL are reported and left out of the comparison.
        val asil = parseAsil(endpoint.asil.orEmpty())
        if (name.isBlank() || asil == null) {
            mismatches += "$label contains an incomplete endpoint: $endpoint"
            null
        } else {
            AnalyzerEndpointAsilIdentity(name, asil.name)
        }
    }
        .sortedWith(compareBy<AnalyzerEndpointAsilIdentity> { it.name }.thenBy { it.asil })

// ---- top-level from StigAnalysisP6RunAnalyzerTask.11.kt ----
private fun sidecarIdentities(
    sidecarTree: JsonNode?,
    mismatches: MutableList<String>,
    group: String,
): List<AnalyzerEndpointAsilIdentity> {
    // A missing sidecar tree or group is reported and compares as empty.
    val entries = sidecarTree?.path(group)
    if (entries == null || !entries.isArray) {
        mismatches += "endpoint sidecar omits $group[]"
        return emptyList()
    }
    return entries.mapNotNull { endpoint ->
        val name = endpoint.path("name").asText("").trim()
        val asil = parseAsil(endpoint.path("asil").asText(""))
        if (name.isBlank() || asil == null) {
            mismatches += "endpoint sidecar $group[] contains an incomplete endpoint: $endpoint"
            null
        } else {
            AnalyzerEndpointAsilIdentity(name, asil.name)
        }
    }
        .sortedWith(compareBy<AnalyzerEndpointAsilIdentity> { it.name }.thenBy { it.asil })
}


/** The sink rows of an analysis: its configured logical sinks (one per symbol) and physical call sites, how many of each it reached, and its unconfigured leaks. */
internal data class AnalyzerSinkSummary(
    val configuredLogicalSinkCount: Int,
    val reachedLogicalSinkCount: Int,
    val configuredPhysicalSinkCount: Int,
    val reachedPhysicalSinkCount: Int,
    val unconfiguredLeakCount: Int,
)

/** A run's runtime estimate: its sources and sinks, its module size and the rate the estimate took. */
internal data class AnalyzerRunEstimate(
    val sourceCount: Int,
    val sinkCount: Int,
    val moduleSizeBytes: Long,
    val moduleSizeMiB: Double,
    val secondsPerSourceMiB: Double,
    val estimatedSeconds: Double,
)

/** A line of the analyzer's progress grammar, `STIG | P6 | analyzer-run | TYPE | k=v ...`. */
internal data class NativeAnalyzerEvent(val type: StigLogEvent, val fields: Map<String, String>)

/** The memory of an analyzer run's systemd scope, as `systemctl show` reports it. */
internal data class SystemdScopeDiagnostics(
    val scopeName: String,
    val result: String?,
    val memoryCurrentBytes: Long?,
    val memoryPeakBytes: Long?,
    val memorySwapCurrentBytes: Long?,
    val memorySwapPeakBytes: Long?,
    val memoryMax: String?,
    val effectiveMemoryMax: String?,
    val memorySwapMax: String?,
) {
    /** The effective memory limit in bytes; null when systemd reports none (`infinity`). */
    val effectiveMemoryMaxBytes: Long? get() = effectiveMemoryMax?.toLongOrNull()
}

/** Which OOM killer the kernel journal says ended a run. */
internal enum class KernelOomKind(val wireName: String) { GLOBAL("global"), CGROUP("cgroup"), UNCLASSIFIED("unclassified") }

/** The kernel journal's `oom-kill:` line of a run's scope, with its constraint. */
internal data class KernelOomEvidence(val kind: KernelOomKind, val constraint: String?, val journalLine: String)

/** A source or sink as the endpoint check compares it: its symbol and ASIL. */
internal data class AnalyzerEndpointAsilIdentity(val name: String, val asil: String)
