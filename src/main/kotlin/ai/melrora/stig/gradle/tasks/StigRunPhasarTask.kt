/*
 * Runs every entry of a JSON run plan as an external PhASAR command, writing each run's console
 * output to a log file in that run's own output directory. run() reads the plan through
 * resolveRuns and logs the inputs through logRunInputs. For each entry it then builds the command
 * with resolveRunCommand and executes it through runPhasarCommand. Taint-view runs that exit with
 * 0 have their psr-raw-results.txt checked and scored. The scores and measured times of earlier
 * runs calibrate the time estimates of later ones. A non-zero exit code is counted and the loop
 * goes on, but a failed postcondition throws GradleException and ends the task.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.gradle.tasks.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.tasks.support.execToFile
import ai.melrora.stig.gradle.tasks.support.execToFileWithTimeout
import ai.melrora.stig.gradle.tasks.support.resolveExecutable
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.util.Locale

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

/**
 * The whole action is skipped through onlyIf when codePresent is false. Each plan entry writes to
 * its own outDir, which comes from the plan file, while outputDir is the root that is cleaned and
 * scanned.
 */
@CacheableTask
@Suppress("SpellCheckingInspection")
abstract class StigRunPhasarTask : DefaultTask() {
  /**
   * One successful taint run's complexity score paired with its measured wall time.
   * estimateSecondsFromComplexity uses elapsedSeconds / score as a seconds-per-score ratio.
   */
  private data class ComplexityCalibrationSample(
    val score: Double,
    val elapsedSeconds: Double,
  )

  /**
   * Counts of raw-result lines beginning with N: and D:, with score = N * D^3. For example, N=100
   * and D=10 give a score of 100,000.
   */
  private data class TaintComplexityMetrics(
    val nodeCount: Long,
    val dataFactCount: Long,
    val score: Double,
  )

  /**
   * The counts that run() reports in its input-validation log line.
   */
  private data class RunInputSnapshot(
    val compilationUnitsCount: Int,
    val moduleCount: Int,
  )

  @get:Inject
  abstract val execOperations: ExecOperations

  /**
   * Deserialized into a list of StigPhasarRunPlanEntry. RELATIVE sensitivity makes the cache key
   * depend on the file's relative path and its contents.
   */
  @get:InputFile
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val runPlanFile: RegularFileProperty

  /**
   * Only read to count and log the compilation units. The count is 0 when the property is unset or
   * the file is absent.
   */
  @get:InputFile
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val compilationUnitsFile: RegularFileProperty

  /**
   * Deleted and recreated at the start when cleanOutputDir is true, and scanned for .dot files at
   * the end.
   */
  @get:OutputDirectory abstract val outputDir: DirectoryProperty

  /**
   * A value of zero or below means no timeout (see runPhasarCommand).
   */
  @get:Input abstract val runTimeoutSeconds: Property<Int>

  /**
   * Passed to buildSymbolDisplayNames to produce readable names for the entry points in log lines.
   */
  @get:Input abstract val cxxfiltBinary: Property<String>

  @get:Input abstract val codePresent: Property<Boolean>

  @get:Input abstract val cleanOutputDir: Property<Boolean>

  init {
    runTimeoutSeconds.convention(0)
    cxxfiltBinary.convention("c++filt")
    codePresent.convention(true)
    cleanOutputDir.convention(true)
    onlyIf("code present") { codePresent.get() }
  }

