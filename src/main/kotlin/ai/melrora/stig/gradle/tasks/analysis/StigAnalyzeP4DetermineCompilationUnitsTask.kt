/*
 * Builds a sorted, newline-separated list of workspace-relative compilation units and writes it to
 * compilationUnitsOutFile, choosing the method from the mode property. Manual mode merges
 * explicitly named units with units matched by target source trees and checks them against a
 * prefiltered list. Full mode copies the full unit list. Discover mode gathers required symbols
 * from the analyzer run plan and an optional symbol file, checks them against the full module .ll,
 * and maps compile commands to bitcode files. It then indexes each unit's defined and undefined
 * symbols with llvm-nm and grows the selection from seeds and symbol owners until nothing changes.
 * Discover mode can also write the required symbols and a JSON report.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.gradle.support.resolveExecutable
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
import org.gradle.api.provider.ListProperty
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
 * Determines the compilation units to analyze (modes: manual, full, discover).
 *
 * In discover mode, defined symbols map each symbol to its owner units and
 * undefined symbols are dependency edges to external definitions.
 */
@CacheableTask
abstract class StigAnalyzeP4DetermineCompilationUnitsTask : DefaultTask() {

    /**
     * Injected by Gradle; used for the LLVM tool check, every llvm-nm run and the demangling call,
     * which are the only places the task starts processes.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Expected to be "manual", "full" or "discover"; any other value makes run throw. The
     * convention in init is "full".
     */
    @get:Input
    abstract val mode: Property<String>

    /**
     * Manual mode only. Blank entries are dropped, and an entry may be a bare path suffix that is
     * later resolved to a full prefiltered path.
     */
    @get:Input @get:Optional
    abstract val manualCompilationUnits: ListProperty<String>

    /**
     * Manual mode only. Each non-blank selector must match at least one unit, or run throws.
     */
    @get:Input @get:Optional
    abstract val targetSourceTrees: ListProperty<String>

    /**
     * Discover mode only. Each entry must resolve to exactly one unit of the full list, by exact
     * path or by a unique path suffix.
     */
    @get:Input @get:Optional
    abstract val seedCompilationUnits: ListProperty<String>

    /**
     * Read as one path per line. When the file exists, every manual unit must lie within it.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val prefilteredCompilationUnitsFile: RegularFileProperty

    /**
     * Discover mode reads this as a JSON list of CompileCommandEntry; an empty list is rejected.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Required by both full and discover mode; its lines are normalized, deduplicated and sorted
     * before use.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val compilationUnitsFile: RegularFileProperty

    /**
     * Discover mode looks here for one <key>.bc file per compile command, where the key is built
     * in buildUnitInfo.
     */
    @get:InputDirectory @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val bitcodeDir: DirectoryProperty

    /**
     * Discover mode fails unless every required symbol is declared or defined in this file.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val fullModuleLlFile: RegularFileProperty

    /**
     * Its runs' entry points, sources and sinks become the required symbols; a plan with no runs
     * is rejected.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val analyzerRunPlanFile: RegularFileProperty

    /**
     * Adds more required symbols when it exists; a path to a missing file is ignored without
     * error.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val discoverySymbolsFile: RegularFileProperty

    /**
     * Used as the workspace root for making paths relative; discover mode throws if it is blank.
     */
    @get:Input @get:Optional
    abstract val userRepoDir: Property<String>

    /**
     * Passed through resolveExecutable before the first llvm-nm run.
     */
    @get:Input @get:Optional
    abstract val nmBinary: Property<String>

    @get:Input @get:Optional
    abstract val cxxfiltBinary: Property<String>

    /**
     * Caps the passes of the dependency closure loop; values below 1 are treated as 1.
     */
    @get:Input @get:Optional
    abstract val maxClosureIterations: Property<Int>

    /**
     * Written by every mode, even when the resulting list is empty in manual or full mode.
     */
    @get:OutputFile
    abstract val compilationUnitsOutFile: RegularFileProperty

    /**
     * Written in discover mode before the required symbols are checked against the module, so it
     * exists even when that check then fails.
     */
    @get:OutputFile @get:Optional
    abstract val requiredSymbolsFile: RegularFileProperty

    @get:OutputFile @get:Optional
    abstract val reportFile: RegularFileProperty

