package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.support.AvailableRamAndSwap
import ai.melrora.stig.gradle.support.ExecResult
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {

    companion object

    /**
     * Returns null rather than failing when there is no scope, systemctl is absent, or the unit
     * cannot be inspected.
     */
    private fun readSystemdScopeDiagnostics(scopeName: String?): SystemdScopeDiagnostics? {
        val name = scopeName ?: return null
        val systemctl = runCatching { resolveExecutable("systemctl") }.getOrNull() ?: return null
        val unitName = systemdScopeUnitName(name)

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
     * Returns null when there is no scope name, journalctl cannot be resolved, the command fails
     * or times out, or it exits non-zero.
     */
    private fun readKernelOomEvidence(scopeName: String?, startedAt: Instant): KernelOomEvidence? {
        val name = scopeName ?: return null
        val journalctl = runCatching { resolveExecutable("journalctl") }.getOrNull() ?: return null

        // The window runs from 5 seconds before the run started to 5 seconds after now, in epoch
        // seconds with journalctl's "@" prefix. Lines are filtered by the scope name and capped at
        // 20. The timeout is 10 seconds rather than the default 5.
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
     * Never throws: a failure to start, a timeout or any other exception is logged and turns into
     * null, so diagnostics cannot mask the analyzer's own result. Stderr is merged into stdout, so
     * the output holds both.
     */
    private fun captureDiagnosticCommand(command: List<String>, timeoutSeconds: Long = 5): ExecResult? = try {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // On timeout the process is killed, and the follow-up wait is capped at 2 seconds so
        // cleanup cannot stall the task.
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
     * A missing file or any read error yields null. useLines closes the file even when parsing
     * throws.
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
     * linkedMapOf keeps insertion order, so the fields appear in this order wherever they are
     * printed.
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
     * stage, run and exitCode are dropped from the key=value list because the view, run label and
     * rc are written out explicitly. Null values are omitted.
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
        "unit" to unitName,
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
     * Locale.US forces a dot as the decimal separator. For example, 1572864 bytes gives "1.5".
     */
    private fun toMiBText(bytes: Long): String = "%.1f".format(Locale.US, bytes / (1024.0 * 1024.0))

    /**
     * Best effort: errors and timeouts are only logged. A non-zero exit code is ignored silently.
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
            // Success is logged only for exit code 0.
            if (rc == 0) {
                stigReporter.info(StigLogEvent.DETAIL, "systemd scope cleanup completed for '{}'", unitName)
            }
        } catch (e: Exception) {
            stigReporter.info(StigLogEvent.DETAIL, "failed to stop scope '{}': {}", scopeName, e.message)
        }
    }

    private fun validateTaintRawResults(
        run: StigAnalyzerRunPlanEntry,
        outDir: File,
        problemReporter: GradleStigProblemReporter,
        analyzerIdentity: StigCodeAnalyzerIdentity,
        expectedStigVersion: String
    ) {
        // If several --out= arguments are present, the first one is used.
        val outFlag = run.args.firstOrNull { it.startsWith("--out=") }
            ?: problemReporter.fail(
                PostconditionViolated(
                    "Analyzer run plan has no --out= argument.",
                    severity = ProblemSeverity.CRITICAL,
                    technicalDetail = "view='${run.view}', run='${runLabel(run)}'"
                )
            )
        val analysisFile = File(outFlag.removePrefix("--out="))

        // A zero-byte output file is treated the same as a missing one.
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
                    technicalDetail = "view='${run.view}', run='${runLabel(run)}', analysisFile=${analysisFile.absolutePath}"
                )
            )
        }
    }
}
