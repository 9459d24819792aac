/*
 * Runs each entry of a JSON run plan as an external PhASAR command, one after another. Each run
 * writes its console output into its own directory, and start and finish records go to a JSON log
 * in the task output directory. run() reads the plan with resolveRuns and collects input facts
 * with logRunInputs, such as the compilation unit count and module file sizes. It then prints a
 * file-size time estimate for data-flow runs, builds each command with resolveRunCommand and may
 * wrap it in a memory-limited systemd scope. The active scope name is shared with a JVM shutdown
 * hook through an AtomicReference. After a taint run exits with 0, validateTaintRawResults checks
 * the raw results, and parseTaintComplexityMetrics derives N×D counts that are compared with the
 * actual run time.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.support.execToFile
import ai.melrora.stig.gradle.support.execToFileWithTimeout
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
abstract class StigAnalyzeP6RunPhasarTask : DefaultTask() {
    /**
     * A timeout of 0 means no timeout, as runPhasarCommandWrapped shows. The onlyIf check skips
     * the whole action when codePresent is false, so no output directory is created or cleaned in
     * that case.
     */
    init {
        runTimeoutSeconds.convention(0)
        cxxfiltBinary.convention("c++filt")
        codePresent.convention(true)
        cleanOutputDir.convention(true)
        // Seconds per MiB of module file, used before and after each taint run. For example, a 2
        // MiB module gives 2 × 620 = 1240 s. The N×D factor is multiplied by the node-count ×
        // fact-count score parsed from raw results.
        estimateSecondsPerMiB.convention(620.0)
        estimateSecondsPerNDUnit.convention(1.06e-06)
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * Gradle injects this service; it is passed to execToFile for runs without a timeout and to
     * buildSymbolDisplayNames for demangling.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * JSON array of StigPhasarRunPlanEntry records read by resolveRuns; relative path sensitivity
     * keys the cache on the path below the project rather than the absolute path.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val runPlanFile: RegularFileProperty

    /**
     * When unset or absent on disk, logRunInputs reports the compilation unit count as 0 and only
     * logs that the file is unset.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compilationUnitsFile: RegularFileProperty

    /**
     * Holds phasar_run_log.json and is scanned for .dot files at the end; each run's own outDir
     * comes from the plan and is used as given.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Zero or negative values run the command through execToFile with no time limit; positive
     * values go through execToFileWithTimeout.
     */
    @get:Input
    abstract val runTimeoutSeconds: Property<Int>

    /**
     * Used as the systemd MemoryMax value. The STIG_PHASAR_MEMORY_MAX environment variable takes
     * precedence over it, and a blank result disables scope wrapping. Wrapping only happens on
     * Linux.
     */
    @get:Input
    @get:Optional
    abstract val phasarMemoryMax: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * When true, the whole output directory is deleted recursively before any run, so earlier run
     * logs and DOT files are lost.
     */
    @get:Input
    abstract val cleanOutputDir: Property<Boolean>

    @get:Input
    abstract val estimateSecondsPerMiB: Property<Double>

    @get:Input
    abstract val estimateSecondsPerNDUnit: Property<Double>

    @TaskAction
    fun run() {
        val taskName = "stigAnalyzeP6RunPhasar"
        logger.lifecycle("$taskName: start")
        val startedAtNanos = System.nanoTime()
        val out = outputDir.get().asFile
        logger.stigLogOptionValues(
            taskName = taskName,
            options = linkedMapOf(
                "runTimeoutSeconds" to runTimeoutSeconds.get(),
                "cleanOutputDir" to cleanOutputDir.get(),
                "cxxfiltBinary" to cxxfiltBinary.get(),
                "estimateSecondsPerMiB" to estimateSecondsPerMiB.get(),
                "estimateSecondsPerNDUnit" to estimateSecondsPerNDUnit.get(),
            ),
        )
        logger.stigLogOutputPaths(
            taskName = taskName,
            paths = linkedMapOf("outputDir" to out),
        )
        // Deleting before mkdirs ensures the directory exists afterwards even when it was just
        // removed.
        if (cleanOutputDir.get() && out.exists()) {
            out.deleteRecursively()
            logger.lifecycle("stigRunPhasar: cleaned output directory {}", out.absolutePath)
        }
        out.mkdirs()

        // resolveRuns throws when the plan file is missing, so a missing plan fails the task
        // rather than being treated as empty.
        val runs = resolveRuns()
        if (runs.isEmpty()) {
            logger.lifecycle("stigRunPhasar: no run-plan entries; skipping")
            val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
            logger.lifecycle("stigRunPhasar: done ({} s)", elapsedMs / 1000.0)
            return
        }
        // The snapshot's moduleSizes map feeds both the pre-run estimate and the per-run estimate
        // below. The input validation line is always logged as passed with three checks.
        val inputSnapshot = logRunInputs(runs)
        logger.stigLogValidationResult(
            taskName = taskName,
            phase = "input validation",
            passed = true,
            checks = 3,
            summary = "runPlanEntries=${runs.size} compilationUnits=${inputSnapshot.compilationUnitsCount} modules=${inputSnapshot.moduleCount}",
        )

        var successfulRuns = 0
        var failedRuns = 0
        var taintPostconditionChecks = 0

        // Entry points are trimmed, stripped of blanks and deduplicated across all runs, so each
        // symbol is demangled once. Later lookups that miss the resulting map fall back to the raw
        // symbol.
        val entryPoints = runs
            .flatMap { run -> run.entryPoints }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val entryPointNames = buildSymbolDisplayNames(execOperations, entryPoints, cxxfiltBinary.get())
        logger.lifecycle(
            "stigRunPhasar: settings runs={} entryPoints={} timeoutSeconds={}",
            runs.size,
            entryPoints.size,
            runTimeoutSeconds.get(),
        )
        logger.lifecycle(
            "stigRunPhasar: entry points by name={}",
            entryPoints.joinToString(", ") { entryPointNames[it] ?: it }.ifBlank { "<none>" },
        )

        // The estimate sums module MiB × factor over taint runs. A run with no moduleBc, or whose
        // module is not in moduleSizes, uses the first recorded module size. For example, two
        // taint runs on a 1.5 MiB module at 620 s/MiB give a total of 1860 s and 930 s (15.5 min)
        // per run.
        val taintRuns = runs.filter { isTaintView(it.view) }
        if (taintRuns.isNotEmpty() && inputSnapshot.moduleSizes.isNotEmpty()) {
            var preRunEstimateSeconds = 0.0
            for (run in taintRuns) {
                val modulePath = run.moduleBc?.trim()?.takeIf { it.isNotBlank() }
                val moduleBytes = modulePath?.let { inputSnapshot.moduleSizes[it] }
                    ?: inputSnapshot.moduleSizes.values.firstOrNull()
                if (moduleBytes != null && moduleBytes > 0) {
                    val sizeMiB = moduleBytes / (1024.0 * 1024.0)
                    preRunEstimateSeconds += sizeMiB * estimateSecondsPerMiB.get()
                }
            }
            if (preRunEstimateSeconds > 0.0) {
                val perRunEstimate = preRunEstimateSeconds / taintRuns.size
                logger.lifecycle(
                    "stigRunPhasar: ── PRE-RUN ESTIMATE (from file size) ── taintRuns={} perRun={} s ({} min) total={} s ({} min) [factor={} s/MiB]",
                    taintRuns.size,
                    formatSeconds(perRunEstimate),
                    formatSeconds(perRunEstimate / 60.0),
                    formatSeconds(preRunEstimateSeconds),
                    formatSeconds(preRunEstimateSeconds / 60.0),
                    formatSeconds(estimateSecondsPerMiB.get()),
                )
            }
        }

        val runLogFile = out.resolve("phasar_run_log.json")
        val runLogEntries = mutableListOf<Map<String, Any?>>()
        // Resolved once for the run log records. wrapWithSystemdRunIfAvailable resolves it again
        // with the same precedence to decide whether to wrap.
        val effectiveMemoryMax = (System.getenv("STIG_PHASAR_MEMORY_MAX") ?: phasarMemoryMax.orNull)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Holds the scope name of the command that is running, and null between runs. The shutdown
        // hook reads it from another thread, which is why an atomic reference is used.
        val activeScopeRef = AtomicReference<String?>(null)
        // Stops the currently running systemd scope if the JVM exits mid-run.
        val shutdownHook = Thread({
            activeScopeRef.get()?.let { stopScope(it) }
        }, "stig-phasar-cleanup")
        Runtime.getRuntime().addShutdownHook(shutdownHook)

        // The finally block removes the hook even when a run throws, for example on a failed
        // postcondition, so the hook does not outlive this task in a long-lived JVM.
        try {
            // Runs go in plan order. A nonzero exit code is counted and logged without stopping
            // later runs, but a failed taint postcondition throws and ends the task.
            runs.forEachIndexed { index, run ->
                val runOut = File(run.outDir)
                runOut.mkdirs()
                val runLabel = runLabel(run)
                val runEntryPoints = run.entryPoints
                    .joinToString(", ") { entryPointNames[it] ?: it }
                    .ifBlank { "<none>" }
                logger.lifecycle(
                    "stigRunPhasar [{}/{}] start view='{}' run='{}' entryPoints={} names={} out={}",
                    index + 1,
                    runs.size,
                    run.view,
                    runLabel,
                    run.entryPoints.size,
                    runEntryPoints,
                    runOut.absolutePath,
                )
                if (logger.isInfoEnabled) {
                    logger.info(
                        "stigRunPhasar:run details view='{}' config='{}' module='{}' profile='{}' roots={} sources={} sinks={}",
                        run.view,
                        run.config ?: "<none>",
                        run.moduleBc ?: "<unspecified>",
                        run.moduleProfile ?: "<none>",
                        summarizeForInfo(run.sliceFunctions ?: emptyList()),
                        summarizeEndpoints(run.sources),
                        summarizeEndpoints(run.sinks),
                    )
                }

                val runStartedAtNanos = System.nanoTime()
                // resolveRunCommand throws on empty args. The wrapping step may prefix the command
                // with systemd-run and attach a scope name.
                val cmd = resolveRunCommand(run)
                val scopedCmd = wrapWithSystemdRunIfAvailable(cmd)
                // Any view that is not a call-graph view writes to the taint log name, including
                // views that are neither.
                val logFile = runOut.resolve(
                    if (isCallGraphView(run.view)) "phasar.cg.out.txt" else "phasar.taint.out.txt",
                )

                // Uses the same fallback as the pre-run estimate. moduleMiB is null only when no
                // module file with a nonzero size was recorded.
                val moduleBytes = run.moduleBc?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { inputSnapshot.moduleSizes[it] }
                    ?: inputSnapshot.moduleSizes.values.firstOrNull()
                val moduleMiB: Double? = moduleBytes?.let { it / (1024.0 * 1024.0) }
                val estimateFromFileSize: Double? = moduleMiB?.let { it * estimateSecondsPerMiB.get() }

                val startedAtIso = ISO_FORMATTER.format(Instant.now())
                // The STARTED record is flushed before the launch, so a killed build still leaves
                // evidence of the run in progress. The finished record is appended as a second
                // entry, so each run produces two entries.
                runLogEntries.add(linkedMapOf(
                    "run" to "${index + 1}/${runs.size}",
                    "view" to run.view,
                    "label" to runLabel,
                    "status" to "STARTED",
                    "startedAt" to startedAtIso,
                    "memoryMax" to effectiveMemoryMax,
                    "timeoutSeconds" to runTimeoutSeconds.get(),
                    "compilationUnits" to inputSnapshot.compilationUnitsCount,
                    "commandLine" to scopedCmd.command.joinToString(" "),
                    "scopeName" to scopedCmd.scopeName,
                    "outDir" to runOut.absolutePath,
                ))
                flushRunLog(runLogFile, runLogEntries)

                // The scope name is set just before the launch and cleared in finally. stopScope
                // is called after every run whatever the exit code, and it ignores a null name
                // when the command was not wrapped.
                activeScopeRef.set(scopedCmd.scopeName)
                // If the exec call throws, the finally block still clears the reference and stops
                // the scope, and the exception then leaves the loop.
                val rc: Int
                try {
                    rc = runPhasarCommandWrapped(scopedCmd.command, logFile)
                } finally {
                    activeScopeRef.set(null)
                    stopScope(scopedCmd.scopeName)
                }

                // The postcondition is checked only for taint views that exited with 0.
                // validateTaintRawResults throws on failure, so "passed" is recorded only when it
                // returns. Failed taint runs record "skipped(rc=N)" and other views record "n/a".
                val postcondition = if (rc == 0 && isTaintView(run.view)) {
                    validateTaintRawResults(run, runOut)
                    taintPostconditionChecks++
                    "passed"
                } else if (isTaintView(run.view)) {
                    "skipped(rc=$rc)"
                } else {
                    "n/a"
                }
                // logFailureDetails prints the log path and the last 20 log lines so the failure
                // can be read from Gradle output.
                if (rc != 0) {
                    failedRuns++
                    logger.lifecycle("stigRunPhasar: run failed for '{}' (rc={})", runLabel, rc)
                    logFailureDetails(
                        tool = "stigAnalyzeP6RunPhasar",
                        stage = run.view,
                        id = runLabel,
                        logFile = logFile,
                        outDir = runOut,
                    )
                } else {
                    successfulRuns++
                }

                // Call-graph output is normalized even after a nonzero exit code, so any partial
                // psr-cg.txt is still moved into place.
                if (isCallGraphView(run.view)) {
                    normalizeCallGraphDot(runOut)
                }
                // Each run's DOT listing goes to the info level; the summary over the whole output
                // directory after the loop is logged at lifecycle.
                logDotArtifacts("stigRunPhasar:${run.view}", runOut, atLifecycle = false)

                // The elapsed time covers the command, the scope stop, the postcondition check
                // with its retries, DOT normalization and the DOT listing, not only the PhASAR
                // process.
                val runElapsedMs = (System.nanoTime() - runStartedAtNanos) / 1_000_000
                val runElapsedSeconds = runElapsedMs / 1000.0

                // Metrics come only from successful taint runs. For example, N=2000 and D=500 give
                // a score of 1,000,000, which at the default 1.06e-06 is an estimate of 1.06 s.
                val taintComplexity = if (rc == 0 && isTaintView(run.view)) {
                    parseTaintComplexityMetrics(runOut)
                } else null
                val estimateFromND: Double? =
                    taintComplexity?.let { it.score * estimateSecondsPerNDUnit.get() }

                val finishedAtIso = ISO_FORMATTER.format(Instant.now())
                // Numeric fields are written as strings with three decimals, including fileSizeMiB
                // and NxD, because formatSeconds is reused for them.
                runLogEntries.add(linkedMapOf(
                    "run" to "${index + 1}/${runs.size}",
                    "view" to run.view,
                    "label" to runLabel,
                    "status" to if (rc == 0) "OK" else "FAILED",
                    "startedAt" to startedAtIso,
                    "finishedAt" to finishedAtIso,
                    "elapsedSeconds" to formatSeconds(runElapsedSeconds),
                    "exitCode" to rc,
                    "postcondition" to postcondition,
                    "memoryMax" to effectiveMemoryMax,
                    "N" to taintComplexity?.nodeCount,
                    "D" to taintComplexity?.dataFactCount,
                    "NxD" to taintComplexity?.let { formatSeconds(it.score) },
                    "ndEstimateSeconds" to estimateFromND?.let { formatSeconds(it) },
                    "fileSizeMiB" to moduleMiB?.let { formatSeconds(it) },
                    "fileSizeEstimateSeconds" to estimateFromFileSize?.let { formatSeconds(it) },
                ))
                // flushRunLog rewrites the full list each time, so the file holds every record
                // written so far, not just the latest.
                flushRunLog(runLogFile, runLogEntries)
                if (rc == 0 && isTaintView(run.view)) {
                    // Accuracy compares each estimate with the measured runElapsedSeconds; a
                    // missing N×D estimate shows as 0.0 s and "n/a".
                    val ndInfo = if (taintComplexity != null) {
                        val ndAcc = estimateFromND?.let {
                            formatAccuracyPercent(it, runElapsedSeconds)
                        }
                        "  N×D: N=${taintComplexity.nodeCount} D=${taintComplexity.dataFactCount} " +
                            "N×D=${formatSeconds(taintComplexity.score)} → ${formatSeconds(estimateFromND ?: 0.0)} s " +
                            "(${ndAcc ?: "n/a"}% accurate)"
                    } else {
                        ""
                    }
                    val fileSizeInfo = if (moduleMiB != null && estimateFromFileSize != null) {
                        val fsAcc = formatAccuracyPercent(estimateFromFileSize, runElapsedSeconds)
                        "  fileSize: ${formatMiB(moduleBytes!!)} → ${formatSeconds(estimateFromFileSize)} s ($fsAcc% accurate)"
                    } else {
                        ""
                    }
                    logger.lifecycle(
                        "stigRunPhasar [{}/{}] done view='{}' run='{}' rc={} postcondition={} actual={} s{}{}",
                        index + 1,
                        runs.size,
                        run.view,
                        runLabel,
                        rc,
                        postcondition,
                        formatSeconds(runElapsedSeconds),
                        ndInfo,
                        fileSizeInfo,
                    )
                } else {
                    // Failed or non-taint runs print the raw elapsed double instead of the
                    // three-decimal string.
                    logger.lifecycle(
                        "stigRunPhasar [{}/{}] done view='{}' run='{}' rc={} postcondition={} ({} s)",
                        index + 1,
                        runs.size,
                        run.view,
                        runLabel,
                        rc,
                        postcondition,
                        runElapsedSeconds,
                    )
                }
            }
        } finally {
            // runCatching absorbs the IllegalStateException that removeShutdownHook throws once
            // the JVM is already shutting down.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }

        // Scans the whole output directory recursively, so it also lists per-run DOT files placed
        // below it.
        logDotArtifacts("stigAnalyzeP6RunPhasar", out, atLifecycle = true)
        // The output phase is always reported as passed; failed runs show up only in the summary
        // counts.
        logger.stigLogValidationResult(
            taskName = taskName,
            phase = "output generation",
            passed = true,
            checks = 2,
            summary = "successfulRuns=$successfulRuns failedRuns=$failedRuns taintPostconditions=$taintPostconditionChecks",
        )

        val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
        logger.lifecycle("stigRunPhasar: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Jackson infers the list element type from the declared return type through the reified
     * readValue.
     */
    private fun resolveRuns(): List<StigPhasarRunPlanEntry> {
        val input = runPlanFile.get().asFile
        if (!input.exists()) {
            throw GradleException("PhASAR run-plan file not found: ${input.absolutePath}")
        }
        return jacksonObjectMapper().readValue(input)
    }

    /**
     * The first argument is resolved through resolveExecutable. When moduleBc is set, every
     * --module= argument is replaced with it, or one is inserted right after the executable if
     * there is none. For example, ["tool","--module=a.bc","--x"] with moduleBc "b.bc" becomes
     * [resolved tool, "--module=b.bc", "--x"].
     */
    private fun resolveRunCommand(run: StigPhasarRunPlanEntry): List<String> {
        if (run.args.isEmpty()) {
            throw GradleException(
                "PhASAR run-plan args are empty for view='${run.view}' out='${run.outDir}'",
            )
        }
        val cmd = run.args.toMutableList()
        cmd[0] = resolveExecutable(cmd[0])
        val configuredModule = run.moduleBc?.trim().orEmpty()
        if (configuredModule.isNotBlank()) {
            var hasModuleArg = false
            for (i in cmd.indices) {
                val arg = cmd[i]
                if (arg.startsWith("--module=")) {
                    cmd[i] = "--module=$configuredModule"
                    hasModuleArg = true
                }
            }
            if (!hasModuleArg) {
                cmd.add(1, "--module=$configuredModule")
            }
        }
        return cmd
    }

    private fun isCallGraphView(view: String): Boolean {
        return StigAnalysisPaths.isCallGraphViewLabel(view)
    }

    private fun isTaintView(view: String): Boolean {
        return StigAnalysisPaths.isDataFlowViewLabel(view)
    }

    /**
     * The label falls back in order: the config file's base name, then the first entry point, then
     * outDir. For example, config "/p/cfg/taint.json" gives "taint.json".
     */
    private fun runLabel(run: StigPhasarRunPlanEntry): String {
        return run.config?.let { File(it).name }
            ?: run.entryPoints.firstOrNull()
            ?: run.outDir
    }

    /**
     * Each endpoint becomes its name plus optional marks. For example, ret=true with params 2,1,2
     * gives "name [ret;params=1,2]", and an endpoint with no marks is just its name.
     */
    private fun summarizeEndpoints(endpoints: List<StigRunPlanEndpointSummary>?): String {
        val safe = endpoints.orEmpty().map { endpoint ->
            val marks = mutableListOf<String>()
            if (endpoint.ret) marks += "ret"
            val params = endpoint.params.orEmpty().distinct().sorted()
            if (params.isNotEmpty()) {
                marks += "params=" + params.joinToString(",")
            }
            if (marks.isEmpty()) {
                endpoint.name
            } else {
                "${endpoint.name} [${marks.joinToString(";")}]"
            }
        }
        return summarizeForInfo(safe)
    }

    /**
     * Shows at most previewSize items followed by a count of the rest. For example, 45 items show
     * 30 and end with " (+15 more)".
     */
    private fun summarizeForInfo(items: List<String>, previewSize: Int = 30): String {
        if (items.isEmpty()) return "<none>"
        val preview = items.take(previewSize)
        val suffix = if (items.size > preview.size) " (+${items.size - preview.size} more)" else ""
        return preview.joinToString(", ").ifBlank { "<none>" } + suffix
    }

    /**
     * moduleSizes holds only files that exist with a nonzero size. Keys are the trimmed path
     * strings as written in the plan, so lookups in run() must use the same trimmed text.
     */
    private data class RunInputSnapshot(
        val compilationUnitsCount: Int,
        val moduleCount: Int,
        val moduleSizes: Map<String, Long> = emptyMap(),
    )

    /**
     * Logs the run plan, the compilation units and the module inputs, and returns the counts and
     * sizes run() needs for its estimates. It reads files but does not validate their contents.
     */
    private fun logRunInputs(runs: List<StigPhasarRunPlanEntry>): RunInputSnapshot {
        val taskName = "stigAnalyzeP6RunPhasar"
        val runPlan = runPlanFile.get().asFile
        val units = compilationUnitsFile.orNull?.asFile
        logger.stigLogInputPaths(
            taskName = taskName,
            paths = linkedMapOf(
                "runPlanFile" to runPlan,
                "compilationUnitsFile" to units,
            ),
        )

        logger.lifecycle(
            "stigRunPhasar: run-plan file={} size={} B",
            runPlan.absolutePath,
            if (runPlan.exists()) runPlan.length() else 0L,
        )
        /**
         * files counts distinct non-blank trimmed lines, while lines counts raw lines. For
         * example, ["a.c","a.c"," ",""] gives files=1 and lines=4.
         */
        val compilationUnitsCount = if (units != null && units.exists()) {
            val lines = units.readLines()
            val count = lines.map { it.trim() }.filter { it.isNotBlank() }.distinct().size
            logger.lifecycle(
                "stigRunPhasar: compilation units file={} files={} lines={}",
                units.absolutePath,
                count,
                lines.size,
            )
            val preview = lines.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(30)
            logger.info("stigRunPhasar: compilation units preview={}", preview.joinToString(", ").ifBlank { "<none>" })
            count
        } else {
            logger.lifecycle("stigRunPhasar: compilation units file=<unset>")
            0
        }

        /**
         * Reads --module= paths from the unmodified plan args, so paths that resolveRunCommand
         * later replaces are still sized and counted.
         */
        val modulePaths = runs
            .flatMap { run ->
                run.args
                    .mapNotNull { arg ->
                        if (arg.startsWith("--module=")) {
                            arg.removePrefix("--module=").trim()
                        } else {
                            null
                        }
                    }
            }
            .filter { it.isNotBlank() }
        val fromRuns = runs.mapNotNull { run ->
            run.moduleBc?.trim()?.takeIf { it.isNotBlank() }
        }
        /**
         * Deduplication is by string, so the same file written two ways counts twice.
         */
        val modules = (fromRuns + modulePaths).distinct()
        /**
         * Returning with empty moduleSizes disables the pre-run estimate and the file-size
         * estimates for every run.
         */
        if (modules.isEmpty()) {
            logger.lifecycle("stigRunPhasar: module paths=<none>")
            return RunInputSnapshot(compilationUnitsCount = compilationUnitsCount, moduleCount = 0)
        }

        val moduleSizes = mutableMapOf<String, Long>()
        logger.lifecycle("stigRunPhasar: module path count={}", modules.size)
        for (modulePath in modules) {
            val moduleFile = File(modulePath)
            // Missing or empty module files are logged with size 0 but left out of the map. Runs
            // on them therefore fall back to the first recorded module's size.
            val size = if (moduleFile.exists()) moduleFile.length() else 0L
            if (size > 0) {
                moduleSizes[modulePath] = size
            }
            logger.lifecycle(
                "stigRunPhasar: module.bc={} size={} ({})",
                moduleFile.absolutePath,
                size,
                formatMiB(size),
            )
        }
        return RunInputSnapshot(
            compilationUnitsCount = compilationUnitsCount,
            moduleCount = modules.size,
            moduleSizes = moduleSizes,
        )
    }

    companion object {
        /**
         * Gives timestamps with milliseconds and a UTC offset in the system zone, used for the
         * startedAt and finishedAt fields.
         */
        private val ISO_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .withZone(ZoneId.systemDefault())
    }

    /**
     * For example, 3,145,728 bytes gives "3.0 MiB"; Locale.US fixes the decimal point whatever the
     * default locale.
     */
    private fun formatMiB(bytes: Long): String {
        val mib = bytes / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MiB", mib)
    }

    /**
     * Renames psr-cg.txt to psr-cg.dot unless a .dot already exists, first directly in outDir and
     * then in the newest subdirectory. The newest subdirectory's dot file is then copied up to
     * outDir, overwriting any direct one.
     */
    private fun normalizeCallGraphDot(outDir: File) {
        val directTxt = outDir.resolve("psr-cg.txt")
        if (directTxt.exists()) {
            val directDot = outDir.resolve("psr-cg.dot")
            if (!directDot.exists()) {
                directTxt.renameTo(directDot)
            }
        }

        val newestRunDir = newestPhasarRunDir(outDir) ?: return
        val newestCgTxt = newestRunDir.resolve("psr-cg.txt")
        if (newestCgTxt.exists()) {
            val dot = newestRunDir.resolve("psr-cg.dot")
            if (!dot.exists()) {
                newestCgTxt.renameTo(dot)
            }
        }
        val newestCgDot = newestRunDir.resolve("psr-cg.dot")
        if (newestCgDot.exists()) {
            newestCgDot.copyTo(outDir.resolve("psr-cg.dot"), overwrite = true)
        }
    }

    /**
     * Picks the child directory with the latest modification time; on a tie maxByOrNull keeps the
     * first one listed. Returns null when outDir cannot be listed.
     */
    private fun newestPhasarRunDir(outDir: File): File? {
        val children = outDir.listFiles() ?: return null
        return children
            .filter { it.isDirectory }
            .maxByOrNull { it.lastModified() }
    }

    /**
     * Reads the whole log to take its last 20 lines and joins them with " | ", so the tail appears
     * as a single lifecycle line.
     */
    private fun logFailureDetails(
        tool: String,
        stage: String,
        id: String,
        logFile: File,
        outDir: File,
    ) {
        logger.lifecycle(
            "{}: {} failure details for '{}': log={}, outDir={}",
            tool,
            stage,
            id,
            logFile.absolutePath,
            outDir.absolutePath,
        )
        if (logFile.exists()) {
            val tail = logFile.readLines().takeLast(20)
            if (tail.isNotEmpty()) {
                logger.lifecycle(
                    "{}: {} last log lines: {}",
                    tool,
                    stage,
                    tail.joinToString(" | "),
                )
            }
        }
    }

    /**
     * Returns the exit code of the possibly wrapped command; the timeout value is read on each
     * call.
     */
    private fun runPhasarCommandWrapped(
        wrappedCmd: List<String>,
        logFile: File,
    ): Int {
        val timeoutSeconds = runTimeoutSeconds.get().toLong()
        return if (timeoutSeconds <= 0L) {
            execToFile(execOperations, wrappedCmd, null, logFile)
        } else {
            execToFileWithTimeout(wrappedCmd, null, logFile, timeoutSeconds)
        }
    }

    /**
     * Writes to a sibling .tmp file and moves it over the log, so the file is replaced whole
     * rather than rewritten in place. Write errors only produce a warning and never stop the runs.
     */
    private fun flushRunLog(logFile: File, entries: List<Map<String, Any?>>) {
        try {
            val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            val tmp = File(logFile.parentFile, logFile.name + ".tmp")
            tmp.writeText(mapper.writeValueAsString(entries))
            Files.move(tmp.toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            logger.warn("stigRunPhasar: failed to write run log to {}: {}", logFile.absolutePath, e.message)
        }
    }

    /**
     * scopeName is null when the command was not wrapped; stopScope and the shutdown hook treat
     * null as nothing to stop.
     */
    private data class ScopedCommand(
        val command: List<String>,
        val scopeName: String?,
    )

    /**
     * Returns the command unchanged on non-Linux systems or when no memory limit is set. If a
     * limit is set but systemd-run cannot be resolved, it throws; runCatching turns resolver
     * failures into null. For example, "8G" gives [systemd-run, --user, --scope,
     * --unit=stig-phasar-<pid>-<nanos>, -p, MemoryMax=8G, --, ...cmd].
     */
    private fun wrapWithSystemdRunIfAvailable(cmd: List<String>): ScopedCommand {
        val osName = System.getProperty("os.name", "")
        if (!osName.startsWith("Linux", ignoreCase = true)) return ScopedCommand(cmd, null)
        val memoryMax = (System.getenv("STIG_PHASAR_MEMORY_MAX") ?: phasarMemoryMax.orNull)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return ScopedCommand(cmd, null)

        val systemdRun = runCatching { resolveExecutable("systemd-run") }.getOrNull()
            ?: throw GradleException(
                "phasarMemoryMax='$memoryMax' was set but 'systemd-run' is not on PATH. Install systemd or unset STIG_PHASAR_MEMORY_MAX / -PphasarMemoryMax.",
            )

        /**
         * Process id plus nanoTime gives each run its own unit name, so consecutive runs do not
         * reuse a scope.
         */
        val scopeName = "stig-phasar-${ProcessHandle.current().pid()}-${System.nanoTime()}"
        val wrapped = mutableListOf(
            systemdRun,
            "--user",
            "--scope",
            "--unit=$scopeName",
            "-p",
            "MemoryMax=$memoryMax",
            "--",
        )
        wrapped += cmd
        return ScopedCommand(wrapped, scopeName)
    }

    /**
     * Adds the .scope suffix if missing and waits up to 10 s. If systemctl is still running,
     * exitValue throws and the failure is logged at info level. A nonzero exit, as when the unit
     * no longer exists, is not logged.
     */
    private fun stopScope(scopeName: String?) {
        if (scopeName == null) return
        try {
            val unit = if (scopeName.endsWith(".scope")) scopeName else "$scopeName.scope"
            val p = ProcessBuilder("systemctl", "--user", "stop", unit)
                .redirectErrorStream(true)
                .start()
            p.waitFor(10, TimeUnit.SECONDS)
            val rc = p.exitValue()
            if (rc == 0) {
                logger.lifecycle("stigRunPhasar: stopped user scope '{}' (phasar-cli killed)", unit)
            }
        } catch (e: Exception) {
            logger.info("stigRunPhasar: failed to stop scope '{}': {}", scopeName, e.message)
        }
    }

    /**
     * The checks run in a fixed order: find the raw file with retries, require it to be non-empty,
     * then require every entry point to appear, which is fatal. Sources only warn when all are
     * missing, and sinks only log at lifecycle when all are missing.
     */
    private fun validateTaintRawResults(run: StigPhasarRunPlanEntry, outDir: File) {
        val rawFile = findLatestRawResultsFileWithRetry(outDir)
            ?: throw GradleException(
                "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
                    "missing psr-raw-results.txt under ${outDir.absolutePath}",
            )
        // Existence is checked again because the file found by the search may be gone by now.
        if (!rawFile.exists() || rawFile.length() <= 0L) {
            throw GradleException(
                "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
                    "raw results file is empty: ${rawFile.absolutePath}",
            )
        }

        val requiredSymbols = linkedSetOf<String>()
        run.entryPoints.forEach { symbol ->
            val normalized = normalizeLlSymbol(symbol)
            if (normalized.isNotBlank()) requiredSymbols += normalized
        }
        // With no entry points the method returns here, so source and sink symbols are not checked
        // at all.
        if (requiredSymbols.isEmpty()) return

        val rawText = rawFile.readText()
        val missing = requiredSymbols.filterNot { symbol -> rawContainsSymbol(rawText, symbol) }
        if (missing.isNotEmpty()) {
            val preview = missing.take(20)
            val suffix = if (missing.size > preview.size) " (+${missing.size - preview.size} more)" else ""
            throw GradleException(
                "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
                    "raw results missing required symbols ${preview.joinToString(", ")}$suffix " +
                    "(raw=${rawFile.absolutePath})",
            )
        }

        val sourceSymbols = run.sources.orEmpty()
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
        if (sourceSymbols.isNotEmpty()) {
            val missingSources = sourceSymbols.filterNot { symbol -> rawContainsSymbol(rawText, symbol) }
            if (missingSources.size == sourceSymbols.size) {
                val preview = missingSources.take(20)
                val suffix = if (missingSources.size > preview.size) " (+${missingSources.size - preview.size} more)" else ""
                val msg =
                    "stigRunPhasar postcondition: view='${run.view}' run='${runLabel(run)}': " +
                        "raw results missing all configured source symbols ${preview.joinToString(", ")}$suffix " +
                        "(raw=${rawFile.absolutePath})"
                logger.warn("$msg — continuing (non-fatal)")
            }
        }

        val sinkSymbols = run.sinks.orEmpty()
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
        if (sinkSymbols.isNotEmpty()) {
            val missingSinks = sinkSymbols.filterNot { symbol -> rawContainsSymbol(rawText, symbol) }
            if (missingSinks.size == sinkSymbols.size) {
                // Lifecycle (not warning): this is expected when no propagation evidence exists for configured sinks.
                logger.lifecycle(
                    "stigRunPhasar: raw results contain no configured sink symbols for view='{}' run='{}' (expected for no-evidence cases): {}",
                    run.view,
                    runLabel(run),
                    missingSinks.take(10).joinToString(", ").ifBlank { "<none>" },
                )
            }
        }
    }

    /**
     * Ten attempts with 200 ms sleeps between them means at most nine sleeps, about 1.8 s of
     * waiting, before returning null.
     */
    private fun findLatestRawResultsFileWithRetry(
        outDir: File,
        maxAttempts: Int = 10,
        sleepMillis: Long = 200,
    ): File? {
        repeat(maxAttempts) { attempt ->
            val found = findLatestRawResultsFile(outDir)
            if (found != null) return found
            if (attempt + 1 < maxAttempts) {
                Thread.sleep(sleepMillis)
            }
        }
        return null
    }

    /**
     * A results file directly in outDir wins. Otherwise the recursive walk picks the most recently
     * modified file, which may be in a nested run directory.
     */
    private fun findLatestRawResultsFile(outDir: File): File? {
        val direct = outDir.resolve("psr-raw-results.txt")
        if (direct.exists()) return direct
        return outDir.walkTopDown()
            .filter { it.isFile && it.name == "psr-raw-results.txt" }
            .maxByOrNull { it.lastModified() }
    }

    /**
     * The last check accepts any plain substring, so a symbol also matches inside a longer name;
     * for example, "foo" is found in "foobar".
     */
    private fun rawContainsSymbol(rawText: String, normalizedSymbol: String): Boolean {
        if (normalizedSymbol.isBlank()) return false
        return rawText.contains("'$normalizedSymbol'") ||
            rawText.contains("@$normalizedSymbol(") ||
            rawText.contains(normalizedSymbol)
    }

    private fun normalizeLlSymbol(symbol: String): String {
        return symbol.trim().removePrefix("@")
    }

    /**
     * Collects every .dot file below root, matching the extension case-insensitively and sorting
     * by absolute path. It lists the first 30 relative paths with their sizes and reports how many
     * more there are.
     */
    private fun logDotArtifacts(scope: String, root: File, atLifecycle: Boolean) {
        if (!root.exists()) {
            logByLevel(atLifecycle, "{}: artifact root missing: {}", scope, root.absolutePath)
            return
        }
        val dots = root.walkTopDown()
            .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
            .sortedBy { it.absolutePath }
            .toList()
        if (dots.isEmpty()) {
            logByLevel(atLifecycle, "{}: dot artifacts: <none> under {}", scope, root.absolutePath)
            return
        }
        val totalBytes = dots.sumOf { it.length() }
        logByLevel(
            atLifecycle,
            "{}: dot artifacts count={} totalBytes={} under {}",
            scope,
            dots.size,
            totalBytes,
            root.absolutePath,
        )
        val preview = dots.take(30)
            .joinToString(", ") { file -> "${file.relativeTo(root).invariantSeparatorsPath} (${file.length()} B)" }
        logByLevel(atLifecycle, "{}: dot files: {}", scope, preview)
        if (dots.size > 30) {
            logByLevel(atLifecycle, "{}: dot list truncated ({} more)", scope, dots.size - 30)
        }
    }

    /**
     * Sends the message to lifecycle or to info, so the same DOT listing can be prominent at the
     * end and quiet per run.
     */
    private fun logByLevel(atLifecycle: Boolean, message: String, vararg args: Any?) {
        if (atLifecycle) logger.lifecycle(message, *args) else logger.info(message, *args)
    }

    /**
     * Holds the N and D line counts and their product score, which run() multiplies by
     * estimateSecondsPerNDUnit.
     */
    private data class TaintComplexityMetrics(
        val nodeCount: Long,
        val dataFactCount: Long,
        val score: Double,
    )

    /**
     * Counts lines that start with "N:" or "D:" after leading whitespace. For example, 120 N lines
     * and 40 D lines give a score of 4800. It returns null when either count is zero, and it uses
     * the finder without retry because validation has already run.
     */
    private fun parseTaintComplexityMetrics(outDir: File): TaintComplexityMetrics? {
        val rawFile = findLatestRawResultsFile(outDir) ?: return null
        var nodeLines = 0L
        var factLines = 0L
        rawFile.forEachLine { line ->
            val trimmed = line.trimStart()
            when {
                trimmed.startsWith("N:") -> nodeLines++
                trimmed.startsWith("D:") -> factLines++
            }
        }
        if (nodeLines <= 0L || factLines <= 0L) return null
        val score = nodeLines.toDouble() * factLines.toDouble()
        if (!score.isFinite() || score <= 0.0) return null
        return TaintComplexityMetrics(
            nodeCount = nodeLines,
            dataFactCount = factLines,
            score = score,
        )
    }

    /**
     * Accuracy is 100 − |estimate − actual| / actual × 100 and can go negative. For example, an
     * estimate of 90 s against 100 s actual gives 90.0, and 250 s against 100 s gives -50.0.
     */
    private fun formatAccuracyPercent(estimatedSeconds: Double, actualSeconds: Double): String {
        if (actualSeconds <= 0.0 || !estimatedSeconds.isFinite()) return "n/a"
        val deltaPercent = kotlin.math.abs(estimatedSeconds - actualSeconds) / actualSeconds * 100.0
        val accuracy = 100.0 - deltaPercent
        return String.format(Locale.ROOT, "%.1f", accuracy)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator with three decimals; it is also used to
     * format MiB values and N×D scores.
     */
    private fun formatSeconds(seconds: Double): String {
        return String.format(Locale.ROOT, "%.3f", seconds)
    }
}
