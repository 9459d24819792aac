package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.execToFile
import ai.melrora.stig.gradle.support.execToFileWithTimeout
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    companion object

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
        // Counts distinct trimmed, non-blank lines, so "a.c", " a.c" and an empty line together
        // count as 1.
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

        // "--module= a.bc" yields "a.bc"; blank values after the prefix are dropped.
        val modulesFromArgs = runs.flatMap { run ->
            run.args.mapNotNull { arg ->
                arg.takeIf { it.startsWith("--module=") }
                    ?.removePrefix("--module=")
                    ?.trim()
            }
        }.filter { it.isNotBlank() }
        // Paths from moduleBc and from --module= arguments are merged and deduplicated, keeping
        // first-seen order.
        val modules = (
            runs.mapNotNull { run -> run.moduleBc?.trim()?.takeIf { it.isNotBlank() } } +
                modulesFromArgs
            ).distinct()
        if (modules.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "module paths=<none>")
            return RunInputSnapshot(compilationUnits = compilationUnitsCount, modules = 0)
        }
        val moduleSizes = linkedMapOf<String, Long>()

        stigReporter.lifecycle(StigLogEvent.PROGRESS, "module path count={}", modules.size)
        for (modulePath in modules) {
            val moduleBc = File(modulePath)
            // A missing file is logged with size 0 and left out of moduleSizes, which only holds
            // positive sizes.
            val size = if (moduleBc.exists()) moduleBc.length() else 0L
            if (size > 0L) {
                moduleSizes[modulePath] = size
            }
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "module.bc={} size={} ({})", moduleBc.absolutePath, size, formatMiB(size))
        }
        return RunInputSnapshot(compilationUnits = compilationUnitsCount, modules = modules.size, moduleSizesByPath = moduleSizes)
    }

    private fun formatMiB(bytes: Long): String {
        val mib = bytes.toDouble() / (1024.0 * 1024.0)
        // Locale.US keeps the decimal point independent of the JVM locale, e.g. 5242880 bytes
        // gives "5.0 MiB".
        return String.format(Locale.US, "%.1f MiB", mib)
    }

    private fun normalizeCallGraphDot(outDir: File) {
        // Phasar may emit `psr-cg.txt` straight into the output directory.
        val directTxt = outDir.resolve("psr-cg.txt")
        if (directTxt.exists()) {
            val directDot = outDir.resolve("psr-cg.dot")
            // An existing .dot is never replaced by a renamed .txt.
            if (!directDot.exists()) {
                directTxt.renameTo(directDot)
            }
        }

        // The run directory with the latest modification time is taken as the newest run.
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
        // The newest run's graph always overwrites any psr-cg.dot already in outDir.
        newestCgDot.copyTo(outDir.resolve("psr-cg.dot"), overwrite = true)
    }

    private fun newestPhasarRunDir(outDir: File): File? {
        // Null when outDir is missing or not a directory, or when it has no subdirectories.
        return outDir.listFiles()
            ?.filter { it.isDirectory }
            ?.maxByOrNull { it.lastModified() }
    }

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

    private fun tailLines(file: File, limit: Int): List<String> {
        require(limit > 0)
        // Keeps only the last limit lines while streaming, so memory stays bounded for large logs.
        val tail = ArrayDeque<String>(limit)
        file.forEachLine { line ->
            if (tail.size == limit) {
                tail.removeFirst()
            }
            tail.addLast(line)
        }
        return tail.toList()
    }

    private fun runPhasarCommandWrapped(wrappedCmd: List<String>, logFile: File, progressContext: String): Int {
        val execution = stigReporter.toolStart(
            "stig-code-analyzer",
            "runContext" to progressContext,
            "launcher" to File(wrappedCmd.first()).name,
            "log" to logFile.absolutePath,
        )
        val timeout = runTimeoutSeconds.get().toLong()
        val exitCode = try {
            // A timeout of zero or less means the run is not time-limited, and its output is not
            // echoed line by line.
            if (timeout <= 0L) {
                execToFile(execOperations, wrappedCmd, null, logFile)
            } else {
                execToFileWithTimeout(wrappedCmd, null, logFile, timeout) { line ->
                    stigReporter.lifecycle(StigLogEvent.PROGRESS, "[{}] {}", progressContext, line)
                }
            }
        } catch (failure: Throwable) {
            // The tool run is closed with exit code -1 before rethrowing, so every toolStart has a
            // matching toolDone.
            stigReporter.toolDone(execution, -1, "result" to "launch-failed")
            throw failure
        }
        stigReporter.toolDone(execution, exitCode, "runContext" to progressContext)
        return exitCode
    }

    private fun flushRunLog(logFile: File, entries: List<Map<String, Any?>>) {
        // Mirror entries into the runtime-statistics file.
        writeRuntimeStatistics(entries)
        try {
            val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            // Written to a sibling .tmp file first so the log is replaced by a rename rather than
            // written in place.
            val tmpFile = File(logFile.parentFile, logFile.name + ".tmp")
            tmpFile.writeText(mapper.writeValueAsString(entries))
            tmpFile.renameTo(logFile)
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
        target.parentFile.mkdirs()
        val tmpFile = target.resolveSibling(target.name + ".tmp")
        val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
        mapper.writeValue(tmpFile, mapOf("schemaVersion" to 1, "runs" to entries))
        // The finished temp file replaces the target in one move, so the target is never partly
        // written.
        Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Wraps [cmd] in a `systemd-run` scope capped at [maxAllowedRamAndSwapMiB] MiB when the cap is
     * configured and we are on Linux. Otherwise the original command is returned.
     */
    private fun wrapWithSystemdRunIfAvailable(cmd: List<String>): ScopedCommand {
        val isLinux = System.getProperty("os.name", "").startsWith("Linux", ignoreCase = true)
        if (!isLinux) return ScopedCommand(cmd, null)
        // A null cap leaves the command unwrapped even on Linux.
        val capMiB = maxAllowedRamAndSwapMiB.orNull ?: return ScopedCommand(cmd, null)
        val capMemoryMax = "${capMiB}M"
        // When a cap is set but systemd-run cannot be found, the build fails instead of running
        // without the memory limit.
        val systemdRun = runCatching { resolveExecutable("systemd-run") }.getOrNull()
            ?: throw GradleException(
                "maxAllowedRamAndSwapMiB=$capMiB was set but 'systemd-run' is not on PATH. " +
                    "Install systemd or set analyzerExecution.maxAllowedRamAndSwapMiB = null in the Gradle Kotlin DSL.",
            )
        // Process id plus nanoTime keeps scope names distinct across concurrent builds and
        // repeated runs in one build.
        val scopeName = "stig-phasar-${ProcessHandle.current().pid()}-${System.nanoTime()}"
        return ScopedCommand(systemdScopeCommand(systemdRun, scopeName, capMemoryMax, cmd), scopeName)
    }
}
