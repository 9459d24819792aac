package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.analyzer.validateStigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LinuxMemoryAvailability
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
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
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.InputChanges

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {

    companion object {
        private val ISO_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
    }

    @TaskAction
    fun run(inputChanges: InputChanges) {
        validateStartWithOptions(true)
        // The transformed-input path handles the whole execution. None of the steps below run for
        // it.
        if (usesTransformedInput()) {
            runTransformedAnalyzer()
            return
        }
        val taskPath = "stigAnalysisP6RunAnalyzer"
        writeRuntimeStatistics(emptyList())
        val reporter = getStigReporter()
        validateP6ExecutionTaskConfiguration(
            maxParallelAnalyzerExecutions = maxParallelAnalyzerExecutions.get(),
            retryOnTimeout = retryOnTimeout.get(),
            executionValueSources = executionValueSources.get(),
            maxParallelAnalyzerExecutionsSetBy = maxParallelAnalyzerExecutionsSetBy.get(),
            maxSinksPerSolver = maxSinksPerSolver.orNull,
            maxSinksPerSolverSetBy = maxSinksPerSolverSetBy.get(),
            maxAllowedRamAndSwapMiBSetBy = maxAllowedRamAndSwapMiBSetBy.get()
        )
        LlvmToolChecker.verifyAllOnce(execOperations)
        reporter.lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()
        val problemReporter = GradleStigProblemReporter(
            progressContextProjectPath = progressContextProjectPath.get(),
            taskPath = name,
            gradleLogger = logger,
            problemOutputFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            reporter = reporter
        )
        val incompleteBoundaryReviews = validateAnalysisEvidenceMode(taskPath, problemReporter)
        val verifierInputs = SymbolVerifierInputs(
            progressContextProjectPath = progressContextProjectPath.get(),
            verificationMode = verificationMode.get(),
            moduleLlFile = moduleLlFile.get().asFile,
            moduleBcFile = moduleBcFile.orNull?.asFile,
            requiredSymbolsFile = requiredSymbolsFile.orNull?.asFile,
            provenanceBcDir = provenanceBcDir.orNull?.asFile,
            provenanceCompileCommandsFile = provenanceCompileCommandsFile.orNull?.asFile,
            unresolvedApplicationSymbolsFile = unresolvedApplicationSymbolsFile.get().asFile,
            allowedExternalSymbolsFile = allowedExternalSymbolsFile.get().asFile,
            strippedBcFile = File(temporaryDir, "symbol-verification-strip-dead-prototypes.bc"),
            optBinary = optBinary.get(),
            nmBinary = nmBinary.get(),
            cxxfiltBinary = cxxfiltBinary.get(),
            ignoreSymbolPatterns = symbolIgnorePatterns.get(),
            failAt = failAt.orNull
        )
        val requiredSymbolAssessments = verifierInputs.verifyRequiredSymbolsPresent(
            execOperations = execOperations,
            gradleLogger = logger,
            taskPath = taskPath,
            problemReporter = problemReporter,
            reporter = reporter
        )
        val transformedUnresolved = p5UnresolvedApplicationSymbolsFile.orNull?.asFile
            ?.let { file ->
                jacksonObjectMapper().readValue(file, UnresolvedApplicationSymbolsReport::class.java).symbols
            }
            .orEmpty()
        // Symbols from the transformed report come first, so distinctBy keeps them over a
        // required-symbol assessment with the same key. The key is the mangled name when present,
        // otherwise the plain symbol. Sorting by symbol gives a stable report order.
        val earlyMissingSymbolReports = (transformedUnresolved + requiredSymbolAssessments)
            .distinctBy { symbol -> symbol.mangled ?: symbol.symbol }
            .sortedBy { symbol -> symbol.symbol }
        val publishedOutRoot = outputDir.get().asFile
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
        // The staging directory is emptied before use so output left by an earlier execution
        // cannot mix into this one.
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
        // Set only by the catch below, so the finally block can tell a thrown failure from a
        // normal finish or the early return.
        var analyzerExecutionFailure: Throwable? = null
        try {
        if (incompleteBoundaryReviews.isNotEmpty()) {
            problemReporter.reportAll(
                incompleteBoundaryReviews.map { boundary ->
                    CanonicalStigProblem(
                        category = ProblemCategory.CONFIGURATION,
                        ruleId = "incomplete-bitcode-transform-review",
                        requirementName = "Incomplete bitcode transform review",
                        subject = boundary.identity,
                        severity = boundary.severity,
                        failureCause =
                            "Active bitcode transform '${boundary.identity}' is not evidence-ready: ${boundary.problems.joinToString()}",
                        user = boundary.reason,
                        details = mapOf(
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
        // The provisional report goes into staging before any run, so staged output already
        // contains a report if a later step throws.
        writeProvisionalAnalysisReport(outRoot, incompleteBoundaryReviews, earlyMissingSymbolReports)

        val publishedRuns = resolveRuns()
        validateIndependentAnalyzerRunOutputs(
            runs = publishedRuns,
            declaredOutputRoot = publishedOutRoot
        )
        // publishedRuns keeps the declared output paths, which are validated and recorded in
        // state. runs points the same entries into the staging root, so the analyzer never writes
        // directly into the declared output.
        val runs = remapAnalyzerRunPlanOutputs(
            runs = publishedRuns,
            publishedOutputRoot = publishedOutRoot,
            stagedOutputRoot = outRoot
        )
        // Previous completed runs are trusted only when Gradle reports the execution as
        // incremental. A full rebuild reuses nothing.
        val previousAnalyzerState = if (inputChanges.isIncremental) {
            jacksonObjectMapper().readValue<StigCompletedAnalyzerRuns>(
                completedNativeRunsFile.get().asFile
            )
        } else {
            // Non-incremental executions start without any previously completed runs.
            StigCompletedAnalyzerRuns()
        }
        // Only changes to analyzerRunInputFiles count toward invalidating a previously completed
        // run.
        val analyzerInputChanges = inputChanges.getFileChanges(
            analyzerRunInputFiles
        ).map { change -> change.file }.toSet()
        val reusableRuns = reusableAnalyzerRuns(
            inputChangesAreAuthoritative = inputChanges.isIncremental,
            runs = publishedRuns,
            previousAnalyzerState = previousAnalyzerState,
            changedInputFiles = analyzerInputChanges
        )
        val completedRuns = mutableListOf<StigCompletedAnalyzerRun>()
        // An empty state file is still written, so a later incremental execution finds no runs to
        // reuse. The return happens inside the try, so the finally block still publishes the
        // staging output.
        if (runs.isEmpty()) {
            val analyzerStateFile = completedNativeRunsFile.get().asFile
            analyzerStateFile.parentFile.mkdirs()
            jacksonObjectMapper().writeValue(analyzerStateFile, StigCompletedAnalyzerRuns())
            reporter.lifecycle(StigLogEvent.PROGRESS, "no run-plan entries; skipping")
            // Nanoseconds are truncated to whole milliseconds before converting. For example,
            // 1_234_567_890 ns becomes 1234 ms, which is reported as 1.234 seconds.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            reporter.lifecycle(
                StigLogEvent.SUMMARY,
                "durationSeconds" to (elapsedMs / 1000.0)
            )
            return
        }
        val inputSnapshot = logRunInputs(runs)
        reporter.validationResult(
            "input validation",
            true,
            3,
            "runPlanEntries=${runs.size} compilationUnits=${inputSnapshot.compilationUnitsCount} modules=${inputSnapshot.moduleCount}"
        )

        var ok = 0
        var fail = 0
        val failureDetails = mutableListOf<Map<String, Any?>>()
        var postconditionChecked = 0
        // Entry points are trimmed, stripped of blanks and deduplicated across all runs, so each
        // name is demangled once.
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

        // The analyzer's identity is checked once, before any run is started or reused, against
        // the expected stig and Phasar versions.
        val analyzerExecutable = preparedAnalyzerExecutable.get().asFile.toPath().toAbsolutePath()
        val analyzerIdentity = StigCodeAnalyzerInstaller.readIdentity(analyzerExecutable)
        validateStigCodeAnalyzerIdentity(
            identity = analyzerIdentity,
            expectedStigVersion = stigVersion,
            expectedPhasarVersion = expectedAnalyzerPhasarVersion.orNull,
            location = analyzerExecutable.toString()
        )
        reporter.lifecycle(StigLogEvent.PROGRESS, "analyzer")
        reporter.lifecycle(StigLogEvent.PROGRESS, "  path            = {}", analyzerExecutable)
        reporter.lifecycle(StigLogEvent.PROGRESS, "  stig version    = {}", stigVersion)
        reporter.lifecycle(StigLogEvent.PROGRESS, "  provenance      = {}", analyzerIdentity.display)
        val analyzerBin = analyzerExecutable.toString()
        val runLog = File(outRoot, "stig_analyzer_run_log.json")
        val runLogEntries = mutableListOf<Any>()
        val effectiveMaxAllowedRamAndSwapMiB = this.maxAllowedRamAndSwapMiB.orNull
        val initialHostMemory = reportAvailableRamAndSwap(problemReporter)
        val activeScopeRef = AtomicReference<String?>(null)
        // Stops the systemd scope of a still running analyzer when the JVM shuts down.
        val cleanupHook = Thread({
            activeScopeRef.get()?.let { scopeName ->
                stopScope(scopeName)
            }
        }, "stig-phasar-cleanup")
        Runtime.getRuntime().addShutdownHook(cleanupHook)
        try {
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

                val command = resolveRunCommand(run, analyzerBin, stigVersion)
                // This relies on remapAnalyzerRunPlanOutputs returning the runs in the same order
                // and number as publishedRuns. request keeps the published outDir, which the reuse
                // lookup and the completed-run state are keyed by.
                val request = publishedRuns[runIndex]
                val reusableRun = reusableRuns[request.outDir]
                // A reused run copies its earlier published output into the fresh staging
                // directory, because staging was wiped above. If that output is gone, the task
                // throws rather than running the analyzer again.
                if (reusableRun != null) {
                    val previousOutputDir = File(request.outDir)
                    if (!previousOutputDir.isDirectory) {
                        throw IllegalStateException(
                            "Retained analyzer output is missing: $previousOutputDir"
                        )
                    }
                    fileSystemOperations.copy { spec ->
                        spec.from(previousOutputDir)
                        spec.into(outDir)
                    }
                    // Reused taint output is checked again against the current analyzer identity
                    // and stig version. It counts toward taintPostconditions just like a fresh
                    // run.
                    if (run.view.isTaintView()) {
                        validateTaintRawResults(
                            run = run,
                            outDir = outDir,
                            problemReporter = problemReporter,
                            identity = analyzerIdentity,
                            stigVersion = stigVersion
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
                    // The run log is rewritten after every entry, so it shows completed progress
                    // even if a later run throws.
                    flushRunLog(runLog, runLogEntries)
                    reporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "[{}/{}] reused native execution for '{}'; current evidence checks passed",
                        runIndex + 1,
                        runs.size,
                        runLabel
                    )
                    return@forEachIndexed
                }
                val scoped = wrapWithSystemdRunIfAvailable(command)
                val logFile = File(outDir, "${outDir.name}.log")

                // The --out= value is used only for the progress line below. Only the first such
                // argument is shown.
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

                // A blank or unknown moduleBc falls back to the first module size in the snapshot.
                // With no modules at all the size stays null.
                val runModuleBc = run.moduleBc?.trim()?.takeIf { it.isNotBlank() }
                val runModuleSizeBytes = runModuleBc
                    ?.let { inputSnapshot.moduleSizes[it] }
                    ?: inputSnapshot.moduleSizes.values.firstOrNull()
                // Workload estimates exist only for taint views. Other views log no workload and
                // leave the estimate fields in the run log null.
                val estimate = if (run.view.isTaintView()) {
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
                // The first run reuses the memory reading taken just before the loop instead of
                // reading it a second time.
                val hostMemoryAtStart = if (runIndex == 0) {
                    initialHostMemory
                } else {
                    LinuxMemoryAvailability.read()
                }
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
                    "hostMemoryAtStart" to hostMemoryAtStart?.let(::toRunLogMap)
                )
                runLogEntries.add(startEntry)
                flushRunLog(runLog, runLogEntries)

                // The scope name is visible to the shutdown hook only while the analyzer command
                // is running.
                activeScopeRef.set(scoped.scopeName)
                var scopeDiagnostics: SystemdScopeDiagnostics? = null
                val rc = try {
                    runPhasarCommandWrapped(
                        command = scoped.command,
                        logFile = logFile,
                        label = "${progressContextProjectPath.get()}:$runLabel"
                    )
                } finally {
                    activeScopeRef.set(null)
                    scopeDiagnostics = readSystemdScopeDiagnostics(scoped.scopeName)
                    stopScope(scoped.scopeName)
                }
                // 137 is 128 + 9, the exit status of a process killed by SIGKILL. Kernel OOM
                // evidence is only looked up for that code or when systemd reports an oom-kill
                // result.
                val kernelOomEvidence = if (
                    rc == 137 ||
                    scopeDiagnostics?.result == "oom-kill"
                ) {
                    readKernelOomEvidence(
                        scopeName = scoped.scopeName,
                        runStartedAt = runStartedMainAt
                    )
                } else {
                    null
                }
                // Peak RSS is only taken from the log of failed runs. It is recorded as a lower
                // bound because it comes from checkpoints the analyzer reported.
                val maximumAnalyzerPeakRssMiB =
                    if (rc == 0) {
                        null
                    } else {
                        maximumReportedAnalyzerPeakRssMiB(logFile)
                    }
                val terminationReason = analyzerTerminationReason(
                    exitCode = rc,
                    systemdScopeResult = scopeDiagnostics?.result,
                    kernelOomKind = kernelOomEvidence?.kind
                )
                val hostMemoryAtExit = LinuxMemoryAvailability.read()
                // The taint postcondition is checked only after exit code 0. A failed taint run is
                // marked skipped with its code, and other views are marked n/a.
                val postconditionStatus = if (rc == 0 && run.view.isTaintView()) {
                    validateTaintRawResults(
                        run = run,
                        outDir = outDir,
                        problemReporter = problemReporter,
                        identity = analyzerIdentity,
                        stigVersion = stigVersion
                    )
                    postconditionChecked += 1
                    "passed"
                } else {
                    if (run.view.isTaintView()) "skipped(rc=$rc)" else "n/a"
                }
                // A failed run does not stop the loop. Every run is attempted, and failures are
                // raised together by requireSuccessfulAnalyzerRuns after the loop.
                if (rc != 0) {
                    fail += 1
                    val terminationFields = analyzerTerminationFields(
                        runLabel = runLabel,
                        exitCode = rc,
                        terminationReason = terminationReason,
                        scopeDiagnostics = scopeDiagnostics,
                        kernelOomEvidence = kernelOomEvidence,
                        maximumAnalyzerPeakRssMiB =
                            maximumAnalyzerPeakRssMiB,
                        maxAllowedRamAndSwapMiB =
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
                    "systemdScope" to scopeDiagnostics?.let(::toRunLogMap),
                    "kernelOom" to kernelOomEvidence?.let(::toRunLogMap),
                    "maximumReportedAnalyzerPeakRssMiB"
                        to maximumAnalyzerPeakRssMiB,
                    "analyzerPeakRssMeasurement"
                        to maximumAnalyzerPeakRssMiB?.let {
                            "checkpoint-lower-bound"
                        },
                    "hostMemoryAfterExit" to hostMemoryAtExit?.let(::toRunLogMap)
                )
                runLogEntries.add(finishEntry)
                // Only runs that exit with 0 enter the completed state. A failed run is therefore
                // never offered for reuse on the next incremental execution.
                if (rc == 0) {
                    completedRuns.add(
                        StigCompletedAnalyzerRun(
                            request = request,
                            auditEntries = listOf(startEntry, finishEntry)
                        )
                    )
                }
                flushRunLog(runLog, runLogEntries)

                if (rc != 0) {
                    logFailureDetails(
                        taskName = "analyzer-run",
                        context = run.view,
                        detail = runLabel,
                        logFile = logFile,
                        outputDir = outDir
                    )
                }
                // Call-graph output is normalised whether or not the run succeeded.
                if (run.view.isCallGraphView()) {
                    normalizeCallGraphDot(outDir)
                }
                logDotArtifacts(run.view, outDir, aggregate = false)
                if (rc == 0 && run.view.isTaintView() && estimate != null) {
                    // Locale.ROOT keeps the sign and digits the same on every platform. For
                    // example, 12 becomes "+12%" and -5 becomes "-5%".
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
            // down. runCatching keeps that from replacing an error thrown by the loop.
            runCatching { Runtime.getRuntime().removeShutdownHook(cleanupHook) }
        }

        logDotArtifacts("aggregate", outRoot, aggregate = true)
        // If this throws, the state file below is not rewritten. Its previous contents stay in
        // place.
        requireSuccessfulAnalyzerRuns(
            taskName = taskPath,
            runs = runs.size,
            successful = ok,
            failures = failureDetails
        )
        // Only successful and reused runs are stored. The file is pretty-printed JSON read back by
        // the next incremental execution.
        val analyzerStateFile = completedNativeRunsFile.get().asFile
        analyzerStateFile.parentFile.mkdirs()
        jacksonObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(
                analyzerStateFile,
                StigCompletedAnalyzerRuns(completedRuns = completedRuns)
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
                    stagedOutputRoot = outRoot,
                    publishedOutputRoot = publishedOutRoot
                )
            } else {
                reporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "retained failed analyzer staging output at ${outRoot.absolutePath}; declared analysis output was not published"
                )
            }
        }
    }

}
