/*
 * Selects the smallest set of compilation units whose bitcode defines every symbol that the PhASAR
 * runs need, and writes that list, the seed symbols and a JSON report. `run` first collects and
 * normalizes the seed symbols, checks each one against the declarations and definitions in the
 * full module.ll, and maps compile-command entries to workspace-relative units that each have a
 * hashed bitcode file. It runs llvm-nm twice per unit to build an owner index (symbol to defining
 * units) and each unit's undefined symbols. Every owner of a seed symbol is selected, and a
 * fixed-point loop then adds the owners of symbols that selected units leave undefined. Per-unit
 * reason strings, with closure reasons prefixed by "dep:", are demangled for the log and the
 * report.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.gradle.tasks.support.CompileCommandEntry
import ai.melrora.stig.gradle.tasks.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.tasks.support.execAndCapture
import ai.melrora.stig.gradle.tasks.support.resolveExecutable
import ai.melrora.stig.gradle.support.sha1Hex
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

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
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Reduces the full compilation-unit set to the minimal unit subset required by PhASAR entry points.
 *
 * Two-phase selection:
 * 1. Ownership — include units that define required seed symbols from PhASAR runs.
 * 2. Forward closure — add transitive dependencies via LLVM NM undefined symbols.
 */
@CacheableTask
abstract class StigComputeMinimalCompilationUnitsTask : DefaultTask() {

    /**
     * Defaults apply only when the build script sets no value. With maxClosureIterations at 2048,
     * the closure may take up to 2048 passes before the task fails.
     */
    init {
        nmBinary.convention("llvm-nm")
        cxxfiltBinary.convention("c++filt")
        maxClosureIterations.convention(2048)
        codePresent.convention(true)

        // When codePresent is false, Gradle skips the task before `run`, so none of the input
        // files or tools are read or checked.
        onlyIf("code present") {
            codePresent.get()
        }
    }

    /**
     * Gradle injects this. The llvm-nm runs and the c++filt demangling both launch their processes
     * through it.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /** Compile command JSON. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /** Full compilation units list. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compilationUnitsFile: RegularFileProperty

    /** Directory with per-unit bitcode files. */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeDir: DirectoryProperty

    /** Full linked module LLVM IR in which every required symbol must be declared or defined. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullModuleLlFile: RegularFileProperty

    /** PhASAR run plan whose entry points, sources and sinks seed the required symbols. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val phasarRunPlanFile: RegularFileProperty

    /** Optional symbol discovery file whose symbols are added to the required set. */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val discoverySymbolsFile: RegularFileProperty

    /** Repo root used to normalize source paths for compile-command/compilation-unit matching. */
    @get:Input
    abstract val userRepoDir: Property<String>

    /** LLVM symbol extraction binary. */
    @get:Input
    abstract val nmBinary: Property<String>

    /** C++ symbol demangler used for reduced-unit log and report readability. */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /** Upper bound on dependency closure iterations. */
    @get:Input
    abstract val maxClosureIterations: Property<Int>

    /** Output: selected compilation units, one workspace-relative path per line. */
    @get:OutputFile
    abstract val reducedCompilationUnitsFile: RegularFileProperty

    /** Output: required seed symbols collected from the run plan and discovery file. */
    @get:OutputFile
    abstract val requiredSymbolsFile: RegularFileProperty

