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
import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue
import java.security.MessageDigest

// ---- top-level from StigReplayArchivedAnalyzerRunTask.kt ----
/**
 * Replays one archived analyzer run from an extracted `stigCheckAnalysis`
 * evidence bundle after verifying the archived manifest.
 *
 * Targeted fact diagnostics for selected functions should be preferred over
 * enabling the global PhASAR trace.
 */
@DisableCachingByDefault(because = "Diagnostic replay always executes and writes analyzer evidence outside the archive.")
public abstract class StigReplayArchivedAnalyzerRunTask : DefaultTask() {
    /**
     * Root of the extracted evidence bundle. The `--evidence-directory` option resolves a relative
     * path against rootProjectDirectory. RELATIVE path sensitivity keeps the input fingerprint the
     * same when the whole bundle moves.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val evidenceDirectory: DirectoryProperty

    /**
     * Set through `--run` and trimmed there. replay() trims and checks it again, so a value set
     * directly on the property gets the same treatment. It must match exactly one entry in
     * selected_p6_modules.json and exactly one sliced run-plan entry.
     */
    @get:Input
    public abstract val runStem: Property<String>

    /**
     * Only used to pick a module when the root manifest is a collection, and to check the
     * single-module manifest's gradleProjectPath. When it is left unset, a collection must contain
     * exactly one module.
     */
    @get:Input
    @get:Optional
    @get:Option(
        option = "module",
        description = "Exact Gradle module path to replay from a multi-module evidence collection.",
    )
    public abstract val modulePath: Property<String>

    /**
     * The whole directory is deleted and recreated on every replay, but only when it is empty or
     * carries the task's marker file. validateOutputLocation refuses it when it overlaps the
     * evidence directory.
     */
    @get:OutputDirectory
    public abstract val replayOutputDirectory: DirectoryProperty

    /**
     * Each value is trimmed, checked to be non-blank and de-duplicated in replay(). Each then
     * becomes one `--debug-facts-at-function=<symbol>` argument after the remapped archived
     * arguments.
     */
    @get:Input
    @get:Option(
        option = "debug-facts-at-function",
        description = "Exact mangled LLVM function to inspect after the solve. Repeat for multiple functions; prefer this targeted diagnostic before --debug-trace.",
    )
    public abstract val debugFactsAtFunctions: ListProperty<String>

    /**
     * Accepted only when at least one targeted function is also given. It is passed to the
     * analyzer as a single `--debug-fact-filter=<value>` argument.
     */
    @get:Input
    @get:Optional
    public abstract val debugFactFilter: Property<String>

    /**
     * Defaults to false. When true, one bare `--debug-trace` is appended, unless the remapped
     * archived command already contains that exact token.
     */
    @get:Input
    public abstract val debugTrace: Property<Boolean>

    /**
     * The version handed both to the composite-build lookup and to installAndResolve in
     * resolveAnalyzer.
     */
    @get:Input
    public abstract val stigVersion: Property<String>

    /**
     * When present, resolveAnalyzer first tries a composite-built analyzer that matches this
     * version. When absent, it goes straight to installAndResolve.
     */
    @get:Input
    @get:Optional
    public abstract val expectedAnalyzerPhasarVersion: Property<String>

    /**
     * Marked optional, but resolveAnalyzer calls get() on it whenever no composite-built analyzer
     * is found. It must therefore be set for that path.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    public abstract val nativeSourceArtifact: RegularFileProperty

    /**
     * Internal, so it does not take part in up-to-date checks. It is used to resolve relative
     * option paths and to refuse the project root itself as the output directory.
     */
    @get:Internal
    public abstract val rootProjectDirectory: DirectoryProperty

    /**
     * Conventions keep the list and the flag defined when no option is given, so get() in replay()
     * returns an empty list and false.
     */
    init {
        debugFactsAtFunctions.convention(emptyList())
        debugTrace.convention(false)
        // Together with DisableCachingByDefault, this forces the task to execute on every
        // invocation, even when every input is unchanged.
        outputs.upToDateWhen { false }
    }

    @Option(
        option = "evidence-directory",
        description = "Absolute or root-project-relative directory containing an extracted stigCheckAnalysis ZIP.",
    )
    /**
     * A relative value is resolved against the root project directory, not the working directory.
     * For example, `build/replay` with root `/work` becomes `/work/build/replay`.
     */
    public fun optEvidenceDirectory(path: String) {
        evidenceDirectory.set(resolveOptionPath(path, "--evidence-directory"))
    }

    @Option(
        option = "run",
        description = "Exact archived runStem from selected_p6_modules.json, for example cascading-faults-A.",
    )
    /**
     * Stored trimmed; `" cascading-faults-A "` becomes `cascading-faults-A`. A blank value fails
     * at configuration time.
     */
    public fun optRunStem(value: String) {
        runStem.set(nonBlankOption(value, "--run"))
    }

    @Option(
        option = "output-directory",
        description = "Fresh task-owned directory for replay JSON, logs, command, and concise sink summary.",
    )
    /**
     * Resolved like the evidence directory. Whether the location is acceptable is only checked
     * later, in validateOutputLocation.
     */
    public fun optReplayOutputDirectory(path: String) {
        replayOutputDirectory.set(resolveOptionPath(path, "--output-directory"))
    }

    @Option(
        option = "debug-fact-filter",
        description = "Literal fact-label substring used with at least one --debug-facts-at-function option.",
    )
    /**
     * Trimmed and non-blank. The requirement for a targeted function is enforced in replay(), not
     * here.
     */
    public fun optDebugFactFilter(value: String) {
        debugFactFilter.set(nonBlankOption(value, "--debug-fact-filter"))
    }

