package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.analyzerInstallerEventSink
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.concurrent.TimeUnit
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Replays one archived analyzer run from an extracted `stigCheckAnalysis`
 * evidence bundle after verifying the archived manifest.
 *
 * Targeted fact diagnostics for selected functions should be preferred over
 * enabling the global PhASAR trace.
 */
@DisableCachingByDefault(because = "Diagnostic replay always executes and writes analyzer evidence outside the archive.")
public abstract class StigReplayArchivedAnalyzerRunTask : DefaultTask() {
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val evidenceDirectory: DirectoryProperty

    @get:Input
    public abstract val runStem: Property<String>

    @get:Input
    @get:Optional
    @get:Option(
        option = "module",
        description = "Exact Gradle module path to replay from a multi-module evidence collection.",
    )
    public abstract val modulePath: Property<String>

    @get:OutputDirectory
    public abstract val replayOutputDirectory: DirectoryProperty

    @get:Input
    @get:Option(
        option = "debug-facts-at-function",
        description = "Exact mangled LLVM function to inspect after the solve. Repeat for multiple functions; prefer this targeted diagnostic before --debug-trace.",
    )
    public abstract val debugFactsAtFunctions: ListProperty<String>

    @get:Input
    @get:Optional
    public abstract val debugFactFilter: Property<String>

    @get:Input
    public abstract val debugTrace: Property<Boolean>

    @get:Input
    public abstract val stigVersion: Property<String>

    @get:Input
    @get:Optional
    public abstract val expectedAnalyzerPhasarVersion: Property<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    public abstract val nativeSourceArtifact: RegularFileProperty

    @get:Internal
    public abstract val rootProjectDirectory: DirectoryProperty

    init {
        // Defaults to an empty list so get() succeeds when no --debug-facts-at-function option is
        // given.
        debugFactsAtFunctions.convention(emptyList())
        debugTrace.convention(false)
        // Forces the task to run every time, even with unchanged inputs, because a replay exists
        // to re-execute the analyzer and collect fresh logs.
        outputs.upToDateWhen { false }
    }

    @Option(
        option = "evidence-directory",
        description = "Absolute or root-project-relative directory containing an extracted stigCheckAnalysis ZIP.",
    )
    public fun optEvidenceDirectory(path: String) {
        evidenceDirectory.set(resolveOptionPath(path, "--evidence-directory"))
    }

    @Option(
        option = "run",
        description = "Exact archived runStem from selected_p6_modules.json, for example cascading-faults-A.",
    )
    public fun optRunStem(value: String) {
        runStem.set(nonBlankOption(value, "--run"))
    }

    @Option(
        option = "output-directory",
        description = "Fresh task-owned directory for replay JSON, logs, command, and concise sink summary.",
    )
    public fun optReplayOutputDirectory(path: String) {
        replayOutputDirectory.set(resolveOptionPath(path, "--output-directory"))
    }

    @Option(
        option = "debug-fact-filter",
        description = "Literal fact-label substring used with at least one --debug-facts-at-function option.",
    )
    public fun optDebugFactFilter(value: String) {
        debugFactFilter.set(nonBlankOption(value, "--debug-fact-filter"))
    }

    @Option(
        option = "debug-trace",
        description = "Enable the analyzer's high-volume PhASAR trace. Use only after targeted fact diagnostics.",
    )
    public fun enableDebugTrace() {
        debugTrace.set(true)
    }

