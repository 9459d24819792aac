/*
 * Turns one linked LLVM bitcode module into per-run slices for the PhASAR and SVF run plans, then
 * rewrites each plan entry to point at its slice. Each run's root functions (entry points,
 * sources, sinks or the SVF entry point) are normalized and looked up in a shared
 * insertion-ordered profile map, so runs with the same roots reuse one llvm-extract output. The
 * phasarProfiles and svfProfiles lists stay index-aligned with their run lists, and the rewrite
 * step depends on that. Two checks then run in order: input checks with llvm-dis and opt verify,
 * then symbol checks with llvm-nm. Only when both pass are the sliced plans and a profile summary
 * written. With slicing disabled, every run resolves to the empty root set and so keeps the
 * original module.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.engine.analysis.StigSvfRunPlanEntry
import ai.melrora.stig.engine.analysis.normalizeRunPlanSymbols
import ai.melrora.stig.gradle.tasks.support.execAndCapture
import ai.melrora.stig.gradle.tasks.support.execToFile
import ai.melrora.stig.gradle.tasks.support.resolveExecutable
import ai.melrora.stig.gradle.tasks.support.sanitizeFileStem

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

/**
 * Gradle can restore the outputs from the build cache when all annotated inputs match, so every
 * value that changes the result must be declared as an input below.
 */
@CacheableTask
abstract class StigSliceBitcodeTask : DefaultTask() {
    /**
     * Gradle injects this service; the exec helpers use it to launch llvm-extract, llvm-dis, opt
     * and llvm-nm.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * The full module that every profile is extracted from; relative path sensitivity keeps the
     * cache key stable when the project directory moves.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * When absent or not on disk, readPhasarRuns yields an empty list instead of failing, and the
     * sliced PhASAR plan is written as an empty array.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarRunPlanFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val svfRunPlanFile: RegularFileProperty

    /**
     * Tool names are passed to resolveExecutable only at the point they are needed, so a missing
     * llvm-extract matters only when some profile has functions.
     */
    @get:Input
    abstract val llvmExtractBinary: Property<String>

    @get:Input
    abstract val llvmNmBinary: Property<String>

    @get:Input
    abstract val llvmDisBinary: Property<String>

    @get:Input
    abstract val llvmOptBinary: Property<String>

    /**
     * Read by the onlyIf predicate in init; false skips the whole action.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * When false, no roots are collected, so all runs share the full-module profile and no
     * extraction happens.
     */
    @get:Input
    abstract val slicingEnabled: Property<Boolean>

