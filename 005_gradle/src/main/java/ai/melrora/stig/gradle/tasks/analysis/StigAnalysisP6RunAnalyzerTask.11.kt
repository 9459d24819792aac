package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.dsl.ANALYZER_EXECUTION_DSL_VALUE_SOURCE_KEYS
import ai.melrora.stig.gradle.dsl.DslValueSource
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.formatStigDurationSeconds
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.Locale
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import org.gradle.api.GradleException

internal fun parseNativeAnalyzerEvent(line: String): NativeAnalyzerEvent? {
    // The expected shape is "STIG | P6 | analyzer-run | TYPE | k=v ...". With limit = 5, a payload
    // that itself contains " | " stays in parts[4].
    val parts = line.split(" | ", limit = 5)
    if (parts.size != 5 || parts[0] != "STIG" || parts[1] != "P6" || parts[2] != "analyzer-run") return null
    val type = runCatching { StigLogEvent.valueOf(parts[3]) }.getOrNull() ?: return null
    if (type !in setOf(StigLogEvent.START, StigLogEvent.PROGRESS, StigLogEvent.SUMMARY)) return null

    val fields = linkedMapOf<String, String>()
    val payload = parts[4].trim()
    if (payload.isNotEmpty()) {
        payload.split(' ').forEach { token ->
            val separator = token.indexOf('=')
            // Returning null from this inline forEach leaves the whole function, so one malformed
            // token rejects the entire line. A double space yields an empty token, which has no
            // '=', so that line is rejected too.
            if (separator <= 0 || separator == token.lastIndex) return null
            // The key ends at the first '=', so "a=b=c" gives key "a" and value "b=c". A repeated
            // key keeps its last value.
            fields[token.substring(0, separator)] = token.substring(separator + 1)
        }
    }
    return NativeAnalyzerEvent(type = type, fields = fields)
}

internal fun isLiveAnalyzerProgressLine(line: String): Boolean =
    parseNativeAnalyzerEvent(line) != null

/** Fails the task when any planned analyzer run failed. */
internal fun requireSuccessfulAnalyzerRuns(
    taskName: String,
    plannedRuns: Int,
    successfulRuns: Int,
    failedRunDetails: List<String>,
) {
    // Only failedRunDetails decides; plannedRuns and successfulRuns only feed the message.
    if (failedRunDetails.isEmpty()) return
    throw GradleException(
        "$taskName: ${failedRunDetails.size} of $plannedRuns analyzer run(s) failed; refusing to accept incomplete analysis evidence. " +
            "Successful runs=$successfulRuns. " +
            "Failures: ${failedRunDetails.joinToString(" | ")}",
    )
}

/**
 * Publishing is allowed only when there is no execution failure at all.
 */
internal fun analyzerOutputsMayBePublished(executionFailure: Throwable?): Boolean = executionFailure == null

