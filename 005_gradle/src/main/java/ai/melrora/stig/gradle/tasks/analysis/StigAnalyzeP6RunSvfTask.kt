/*
 * Runs every entry of a JSON run plan as an external SVF command inside a Gradle task, sending
 * each command's output to an svf.out.txt log in that entry's own directory and logging progress,
 * failures and the .dot files found afterwards. run() loads the plan through resolveRuns and
 * demangles the distinct entry-point symbols once for display. It then builds each entry's command
 * with resolveRunCommand and executes it through execToFile. A non-zero exit code is counted and
 * logged with the log tail, but the loop goes on to later entries and the task does not throw for
 * it. The task is skipped when codePresent is false, and by default it wipes outputDir first.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSvfRunPlanEntry
import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.support.execToFile
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.sanitizeFileStem
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
abstract class StigAnalyzeP6RunSvfTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val runPlanFile: RegularFileProperty

    /**
     * Each entry writes to the outDir given in the plan, which this directory need not contain;
     * only this directory is declared as output and scanned for the final .dot summary.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    abstract val cleanOutputDir: Property<Boolean>

    init {
        cxxfiltBinary.convention("c++filt")
        codePresent.convention(true)
        cleanOutputDir.convention(true)
        // Gradle checks this predicate before the action runs, so with codePresent false neither
        // the output cleanup nor any SVF run happens.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        val taskName = "stigAnalyzeP6RunSvf"
        logger.lifecycle("$taskName: start")
        val startedAt = System.nanoTime()
        val outRoot = outputDir.get().asFile
        logger.stigLogInputPaths(taskName, linkedMapOf("runPlanFile" to runPlanFile.get().asFile))
        logger.stigLogOptionValues(taskName, linkedMapOf("cleanOutputDir" to cleanOutputDir.get(), "cxxfiltBinary" to cxxfiltBinary.get()))
        logger.stigLogOutputPaths(taskName, linkedMapOf("outputDir" to outRoot))
        // Cleanup comes before the plan is read, so an empty plan still leaves a freshly created,
        // empty output directory.
        if (cleanOutputDir.get() && outRoot.exists()) {
            outRoot.deleteRecursively()
            logger.lifecycle("stigRunSvf: cleaned output directory {}", outRoot.absolutePath)
        }
        outRoot.mkdirs()
        val selectedRuns = resolveRuns()
        // An empty plan returns before any validation or summary logging; elapsed time is shown in
        // seconds, e.g. 1500 ms becomes 1.5 s.
        if (selectedRuns.isEmpty()) {
            logger.lifecycle("stigRunSvf: no run-plan entries; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigRunSvf: done ({} s)", elapsedMs / 1000.0)
            return
        }
        logger.stigLogValidationResult(taskName, "input validation", true, 2, "runPlanEntries=${selectedRuns.size}")
        // Trimming, dropping blanks and de-duplicating means each symbol is demangled once, e.g.
        // [" _Z3foov", "_Z3foov", ""] becomes ["_Z3foov"]. The lookups below use the untrimmed
        // run.entryPoint, so a padded entry falls back to its raw text.
        val entryPoints = selectedRuns.map { it.entryPoint }.map(String::trim).filter(String::isNotBlank).distinct()
        val cxxfilt = cxxfiltBinary.get()
        val entryPointNames = buildSymbolDisplayNames(execOperations, entryPoints, cxxfilt)
        logger.lifecycle("stigRunSvf: settings runs={} entryPoints={}", selectedRuns.size, entryPoints.size)
        logger.lifecycle("stigRunSvf: entry points by name={}", entryPoints.joinToString(", ") { entryPointNames[it] ?: it }.ifBlank { "<none>" })
        var successfulRuns = 0
        var failedRuns = 0
        selectedRuns.forEachIndexed { index, run ->
            val outDir = File(run.outDir).apply { mkdirs() }
            val displayName = entryPointNames[run.entryPoint] ?: run.entryPoint
            logger.lifecycle(
                "stigRunSvf:callgraph [{}/{}] start entryPoint='{}' name='{}' module='{}' profile='{}' out={}",
                index + 1,
                selectedRuns.size,
                run.entryPoint,
                displayName,
                run.moduleBc,
                run.moduleProfile ?: "<none>",
                outDir.absolutePath
            )
            // The guard skips building the summary strings when info logging is off.
            if (logger.isInfoEnabled) {
                logger.info(
                    "stigRunSvf:run details sliceRoots={} args={}",
                    summarizeForInfo(run.sliceFunctions ?: emptyList()),
                    summarizeForInfo(run.args)
                )
            }
            val startedRunAt = System.nanoTime()
            // An entry with empty args throws here and ends the whole task, including any
            // remaining entries.
            val cmd = resolveRunCommand(run)
            val log = outDir.resolve("svf.out.txt")
            val rc = execToFile(execOperations, cmd, null, log)
            if (rc != 0) {
                failedRuns += 1
                logger.lifecycle("stigRunSvf: SVF failed for '{}' (rc={})", run.entryPoint, rc)
                logFailureDetails("stigAnalyzeP6RunSvf", run.entryPoint, log, outDir)
            } else {
                successfulRuns += 1
            }
            // The per-entry scope label falls back to "entry<n>" (1-based) for sanitizeFileStem,
            // and the listing is logged only at info level.
            logDotArtifacts("stigRunSvf:callgraph:${sanitizeFileStem(run.entryPoint, "entry${index + 1}")}", outDir, false)
            val runElapsedMs = (System.nanoTime() - startedRunAt) / 1_000_000
            logger.lifecycle(
                "stigRunSvf:callgraph [{}/{}] done entryPoint='{}' name='{}' rc={} ({} s)",
                index + 1,
                selectedRuns.size,
                run.entryPoint,
                displayName,
                rc,
                runElapsedMs / 1000.0
            )
        }
        // The summary of the whole output tree is logged at lifecycle level.
        logDotArtifacts("stigAnalyzeP6RunSvf", outRoot, true)
        logger.stigLogValidationResult(taskName, "output generation", true, 1, "successfulRuns=$successfulRuns failedRuns=$failedRuns")
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigRunSvf: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * A missing plan file throws. A plan of [] gives an empty list, which run() treats as nothing
     * to do, while JSON that does not map to the entry type lets Jackson's exception fail the
     * task.
     */
    private fun resolveRuns(): List<StigSvfRunPlanEntry> {
        val file = runPlanFile.get().asFile
        if (!file.exists()) throw GradleException("SVF run-plan file not found: ${file.absolutePath}")
        return jacksonObjectMapper().readValue<List<StigSvfRunPlanEntry>>(file)
    }

    /**
     * ["bash", "-lc", "svf ..."] is returned as is. For ["wpa", "-ander", ...] only element 0 is
     * replaced by resolveExecutable's result, and the copy leaves the plan entry's list untouched.
     */
    private fun resolveRunCommand(run: StigSvfRunPlanEntry): List<String> {
        if (run.args.isEmpty()) throw GradleException("SVF run-plan args are empty for entry='${run.entryPoint}' out='${run.outDir}'")
        // Shell invocations are passed through unchanged; otherwise the executable is resolved.
        if (run.args.size >= 2 && run.args[0] == "bash" && run.args[1] == "-lc") return run.args
        return run.args.toMutableList().also { it[0] = resolveExecutable(it[0]) }
    }

    /**
     * With 35 items and the default size of 30, the first 30 are joined and " (+5 more)" is
     * appended; ifBlank covers items that join to an empty string.
     */
    private fun summarizeForInfo(items: List<String>, previewSize: Int = 30): String {
        if (items.isEmpty()) return "<none>"
        val preview = items.take(previewSize)
        val suffix = if (items.size > preview.size) " (+${items.size - preview.size} more)" else ""
        return preview.joinToString(", ").ifBlank { "<none>" } + suffix
    }

    /**
     * Reads the whole log but prints only its last 20 lines on one line separated by " | "; a
     * missing or empty log produces just the first message.
     */
    private fun logFailureDetails(tool: String, entryPoint: String, logFile: File, outDir: File) {
        logger.lifecycle("{}: failure details for '{}': log={}, outDir={}", tool, entryPoint, logFile.absolutePath, outDir.absolutePath)
        if (logFile.exists()) {
            val tail = logFile.readLines().takeLast(20)
            if (tail.isNotEmpty()) {
                logger.lifecycle("{}: last log lines: {}", tool, tail.joinToString(" | "))
            }
        }
    }

    /**
     * Recursively collects files whose extension is "dot" in any case, sorted by normalized path
     * so the listing order is stable between runs. It then logs their count and total size,
     * followed by at most 30 of them with forward-slash paths relative to root.
     */
    private fun logDotArtifacts(scope: String, root: File, atLifecycle: Boolean) {
        if (!root.exists()) {
            logByLevel(atLifecycle, "{}: artifact root missing: {}", scope, root.absolutePath)
            return
        }
        val dots = root.walkTopDown()
            .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
            .sortedBy { it.toPath().normalize().toString() }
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
            preview.joinToString(", ") { dot -> "${dot.relativeTo(root).invariantSeparatorsPath} (${dot.length()} B)" }
        )
        if (dots.size > preview.size) {
            logByLevel(atLifecycle, "{}: dot list truncated ({} more)", scope, dots.size - preview.size)
        }
    }

    /**
     * Picks lifecycle when true and info otherwise, so the same messages can be shown by default
     * or only with --info.
     */
    private fun logByLevel(atLifecycle: Boolean, message: String, vararg args: Any?) {
        if (atLifecycle) {
            logger.lifecycle(message, *args)
        } else {
            logger.info(message, *args)
        }
    }

}