    /**
     * Deleted and recreated at the start of every run, so slices from earlier profiles cannot
     * linger.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputFile
    abstract val slicedPhasarRunPlanFile: RegularFileProperty

    @get:OutputFile
    abstract val slicedSvfRunPlanFile: RegularFileProperty

    /**
     * Defaults that build scripts may override; slicing is off unless enabled explicitly.
     */
    init {
        llvmExtractBinary.convention("llvm-extract")
        llvmNmBinary.convention("llvm-nm-17")
        llvmDisBinary.convention("llvm-dis-17")
        llvmOptBinary.convention("opt-17")
        codePresent.convention(true)
        slicingEnabled.convention(false)

        onlyIf("code present") {
            codePresent.get()
        }
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigSliceLlvmModules: start")
        val startedAtNanos = System.nanoTime()

        // Fails before the output directory is wiped, so a bad input leaves earlier outputs in
        // place.
        val module = moduleBc.get().asFile
        if (!module.exists() || module.length() == 0L) {
            throw GradleException("module.bc not found or empty: ${module.absolutePath}")
        }

        val out = outputDir.get().asFile
        if (out.exists()) {
            out.deleteRecursively()
        }
        out.mkdirs()

        val modulesDir = out.resolve("modules").apply { mkdirs() }
        val mapper = jacksonObjectMapper()

        val phasarRuns = readPhasarRuns(mapper, phasarRunPlanFile.orNull?.asFile)
        val svfRuns = readSvfRuns(mapper, svfRunPlanFile.orNull?.asFile)

        val enabled = slicingEnabled.get()
        val profiles = linkedMapOf<String, ModuleProfile>()
        val phasarProfiles = phasarRuns.map { run ->
            val roots = if (enabled) {
                linkedSetOf<String>().apply {
                    addAll(run.entryPoints)
                    addAll(run.sources.orEmpty().map { it.name })
                    addAll(run.sinks.orEmpty().map { it.name })
                }.toList()
            } else {
                emptyList()
            }
            resolveProfile(profiles, roots)
        }
        val svfProfiles = svfRuns.map { run ->
            val roots = if (enabled && run.entryFilter) listOf(run.entryPoint) else emptyList()
            resolveProfile(profiles, roots)
        }

        // llvm-extract is resolved only if at least one profile has functions, so builds with
        // slicing off never need the binary.
        val needsExtract = profiles.values.any { it.functions.isNotEmpty() }
        val llvmExtractExe = if (needsExtract) resolveExecutable(llvmExtractBinary.get()) else null
        val profileToModuleBc = mutableMapOf<String, String>()

        profiles.values.forEach { profile ->
            if (profile.functions.isEmpty()) {
                profileToModuleBc[profile.id] = module.absolutePath
                return@forEach
            }

            val sliced = modulesDir.resolve("module-${profile.id}.bc")
            val exLog = modulesDir.resolve("llvm-extract-${profile.id}.out.txt")
            // For roots [main, foo] this builds: llvm-extract --recursive --func=main --func=foo
            // <module> -o module-<id>.bc, where --recursive also pulls in the functions they call.
            val exCmd = mutableListOf(
                llvmExtractExe ?: throw GradleException("llvm-extract binary is required for module extraction"),
                "--recursive",
            )
            profile.functions.forEach { exCmd.add("--func=$it") }
            exCmd.add(module.absolutePath)
            exCmd.add("-o")
            exCmd.add(sliced.absolutePath)

            // A zero exit code alone is not trusted; the output slice must also exist and be
            // non-empty.
            val exRc = execToFile(execOperations, exCmd, modulesDir, exLog)
            if (exRc != 0 || !sliced.exists() || sliced.length() == 0L) {
                throw GradleException(
                    "llvm-extract failed for profile='${profile.id}' (rc=$exRc); see ${exLog.absolutePath}",
                )
            }
            profileToModuleBc[profile.id] = sliced.absolutePath
        }

        // Indexing phasarProfiles by position is valid only because both lists come from mapping
        // phasarRuns in the same order.
        val slicedPhasarRuns =
            phasarRuns.mapIndexed { index, run ->
                val profile = phasarProfiles[index]
                val modulePathForRun =
                    profileToModuleBc[profile.id]
                        ?: throw GradleException("Missing module path for profile='${profile.id}'")
                // The functions list is set to null for full-module runs, so only sliced entries
                // list their roots.
                run.copy(
                    args = rewritePhasarArgs(run.args, modulePathForRun),
                    moduleBc = modulePathForRun,
                    profileId = profile.id,
                    functions = profile.functions.ifEmpty { null },
                )
            }

        val slicedSvfRuns =
            svfRuns.mapIndexed { index, run ->
                val profile = svfProfiles[index]
                val modulePathForRun =
                    profileToModuleBc[profile.id]
                        ?: throw GradleException("Missing module path for profile='${profile.id}'")
                // The SVF args may mention either the filtered module or the original one, so both
                // are replaced with the new path.
                val oldPaths = listOf(run.filteredModule, run.moduleBc)
                val rewrittenArgs = rewriteSvfArgs(run.args, oldPaths, modulePathForRun)

                // filteredModule is set only when this run was actually sliced, and entryFilter is
                // cleared when slicing is off, so the plan never asks for filtering on a module
                // that was not filtered.
                run.copy(
                    moduleBc = modulePathForRun,
                    filteredModule = if (enabled && run.entryFilter) modulePathForRun else null,
                    entryFilter = run.entryFilter && enabled,
                    args = rewrittenArgs,
                    profileId = profile.id,
                    functions = profile.functions.ifEmpty { null },
                )
            }

        // Both checks throw before either plan file is written, so a failed check never produces
        // sliced plans for this run.
        validateSlicedRunPlanInputs(slicedPhasarRuns, slicedSvfRuns, out)
        validateSlicedRunPlanSymbols(slicedPhasarRuns, slicedSvfRuns)

        val slicedPhasarFile = slicedPhasarRunPlanFile.get().asFile
        slicedPhasarFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            slicedPhasarFile,
            slicedPhasarRuns,
        )

