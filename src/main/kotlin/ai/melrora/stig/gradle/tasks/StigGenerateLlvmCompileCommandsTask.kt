/*
 * Rewrites a compilation database into one whose commands make clang emit LLVM bitcode for a
 * chosen set of compilation units. The task action reads a context file and the canonical
 * compile_commands JSON, resolves a workspace directory and an execroot, and then picks units in
 * one of three focus modes: manual (an inline list, otherwise a file), full scope, or an automatic
 * selection seeded from the element directory, quoted-include prefixes and include regexes. The
 * selected and excluded unit lists are written out, and the entries are filtered to that focus.
 * Each remaining command then has its flags rewritten to produce a hashed .bc output, and its
 * Bazel external include paths are remapped onto the output base. The private helpers share no
 * state beyond the task's Gradle properties, and apart from the file reads each one works only on
 * its arguments.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.tasks.support.CompileCommandEntry
import ai.melrora.stig.gradle.tasks.support.StigCompileContext
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.gradle.tasks.support.readStigCompileContext
import ai.melrora.stig.gradle.support.resolveWorkspaceDir
import ai.melrora.stig.gradle.support.sha1Hex
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.shellSplit
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task configured entirely through the abstract properties below. Gradle supplies their
 * implementations, and the init block sets defaults for any value the build leaves unset.
 */
@CacheableTask
abstract class StigGenerateLlvmCompileCommandsTask : DefaultTask() {
    /**
     * Injected by Gradle and passed only to resolveWorkspaceDir.
     */
    @get:Inject
    abstract val projectLayout: ProjectLayout

    /**
     * Key/value context read by readStigCompileContext. The action looks up user.repo.dir,
     * user.working.dir, bazel.execroot and element.dir.normalized in it.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val contextFile: RegularFileProperty

    /**
     * Canonical compile_commands JSON. Its parent directory is also searched for
     * compile_commands.raw.json, which is read only to log statistics.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Receives the rewritten entries as a pretty-printed JSON array of CompileCommandEntry.
     */
    @get:OutputFile
    abstract val llvmCompileCommandsFile: RegularFileProperty

    /**
     * One selected unit per line. In auto and full-scope modes these are workspace-relative paths;
     * in manual mode they are the given strings after normalizePath.
     */
    @get:OutputFile
    abstract val compilationUnitsFile: RegularFileProperty

    /**
     * Source units that were not selected, one per line. Always empty in full-scope mode.
     */
    @get:OutputFile
    abstract val excludedCompilationUnitsFile: RegularFileProperty

    /**
     * The first of the four workspace candidates, tried before userWorkingDir and the two context
     * keys.
     */
    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    /**
     * Read only when the inline list is empty. If it is set, the file must exist, or the action
     * fails.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val manualCompilationUnitsFile: RegularFileProperty

    /**
     * A non-empty list takes precedence over the file, full scope and auto selection alike.
     */
    @get:Input
    abstract val manualCompilationUnits: ListProperty<String>

    /**
     * When false and no manual units are given, every source unit is selected and entries are not
     * filtered.
     */
    @get:Input
    abstract val autoGenerateCompilationUnits: Property<Boolean>

    /**
     * Matched with containsMatchIn against workspace-relative paths. Blank patterns and patterns
     * that fail to compile are skipped by safeRegex.
     */
    @get:Input
    abstract val includePathRegexes: ListProperty<String>

    /**
     * An exclude match removes a unit even if it is a seed, lies under a derived prefix or matches
     * an include regex.
     */
    @get:Input
    abstract val excludePathRegexes: ListProperty<String>

    /**
     * Replaces the first argument of every command.
     */
    @get:Input
    abstract val clangBinary: Property<String>

    /**
     * Forced onto every command through forceStd and upgradeStd.
     */
    @get:Input
    abstract val llvmStd: Property<String>

    /**
     * Inserted right after -emit-llvm, skipping any flag the command already contains verbatim.
     */
    @get:Input
    abstract val extraFlags: ListProperty<String>

    /**
     * Arguments equal to one of these strings are removed. Prefixes do not match.
     */
    @get:Input
    abstract val unsupportedFlags: ListProperty<String>

    /**
     * Directory for the .bc outputs. A blank value fails the action before any command is
     * rewritten.
     */
    @get:Input
    abstract val bitcodeOutputDir: Property<String>

    /**
     * Checked only when the focus mode is not full scope, both for an empty selection and for an
     * empty filtered entry list.
     */
    @get:Input
    abstract val failOnEmptyFocus: Property<Boolean>