    @Option(
        option = "debug-trace",
        description = "Enable the analyzer's high-volume PhASAR trace. Use only after targeted fact diagnostics.",
    )
    /**
     * A flag option with no value: its presence on the command line sets the property to true.
     */
    public fun enableDebugTrace() {
        debugTrace.set(true)
    }

    @TaskAction
    public fun replay() {
        // The canonical path resolves symlinks and `..`, so the prefix comparisons in
        // validateOutputLocation compare real locations.
        val evidenceRoot = evidenceDirectory.get().asFile.canonicalFile
        if (!evidenceRoot.isDirectory) {
            throw GradleException(
                "Extracted analysis evidence directory is missing: ${evidenceRoot.absolutePath}",
            )
        }
        val outputRoot = replayOutputDirectory.get().asFile.canonicalFile
        // Runs before any hashing, so a rejected output path fails without reading the bundle.
        validateOutputLocation(evidenceRoot, outputRoot)

        // Checked again because the property can be set without going through optRunStem.
        val selectedRunStem = nonBlankOption(runStem.get(), "--run")
        // distinct() keeps the first occurrence of each symbol, so the debug arguments follow the
        // order the options were given in.
        val targetedFunctions =
            debugFactsAtFunctions.get()
                .map { nonBlankOption(it, "--debug-facts-at-function") }
                .distinct()
        // Checked before verification, so a misused filter fails without hashing the bundle.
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
        // Hashes every manifest payload and cross-checks the selected module, run plan, config and
        // captured analyzer JSON. It throws GradleException on the first inconsistency.
        val verified =
            verifyReplayEvidence(
                evidenceRoot = evidenceRoot,
                requestedRunStem = selectedRunStem,
                requestedModule = modulePath.orNull,
                progress = { verifiedFiles, totalFiles ->
                    stigReporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "manifest verification progress {}/{} files",
                        verifiedFiles,
                        totalFiles,
                    )
                },
            )
        // Logs the size and hash of the module that will be handed to the analyzer, so the console
        // shows exactly which input is replayed.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "verified {} manifest payloads; exact P6 input module={} bytes sha256={}",
            verified.manifestFileCount,
            verified.module.length(),
            sha256(verified.module),
        )

        // Only happens after verification has succeeded, so a bundle that fails verification
        // leaves any earlier replay output untouched.
        prepareOwnedOutputDirectory(outputRoot)
        val analysisFile = outputRoot.resolve("analysis-$selectedRunStem.json")
        val analyzerLog = outputRoot.resolve("$selectedRunStem.log")
        // This may build or install the analyzer. Its identity is recorded in replay_run.json next
        // to the command.
        val (analyzerIdentity, analyzer) = resolveAnalyzer()
        // Produces the archived argument list with the executable, module, config and output paths
        // replaced by local ones. Defaulted semantic options are pinned to the captured values,
        // and the debug options are appended.
        val command =
            remapArchivedAnalyzerArguments(
                archivedArguments = verified.run.args,
                analyzerExecutable = analyzer.absolutePath,
                moduleFile = verified.module,
                configFile = verified.config,
                analysisFile = analysisFile,
                capturedConfiguration = verified.capturedConfiguration,
                debugFactsAtFunctions = targetedFunctions,
                debugFactFilter = debugFactFilter.orNull,
                debugTrace = debugTrace.get(),
            )
        // replay_run.json is written before the analyzer starts. It exists even when the replay
        // then fails, and records inputs with their sizes and hashes.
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
        // Every argument is quoted by shellQuote. A value made only of safe characters stays bare;
        // `a b` becomes `'a b'`, and an embedded quote is written as `'\''`. With `set -eu`, the
        // script stops on the first error or unset variable.
        outputRoot.resolve("replay-command.sh").writeText(
            "#!/usr/bin/env sh\nset -eu\n" +
                command.joinToString(" ", transform = ::shellQuote) +
                "\n",
            Charsets.UTF_8,
        )
        // One lifecycle line per key input, so the console alone identifies the run, its inputs
        // and where its outputs go.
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
        // Blocks until the analyzer exits, while streaming its combined output to the log and the
        // console.
        val exitCode = runAnalyzerWithVisibleLog(command, analyzerLog, selectedRunStem)
        // A non-zero exit fails the task, and the message points at the full log.
        if (exitCode != 0) {
            throw GradleException(
                "Archived analyzer replay '$selectedRunStem' failed with exit code $exitCode. " +
                    "Full log: ${analyzerLog.absolutePath}",
            )
        }
        // A zero exit is not enough on its own: the analyzer must also have written a non-empty
        // JSON file at the remapped `--out` path.
        if (!analysisFile.isFile || analysisFile.length() == 0L) {
            throw GradleException("Analyzer replay produced no JSON output: ${analysisFile.absolutePath}")
        }

        // The replay counts as faithful only if the replayed codeAnalysisConfiguration equals the
        // archived one. This catches an analyzer that interpreted the remapped command
        // differently.
        val replayedConfiguration = readCapturedAnalyzerConfiguration(analysisFile)
        requireSameAnalysisSemantics(
            expected = verified.capturedConfiguration,
            actual = replayedConfiguration,
            context = "replayed ${analysisFile.absolutePath}",
        )
        // Throws if any configured sink symbol has no record in the replayed JSON. The summary
        // file is therefore only written when every configured sink was seen.
        val summary =
            readConfiguredSinkSummary(
                analysisFile,
                configuredSinkSymbols = verified.run.sinks.orEmpty().map { it.name },
            )
        // sink_summary.json lists one object per configured symbol, in run-plan order.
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
     * Trims and rejects blank input, then keeps an absolute path as is. Anything else is resolved
     * under the root project directory.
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
     * Rejects a filesystem root, any path with fewer than two name elements, the project root and
     * the user home. It also rejects any overlap with the evidence tree, because the output
     * directory is deleted recursively later.
     */
    private fun validateOutputLocation(
        evidenceRoot: File,
        outputRoot: File,
    ) {
        val outputPath = outputRoot.toPath()
        val evidencePath = evidenceRoot.toPath()
        val projectPath = rootProjectDirectory.get().asFile.canonicalFile.toPath()
        val homePath = File(System.getProperty("user.home")).canonicalFile.toPath()
        // For example, `/` and `/tmp` are refused because of their name count, while `/tmp/replay`
        // passes these checks.
        if (outputPath.root == outputPath ||
            outputPath.nameCount < 2 ||
            outputPath == projectPath ||
            outputPath == homePath
        ) {
            throw GradleException("Refusing broad replay output directory: ${outputRoot.absolutePath}")
        }
        // Path.startsWith compares whole name elements. Output `/x/ev/out` under evidence `/x/ev`
        // is refused, and so is output `/x` above it, but `/x/ev2` does not count as inside
        // `/x/ev`.
        if (outputPath.startsWith(evidencePath) || evidencePath.startsWith(outputPath)) {
            throw GradleException(
                "Replay output must be outside and must not contain the extracted evidence directory: " +
                    outputRoot.absolutePath,
            )
        }
    }

    /**
     * Deletes and recreates outputRoot. A non-empty existing directory is removed only if it holds
     * the marker file with exactly the expected content after trimming. The marker is then written
     * into the fresh directory.
     */
    private fun prepareOwnedOutputDirectory(outputRoot: File) {
        val marker = outputRoot.resolve(REPLAY_OUTPUT_MARKER)
        if (outputRoot.exists()) {
            // listFiles() returns null when the path is not a directory. isNullOrEmpty treats that
            // like an empty directory, so the path is deleted without a marker check.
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
            // deleteRecursively returns false if any entry could not be removed. Continuing would
            // mix old and new replay output.
            if (!outputRoot.deleteRecursively()) {
                throw GradleException("Cannot replace task-owned replay output: ${outputRoot.absolutePath}")
            }
        }
        // mkdirs() also returns false when the directory already exists, so the isDirectory check
        // keeps that case from failing.
        if (!outputRoot.mkdirs() && !outputRoot.isDirectory) {
            throw GradleException("Cannot create replay output directory: ${outputRoot.absolutePath}")
        }
        // Written last, into the new directory, so the next replay recognizes this directory as
        // task-owned and may replace it.
        marker.writeText(REPLAY_OUTPUT_MARKER_CONTENT, Charsets.UTF_8)
    }

    /**
     * Prefers a composite-built analyzer matching the expected version. When the lookup returns
     * null or no version is expected, it installs or resolves by stigVersion. The
     * toolStart/toolDone events only cover that install path.
     */
    private fun resolveAnalyzer(): Pair<StigCodeAnalyzerIdentity, File> {
        val version = stigVersion.get()
        val expectedPhasarVersion = expectedAnalyzerPhasarVersion.orNull
        if (expectedPhasarVersion != null) {
            // The `return` inside `let` returns from resolveAnalyzer itself, skipping the install.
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
                // Reports exit code 0 on success. Any throwable is reported as -1 with
                // `result=failed` and then rethrown unchanged.
                StigCodeAnalyzerInstaller.installAndResolve(
                    version = version,
                    events = stigReporter.analyzerInstallerEventSink(),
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

    /**
     * Starts the analyzer with stderr merged into stdout. Each line goes to the log file and to
     * the console, prefixed with the run stem. The exit code is returned once output ends, and a
     * shutdown hook guards the process for that whole time.
     */
    private fun runAnalyzerWithVisibleLog(
        command: List<String>,
        logFile: File,
        selectedRunStem: String,
    ): Int {
        // Ensures the log's parent exists. Here that is outputRoot, which
        // prepareOwnedOutputDirectory has already created.
        logFile.parentFile.mkdirs()
        val execution =
            stigReporter.toolStart(
                "stig-code-analyzer",
                "run" to selectedRunStem,
                "log" to logFile.absolutePath,
            )
        val process =
            try {
                // Merging the error stream means a single reader drains everything, so the process
                // cannot block on a full, unread stderr pipe.
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
            } catch (failure: Throwable) {
                // A launch failure is still closed with a toolDone event before rethrowing, so
                // each toolStart has a matching end.
                stigReporter.toolDone(execution, -1, "result" to "launch-failed")
                throw failure
            }
        // Stops the analyzer if the build JVM exits while the replay is still running.
        val shutdownHook =
            Thread(
                {
                    if (process.isAlive) {
                        process.destroy()
                        if (!process.waitFor(2, TimeUnit.SECONDS)) {
                            process.destroyForcibly()
                        }
                    }
                },
                "stig-evidence-replay-cleanup",
            )
        // Registered only after a successful start. If the JVM exits mid-replay, the hook first
        // asks the process to stop, then kills it if it is still alive after 2 seconds.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        return try {
            // Reading to end-of-stream blocks until the analyzer closes its output. Flushing after
            // each line keeps the log current, so it can be followed while the run is still going.
            logFile.bufferedWriter(Charsets.UTF_8).use { log ->
                process.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .useLines { lines ->
                        lines.forEach { line ->
                            log.appendLine(line)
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
            // waitFor() is called only after the stream is drained, so it just collects the exit
            // code and reports it.
            process.waitFor().also { exitCode ->
                stigReporter.toolDone(
                    execution,
                    exitCode,
                    "run" to selectedRunStem,
                )
            }
        } finally {
            // Runs on both success and failure. A writer or reporter exception in mid-stream
            // therefore never leaves the analyzer running.
            if (process.isAlive) {
                process.destroyForcibly()
            }
            // removeShutdownHook throws IllegalStateException once JVM shutdown has begun, so that
            // failure is ignored here.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
    }

    companion object {
        /**
         * Marker file name inside the replay output directory. Its presence with the exact content
         * below is what prepareOwnedOutputDirectory accepts as ownership.
         */
        private const val REPLAY_OUTPUT_MARKER = ".stig-analysis-evidence-replay"
        private const val REPLAY_OUTPUT_MARKER_CONTENT = "STIG archived analysis-evidence replay output v1"
    }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun verifyReplayEvidence(
    evidenceRoot: File,
    requestedRunStem: String,
    requestedModule: String? = null,
    progress: (Int, Int) -> Unit = { _, _ -> },
): VerifiedReplayEvidence {
    // The order is: read the root manifest, choose the module manifest, check schema and
    // duplicates, then hash every payload. After that come selected_p6_modules.json, the sliced
    // run plan, config and `--out` lookup, and finally the captured analyzer JSON. Every later
    // file is fetched through requiredEvidenceFile, so only hash-checked files are ever read.
    val mapper = jacksonObjectMapper()
    val manifestFile = evidenceRoot.resolve("evidence_manifest.json")
    if (!manifestFile.isFile) {
        throw GradleException("Evidence manifest is missing: ${manifestFile.absolutePath}")
    }
    val rootManifest = mapper.readTree(manifestFile)
    // For a collection, readVerifiedAnalysisEvidenceModules returns pairs. The first element is a
    // module manifest node; the second lists that module's payload paths and files.
    val moduleRoot =
        if (rootManifest.path("schemaId").asText() == "ai.melrora.stig/analysis-evidence-collection") {
            val modules = readVerifiedAnalysisEvidenceModules(evidenceRoot)
            val matching = modules.filter {
                requestedModule == null || it.first.path("gradleProjectPath").asText() == requestedModule
            }
            // With no `--module` given, a collection holding two or more modules is refused, and
            // the message lists every module's gradleProjectPath.
            if (matching.size != 1) {
                throw GradleException("Select exactly one captured module with --module=<Gradle project path>. Available modules: " + modules.joinToString { it.first.path("gradleProjectPath").asText() })
            }
            matching.single()
        } else null
    // Binds either the chosen module's manifest node or, outside a collection, the root manifest
    // itself.
    val manifest = mapper.treeToValue(
        moduleRoot?.first ?: rootManifest,
        ReplayEvidenceManifest::class.java,
    )
    // Also applies to a single-module bundle, where `--module` must equal the captured
    // gradleProjectPath.
    if (requestedModule != null && manifest.gradleProjectPath != requestedModule) {
        throw GradleException("Requested module $requestedModule differs from captured module ${manifest.gradleProjectPath}.")
    }
    // In a collection, payload files come from this map instead of being resolved under
    // evidenceRoot. getValue then requires every manifest path to be present in the map.
    val verifiedModuleFiles = moduleRoot?.second?.associate { it.path to it.file }
    // Checked against the per-module manifest, so a collection's modules must each use the
    // single-module schema, version 1.
    if (manifest.schemaId != "ai.melrora.stig/analysis-evidence" || manifest.schemaVersion != 1) {
        throw GradleException(
            "Unsupported evidence manifest ${manifest.schemaId} v${manifest.schemaVersion}; " +
                "expected ai.melrora.stig/analysis-evidence v1.",
        )
    }
    if (manifest.files.isEmpty()) {
        throw GradleException("Evidence manifest contains no payload files.")
    }
    // Counts each path. Any path seen twice or more is reported, and the sorted list appears in
    // the message.
    val duplicatePaths = manifest.files
        .groupingBy { it.path }
        .eachCount()
        .filterValues { it != 1 }
        .keys
    if (duplicatePaths.isNotEmpty()) {
        throw GradleException("Evidence manifest contains duplicate paths: ${duplicatePaths.sorted().joinToString()}")
    }
    val verifiedFiles = linkedMapOf<String, File>()
    // Sorted by path so verification and the progress numbers follow the same order every time.
    // Each file must exist, have exactly the declared byte count and match the declared SHA-256.
    manifest.files.sortedBy { it.path }.forEachIndexed { index, entry ->
        val file = verifiedModuleFiles?.getValue(entry.path)
            ?: resolveManifestPath(evidenceRoot, entry.path)
        if (!file.isFile) {
            throw GradleException("Manifest payload is missing: ${entry.path} (${file.absolutePath})")
        }
        // A negative declared size is rejected even though no file could have that length.
        if (entry.bytes < 0 || file.length() != entry.bytes) {
            throw GradleException(
                "Manifest byte-count mismatch for ${entry.path}: " +
                    "expected=${entry.bytes}, actual=${file.length()}",
            )
        }
        val actualSha256 = sha256(file)
        // The declared hash must be exactly 64 hex characters. The comparison ignores case,
        // because sha256() returns lowercase.
        if (!entry.sha256.matches(Regex("[0-9a-fA-F]{64}")) ||
            !actualSha256.equals(entry.sha256, ignoreCase = true)
        ) {
            throw GradleException(
                "Manifest SHA-256 mismatch for ${entry.path}: " +
                    "expected=${entry.sha256}, actual=$actualSha256",
            )
        }
        verifiedFiles[entry.path] = file
        // Report progress every 250 files and once at the end.
        if ((index + 1) % 250 == 0 || index + 1 == manifest.files.size) {
            // With 600 files this reports 250/600, 500/600 and 600/600.
            progress(index + 1, manifest.files.size)
        }
    }
    // Only paths declared in the manifest, and therefore already hash-checked, can be returned.
    fun requiredEvidenceFile(path: String): File =
        verifiedFiles[path]
            ?: throw GradleException("Required replay evidence is not declared in evidence_manifest.json: $path")
    // Both LLVM text modules must be declared in the manifest, even though this function reads
    // neither of them.
    requiredEvidenceFile("llvm/p3/module.ll")
    requiredEvidenceFile("llvm/p5/module.ll")
    val selectedModules = mapper.readValue<List<ReplaySelectedP6Module>>(
        requiredEvidenceFile("selected_p6_modules.json"),
    )
    val selectedMatches = selectedModules.filter { it.runStem == requestedRunStem }
    if (selectedMatches.size != 1) {
        throw GradleException(
            "Expected exactly one selected_p6_modules.json entry for run '$requestedRunStem', found ${selectedMatches.size}. " +
                "Available runs: ${selectedModules.map { it.runStem }.sorted().joinToString().ifBlank { "<none>" }}",
        )
    }
    val selected = selectedMatches.single()
    // Both archive paths named by the selected entry must be manifest-declared. Their size and
    // hash are then checked a second time against the values in selected_p6_modules.json.
    val archivedModule = requiredEvidenceFile(selected.archiveBcPath)
    val archivedModuleLl = requiredEvidenceFile(selected.archiveLlPath)
    if (selected.bytes != archivedModule.length() ||
        !selected.sha256.equals(sha256(archivedModule), ignoreCase = true)
    ) {
        throw GradleException(
            "selected_p6_modules.json does not match archived ${selected.archiveBcPath} for run '$requestedRunStem'.",
        )
    }
    if (selected.llBytes != archivedModuleLl.length() ||
        !selected.llSha256.equals(sha256(archivedModuleLl), ignoreCase = true)
    ) {
        throw GradleException(
            "selected_p6_modules.json does not match archived ${selected.archiveLlPath} for run '$requestedRunStem'.",
        )
    }

    val runPlanFile = requiredEvidenceFile("run-plan/stig_analyzer_runs.sliced.json")
    // Run-plan entries have no stored stem, so replayRunStem derives one per entry. A conflicting
    // entry throws even when it is not the requested run.
    val runs = mapper.readValue<List<StigAnalyzerRunPlanEntry>>(runPlanFile)
    val runMatches = runs.filter { replayRunStem(it) == requestedRunStem }
    if (runMatches.size != 1) {
        throw GradleException(
            "Expected exactly one archived sliced run-plan entry for '$requestedRunStem', found ${runMatches.size}.",
        )
    }
    val run = runMatches.single()
    // Three module identities must agree: the run's moduleBc, the single `--module` value in its
    // arguments, and selected.configuredModuleBc. A repeated `--module` makes singleOrNull()
    // return null and fails here.
    val runModule = run.moduleBc?.trim().orEmpty()
    val archivedArgumentModules = analyzerOptionValues(run.args, "--module")
    if (runModule.isBlank() ||
        archivedArgumentModules.singleOrNull() != runModule ||
        runModule != selected.configuredModuleBc
    ) {
        throw GradleException(
            "Archived run '$requestedRunStem' has inconsistent module identities across the run plan and selected_p6_modules.json.",
        )
    }
    if (run.moduleProfile != selected.moduleProfile) {
        throw GradleException(
            "Archived run '$requestedRunStem' moduleProfile='${run.moduleProfile}' does not match " +
                "selected_p6_modules.json moduleProfile='${selected.moduleProfile}'.",
        )
    }
    // The archived config path is only used for its file name. For example, `/any/dir/run-A.json`
    // is looked up as `run-plan/all/run-A.json` inside the bundle.
    val originalConfig = run.config?.trim().orEmpty()
    if (originalConfig.isBlank()) {
        throw GradleException("Archived run '$requestedRunStem' has no config path.")
    }
    val configFile = requiredEvidenceFile("run-plan/all/${File(originalConfig).name}")
    // The single `--config` argument must equal the trimmed config field text exactly.
    if (analyzerOptionValues(run.args, "--config").singleOrNull() != originalConfig) {
        throw GradleException("Archived run '$requestedRunStem' has inconsistent --config and config fields.")
    }
    val originalOut = analyzerOptionValues(run.args, "--out").singleOrNull()
        ?: throw GradleException("Archived run '$requestedRunStem' has no unique --out argument.")
    // The captured analyzer JSON is looked up by file name. For example,
    // `--out=/old/x/analysis.json` for run `A` maps to `analysis/A/analysis.json`.
    val analysisFile = requiredEvidenceFile("analysis/$requestedRunStem/${File(originalOut).name}")
    val capturedConfiguration = readCapturedAnalyzerConfiguration(analysisFile)
    // The analyzer records entry points, sources and sinks sorted by name.
    if (run.entryPoints.sorted() != capturedConfiguration.entryPoints ||
        (run.sources ?: emptyList()).map { it.name }.sorted() != capturedConfiguration.configuredSources ||
        (run.sinks ?: emptyList()).map { it.name }.sorted() != capturedConfiguration.configuredSinks ||
        (run.analysisKind ?: "") != capturedConfiguration.analysisKind
    ) {
        throw GradleException(
            "Archived run '$requestedRunStem' entry points, sources, sinks, or analysis kind do not match its captured analyzer JSON.",
        )
    }
    // Confirms that the archived arguments agree with the captured JSON on solver, alias,
    // call-graph, feasibility, analysis kind, sink limit and emit flags. It runs before any replay
    // command is built.
    validateArchivedAnalyzerSemantics(run.args, capturedConfiguration)

    // Arguments are positional, and archivedModule is passed for two consecutive parameters.
    return VerifiedReplayEvidence(
        manifest.activity,
        manifest.gradleProjectPath,
        manifest.files.size,
        run,
        selected.archiveBcPath,
        archivedModule,
        archivedModule,
        configFile,
        capturedConfiguration,
    )
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun replayRunStem(run: StigAnalyzerRunPlanEntry): String? {
    // Both sources name the run. A config of `/x/all/cascading-faults-A.json` gives
    // `cascading-faults-A`, as does an outDir of `/x/analysis/cascading-faults-A`.
    val fromConfig = run.config?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { File(it).nameWithoutExtension }
    val fromOutDir = run.outDir.trim()
        .takeIf { it.isNotBlank() }
        ?.let { File(it).name }
    // Differing non-null names throw. One blank source defers to the other; when both are blank
    // the result is null, which never equals the non-blank requested stem.
    if (fromConfig != null && fromOutDir != null && fromConfig != fromOutDir) {
        throw GradleException(
            "Archived run-plan entry has conflicting identities: " +
                "config='$fromConfig', outDir='$fromOutDir'.",
        )
    }
    return fromConfig ?: fromOutDir
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun remapArchivedAnalyzerArguments(
    archivedArguments: List<String>,
    analyzerExecutable: String,
    moduleFile: File,
    configFile: File,
    analysisFile: File,
    capturedConfiguration: ReplayCapturedAnalyzerConfiguration,
    debugFactsAtFunctions: List<String>,
    debugFactFilter: String?,
    debugTrace: Boolean,
): List<String> {
    // Validation runs first, so a command whose semantic options disagree with the captured JSON
    // is never remapped.
    validateArchivedAnalyzerSemantics(archivedArguments, capturedConfiguration)
    if (archivedArguments.isEmpty()) {
        throw GradleException("Archived analyzer argument list is empty.")
    }
    val remapped = mutableListOf<String>()
    // Index-based loop, because a separated option consumes two tokens. The counters make sure
    // each required path option appears exactly once.
    var index = 0
    var sawModule = 0
    var sawConfig = 0
    var sawOut = 0
    while (index < archivedArguments.size) {
        val argument = archivedArguments[index]
        // The first archived argument is the analyzer executable itself.
        if (index == 0) {
            // The archived executable path is discarded and replaced by the resolved analyzer.
            remapped += analyzerExecutable
            index += 1
            continue
        }
        when {
            // Both `--module x` and `--module=x` are rewritten to the single-token form, with the
            // local absolute path as the value.
            argument == "--module" || argument.startsWith("--module=") -> {
                sawModule += 1
                index += consumePathOption(
                    argument,
                    archivedArguments,
                    index,
                    remapped,
                    "--module",
                    moduleFile.absolutePath,
                )
            }
            argument == "--config" || argument.startsWith("--config=") -> {
                sawConfig += 1
                index += consumePathOption(
                    argument,
                    archivedArguments,
                    index,
                    remapped,
                    "--config",
                    configFile.absolutePath,
                )
            }
            argument == "--out" || argument.startsWith("--out=") -> {
                sawOut += 1
                index += consumePathOption(
                    argument,
                    archivedArguments,
                    index,
                    remapped,
                    "--out",
                    analysisFile.absolutePath,
                )
            }
            // `--out-dir` is optional and not counted. When present, it is redirected to the
            // directory that holds the replay analysis file.
            argument == "--out-dir" || argument.startsWith("--out-dir=") -> {
                index += consumePathOption(
                    argument,
                    archivedArguments,
                    index,
                    remapped,
                    "--out-dir",
                    analysisFile.parentFile.absolutePath,
                )
            }
            else -> {
                // Any other token, including values of non-path options, is copied verbatim in its
                // original position.
                remapped += argument
                index += 1
            }
        }
    }
    // A second `--module`, for example, gives module=2 and fails, even though both copies were
    // rewritten.
    if (sawModule != 1 || sawConfig != 1 || sawOut != 1) {
        throw GradleException(
            "Archived analyzer command must contain exactly one --module, --config, and --out argument; " +
                "found module=$sawModule config=$sawConfig out=$sawOut.",
        )
    }
    // Pin options the archived command left at their defaults to the captured values.
    fun appendExplicitOptionWhenArchivedDefaulted(option: String, capturedValue: String) {
        // Looks at the archived arguments, not the remapped ones. If the archived command had no
        // `--solver` and the captured solver is S, `--solver=S` is appended so the replay does not
        // depend on the analyzer's current default.
        if (analyzerOptionValues(archivedArguments, option).isEmpty()) {
            remapped += "$option=$capturedValue"
        }
    }
    appendExplicitOptionWhenArchivedDefaulted("--solver", capturedConfiguration.solver)
    appendExplicitOptionWhenArchivedDefaulted("--alias-analysis", capturedConfiguration.alias)
    appendExplicitOptionWhenArchivedDefaulted("--call-graph-mode", capturedConfiguration.callGraph)
    appendExplicitOptionWhenArchivedDefaulted("--path-feasibility-mode", capturedConfiguration.pathFeasibility)
    appendExplicitOptionWhenArchivedDefaulted("--analysis-kind", capturedConfiguration.analysisKind)
    // Only pinned when the captured JSON records a limit. A null limit adds nothing.
    capturedConfiguration.maxSinksPerSolver?.let {
        appendExplicitOptionWhenArchivedDefaulted("--max-sinks-per-solver", it.toString())
    }
    // Debug options always come after the remapped archived command and the pinned options.
    for (functionSymbol in debugFactsAtFunctions.distinct()) {
        remapped += "--debug-facts-at-function=$functionSymbol"
    }
    debugFactFilter?.let { remapped += "--debug-fact-filter=$it" }
    // contains() matches the exact token, so an archived `--debug-trace` that was already copied
    // through is not added a second time.
    if (debugTrace && !remapped.contains("--debug-trace")) {
        remapped += "--debug-trace"
    }
    return remapped
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
// Replaces a path option's value and returns how many archived arguments it consumed.
private fun consumePathOption(
    argument: String,
    archivedArguments: List<String>,
    index: Int,
    remapped: MutableList<String>,
    name: String,
    replacement: String,
): Int {
    // Appends the rewritten `name=replacement` token. It returns 2 for the separated form, which
    // also skips the archived value, and 1 for the inline form.
    return when {
        argument == name -> {
            // A trailing separated option with no value token is rejected instead of silently
            // producing a replacement.
            if (index + 1 >= archivedArguments.size) {
                throw GradleException("Archived analyzer argument '$name' has no value.")
            }
            remapped += "$name=$replacement"
            2
        }
        argument.startsWith("$name=") -> {
            remapped += "$name=$replacement"
            1
        }
        else -> 0
    }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun validateArchivedAnalyzerSemantics(
    arguments: List<String>,
    captured: ReplayCapturedAnalyzerConfiguration,
) {
    // Each of these five captured values must be non-blank. The archived command may leave the
    // option out or give it exactly once with the identical value; two equal copies are still
    // rejected.
    for ((option, expected) in listOf(
        "--solver" to captured.solver,
        "--alias-analysis" to captured.alias,
        "--call-graph-mode" to captured.callGraph,
        "--path-feasibility-mode" to captured.pathFeasibility,
        "--analysis-kind" to captured.analysisKind,
    )) {
        if (expected.isBlank()) {
            throw GradleException("Captured analyzer JSON has a blank $option value.")
        }
        val values = analyzerOptionValues(arguments, option)
        if (values.size > 1 || (values.isNotEmpty() && values.single() != expected)) {
            throw GradleException(
                "Archived command $option=${values.joinToString()} does not match " +
                    "captured analyzer value '$expected'.",
            )
        }
    }
    val maxSinkValues = analyzerOptionValues(arguments, "--max-sinks-per-solver")
    // At most one value is allowed, and it must match the captured number's decimal text exactly.
    // With a captured 8, `--max-sinks-per-solver=08` is refused because `08` differs from `8`.
    if (maxSinkValues.size > 1 ||
        (maxSinkValues.singleOrNull() != captured.maxSinksPerSolver?.toString() &&
            maxSinkValues.isNotEmpty())
    ) {
        throw GradleException(
            "Archived command --max-sinks-per-solver=${maxSinkValues.joinToString()} " +
                "does not match captured analyzer value '${captured.maxSinksPerSolver ?: "<unset>"}'.",
        )
    }
    if (captured.maxSinksPerSolver == null && maxSinkValues.isNotEmpty()) {
        throw GradleException(
            "Archived command sets --max-sinks-per-solver but captured analyzer JSON records null.",
        )
    }
    // Boolean flags are counted only as bare tokens. Each must appear exactly once when the
    // captured value is true, and never when it is false; `--emit-leaks=true` does not count as
    // present.
    for ((option, expected) in listOf(
        "--emit-leaks" to captured.emitLeaks,
        "--emit-data-flow-graph" to captured.emitDataFlowGraph,
        "--emit-control-flow-graph" to captured.emitControlFlowGraph,
        "--emit-feasibility" to captured.emitFeasibility,
    )) {
        val count = arguments.count { it == option }
        if (count > 1 || (count == 1) != expected) {
            throw GradleException(
                "Archived command flag $option=${count == 1} does not match captured analyzer value $expected.",
            )
        }
    }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun readCapturedAnalyzerConfiguration(file: File): ReplayCapturedAnalyzerConfiguration {
    // Streams the file and looks only at top-level fields. It returns on the first
    // `codeAnalysisConfiguration` and never reads the rest, which keeps large analysis files cheap
    // to scan.
    val mapper = jacksonObjectMapper()
    mapper.factory.createParser(file).use { parser ->
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw GradleException("Analyzer JSON root is not an object: ${file.absolutePath}")
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val field = parser.currentName()
            // Moves onto the field's value. skipChildren() below then jumps over a whole object or
            // array and does nothing for a scalar.
            parser.nextToken()
            if (field == "codeAnalysisConfiguration") {
                // The parser sits at the value's start token, so only that subtree is bound. An
                // empty entryPoints list is rejected.
                return mapper.readValue(parser, ReplayCapturedAnalyzerConfiguration::class.java).also {
                    if (it.entryPoints.isEmpty()) {
                        throw GradleException("Analyzer JSON has no captured entry points: ${file.absolutePath}")
                    }
                }
            }
            parser.skipChildren()
        }
    }
    // Reached when the root object ends without the field.
    throw GradleException("Analyzer JSON has no codeAnalysisConfiguration: ${file.absolutePath}")
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
/** The sink records seen so far for one configured callee symbol, and whether any of them leaked. */
private class MutableReplaySinkState(var records: Int = 0, var leaked: Boolean = false)

/**
 * Counts the records in the top-level `sinks` array by calleeSymbol, only for configured symbols,
 * and ignores every other symbol. Each entry is read as a tree, one at a time, so the whole array
 * is never held in memory at once.
 */
internal fun readConfiguredSinkSummary(
    analysisFile: File,
    configuredSinkSymbols: List<String>,
): List<ReplayConfiguredSinkSummary> {
    val mapper = jacksonObjectMapper()
    val configured = configuredSinkSymbols.distinct()
    /**
     * Duplicate configured symbols share one state. An empty configured list gives an empty
     * summary without any check.
     */
    val states = configured.associateWith { MutableReplaySinkState() }.toMutableMap()
    mapper.factory.createParser(analysisFile).use { parser ->
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw GradleException("Analyzer JSON root is not an object: ${analysisFile.absolutePath}")
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val field = parser.currentName()
            parser.nextToken()
            if (field != "sinks") {
                parser.skipChildren()
                continue
            }
            if (parser.currentToken != JsonToken.START_ARRAY) {
                throw GradleException("Analyzer JSON 'sinks' is not an array: ${analysisFile.absolutePath}")
            }
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                val sink = mapper.readTree<JsonNode>(parser)
                states[sink.path("calleeSymbol").asText()]?.let { state ->
                    state.records += 1
                    // leaked is ORed across records, and a missing or non-boolean field counts as
                    // false. Two records for one symbol, one leaked and one not, give records=2
                    // and leaked=true.
                    state.leaked = state.leaked || sink.path("leaked").asBoolean(false)
                }
            }
            // Stops after the first `sinks` field. If the JSON has no such field, every count
            // stays 0 and the check below throws.
            break
        }
    }
    val missing = states.filterValues { it.records == 0 }.keys
    if (missing.isNotEmpty()) {
        throw GradleException(
            "Replayed analyzer JSON has no physical sink records for configured symbols: " +
                missing.joinToString(),
        )
    }
    /**
     * Output follows the first-occurrence order of the configured symbols.
     */
    return configured.map { symbol ->
        val observation = states.getValue(symbol)
        ReplayConfiguredSinkSummary(symbol, observation.leaked, observation.records)
    }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun requireSameAnalysisSemantics(
    expected: ReplayCapturedAnalyzerConfiguration,
    actual: ReplayCapturedAnalyzerConfiguration,
    context: String,
) {
    // Uses the configuration type's equals, so every property it compares must match. Both values
    // appear in the message.
    if (expected != actual) {
        throw GradleException(
            "Analyzer replay changed captured execution semantics for $context. " +
                "Expected=$expected, actual=$actual",
        )
    }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun analyzerOptionValues(arguments: List<String>, option: String): List<String> =
    buildList {
        // Collects the values of every occurrence, in either form. `["--out", "a.json",
        // "--out=b.json"]` gives `[a.json, b.json]`; `--out=a=b` gives `a=b`; `--output=x` does
        // not count for `--out`.
        var index = 0
        while (index < arguments.size) {
            val argument = arguments[index]
            when {
                argument == option -> {
                    // The separated form takes the next token as the value even when it starts
                    // with `--`. A trailing option with nothing after it throws.
                    if (index + 1 >= arguments.size) {
                        throw GradleException("Analyzer option '$option' has no value.")
                    }
                    add(arguments[index + 1])
                    index += 2
                }
                argument.startsWith("$option=") -> {
                    add(argument.substringAfter('='))
                    index += 1
                }
                else -> index += 1
            }
        }
    }

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
private fun resolveManifestPath(root: File, rawPath: String): File {
    // Rejects blank paths, paths starting with `/` and paths containing a backslash. Only
    // relative, forward-slash manifest paths are accepted.
    if (rawPath.isBlank() || rawPath.startsWith('/') || rawPath.contains('\\')) {
        throw GradleException("Unsafe evidence manifest path: '$rawPath'")
    }
    val segments = rawPath.split('/')
    // `a//b` has a blank segment and `a/../b` has a parent segment, so both are rejected before
    // any filesystem lookup.
    if (segments.any { it.isBlank() || it == "." || it == ".." }) {
        throw GradleException("Unsafe evidence manifest path: '$rawPath'")
    }
    // Resolving segment by segment and then canonicalizing follows symlinks. The containment check
    // below therefore catches links that point outside the root.
    val file = segments.fold(root) { current, segment -> current.resolve(segment) }.canonicalFile
    val canonicalRoot = root.canonicalFile
    // Reject paths that resolve outside the evidence root.
    if (!file.toPath().startsWith(canonicalRoot.toPath())) {
        throw GradleException("Evidence manifest path escapes its root: '$rawPath'")
    }
    return file
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
private fun nonBlankOption(raw: String, option: String): String {
    // The returned value is the trimmed text, so callers always store and compare options without
    // surrounding whitespace.
    val trimmed = raw.trim()
    if (trimmed.isBlank()) {
        throw GradleException("$option must not be blank.")
    }
    return trimmed
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
private fun File.readTextOrNull(): String? =
    runCatching { takeIf { it.isFile }?.readText(Charsets.UTF_8) }.getOrNull()

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
internal fun sha256(file: File): String {
    // Streams the file in buffer-sized chunks, so large modules are never loaded whole. The result
    // is 64 lowercase hex characters, and callers compare it ignoring case.
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest().joinToString(separator = "") { "%02x".format(it) }
}

// ---- top-level from StigReplayArchivedAnalyzerRunTask.2.kt ----
private fun shellQuote(value: String): String =
    if (value.matches(Regex("[A-Za-z0-9_@%+=:,./-]+"))) value
    else "'" + value.replace("'", "'\\''") + "'"