        val slicedSvfFile = slicedSvfRunPlanFile.get().asFile
        slicedSvfFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            slicedSvfFile,
            slicedSvfRuns,
        )

        // One entry per distinct profile, in creation order, recording the module path each
        // profile resolved to.
        val profileSummary = out.resolve("module_profiles.json")
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            profileSummary,
            profiles.values.map { profile ->
                mapOf(
                    "id" to profile.id,
                    "functionCount" to profile.functions.size,
                    "functions" to profile.functions,
                    "moduleBc" to profileToModuleBc[profile.id],
                )
            },
        )

        logger.lifecycle(
            "stigSliceLlvmModules: sliced modules={} phasarRuns={} svfRuns={} out={}",
            profiles.size,
            slicedPhasarRuns.size,
            slicedSvfRuns.size,
            out.absolutePath,
        )
        // Nanoseconds are converted to whole milliseconds and then shown as fractional seconds,
        // e.g. 2_345_000_000 ns gives 2345 ms and "2.345 s".
        val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
        logger.lifecycle("stigSliceLlvmModules: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Checks that taint plans have endpoints and that every referenced module disassembles and
     * passes the LLVM verifier; any failure throws with the path of the tool log.
     */
    private fun validateSlicedRunPlanInputs(
        slicedPhasarRuns: List<StigPhasarRunPlanEntry>,
        slicedSvfRuns: List<StigSvfRunPlanEntry>,
        outRoot: File,
    ) {
        // Runs whose view name starts with one of these prefixes, ignoring case, are treated as
        // taint runs and must supply sources and sinks.
        val taintRuns =
            slicedPhasarRuns.filter { run ->
                val view = run.view
                view.startsWith("view0", ignoreCase = true) ||
                    view.startsWith("view3", ignoreCase = true) ||
                    view.startsWith("view4", ignoreCase = true) ||
                    view.startsWith("view5", ignoreCase = true) ||
                    view.startsWith("view6", ignoreCase = true)
            }
        val taintSourcesCount = taintRuns.sumOf { it.sources.orEmpty().size }
        val taintSinksCount = taintRuns.sumOf { it.sinks.orEmpty().size }
        // The hard check uses totals across all taint runs: runs with (2 sources, 0 sinks) and (0
        // sources, 1 sink) give totals 2 and 1 and pass; each is only warned about below.
        if (taintRuns.isNotEmpty() && (taintSourcesCount == 0 || taintSinksCount == 0)) {
            throw GradleException(
                "stigSliceLlvmModules taint precondition failed: taint run plans require at least one source and one sink in total " +
                    "(sources=$taintSourcesCount, sinks=$taintSinksCount)",
            )
        }
        taintRuns
            .filter { run -> run.sources.isNullOrEmpty() || run.sinks.isNullOrEmpty() }
            .forEach { run ->
                val runId = run.config?.let { File(it).name } ?: run.view
                logger.warn(
                    "stigSliceLlvmModules: taint run '{}' has partial endpoints (sources={}, sinks={})",
                    runId,
                    run.sources.orEmpty().size,
                    run.sinks.orEmpty().size,
                )
            }

        // A module shared by several runs, such as the full module, is checked only once.
        val modulePaths = collectModulePaths(slicedPhasarRuns, slicedSvfRuns)
        if (modulePaths.isEmpty()) {
            logger.lifecycle("stigSliceLlvmModules: LLVM pre-analysis checks skipped (no run modules)")
            return
        }

        val llvmDisExe = resolveExecutable(llvmDisBinary.get())
        val optExe = resolveExecutable(llvmOptBinary.get())
        val validationDir = outRoot.resolve("validation").apply { mkdirs() }

        // The 1-based index prefix keeps log and .ll names distinct when two module stems sanitize
        // to the same text.
        modulePaths.forEachIndexed { index, modulePath ->
            val moduleFile = File(modulePath)
            if (!moduleFile.exists() || moduleFile.length() == 0L) {
                throw GradleException("Sliced module not found or empty: $modulePath")
            }

            val safeName = sanitizeFileStem(moduleFile.nameWithoutExtension, "module")
            val baseName = "${index + 1}-$safeName"
            val llOut = validationDir.resolve("$baseName.dis.ll")
            val llLog = validationDir.resolve("$baseName.llvm-dis.out.txt")
            // A successful disassembly must also leave a non-empty .ll file; exit code alone is
            // not enough.
            val llRc = execToFile(execOperations, listOf(llvmDisExe, modulePath, "-o", llOut.absolutePath), validationDir, llLog)
            if (llRc != 0 || !llOut.exists() || llOut.length() == 0L) {
                throw GradleException("llvm-dis precondition failed for module '$modulePath' (rc=$llRc); see ${llLog.absolutePath}")
            }

            val verifyLog = validationDir.resolve("$baseName.opt-verify.out.txt")
            // The verify pass writes no output module, so only the exit code decides the result.
            val verifyRc = execToFile(execOperations, listOf(optExe, "-passes=verify", "-disable-output", modulePath), validationDir, verifyLog)
            if (verifyRc != 0) {
                throw GradleException("opt verify precondition failed for module '$modulePath' (rc=$verifyRc); see ${verifyLog.absolutePath}")
            }
        }

        logger.lifecycle(
            "stigSliceLlvmModules: LLVM pre-analysis checks ok (modules={}, taintRuns={})",
            modulePaths.size,
            taintRuns.size,
        )
    }

    /**
     * Requires every entry point, source and sink named by a run to be defined in that run's
     * module, collecting all failures into one exception.
     */
    private fun validateSlicedRunPlanSymbols(
        slicedPhasarRuns: List<StigPhasarRunPlanEntry>,
        slicedSvfRuns: List<StigSvfRunPlanEntry>,
    ) {
        val modulePaths = collectModulePaths(slicedPhasarRuns, slicedSvfRuns)
        if (modulePaths.isEmpty()) {
            logger.lifecycle("stigSliceLlvmModules: symbol postcondition skipped (no run modules)")
            return
        }

        val llvmNmExe = resolveExecutable(llvmNmBinary.get())
        // Each llvm-nm line's last whitespace-separated token is taken as the symbol, e.g.
        // "0000000000001130 T main" gives "main"; it is then normalized the same way as plan names
        // so the two can be compared.
        val definedSymbolsByModule =
            modulePaths.associateWith { modulePath ->
                val output = execAndCapture(
                    execOperations,
                    listOf(llvmNmExe, "--defined-only", modulePath),
                )
                if (output.exitCode != 0) {
                    throw GradleException(
                        "llvm-nm failed while validating sliced module symbols (rc=${output.exitCode}): $modulePath",
                    )
                }
                output.output
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .mapNotNull { line -> line.split(Regex("\\s+")).lastOrNull() }
                    .mapNotNull { symbol -> normalizeRunPlanSymbols(listOf(symbol)).firstOrNull() }
                    .filter { it.isNotBlank() }
                    .toSet()
            }

        // Undefined symbols never cause a failure; they only add a hint that a missing name is
        // declared in the slice without a body.
        val undefinedSymbolsByModule =
            modulePaths.associateWith { modulePath ->
                val output = execAndCapture(
                    execOperations,
                    listOf(llvmNmExe, "--undefined-only", modulePath),
                )
                if (output.exitCode != 0) {
                    throw GradleException(
                        "llvm-nm (--undefined-only) failed while validating sliced module symbols (rc=${output.exitCode}): $modulePath",
                    )
                }
                output.output
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .mapNotNull { line -> line.split(Regex("\\s+")).lastOrNull() }
                    .mapNotNull { symbol -> normalizeRunPlanSymbols(listOf(symbol)).firstOrNull() }
                    .filter { it.isNotBlank() }
                    .toSet()
            }

        val failures = mutableListOf<String>()
        // PhASAR entries with a null or blank module are skipped rather than reported.
        slicedPhasarRuns.forEach { run ->
            val modulePath = run.moduleBc?.takeIf { it.isNotBlank() } ?: return@forEach
            val definedSymbols = definedSymbolsByModule[modulePath].orEmpty()
            val undefinedSymbols = undefinedSymbolsByModule[modulePath].orEmpty()
            val expected =
                linkedSetOf<String>().apply {
                    addAll(normalizeRunPlanSymbols(run.entryPoints))
                    addAll(normalizeRunPlanSymbols(run.sources.orEmpty().map { it.name }))
                    addAll(normalizeRunPlanSymbols(run.sinks.orEmpty().map { it.name }))
                }
            val missing = expected.filterNot { symbol -> symbol in definedSymbols }
            if (missing.isNotEmpty()) {
                val runId = run.config?.let { File(it).name } ?: run.view
                // At most 20 names are listed; with 25 missing, the message shows 20 and " (+5
                // more)".
                val displayed = missing.take(20)
                val suffix = if (missing.size > displayed.size) " (+${missing.size - displayed.size} more)" else ""
                // The declared-only hint covers only the displayed names, not ones hidden by the
                // 20-name limit.
                val declaredOnlyHints =
                    displayed.filter { symbol -> symbol in undefinedSymbols }
                        .let { names ->
                            if (names.isEmpty()) {
                                ""
                            } else {
                                " (declared-only/undefined: ${names.joinToString(", ")})"
                            }
                        }
                failures += "PhASAR run '$runId' module '$modulePath' missing symbols ${displayed.joinToString(", ")}$suffix$declaredOnlyHints"
            }
        }

        slicedSvfRuns.forEach { run ->
            val modulePath = run.moduleBc.takeIf { it.isNotBlank() } ?: return@forEach
            val definedSymbols = definedSymbolsByModule[modulePath].orEmpty()
            val undefinedSymbols = undefinedSymbolsByModule[modulePath].orEmpty()
            // An SVF run is expected to define only its single normalized entry point.
            val expected = normalizeRunPlanSymbols(listOf(run.entryPoint))
            val missing = expected.filterNot { symbol -> symbol in definedSymbols }
            if (missing.isNotEmpty()) {
                val displayed = missing.take(20)
                val suffix = if (missing.size > displayed.size) " (+${missing.size - displayed.size} more)" else ""
                val declaredOnlyHints =
                    displayed.filter { symbol -> symbol in undefinedSymbols }
                        .let { names ->
                            if (names.isEmpty()) {
                                ""
                            } else {
                                " (declared-only/undefined: ${names.joinToString(", ")})"
                            }
                        }
                // SVF runs are identified by entry point because they carry no config name.
                failures += "SVF run '${run.entryPoint}' module '$modulePath' missing symbols ${displayed.joinToString(", ")}$suffix$declaredOnlyHints"
            }
        }

        // All failing runs from both plans are reported together, each on its own " - " line.
        if (failures.isNotEmpty()) {
            throw GradleException(
                "stigSliceLlvmModules symbol postcondition failed:\n - " + failures.joinToString("\n - "),
            )
        }

        logger.lifecycle(
            "stigSliceLlvmModules: symbol postcondition ok (modules={}, phasarRuns={}, svfRuns={})",
            modulePaths.size,
            slicedPhasarRuns.size,
            slicedSvfRuns.size,
        )
    }

    /**
     * Collects distinct non-blank module paths from both plans, PhASAR first, keeping insertion
     * order so validation file numbering is stable.
     */
    private fun collectModulePaths(
        slicedPhasarRuns: List<StigPhasarRunPlanEntry>,
        slicedSvfRuns: List<StigSvfRunPlanEntry>,
    ): Set<String> =
        buildSet {
            slicedPhasarRuns.mapNotNull { it.moduleBc?.takeIf(String::isNotBlank) }.forEach(::add)
            slicedSvfRuns.map { it.moduleBc }.filter { it.isNotBlank() }.forEach(::add)
        }

    /**
     * A null or missing plan file means no PhASAR runs; a malformed file throws from Jackson.
     */
    private fun readPhasarRuns(
        mapper: ObjectMapper,
        file: File?,
    ): List<StigPhasarRunPlanEntry> =
        if (file != null && file.exists()) {
            mapper.readValue<List<StigPhasarRunPlanEntry>>(file)
        } else {
            emptyList()
        }

    private fun readSvfRuns(
        mapper: ObjectMapper,
        file: File?,
    ): List<StigSvfRunPlanEntry> =
        if (file != null && file.exists()) {
            mapper.readValue<List<StigSvfRunPlanEntry>>(file)
        } else {
            emptyList()
        }

    /**
     * Normalization runs before the signature is built, so root lists that differ only in order or
     * form before normalization can map to one profile.
     */
    private fun resolveProfile(
        profiles: LinkedHashMap<String, ModuleProfile>,
        functions: List<String>,
    ): ModuleProfile {
        val normalized = normalizeRunPlanSymbols(functions)
        // Runs with the same normalized root set share one extracted module.
        val signature = normalized.joinToString("\u0000")
        return profiles.getOrPut(signature) {
            ModuleProfile(
                id = profileIdForFunctions(normalized),
                functions = normalized,
            )
        }
    }

    /**
     * Builds a file-safe id: "full-module" for no roots, otherwise a label plus the first 12 hex
     * digits of the SHA-1 of the NUL-joined names, e.g. "main-<12 hex>" for one root or
     * "roots3-<12 hex>" for three.
     */
    private fun profileIdForFunctions(functions: List<String>): String {
        if (functions.isEmpty()) {
            return "full-module"
        }
        val hashHex = MessageDigest.getInstance("SHA-1")
            .digest(functions.joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
            .take(12)
        // The label is cut to 48 characters and stripped of edge underscores; if nothing remains,
        // it falls back to "roots<count>".
        val compactLabel =
            if (functions.size == 1) {
                sanitizeFileStem(functions.first(), "func")
            } else {
                "roots${functions.size}"
            }.take(48).trim('_').ifBlank { "roots${functions.size}" }
        return "$compactLabel-$hashHex"
    }

    /**
     * Points a PhASAR command at the given module by rewriting every --module= argument, or
     * inserting one when none exists.
     */
    private fun rewritePhasarArgs(
        args: List<String>,
        modulePath: String,
    ): List<String> {
        // Non-empty args are required because the insertion below goes at index 1, after the first
        // argument.
        if (args.isEmpty()) {
            throw GradleException("PhASAR run-plan args are empty; cannot execute run")
        }
        val mutableArgs = args.toMutableList()
        var replaced = false
        for (i in mutableArgs.indices) {
            if (mutableArgs[i].startsWith("--module=")) {
                mutableArgs[i] = "--module=$modulePath"
                replaced = true
            }
        }
        if (!replaced) {
            // With args ["phasar-cli", "--foo"], this gives ["phasar-cli", "--module=<path>",
            // "--foo"].
            mutableArgs.add(1, "--module=$modulePath")
        }
        return mutableArgs
    }

    /**
     * Replaces old module paths in an SVF command, either inside a bash -lc command string or as
     * exact standalone tokens.
     */
    private fun rewriteSvfArgs(
        args: List<String>,
        oldModulePaths: List<String?>,
        newModulePath: String,
    ): List<String> {
        if (args.isEmpty()) {
            throw GradleException("SVF run-plan args are empty; cannot execute run")
        }
        // Null or blank old paths are dropped and duplicates removed; with none left, the args
        // come back unchanged.
        val oldPaths = oldModulePaths.mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }.distinct()
        if (oldPaths.isEmpty()) {
            return args
        }

        // A shell wrapper carries the module paths inside its command string.
        if (args.size >= 3 && args[0] == "bash" && args[1] == "-lc") {
            // Every occurrence of each old path inside the command string is replaced, and any
            // arguments after the command string are kept.
            var command = args[2]
            oldPaths.forEach { oldPath ->
                command = command.replace(oldPath, newModulePath)
            }
            return listOf(args[0], args[1], command) + args.drop(3)
        }

        // Outside the shell form, only tokens exactly equal to an old path change; a path embedded
        // in a longer token stays as it is.
        return args.map { token ->
            if (oldPaths.contains(token)) {
                newModulePath
            } else {
                token
            }
        }
    }

    /**
     * One extraction unit: the id names files and is written into plan entries, and functions
     * holds the normalized roots, empty for the full module.
     */
    private data class ModuleProfile(
        val id: String,
        val functions: List<String>,
    )
}