    /**
     * When false, the onlyIf predicate skips the whole action.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Conventions only supply defaults; values set in the build script override them.
     */
    init {
        nmBinary.convention("llvm-nm-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        maxClosureIterations.convention(2048)
        codePresent.convention(true)
        mode.convention("full")
        manualCompilationUnits.convention(emptyList())
        targetSourceTrees.convention(emptyList())
        seedCompilationUnits.convention(emptyList())
        // The predicate is checked at execution time, so codePresent can be wired to a value that
        // is computed late.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        val taskName = "stigAnalyzeP4DetermineCompilationUnits"
        // This runs before the mode switch, so manual and full mode also go through the LLVM tool
        // check.
        LlvmToolChecker.verifyAllOnce(execOperations)
        val currentMode = mode.get()

        logger.lifecycle("$taskName: start (mode=$currentMode)")
        // Elapsed nanoseconds are divided by 1_000_000 to give milliseconds, then by 1000.0 in the
        // log to give seconds; for example, 2_500_000_000 ns logs as 2.5 s.
        val startedAt = System.nanoTime()

        when (currentMode) {
            // -------------------------------------------------------------------------
            // MANUAL mode: declared compilation units are authoritative
            // -------------------------------------------------------------------------
            "manual" -> {
                val explicitUnits = manualCompilationUnits.get()
                    .filter { it.isNotBlank() }

                val sourceTrees = targetSourceTrees.get().filter { it.isNotBlank() }
                // Either list on its own is enough; the task fails only when both are empty after
                // blanks are removed.
                if (explicitUnits.isEmpty() && sourceTrees.isEmpty())
                    throw IllegalArgumentException(
                        "$taskName (manual mode): no explicit unit or target source tree was declared via analysisCodeSelection"
                    )

                // A missing property and a path to a missing file are treated alike:
                // prefilteredUnits stays empty and the subset check below is skipped.
                val prefiltered = prefilteredCompilationUnitsFile.orNull?.asFile

                // Prefiltered lines get the same normalization as the other inputs, so they can be
                // compared directly with the normalized explicit units.
                val prefilteredUnits = if (prefiltered?.exists() == true && prefiltered.isFile) {
                    prefiltered.readLines(Charsets.UTF_8)
                        .map { normalizePath(it) }
                        .filter { it.isNotBlank() }
                } else {
                    emptyList()
                }

                // Tree selectors are matched against the prefiltered list read above.
                val treeUnits = selectTargetSourceTreeCompileUnits(
                    prefilteredUnits = prefilteredUnits,
                    targetSourceTrees = sourceTrees,
                )
                // A selector counts as matched if any selected unit belongs to it; the error lists
                // all unmatched selectors at once.
                val unmatchedTrees = sourceTrees.filterNot { tree ->
                    treeUnits.any { unit -> compileUnitBelongsToTargetSourceTree(unit, tree) }
                }
                if (unmatchedTrees.isNotEmpty()) {
                    throw GradleException(
                        "$taskName (manual mode): target source tree selector(s) matched no compile units in the configured native target: ${unmatchedTrees.joinToString(", ")}"
                    )
                }

                // Without a prefiltered file, explicit units are not checked and go to the output
                // as written.
                if (prefiltered?.exists() == true && prefiltered.isFile) {
                    val prefilteredSet = prefilteredUnits.toSet()

                    val normalizedUnits = explicitUnits.map { normalizePath(it) }
                    // A unit passes if it equals a prefiltered path or is a suffix of one at a
                    // slash boundary; "src/a.c" matches "lib/src/a.c" but not "lib/xsrc/a.c".
                    val notInPrefiltered = normalizedUnits.filter { normalized ->
                        normalized !in prefilteredSet &&
                        prefilteredSet.none { path -> path.endsWith("/$normalized") }
                    }
                    if (notInPrefiltered.isNotEmpty()) {
                        throw GradleException(
                            "$taskName (manual mode): MANUAL compilation units must be a subset of the prefiltered set, " +
                            "but ${notInPrefiltered.size} path(s) are not in the prefiltered compilation units: " +
                            notInPrefiltered.joinToString(", ") + ". " +
                            "MANUAL mode can only reduce the prefiltered list — it cannot introduce new files. " +
                            "Either add these files to prefiltering { include(...) } or remove them from analysisCodeSelection { include(...) }."
                        )
                    }
                    // The first count is explicitUnits.size, taken before normalization and dedup.
                    logger.info(
                        "$taskName: manual mode subset check passed — {} unit(s) are all within the prefiltered set of {} unit(s)",
                        explicitUnits.size, prefilteredSet.size
                    )
                }

                // A suffix is swapped for the full prefiltered path only when exactly one distinct
                // path ends with it; with "x/a.c" and "y/a.c" both present, "a.c" stays as
                // written.
                val resolvedExplicitUnits = explicitUnits
                    .map { normalizePath(it) }
                    .filter { it.isNotBlank() }
                    .map { unit ->
                        if (unit in prefilteredUnits) unit
                        else prefilteredUnits.filter { it.endsWith("/$unit") }.distinct().singleOrNull() ?: unit
                    }
                // Explicit and tree units may overlap; distinct removes the duplicates and sorted
                // gives a stable output order.
                val units = (resolvedExplicitUnits + treeUnits).distinct().sorted()

                val out = compilationUnitsOutFile.get().asFile
                // The output directory may not exist yet on a fresh build.
                out.parentFile.mkdirs()
                // The lines are joined without a trailing newline, and an empty list writes an
                // empty file.
                out.writeText(units.joinToString("\n"), Charsets.UTF_8)

                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                // The exact and tree counts come before merging, so they need not add up to
                // units.size.
                logger.lifecycle("$taskName: manual mode — wrote {} compilation unit(s) from DSL ({} exact, {} target-tree matched; {} s)",
                    units.size, explicitUnits.size, treeUnits.size, elapsedMs.toDouble() / 1000.0)
            }

            // -------------------------------------------------------------------------
            // FULL mode: copy all Phase 2 compilation units directly
            // -------------------------------------------------------------------------
            "full" -> {
                val fullUnitsIn = compilationUnitsFile.orNull?.asFile
                // Full mode checks only this input; every other file property is ignored here.
                if (fullUnitsIn == null || !(fullUnitsIn.exists() && fullUnitsIn.isFile))
                    throw IllegalArgumentException("$taskName (full mode): compilationUnitsFile does not point to an existing file")

                // Each line is normalized: " ./src\a.c" becomes "src/a.c". Blank lines are
                // dropped, duplicates removed and the rest sorted.
                val units = fullUnitsIn.readLines(Charsets.UTF_8)
                    .map { normalizePath(it) }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()

                val out = compilationUnitsOutFile.get().asFile
                out.parentFile.mkdirs()
                out.writeText(units.joinToString("\n"), Charsets.UTF_8)

                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                logger.lifecycle("$taskName: full mode — wrote {} compilation unit(s) from Phase 2 full list ({} s)",
                    units.size, elapsedMs.toDouble() / 1000.0)
            }

            // -------------------------------------------------------------------------
            // DISCOVER mode: symbol-based discovery via nm + dependency closure
            // -------------------------------------------------------------------------
            "discover" -> {
                // NON_NULL keeps null fields out of the required-symbols file and the report.
                val mapper = jacksonObjectMapper().apply {
                    setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
                }

                // Resolved first, so a blank userRepoDir fails before any input file is checked.
                val workspaceRoot = resolveWorkspaceRoot(taskName)

                // The elvis throws catch unset properties. Whether the files exist is checked only
                // after the paths are logged below.
                val compileCommandsIn = compileCommandsFile.orNull?.asFile
                    ?: throw GradleException("$taskName (discover mode): compileCommandsFile is required")
                val fullUnitsIn = compilationUnitsFile.orNull?.asFile
                    ?: throw GradleException("$taskName (discover mode): compilationUnitsFile is required")
                val fullModuleLlIn = fullModuleLlFile.orNull?.asFile
                    ?: throw GradleException("$taskName (discover mode): fullModuleLlFile is required")
                val phasarRunPlanIn = analyzerRunPlanFile.orNull?.asFile
                    ?: throw GradleException("$taskName (discover mode): analyzerRunPlanFile is required")
                val fullBitcodeDir = bitcodeDir.orNull?.asFile
                    ?: throw GradleException("$taskName (discover mode): bitcodeDir is required")
                val out = compilationUnitsOutFile.get().asFile
                val requiredOut = requiredSymbolsFile.orNull?.asFile
                val reportOut = reportFile.orNull?.asFile
                val discoverySymbolsIn = discoverySymbolsFile.orNull?.asFile

                // Logging before the precondition checks puts the configured paths in the log even
                // when a check then fails.
                logger.stigLogInputPaths(taskName, linkedMapOf(
                    "compileCommandsFile" to compileCommandsIn,
                    "compilationUnitsFile" to fullUnitsIn,
                    "fullModuleLlFile" to fullModuleLlIn,
                    "analyzerRunPlanFile" to phasarRunPlanIn,
                    "bitcodeDir" to fullBitcodeDir,
                    "discoverySymbolsFile" to discoverySymbolsIn,
                ))
                logger.stigLogOptionValues(taskName, linkedMapOf(
                    "nmBinary" to nmBinary.get(),
                    "cxxfiltBinary" to cxxfiltBinary.get(),
                    "maxClosureIterations" to maxClosureIterations.get(),
                    "seedCompilationUnits" to seedCompilationUnits.get(),
                ))
                logger.stigLogOutputPaths(taskName, linkedMapOf(
                    "compilationUnitsOutFile" to out,
                    "requiredSymbolsFile" to requiredOut,
                    "reportFile" to reportOut,
                ))

                // Each check requires the right kind of filesystem entry, so a directory given
                // where a file is expected is rejected.
                if (!(compileCommandsIn.exists() && compileCommandsIn.isFile))
                    throw IllegalArgumentException("$taskName precondition failed: compileCommandsFile does not point to an existing file: ${compileCommandsIn.absolutePath}")
                if (!(fullUnitsIn.exists() && fullUnitsIn.isFile))
                    throw IllegalArgumentException("$taskName precondition failed: compilationUnitsFile does not point to an existing file: ${fullUnitsIn.absolutePath}")
                if (!(fullModuleLlIn.exists() && fullModuleLlIn.isFile))
                    throw IllegalArgumentException("$taskName precondition failed: fullModuleLlFile does not point to an existing file: ${fullModuleLlIn.absolutePath}")
                if (!(phasarRunPlanIn.exists() && phasarRunPlanIn.isFile))
                    throw IllegalArgumentException("$taskName precondition failed: analyzerRunPlanFile does not point to an existing file: ${phasarRunPlanIn.absolutePath}")
                if (!(fullBitcodeDir.exists() && fullBitcodeDir.isDirectory))
                    throw IllegalArgumentException("$taskName precondition failed: bitcodeDir does not point to an existing directory: ${fullBitcodeDir.absolutePath}")

                // Normalized and sorted in the same way as in full mode; fullUnitSet gives
                // constant-time lookups in buildUnitInfo.
                val fullUnits = fullUnitsIn.readLines(Charsets.UTF_8)
                    .map { normalizePath(it) }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()
                // An empty full list is rejected because nothing could be selected from it.
                if (fullUnits.isEmpty())
                    throw IllegalArgumentException("$taskName precondition failed: compilationUnitsFile contains no units: ${fullUnitsIn.absolutePath}")
                val fullUnitSet = fullUnits.toSet()

                // Returns an empty list when no seeds are configured. Otherwise it throws on the
                // first pass that finds any missing or ambiguous seed.
                val seedUnits = resolveConfiguredCompilationUnitsInFullSet(
                    taskName = taskName,
                    label = "discover seed",
                    configuredUnits = seedCompilationUnits.get(),
                    fullUnits = fullUnits,
                    workspaceRoot = workspaceRoot,
                )

                // The list is sorted and deduplicated, which makes the file written below
                // deterministic.
                val requiredSymbols = collectRequiredSymbols(taskName, mapper, phasarRunPlanIn, discoverySymbolsIn)

                if (requiredOut != null) {
                    requiredOut.parentFile.mkdirs()
                    mapper.writerWithDefaultPrettyPrinter().writeValue(requiredOut, StigSymbolSetFile(symbols = requiredSymbols))
                }

                // The returned set is used only for the count in the validation log; the check
                // throws on any missing symbol.
                val availableSymbolsInFullModule = verifyRequiredSymbolsPresentInFullModule(taskName, requiredSymbols, fullModuleLlIn)

                // TypeReference keeps the generic element type, so Jackson builds
                // CompileCommandEntry objects rather than maps.
                val compileEntries: List<CompileCommandEntry> =
                    mapper.readValue(compileCommandsIn, object : TypeReference<List<CompileCommandEntry>>() {})

                if (compileEntries.isEmpty())
                    throw IllegalArgumentException("$taskName precondition failed: compileCommandsFile is empty: ${compileCommandsIn.absolutePath}")

                logger.stigLogValidationResult(
                    taskName, "input validation", true, 8,
                    "fullUnits=${fullUnits.size} seedUnits=${seedUnits.size} requiredSymbols=${requiredSymbols.size} compileEntries=${compileEntries.size} fullModuleSymbols=${availableSymbolsInFullModule.size}"
                )

                // Build unit -> bitcode mapping restricted to provided full units
                val unitInfos: List<UnitInfo> = compileEntries.mapNotNull { entry ->
                    buildUnitInfo(taskName, entry, workspaceRoot, fullBitcodeDir, fullUnitSet)
                }.distinctBy { it.relPath }
                    .sortedBy { it.relPath }

                // buildUnitInfo drops entries outside the full list, and distinctBy keeps the
                // first entry per relPath in compile-command order. An empty result means no
                // compile command maps onto the full list.
                if (unitInfos.isEmpty())
                    throw IllegalArgumentException("$taskName failed: no compilation units matched compile commands and full-unit selection")

                // Resolved once and reused for every unit, two llvm-nm runs per unit.
                val nmExe = resolveExecutable(nmBinary.get())

                // Index definitions: symbol -> compile units that define it.
                val ownersBySymbol = mutableMapOf<String, MutableSet<String>>()
                // Undefined symbols per unit define dependency edges.
                val undefinedByUnit = mutableMapOf<String, Set<String>>()

                // This counts occurrences, so a symbol defined in two units counts twice here but
                // only once in ownersBySymbol.size.
                var definedSymbolsCount = 0
                unitInfos.forEach { unit ->
                    val defined = loadNmSymbols(taskName, nmExe, unit.bcFile, Mode.DEFINED_ONLY)
                    val undefined = loadNmSymbols(taskName, nmExe, unit.bcFile, Mode.UNDEFINED_ONLY)
                    definedSymbolsCount += defined.size
                    // A symbol defined in several units keeps all of them as owners, and every
                    // owner is selected later.
                    defined.forEach { symbol -> ownersBySymbol.getOrPut(symbol) { linkedSetOf() }.add(unit.relPath) }
                    // Undefined symbols are stored per unit; each one becomes a dependency edge
                    // only if some indexed unit defines it.
                    undefinedByUnit[unit.relPath] = undefined
                }

                // The set starts from the resolved seeds, and required-symbol owners are added to
                // it next.
                val selected = linkedSetOf<String>()
                selected.addAll(seedUnits)

                val missingOwnerSymbols = mutableListOf<String>()
                val requiredSymbolsByUnit = mutableMapOf<String, MutableSet<String>>()
                // Every owner of a required symbol is selected and records that symbol without the
                // dep: tag.
                requiredSymbols.forEach { symbol ->
                    val owners = ownersBySymbol[symbol].orEmpty()
                    if (owners.isEmpty()) {
                        // Keep strict: required symbols must be owned by at least one definition unit.
                        missingOwnerSymbols += symbol
                    } else {
                        owners.forEach { owner ->
                            selected += owner
                            requiredSymbolsByUnit.getOrPut(owner) { linkedSetOf() }.add(symbol)
                        }
                    }
                }

                // All ownerless symbols are collected first, so one error names every one of them.
                if (missingOwnerSymbols.isNotEmpty())
                    throw GradleException("$taskName failed: ${missingOwnerSymbols.size} required symbol(s) have no owner compilation unit in full bitcode set: ${missingOwnerSymbols.joinToString(", ")}")

                var iterations = 0
                // With a configured value of 0 or less, one pass is still allowed.
                val closureLimit = maxClosureIterations.get().coerceAtLeast(1)
                var changed = true
                // This repeats until a pass adds no unit. Example: seed a, a needs f defined in b,
                // b needs g defined in c. Pass 1 adds b, pass 2 adds c, pass 3 adds nothing and
                // the loop stops with iterations=3. A limit of 2 would throw before pass 3.
                while (changed) {
                    // The limit is checked before the increment, so closureLimit passes can run; a
                    // chain of n added units needs n+1 passes because the last pass only confirms
                    // that nothing changed.
                    if (iterations >= closureLimit)
                        throw GradleException("$taskName failed: dependency closure exceeded maxClosureIterations=$closureLimit")
                    iterations++
                    changed = false

                    // The snapshot is needed because selected grows during the pass, and iterating
                    // it directly would raise ConcurrentModificationException; units added in this
                    // pass are scanned in the next one.
                    val snapshot = selected.toList()
                    snapshot.forEach { unit ->
                        val unresolved = undefinedByUnit[unit].orEmpty()
                        unresolved.forEach { symbol ->
                            val owners = ownersBySymbol[symbol].orEmpty()
                            owners.forEach { owner ->
                                requiredSymbolsByUnit.getOrPut(owner) { linkedSetOf() }.add("dep:$symbol")
                                if (selected.add(owner)) changed = true
                            }
                        }
                    }
                }

                val discoveredUnits = selected.toList().sorted()
                // This can only happen with no seeds and no required symbols, because each
                // required symbol has already been shown to have an owner.
                if (discoveredUnits.isEmpty())
                    throw IllegalArgumentException("$taskName failed: discovered selection is empty")

                // The closure only adds owners from unitInfos; only seeds can be missing here.
                val unitInfoByPath = unitInfos.associateBy { it.relPath }

                // Units selected only as seeds and never as an owner get an empty list.
                val requiringSymbolsByUnitSorted = discoveredUnits.associateWith { unitPath ->
                    requiredSymbolsByUnit[unitPath].orEmpty().toList().sorted()
                }

                // All symbols are demangled in one batch, and the dep: tags survive the mapping.
                val requiringSymbolsDemangledByUnit = buildDemangledRequiredSymbolsByUnit(
                    requiringSymbolsByUnit = requiringSymbolsByUnitSorted,
                    cxxfiltBinaryPath = cxxfiltBinary.get(),
                )

                // Units without a UnitInfo, such as seeds with no compile command, count as 0
                // bytes.
                val discoveredTotalBcBytes = discoveredUnits.sumOf { unitPath ->
                    unitInfoByPath[unitPath]?.bcFile?.length() ?: 0L
                }
                logger.info(
                    "$taskName: discovered units summary files={} totalBcBytes={} ({})",
                    discoveredUnits.size,
                    discoveredTotalBcBytes,
                    formatMiB(discoveredTotalBcBytes),
                )
                discoveredUnits.forEach { unitPath ->
                    val bcBytes = unitInfoByPath[unitPath]?.bcFile?.length() ?: 0L
                    val requiringSymbols = requiringSymbolsByUnitSorted[unitPath] ?: emptyList()
                    val requiringSymbolsDemangled = requiringSymbolsDemangledByUnit[unitPath] ?: emptyList()
                    // At most 25 names per list are logged; the report below keeps the full lists.
                    val requiringSymbolsPreview = previewList(requiringSymbols, 25)
                    val requiringSymbolsDemangledPreview = previewList(requiringSymbolsDemangled, 25)
                    logger.info(
                        "$taskName: discovered unit={} bcBytes={} ({}) requiringSymbolsCount={} requiringSymbols={} requiringSymbolsDemangled={}",
                        unitPath,
                        bcBytes,
                        formatMiB(bcBytes),
                        requiringSymbols.size,
                        requiringSymbolsPreview,
                        requiringSymbolsDemangledPreview,
                    )
                }

                out.parentFile.mkdirs()
                // Written before the report, so the postcondition below checks the file just
                // produced.
                out.writeText(discoveredUnits.joinToString("\n"), Charsets.UTF_8)

                if (reportOut != null) {
                    reportOut.parentFile.mkdirs()
                    val writer = mapper.writerWithDefaultPrettyPrinter()
                    // Byte sizes are read from disk again here; a .bc file that is gone now reads
                    // as 0 from File.length.
                    val selectedUnitsDetails = discoveredUnits.map { unitPath ->
                        val bcBytes = unitInfoByPath[unitPath]?.bcFile?.length() ?: 0L
                        val requiringSymbols = requiringSymbolsByUnitSorted[unitPath] ?: emptyList()
                        val requiringSymbolsDemangled = requiringSymbolsDemangledByUnit[unitPath] ?: emptyList()
                        mapOf(
                            "unit" to unitPath,
                            "bcBytes" to bcBytes,
                            "bcSizeMiB" to formatMiB(bcBytes),
                            "requiringSymbolsCount" to requiringSymbols.size,
                            "requiringSymbols" to requiringSymbols,
                            "requiringSymbolsDemangled" to requiringSymbolsDemangled,
                        )
                    }
                    // indexedDefinedSymbolsCount counts distinct symbols, while
                    // indexedDefinedSymbolOccurrences counts per-unit definitions.
                    writer.writeValue(reportOut, mapOf(
                        "fullUnitsCount" to fullUnits.size,
                        "seedUnitsCount" to seedUnits.size,
                        "seedUnits" to seedUnits,
                        "indexedUnitsCount" to unitInfos.size,
                        "requiredSymbolsCount" to requiredSymbols.size,
                        "indexedDefinedSymbolsCount" to ownersBySymbol.size,
                        "indexedDefinedSymbolOccurrences" to definedSymbolsCount,
                        "selectedUnitsCount" to discoveredUnits.size,
                        "closureIterations" to iterations,
                        "selectedUnitsDetails" to selectedUnitsDetails,
                    ))
                }

                // Since discoveredUnits is non-empty, the joined text has at least one character,
                // so this catches only a failed write.
                if (!(out.exists() && out.isFile && out.length() > 0L))
                    throw IllegalArgumentException("$taskName postcondition failed: compilation units output missing or empty: ${out.absolutePath}")

                logger.stigLogValidationResult(
                    taskName, "output generation", true, 3,
                    "selectedUnits=${discoveredUnits.size} seedUnits=${seedUnits.size} requiredSymbols=${requiredSymbols.size} closureIterations=$iterations"
                )

                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                logger.lifecycle(
                    "$taskName: discover mode — fullUnits={} seedUnits={} requiredSymbols={} selectedUnits={} ({} s)",
                    fullUnits.size,
                    seedUnits.size,
                    requiredSymbols.size,
                    discoveredUnits.size,
                    elapsedMs.toDouble() / 1000.0,
                )
            }

            else -> throw GradleException("$taskName: unknown mode '$currentMode' (expected: discover, manual, full)")
        }
    }

    private fun previewList(items: List<String>, limit: Int): String {
        if (items.isEmpty()) return "<none>"
        val shown = items.take(limit)
        val more = items.size - shown.size
        return if (more > 0) {
            shown.joinToString(", ") + " (+$more more)"
        } else {
            shown.joinToString(", ")
        }
    }

    /**
     * Collects entry points, source names and sink names from every run, plus the optional
     * snapshot symbols, into one normalized, deduplicated, sorted list. sources and sinks may be
     * null, and orEmpty handles that.
     */
    private fun collectRequiredSymbols(taskName: String, mapper: ObjectMapper, phasarRunPlan: File, snapshotSymbols: File?): List<String> {
        val phasarRuns: List<StigAnalyzerRunPlanEntry> =
            mapper.readValue(phasarRunPlan, object : TypeReference<List<StigAnalyzerRunPlanEntry>>() {})
        // A plan with no runs is rejected, since it would give nothing to select.
        if (phasarRuns.isEmpty())
            throw IllegalArgumentException("$taskName precondition failed: analyzerRunPlanFile contains no runs: ${phasarRunPlan.absolutePath}")

        val symbols = linkedSetOf<String>()
        phasarRuns.forEach { run ->
            run.entryPoints.forEach { symbol -> symbols += normalizeLlSymbol(symbol) }
            run.sources.orEmpty().forEach { source -> symbols += normalizeLlSymbol(source.name) }
            run.sinks.orEmpty().forEach { sink -> symbols += normalizeLlSymbol(sink.name) }
        }

        // A missing snapshot file is ignored; a file that exists but fails to parse makes Jackson
        // throw.
        if (snapshotSymbols != null && snapshotSymbols.exists() && snapshotSymbols.isFile) {
            val snapshot = mapper.readValue(snapshotSymbols, StigSymbolSetFile::class.java)
            snapshot.symbols.forEach { symbol -> symbols += normalizeLlSymbol(symbol) }
        }

        // A second normalization pass over symbols that were already normalized; blank results are
        // dropped here.
        return symbols.map { normalizeLlSymbol(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    /**
     * Returns every symbol declared or defined in the module, and throws listing all required
     * symbols absent from it.
     */
    private fun verifyRequiredSymbolsPresentInFullModule(taskName: String, requiredSymbols: List<String>, moduleLlFile: File): Set<String> {
        val available = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missing = requiredSymbols.filter { it !in available }
        if (missing.isNotEmpty())
            throw GradleException("$taskName failed: ${missing.size} required symbol(s) are missing in full module.ll: ${missing.joinToString(", ")}")
        return available
    }

    /**
     * Maps one compile command to its unit. It returns null for a blank file or a unit outside the
     * full list, and throws when the expected bitcode is missing. A relative file is resolved
     * against the entry's directory, or against "." when that is blank.
     */
    private fun buildUnitInfo(taskName: String, entry: CompileCommandEntry, workspaceRoot: File, fullBitcodeDir: File, fullUnitSet: Set<String>): UnitInfo? {
        val fileRaw = entry.file?.trim().orEmpty()
        if (fileRaw.isBlank()) return null
        val dirRaw = entry.directory?.trim().orEmpty()
        val absPath = if (File(fileRaw).isAbsolute) File(fileRaw).absolutePath else File(dirRaw.ifBlank { "." }, fileRaw).absolutePath
        val relPath = toWorkspaceRelative(File(absPath), workspaceRoot)
        if (relPath !in fullUnitSet) return null
        // The key is the first 12 hex characters of the SHA-1 of the trimmed directory, "::" and
        // the absolute path. The same file compiled from two directories therefore gets two
        // different .bc names.
        val key = sha1Hex("$dirRaw::$absPath").take(12)
        val bcFile = File(fullBitcodeDir, "$key.bc")
        if (bcFile.exists() && bcFile.isFile) return UnitInfo(relPath, bcFile)
        throw GradleException("$taskName failed: expected bitcode file missing for '$relPath': ${bcFile.absolutePath}")
    }

    /**
     * Chooses which llvm-nm filter flag loadNmSymbols passes.
     */
    private enum class Mode { DEFINED_ONLY, UNDEFINED_ONLY }

    /**
     * Pairs a workspace-relative unit path with its bitcode file; relPath is the key for every map
     * in discover mode.
     */
    private data class UnitInfo(val relPath: String, val bcFile: File)

    /**
     * Runs llvm-nm with one filter flag and names only. A nonzero exit throws with the captured
     * output. Lines that begin with "llvm-nm:" are dropped, and each remaining name is normalized
     * before it goes into the set.
     */
    private fun loadNmSymbols(taskName: String, nmExe: String, bcFile: File, mode: Mode): Set<String> {
        val cmd = when (mode) {
            Mode.DEFINED_ONLY -> listOf(nmExe, "--defined-only", "--just-symbol-name", bcFile.absolutePath)
            Mode.UNDEFINED_ONLY -> listOf(nmExe, "--undefined-only", "--just-symbol-name", bcFile.absolutePath)
        }

        val result = execAndCapture(execOperations, cmd, null)
        if (result.exitCode != 0) {
            val shown = result.output.trim().ifBlank { "<no output>" }
            throw GradleException("$taskName failed: llvm-nm returned rc=${result.exitCode} for ${bcFile.absolutePath}: $shown")
        }

        return result.output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { it.startsWith("llvm-nm:") }
            .map(::normalizeLlSymbol)
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * Trimmed and made absolute, so a relative userRepoDir is resolved against the JVM working
     * directory.
     */
    private fun resolveWorkspaceRoot(taskName: String): File {
        val raw = userRepoDir.orNull?.trim().orEmpty()
        if (raw.isBlank()) throw GradleException("$taskName precondition failed: userRepoDir is blank")
        return File(raw).absoluteFile
    }

    /**
     * Example: with root /w/repo, /w/repo/src/a.c gives "src/a.c".
     */
    private fun toWorkspaceRelative(file: File, workspaceRoot: File): String {
        val absolute = normalizePath(file.absolutePath)
        val root = normalizePath(workspaceRoot.absolutePath)
        if (absolute.startsWith("$root/")) return absolute.removePrefix("$root/")

        // Bazel-style paths drop the single segment after the first execroot:
        // /c/execroot/main/src/a.c gives "src/a.c".
        val marker = "/execroot/"
        val markerIndex = absolute.indexOf(marker)
        if (markerIndex >= 0) {
            val afterExecRoot = absolute.substring(markerIndex + marker.length)
            val slash = afterExecRoot.indexOf('/')
            // The bound check rejects an empty remainder, such as /c/execroot/main/, which falls
            // through to the absolute path.
            if (slash >= 0 && slash + 1 < afterExecRoot.length) return afterExecRoot.substring(slash + 1)
        }
        // The absolute path is returned unchanged, so it matches the full list only if that list
        // holds absolute paths.
        return absolute
    }

    /**
     * Trims, drops one leading "./" and turns backslashes into slashes. Because the prefix is
     * removed first, ".\src" becomes "./src" and keeps its "./".
     */
    private fun normalizePath(path: String): String =
        path.trim().removePrefix("./").replace('\\', '/')

    /**
     * Resolves each configured path by exact match and, failing that, by a unique suffix match.
     * All missing and ambiguous entries are collected so that one error names them all.
     */
    private fun resolveConfiguredCompilationUnitsInFullSet(
        taskName: String,
        label: String,
        configuredUnits: List<String>,
        fullUnits: List<String>,
        workspaceRoot: File,
    ): List<String> {
        if (configuredUnits.isEmpty()) return emptyList()

        val fullUnitSet = fullUnits.toSet()
        val resolved = linkedSetOf<String>()
        val missing = mutableListOf<String>()
        val ambiguous = mutableListOf<String>()

        configuredUnits.forEach { raw ->
            val normalizedRaw = normalizePath(raw)
            if (normalizedRaw.isBlank()) return@forEach

            // An absolute path is also tried in its workspace-relative form; the raw form is tried
            // first.
            val candidates = linkedSetOf(normalizedRaw)
            if (File(normalizedRaw).isAbsolute) {
                candidates += toWorkspaceRelative(File(normalizedRaw), workspaceRoot)
            }

            // An exact match wins even if other units share the same suffix.
            val exact = candidates.firstOrNull { it in fullUnitSet }
            if (exact != null) {
                resolved += exact
                return@forEach
            }

            // Suffix matching needs a slash boundary: "a.c" matches "src/a.c" but not "src/xa.c".
            val suffixMatches = candidates
                .flatMap { candidate ->
                    val suffix = "/$candidate"
                    fullUnits.filter { it.endsWith(suffix) }
                }
                .distinct()

            // Zero matches count as missing; two or more are ambiguous and listed with every
            // candidate.
            when (suffixMatches.size) {
                0 -> missing += normalizedRaw
                1 -> resolved += suffixMatches.single()
                else -> ambiguous += "$normalizedRaw -> ${suffixMatches.joinToString(", ")}"
            }
        }

        if (missing.isNotEmpty() || ambiguous.isNotEmpty()) {
            val details = buildString {
                if (missing.isNotEmpty()) append("missing $label compilation unit(s): ${missing.joinToString(", ")}")
                if (ambiguous.isNotEmpty()) {
                    // The separator is added only when the missing part was written.
                    if (isNotEmpty()) append("; ")
                    append("ambiguous $label compilation unit(s): ${ambiguous.joinToString("; ")}")
                }
            }
            throw GradleException(
                "$taskName (discover mode): $details. Configured analysisCodeSelection { include(...) } paths " +
                    "must be present in the P3 prefiltered bitcode universe."
            )
        }

        return resolved.toList().sorted()
    }

    /**
     * Strips one "dep:" tag so that dependency entries and direct entries share one demangling
     * key.
     */
    private fun normalizeRequiredSymbol(symbol: String): String =
        normalizeLlSymbol(symbol.removePrefix("dep:"))

    private fun buildDemangledRequiredSymbolsByUnit(
        requiringSymbolsByUnit: Map<String, List<String>>,
        cxxfiltBinaryPath: String,
    ): Map<String, List<String>> {
        // Each symbol is demangled once, even if several units list it.
        val rawSymbols = requiringSymbolsByUnit.values.flatten()
            .map { normalizeRequiredSymbol(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val symbolToDisplay = buildSymbolDisplayNames(
            execOperations = execOperations,
            symbols = rawSymbols,
            cxxfiltBinary = cxxfiltBinaryPath,
        )
        return requiringSymbolsByUnit.mapValues { (_, symbols) ->
            symbols.map { raw ->
                val isDepEdge = raw.startsWith("dep:")
                val normalized = normalizeRequiredSymbol(raw)
                // When the display name is missing or blank, the normalized name is shown instead.
                val display = symbolToDisplay[normalized]?.trim().orEmpty().ifBlank { normalized }
                // The tag is added back after demangling, so the report still tells dependency
                // entries apart.
                if (isDepEdge) "dep:$display" else display
            }
        }
    }

    /**
     * Example: 1572864 bytes is 1.5 MiB. Locale.US keeps the dot as the decimal separator on any
     * system locale.
     */
    private fun formatMiB(bytes: Long): String {
        val mib = bytes.toDouble() / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MiB", mib)
    }
}