  @TaskAction
  fun run() {
    val taskName = "stigRunPhasar"
    logger.lifecycle("$taskName: start")
    val startedAtNanos = System.nanoTime()
    val outRoot = outputDir.get().asFile
    logger.stigLogOptionValues(
      taskName,
      linkedMapOf(
        "runTimeoutSeconds" to runTimeoutSeconds.get(),
        "cleanOutputDir" to cleanOutputDir.get(),
        "cxxfiltBinary" to cxxfiltBinary.get(),
      ),
    )
    logger.stigLogOutputPaths(taskName, linkedMapOf("outputDir" to outRoot))
    // Deleting before mkdirs removes results of earlier executions, so run directories inside this
    // root cannot hand stale files to newestPhasarRunDir or findLatestRawResultsFile.
    if (cleanOutputDir.get() && outRoot.exists()) {
      outRoot.deleteRecursively()
      logger.lifecycle("stigRunPhasar: cleaned output directory {}", outRoot.absolutePath)
    }
    outRoot.mkdirs()
    val runs = resolveRuns()
    // An empty plan such as [] returns here, so none of the validation or artifact logging below
    // happens.
    if (runs.isEmpty()) {
      logger.lifecycle("stigRunPhasar: no run-plan entries; skipping")
      val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
      logger.lifecycle("stigRunPhasar: done ({} s)", elapsedMs / 1000.0)
      return
    }

    val inputSnapshot = logRunInputs(runs)
    logger.stigLogValidationResult(
      taskName,
      "input validation",
      true,
      3,
      "runPlanEntries=${runs.size} compilationUnits=${inputSnapshot.compilationUnitsCount} modules=${inputSnapshot.moduleCount}",
    )

    var successfulRuns = 0
    var failedRuns = 0
    var taintPostconditionChecks = 0
    // Entry points are trimmed, stripped of blanks and deduplicated across all runs, so each
    // symbol is passed to buildSymbolDisplayNames once. Where no display name exists, the lookups
    // below fall back to the raw symbol.
    val allEntryPoints =
      runs.flatMap { it.entryPoints }.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    val entryPointNames = buildSymbolDisplayNames(execOperations, allEntryPoints, cxxfiltBinary.get())
    val complexityCalibrationSamples = mutableListOf<ComplexityCalibrationSample>()
    logger.lifecycle(
      "stigRunPhasar: settings runs={} entryPoints={} timeoutSeconds={}",
      runs.size,
      allEntryPoints.size,
      runTimeoutSeconds.get(),
    )
    logger.lifecycle(
      "stigRunPhasar: entry points by name={}",
      allEntryPoints.map { entryPointNames[it] ?: it }.joinToString(", ").ifBlank { "<none>" },
    )
    // Runs execute one after another in plan order. Calibration samples build up across
    // iterations, so the order of the plan affects the estimates.
    runs.forEachIndexed { index, run ->
      val outDir = File(run.outDir)
      outDir.mkdirs()
      val runLabel = runLabel(run)
      logger.lifecycle(
        "stigRunPhasar [{}/{}] start view='{}' run='{}' entryPoints={} names={} out={}",
        index + 1,
        runs.size,
        run.view,
        runLabel,
        run.entryPoints.size,
        run.entryPoints.map { entryPointNames[it] ?: it }.joinToString(", ").ifBlank { "<none>" },
        outDir.absolutePath,
      )
      // The guard keeps the endpoint summaries from being built when info logging is off.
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
      val cmd = resolveRunCommand(run)
      // Call-graph and taint views use different log names. Every other view also gets the taint
      // name.
      val logFile = outDir.resolve(if (isCallGraphView(run.view)) "phasar.cg.out.txt" else "phasar.taint.out.txt")
      val rc = runPhasarCommand(cmd, logFile)
      var postconditionStatus = "n/a"
      // The postcondition runs only for a taint view that exited with 0. validateTaintRawResults
      // throws on failure, which stops all remaining runs. Views that are not taint views keep
      // "n/a".
      if (rc == 0 && isTaintView(run.view)) {
        validateTaintRawResults(run, outDir)
        postconditionStatus = "passed"
        taintPostconditionChecks++
      } else if (isTaintView(run.view)) {
        postconditionStatus = "skipped(rc=$rc)"
      }
      // A non-zero exit is only counted and its log tail printed, and the loop moves on to the
      // next entry.
      if (rc != 0) {
        failedRuns++
        logger.lifecycle("stigRunPhasar: run failed for '{}' (rc={})", runLabel, rc)
        logFailureDetails("stigRunPhasar", run.view, runLabel, logFile, outDir)
      } else {
        successfulRuns++
      }
      // Normalization happens whatever the exit code was, so a partial call graph is still renamed
      // and copied up.
      if (isCallGraphView(run.view)) {
        normalizeCallGraphDot(outDir)
      }
      logDotArtifacts("stigRunPhasar:${run.view}", outDir, atLifecycle = false)
      val runElapsedMs = (System.nanoTime() - runStartedAtNanos) / 1_000_000
      val runElapsedSeconds = runElapsedMs / 1000.0
      // With no calibration samples yet, the estimate falls back to the run's own elapsed time.
      // The first scored run therefore reports an estimate equal to its real time.
      val complexityMetrics = if (rc == 0 && isTaintView(run.view)) parseTaintComplexityMetrics(outDir) else null
      val estimatedSeconds = complexityMetrics?.let {
        estimateSecondsFromComplexity(it, complexityCalibrationSamples) ?: runElapsedSeconds
      }
      // The sample is added after the estimate is computed, so a run never calibrates its own
      // estimate.
      if (rc == 0 && complexityMetrics != null) {
        complexityCalibrationSamples +=
          ComplexityCalibrationSample(
            score = complexityMetrics.score,
            elapsedSeconds = runElapsedSeconds,
          )
      }
      // estimatedSeconds is non-null exactly when complexityMetrics is non-null, so requireNotNull
      // cannot fail here.
      if (estimatedSeconds != null) {
        val metrics = requireNotNull(complexityMetrics)
        logger.lifecycle(
          "stigRunPhasar [{}/{}] done view='{}' run='{}' rc={} postcondition={} ({} s) (estimated={} s; N={}, D={})",
          index + 1,
          runs.size,
          run.view,
          runLabel,
          rc,
          postconditionStatus,
          formatSeconds(runElapsedSeconds),
          formatSeconds(estimatedSeconds),
          metrics.nodeCount,
          metrics.dataFactCount,
        )
      } else {
        logger.lifecycle(
          "stigRunPhasar [{}/{}] done view='{}' run='{}' rc={} postcondition={} ({} s)",
          index + 1,
          runs.size,
          run.view,
          runLabel,
          rc,
          postconditionStatus,
          runElapsedSeconds,
        )
      }
    }

    // This final scan covers outRoot at lifecycle level, while the per-run scans above log at info
    // level.
    logDotArtifacts("stigRunPhasar", outRoot, atLifecycle = true)
    logger.stigLogValidationResult(
      taskName,
      "output generation",
      true,
      2,
      "successfulRuns=$successfulRuns failedRuns=$failedRuns taintPostconditions=$taintPostconditionChecks",
    )
    val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
    logger.lifecycle("stigRunPhasar: done ({} s)", elapsedMs / 1000.0)
  }

