package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LinuxMemoryAvailability
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    companion object

    private fun runTransformedAnalyzer() {
    // Configuration is validated before the output directory is deleted, so a bad setting leaves
    // earlier results intact.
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
        // The output root is wiped and recreated so results from an earlier run cannot mix with
        // this one.
        fileSystemOperations.delete { it.delete(outputRoot) }
        outputRoot.mkdirs()
        outputRoot.resolve(".stig-transformed-analyzer-output").writeText("1\n")
        initializeProblemOutput()
        val objectMapper = jacksonObjectMapper()
        val prepared =
            readTransformedAnalyzerInput(
                evidenceDirectory = File(transformedEvidencePath.get()),
                projectPath = progressContextProjectPath.get(),
                extractionRoot = outputRoot.resolve("captured-evidence"),
                expectedRunName = transformedRun.orNull,
                archivePassword =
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
                taskPath = name,
                logger = logger,
                problemsFile = problemsFile.get().asFile,
                failAt = failAt.orNull,
                progress = stigReporter,
            )
        val resolvedStigVersion = stigVersion.get()
        val executable =
            (analyzerExecutable.orNull?.asFile?.toPath()?.toAbsolutePath())
                ?: preparedAnalyzerExecutable.get().asFile.toPath().toAbsolutePath()
        val executableIdentity = StigCodeAnalyzerInstaller.readIdentity(executable)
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
        // Holds the systemd scope of the run in progress, so the shutdown hook can stop it if the
        // JVM exits mid-run; it is null between runs.
        val activeScope = AtomicReference<String?>(null)
        val cleanup =
            Thread(
                { activeScope.get()?.let(::stopScope) },
                "stig-transformed-analyzer-cleanup",
            )
        // The hook is registered before any run starts and removed in the outer finally, so it
        // covers every analyzer process this task launches.
        Runtime.getRuntime().addShutdownHook(cleanup)
        val started = System.nanoTime()
        try {
            reportAvailableRamAndSwap(reporter)
            // Runs execute one at a time, each with its own output directory under the run stem.
            prepared.runs.forEach { input ->
                val runOutputDir = outputDir.get().asFile.resolve(input.stem).apply { mkdirs() }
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
                val remapped =
                    input.run.copy(
                        modulePath = input.module.absolutePath,
                        iniPath = input.config.absolutePath,
                        outDir = runOutputDir.absolutePath,
                        args = effectiveArgs,
                    )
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
                // A run without sources or sinks is logged as 0, not null.
                val sourceCount = remapped.sources?.size ?: 0
                val sinkCount = remapped.sinks?.size ?: 0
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
                // The STARTED entry is flushed before launching, so a run that kills the JVM still
                // leaves a trace in the run log.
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
                var exitCode: Int? = null
                var failure: Throwable? = null
                // Set only around the analyzer call, so the hook never stops a scope that has
                // already been stopped in the finally below.
                activeScope.set(runCommand.scopeName)
                try {
                    exitCode =
                        runPhasarCommandWrapped(
                            runCommand.command,
                            log,
                            "${progressContextProjectPath.get()}:${input.stem}",
                        )
                    // A nonzero exit fails before the output is read, so a partial analysis file
                    // is never validated or summarised.
                    if (exitCode != 0) {
                        throw GradleException(
                            "Transformed analyzer run '${input.stem}' failed with exit code $exitCode. Log: $log",
                        )
                    }
                    val typed = requireTypedAnalyzerEvidence(output, reporter)
                    val embedded =
                        objectMapper.createObjectNode().apply {
                            put("schemaVersion", typed.schemaVersion)
                            set<JsonNode>(
                                "codeAnalysisConfiguration",
                                objectMapper.valueToTree(typed.codeAnalysisConfiguration),
                            )
                        }
                    // Provenance and endpoint checks run before the semantics comparison, so a
                    // foreign analyzer or mismatched endpoints fail first.
                    validateAnalyzerProvenance(embedded, output, executableIdentity, resolvedStigVersion, reporter)
                    validateAnalyzerRunEndpointAgreement(remapped, embedded, output, reporter)
                    requireSameAnalysisSemantics(
                        input.configuration,
                        readCapturedAnalyzerConfiguration(output),
                        input.stem,
                    )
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
                    // Recorded so the finally can mark the entry FAILED; the rethrow means the
                    // first failing run ends the loop and skips the remaining runs.
                    failure = error
                    throw error
                } finally {
                    // Cleared before this block stops the scope itself, so the hook and the
                    // finally do not both stop it.
                    activeScope.set(null)
                    // Scope diagnostics are read before stopScope so they describe the run that
                    // just ended.
                    val diagnostics = readSystemdScopeDiagnostics(runCommand.scopeName)
                    stopScope(runCommand.scopeName)
                    val kernelOom =
                        if (exitCode == 137 || diagnostics?.result == "oom-kill") {
                            readKernelOomEvidence(runCommand.scopeName, runStartedAt)
                        } else {
                            null
                        }
                    // The final entry is appended, not swapped in, so each run keeps both its
                    // STARTED and its final record; map + makes the later "status" win.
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
            // removeShutdownHook throws IllegalStateException once JVM shutdown has begun; that
            // must not hide the run's own exception or skip the summary.
            runCatching { Runtime.getRuntime().removeShutdownHook(cleanup) }
            stigReporter.lifecycle(
                StigLogEvent.SUMMARY,
                "durationSeconds" to (System.nanoTime() - started) / 1_000_000_000.0,
                "diagnosticOutput" to outputRoot.absolutePath,
            )
        }
    }

}
