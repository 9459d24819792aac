/*
 * Turns an LLVM bitcode module and an optional analyzer run plan into per-run input modules, a
 * rewritten run plan, a profile index and an IR diagnostics report. Each run's entry points,
 * sources and sinks form a function list, and identical lists are merged into one profile. Each
 * non-empty profile is cut out with llvm-extract, while empty profiles reuse the original module.
 * Every run is then pointed at its profile's module and checked in a fixed order: taint endpoints,
 * llvm-dis plus opt verification, then llvm-nm symbol checks. The diagnostics step reads the
 * disassembly that verification leaves in the validation directory, so it must run after
 * verification.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.normalizeRunPlanSymbols
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.llvm.LlvmIrDiagnostics
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.ExecResult
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.execToFile
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.sanitizeFileStem
import ai.melrora.stig.gradle.support.stigReporter

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.security.MessageDigest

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
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
abstract class StigAnalysisP6SliceAnalyzerInputTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Source bitcode that every profile is sliced from; the action fails if the file is missing or
     * zero bytes long.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * When unset or absent on disk, the run list is empty: nothing is extracted, both validations
     * skip, and only the skipped diagnostics marker and empty JSON lists are written.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analyzerRunPlanFile: RegularFileProperty

    @get:Input
    abstract val llvmExtractBinary: Property<String>

    @get:Input
    abstract val llvmNmBinary: Property<String>

    @get:Input
    abstract val llvmDisBinary: Property<String>

    @get:Input
    abstract val llvmOptBinary: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Defaults to false, which forces every run onto the full-module profile so no llvm-extract
     * call happens.
     */
    @get:Input
    abstract val slicingEnabled: Property<Boolean>

    /**
     * Wiped and recreated on every execution; it holds the modules, validation and profile index
     * outputs.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputFile
    abstract val slicedAnalyzerRunPlanFile: RegularFileProperty

    @get:OutputFile
    abstract val irDiagnosticsJsonFile: RegularFileProperty

    init {
        llvmExtractBinary.convention("llvm-extract-18")
        llvmNmBinary.convention("llvm-nm-18")
        llvmDisBinary.convention("llvm-dis-18")
        llvmOptBinary.convention("opt-18")
        codePresent.convention(true)
        slicingEnabled.convention(false)

        // The predicate is evaluated when the task is about to execute, so with codePresent false
        // the whole action is skipped and no tool check happens.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        // The LLVM tool check runs before the output directory is deleted, so a failed check
        // leaves earlier outputs in place.
        LlvmToolChecker.verifyAllOnce(execOperations)
        val reporter = stigReporter
        reporter.lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()

        val sourceModule = moduleBc.get().asFile
        if (!sourceModule.exists() || sourceModule.length() == 0L) {
            throw GradleException("module.bc not found or empty: ${sourceModule.absolutePath}")
        }

        // Deleting the old tree matters because writeIrDiagnostics lists every .dis.ll file under
        // validation, and stale files from an earlier run would otherwise be counted.
        val outRoot = outputDir.get().asFile
        if (outRoot.exists()) {
            outRoot.deleteRecursively()
        }
        outRoot.mkdirs()
        val modulesDir = outRoot.resolve("modules")
        modulesDir.mkdirs()

        val objectMapper = jacksonObjectMapper()
        val phasarRuns = readPhasarRuns(objectMapper, analyzerRunPlanFile.orNull?.asFile)
        val sliceEnabled = slicingEnabled.get()

        data class ModuleProfile(val id: String, val functions: List<String>)

        // Insertion order is kept, so extraction, module_profiles.json and the progress counts
        // follow the order in which runs first produced each profile.
        val profilesByKey = linkedMapOf<String, ModuleProfile>()

        // Lists are normalized before keying, so two runs whose symbols normalize to the same list
        // share one profile and one extraction. Joining with NUL keeps ["a","bc"] and ["ab","c"]
        // apart.
        fun resolveProfile(functions: List<String>): ModuleProfile {
            val normalized = normalizeRunPlanSymbols(functions)
            val key = normalized.joinToString("\u0000")
            return profilesByKey.getOrPut(key) {
                val profileId = profileIdForFunctions(normalized)
                ModuleProfile(profileId, normalized)
            }
        }

        // The set drops duplicates but keeps first-seen order. For example, entry point main,
        // source main and sink sink give [main, sink]. Null sources or sinks count as empty.
        val phasarFunctionLists = phasarRuns.map { run ->
            if (!sliceEnabled) {
                emptyList()
            } else {
                val functions = LinkedHashSet<String>()
                functions.addAll(run.entryPoints)
                functions.addAll((run.sources ?: emptyList()).map { it.name })
                functions.addAll((run.sinks ?: emptyList()).map { it.name })
                functions.toList()
            }
        }
        // This list lines up index for index with phasarRuns, and slicedPhasarRuns relies on that.
        // Extraction counts as done only if some profile has functions, so enabled slicing with
        // all-empty runs still behaves as pass-through.
        val phasarProfiles = phasarFunctionLists.map { resolveProfile(it) }
        val slicingActuallyExtracted = profilesByKey.values.any { it.functions.isNotEmpty() }

        // llvm-extract is only resolved when a slice will be built, so pass-through builds do not
        // need that tool.
        val extractBinary = when {
            slicingActuallyExtracted -> resolveExecutable(llvmExtractBinary.get())
            else -> null
        }
        val moduleByProfileId = linkedMapOf<String, String>()
        profilesByKey.values.forEach { profile ->
            val path = if (profile.functions.isEmpty()) {
                sourceModule.absolutePath
            } else {
                val slicedModule = modulesDir.resolve("module-${profile.id}.bc")
                val extractLog = modulesDir.resolve("llvm-extract-${profile.id}.out.txt")
                val exe = extractBinary
                    ?: throw GradleException("llvm-extract binary is required for module extraction")
                // Example: profile [main, sink] gives llvm-extract --recursive --func=main
                // --func=sink <source> -o <modules>/module-<id>.bc.
                val cmd = buildList {
                    add(exe)
                    add("--recursive")
                    profile.functions.forEach { fn ->
                        add("--func=$fn")
                    }
                    add(sourceModule.absolutePath)
                    add("-o")
                    add(slicedModule.absolutePath)
                }
                val rc = execToFile(execOperations, cmd, modulesDir, extractLog)
                // A zero exit code alone is not accepted; the output must also exist and be
                // non-empty.
                if (rc != 0 || !slicedModule.exists() || slicedModule.length() == 0L) {
                    throw GradleException("llvm-extract failed for profile='${profile.id}' (rc=$rc); see ${extractLog.absolutePath}")
                }
                slicedModule.absolutePath
            }
            moduleByProfileId[profile.id] = path
        }

        val slicedPhasarRuns = phasarRuns.mapIndexed { index, run ->
            val profile = phasarProfiles[index]
            val slicedModuleBc = moduleByProfileId[profile.id]
                ?: throw GradleException("Missing module path for profile='${profile.id}'")
            // Full-module runs get functions set to null instead of an empty list. moduleId ties
            // each run to its entry in module_profiles.json.
            run.copy(
                args = rewritePhasarArgs(run.args, slicedModuleBc),
                moduleBc = slicedModuleBc,
                moduleId = profile.id,
                functions = profile.functions.takeIf { it.isNotEmpty() }
            )
        }
        validateSlicedRunPlanInputs(slicedPhasarRuns, outRoot)
        validateSlicedRunPlanSymbols(slicedPhasarRuns)
        val irModulePaths = collectModulePaths(slicedPhasarRuns)
        writeIrDiagnostics(irModulePaths, outRoot, slicingActuallyExtracted)

        val slicedPhasarFile = slicedAnalyzerRunPlanFile.get().asFile
        // The run-plan file is a separate output property, so its directory is created here rather
        // than assumed to be under outputDir.
        slicedPhasarFile.parentFile.mkdirs()
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(slicedPhasarFile, slicedPhasarRuns)

        val profileMetaFile = outRoot.resolve("module_profiles.json")
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(
            profileMetaFile,
            profilesByKey.values.map { profile ->
                mapOf(
                    "id" to profile.id,
                    "functionCount" to profile.functions.size,
                    "functions" to profile.functions,
                    "moduleBc" to moduleByProfileId[profile.id]
                )
            }
        )
        reporter.lifecycle(
            StigLogEvent.PROGRESS,
            "sliced modules={} phasarRuns={} out={}",
            profilesByKey.size,
            slicedPhasarRuns.size,
            outRoot.absolutePath
        )

        // Nanoseconds are converted to whole milliseconds and then to seconds. For example,
        // 2_345_678_901 ns becomes 2345 ms, which is reported as 2.345.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        reporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to (durationMs / 1000.0))
    }

    private fun writeIrDiagnostics(
        modulePaths: Set<String>,
        outRoot: File,
        slicingActuallyExtracted: Boolean
    ) {
        val reportFile = irDiagnosticsJsonFile.get().asFile
        reportFile.parentFile.mkdirs()
        val mapper = jacksonObjectMapper()
        // Without extraction every run shares the full-module profile, so at most one module path
        // exists and only a skip marker is written.
        if (!slicingActuallyExtracted) {
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                reportFile,
                LlvmIrDiagnostics.skipped(
                    modulePaths.singleOrNull().orEmpty(),
                    "slicing disabled/pass-through; analyzer uses the original module.bc, so no sliced IR metrics were generated"
                )
            )
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "IR diagnostics skipped (pass-through slicing); marker={}",
                reportFile.absolutePath
            )
            return
        }
        val validationDir = outRoot.resolve("validation")
        // listFiles returns null when validation was never created, for example when there are no
        // runs, and that gives zero modules. Sorting is by name, so "10-x.dis.ll" comes before
        // "2-y.dis.ll".
        val reports = validationDir
            .listFiles { file -> file.isFile && file.name.endsWith(".dis.ll") }
            ?.sortedBy { it.name }
            .orEmpty()
            .map { llFile ->
                LlvmIrDiagnostics.analyze(llFile.readText(), llFile.absolutePath)
            }

        mapper.writerWithDefaultPrettyPrinter().writeValue(
            reportFile,
            linkedMapOf(
                "moduleCount" to reports.size,
                "modules" to reports
            )
        )
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "IR diagnostics written to {}",
            reportFile.absolutePath
        )
    }

    private fun validateSlicedRunPlanInputs(
        slicedPhasarRuns: List<StigAnalyzerRunPlanEntry>,
        outRoot: File
    ) {
        // Only runs whose view is a data-flow label are held to the source and sink rules.
        val taintRuns = slicedPhasarRuns.filter { StigAnalysisPaths.isDataFlowViewLabel(it.view) }

        val taintSourceCount = taintRuns.sumOf { it.sources?.size ?: 0 }
        val taintSinkCount = taintRuns.sumOf { it.sinks?.size ?: 0 }
        // Counts are summed over all taint runs. For example, run A with 2 sources and 0 sinks
        // plus run B with 0 sources and 1 sink passes (2, 1), though each run is then warned about
        // separately.
        if (taintRuns.isNotEmpty() && (taintSourceCount == 0 || taintSinkCount == 0)) {
            throw GradleException(
                "stigAnalysisP6SliceAnalyzerInput taint precondition failed: taint run plans require at least one source and one sink in total " +
                    "(sources=$taintSourceCount, sinks=$taintSinkCount)"
            )
        }
        taintRuns
            .filter { run -> (run.sources ?: emptyList()).isEmpty() || (run.sinks ?: emptyList()).isEmpty() }
            .forEach { run ->
                val runName = run.config?.let(::File)?.name ?: run.view
                stigReporter.warn(
                    StigLogEvent.WARNING,
                    "taint run '{}' has partial endpoints (sources={}, sinks={})",
                    runName,
                    (run.sources ?: emptyList()).size,
                    (run.sinks ?: emptyList()).size
                )
            }

        val modulePaths = collectModulePaths(slicedPhasarRuns)
        if (modulePaths.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "LLVM pre-analysis checks skipped (no run modules)")
            return
        }

        val disBinary = resolveExecutable(llvmDisBinary.get())
        val optBinary = resolveExecutable(llvmOptBinary.get())
        // Validation artifacts go here. The same directory is later scanned for .dis.ll files by
        // writeIrDiagnostics.
        val preconditionDir = outRoot.resolve("validation").also { it.mkdirs() }
        val checked = mutableListOf<String>()

        modulePaths.forEachIndexed { index, modulePath ->
            val module = File(modulePath)
            if (!module.exists() || module.length() == 0L) {
                throw GradleException("Sliced module not found or empty: $modulePath")
            }

            val stem = sanitizeFileStem(module.nameWithoutExtension, "module")
            // The 1-based index prefix keeps file names unique when two module paths share a file
            // stem.
            val scope = "${index + 1}-$stem"

            val disOutput = preconditionDir.resolve("$scope.dis.ll")
            val disLog = preconditionDir.resolve("$scope.llvm-dis.out.txt")
            val disResult = execToFile(
                execOperations = execOperations,
                command = listOf(disBinary, modulePath, "-o", disOutput.absolutePath),
                workingDir = preconditionDir,
                outputFile = disLog
            )
            // Like extraction, disassembly needs a zero exit code and a non-empty output file.
            if (disResult != 0 || !disOutput.exists() || disOutput.length() == 0L) {
                throw GradleException(
                    "llvm-dis precondition failed for module '$modulePath' (rc=$disResult); see ${disLog.absolutePath}"
                )
            }

            val optLog = preconditionDir.resolve("$scope.opt-verify.out.txt")
            // With -disable-output, opt only runs the verifier; the exit code is the sole result
            // checked.
            val optResult = execToFile(
                execOperations = execOperations,
                command = listOf(optBinary, "-passes=verify", "-disable-output", modulePath),
                workingDir = preconditionDir,
                outputFile = optLog
            )
            if (optResult != 0) {
                throw GradleException(
                    "opt verify precondition failed for module '$modulePath' (rc=$optResult); see ${optLog.absolutePath}"
                )
            }

            checked += modulePath
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM pre-analysis checks ok (modules={}, taintRuns={})",
            checked.size,
            taintRuns.size
        )
    }

    /**
     * Checks that each run's sliced module still contains the symbols the run names, using llvm-nm
     * and the same normalization as the run plan.
     */
    private fun validateSlicedRunPlanSymbols(slicedPhasarRuns: List<StigAnalyzerRunPlanEntry>) {
        val modulePaths = collectModulePaths(slicedPhasarRuns)
        if (modulePaths.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "symbol postcondition skipped (no run modules)")
            return
        }

        val nmBinary = resolveExecutable(llvmNmBinary.get())
        // Each distinct module is listed once with --defined-only and once with --undefined-only,
        // so every module costs two llvm-nm calls.
        val definedSymbolsByModule = modulePaths.associateWith { modulePath ->
            val nmResult = execLlvm(listOf(nmBinary, "--defined-only", modulePath))
            if (nmResult.exitCode != 0) {
                throw GradleException("llvm-nm failed while validating sliced module symbols (rc=${nmResult.exitCode}): $modulePath")
            }
            // The last whitespace-separated token of each line is taken as the symbol. For
            // example, "0000000000000000 T main" yields "main", which is then normalized so it
            // compares equal to run-plan names.
            nmResult.output.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .mapNotNull { line -> line.split(Regex("\\s+")).lastOrNull() }
                .mapNotNull { symbol -> normalizeRunPlanSymbols(listOf(symbol)).firstOrNull() }
                .filter { it.isNotBlank() }
                .toSet()
        }
        val undefinedSymbolsByModule = modulePaths.associateWith { modulePath ->
            val nmResult = execLlvm(listOf(nmBinary, "--undefined-only", modulePath))
            if (nmResult.exitCode != 0) {
                throw GradleException(
                    "llvm-nm (--undefined-only) failed while validating sliced module symbols (rc=${nmResult.exitCode}): $modulePath"
                )
            }
            nmResult.output.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .mapNotNull { line -> line.split(Regex("\\s+")).lastOrNull() }
                .mapNotNull { symbol -> normalizeRunPlanSymbols(listOf(symbol)).firstOrNull() }
                .filter { it.isNotBlank() }
                .toSet()
        }

        val problems = mutableListOf<String>()
        slicedPhasarRuns.forEach { run ->
            val modulePath = run.moduleBc?.takeIf { it.isNotBlank() } ?: return@forEach
            val definedSymbols = definedSymbolsByModule[modulePath].orEmpty()
            val undefinedSymbols = undefinedSymbolsByModule[modulePath].orEmpty()

            val expected = linkedSetOf<String>()
            expected.addAll(normalizeRunPlanSymbols(run.entryPoints))
            expected.addAll(normalizeRunPlanSymbols((run.sources ?: emptyList()).map { it.name }))
            expected.addAll(normalizeRunPlanSymbols((run.sinks ?: emptyList()).map { it.name }))

            // Every expected symbol must be defined in the sliced module; root entry points
            // must always be defined, other symbols may also be present as declarations only.
            val rootEntrypoints = normalizeRunPlanSymbols(run.entryPoints).toSet()
            // A symbol counts as missing when it is not defined and is either a root entry point
            // or not even declared. For example, a sink "free" that is only declared passes, but
            // an entry point "main" that is only declared fails.
            val missing = expected.filter { symbol ->
                if (definedSymbols.contains(symbol)) return@filter false
                if (rootEntrypoints.contains(symbol)) return@filter true
                // Declaration-only references are accepted for non-root symbols.
                if (undefinedSymbols.contains(symbol)) return@filter false
                true
            }
            if (missing.isNotEmpty()) {
                val runType = run.config?.let(::File)?.name ?: run.view
                // At most 20 names are listed. With 25 missing, the message ends with " (+5
                // more)".
                val preview = missing.take(20)
                val suffix = if (missing.size > preview.size) " (+${missing.size - preview.size} more)" else ""
                // Only root entry points can be both missing and declared, so this suffix marks
                // entry points that survived slicing only as declarations.
                val declOnlySuffix = preview.filter { undefinedSymbols.contains(it) }.let { onlyDecls ->
                    if (onlyDecls.isEmpty()) "" else " (declared-only/undefined: " + onlyDecls.joinToString(", ") + ")"
                }
                problems += "PhASAR run '$runType' module '$modulePath' missing symbols " +
                    preview.joinToString(", ") + suffix + declOnlySuffix
            }
        }

        if (problems.isNotEmpty()) {
            throw GradleException(
                "stigAnalysisP6SliceAnalyzerInput symbol postcondition failed:\n - " +
                    problems.joinToString("\n - ")
            )
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "symbol postcondition ok (modules={}, phasarRuns={})",
            modulePaths.size,
            slicedPhasarRuns.size
        )
    }

    /**
     * Blank and duplicate paths are dropped. buildSet keeps first-seen order, which fixes the
     * validation index prefixes.
     */
    private fun collectModulePaths(
        slicedPhasarRuns: List<StigAnalyzerRunPlanEntry>
    ): Set<String> {
        return buildSet {
            slicedPhasarRuns.mapNotNullTo(this) { run -> run.moduleBc?.takeIf { it.isNotBlank() } }
        }
    }

    /**
     * A non-zero exit code is returned, not thrown, so callers check it. A launch exception is
     * first reported as exit code -1 with a launch-failed result and then rethrown.
     */
    private fun execLlvm(command: List<String>): ExecResult {
        val reporter = stigReporter
        reporter.info(StigLogEvent.DETAIL, "command" to shellJoin(command))
        val toolName = File(command.first()).name
        val handle = reporter.toolStart(toolName)
        val result = try {
            execAndCapture(execOperations, command)
        } catch (error: Throwable) {
            reporter.toolDone(handle, -1, "result" to "launch-failed")
            throw error
        }
        reporter.toolDone(handle, result.exitCode)
        return result
    }

    private fun readPhasarRuns(mapper: ObjectMapper, file: File?): List<StigAnalyzerRunPlanEntry> {
        if (file == null || !file.exists()) return emptyList()
        return mapper.readValue(file)
    }

    /**
     * Every --module= argument is replaced. If none exists, one is inserted after the first
     * argument: ["tool", "-x"] becomes ["tool", "--module=<bc>", "-x"]. Empty args are rejected
     * because that insertion at index 1 needs at least one element.
     */
    private fun rewritePhasarArgs(args: List<String>, moduleBc: String): List<String> {
        if (args.isEmpty()) {
            throw GradleException("PhASAR run-plan args are empty; cannot execute run")
        }
        var replaced = false
        val rewritten = args.map { arg ->
            if (arg.startsWith("--module=")) {
                replaced = true
                "--module=$moduleBc"
            } else {
                arg
            }
        }.toMutableList()

        if (!replaced) {
            rewritten.add(1, "--module=$moduleBc")
        }
        return rewritten
    }

    /**
     * The id is a label plus the first 12 hex digits of a SHA-1 over the NUL-joined list. The hash
     * keeps different lists with the same label apart, such as two distinct two-function lists
     * that are both labeled roots2.
     */
    private fun profileIdForFunctions(functions: List<String>): String {
        if (functions.isEmpty()) return "full-module"
        val source = functions.joinToString("\u0000")
        val hash = MessageDigest.getInstance("SHA-1").digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(12)
        // A single function uses its sanitized name as the label, and longer lists use roots<N>,
        // so [main, sink] is labeled roots2. The label is cut to 48 characters and trimmed of
        // underscores, falling back to roots<N> if blank.
        val label = when {
            functions.size == 1 -> sanitizeFileStem(functions.first(), "func")
            else -> "roots${functions.size}"
        }.take(48).trim('_').ifBlank { "roots${functions.size}" }
        return "$label-$hash"
    }
}