    /**
     * Skips the whole task through onlyIf when false.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    init {
        clangBinary.convention("clang++-17")
        llvmStd.convention("c++17")
        extraFlags.convention(listOf("-O0", "-g0", "-fno-discard-value-names"))
        unsupportedFlags.convention(listOf("-fno-canonical-system-headers"))
        autoGenerateCompilationUnits.convention(true)
        manualCompilationUnits.convention(emptyList())
        includePathRegexes.convention(
            listOf(
                "^activities/aeb/activation_decision_activity/.*",
                "^nautilus/lifecycle/activity.cpp$",
                "^nautilus/communication/communication_strategy.cpp$",
            ),
        )
        excludePathRegexes.convention(
            listOf(
                ".*/data_injection/.*",
                ".*/diagnosis/.*",
                ".*/logging/.*",
                ".*/tracing/.*",
                ".*bazel-out/.*/activities/.*/parameters/.*",
                "^domains/degradation/.*",
                ".*bazel-out/.*/interfaces/.+[.]serialization[.].*",
                ".*bazel-out/.*/interfaces/.+[.]validation[.].*",
                ".*bazel-out/.*/interfaces/.+[.]cast[.].*",
                ".*bazel-out/.*/interfaces/.+[.]qpbcpp[.].*",
            ),
        )
        failOnEmptyFocus.convention(true)
        codePresent.convention(true)

        // Evaluated at execution time, so codePresent can still be set after the task is
        // configured.
        onlyIf("code present") { codePresent.get() }

        // Source files named by the compile database are read during the action but are not
        // declared as inputs, so the outputs are always regenerated and never taken from the cache.
        outputs.upToDateWhen { false }
        outputs.doNotCacheIf("source files read from the compile database are not declared inputs") { true }
    }

    @TaskAction
    fun run() {
        // Fixed prefix for the structured log helpers. It is not derived from the task's
        // registered name.
        val taskName = "stigGenerateFilteredLlvmCompileCommands"
        logger.lifecycle("$taskName: start")
        val startedNs = System.nanoTime()

        // The returned context is indexed by string keys below, and a missing key reads as null.
        val context = readStigCompileContext(contextFile.get().asFile)
        // Null when the optional property is unset, so the input log shows it as absent.
        val manualUnitsFile = manualCompilationUnitsFile.orNull?.asFile
        logger.stigLogInputPaths(
            taskName,
            linkedMapOf(
                "contextFile" to contextFile.get().asFile,
                "compileCommandsFile" to compileCommandsFile.get().asFile,
                "manualCompilationUnitsFile" to manualUnitsFile,
            ),
        )
        logger.stigLogOptionValues(
            taskName,
            linkedMapOf(
                "autoGenerateCompilationUnits" to autoGenerateCompilationUnits.get(),
                "manualCompilationUnitsInlineCount" to manualCompilationUnits.get().size,
                "failOnEmptyFocus" to failOnEmptyFocus.get(),
                "clangBinary" to clangBinary.get(),
                "llvmStd" to llvmStd.get(),
                "includePathRegexes" to includePathRegexes.get().size,
                "excludePathRegexes" to excludePathRegexes.get().size,
            ),
        )
        logger.stigLogOutputPaths(
            taskName,
            linkedMapOf(
                "llvmCompileCommandsFile" to llvmCompileCommandsFile.get().asFile,
                "compilationUnitsFile" to compilationUnitsFile.get().asFile,
                "excludedCompilationUnitsFile" to excludedCompilationUnitsFile.get().asFile,
            ),
        )

        // The candidates go to firstNonBlank in this order: userRepoDir, userWorkingDir, then the
        // context keys user.repo.dir and user.working.dir. A null result fails the build with a
        // hint about the -P properties.
        val workspaceDir =
            resolveWorkspaceDir(
                projectLayout,
                firstNonBlank(
                    userRepoDir.orNull,
                    userWorkingDir.orNull,
                    context["user.repo.dir"],
                    context["user.working.dir"],
                ) ?: throw org.gradle.api.GradleException(
                    "Missing workspace directory. Run via the wrapper or pass -PuserRepoDir/-PuserWorkingDir.",
                ),
            )
        val mapper = jacksonObjectMapper()
        val canonicalCompileCommands = compileCommandsFile.get().asFile
        val canonicalCompileCommandsStats = textFileStats(canonicalCompileCommands)
        // Throws a GradleException when the canonical file is missing.
        val entries = readCompileCommands(mapper, canonicalCompileCommands)
        // Only the sibling raw file is probed. When it is absent, the statistics log shows "<not
        // found>" and zeros.
        val rawCompileCommands =
            listOf(File(canonicalCompileCommands.parentFile, "compile_commands.raw.json"))
                .firstOrNull { it.exists() }
        val rawCompileCommandsStats = rawCompileCommands?.let { textFileStats(it) }
        val rawEntriesCount = rawCompileCommands?.let { readCompileCommands(mapper, it).size }
        // Uses the first entry with a non-blank trimmed directory. Entries without a directory are
        // skipped.
        val inferredExecroot =
            entries.asSequence()
                .mapNotNull { it.directory?.trim()?.takeIf(String::isNotBlank) }
                .firstOrNull()
        val contextExecroot = context["bazel.execroot"]
        // Precedence is context bazel.execroot, then the inferred directory, then the workspace's
        // absolute path.
        val execroot =
            firstNonBlank(
                contextExecroot,
                inferredExecroot,
                workspaceDir.absolutePath,
            ) ?: throw org.gradle.api.GradleException("Unable to resolve execroot (context, compile_commands.directory, workspace).")
        // Repeats the precedence of the firstNonBlank call above for logging. Both must be changed
        // together.
        val execrootSource =
            when {
                !contextExecroot.isNullOrBlank() -> "context.properties"
                !inferredExecroot.isNullOrBlank() -> "compile_commands.directory"
                else -> "workspace fallback"
            }
        val execrootDir = File(execroot)
        logger.stigLogValidationResult(
            taskName,
            "input validation",
            true,
            3,
            "canonicalEntries=${entries.size} execrootSource=$execrootSource",
        )
        logger.lifecycle(
            "stigGenerateFilteredLlvmCompileCommands: execroot={} (source={})",
            execroot,
            execrootSource,
        )
        logger.info(
            "stigGenerateFilteredLlvmCompileCommands: input compdb stats rawFile={} rawEntries={} rawLines={} rawBytes={} canonicalFile={} canonicalEntries={} canonicalLines={} canonicalBytes={}",
            rawCompileCommands?.absolutePath ?: "<not found>",
            rawEntriesCount ?: 0,
            rawCompileCommandsStats?.lines ?: 0,
            rawCompileCommandsStats?.bytes ?: 0L,
            canonicalCompileCommands.absolutePath,
            entries.size,
            canonicalCompileCommandsStats.lines,
            canonicalCompileCommandsStats.bytes,
        )

        // Selection runs before filtering because its lines become the focus set that entries are
        // matched against.
        val unitSelection =
            selectCompilationUnits(
                entries = entries,
                context = context,
                workspaceDir = workspaceDir,
                execrootDir = execrootDir,
            )
        val compilationUnitsOut = compilationUnitsFile.get().asFile
        // Parent directories are created so that writeText does not fail on a fresh build
        // directory. Lines are joined without a trailing newline, so an empty selection writes an
        // empty file.
        compilationUnitsOut.parentFile.mkdirs()
        compilationUnitsOut.writeText(unitSelection.lines.joinToString("\n"))
        val excludedCompilationUnitsOut = excludedCompilationUnitsFile.get().asFile
        excludedCompilationUnitsOut.parentFile.mkdirs()
        excludedCompilationUnitsOut.writeText(unitSelection.excludedLines.joinToString("\n"))

        // Only full-scope mode passes entries through unfiltered, even though it still writes a
        // unit list.
        val focusApplied = unitSelection.mode != FocusMode.FULL_SCOPE
        val focus = unitSelection.lines.toSet()
        // This guard catches an empty selection. The one further down catches a selection that
        // matched no entries.
        if (focusApplied && focus.isEmpty() && failOnEmptyFocus.get()) {
            throw org.gradle.api.GradleException(
                "Compilation unit focus is empty. Provide valid -PstigCompilationUnitsFile or adjust include/exclude regexes.",
            )
        }
        val filteredEntries =
            if (!focusApplied) {
                entries
            } else {
                // An entry is kept when any spelling of its path appears in the focus. For
                // example, with workspace and execroot both /ws, directory /ws and file a/b.cpp,
                // abs is /ws/a/b.cpp. Its variants include a/b.cpp, so a focus line a/b.cpp keeps
                // the entry.
                entries.filter { entry ->
                    val source = entry.file?.trim().orEmpty()
                    if (source.isBlank()) {
                        false
                    } else {
                        val absFile =
                            if (File(source).isAbsolute) {
                                source
                            } else {
                                // A relative source path is resolved against the entry's own
                                // directory, falling back to the execroot string when that
                                // directory is missing or blank.
                                File(entry.directory?.takeIf { it.isNotBlank() } ?: execroot, source).absolutePath
                            }
                        pathVariants(absFile, workspaceDir, execrootDir).any { it in focus }
                    }
                }
            }

        // Reached when the focus is not empty but no entry path matched it, for example when
        // manual lines are spelled in a form pathVariants does not produce.
        if (focusApplied && filteredEntries.isEmpty() && failOnEmptyFocus.get()) {
            throw org.gradle.api.GradleException(
                "Focused compile_commands is empty. Provide valid compilation units or set failOnEmptyFocus=false.",
            )
        }

        val clangPath = clangBinary.get().trim()
        val std = llvmStd.get().trim()
        // Settings are trimmed and blank entries dropped, so an empty string in the lists adds no
        // flag.
        val flags = extraFlags.get().map { it.trim() }.filter { it.isNotBlank() }
        val unsupported = unsupportedFlags.get().map { it.trim() }.filter { it.isNotBlank() }.toSet()
        val bitcodeDir = bitcodeOutputDir.get().trim()
        if (bitcodeDir.isBlank()) {
            throw org.gradle.api.GradleException("bitcodeOutputDir is blank")
        }

        // mapNotNull drops entries that have no arguments or a blank file, and entries whose
        // rewritten argument list is empty.
        val filteredOut =
            filteredEntries.mapNotNull { entry ->
                val baseArgs =
                    entry.arguments
                        ?: shellSplit(entry.command.orEmpty())
                if (baseArgs.isEmpty()) {
                    return@mapNotNull null
                }
                val directory = entry.directory?.takeIf(String::isNotBlank) ?: execrootDir.absolutePath
                val file = entry.file?.trim().orEmpty()
                if (file.isBlank()) {
                    return@mapNotNull null
                }
                val absFile = if (File(file).isAbsolute) file else File(directory, file).absolutePath
                // The name is the first 12 characters of sha1Hex over "directory::absFile" plus
                // .bc. The same file compiled from two directories therefore hashes two different
                // inputs.
                val outName = "${sha1Hex("$directory::$absFile").take(12)}.bc"
                val outFile = File(bitcodeDir, outName).absolutePath
                val newArgs =
                    ensureEmitLlvm(
                        args = baseArgs,
                        clangBinary = clangPath,
                        llvmStd = std,
                        extraFlags = flags,
                        unsupportedFlags = unsupported,
                        outBc = outFile,
                    )
                if (newArgs.isEmpty()) {
                    null
                } else {
                    // The entry's working directory is used to decide whether a relative include
                    // path already resolves and should be left alone.
                    val remappedArgs = remapBazelExternalIncludePaths(newArgs, File(directory), execrootDir)
                    // command is rebuilt from the remapped arguments with shellJoin, so both
                    // fields describe the same invocation.
                    CompileCommandEntry(
                        directory = directory,
                        file = absFile,
                        arguments = remappedArgs,
                        command = shellJoin(remappedArgs),
                    )
                }
            }

        val out = llvmCompileCommandsFile.get().asFile
        out.parentFile.mkdirs()
        // The whole list is serialized in one write. An empty list produces an empty JSON array.
        mapper.writerWithDefaultPrettyPrinter().writeValue(out, filteredOut)
        // Statistics are taken after writing so they describe the file on disk.
        val llvmCompileCommandsStats = textFileStats(out)
        val emittedCompilationUnitCount = unitSelection.lines.size
        val compilationUnitsStats = textFileStats(compilationUnitsOut)
        val excludedCompilationUnitsStats = textFileStats(excludedCompilationUnitsOut)
        logger.lifecycle(
            "Compilation units selected (mode={}, totalUnits={}, sourceUnits={}, rawSeeds={}, seeds={}, excludedByRegex={}, derivedPrefixes={}, includeRegexes={}, selectedUnits={}, excludedUnits={}, output={}, excludedOutput={})",
            unitSelection.mode.logValue,
            unitSelection.totalUnits,
            unitSelection.sourceUnits,
            unitSelection.rawSeeds,
            unitSelection.seeds,
            unitSelection.excludedByRegex,
            unitSelection.derivedPrefixes,
            unitSelection.includeRegexes,
            unitSelection.lines.size,
            unitSelection.excludedLines.size,
            compilationUnitsOut.absolutePath,
            excludedCompilationUnitsOut.absolutePath,
        )
        logger.lifecycle(
            "LLVM compile_commands written (inputEntries={}, focusedEntries={}, emittedEntries={}, focusUnits={}, focusApplied={}, focusMode={})",
            entries.size,
            filteredEntries.size,
            filteredOut.size,
            unitSelection.lines.size,
            focusApplied,
            unitSelection.mode.logValue,
        )
        logger.info(
            "LLVM compile_commands stats: lines={}, commands={}, compilationUnits={}",
            llvmCompileCommandsStats.lines,
            filteredOut.size,
            emittedCompilationUnitCount,
        )
        logger.info(
            "Final stripped compilation units: count={} file={}",
            emittedCompilationUnitCount,
            compilationUnitsOut.absolutePath,
        )
        logger.info(
            "Final stripped LLVM compile_commands: entries={} file={}",
            filteredOut.size,
            out.absolutePath,
        )
        logger.lifecycle(
            "stigGenerateFilteredLlvmCompileCommands: output file stats llvmFile={} llvmLines={} llvmBytes={} compilationUnitsFile={} compilationUnitsLines={} compilationUnitsBytes={} excludedCompilationUnitsFile={} excludedCompilationUnitsLines={} excludedCompilationUnitsBytes={}",
            out.absolutePath,
            llvmCompileCommandsStats.lines,
            llvmCompileCommandsStats.bytes,
            compilationUnitsOut.absolutePath,
            compilationUnitsStats.lines,
            compilationUnitsStats.bytes,
            excludedCompilationUnitsOut.absolutePath,
            excludedCompilationUnitsStats.lines,
            excludedCompilationUnitsStats.bytes,
        )
        logger.lifecycle("stigGenerateFilteredLlvmCompileCommands: created {}", out.absolutePath)
        logger.stigLogValidationResult(
            taskName,
            "output generation",
            true,
            3,
            "llvmEntries=${filteredOut.size} compilationUnits=${unitSelection.lines.size} excludedUnits=${unitSelection.excludedLines.size}",
        )
        // Elapsed nanoseconds are truncated to whole milliseconds and then printed as fractional
        // seconds.
        val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000
        logger.lifecycle(
            "stigGenerateFilteredLlvmCompileCommands: done ({} s)",
            elapsedMs.toDouble() / 1000.0,
        )
    }

    /**
     * Picks the focus with a fixed precedence: a non-empty inline manual list, then the manual
     * file, then full scope when auto generation is off, and otherwise the auto selection. The
     * first branch that applies returns, so later settings are ignored. The counters in the result
     * are used only for logging.
     */
    private fun selectCompilationUnits(
        entries: List<CompileCommandEntry>,
        context: StigCompileContext,
        workspaceDir: File,
        execrootDir: File,
    ): UnitSelection {
        // Contains every existing file named by the database, headers included, each with a
        // workspace-relative and an absolute form.
        val allUnits = collectCompilationUnits(entries, workspaceDir, execrootDir)
        val sourceUnits = allUnits.filter { hasSourceExtension(it.rel) }
        // The universe for excludedLines. Manual lines that are not source units never show up as
        // excluded.
        val sourceUnitRels = sourceUnits.map { it.rel }.distinct().sorted()

        // Manual strings are only normalized. They are not made workspace-relative or checked for
        // existence, so they must match a form produced by pathVariants.
        val manualInline =
            manualCompilationUnits.get()
                .map(::normalizePath)
                .filter(String::isNotBlank)
                .distinct()
                .sorted()
        if (manualInline.isNotEmpty()) {
            return UnitSelection(
                mode = FocusMode.MANUAL,
                lines = manualInline,
                excludedLines = sourceUnitRels.filterNot(manualInline::contains),
                totalUnits = allUnits.size,
                sourceUnits = sourceUnits.size,
                rawSeeds = 0,
                seeds = 0,
                excludedByRegex = 0,
                derivedPrefixes = 0,
                includeRegexes = 0,
            )
        }

        val manualFile = manualCompilationUnitsFile.orNull?.asFile
        if (manualFile != null) {
            // A configured but missing file fails here rather than falling back to auto selection.
            if (!manualFile.exists()) {
                throw org.gradle.api.GradleException(
                    "Manual compilation units file not found: ${manualFile.absolutePath}",
                )
            }
            val lines =
                manualFile.readLines()
                    .map(::normalizePath)
                    .filter(String::isNotBlank)
                    .distinct()
                    .sorted()
            return UnitSelection(
                mode = FocusMode.MANUAL,
                lines = lines,
                excludedLines = sourceUnitRels.filterNot(lines::contains),
                totalUnits = allUnits.size,
                sourceUnits = sourceUnits.size,
                rawSeeds = 0,
                seeds = 0,
                excludedByRegex = 0,
                derivedPrefixes = 0,
                includeRegexes = 0,
            )
        }

        // In full scope, rawSeeds and seeds both report every source unit, and nothing is
        // excluded.
        if (!autoGenerateCompilationUnits.get()) {
            val lines = sourceUnits.map { it.rel }.distinct().sorted()
            return UnitSelection(
                mode = FocusMode.FULL_SCOPE,
                lines = lines,
                excludedLines = emptyList(),
                totalUnits = allUnits.size,
                sourceUnits = sourceUnits.size,
                rawSeeds = sourceUnits.size,
                seeds = sourceUnits.size,
                excludedByRegex = 0,
                derivedPrefixes = 0,
                includeRegexes = 0,
            )
        }

        val excludeRegexes = excludePathRegexes.get().mapNotNull(::safeRegex)
        val includeRegexes = includePathRegexes.get().mapNotNull(::safeRegex)
        // For example, "./activities/aeb/" becomes "activities/aeb": leading "./" and one trailing
        // slash are removed after trimming.
        val elementDirNormalized =
            context["element.dir.normalized"]
                ?.trim()
                .orEmpty()
                .removePrefix("./")
                .removeSuffix("/")

        // A unit is a raw seed when it lies under the element directory, or under bazel-out with
        // the directory as an inner segment. For element activities/aeb, both activities/aeb/x.cpp
        // and bazel-out/k8/bin/activities/aeb/gen.cc qualify. A blank directory yields no seeds,
        // and then only include regexes can select units.
        val rawTargetDirCompilationUnits =
            if (elementDirNormalized.isBlank()) {
                emptyList()
            } else {
                allUnits.filter { unit ->
                    unit.rel.startsWith("$elementDirNormalized/") ||
                        (unit.rel.startsWith("bazel-out/") && unit.rel.contains("/$elementDirNormalized/"))
                }
            }
        // Seeds must be source files and must not match any exclude regex. Raw seeds that fail
        // either test are reported only in the rawSeeds count.
        val targetDirCompilationUnits =
            rawTargetDirCompilationUnits.filter { unit ->
                hasSourceExtension(unit.rel) && excludeRegexes.none { it.containsMatchIn(unit.rel) }
            }
        // Absolute paths are passed because the seed files are opened and scanned for quoted
        // includes.
        val includePrefixes = deriveIncludePrefixes(targetDirCompilationUnits.map { it.abs })

        // A source unit that matches no exclude regex is selected if it is a seed, lies under a
        // derived prefix, or matches an include regex. For example, a seed containing #include
        // "nautilus/lifecycle/activity.h" yields the prefix nautilus/lifecycle, which selects
        // nautilus/lifecycle/activity.cpp.
        val seededCompilationUnits =
            allUnits.filter { unit ->
                if (!hasSourceExtension(unit.rel)) return@filter false
                if (excludeRegexes.any { it.containsMatchIn(unit.rel) }) return@filter false
                // Membership uses data-class equality, so rel and abs must both match.
                unit in targetDirCompilationUnits ||
                    includePrefixes.any { prefix ->
                        unit.rel == prefix || unit.rel.startsWith("$prefix/")
                    } ||
                    includeRegexes.any { it.containsMatchIn(unit.rel) }
            }
        val lines = seededCompilationUnits.map { it.rel }.distinct().sorted()
        val includedSet = lines.toSet()
        val excludedLines = sourceUnitRels.filterNot(includedSet::contains)
        // Counts exclude hits over all source units, not only over seeds.
        val excludedByRegexCount =
            allUnits.count { unit ->
                hasSourceExtension(unit.rel) && excludeRegexes.any { it.containsMatchIn(unit.rel) }
            }

        return UnitSelection(
            mode = FocusMode.AUTO,
            lines = lines,
            excludedLines = excludedLines,
            totalUnits = allUnits.size,
            sourceUnits = sourceUnits.size,
            rawSeeds = rawTargetDirCompilationUnits.size,
            seeds = targetDirCompilationUnits.size,
            excludedByRegex = excludedByRegexCount,
            derivedPrefixes = includePrefixes.size,
            includeRegexes = includeRegexes.size,
        )
    }

    /**
     * Entries with a blank file or a path that does not exist on disk are skipped. distinctBy
     * keeps the first entry for each workspace-relative path, so a file compiled twice yields one
     * unit.
     */
    private fun collectCompilationUnits(
        entries: List<CompileCommandEntry>,
        workspaceDir: File,
        execrootDir: File,
    ): List<CompilationUnit> {
        return entries.mapNotNull { entry ->
            val source = entry.file?.trim().orEmpty()
            if (source.isBlank()) {
                return@mapNotNull null
            }
            val sourceFile =
                if (File(source).isAbsolute) {
                    File(source)
                } else {
                    // Unlike the filter in run, the directory is trimmed here before falling back
                    // to the execroot path.
                    File(entry.directory?.trim().orEmpty().ifBlank { execrootDir.path }, source)
                }
            if (!sourceFile.exists()) {
                return@mapNotNull null
            }
            CompilationUnit(
                rel = toWorkspaceRelative(sourceFile, workspaceDir),
                abs = sourceFile.absoluteFile.normalizeFile(),
            )
        }.distinctBy { it.rel }
    }

    /**
     * Collects directory prefixes from the quoted includes of the seed files, one level deep.
     * Included headers are not opened. The linked set removes duplicates and keeps first-seen
     * order.
     */
    private fun deriveIncludePrefixes(targetDirCompilationUnits: List<File>): List<String> {
        // Matches only quoted includes, allowing spaces around '#'. For a line like `  # include
        // "a/b.h"` group 1 is a/b.h, while angle-bracket includes are ignored.
        val includeRegex = Regex("""^\s*#\s*include\s+\"([^\"]+)\"""")
        val prefixes = linkedSetOf<String>()
        targetDirCompilationUnits.forEach { file ->
            if (!file.exists() || !file.isFile) {
                // This label belongs to the outer forEach, so the whole file is skipped when it is
                // missing or is not a regular file.
                return@forEach
            }
            // Read errors are swallowed. Prefixes gathered from the lines read before the failure
            // are kept.
            runCatching {
                file.useLines { lines ->
                    lines.forEach { line ->
                        val includePath = includeRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                        if (includePath.isBlank()) {
                            // This label resolves to the inner lines.forEach, so only the current
                            // line is skipped.
                            return@forEach
                        }
                        val normalizedInclude = normalizePath(includePath)
                        val prefix = prefixFromInclude(normalizedInclude)
                        if (prefix.isNotBlank()) {
                            prefixes += prefix
                        }
                    }
                }
            }
        }
        return prefixes.toList()
    }

    /**
     * Drops the file name from an include path. "a/b/c.h" gives "a/b", "a/c.h" gives "a", and a
     * bare "c.h" gives "", which the caller discards.
     */
    private fun prefixFromInclude(includePath: String): String {
        val segments = includePath.split('/').filter { it.isNotBlank() }
        if (segments.size < 2) {
            return ""
        }
        return segments.dropLast(1).joinToString("/")
    }

    /**
     * A case-sensitive suffix test. Headers and upper-case extensions such as .C or .CPP do not
     * count as source units.
     */
    private fun hasSourceExtension(path: String): Boolean {
        return path.endsWith(".c") || path.endsWith(".cc") || path.endsWith(".cpp") || path.endsWith(".cxx")
    }

    /**
     * Returns a path relative to the workspace when the file lies under it. For workspace /ws,
     * /ws/a/b.cpp becomes a/b.cpp. Otherwise the segment after /execroot/ is dropped, so
     * /o/execroot/main/bazel-out/x/y.cc becomes bazel-out/x/y.cc. Failing both, the normalized
     * absolute path is returned.
     */
    private fun toWorkspaceRelative(file: File, workspaceRoot: File): String {
        val normalizedFile = normalizePath(file.absolutePath)
        val normalizedWorkspace = normalizePath(workspaceRoot.absolutePath)
        if (normalizedFile.startsWith("$normalizedWorkspace/")) {
            return normalizedFile.removePrefix("$normalizedWorkspace/")
        }
        val marker = "/execroot/"
        val markerIndex = normalizedFile.indexOf(marker)
        if (markerIndex >= 0) {
            val execrootRelative = normalizedFile.substring(markerIndex + marker.length)
            val firstSlash = execrootRelative.indexOf('/')
            if (firstSlash >= 0 && firstSlash + 1 < execrootRelative.length) {
                return execrootRelative.substring(firstSlash + 1)
            }
        }
        return normalizedFile
    }

    /**
     * Returns null for a blank pattern or one that Regex rejects, so callers can use mapNotNull.
     */
    private fun safeRegex(raw: String): Regex? {
        val value = raw.trim()
        if (value.isBlank()) {
            return null
        }
        return runCatching { Regex(value) }.getOrNull()
    }

    /**
     * Deserializes the whole file as a JSON array of CompileCommandEntry using the Kotlin-aware
     * mapper. A missing file fails with its absolute path.
     */
    private fun readCompileCommands(mapper: ObjectMapper, file: File): List<CompileCommandEntry> {
        if (!file.exists()) {
            throw org.gradle.api.GradleException("compile_commands file not found: ${file.absolutePath}")
        }
        return mapper.readValue(file, object : TypeReference<List<CompileCommandEntry>>() {})
    }

    /**
     * Builds the spellings under which a focus line may name this file: raw, normalized, absolute,
     * workspace-relative, execroot-relative, execroot-relative without the workspace directory
     * name, and relative to the JVM's current directory. For execroot /o/execroot and workspace
     * /src/main, /o/execroot/main/a/b.cpp also yields main/a/b.cpp and a/b.cpp.
     */
    private fun pathVariants(path: String, workspaceRoot: File, execroot: File): Set<String> {
        val out = linkedSetOf<String>()
        addPathVariant(out, path)
        val normalized = File(path).toPath().normalize().toString()
        addPathVariant(out, normalized)
        val normalizedFile = File(normalized)
        // Relative input produces only the raw and normalized variants.
        if (normalizedFile.isAbsolute) {
            val abs = normalizedFile.absolutePath
            addPathVariant(out, abs)
            val wsRoot = workspaceRoot.toPath().normalize().toString()
            val execRoot = execroot.toPath().normalize().toString()
            val wsBase = workspaceRoot.name
            if (abs.startsWith("$wsRoot${File.separator}")) {
                addPathVariant(out, abs.removePrefix("$wsRoot${File.separator}"))
            }
            if (abs.startsWith("$execRoot${File.separator}")) {
                val relExec = abs.removePrefix("$execRoot${File.separator}")
                addPathVariant(out, relExec)
                if (relExec.startsWith("$wsBase${File.separator}")) {
                    addPathVariant(out, relExec.removePrefix("$wsBase${File.separator}"))
                }
            }
            try {
                // relativize throws when the two paths cannot be related, for example on different
                // roots. In that case this variant is skipped and the others are kept.
                val rel = File("").toPath().toAbsolutePath().relativize(File(abs).toPath()).toString()
                addPathVariant(out, rel)
            } catch (_: Exception) {
            }
        }
        return out
    }

    /**
     * Every variant goes through normalizePath, and blanks are never added to the set.
     */
    private fun addPathVariant(out: MutableSet<String>, value: String) {
        val normalized = normalizePath(value)
        if (normalized.isNotBlank()) {
            out += normalized
        }
    }

    /**
     * Trims whitespace, strips one leading "./" and turns backslashes into slashes. The prefix is
     * removed before separators are converted, and ".." segments are left as they are.
     */
    private fun normalizePath(path: String): String {
        return path.trim().removePrefix("./").replace('\\', '/')
    }

    private fun File.normalizeFile(): File = toPath().normalize().toFile()

    /**
     * Turns one compile command into a bitcode command. The steps run in order: the compiler is
     * replaced, output and dependency flags are dropped, configured flags are removed, -std is
     * forced, -c and -emit-llvm are ensured, extra flags are inserted and -o is appended. With the
     * defaults, [g++, -c, a.cpp, -o, a.o, -MD, -MF, a.d, -std=gnu++14] becomes [clang++-17,
     * -emit-llvm, -O0, -g0, -fno-discard-value-names, -c, a.cpp, -std=gnu++17, -o, outBc].
     */
    private fun ensureEmitLlvm(
        args: List<String>,
        clangBinary: String,
        llvmStd: String,
        extraFlags: List<String>,
        unsupportedFlags: Set<String>,
        outBc: String,
    ): List<String> {
        if (args.isEmpty()) {
            return emptyList()
        }
        val withClang = args.toMutableList()
        // The first argument is replaced whatever it was, so a wrapper script in that position is
        // replaced too.
        withClang[0] = clangBinary
        val withoutOutput = dropOutputFlags(withClang)
        val withoutDeps = dropDepFlags(withoutOutput)
        val withoutUnsupported = dropUnsupportedFlags(withoutDeps, unsupportedFlags)
        val withStd = forceStd(withoutUnsupported, llvmStd)
        val mutable = withStd.toMutableList()

        // A missing -c is appended after the existing arguments, before -o is added.
        if (!mutable.contains("-c")) {
            mutable.add("-c")
        }
        if (!mutable.contains("-emit-llvm")) {
            // Index 1 is valid because args is non-empty, and the first slot is the compiler.
            mutable.add(1, "-emit-llvm")
        }
        // Extra flags follow -emit-llvm in their configured order. insertAt advances only when a
        // flag is actually inserted.
        var insertAt = mutable.indexOf("-emit-llvm") + 1
        extraFlags.forEach { flag ->
            if (!mutable.contains(flag)) {
                mutable.add(insertAt, flag)
                insertAt += 1
            }
        }
        // All earlier -o forms were dropped, so the command ends with exactly one output, the
        // hashed .bc path.
        mutable.add("-o")
        mutable.add(outBc)
        return mutable
    }

    /**
     * Remaps include paths onto Bazel's external directory. The output base is taken as the
     * execroot's grandparent, so /o/execroot/ws gives /o/external. If there is no grandparent or
     * that directory does not exist, the arguments are returned unchanged.
     */
    private fun remapBazelExternalIncludePaths(
        args: List<String>,
        workingDir: File,
        execrootDir: File,
    ): List<String> {
        val outputBase = execrootDir.parentFile?.parentFile ?: return args
        val externalRoot = File(outputBase, "external")
        if (!externalRoot.isDirectory) {
            return args
        }

        val out = args.toMutableList()
        // These flags take their path as the next argument. -isysroot is handled only in this
        // separate form, not in the combined forms.
        val twoArgFlags = setOf("-I", "-iquote", "-isystem", "-idirafter", "-isysroot")
        var i = 0
        while (i < out.size) {
            val arg = out[i]
            // A trailing flag with no following value falls through to remapCombinedIncludeArg,
            // which returns it unchanged because it is no longer than its prefix.
            if (arg in twoArgFlags && i + 1 < out.size) {
                out[i + 1] = remapIncludePathToken(out[i + 1], workingDir, externalRoot)
                i += 2
                continue
            }

            out[i] = remapCombinedIncludeArg(arg, workingDir, externalRoot)
            i += 1
        }
        return out
    }

    /**
     * Handles flags with a joined path, such as "-I=path" or "-Iexternal/zlib". The "=" forms are
     * tried first so their "=" is not treated as part of the path. The plain return inside forEach
     * exits this function, while return@forEach only moves to the next prefix.
     */
    private fun remapCombinedIncludeArg(
        arg: String,
        workingDir: File,
        externalRoot: File,
    ): String {
        val equalsPrefixes = listOf("-I=", "-iquote=", "-isystem=", "-idirafter=")
        equalsPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val value = arg.substring(prefix.length)
                val mapped = remapIncludePathToken(value, workingDir, externalRoot)
                return if (mapped == value) arg else "$prefix$mapped"
            }
        }

        val directPrefixes = listOf("-I", "-iquote", "-isystem", "-idirafter")
        directPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val value = arg.substring(prefix.length)
                // A joined value starting with '-' is not treated as a path, and matching
                // continues with the next prefix.
                if (value.startsWith("-")) {
                    return@forEach
                }
                val mapped = remapIncludePathToken(value, workingDir, externalRoot)
                return if (mapped == value) arg else "$prefix$mapped"
            }
        }
        return arg
    }

    /**
     * Resolution order: an absolute path that exists is kept; a missing absolute path tries
     * remapAbsoluteExternalToken; a relative path that exists under the working directory is kept.
     * Otherwise "external/<repo>/..." maps to the external root, and
     * "bazel-out/.../external/<repo>/rest" maps to <externalRoot>/<repo>/rest. For example,
     * bazel-out/k8/bin/external/zlib/include becomes <externalRoot>/zlib/include when that
     * directory exists.
     */
    private fun remapIncludePathToken(
        token: String,
        workingDir: File,
        externalRoot: File,
    ): String {
        if (token.isBlank()) {
            return token
        }

        val tokenFile = File(token)
        if (tokenFile.isAbsolute) {
            return if (tokenFile.exists()) token else (remapAbsoluteExternalToken(token, externalRoot) ?: token)
        }

        // Only the "./" prefix is stripped, and the original token is what gets returned when the
        // path already resolves.
        val cleaned = token.removePrefix("./")
        if (File(workingDir, cleaned).exists()) {
            return token
        }

        if (cleaned.startsWith("external/")) {
            val candidate = File(externalRoot, cleaned.removePrefix("external/"))
            if (candidate.exists()) {
                return candidate.absolutePath
            }
        }

        val externalMarker = "/external/"
        if (cleaned.startsWith("bazel-out/") && cleaned.contains(externalMarker)) {
            val idx = cleaned.indexOf(externalMarker)
            if (idx >= 0) {
                val tail = cleaned.substring(idx + externalMarker.length)
                val slash = tail.indexOf('/')
                val repo = if (slash >= 0) tail.substring(0, slash) else tail
                val rest = if (slash >= 0) tail.substring(slash) else ""
                if (repo.isNotBlank()) {
                    val candidate = File(externalRoot, "$repo$rest")
                    if (candidate.exists()) {
                        return candidate.absolutePath
                    }
                }
            }
        }

        return token
    }

    /**
     * Applies only to absolute paths containing /execroot/ or /bazel-out/ together with
     * /external/. For example, /o/execroot/ws/external/zlib/inc maps to <externalRoot>/zlib/inc.
     * Null means no existing target was found, and the caller then keeps the original token.
     */
    private fun remapAbsoluteExternalToken(token: String, externalRoot: File): String? {
        val normalized = token.replace('\\', '/')
        if (!(normalized.contains("/execroot/") || normalized.contains("/bazel-out/"))) {
            return null
        }
        val marker = "/external/"
        val idx = normalized.indexOf(marker)
        if (idx < 0) {
            return null
        }
        val tail = normalized.substring(idx + marker.length)
        if (tail.isBlank()) {
            return null
        }
        val candidate = File(externalRoot, tail)
        return if (candidate.exists()) candidate.absolutePath else null
    }

    /**
     * Drops "-o" together with its value, and drops any argument that starts with "-o" and is
     * longer than two characters as a joined output. For example, [-c, a.cpp, -o, a.o] becomes
     * [-c, a.cpp].
     */
    private fun dropOutputFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var skipNext = false
        for (arg in args) {
            if (skipNext) {
                skipNext = false
                continue
            }
            if (arg == "-o") {
                skipNext = true
                continue
            }
            if (arg.startsWith("-o") && arg.length > 2) {
                continue
            }
            out.add(arg)
        }
        return out
    }

    /**
     * Removes dependency-file generation. -MF, -MQ and -MT are dropped together with the following
     * argument, and the bare flags -M, -MD, -MG, -MM, -MP and -MMD are dropped alone.
     */
    private fun dropDepFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var skipNext = false
        for (arg in args) {
            if (skipNext) {
                skipNext = false
                continue
            }
            when (arg) {
                "-MF", "-MQ", "-MT" -> {
                    skipNext = true
                    continue
                }
            }
            when (arg) {
                "-M", "-MD", "-MG", "-MM", "-MP", "-MMD" -> continue
            }
            out.add(arg)
        }
        return out
    }

    /**
     * Matching is exact string equality on whole arguments.
     */
    private fun dropUnsupportedFlags(args: List<String>, unsupportedFlags: Set<String>): MutableList<String> {
        if (unsupportedFlags.isEmpty()) {
            return args.toMutableList()
        }
        return args.filterNot { it in unsupportedFlags }.toMutableList()
    }

    /**
     * Rewrites every -std flag, in the separate or the "=" form, to the single "=" form with
     * upgradeStd applied. "-std c++14" with default c++17 becomes -std=c++17. If no -std was seen,
     * -std=<default> is appended. A trailing "-std" with no value is copied unchanged and does not
     * count as seen.
     */
    private fun forceStd(args: List<String>, defaultStd: String): MutableList<String> {
        if (defaultStd.isBlank()) {
            return args.toMutableList()
        }
        val out = mutableListOf<String>()
        var i = 0
        var seen = false
        while (i < args.size) {
            val arg = args[i]
            if (arg == "-std" && i + 1 < args.size) {
                seen = true
                out.add("-std=${upgradeStd(args[i + 1], defaultStd)}")
                i += 2
                continue
            }
            if (arg.startsWith("-std=")) {
                seen = true
                out.add("-std=${upgradeStd(arg.removePrefix("-std="), defaultStd)}")
                i += 1
                continue
            }
            out.add(arg)
            i += 1
        }
        if (!seen) {
            out.add("-std=$defaultStd")
        }
        return out
    }

    /**
     * Keeps the GNU or ISO dialect of the existing value and takes the version from the fallback.
     * ("gnu++14", "c++17") gives gnu++17 and ("c++20", "gnu++17") gives c++17. Any other pair,
     * such as ("c11", "c++17"), returns the fallback unchanged.
     */
    private fun upgradeStd(existing: String, fallback: String): String {
        if (fallback.isBlank()) {
            return existing
        }
        return when {
            existing.startsWith("gnu++") && fallback.startsWith("c++") -> "gnu++${fallback.removePrefix("c++")}"
            existing.startsWith("c++") && fallback.startsWith("gnu++") -> "c++${fallback.removePrefix("gnu++")}"
            else -> fallback
        }
    }

    /**
     * rel is the identity used for deduplication, matching and output. abs is the normalized file
     * used for include scanning.
     */
    private data class CompilationUnit(
        val rel: String,
        val abs: File,
    )

    /**
     * lines and excludedLines are written out. The count fields are used only in the selection
     * log.
     */
    private data class UnitSelection(
        val mode: FocusMode,
        val lines: List<String>,
        val excludedLines: List<String>,
        val totalUnits: Int,
        val sourceUnits: Int,
        val rawSeeds: Int,
        val seeds: Int,
        val excludedByRegex: Int,
        val derivedPrefixes: Int,
        val includeRegexes: Int,
    )

    /**
     * logValue is the lower-case name printed in the selection and output logs.
     */
    private enum class FocusMode(val logValue: String) {
        MANUAL("manual"),
        AUTO("auto"),
        FULL_SCOPE("full-scope"),
    }

    /**
     * A missing file counts as zero lines and zero bytes. Lines are counted by streaming with
     * useLines, and bytes come from File.length.
     */
    private fun textFileStats(file: File): TextFileStats {
        if (!file.exists()) {
            return TextFileStats(lines = 0, bytes = 0L)
        }
        val lines = file.useLines { it.count() }
        return TextFileStats(lines = lines, bytes = file.length())
    }

    private data class TextFileStats(
        val lines: Int,
        val bytes: Long,
    )
}