  /**
   * A missing plan file fails the task. readValue takes the target type
   * List<StigPhasarRunPlanEntry> from the declared return type.
   */
  private fun resolveRuns(): List<StigPhasarRunPlanEntry> {
    val file = runPlanFile.get().asFile
    if (!file.exists()) {
      throw GradleException("PhASAR run-plan file not found: ${file.absolutePath}")
    }
    return jacksonObjectMapper().readValue(file)
  }

  /**
   * args[0] is the executable and is resolved through resolveExecutable. When moduleBc is set,
   * every existing --module= argument is replaced, or one is inserted right after the executable.
   * For example, ["phasar-cli","--config=c"] with moduleBc "a.bc" becomes [resolved,
   * "--module=a.bc", "--config=c"].
   */
  private fun resolveRunCommand(
    run: StigPhasarRunPlanEntry,
  ): List<String> {
    if (run.args.isEmpty()) {
      throw GradleException("PhASAR run-plan args are empty for view='${run.view}' out='${run.outDir}'")
    }
    val cmd = run.args.toMutableList()
    cmd[0] = resolveExecutable(cmd[0])

    val configuredModule = run.moduleBc?.trim().orEmpty()
    if (configuredModule.isNotBlank()) {
      var hasModuleArg = false
      for (i in cmd.indices) {
        if (cmd[i].startsWith("--module=")) {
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

  /**
   * This is a case-insensitive prefix test, so "View1" and any name beginning with view1 both
   * count.
   */
  private fun isCallGraphView(view: String): Boolean = view.startsWith("view1", ignoreCase = true)

  /**
   * The view0 and view3 to view6 prefixes are taint views. A view such as view2 is neither a taint
   * view nor a call-graph view, so it gets no postcondition, no scoring and no dot normalization.
   */
  private fun isTaintView(view: String): Boolean =
    view.startsWith("view0", ignoreCase = true) ||
      view.startsWith("view3", ignoreCase = true) ||
      view.startsWith("view4", ignoreCase = true) ||
      view.startsWith("view5", ignoreCase = true) ||
      view.startsWith("view6", ignoreCase = true)

  /**
   * The label is the config's file name, otherwise the first entry point, otherwise outDir. For
   * example, config "/x/taint.json" gives "taint.json".
   */
  private fun runLabel(run: StigPhasarRunPlanEntry): String =
    run.config?.let { File(it).name } ?: run.entryPoints.firstOrNull() ?: run.outDir

  /**
   * Each endpoint becomes its name plus a bracket listing ret and its distinct sorted params. For
   * example, ret=true with params [2,1,2] gives "f [ret;params=1,2]".
   */
  private fun summarizeEndpoints(endpoints: List<StigRunPlanEndpointSummary>?): String =
    summarizeForInfo(
      (endpoints ?: emptyList()).map { endpoint ->
        val kinds = mutableListOf<String>()
        if (endpoint.ret) {
          kinds += "ret"
        }
        val params = endpoint.params.orEmpty().distinct().sorted()
        if (params.isNotEmpty()) {
          kinds += "params=${params.joinToString(",")}"
        }
        if (kinds.isEmpty()) {
          endpoint.name
        } else {
          "${endpoint.name} [${kinds.joinToString(";")}]"
        }
      },
    )

  /**
   * Shows at most previewSize items. For example, 35 items give the first 30 followed by " (+35-30
   * more)", that is " (+5 more)".
   */
  private fun summarizeForInfo(
    items: List<String>,
    previewSize: Int = 30,
  ): String {
    if (items.isEmpty()) return "<none>"
    val preview = items.take(previewSize)
    val suffix = if (items.size > preview.size) " (+${items.size - preview.size} more)" else ""
    return preview.joinToString(", ").ifBlank { "<none>" } + suffix
  }

  /**
   * Modules are gathered from moduleBc and from the --module= arguments of the raw plan args, then
   * deduplicated. An argument that resolveRunCommand would override is still counted. A module
   * file that does not exist is logged with size 0.
   */
  private fun logRunInputs(runs: List<StigPhasarRunPlanEntry>): RunInputSnapshot {
    val taskName = "stigRunPhasar"
    val planFile = runPlanFile.get().asFile
    val compilationUnitsFileRef = compilationUnitsFile.orNull?.asFile
    logger.stigLogInputPaths(
      taskName,
      linkedMapOf(
        "runPlanFile" to planFile,
        "compilationUnitsFile" to compilationUnitsFileRef,
      ),
    )
    logger.lifecycle(
      "stigRunPhasar: run-plan file={} size={} B",
      planFile.absolutePath,
      if (planFile.exists()) planFile.length() else 0L,
    )
    val compilationUnitsCount: Int =
      if (compilationUnitsFileRef != null && compilationUnitsFileRef.exists()) {
        val rawLines = compilationUnitsFileRef.readLines()
        // Only unique, trimmed, non-blank lines count as compilation units, while "lines" reports
        // the raw line count.
        val cuLines = rawLines.map { it.trim() }.filter { it.isNotBlank() }
        val unique = cuLines.distinct()
        logger.lifecycle(
          "stigRunPhasar: compilation units file={} files={} lines={}",
          compilationUnitsFileRef.absolutePath,
          unique.size,
          rawLines.size,
        )
        logger.info(
          "stigRunPhasar: compilation units preview={}",
          unique.take(30).joinToString(", ").ifBlank { "<none>" },
        )
        unique.size
      } else {
        logger.lifecycle("stigRunPhasar: compilation units file=<unset>")
        0
      }
    val modulesFromArgs =
      runs
        .flatMap { run ->
          run.args.mapNotNull { arg ->
            if (arg.startsWith("--module=")) {
              arg.removePrefix("--module=").trim()
            } else {
              null
            }
          }
        }.filter { it.isNotBlank() }
    val modulesFromRuns =
      runs
        .mapNotNull { run ->
          run.moduleBc?.trim()?.takeIf { it.isNotBlank() }
        }
    val modules =
      (modulesFromRuns + modulesFromArgs)
        .distinct()

    if (modules.isEmpty()) {
      logger.lifecycle("stigRunPhasar: module paths=<none>")
      return RunInputSnapshot(compilationUnitsCount = compilationUnitsCount, moduleCount = 0)
    }
    logger.lifecycle("stigRunPhasar: module path count={}", modules.size)
    modules.forEach { modulePath ->
      val moduleBc = File(modulePath)
      logger.lifecycle(
        "stigRunPhasar: module.bc={} size={} ({})",
        moduleBc.absolutePath,
        if (moduleBc.exists()) moduleBc.length() else 0L,
        formatMiB(if (moduleBc.exists()) moduleBc.length() else 0L),
      )
    }
    return RunInputSnapshot(compilationUnitsCount = compilationUnitsCount, moduleCount = modules.size)
  }

  /**
   * For example, 1,572,864 bytes gives "1.5 MiB". Locale.US keeps the decimal point a dot.
   */
  private fun formatMiB(bytes: Long): String {
    val mib = bytes.toDouble() / (1024.0 * 1024.0)
    return "%.1f MiB".format(Locale.US, mib)
  }

  /**
   * A top-level psr-cg.txt is first renamed to psr-cg.dot unless one already exists. The same is
   * done in the newest subdirectory, whose dot file is then copied over the top-level one. Because
   * of this order, the newest run directory's graph wins. Failed renames are ignored.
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
   * Returns null when outDir has no subdirectories or cannot be listed, because listFiles returns
   * null in that case.
   */
  private fun newestPhasarRunDir(outDir: File): File? {
    return outDir.listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.lastModified() }
  }

  /**
   * The last 20 log lines are joined with " | " so they fit on one lifecycle line.
   */
  private fun logFailureDetails(
    tool: String,
    stage: String,
    id: String,
    logFile: File,
    outDir: File,
  ) {
    logger.lifecycle("{}: {} failure details for '{}': log={}, outDir={}", tool, stage, id, logFile.absolutePath, outDir.absolutePath)
    if (!logFile.exists()) {
      return
    }
    val tail = logFile.readLines().takeLast(20)
    if (tail.isNotEmpty()) {
      logger.lifecycle("{}: {} last log lines: {}", tool, stage, tail.joinToString(" | "))
    }
  }

  private fun runPhasarCommand(
    cmd: List<String>,
    logFile: File,
  ): Int {
    // Without a timeout the command runs through Gradle's ExecOperations. With a timeout it goes
    // through execToFileWithTimeout, which is not given execOperations.
    val timeout = runTimeoutSeconds.get().toLong()
    if (timeout <= 0L) {
      return execToFile(execOperations, cmd, null, logFile)
    }
    return execToFileWithTimeout(cmd, null, logFile, timeout)
  }

  /**
   * The checks run in this order: the raw file exists (with retries), the file is non-empty, every
   * entry point appears, and at least one source appears. Each of these throws on failure. Sinks
   * are only logged, and only when none of them appears.
   */
  private fun validateTaintRawResults(
    run: StigPhasarRunPlanEntry,
    outDir: File,
  ) {
    val rawFile = findLatestRawResultsFileWithRetry(outDir)
      ?: throw GradleException(
        "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
          "missing psr-raw-results.txt under ${outDir.absolutePath}",
      )
    if (!rawFile.exists() || rawFile.length() <= 0L) {
      throw GradleException(
        "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
          "raw results file is empty: ${rawFile.absolutePath}",
      )
    }
    val requiredSymbols =
      run.entryPoints
        .asSequence()
        .map { normalizeLlSymbol(it) }
        .filter { it.isNotBlank() }
        .toSet()
    // A run without usable entry points skips the symbol checks, including the source check.
    if (requiredSymbols.isEmpty()) {
      return
    }
    val rawText = rawFile.readText()
    val missingSymbols = requiredSymbols.filterNot { rawContainsSymbol(rawText, it) }
    if (missingSymbols.isNotEmpty()) {
      val preview = missingSymbols.take(20)
      val suffix = if (missingSymbols.size > preview.size) " (+${missingSymbols.size - preview.size} more)" else ""
      throw GradleException(
        "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
          "raw results missing required symbols ${preview.joinToString(", ")}$suffix " +
          "(raw=${rawFile.absolutePath})",
      )
    }

    val sourceSymbols =
      run.sources
        .orEmpty()
        .asSequence()
        .map { normalizeLlSymbol(it.name) }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()
    if (sourceSymbols.isNotEmpty()) {
      val missingSources = sourceSymbols.filterNot { rawContainsSymbol(rawText, it) }
      // One matching source is enough, and the check throws only when every configured source is
      // missing.
      if (missingSources.size == sourceSymbols.size) {
        val preview = missingSources.take(20)
        val suffix = if (missingSources.size > preview.size) " (+${missingSources.size - preview.size} more)" else ""
        throw GradleException(
          "stigRunPhasar postcondition failed for view='${run.view}' run='${runLabel(run)}': " +
            "raw results missing all configured source symbols ${preview.joinToString(", ")}$suffix " +
            "(raw=${rawFile.absolutePath})",
        )
      }
    }

    val sinkSymbols =
      run.sinks
        .orEmpty()
        .asSequence()
        .map { normalizeLlSymbol(it.name) }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()
    if (sinkSymbols.isNotEmpty()) {
      val missingSinks = sinkSymbols.filterNot { rawContainsSymbol(rawText, it) }
      if (missingSinks.size == sinkSymbols.size) {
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
   * Waits up to 10 attempts, sleeping 200 ms between them but not after the last one. That gives
   * at most about 1.8 s of sleep before returning null.
   */
  private fun findLatestRawResultsFileWithRetry(
    outDir: File,
    maxAttempts: Int = 10,
    sleepMillis: Long = 200L,
  ): File? {
    repeat(maxAttempts) { attempt ->
      val found = findLatestRawResultsFile(outDir)
      if (found != null) {
        return found
      }
      if (attempt + 1 < maxAttempts) {
        Thread.sleep(sleepMillis)
      }
    }
    return null
  }

  /**
   * A psr-raw-results.txt directly in outDir wins. Otherwise the most recently modified one
   * anywhere below it is used.
   */
  private fun findLatestRawResultsFile(outDir: File): File? {
    val direct = outDir.resolve("psr-raw-results.txt")
    if (direct.exists()) {
      return direct
    }
    return outDir
      .walkTopDown()
      .filter { it.isFile && it.name == "psr-raw-results.txt" }
      .maxByOrNull { it.lastModified() }
  }

  private fun rawContainsSymbol(
    rawText: String,
    normalizedSymbol: String,
  ): Boolean {
    if (normalizedSymbol.isBlank()) {
      return false
    }
    return rawText.contains("'$normalizedSymbol'") ||
      rawText.contains("@$normalizedSymbol(") ||
      rawText.contains(normalizedSymbol)
  }

  private fun normalizeLlSymbol(symbol: String): String = symbol.trim().removePrefix("@")

  private fun logDotArtifacts(
    scope: String,
    root: File,
    atLifecycle: Boolean,
  ) {
    if (!root.exists()) {
      logByLevel(atLifecycle, "{}: artifact root missing: {}", scope, root.absolutePath)
      return
    }
    // Sorting by separator-independent path keeps the listing order the same on every platform.
    val dots =
      root
        .walkTopDown()
        .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
        .sortedBy { it.invariantSeparatorsPath }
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
    logByLevel(
      atLifecycle,
      "{}: dot files: {}",
      scope,
      preview.joinToString(", ") { "${it.relativeTo(root).invariantSeparatorsPath} (${it.length()} B)" },
    )
    if (dots.size > preview.size) {
      logByLevel(atLifecycle, "{}: dot list truncated ({} more)", scope, dots.size - preview.size)
    }
  }

  /**
   * Routes a message to lifecycle or info level, so the same formatting serves both the per-run
   * scans and the final scan.
   */
  private fun logByLevel(
    atLifecycle: Boolean,
    message: String,
    vararg args: Any,
  ) {
    if (atLifecycle) {
      logger.lifecycle(message, *args)
    } else {
      logger.info(message, *args)
    }
  }

  /**
   * Counts lines whose text, after leading whitespace, begins with N: or D:. When either count is
   * zero, or the score overflows to infinity, it returns null and the run is not scored.
   */
  private fun parseTaintComplexityMetrics(outDir: File): TaintComplexityMetrics? {
    val rawFile = findLatestRawResultsFile(outDir) ?: return null
    var nodeCount = 0L
    var dataFactCount = 0L
    rawFile.forEachLine { line ->
      val trimmed = line.trimStart()
      when {
        trimmed.startsWith("N:") -> nodeCount += 1
        trimmed.startsWith("D:") -> dataFactCount += 1
      }
    }
    if (nodeCount <= 0L || dataFactCount <= 0L) {
      return null
    }
    val dFactor = dataFactCount.toDouble()
    val score = nodeCount.toDouble() * dFactor * dFactor * dFactor
    if (!score.isFinite() || score <= 0.0) {
      return null
    }
    return TaintComplexityMetrics(
      nodeCount = nodeCount,
      dataFactCount = dataFactCount,
      score = score,
    )
  }

  /**
   * Each valid sample gives a seconds-per-score ratio. The sorted list is indexed at size/2, which
   * picks the upper middle for an even count. For example, ratios [1e-6, 2e-6, 4e-6] give 2e-6,
   * and a score of 500,000 then yields 1.0 s.
   */
  private fun estimateSecondsFromComplexity(
    metrics: TaintComplexityMetrics,
    calibrationSamples: List<ComplexityCalibrationSample>,
  ): Double? {
    if (!metrics.score.isFinite() || metrics.score <= 0.0) {
      return null
    }
    val ratios =
      calibrationSamples
        .asSequence()
        .filter { it.score > 0.0 && it.elapsedSeconds > 0.0 && it.score.isFinite() }
        .map { it.elapsedSeconds / it.score }
        .sorted()
        .toList()
    if (ratios.isEmpty()) {
      return null
    }
    val medianRatio = ratios[ratios.size / 2]
    return medianRatio * metrics.score
  }

  /**
   * Always prints three decimals with a dot. For example, 1.5 gives "1.500".
   */
  private fun formatSeconds(seconds: Double): String = "%.3f".format(Locale.ROOT, seconds)
}