    /** Output: reduction report with counts and per-unit details. */
    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    /**
     * This is an input, so changing it invalidates the cached result. Its only effect is the
     * onlyIf gate in init.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    @TaskAction
    fun run() {
        // Every log line and failure message starts with this prefix. Messages from the private
        // helpers repeat it as a literal.
        val taskName = "stigPrepareReducedCompilationUnits"
        logger.lifecycle("$taskName: start")
        val startedAt = System.nanoTime()

        // NON_NULL drops null-valued properties when the required-symbols file and the report are
        // serialized.
        val mapper = jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
        // The workspace root is resolved before any input is read, so a blank userRepoDir fails
        // the task first.
        val workspaceRoot = resolveWorkspaceRoot()

        val compileCommandsIn = compileCommandsFile.get().asFile
        val fullUnitsIn = compilationUnitsFile.get().asFile
        val fullModuleLlIn = fullModuleLlFile.get().asFile
        val phasarRunPlanIn = phasarRunPlanFile.get().asFile
        val fullBitcodeDir = bitcodeDir.get().asFile
        val reducedOut = reducedCompilationUnitsFile.get().asFile
        val requiredOut = requiredSymbolsFile.get().asFile
        val reportOut = reportFile.get().asFile
        // The discovery file is null when the property is unset. collectRequiredSymbols then uses
        // only the run plan.
        val discoverySymbolsIn = discoverySymbolsFile.orNull?.asFile

        logger.stigLogInputPaths(
            taskName = taskName,
            paths = linkedMapOf(
                "compileCommandsFile" to compileCommandsIn,
                "compilationUnitsFile" to fullUnitsIn,
                "fullModuleLlFile" to fullModuleLlIn,
                "phasarRunPlanFile" to phasarRunPlanIn,
                "bitcodeDir" to fullBitcodeDir,
                "discoverySymbolsFile" to discoverySymbolsIn
            )
        )
        logger.stigLogOptionValues(
            taskName = taskName,
            options = linkedMapOf(
                "nmBinary" to nmBinary.get(),
                "cxxfiltBinary" to cxxfiltBinary.get(),
                "maxClosureIterations" to maxClosureIterations.get()
            )
        )
        logger.stigLogOutputPaths(
            taskName = taskName,
            paths = linkedMapOf(
                "reducedCompilationUnitsFile" to reducedOut,
                "requiredSymbolsFile" to requiredOut,
                "reportFile" to reportOut
            )
        )

        // Kotlin `require` throws IllegalArgumentException, which fails the task with the given
        // message.
        require(compileCommandsIn.exists() && compileCommandsIn.isFile) {
            "$taskName precondition failed: compileCommandsFile does not point to an existing file: ${compileCommandsIn.absolutePath}"
        }
        require(fullUnitsIn.exists() && fullUnitsIn.isFile) {
            "$taskName precondition failed: compilationUnitsFile does not point to an existing file: ${fullUnitsIn.absolutePath}"
        }
        require(fullModuleLlIn.exists() && fullModuleLlIn.isFile) {
            "$taskName precondition failed: fullModuleLlFile does not point to an existing file: ${fullModuleLlIn.absolutePath}"
        }
        require(phasarRunPlanIn.exists() && phasarRunPlanIn.isFile) {
            "$taskName precondition failed: phasarRunPlanFile does not point to an existing file: ${phasarRunPlanIn.absolutePath}"
        }
        require(fullBitcodeDir.exists() && fullBitcodeDir.isDirectory) {
            "$taskName precondition failed: bitcodeDir does not point to an existing directory: ${fullBitcodeDir.absolutePath}"
        }

        // Each line goes through normalizePath, and blank lines and duplicates are removed. For
        // example, "./src/a.cc" and "src/a.cc" collapse to one entry "src/a.cc". Sorting makes the
        // list order stable.
        val fullUnitLines = fullUnitsIn.readLines(Charsets.UTF_8)
            .asSequence()
            .map { it.normalizePath() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .toList()
        require(fullUnitLines.isNotEmpty()) {
            "$taskName precondition failed: compilationUnitsFile contains no units: ${fullUnitsIn.absolutePath}"
        }
        // buildUnitInfo uses this set for membership tests. A compile command whose relative path
        // is not in it is ignored.
        val fullUnits = fullUnitLines.toSet()

        // The required-symbols file is written before the module.ll check below. If that check
        // fails, the file has still been written.
        val requiredSymbols = collectRequiredSymbols(mapper, phasarRunPlanIn, discoverySymbolsIn)
        requiredOut.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            requiredOut,
            StigSymbolSetFile(symbols = requiredSymbols)
        )
        // Every seed symbol must appear on a define or declare line of the full module. The
        // returned set is used only for its size in the validation log.
        val availableSymbolsInFullModule = verifyRequiredSymbolsPresentInFullModule(
            requiredSymbols = requiredSymbols,
            moduleLlFile = fullModuleLlIn
        )

        // The JSON must be an array of entries. An empty array fails the check below.
        val compileEntries = mapper.readValue(compileCommandsIn, object : TypeReference<List<CompileCommandEntry>>() {})
        require(compileEntries.isNotEmpty()) {
            "$taskName precondition failed: compileCommandsFile is empty: ${compileCommandsIn.absolutePath}"
        }

        logger.stigLogValidationResult(
            taskName = taskName,
            phase = "input validation",
            passed = true,
            checks = 8,
            summary = "fullUnits=${fullUnits.size} requiredSymbols=${requiredSymbols.size} compileEntries=${compileEntries.size} fullModuleSymbols=${availableSymbolsInFullModule.size}"
        )

        // buildUnitInfo returns null for entries without a file or outside the full-unit list.
        // When several compile commands resolve to the same relative path, distinctBy keeps the
        // first one, and with it that entry's bitcode file.
        val unitInfos = compileEntries.mapNotNull {
            buildUnitInfo(
                entry = it,
                workspaceRoot = workspaceRoot,
                bitcodeDir = fullBitcodeDir,
                allowedUnits = fullUnits
            )
        }.distinctBy { it.relPath }
            .sortedBy { it.relPath }

        // This fails when no compile command resolves to a listed unit, for example when
        // userRepoDir does not match the paths in the compile commands.
        require(unitInfos.isNotEmpty()) {
            "$taskName failed: no compilation units matched compile commands and full-unit selection"
        }

        // The executable is resolved once and reused for the two nm calls on every unit.
        val nmExe = resolveExecutable(nmBinary.get())
        // A symbol defined in more than one unit maps to all of those units. The ownership phase
        // then selects every one of them, not just one.
        val ownersBySymbol = mutableMapOf<String, MutableSet<String>>()
        // This holds each unit's undefined symbols, as reported by nm, keyed by relative path. The
        // closure loop reads it.
        val undefinedByUnit = mutableMapOf<String, Set<String>>()
        // Occurrences are counted across units, so a symbol defined in 3 units adds 3.
        // ownersBySymbol.size counts it once.
        var definedSymbolsCount = 0

        // Each unit gets two nm processes, one listing defined symbols and one listing undefined
        // symbols. Any non-zero exit stops the task.
        for (unit in unitInfos) {
            val definedSymbols = loadNmSymbols(nmExe, unit.bcFile, mode = Mode.DEFINED_ONLY)
            val undefinedSymbols = loadNmSymbols(nmExe, unit.bcFile, mode = Mode.UNDEFINED_ONLY)
            definedSymbolsCount += definedSymbols.size
            definedSymbols.forEach { symbol ->
                ownersBySymbol.getOrPut(symbol) { linkedSetOf() }.add(unit.relPath)
            }
            undefinedByUnit[unit.relPath] = undefinedSymbols
        }

        // Insertion order is kept only while building. The output list is sorted later.
        val selected = linkedSetOf<String>()
        val missingOwnerSymbols = mutableListOf<String>()
        // This maps a unit to the reasons it was selected: plain seed-symbol names, plus
        // "dep:"-prefixed symbols it resolves for other selected units.
        val requiredSymbolsByUnit = mutableMapOf<String, MutableSet<String>>()

        // This is the ownership phase. Every owner of a seed symbol is selected.
        for (symbol in requiredSymbols) {
            val owners = ownersBySymbol[symbol].orEmpty()
            if (owners.isEmpty()) {
                missingOwnerSymbols += symbol
                continue
            }
            owners.forEach { owner ->
                selected += owner
                requiredSymbolsByUnit.getOrPut(owner) { linkedSetOf() }.add(symbol)
            }
        }
        // All seed symbols without an owner are reported together, not only the first one found.
        if (missingOwnerSymbols.isNotEmpty()) {
            throw GradleException(
                "$taskName failed: ${missingOwnerSymbols.size} required symbol(s) have no owner compilation unit in full bitcode set: " +
                    missingOwnerSymbols.joinToString(", ")
            )
        }

        // Values of 0 or below act as 1. A limit of N allows N passes, and the last one must add
        // no unit. With a limit of 1, for example, any unit added by pass 1 makes pass 2's check
        // throw.
        val closureLimit = maxClosureIterations.get().coerceAtLeast(1)
        var iterations = 0
        var changed = true
        // The loop repeats until a full pass adds no new unit. Each pass scans every selected unit
        // again, including ones scanned before.
        while (changed) {
            if (iterations >= closureLimit) {
                throw GradleException(
                    "$taskName failed: dependency closure exceeded maxClosureIterations=$closureLimit"
                )
            }
            iterations++
            changed = false

            // The loop iterates over a snapshot because `selected` grows during the pass. Units
            // added in this pass are scanned in the next one.
            for (unitPath in selected.toList()) {
                val unresolved = undefinedByUnit[unitPath].orEmpty()
                // Undefined symbols with no owner among the indexed units, such as ones resolved
                // outside the bitcode set, add nothing and do not fail the task.
                unresolved.forEach { symbol ->
                    ownersBySymbol[symbol].orEmpty().forEach { owner ->
                        requiredSymbolsByUnit
                            .getOrPut(owner) { linkedSetOf() }
                            .add("$DEPENDENCY_REASON_PREFIX$symbol")
                        // `changed` is set only when a new unit joins. Adding a reason alone does
                        // not trigger another pass.
                        if (selected.add(owner)) {
                            changed = true
                        }
                    }
                }
            }
        }

        val reducedUnits = selected.toList().sorted()
        // The selection can only be empty here when the seed set was empty, for example when every
        // run-plan name was blank.
        require(reducedUnits.isNotEmpty()) {
            "$taskName failed: reduced selection is empty"
        }

        val unitInfoByPath = unitInfos.associateBy { it.relPath }
        // Every reduced unit gets an entry, empty if it has no recorded reason. "dep:" entries
        // sort together with the plain names.
        val requiringSymbolsByUnitSorted = reducedUnits.associateWith { unitPath ->
            requiredSymbolsByUnit[unitPath].orEmpty().toList().sorted()
        }
        // Demangling is done in one batch for all units. The raw names stay in the lists above.
        val requiringSymbolsDemangledByUnit =
            buildDemangledRequiredSymbolsByUnit(requiringSymbolsByUnitSorted, cxxfiltBinary.get())
        // A unit without UnitInfo would count as 0 bytes. Every selected unit comes from the
        // index, so each has a bitcode file.
        val reducedTotalBcBytes = reducedUnits.sumOf { unitInfoByPath[it]?.bcFile?.length() ?: 0L }
        logger.info(
            "$taskName: reduced units summary files={} totalBcBytes={} ({})",
            reducedUnits.size,
            reducedTotalBcBytes,
            reducedTotalBcBytes.formatMiB()
        )
        for (unitPath in reducedUnits) {
            val bcBytes = unitInfoByPath[unitPath]?.bcFile?.length() ?: 0L
            val requiringSymbols = requiringSymbolsByUnitSorted[unitPath].orEmpty()
            val requiringSymbolsDemangled = requiringSymbolsDemangledByUnit[unitPath].orEmpty()
            val requiringPreview = if (requiringSymbols.isEmpty()) {
                "<none>"
            } else {
                val shown = requiringSymbols.take(25)
                val suffix = if (requiringSymbols.size > shown.size) " (+${requiringSymbols.size - shown.size} more)" else ""
                shown.joinToString(", ") + suffix
            }
            // This applies the same truncation to the demangled list, which is index-aligned with
            // the raw list.
            val requiringPreviewDemangled = if (requiringSymbolsDemangled.isEmpty()) {
                "<none>"
            } else {
                val shown = requiringSymbolsDemangled.take(25)
                val suffix = if (requiringSymbolsDemangled.size > shown.size) " (+${requiringSymbolsDemangled.size - shown.size} more)" else ""
                shown.joinToString(", ") + suffix
            }
            logger.info(
                "$taskName: reduced unit={} bcBytes={} ({}) requiringSymbolsCount={} requiringSymbols={} requiringSymbolsDemangled={}",
                unitPath,
                bcBytes,
                bcBytes.formatMiB(),
                requiringSymbols.size,
                requiringPreview,
                requiringPreviewDemangled
            )
        }

        // Units are joined with "\n", so the file has no trailing newline.
        reducedOut.parentFile.mkdirs()
        reducedOut.writeText(reducedUnits.joinToString("\n"), Charsets.UTF_8)

        reportOut.parentFile.mkdirs()
        // The report is a plain map serialized as pretty-printed JSON. The per-unit entries follow
        // the sorted order of reducedUnits.
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            reportOut,
            mapOf(
                "fullUnitsCount" to fullUnits.size,
                "indexedUnitsCount" to unitInfos.size,
                "requiredSymbolsCount" to requiredSymbols.size,
                "indexedDefinedSymbolsCount" to ownersBySymbol.size,
                "indexedDefinedSymbolOccurrences" to definedSymbolsCount,
                "selectedUnitsCount" to reducedUnits.size,
                "closureIterations" to iterations,
                "selectedUnitsDetails" to reducedUnits.map { unitPath ->
                    val bcBytes = unitInfoByPath[unitPath]?.bcFile?.length() ?: 0L
                    val requiringSymbols = requiringSymbolsByUnitSorted[unitPath].orEmpty()
                    val requiringSymbolsDemangled = requiringSymbolsDemangledByUnit[unitPath].orEmpty()
                    mapOf(
                        "unit" to unitPath,
                        "bcBytes" to bcBytes,
                        "bcSizeMiB" to bcBytes.formatMiB(),
                        "requiringSymbolsCount" to requiringSymbols.size,
                        "requiringSymbols" to requiringSymbols,
                        "requiringSymbolsDemangled" to requiringSymbolsDemangled
                    )
                }
            )
        )
        // Each output must exist and be non-empty after writing. Otherwise the task fails even
        // though the files were written.
        require(reducedOut.exists() && reducedOut.isFile && reducedOut.length() > 0L) {
            "$taskName postcondition failed: reduced units output missing or empty: ${reducedOut.absolutePath}"
        }
        require(requiredOut.exists() && requiredOut.isFile && requiredOut.length() > 0L) {
            "$taskName postcondition failed: required symbols output missing or empty: ${requiredOut.absolutePath}"
        }
        require(reportOut.exists() && reportOut.isFile && reportOut.length() > 0L) {
            "$taskName postcondition failed: report output missing or empty: ${reportOut.absolutePath}"
        }
        logger.stigLogValidationResult(
            taskName = taskName,
            phase = "output generation",
            passed = true,
            checks = 3,
            summary = "selectedUnits=${reducedUnits.size} requiredSymbols=${requiredSymbols.size} closureIterations=$iterations"
        )
        // The elapsed time is converted from nanoseconds to milliseconds and then to fractional
        // seconds. For example, 2500 ms is logged as 2.5 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle(
            "$taskName: fullUnits={} requiredSymbols={} selectedUnits={} ({} s)",
            fullUnits.size,
            requiredSymbols.size,
            reducedUnits.size,
            elapsedMs / 1000.0
        )
    }

    /**
     * Seed symbols come from each run's entry points and the names of its sources and sinks, plus
     * any discovery symbols. They are returned deduplicated, without blanks, and sorted, so the
     * written file is stable.
     */
    private fun collectRequiredSymbols(
        mapper: ObjectMapper,
        phasarRunPlan: File,
        discoverySymbols: File?
    ): List<String> {
        val phasarRuns = mapper.readValue(phasarRunPlan, object : TypeReference<List<StigPhasarRunPlanEntry>>() {})
        // A run plan with no runs fails. A run with empty sources or sinks contributes only its
        // entry points.
        require(phasarRuns.isNotEmpty()) {
            "stigPrepareReducedCompilationUnits precondition failed: phasarRunPlanFile contains no runs: ${phasarRunPlan.absolutePath}"
        }
        val symbols = linkedSetOf<String>()
        phasarRuns.forEach { phasarRun ->
            phasarRun.entryPoints.forEach { symbols += it.normalizeLlSymbol() }
            phasarRun.sources.orEmpty().forEach { symbols += it.name.normalizeLlSymbol() }
            phasarRun.sinks.orEmpty().forEach { symbols += it.name.normalizeLlSymbol() }
        }
        // A discovery path that is set but does not exist on disk is skipped silently.
        if (discoverySymbols != null && discoverySymbols.exists() && discoverySymbols.isFile) {
            val discoveredSymbols = mapper.readValue(discoverySymbols, StigSymbolSetFile::class.java)
            discoveredSymbols.symbols.forEach { symbols += it.normalizeLlSymbol() }
        }
        // Names were already normalized on insertion. This pass removes blank names and sorts the
        // result.
        return symbols
            .asSequence()
            .map { it.normalizeLlSymbol() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * This throws with every missing symbol listed. Otherwise it returns the module's full symbol
     * set.
     */
    private fun verifyRequiredSymbolsPresentInFullModule(requiredSymbols: List<String>, moduleLlFile: File): Set<String> {
        val available = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missing = requiredSymbols.filter { it !in available }
        if (missing.isNotEmpty()) {
            throw GradleException(
                "stigPrepareReducedCompilationUnits failed: ${missing.size} required symbol(s) are missing in full module.ll: " +
                    missing.joinToString(", ")
            )
        }
        return available
    }

    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = linkedSetOf<String>()
        moduleLlFile.forEachLine { line ->
            val match = LL_DEFINE_OR_DECLARE_SYMBOL_REGEX.find(line) ?: return@forEachLine
            val symbol = match.groupValues.getOrNull(1).orEmpty().trim().normalizeLlSymbol()
            if (symbol.isNotBlank()) {
                symbols += symbol
            }
        }
        // A module with no define or declare lines fails here, before any required-symbol
        // comparison.
        if (symbols.isEmpty()) {
            throw GradleException(
                "No LLVM declared/defined symbols found in ${moduleLlFile.absolutePath}"
            )
        }
        return symbols
    }

    /**
     * A relative file path is resolved against the entry's directory, or against the JVM working
     * directory when that is blank. The bitcode file name is the first 12 hex characters of the
     * SHA-1 of "directory::absolutePath", with the directory trimmed. Whatever produced bitcodeDir
     * must have used the same key.
     */
    private fun buildUnitInfo(
        entry: CompileCommandEntry,
        workspaceRoot: File,
        bitcodeDir: File,
        allowedUnits: Set<String>
    ): UnitInfo? {
        val filePath = entry.file?.trim().orEmpty()
        if (filePath.isBlank()) return null
        val directory = entry.directory?.trim().orEmpty()
        val absolutePath = if (File(filePath).isAbsolute) {
            File(filePath).absolutePath
        } else {
            val base = directory.ifBlank { "." }
            File(base, filePath).absolutePath
        }
        val relPath = toWorkspaceRelative(File(absolutePath), workspaceRoot)
        // Units outside the allowed list are dropped without error. Only listed units must have
        // bitcode.
        if (relPath !in allowedUnits) return null
        val hash = sha1Hex("$directory::$absolutePath").take(12)
        val bcFile = File(bitcodeDir, "$hash.bc")
        // A listed unit whose hashed .bc file is absent fails the whole task instead of being
        // skipped.
        if (!bcFile.exists() || !bcFile.isFile) {
            throw GradleException(
                "stigPrepareReducedCompilationUnits failed: expected bitcode file missing for '$relPath': ${bcFile.absolutePath}"
            )
        }
        return UnitInfo(relPath = relPath, bcFile = bcFile)
    }

    /**
     * --just-symbol-name makes nm print one bare name per line. Lines starting with "llvm-nm:" are
     * discarded, and the remaining names are normalized and deduplicated.
     */
    private fun loadNmSymbols(nmExe: String, bcFile: File, mode: Mode): Set<String> {
        val args = when (mode) {
            Mode.DEFINED_ONLY -> listOf(nmExe, "--defined-only", "--just-symbol-name", bcFile.absolutePath)
            Mode.UNDEFINED_ONLY -> listOf(nmExe, "--undefined-only", "--just-symbol-name", bcFile.absolutePath)
        }
        val result = execAndCapture(execOperations, args, null)
        // A non-zero exit fails the task. The message includes the trimmed output, or "<no
        // output>".
        if (result.exitCode != 0) {
            throw GradleException(
                "stigPrepareReducedCompilationUnits failed: llvm-nm returned rc=${result.exitCode} for ${bcFile.absolutePath}: ${result.output.trim().ifBlank { "<no output>" }}"
            )
        }
        return result.output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("llvm-nm:") }
            .map { it.normalizeLlSymbol() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * A relative userRepoDir is resolved against the JVM working directory.
     */
    private fun resolveWorkspaceRoot(): File {
        val raw = userRepoDir.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            throw GradleException(
                "stigPrepareReducedCompilationUnits precondition failed: userRepoDir is blank"
            )
        }
        return File(raw).absoluteFile
    }

    /**
     * A path under the workspace root has the root prefix stripped. Otherwise, for a path
     * containing "/execroot/", the next path segment is dropped too. For example,
     * "/cache/execroot/main/src/a.cc" becomes "src/a.cc". Any other path is returned as an
     * absolute path, which matches only if the unit list holds absolute paths.
     */
    private fun toWorkspaceRelative(file: File, workspaceRoot: File): String {
        val normalized = file.absolutePath.normalizePath()
        val ws = workspaceRoot.absolutePath.normalizePath()
        if (normalized.startsWith("$ws/")) return normalized.removePrefix("$ws/")

        val execrootMarker = "/execroot/"
        val idx = normalized.indexOf(execrootMarker)
        if (idx >= 0) {
            val afterExecroot = normalized.substring(idx + execrootMarker.length)
            val slash = afterExecroot.indexOf('/')
            // At least one character must follow the segment after "/execroot/".
            // "/x/execroot/main/" therefore falls through to the absolute path.
            if (slash >= 0 && slash + 1 < afterExecroot.length) {
                return afterExecroot.substring(slash + 1)
            }
        }
        return normalized
    }

    /**
     * Only one leading "./" is removed, and this happens before backslashes become slashes.
     */
    private fun String.normalizePath(): String = this.trim().removePrefix("./").replace('\\', '/')

    /**
     * Quotes are removed only when both ends have them. For example, "\"foo\"" becomes foo, but
     * "\"foo" is unchanged apart from trimming.
     */
    private fun String.normalizeLlSymbol(): String = this.trim().removeSurrounding("\"")

    /**
     * This turns a closure reason back into its bare symbol, so that it can be looked up in the
     * demangled map.
     */
    private fun String.normalizeRequiredSymbol(): String = this.removePrefix(DEPENDENCY_REASON_PREFIX).normalizeLlSymbol()

    /**
     * Distinct bare symbols from all units go to buildSymbolDisplayNames in one batch. Each raw
     * reason then maps to its display name, falling back to the bare symbol when that name is
     * blank or absent, and keeps its "dep:" prefix.
     */
    private fun buildDemangledRequiredSymbolsByUnit(
        requiringSymbolsByUnit: Map<String, List<String>>,
        cxxfiltBinaryPath: String
    ): Map<String, List<String>> {
        val symbolsToDemangle = requiringSymbolsByUnit.values
            .flatten()
            .map { it.normalizeRequiredSymbol() }
            .filter { it.isNotBlank() }
            .distinct()
        val displayBySymbol = buildSymbolDisplayNames(
            execOperations = execOperations,
            symbols = symbolsToDemangle,
            cxxfiltBinary = cxxfiltBinaryPath
        )
        return requiringSymbolsByUnit.mapValues { (_, symbols) ->
            symbols.map { raw ->
                val normalized = raw.normalizeRequiredSymbol()
                val display = displayBySymbol[normalized]?.trim().orEmpty().ifBlank { normalized }
                if (raw.startsWith(DEPENDENCY_REASON_PREFIX)) {
                    "$DEPENDENCY_REASON_PREFIX$display"
                } else {
                    display
                }
            }
        }
    }

    /**
     * Bytes are divided by 1,048,576. For example, 1572864 gives "1.5 MiB". Locale.US keeps the
     * decimal point independent of the system locale.
     */
    private fun Long.formatMiB(): String {
        val mib = this.toDouble() / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MiB", mib)
    }

    /**
     * This selects which nm filter flag loadNmSymbols passes.
     */
    private enum class Mode {
        DEFINED_ONLY,
        UNDEFINED_ONLY
    }

    /**
     * This pairs a normalized workspace-relative unit path with its hashed bitcode file.
     */
    private data class UnitInfo(
        val relPath: String,
        val bcFile: File
    )

    companion object {
        /**
         * This marks reasons added by the closure loop, as opposed to seed symbols. The demangling
         * step strips it and adds it back.
         */
        private const val DEPENDENCY_REASON_PREFIX: String = "dep:"
        /**
         * The symbol name is the text after the last "@" on a define or declare line, up to a
         * space or "(".
         */
        private val LL_DEFINE_OR_DECLARE_SYMBOL_REGEX: Regex =
            Regex("""^\s*(?:define|declare)\b.*@([^ (]+)\(""")
    }
}