    @TaskAction
    public fun replay() {
        // Canonicalizes the path so symlinks and ".." segments are resolved before the containment
        // checks in validateOutputLocation compare paths.
        val evidenceRoot = evidenceDirectory.get().asFile.canonicalFile
        if (!evidenceRoot.isDirectory) {
            throw GradleException(
                "Extracted analysis evidence directory is missing: ${evidenceRoot.absolutePath}",
            )
        }
        // Canonicalized for the same reason. This directory is later deleted recursively, so the
        // checks must see its real location.
        val outputRoot = replayOutputDirectory.get().asFile.canonicalFile
        validateOutputLocation(evidenceRoot, outputRoot)

        // Validated again here because runStem may be set directly on the property rather than
        // through --run.
        val selectedRunStem = nonBlankOption(runStem.get(), "--run")
        // Duplicate function names collapse so each is passed to the analyzer once.
        val targetedFunctions =
            debugFactsAtFunctions.get()
                .map { nonBlankOption(it, "--debug-facts-at-function") }
                .distinct()
        // The filter only narrows targeted function diagnostics, so on its own it has nothing to
        // apply to.
        if (debugFactFilter.isPresent && targetedFunctions.isEmpty()) {
            throw GradleException(
                "--debug-fact-filter requires at least one --debug-facts-at-function option.",
            )
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "verifying archived evidence at {} before analyzer execution",
            evidenceRoot.absolutePath,
        )
        val verified =
            verifyReplayEvidence(
                evidenceRoot = evidenceRoot,
                selectedRunStem = selectedRunStem,
                modulePath = modulePath.orNull,
                onManifestProgress = { verifiedFiles, totalFiles ->
                    stigReporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "manifest verification progress {}/{} files",
                        verifiedFiles,
                        totalFiles,
                    )
                },
            )
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "verified {} manifest payloads; exact P6 input module={} bytes sha256={}",
            verified.manifestFileCount,
            verified.module.length(),
            sha256(verified.module),
        )

        // Runs only after evidence verification and option checks succeed. A rejected replay
        // therefore leaves any previous output untouched.
        prepareOwnedOutputDirectory(outputRoot)
        val analysisFile = outputRoot.resolve("analysis-$selectedRunStem.json")
        val analyzerLog = outputRoot.resolve("$selectedRunStem.log")
        val (analyzerIdentity, analyzer) = resolveAnalyzer()
        val command =
            remapArchivedAnalyzerArguments(
                originalArguments = verified.run.args,
                analyzer = analyzer.absolutePath,
                module = verified.module,
                config = verified.config,
                output = analysisFile,
                capturedConfiguration = verified.capturedConfiguration,
                debugFactFunctions = targetedFunctions,
                debugFactFilter = debugFactFilter.orNull,
                debugTrace = debugTrace.get(),
            )
        val mapper = jacksonObjectMapper()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            outputRoot.resolve("replay_run.json"),
            linkedMapOf(
                "runStem" to selectedRunStem,
                "activity" to verified.activity,
                "gradleProjectPath" to verified.gradleProjectPath,
                "capturedSelectedModule" to
                    linkedMapOf(
                        "archivePath" to verified.capturedSelectedModuleArchivePath,
                        "path" to verified.capturedSelectedModule.absolutePath,
                        "bytes" to verified.capturedSelectedModule.length(),
                        "sha256" to sha256(verified.capturedSelectedModule),
                    ),
                "p5Module" to
                    linkedMapOf(
                        "path" to verified.module.absolutePath,
                        "bytes" to verified.module.length(),
                        "sha256" to sha256(verified.module),
                    ),
                "config" to verified.config.absolutePath,
                "capturedConfiguration" to verified.capturedConfiguration,
                "capturedRun" to verified.run,
                "analyzer" to analyzerIdentity.display,
                "command" to command,
            ),
        )
        // Each argument is shell-quoted so the script reproduces the exact argument list,
        // including paths with spaces.
        outputRoot.resolve("replay-command.sh").writeText(
            "#!/usr/bin/env sh\nset -eu\n" +
                command.joinToString(" ", transform = ::shellQuote) +
                "\n",
            Charsets.UTF_8,
        )
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "run={}", selectedRunStem)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "module={}", verified.module.absolutePath)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "config={}", verified.config.absolutePath)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "output={}", analysisFile.absolutePath)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "full analyzer log={}", analyzerLog.absolutePath)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "exact command={}",
            command.joinToString(" ", transform = ::shellQuote),
        )
        val exitCode = runAnalyzerWithVisibleLog(command, analyzerLog, selectedRunStem)
        if (exitCode != 0) {
            throw GradleException(
                "Archived analyzer replay '$selectedRunStem' failed with exit code $exitCode. " +
                    "Full log: ${analyzerLog.absolutePath}",
            )
        }
        // A zero-length file counts as missing, since a successful exit code alone does not prove
        // the analyzer wrote results.
        if (!analysisFile.isFile || analysisFile.length() == 0L) {
            throw GradleException("Analyzer replay produced no JSON output: ${analysisFile.absolutePath}")
        }

        // Compares the analysis configuration the replay reports with the archived one. A replay
        // that ran with different semantics fails instead of producing a misleading summary.
        val replayedConfiguration = readCapturedAnalyzerConfiguration(analysisFile)
        requireSameAnalysisSemantics(
            expected = verified.capturedConfiguration,
            actual = replayedConfiguration,
            sourceLabel = "replayed ${analysisFile.absolutePath}",
        )
        val summary =
            readConfiguredSinkSummary(
                analysisFile,
                configuredSinkSymbols = verified.run.sinks.orEmpty().map { it.name },
            )
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            outputRoot.resolve("sink_summary.json"),
            summary,
        )
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "concise configured-sink summary")
        summary.forEach { sink ->
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "  {}: leaked={} physicalRecords={}",
                sink.calleeSymbol,
                sink.leaked,
                sink.physicalRecords,
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "complete; full JSON={} log={} summary={}",
            analysisFile.absolutePath,
            analyzerLog.absolutePath,
            outputRoot.resolve("sink_summary.json").absolutePath,
        )
    }

    /**
     * Relative paths resolve against the root project directory, not the process working
     * directory, which may differ under the Gradle daemon.
     */
    private fun resolveOptionPath(
        raw: String,
        option: String,
    ): File {
        val value = nonBlankOption(raw, option)
        val candidate = File(value)
        return if (candidate.isAbsolute) {
            candidate
        } else {
            rootProjectDirectory.get().asFile.resolve(candidate)
        }
    }

    /**
     * Rejects outputs that would be dangerous to delete recursively: the filesystem root,
     * single-component paths such as "/tmp" (nameCount 1), the root project directory, and the
     * user home.
     */
    private fun validateOutputLocation(
        evidenceRoot: File,
        outputRoot: File,
    ) {
        val outputPath = outputRoot.toPath()
        val evidencePath = evidenceRoot.toPath()
        val projectPath = rootProjectDirectory.get().asFile.canonicalFile.toPath()
        val homePath = File(System.getProperty("user.home")).canonicalFile.toPath()
        if (outputPath.root == outputPath ||
            outputPath.nameCount < 2 ||
            outputPath == projectPath ||
            outputPath == homePath
        ) {
            throw GradleException("Refusing broad replay output directory: ${outputRoot.absolutePath}")
        }
        // Path.startsWith compares whole name components, so "/a/evidence2" does not match
        // "/a/evidence". Overlap in either direction is rejected, so wiping the output can never
        // remove verified evidence.
        if (outputPath.startsWith(evidencePath) || evidencePath.startsWith(outputPath)) {
            throw GradleException(
                "Replay output must be outside and must not contain the extracted evidence directory: " +
                    outputRoot.absolutePath,
            )
        }
    }

    /**
     * An empty directory is adopted as is. A non-empty one is replaced only when it holds the
     * marker file with the exact expected content (trimmed), so unrelated user data is never
     * deleted.
     */
    private fun prepareOwnedOutputDirectory(outputRoot: File) {
        val marker = outputRoot.resolve(REPLAY_OUTPUT_MARKER)
        if (outputRoot.exists()) {
            val existing = outputRoot.listFiles()
            if (!existing.isNullOrEmpty()) {
                val owned =
                    marker.readTextOrNull()?.trim() == REPLAY_OUTPUT_MARKER_CONTENT
                if (!owned) {
                    throw GradleException(
                        "Replay output directory is non-empty and is not owned by this task: " +
                            outputRoot.absolutePath,
                    )
                }
            }
            // The whole directory goes, marker included. The marker is written again below once
            // the directory exists.
            if (!outputRoot.deleteRecursively()) {
                throw GradleException("Cannot replace task-owned replay output: ${outputRoot.absolutePath}")
            }
        }
        // mkdirs returns false when the directory already exists, so failure is reported only if
        // no directory results.
        if (!outputRoot.mkdirs() && !outputRoot.isDirectory) {
            throw GradleException("Cannot create replay output directory: ${outputRoot.absolutePath}")
        }
        marker.writeText(REPLAY_OUTPUT_MARKER_CONTENT, Charsets.UTF_8)
    }

    /**
     * Uses a composite-built analyzer only when an expected PhASAR version is configured and that
     * build resolves. Otherwise it installs from nativeSourceArtifact, which must then be set or
     * get() throws.
     */
    private fun resolveAnalyzer(): Pair<StigCodeAnalyzerIdentity, File> {
        val version = stigVersion.get()
        val expectedPhasarVersion = expectedAnalyzerPhasarVersion.orNull
        if (expectedPhasarVersion != null) {
            StigCodeAnalyzerInstaller.resolveCompositeBuiltAnalyzer(version, expectedPhasarVersion)
                ?.let { path ->
                    return StigCodeAnalyzerInstaller.readIdentity(path) to path.toAbsolutePath().toFile()
                }
        }

        val execution =
            stigReporter.toolStart(
                "build-analyzer.sh",
                "action" to "resolve-analyzer",
            )
        val analyzer =
            try {
                StigCodeAnalyzerInstaller.installAndResolve(
                    version = version,
                    sink = analyzerInstallerEventSink(stigReporter),
                    sourceArtifact = nativeSourceArtifact.get().asFile.toPath(),
                ).also {
                    stigReporter.toolDone(execution, 0)
                }
            } catch (failure: Throwable) {
                stigReporter.toolDone(execution, -1, "result" to "failed")
                throw failure
            }
        return StigCodeAnalyzerInstaller.readIdentity(analyzer) to analyzer.toAbsolutePath().toFile()
    }

    private fun runAnalyzerWithVisibleLog(
        command: List<String>,
        logFile: File,
        selectedRunStem: String,
    ): Int {
        logFile.parentFile.mkdirs()
        val execution =
            stigReporter.toolStart(
                "stig-code-analyzer",
                "run" to selectedRunStem,
                "log" to logFile.absolutePath,
            )
        val process =
            try {
                // Merges stderr into stdout so the single reader below drains both streams.
                // Otherwise a full, unread stderr pipe could stall the analyzer.
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
            } catch (failure: Throwable) {
                stigReporter.toolDone(execution, -1, "result" to "launch-failed")
                throw failure
            }
        // Stops the analyzer if the build JVM exits while the replay is still running.
        val shutdownHook =
            Thread(
                {
                    if (process.isAlive) {
                        process.destroy()
                        // Gives the analyzer 2 seconds to exit after a normal termination request
                        // before killing it forcibly.
                        if (!process.waitFor(2, TimeUnit.SECONDS)) {
                            process.destroyForcibly()
                        }
                    }
                },
                "stig-evidence-replay-cleanup",
            )
        // The hook keeps the Process reference alive until it is removed in the finally block.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        return try {
            logFile.bufferedWriter(Charsets.UTF_8).use { log ->
                process.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .useLines { lines ->
                        lines.forEach { line ->
                            log.appendLine(line)
                            // Flushing per line keeps the on-disk log complete up to the last
                            // line, even if the build is killed mid-run.
                            log.flush()
                            stigReporter.lifecycle(
                                StigLogEvent.PROGRESS,
                                "[{}]: {}",
                                selectedRunStem,
                                line,
                            )
                        }
                    }
            }
            // Called only after stdout reaches end of stream, so the analyzer has closed its
            // output. The exit code is read after all log lines are written.
            process.waitFor().also { exitCode ->
                stigReporter.toolDone(
                    execution,
                    exitCode,
                    "run" to selectedRunStem,
                )
            }
        } finally {
            // Reached with a live process only when reading or logging threw. The analyzer is then
            // killed rather than left running.
            if (process.isAlive) {
                process.destroyForcibly()
            }
            // removeShutdownHook throws IllegalStateException once JVM shutdown has begun. In that
            // case the hook is already running and the error is ignored.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
    }

    companion object {
        /**
         * Both the file name and its content identify a directory this task may wipe. Changing
         * either orphans existing replay outputs, which are then refused as not owned.
         */
        private const val REPLAY_OUTPUT_MARKER = ".stig-analysis-evidence-replay"
        private const val REPLAY_OUTPUT_MARKER_CONTENT = "STIG archived analysis-evidence replay output v1"
    }
}