internal fun reportAnalyzerStructuralProblems(
    problemReporter: GradleStigProblemReporter,
    passLabel: String,
    structuralProblems: List<StigProblem>,
) {
    if (structuralProblems.isEmpty()) return
    // Each problem is relabelled with the pass label, keeping its severity, details and cause.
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

internal fun requireTypedAnalyzerEvidence(
    analysisFile: File,
    problemReporter: StigProblemReporter,
): AnalysisResult =
    try {
        AnalysisResultJson.parseAndValidate(analysisFile)
    } catch (failure: Exception) {
        // The catch branch must stand in for an AnalysisResult, so this fail call ends the flow
        // rather than returning.
        problemReporter.fail(
            PostconditionViolated(
                message = "Analyzer output failed typed semantic validation.",
                severity = ProblemSeverity.CRITICAL,
                details = "analysisFile=${analysisFile.absolutePath}; ${failure.message ?: failure.javaClass.name}",
                cause = failure,
            ),
        )
    }

internal fun requireMaxSinksPerSolverArgument(
    args: List<String>,
    expected: Int?,
    runIdentity: String,
) {
    val option = "--max-sinks-per-solver"
    // The bare form "--max-sinks-per-solver 8" is caught here too, and it is rejected below
    // because it lacks '='.
    val configuredArguments = args.filter { it == option || it.startsWith("$option=") }
    if (configuredArguments.size > 1) {
        throw GradleException("Analyzer run plan has duplicate $option arguments for $runIdentity: $configuredArguments")
    }
    val actual =
        configuredArguments.singleOrNull()?.let { arg ->
            if (!arg.startsWith("$option=")) {
                throw GradleException("Analyzer run plan must serialize $option as $option=<positive integer> for $runIdentity")
            }
            arg.substringAfter('=').toIntOrNull()?.takeIf { it > 0 }
                ?: throw GradleException("Analyzer run plan has an invalid $option value for $runIdentity: '$arg'")
        }
    // A null expected value means the plan must carry no such argument. "=0" and "=abc" have
    // already been rejected as invalid.
    if (actual != expected) {
        throw GradleException(
            "Analyzer run-plan sink-capacity provenance mismatch for $runIdentity: " +
                "argument=${actual?.toString() ?: "all"}, " +
                "analyzerExecution.maxSinksPerSolver=${expected?.toString() ?: "all"}",
        )
    }
}

internal fun systemdScopeUnitName(scopeName: String): String =
    if (scopeName.endsWith(".scope")) scopeName else "$scopeName.scope"

internal fun parseSystemdScopeDiagnostics(
    unitName: String,
    output: String,
): SystemdScopeDiagnostics? {
    val properties =
        output
            .lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                // Lines without '=', or that start with '=', are skipped. If a key repeats, toMap
                // keeps its last value.
                if (separator <= 0) null else line.substring(0, separator) to line.substring(separator + 1).trim()
            }.toMap()
    // Empty output, or output with no KEY=VALUE line, yields null rather than an all-null
    // diagnostics object.
    if (properties.isEmpty()) return null
    // Values that are not numbers, such as "infinity" or "[not set]", give null. The limits are
    // kept as raw strings for that reason.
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

internal fun parseKernelOomEvidence(
    scopeName: String,
    output: String,
): KernelOomEvidence? {
    val line =
        output.lineSequence()
            .filter { it.contains(scopeName) && it.contains("oom-kill:") }
            .lastOrNull()
            ?.trim()
            ?: return null
    // The captured value stops at a comma or whitespace, so
    // "constraint=CONSTRAINT_MEMCG,nodemask=..." yields "CONSTRAINT_MEMCG".
    val constraint = Regex("""\bconstraint=([^,\s]+)""").find(line)?.groupValues?.getOrNull(1)
    val kind =
        when {
            "global_oom" in line || constraint == "CONSTRAINT_NONE" -> KernelOomKind.GLOBAL
            constraint == "CONSTRAINT_MEMCG" || "oom_memcg=" in line -> KernelOomKind.CGROUP
            else -> KernelOomKind.UNCLASSIFIED
        }
    return KernelOomEvidence(kind, constraint, line)
}

internal fun analyzerTerminationReason(
    exitCode: Int,
    systemdResult: String?,
    kernelOomKind: KernelOomKind?,
): String =
    when {
        // Order matters here. Success and 124 (the exit status of coreutils timeout on expiry) are
        // checked before any OOM evidence. Kernel evidence, being more specific, comes before
        // systemd's Result.
        exitCode == 0 -> "success"
        exitCode == 124 -> "timeout"
        kernelOomKind == KernelOomKind.GLOBAL -> "linux-global-oom"
        kernelOomKind == KernelOomKind.CGROUP -> "linux-cgroup-oom"
        systemdResult == "oom-kill" -> "linux-oom-kill"
        kernelOomKind != null -> "linux-oom-kill"
        // 137 is 128 + 9, a process ended by SIGKILL. It only applies when no OOM evidence
        // explains the kill.
        exitCode == 137 -> "sigkill-unclassified"
        else -> "exit-code"
    }

internal fun maximumReportedAnalyzerPeakRssMiB(lines: Sequence<String>): Long? {
    val patterns =
        listOf(
            Regex("""\bpeakRssMiB=(\d+)\b"""),
            Regex("""\bpeakRss=(\d+)\s+MiB\b"""),
        )
    // Both spellings are matched on every line and the largest value wins. For example,
    // "peakRssMiB=512" and "peakRss=640 MiB" give 640. Numbers that overflow Long are dropped, and
    // null means nothing was reported.
    return lines.flatMap { line ->
        patterns.asSequence().flatMap { regex -> regex.findAll(line) }
    }
        .mapNotNull { it.groupValues.getOrNull(1)?.toLongOrNull() }
        .maxOrNull()
}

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

internal fun validateP6ExecutionTaskConfiguration(
    maxParallelAnalyzerExecutions: Int,
    retryOnTimeout: Boolean,
    valueSources: Map<String, String>,
    maxParallelAnalyzerExecutionsSetBy: String = valueSources["maxParallelAnalyzerExecutions"].orEmpty(),
    maxSinksPerSolver: Int? = null,
    maxSinksPerSolverSetBy: String = valueSources["maxSinksPerSolver"].orEmpty(),
    maxAllowedRamAndSwapMiBSetBy: String = valueSources["maxAllowedRamAndSwapMiB"].orEmpty(),
) {
    require(maxParallelAnalyzerExecutions >= 1) {
        "analyzerExecution.maxParallelAnalyzerExecutions must be at least 1, got $maxParallelAnalyzerExecutions"
    }
    // Retry is rejected outright rather than ignored.
    require(!retryOnTimeout) {
        "analyzerExecution.retryOnTimeout=true is not supported by the current P6 runner; " +
            "automatic retry would need a distinct systemd scope and durable attempt log."
    }
    require(maxSinksPerSolver == null || maxSinksPerSolver > 0) {
        "analyzerExecution.maxSinksPerSolver must be positive or null, got $maxSinksPerSolver"
    }
    // Every recorded source name must be a DslValueSource entry name.
    val sources = valueSources.values.toSet()
    val knownSources = DslValueSource.entries.map { it.name }.toSet()
    val unknownSources = sources - knownSources
    require(unknownSources.isEmpty()) {
        "Unknown P6 DSL value source(s): ${unknownSources.sorted()}"
    }
    val missingSources = ANALYZER_EXECUTION_DSL_VALUE_SOURCE_KEYS - valueSources.keys
    require(missingSources.isEmpty()) {
        "Missing P6 DSL provenance for: ${missingSources.sorted()}"
    }
    val unexpectedSources = valueSources.keys - ANALYZER_EXECUTION_DSL_VALUE_SOURCE_KEYS
    require(unexpectedSources.isEmpty()) {
        "Unexpected P6 DSL provenance for: ${unexpectedSources.sorted()}"
    }
    // The *SetBy defaults are read from valueSources, so these checks only bite when a caller
    // passes separately logged values.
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

internal fun summarizeAnalyzerSinks(sinks: JsonNode): AnalyzerSinkSummary {
    require(sinks.isArray) { "Analyzer sinks must be a JSON array" }
    // A missing isConfigured counts as configured, and a missing leaked counts as not leaked.
    val configuredPhysicalSinks = sinks.filter { it.path("isConfigured").asBoolean(true) }
    // Several physical sink rows can share one logical sink symbol.
    val logicalSinks = configuredPhysicalSinks.groupBy { it.path("calleeSymbol").asText().ifEmpty { it.path("id").asText() } }
    val logicalLeaked = logicalSinks.values.count { sinksForSymbol -> sinksForSymbol.any { it.path("leaked").asBoolean(false) } }
    val configuredLeaked = configuredPhysicalSinks.count { it.path("leaked").asBoolean(false) }
    // Unconfigured rows are left out of every logical and physical count and are only tallied
    // here.
    val unconfiguredLeaked = sinks.count { !it.path("isConfigured").asBoolean(true) && it.path("leaked").asBoolean(false) }
    return AnalyzerSinkSummary(
        logicalSinks = logicalSinks.size,
        leakedLogicalSinks = logicalLeaked,
        physicalSinkSlots = configuredPhysicalSinks.size,
        configuredLeakedSinks = configuredLeaked,
        unconfiguredLeakedSinks = unconfiguredLeaked,
    )
}

/**
 * This overload mirrors the JsonNode one; both must count in the same way for their summaries to
 * agree.
 */
internal fun summarizeAnalyzerSinks(sinks: List<Sink>): AnalyzerSinkSummary {
    val configuredPhysicalSinks = sinks.filter { it.isConfigured }
    // Several physical sink rows can share one logical sink symbol.
    val logicalSinks = configuredPhysicalSinks.groupBy { sink -> sink.calleeSymbol.ifEmpty { sink.id } }
    return AnalyzerSinkSummary(
        logicalSinks = logicalSinks.size,
        leakedLogicalSinks = logicalSinks.values.count { sinksForSymbol -> sinksForSymbol.any { it.leaked } },
        physicalSinkSlots = configuredPhysicalSinks.size,
        configuredLeakedSinks = configuredPhysicalSinks.count { it.leaked },
        unconfiguredLeakedSinks = sinks.count { !it.isConfigured && it.leaked },
    )
}

private const val BYTES_PER_MIB_AS_DOUBLE = 1024.0 * 1024.0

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
    if (sourceCount <= 0 || sinkCount <= 0 || moduleSizeBytes == null || moduleSizeBytes <= 0L) {
        return null
    }
    // A NaN, infinite or non-positive rate cannot produce a meaningful estimate.
    if (secondsPerSourceMiB.isFinite() && secondsPerSourceMiB > 0.0) {
        val moduleSizeMiB = moduleSizeBytes.toDouble() / BYTES_PER_MIB_AS_DOUBLE
        // For example, 4 sources, a 2 MiB module (2097152 bytes) and 1.5 s per source-MiB give an
        // estimate of 12 s. sinkCount only gates the estimate and is reported; it is not part of
        // the formula.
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

internal fun analyzerEtaVariancePercent(
    estimatedSeconds: Double,
    actualSeconds: Double,
): Int? {
    // A zero estimate is rejected because it would be a division by zero. A zero actual is
    // allowed.
    if (estimatedSeconds.isFinite() && estimatedSeconds > 0.0 && actualSeconds.isFinite() && actualSeconds >= 0.0) {
        val variance = ((actualSeconds - estimatedSeconds) / estimatedSeconds) * 100.0
        if (variance.isFinite()) {
            // Here is a worked case: estimate 100 s and actual 150 s give 50. An actual of 0 s
            // would give -100, which is clamped to -99. The upper bound keeps toInt from wrapping.
            return variance.coerceAtLeast(-99.0).roundToLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            return null
        }
    }
    return null
}

internal fun analyzerRunEstimateSummary(estimate: AnalyzerRunEstimate): String =
    String.format(
        Locale.ROOT,
        "sources=%d sinks=%d module=%.1f MiB ETA=%s",
        estimate.sourceCount,
        estimate.sinkCount,
        estimate.moduleSizeMiB,
        formatStigDurationSeconds(estimate.estimatedSeconds),
    )

internal fun validateAnalyzerProvenance(
    tree: JsonNode,
    analysisFile: File,
    analyzerIdentity: StigCodeAnalyzerIdentity,
    expectedStigVersion: String,
    problemReporter: StigProblemReporter,
) {
    val configuration = tree.path("codeAnalysisConfiguration")
    val reportedStigVersion = configuration.path("stigVersion").asText("")
    val reportedAnalyzerVersion = configuration.path("analyzerSourceSha").asText("")
    val reportedPhasarVersion = configuration.path("phasarVersion").asText("")
    val mismatches =
        buildList {
            // Missing fields read as "", so an output without provenance fails each comparison it
            // lacks.
            if (reportedStigVersion != expectedStigVersion) add("stigVersion='$reportedStigVersion' expected '$expectedStigVersion'")
            if (reportedAnalyzerVersion != analyzerIdentity.version) {
                add("analyzerSourceSha='$reportedAnalyzerVersion' expected '${analyzerIdentity.version}'")
            }
            if (reportedPhasarVersion != analyzerIdentity.phasarVersion) {
                add("phasarVersion='$reportedPhasarVersion' expected '${analyzerIdentity.phasarVersion}'")
            }
        }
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
    // A missing schemaVersion is treated as 5, so older outputs take the lenient branch below.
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
    // All disagreements are collected first and reported as one failure, so a single run lists
    // every mismatch at once.
    val mismatches = mutableListOf<String>()
    val runSources = run.sources ?: emptyList()
    val runSinks = run.sinks ?: emptyList()
    if (run.sources == null) mismatches += "run plan omits sources[]"
    if (run.sinks == null) mismatches += "run plan omits sinks[]"
    val expectedSourceSymbols = endpointSymbols(mismatches, "run-plan sources[]", runSources)
    val expectedSinkSymbols = endpointSymbols(mismatches, "run-plan sinks[]", runSinks)

    val serializedSourceSymbols = serializedSymbols(tree, mismatches, "configuredSources")
    val serializedSinkSymbols = serializedSymbols(tree, mismatches, "configuredSinks")
    // Symbols are compared as sets, so order and run-plan duplicates do not count. Serialized
    // duplicates are reported separately.
    if (serializedSourceSymbols != expectedSourceSymbols) {
        mismatches += "configuredSources=$serializedSourceSymbols expected run-plan sources=$expectedSourceSymbols"
    }
    if (serializedSinkSymbols != expectedSinkSymbols) {
        mismatches += "configuredSinks=$serializedSinkSymbols expected run-plan sinks=$expectedSinkSymbols"
    }
    val expectedAnalysisKind = run.analysisKind.orEmpty().trim()
    val serializedAnalysisKind =
        tree.path("codeAnalysisConfiguration").path("analysisKind").asText("").trim()
    // A blank run-plan kind is always a mismatch, even when the serialized kind is blank too.
    if (expectedAnalysisKind.isBlank() || serializedAnalysisKind != expectedAnalysisKind) {
        mismatches += "analysisKind='$serializedAnalysisKind' expected run-plan analysisKind='$expectedAnalysisKind'"
    }

    val endpointSourceAsils =
        canonicalAsils(
            mismatches,
            "run-plan sources[].asil",
            runSources.map { it.asil },
        )
    val runPlanSourceAsils = canonicalAsils(mismatches, "run-plan sourceASILs", run.sourceASILs ?: emptyList())
    if (run.sourceASILs == null) mismatches += "run plan omits sourceASILs"
    // ASILs are compared as distinct, sorted canonical names, so their order and repetition in the
    // plan do not matter.
    if (runPlanSourceAsils != endpointSourceAsils) {
        mismatches += "sourceASILs=$runPlanSourceAsils expected from run-plan sources=$endpointSourceAsils"
    }

    val configPath = run.config.orEmpty().trim()
    val serializedConfigPath =
        tree.path("codeAnalysisConfiguration").path("configPath").asText("").trim()
    if (configPath.isBlank()) {
        mismatches += "run plan omits config"
    } else {
        // Both paths are made absolute against the working directory and normalized, so relative
        // and absolute spellings of one file compare equal.
        val expectedPath = File(configPath).toPath().toAbsolutePath().normalize()
        val actualPath = File(serializedConfigPath).toPath().toAbsolutePath().normalize()
        if (serializedConfigPath.isBlank() || actualPath != expectedPath) {
            mismatches += "configPath='$serializedConfigPath' expected '$expectedPath'"
        }

        val configFile = expectedPath.toFile()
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
        val expectedSidecarSources =
            endpointIdentities(mismatches, "run-plan sources[]", runSources)
        val expectedSidecarSinks =
            endpointIdentities(mismatches, "run-plan sinks[]", runSinks)
        // A missing or unparseable sidecar gives a null tree, so "omits" is also reported for both
        // groups.
        val actualSidecarSources = sidecarIdentities(sidecarTree, mismatches, "sources")
        val actualSidecarSinks = sidecarIdentities(sidecarTree, mismatches, "sinks")
        // Sidecar identities are compared as sorted lists, so a duplicated endpoint does count as
        // a difference here.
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

/** Rewrites each validated analyzer output root into the staging directory. */
internal fun remapAnalyzerRunPlanOutputs(
    runs: List<StigAnalyzerRunPlanEntry>,
    publishedRoot: File,
    stagingRoot: File,
): List<StigAnalyzerRunPlanEntry> {
    val normalizedPublishedRoot = publishedRoot.toPath().toAbsolutePath().normalize()
    val normalizedStagingRoot = stagingRoot.toPath().toAbsolutePath().normalize()

    fun remap(
        path: String,
        description: String,
    ): String {
        val normalizedPath = File(path).toPath().toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so "/b/p6x" does not count as inside
        // "/b/p6". Because of normalize, "/b/p6/../x" is rejected as well.
        if (!normalizedPath.startsWith(normalizedPublishedRoot)) {
            throw GradleException(
                "$description must be inside the declared P6 output directory " +
                    "'$normalizedPublishedRoot', got '$normalizedPath'",
            )
        }
        // With published root /b/p6 and staging root /b/s, "/b/p6/views/a" becomes "/b/s/views/a".
        // The root itself maps to the staging root.
        return normalizedStagingRoot.resolve(normalizedPublishedRoot.relativize(normalizedPath)).toString()
    }

    return runs.map { run ->
        val outArgumentCount = run.args.count { it.startsWith("--out=") }
        // Exactly one --out= argument is required, so the remapped outDir and the --out value
        // cannot point at different trees.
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

/**
 * Reads the bitcode transforms from [effectiveFile] when it exists, otherwise from
 * [configuredJson]; blank input yields the default configuration.
 */
internal fun readAnalysisBitcodeTransforms(
    effectiveFile: File?,
    configuredJson: String,
): BitcodeTransformsConfig {
    val raw =
        if (effectiveFile != null && effectiveFile.isFile) {
            effectiveFile.readText().trim()
        } else {
            configuredJson.trim()
        }
    if (raw.isBlank()) {
        return BitcodeTransformsConfig()
    }
    // Malformed JSON or unknown structure throws from Jackson rather than falling back to the
    // default.
    return jacksonObjectMapper().readValue(raw, BitcodeTransformsConfig::class.java)
}

private fun endpointSymbols(
    mismatches: MutableList<String>,
    label: String,
    endpoints: List<StigRunPlanEndpointSummary>,
): Set<String> {
    val names = endpoints.map { it.name.trim() }
    // Blank names are reported and then dropped, and duplicate names collapse in the set.
    if (names.any { it.isBlank() }) mismatches += "$label contains a blank endpoint symbol"
    return names.filter { it.isNotBlank() }.toSet()
}

private fun serializedSymbols(
    tree: JsonNode,
    mismatches: MutableList<String>,
    field: String,
): Set<String> {
    val node = tree.path("codeAnalysisConfiguration").path(field)
    if (!node.isArray) {
        mismatches += "analysis.json codeAnalysisConfiguration.$field is not an array"
        return emptySet()
    }
    val names = node.map { it.asText("").trim() }
    if (names.any { it.isBlank() }) mismatches += "analysis.json $field contains a blank symbol"
    if (names.size != names.toSet().size) {
        mismatches += "analysis.json $field contains duplicate symbols: $names"
    }
    return names.filter { it.isNotBlank() }.toSet()
}

private fun canonicalAsils(
    mismatches: MutableList<String>,
    label: String,
    rawValues: List<String?>,
): List<String> {
    val parsed =
        rawValues.map { raw ->
            val text = raw.orEmpty().trim()
            text to parseAsil(text)
        }
    val invalid = parsed.filter { it.second == null }.map { it.first }
    if (invalid.isNotEmpty()) mismatches += "$label contains unrecognized ASIL values: $invalid"
    // Invalid values are reported and dropped. The rest are deduplicated and sorted by their
    // natural order before being turned into names.
    return parsed.mapNotNull { it.second }.distinct().sorted().map { it.name }
}

private fun endpointIdentities(
    mismatches: MutableList<String>,
    label: String,
    endpoints: List<StigRunPlanEndpointSummary>,
): List<AnalyzerEndpointAsilIdentity> =
    endpoints.mapNotNull { endpoint ->
        val name = endpoint.name.trim()
        val asil = parseAsil(endpoint.asil.orEmpty())
        if (name.isBlank() || asil == null) {
            mismatches += "$label contains an incomplete endpoint: $endpoint"
            null
        } else {
            AnalyzerEndpointAsilIdentity(name, asil.name)
        }
    }
        .sortedWith(compareBy<AnalyzerEndpointAsilIdentity> { it.name }.thenBy { it.asil })

private fun sidecarIdentities(
    sidecarTree: JsonNode?,
    mismatches: MutableList<String>,
    group: String,
): List<AnalyzerEndpointAsilIdentity> {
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
