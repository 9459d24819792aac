/*
 * Turns a compile_commands.json database into one whose commands make clang emit LLVM bitcode,
 * restricted to the compilation units chosen by include, exclude and target-source-tree rules. The
 * task action runs the steps in a fixed order. It reads the entries and takes the execroot from
 * the first non-blank directory. It selects units and writes the selected and excluded unit lists,
 * then narrows the entries to that focus and collapses duplicate sources. It rewrites each
 * command's flags and remaps external include paths. It synthesizes commands for focused or
 * appended files the database lacks, using the first rewritten entry as a template. The result is
 * written sorted by file and checked against the compile-flag policy.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.prependIquoteIncludePaths
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.verifyCompileFlagsMatchPolicy
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.gradle.support.resolveWorkspaceDir
import ai.melrora.stig.gradle.support.sha1Hex
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
abstract class StigAnalyzeP3GenerateCompileCommandsTask : DefaultTask() {
    /**
     * Result of selectCompilationUnits: lines are the distinct, sorted relative source paths kept,
     * and excludedLines are the remaining source paths, whether an exclude rule removed them or no
     * include rule matched them. The counts only feed the logs and the focus decision in run.
     */
    private data class UnitSelection(
        val mode: String,
        val lines: List<String>,
        val excludedLines: List<String>,
        val totalUnits: Int,
        val sourceUnits: Int,
        val selectedByRule: Boolean,
        val excludedByRule: Int,
        val includeRules: Int
    )

    /**
     * rel is the key used for selection and de-duplication (workspace-relative, execroot-relative
     * or absolute, per toWorkspaceRelative); abs is the lexically normalized absolute file.
     */
    private data class CompilationUnit(
        val rel: String,
        val abs: File
    )
    /**
     * Line count and byte size of a text file, used only in log lines; a missing file reports 0
     * and 0.
     */
    private data class TextFileStats(
        val lines: Int,
        val bytes: Long
    )

    @get:Inject
    abstract val projectLayout: ProjectLayout

    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Relative path sensitivity means relocating the project alone does not change the cache key;
     * the file's content and its relative path do.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val llvmCompileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val compilationUnitsFile: RegularFileProperty

    @get:OutputFile
    abstract val excludedCompilationUnitsFile: RegularFileProperty

    /**
     * Passed to firstNonBlank ahead of userWorkingDir; neither has a convention, so both are read
     * with orNull and run fails when neither yields a value.
     */
    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    /**
     * Each rule is a regex: pattern, a glob or a plain path prefix, normalized by
     * normalizeSelectionRule; blank rules are dropped, and any rule or target tree switches
     * selection from all sources to included sources only.
     */
    @get:Input
    abstract val includePathRules: ListProperty<String>

    /**
     * Each tree is normalized like a rule, then passed with a unit's rel to
     * compileUnitBelongsToTargetSourceTree; a true result selects the unit even when no include
     * rule matches.
     */
    @get:Input
    abstract val includeTargetSourceTrees: ListProperty<String>

    /**
     * Exclusion is checked first, so a unit matching any exclude rule is dropped even when an
     * include rule or target tree also matches it.
     */
    @get:Input
    abstract val excludePathRules: ListProperty<String>

    /**
     * Replaces the first argument of every emitted command, both rewritten and synthesized.
     */
    @get:Input
    abstract val clangBinary: Property<String>

    /**
     * Given without the -std= prefix; forceStd strips any existing standard flags and appends
     * -std=<value>, and a blank value leaves the original flags untouched.
     */
    @get:Input
    abstract val cxxStandard: Property<String>

    /**
     * Trimmed, with blanks dropped; each flag not already present as an exact token is inserted
     * right after -emit-llvm, in list order.
     */
    @get:Input
    abstract val extraFlags: ListProperty<String>

    /**
     * Removed by exact token match only after trimming, so a flag with an attached value is
     * removed only when the whole token is listed.
     */
    @get:Input
    abstract val unsupportedFlags: ListProperty<String>

    /**
     * Only its path is used here: each command's -o points at <12-hex-hash>.bc inside it, and this
     * task writes nothing there itself.
     */
    @get:Internal
    abstract val bitcodeOutputDir: DirectoryProperty

    /**
     * Only consulted when focus is applied; it makes an empty focus set or an empty focused entry
     * list fail the build instead of yielding an empty or unfocused output.
     */
    @get:Input
    abstract val failOnEmptyFocus: Property<Boolean>

    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * When false, stubIQuotePaths is ignored; when true, the paths are added only to synthesized
     * entries, never to commands taken from the database.
     */
    @get:Input
    abstract val useStubHeaders: Property<Boolean>

    @get:Input
    abstract val stubIQuotePaths: ListProperty<String>

    /**
     * Blank values are dropped and the rest go through normalizePath, then are appended to the
     * units file, added to the focus set, and synthesized when no emitted entry covers them.
     */
    @get:Input
    abstract val appendHarnessFiles: ListProperty<String>

    /**
     * Conventions are the values used when the build script sets nothing else.
     */
    init {
        clangBinary.convention("clang++-18")
        cxxStandard.convention("c++17")
        extraFlags.convention(StigLlvmToolchain.analysisFlags())
        unsupportedFlags.convention(listOf("-fno-canonical-system-headers"))
        includePathRules.convention(emptyList())
        includeTargetSourceTrees.convention(emptyList())
        excludePathRules.convention(emptyList())
        failOnEmptyFocus.convention(true)
        codePresent.convention(true)
        useStubHeaders.convention(false)
        stubIQuotePaths.convention(emptyList())
        appendHarnessFiles.convention(emptyList())

        // With codePresent false, Gradle skips the action and none of the outputs are written.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        val taskName = name
        LlvmToolChecker.verifyAllOnce(execOperations)
        logger.lifecycle("{}: start", taskName)
        val startedAt = System.nanoTime()
        val resolvedIncludePathRules = includePathRules.get()
        val resolvedTargetSourceTrees = includeTargetSourceTrees.get()
        val llvmOut = llvmCompileCommandsFile.get().asFile
        val unitsOut = compilationUnitsFile.get().asFile
        val excludedUnitsOut = excludedCompilationUnitsFile.get().asFile
        logger.stigLogInputPaths(
            taskName,
            linkedMapOf("compileCommandsFile" to compileCommandsFile.get().asFile)
        )
        logger.stigLogOptionValues(
            taskName,
            linkedMapOf(
                "failOnEmptyFocus" to failOnEmptyFocus.get(),
                "clangBinary" to clangBinary.get(),
                "cxxStandard" to cxxStandard.get(),
                "includePathRules" to resolvedIncludePathRules.size,
                "includeTargetSourceTrees" to resolvedTargetSourceTrees.size,
                "excludePathRules" to excludePathRules.get().size
            )
        )
        logger.stigLogOutputPaths(
            taskName,
            linkedMapOf(
                "llvmCompileCommandsFile" to llvmOut,
                "compilationUnitsFile" to unitsOut,
                "excludedCompilationUnitsFile" to excludedUnitsOut
            )
        )

        // Returns Nothing, so it can stand on the right side of an elvis or as the last branch of
        // an expression.
        fun punt(msg: String): Nothing = throw GradleException(msg)

        val workspacePath = firstNonBlank(
            userRepoDir.orNull,
            userWorkingDir.orNull
        ) ?: punt("Missing workspace directory. Run via the wrapper or pass -PuserRepoDir/-PuserWorkingDir.")
        val workspaceDir = resolveWorkspaceDir(projectLayout, workspacePath)
        val mapper = jacksonObjectMapper()
        val canonicalCompileCommandsFile = compileCommandsFile.get().asFile
        // Measured only for the info log below; reading the entries happens separately.
        val canonicalStats = textFileStats(canonicalCompileCommandsFile)

        val entries = readCompileCommands(mapper, canonicalCompileCommandsFile)
        // The first entry whose trimmed directory is non-blank decides the execroot. It is the
        // base for entries with a blank directory, and its grandparent is where
        // remapBazelExternalIncludePaths looks for external/.
        val execroot = entries.asSequence()
            .mapNotNull { it.nonBlankDirectory() }
            .firstOrNull()
            ?: punt(
                "Unable to resolve Bazel execroot from $canonicalCompileCommandsFile (no non-blank 'directory' entries). " +
                "Run stigBuildExtractCompileCommands first."
            )
        val execrootDir = File(execroot)
        logger.stigLogValidationResult(
            taskName,
            "input validation",
            passed = true,
            checks = 3,
            summary = "canonicalEntries=${entries.size}"
        )
        logger.lifecycle("{}: execroot={}", taskName, execroot)
        logger.info(
            "{}: input compdb stats file={} entries={} lines={} bytes={}",
            taskName,
            canonicalCompileCommandsFile.absolutePath,
            entries.size,
            canonicalStats.lines,
            canonicalStats.bytes
        )

        // Selection works on the full entry list; the entries themselves are filtered against the
        // result afterwards.
        val selection = selectCompilationUnits(
            entries = entries,
            workspaceDir = workspaceDir,
            execrootDir = execrootDir,
            configuredIncludePathRules = resolvedIncludePathRules,
            configuredTargetSourceTrees = resolvedTargetSourceTrees
        )
        // Lines are joined without a trailing newline, and an empty selection still writes an
        // empty file, so both declared outputs always exist.
        compilationUnitsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(selection.lines.joinToString("\n"))
        }
        excludedCompilationUnitsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(selection.excludedLines.joinToString("\n"))
        }
        // Both files are checked after writing; a missing one fails the task before any compile
        // commands are produced.
        compilationUnitsFile.get().asFile.let { file ->
            if (!file.exists()) {
                throw GradleException(
                    "$taskName postcondition failed: compilation units file ${file.absolutePath} is missing after write."
                )
            }
        }
        excludedCompilationUnitsFile.get().asFile.let { file ->
            if (!file.exists()) {
                throw GradleException(
                    "$taskName postcondition failed: excluded compilation units file ${file.absolutePath} is missing after write."
                )
            }
        }

        // Focus applies when include rules or target trees are configured, or when an exclude rule
        // removed at least one source unit. For example, an exclude rule that matches no source
        // leaves excludedByRule at 0, so focusApplied is false and every entry passes through
        // unfiltered.
        val focusApplied = selection.selectedByRule || selection.excludedByRule > 0
        // Holds relative unit paths from the selection; entries are later matched by checking
        // whether any of their pathVariants is in this set.
        var focusSet = selection.lines.toSet()

        // Append harness files to the compilation units list and focus set so
        // they appear in the analysis.
        val appendFiles = appendHarnessFiles.get().filter { it.isNotBlank() }
        // normalizePath only trims, strips a leading ./ and converts backslashes, so a relative
        // harness path stays relative and is resolved later against the workspace or the project
        // root.
        val appendAbsPaths = appendFiles.map { normalizePath(it) }
        if (appendAbsPaths.isNotEmpty()) {
            // Add to focus set so entries survive filtering
            focusSet = focusSet + appendAbsPaths
            // Append to the compilation units file
            val existingUnits = compilationUnitsFile.get().asFile.readText(Charsets.UTF_8).trimEnd()
            val appendedUnits = appendAbsPaths.joinToString("\n")
            compilationUnitsFile.get().asFile.writeText(
                if (existingUnits.isBlank()) appendedUnits else "$existingUnits\n$appendedUnits"
            )
            logger.lifecycle(
                "{}: appended {} analysis source file(s) to compilation units: {}",
                taskName, appendFiles.size, appendFiles
            )
        }
        // Checked after the harness files are added, so appended files alone keep a focused run
        // from failing here.
        if (focusApplied && focusSet.isEmpty() && failOnEmptyFocus.get()) {
            punt("Compilation unit focus is empty. Provide valid -PstigCompilationUnitsFile or adjust include/exclude regexes.")
        }

        val filteredEntries = if (!focusApplied) {
            entries
        } else {
            // An entry survives when any spelling of its absolute source path is in the focus set.
            // For example, /ws/src/a.cc under workspace /ws yields the variant src/a.cc, which
            // matches the selection line src/a.cc.
            entries.filter { entry ->
                val file = entry.file?.trim().orEmpty()
                if (file.isBlank()) return@filter false
                val directory = entry.directory?.takeIf { it.isNotBlank() } ?: execroot
                val abs = if (File(file).isAbsolute) file else File(directory, file).absolutePath
                val variants = pathVariants(abs, workspaceDir, execrootDir)
                variants.any { it in focusSet }
            }
        }
        // Separate from the focus-set check: the focus can be non-empty while no database entry
        // matches it, for instance when the focus holds only appended files.
        if (focusApplied && filteredEntries.isEmpty() && failOnEmptyFocus.get()) {
            punt("Focused compile_commands is empty. Provide valid compilation units or set failOnEmptyFocus=false.")
        }

        val clang = clangBinary.get().trim()
        val stdFlag = cxxStandard.get().trim()
        val extra = extraFlags.get().map { it.trim() }.filter { it.isNotBlank() }
        val unsupported = unsupportedFlags.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        val bitcodeDir = bitcodeOutputDir.get().asFile
        // Stub paths are collected only when stub headers are enabled, and blanks are dropped.
        val stubDirs = if (useStubHeaders.get()) stubIQuotePaths.get().filter { it.isNotBlank() } else emptyList()
        if (stubDirs.isNotEmpty()) {
            logger.lifecycle(
                "{}: stub -iquote paths enabled for synthesized analysis sources: {}",
                taskName,
                stubDirs
            )
        }

        // Keeps the first entry for each normalized absolute source path, then appends entries
        // without a file in their original order. Two entries for src/a.cc from different targets
        // yield one entry, and the log reads "1 duplicate compile-command source entry".
        val deduplicatedEntries = collapseDuplicateSourceEntries(filteredEntries, execrootDir)
        val duplicateSourceEntries = filteredEntries.size - deduplicatedEntries.size
        if (duplicateSourceEntries > 0) {
            logger.lifecycle(
                "{}: collapsed {} duplicate compile-command source entr{} before LLVM module build",
                taskName,
                duplicateSourceEntries,
                if (duplicateSourceEntries == 1) "y" else "ies"
            )
        }

        val patched = mutableListOf<CompileCommandEntry>()
        var syntheticEntriesWithStubHeaders = 0

        // A missing arguments array fails the task; an empty array or a blank file skips the
        // entry, so entries without a file that survived de-duplication are dropped here.
        deduplicatedEntries.forEachIndexed { entryIndex, entry ->
            val args = entry.arguments
                ?: throw GradleException(
                    "$taskName: compile-command entry for ${entry.file ?: "<unknown>"} " +
                        "is missing `arguments` (only legacy `command` form present). " +
                        "Re-run `stigBuildExtractCompileCommands` so entries carry the structured argument array."
                )
            if (args.isEmpty()) return@forEachIndexed
            val directory = entry.directory?.takeIf { it.isNotBlank() } ?: execrootDir.absolutePath
            val file = entry.file?.trim().orEmpty()
            if (file.isBlank()) return@forEachIndexed

            val fileAbs = if (File(file).isAbsolute) file else File(directory, file).absolutePath
            // The hash input holds the entry's position in deduplicatedEntries, its directory,
            // absolute file and NUL-joined arguments. The NUL separator keeps ["a b"] and
            // ["a","b"] apart, and the first 12 hex characters name the .bc file. A change in
            // filtering can therefore rename outputs.
            val hash = sha1Hex("$entryIndex::$directory::$fileAbs::${args.joinToString("\u0000")}")
                .take(12)
            val outBc = File(bitcodeDir, "$hash.bc").absolutePath
            val patchedArgs = ensureEmitLlvm(args, clang, stdFlag, extra, unsupported, outBc)
            if (patchedArgs.isEmpty()) return@forEachIndexed
            // Runs after ensureEmitLlvm, so inserted extra flags are checked too; relative include
            // paths are resolved against this entry's directory.
            val resolvedArgs = remapBazelExternalIncludePaths(
                args = patchedArgs,
                workingDir = File(directory),
                execrootDir = execrootDir
            )

            // The command string is rebuilt from the final arguments, so both forms agree; target,
            // selectedTarget and actionKey carry over unchanged.
            patched.add(
                CompileCommandEntry(
                    directory = directory,
                    file = fileAbs,
                    arguments = resolvedArgs,
                    command = shellJoin(resolvedArgs),
                    target = entry.target,
                    selectedTarget = entry.selectedTarget,
                    actionKey = entry.actionKey
                )
            )
        }

        // Synthesize compile entries for focused or appended files that Bazel did not emit.
        // With focus applied the focus set (including appended harness files) is used,
        // otherwise only the appended harness files are candidates.
        val syntheticCandidateUnits = if (focusApplied) focusSet else appendAbsPaths.toSet()
        // Synthesis needs at least one rewritten entry to borrow include flags from, so with
        // nothing emitted no synthetic entries are made.
        if (syntheticCandidateUnits.isNotEmpty() && patched.isNotEmpty()) {
            // Two lookups: normalized absolute files and workspace-relative forms, so a candidate
            // written either way counts as already emitted.
            val emittedFiles = patched.map { normalizePath(it.file ?: "") }.toSet()
            val emittedUnits = patched.map { toWorkspaceRelative(File(it.file ?: ""), workspaceDir) }.toSet()
            // The template is the first rewritten entry in de-duplicated order, and its arguments
            // already carry remapped include paths.
            val templateEntry = patched.first()
            val templateArgs = templateEntry.arguments
                ?: throw GradleException(
                    "$taskName: template entry ${templateEntry.file} missing `arguments` (legacy form)"
                )

            // Find project root directory for resolving relative paths outside execroot:
            // walk up from projectLayout.projectDirectory until the parent holds settings.gradle.kts
            var rootProjectDir = projectLayout.projectDirectory.asFile.absoluteFile
            while (rootProjectDir.parentFile != null &&
                   !File(rootProjectDir.parentFile, "settings.gradle.kts").exists()) {
                rootProjectDir = rootProjectDir.parentFile
            }
            // The parent is the directory containing settings.gradle.kts
            val actualRoot = rootProjectDir.parentFile ?: rootProjectDir

            // A candidate is missing when neither its normalized absolute path (relative ones
            // resolved against the workspace) nor its raw string is among the emitted forms.
            val missingUnits = syntheticCandidateUnits.filter { unit ->
                val absPath = if (File(unit).isAbsolute) unit else File(workspaceDir, unit).absolutePath
                val norm = normalizePath(absPath)
                norm !in emittedFiles && unit !in emittedUnits
            }
            // Resolve relative paths to absolute against multiple possible roots
            val synthesizableUnits = missingUnits.mapNotNull { unit ->
                val potentialPaths = listOf(
                    if (File(unit).isAbsolute) File(unit) else null,
                    File(workspaceDir, unit),
                    File(actualRoot, unit)
                ).filterNotNull()

                val foundPath = potentialPaths.firstOrNull { it.exists() }
                foundPath?.let { unit to it.absolutePath }
            }
            if (synthesizableUnits.isNotEmpty()) {
                logger.lifecycle(
                    "{}: synthesizing {} compile command(s) for files outside Bazel: {}",
                    taskName,
                    synthesizableUnits.size,
                    synthesizableUnits.map { it.second }
                )
            }
            // This hash depends only on the absolute path, so a synthetic file keeps the same .bc
            // name across runs regardless of entry order.
            synthesizableUnits.forEach { (_, absFile) ->
                val hash = sha1Hex("synthetic::$absFile")
                    .take(12)
                val outBc = File(bitcodeDir, "$hash.bc").absolutePath
                // Starting from [clang, file], this yields [clang, -emit-llvm, extras..., file,
                // -std=<std>, -c, -o, out.bc], following the steps of ensureEmitLlvm.
                val baseArgs = ensureEmitLlvm(
                    listOf(clang, absFile), clang, stdFlag, extra, unsupported, outBc
                )
                // Extract include flags from the template entry (-I, -iquote,
                // -isystem, -idirafter, and their inline variants) so cross-directory
                // headers can be resolved when analyzing a synthetic TU.
                val includeFlags = mutableListOf<String>()
                // A separate flag copies itself and its value, while a joined form such as
                // -Iinclude or -iquote=x is copied as one token. All other template arguments,
                // including defines and -std, are left out.
                var i = 0
                while (i < templateArgs.size) {
                    val arg = templateArgs[i]
                    if (arg in setOf("-I", "-iquote", "-isystem", "-idirafter") && i + 1 < templateArgs.size) {
                        includeFlags.add(arg)
                        includeFlags.add(templateArgs[i + 1])
                        i += 2
                    } else if (arg.startsWith("-I") || arg.startsWith("-iquote") || arg.startsWith("-isystem") || arg.startsWith("-idirafter")) {
                        includeFlags.add(arg)
                        i++
                    } else {
                        i++
                    }
                }
                val finalArgs = baseArgs.toMutableList()
                // ensureEmitLlvm always adds -c, so the include flags land just before it, after
                // the -std flag and ahead of -o out.bc.
                val dashC = finalArgs.indexOf("-c")
                val insertAt = (if (dashC >= 0) dashC else finalArgs.size).coerceAtMost(finalArgs.size)
                finalArgs.addAll(insertAt, includeFlags)
                // An entry counts as stubbed only when prependIquoteIncludePaths returned a list
                // that differs from its input.
                val injectedArgs = prependIquoteIncludePaths(finalArgs, stubDirs)
                if (injectedArgs != finalArgs) {
                    syntheticEntriesWithStubHeaders += 1
                }
                // Synthetic entries run from the workspace directory and carry no target,
                // selectedTarget or actionKey.
                patched.add(
                    CompileCommandEntry(
                        directory = workspaceDir.absolutePath,
                        file = absFile,
                        arguments = injectedArgs,
                        command = shellJoin(injectedArgs)
                    )
                )
            }
        }

        // The sort makes output order independent of database order; entries with the same file
        // keep their relative order because sortedBy is stable.
        val sortedPatched = patched.sortedBy { it.file ?: "" }
        val outFile = llvmCompileCommandsFile.get().asFile
        outFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, sortedPatched)
        val llvmCompileCommandsStats = textFileStats(outFile)
        // Counts selection lines only, so appended harness files are not included, while
        // compilationUnitsStats below reads the file after appending and does include them.
        val selectedCompilationUnitsCount = selection.lines.size
        val compilationUnitsStats = textFileStats(compilationUnitsFile.get().asFile)
        val excludedCompilationUnitsStats = textFileStats(excludedCompilationUnitsFile.get().asFile)
        logger.lifecycle(
            "{}: compilation units selected (mode={}, totalUnits={}, sourceUnits={}, selectedByRule={}, excludedByRule={}, includeRules={}, selectedUnits={}, excludedUnits={}, output={}, excludedOutput={})",
            taskName,
            selection.mode,
            selection.totalUnits,
            selection.sourceUnits,
            selection.selectedByRule,
            selection.excludedByRule,
            selection.includeRules,
            selection.lines.size,
            selection.excludedLines.size,
            compilationUnitsFile.get().asFile.absolutePath,
            excludedCompilationUnitsFile.get().asFile.absolutePath
        )
        logger.lifecycle(
            buildString {
                appendLine("$taskName: compilation unit selection pipeline:")
                appendLine("  1. Raw compile_commands.json         : ${selection.totalUnits} entries (${selection.sourceUnits} source files)")
                appendLine("  2. Include rules                     : ${selection.includeRules} rule(s)")
                appendLine("  3. Exclude rules                     : ${selection.excludedByRule} excluded by rule")
                appendLine("  4. Final selected compilation units  : ${selection.lines.size} files (${selection.excludedLines.size} excluded)")
            }
        )
        // emittedEntries can exceed focusedEntries by the synthetic entries and fall below it
        // through de-duplication and skipped entries.
        logger.lifecycle(
            "LLVM compile_commands written (inputEntries={}, focusedEntries={}, duplicateSourceEntries={}, emittedEntries={}, syntheticStubbedEntries={}, focusUnits={}, focusApplied={}, focusMode={})",
            entries.size,
            filteredEntries.size,
            duplicateSourceEntries,
            patched.size,
            syntheticEntriesWithStubHeaders,
            selection.lines.size,
            focusApplied,
            selection.mode
        )
        logger.info(
            "LLVM compile_commands stats: lines={}, commands={}, compilationUnits={}",
            llvmCompileCommandsStats.lines,
            patched.size,
            selectedCompilationUnitsCount
        )
        logger.info(
            "Final stripped compilation units: count={} file={}",
            selectedCompilationUnitsCount,
            compilationUnitsFile.get().asFile.absolutePath
        )
        logger.info(
            "Final stripped LLVM compile_commands: entries={} file={}",
            patched.size,
            outFile.absolutePath
        )
        logger.lifecycle(
            "$taskName: output file stats llvmFile={} llvmLines={} llvmBytes={} compilationUnitsFile={} compilationUnitsLines={} compilationUnitsBytes={} excludedCompilationUnitsFile={} excludedCompilationUnitsLines={} excludedCompilationUnitsBytes={}",
            outFile.absolutePath,
            llvmCompileCommandsStats.lines,
            llvmCompileCommandsStats.bytes,
            compilationUnitsFile.get().asFile.absolutePath,
            compilationUnitsStats.lines,
            compilationUnitsStats.bytes,
            excludedCompilationUnitsFile.get().asFile.absolutePath,
            excludedCompilationUnitsStats.lines,
            excludedCompilationUnitsStats.bytes
        )
        logger.lifecycle("{}: created {}", taskName, outFile.absolutePath)

        // Postcondition: the emitted entries must match the compile-flag policy.
        verifyEmittedFlagsMatchPolicy(taskName, sortedPatched)
        logger.stigLogValidationResult(
            taskName,
            "output generation",
            passed = true,
            checks = 4,
            summary = "llvmEntries=${patched.size} compilationUnits=${selection.lines.size} excludedUnits=${selection.excludedLines.size}"
        )

        // Nanoseconds are cut down to whole milliseconds, then logged as seconds with a fractional
        // part.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("{}: done ({} s)", taskName, elapsedMs / 1_000.0)
    }

    /**
     * Checks the emitted entries against the compile-flag policy of
     * [StigLlvmToolchain].
     *
     * Throws [GradleException] when any entry diverges.
     */
    private fun verifyEmittedFlagsMatchPolicy(taskName: String, entries: List<CompileCommandEntry>) {
        // These two values appear only in the success log line; the check itself is whatever
        // verifyCompileFlagsMatchPolicy does with the entries.
        val expectedStd = "c++17"
        val expectedFlags = StigLlvmToolchain.analysisFlags()
        val result = verifyCompileFlagsMatchPolicy(entries)
        if (result.violations.isNotEmpty()) {
            // The message gives the violation count against the checked count and up to five
            // violations joined by " | ".
            throw GradleException(
                "$taskName postcondition failed: ${result.violations.size}/${result.checkedEntries} emitted " +
                "compile entries diverge from StigLlvmToolchain.analysisFlags() " +
                "(see stig-engine/.../StigLlvmToolchain.kt). First " +
                "${minOf(5, result.violations.size)}: ${result.violations.take(5).joinToString(" | ")}"
            )
        }
        logger.lifecycle(
            "$taskName: flag-policy postcondition passed ({} entries, std={}, flags={})",
            result.checkedEntries,
            expectedStd,
            expectedFlags
        )
    }

    private fun selectCompilationUnits(
        entries: List<CompileCommandEntry>,
        workspaceDir: File,
        execrootDir: File,
        configuredIncludePathRules: List<String>,
        configuredTargetSourceTrees: List<String>
    ): UnitSelection {
        // Units have existing files and are distinct by rel; only those with a C or C++ source
        // extension take part in selection, so headers are counted in totalUnits but never
        // selected.
        val units = collectCompilationUnits(entries, workspaceDir, execrootDir)
        val sourceUnits = units.filter { it.rel.hasSourceExtension() }
        val sourceUnitLines = sourceUnits.map { it.rel }.distinct().sorted()
        val excludeRules = excludePathRules.get().mapNotNull(::normalizeSelectionRule)
        val includeRules = configuredIncludePathRules.mapNotNull(::normalizeSelectionRule)
        val targetSourceTrees = configuredTargetSourceTrees.mapNotNull(::normalizeSelectionRule)

        // An exclude match drops the unit first. With no include rules or trees every remaining
        // source is kept; otherwise it needs an include-rule match on any variant or a target-tree
        // match on rel.
        val selected = sourceUnits.filter { unit ->
            val variants = pathVariants(unit.abs.absolutePath, workspaceDir, execrootDir) + unit.rel
            if (excludeRules.any { rule -> variants.any { variant -> matchesSelectionRule(rule, variant) } }) {
                return@filter false
            }
            if (includeRules.isEmpty() && targetSourceTrees.isEmpty()) {
                true
            } else {
                includeRules.any { rule -> variants.any { variant -> matchesSelectionRule(rule, variant) } } ||
                    targetSourceTrees.any { tree -> compileUnitBelongsToTargetSourceTree(unit.rel, tree) }
            }
        }
        val lines = selected.map { it.rel }.distinct().sorted()
        val selectedSet = lines.toSet()
        // Everything in sourceUnitLines that was not selected, whether excluded by rule or
        // unmatched by include rules.
        val excludedLines = sourceUnitLines.filter { it !in selectedSet }
        // Repeats the exclude test over source units alone; since units are distinct by rel, this
        // equals the number of source units the selection filter dropped for an exclude match.
        val excludedByRuleCount = units.count { unit ->
            if (!unit.rel.hasSourceExtension()) return@count false
            excludeRules.any { rule ->
                val variants = pathVariants(unit.abs.absolutePath, workspaceDir, execrootDir) + unit.rel
                variants.any { variant -> matchesSelectionRule(rule, variant) }
            }
        }
        return UnitSelection(
            mode = if (includeRules.isEmpty() && targetSourceTrees.isEmpty()) "all-input-sources" else "included-sources",
            lines = lines,
            excludedLines = excludedLines,
            totalUnits = units.size,
            sourceUnits = sourceUnits.size,
            selectedByRule = includeRules.isNotEmpty() || targetSourceTrees.isNotEmpty(),
            excludedByRule = excludedByRuleCount,
            includeRules = includeRules.size + targetSourceTrees.size
        )
    }

    private fun collectCompilationUnits(
        entries: List<CompileCommandEntry>,
        workspaceDir: File,
        execrootDir: File
    ): List<CompilationUnit> {
        // Relative files resolve against the trimmed entry directory, or the execroot when it is
        // blank. Entries whose file does not exist are dropped, and distinctBy keeps the first
        // entry per rel.
        return entries.mapNotNull { entry ->
            val file = entry.file?.trim().orEmpty()
            if (file.isBlank()) return@mapNotNull null
            val directory = entry.directory?.trim().orEmpty()
            val base = if (directory.isNotBlank()) File(directory) else execrootDir
            val abs = if (File(file).isAbsolute) File(file) else File(base, file)
            if (!abs.exists()) return@mapNotNull null
            CompilationUnit(
                rel = toWorkspaceRelative(abs, workspaceDir),
                abs = abs.absoluteFile.normalizeFile()
            )
        }.distinctBy { it.rel }
    }

    /**
     * Case-sensitive suffix test on the relative path; .h, .hpp and upper-case suffixes are not
     * sources here.
     */
    private fun String.hasSourceExtension(): Boolean =
        endsWith(".c") || endsWith(".cc") || endsWith(".cpp") || endsWith(".cxx")

    private fun collapseDuplicateSourceEntries(
        entries: List<CompileCommandEntry>,
        execrootDir: File
    ): List<CompileCommandEntry> {
        // A LinkedHashMap with putIfAbsent keeps first-seen order and the first entry for each
        // key.
        val selected = linkedMapOf<String, CompileCommandEntry>()
        val passthrough = mutableListOf<CompileCommandEntry>()
        entries.forEach { entry ->
            val source = entrySourceKey(entry, execrootDir)
            if (source == null) {
                passthrough.add(entry)
            } else {
                selected.putIfAbsent(source, entry)
            }
        }
        return selected.values.toList() + passthrough
    }

    /**
     * Same resolution as in collectCompilationUnits, with a blank directory falling back to the
     * execroot; the key is only normalizePath'd, so a.cc and ./x/../a.cc give different keys.
     */
    private fun entrySourceKey(entry: CompileCommandEntry, execrootDir: File): String? {
        val file = entry.file?.trim().orEmpty()
        if (file.isBlank()) return null
        val directory = entry.directory?.trim().orEmpty()
        val abs = when {
            File(file).isAbsolute -> File(file)
            else -> File(directory.ifBlank { execrootDir.absolutePath }, file)
        }
        return normalizePath(abs.absolutePath)
    }

    /**
     * Prefers the workspace-relative form; otherwise it drops everything through /execroot/ and
     * the next path segment. For example, /out/execroot/ws/src/a.cc becomes src/a.cc. A path
     * outside both, or ending at the execroot's first segment, comes back absolute.
     */
    private fun toWorkspaceRelative(file: File, workspaceRoot: File): String {
        val normalized = normalizePath(file.absolutePath)
        val ws = normalizePath(workspaceRoot.absolutePath)
        if (normalized.startsWith("$ws/")) {
            return normalized.removePrefix("$ws/")
        }
        val execrootMarker = "/execroot/"
        val idx = normalized.indexOf(execrootMarker)
        if (idx >= 0) {
            val after = normalized.substring(idx + execrootMarker.length)
            val slash = after.indexOf('/')
            if (slash >= 0 && slash + 1 < after.length) {
                return after.substring(slash + 1)
            }
        }
        return normalized
    }

    /**
     * Normalizes a single user-provided path rule.
     *
     * This intentionally does not split on commas or spaces. A rule may contain an
     * optional `regex:` prefix, a filesystem glob, or a plain path prefix.
     */
    private fun normalizeSelectionRule(raw: String): String? =
        raw.trim()
            .let { if (it.startsWith("regex:")) it else it.replace('\\', '/') }
            .trimEnd('/')
            .takeIf { it.isNotBlank() }

    /**
     * Evaluates a rule against one normalized path variant.
     *
     * `regex:` rules use [Regex.containsMatchIn] so users can express partial-path
     * matches without adding wildcards. Glob rules are matched against the path
     * variant. Plain rules are treated as path prefixes, meaning a rule matches
     * itself and every file below it.
     */
    private fun matchesSelectionRule(rule: String, variant: String): Boolean {
        val normalizedVariant = variant.replace('\\', '/').trimEnd('/')
        if (rule.startsWith("regex:")) {
            val expression = rule.removePrefix("regex:")
            return Regex(expression).containsMatchIn(normalizedVariant)
        }
        if (hasGlobSyntax(rule)) {
            val matcher = FileSystems.getDefault().getPathMatcher("glob:$rule")
            return matcher.matches(Path.of(normalizedVariant))
        }
        return normalizedVariant == rule || normalizedVariant.startsWith("$rule/")
    }

    /**
     * Any of these characters in a non-regex rule makes it a glob, so a plain path containing [ or
     * { can no longer match as a prefix.
     */
    private fun hasGlobSyntax(pattern: String): Boolean =
        pattern.any { it == '*' || it == '?' || it == '[' || it == '{' }

    /**
     * A missing file throws GradleException; parse errors from Jackson propagate unchanged.
     */
    private fun readCompileCommands(mapper: ObjectMapper, file: File): List<CompileCommandEntry> {
        if (!file.exists()) throw GradleException("compile_commands file not found: ${file.absolutePath}")
        return mapper.readValue(
            file,
            object : TypeReference<List<CompileCommandEntry>>() {}
        )
    }

    /**
     * Collects the spellings a path may take in rules or focus sets: raw, normalized, absolute,
     * workspace-relative, execroot-relative, execroot-relative without a leading workspace-name
     * segment, and relative to the JVM's working directory. A relative input only gets the first
     * two. Order is kept and duplicates collapse.
     */
    private fun pathVariants(path: String, workspaceRoot: File, execroot: File): Set<String> {
        val out = linkedSetOf<String>()
        fun add(value: String) {
            val normalized = value.trim().removePrefix("./").replace('\\', '/')
            if (normalized.isNotBlank()) out.add(normalized)
        }

        add(path)
        val normalized = File(path).toPath().normalize().toString()
        add(normalized)
        val n = File(normalized)

        if (n.isAbsolute) {
            val abs = n.absolutePath
            add(abs)
            val wsRoot = workspaceRoot.toPath().normalize().toString()
            val execRoot = execroot.toPath().normalize().toString()
            val wsBase = workspaceRoot.name
            if (abs.startsWith("$wsRoot${File.separator}")) {
                add(abs.removePrefix(wsRoot + File.separator))
            }
            // With execroot /x/execroot and workspace /home/ws, /x/execroot/ws/src/a.cc adds
            // ws/src/a.cc and then, after stripping the workspace name, src/a.cc.
            if (abs.startsWith("$execRoot${File.separator}")) {
                val relExec = abs.removePrefix(execRoot + File.separator)
                add(relExec)
                if (relExec.startsWith("$wsBase${File.separator}")) {
                    add(relExec.removePrefix(wsBase + File.separator))
                }
            }
            // relativize throws when the two paths cannot be related, for example when they have
            // different roots; that variant is then left out.
            try {
                val rel = File("").toPath().toAbsolutePath()
                    .relativize(File(abs).toPath()).toString()
                add(rel)
            } catch (e: Exception) {
            }
        }
        return out
    }

    /**
     * Does not resolve .. or make a path absolute, so equal files written differently give
     * different strings.
     */
    private fun normalizePath(path: String): String =
        path.trim().removePrefix("./").replace('\\', '/')

    /**
     * Lexical only: . and .. are folded without touching the file system or resolving symlinks.
     */
    private fun File.normalizeFile(): File = toPath().normalize().toFile()

    /**
     * The steps run in a set order: set the compiler, drop outputs, dependency flags and
     * unsupported flags, then force the standard. Next come -c if absent and -emit-llvm at index 1
     * if absent, then any missing extras right after -emit-llvm. A fresh -o outBc is always last,
     * since any earlier -o was removed.
     */
    private fun ensureEmitLlvm(
        args: List<String>,
        clang: String,
        stdFlag: String,
        extraFlags: List<String>,
        unsupportedFlags: Set<String>,
        outBc: String
    ): List<String> {
        if (args.isEmpty()) return emptyList()
        var working = args.toMutableList()
        // The first argument is taken to be the compiler and is overwritten whatever it was.
        working[0] = clang
        working = dropOutputFlags(working)
        working = dropDepFlags(working)
        working = dropUnsupportedFlags(working, unsupportedFlags)
        working = forceStd(working, stdFlag)

        if ("-c" !in working) working.add("-c")
        if ("-emit-llvm" !in working) working.add(1, "-emit-llvm")
        // If -emit-llvm was already present further along, extras go after that existing position
        // instead of index 2.
        var insertIndex = working.indexOf("-emit-llvm") + 1
        for (flag in extraFlags) {
            if (flag !in working) {
                working.add(insertIndex, flag)
                insertIndex += 1
            }
        }
        working.add("-o")
        working.add(outBc)
        return working
    }

    /**
     * Bazel's output base is the execroot's grandparent, so with execroot /ob/execroot/main
     * external repositories are looked up under /ob/external. Without that directory the arguments
     * come back unchanged.
     */
    private fun remapBazelExternalIncludePaths(
        args: List<String>,
        workingDir: File,
        execrootDir: File
    ): List<String> {
        val outputBase = execrootDir.parentFile?.parentFile ?: return args
        val externalRoot = File(outputBase, "external")
        if (!externalRoot.isDirectory) return args

        val out = args.toMutableList()
        val twoArgFlags = setOf("-I", "-iquote", "-isystem", "-idirafter", "-isysroot")

        var i = 0
        while (i < out.size) {
            val arg = out[i]
            // The value after a two-argument flag is remapped, and both tokens are skipped so the
            // value is never read as a flag itself.
            if (arg in twoArgFlags && i + 1 < out.size) {
                out[i + 1] = remapIncludePathToken(
                    token = out[i + 1],
                    workingDir = workingDir,
                    externalRoot = externalRoot
                )
                i += 2
                continue
            }

            out[i] = remapCombinedIncludeArg(
                arg = arg,
                workingDir = workingDir,
                externalRoot = externalRoot
            )
            i += 1
        }
        return out
    }

    /**
     * The "=" forms are checked first so -I=foo yields the value foo rather than =foo; a joined
     * token whose next character is '-' is left as it is.
     */
    private fun remapCombinedIncludeArg(arg: String, workingDir: File, externalRoot: File): String {
        for (prefix in listOf("-I=", "-iquote=", "-isystem=", "-idirafter=")) {
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val value = arg.substring(prefix.length)
                val mapped = remapIncludePathToken(value, workingDir, externalRoot)
                return if (mapped == value) arg else "$prefix$mapped"
            }
        }
        for (prefix in listOf("-I", "-iquote", "-isystem", "-idirafter")) {
            if (arg.startsWith(prefix) && arg.length != prefix.length && arg[prefix.length] != '-') {
                val value = arg.substring(prefix.length)
                val mapped = remapIncludePathToken(value, workingDir, externalRoot)
                return if (mapped == value) arg else "$prefix$mapped"
            }
        }
        return arg
    }

    /**
     * Absolute paths that exist, and relative paths that exist under the working directory, are
     * kept. Otherwise external/<repo>/... or bazel-out/.../external/<repo>/... becomes
     * <outputBase>/external/<repo>/..., but only when that target exists; remapped results are
     * absolute.
     */
    private fun remapIncludePathToken(token: String, workingDir: File, externalRoot: File): String {
        if (token.isBlank()) return token
        val tokenFile = File(token)
        if (tokenFile.isAbsolute) {
            if (tokenFile.exists()) return token
            return remapAbsoluteExternalToken(token, externalRoot) ?: token
        }

        val normalized = token.removePrefix("./")
        if (File(workingDir, normalized).exists()) {
            return token
        }
        if (normalized.startsWith("external/")) {
            val candidate = File(externalRoot, normalized.removePrefix("external/"))
            if (candidate.exists()) return candidate.absolutePath
        }
        if (normalized.startsWith("bazel-out/") && normalized.contains("/external/")) {
            val marker = "/external/"
            val idx = normalized.indexOf(marker)
            if (idx >= 0) {
                // With bazel-out/cfg/bin/external/foo/inc, repo is foo and rest is /inc, so repo +
                // rest rebuilds foo/inc under the external root.
                val tail = normalized.substring(idx + marker.length)
                val slash = tail.indexOf('/')
                val repo = if (slash >= 0) tail.substring(0, slash) else tail
                val rest = if (slash >= 0) tail.substring(slash) else ""
                if (repo.isNotBlank()) {
                    val candidate = File(externalRoot, repo + rest)
                    if (candidate.exists()) return candidate.absolutePath
                }
            }
        }
        return token
    }

    /**
     * Only absolute paths containing /execroot/ or /bazel-out/ qualify, and the text after the
     * first /external/ is moved under the external root. For example,
     * /ob/execroot/main/external/foo/inc becomes <externalRoot>/foo/inc when it exists, otherwise
     * null.
     */
    private fun remapAbsoluteExternalToken(token: String, externalRoot: File): String? {
        val normalized = token.replace('\\', '/')
        if (!normalized.contains("/execroot/") && !normalized.contains("/bazel-out/")) return null
        val marker = "/external/"
        val idx = normalized.indexOf(marker)
        if (idx < 0) return null
        val tail = normalized.substring(idx + marker.length)
        if (tail.isBlank()) return null
        val candidate = File(externalRoot, tail)
        return if (candidate.exists()) candidate.absolutePath else null
    }

    /**
     * -o removes itself and the next token; any other token starting with -o and longer than two
     * characters is taken as the joined form and removed alone.
     */
    private fun dropOutputFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            if (arg == "-o") {
                i += 2
                continue
            }
            if (arg.startsWith("-o") && arg.length > 2) {
                i += 1
                continue
            }
            out.add(arg)
            i += 1
        }
        return out
    }

    /**
     * The target-naming flags drop their following value with them; the listed standalone flags
     * drop only themselves.
     */
    private fun dropDepFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            when (val arg = args[i]) {
                "-MF", "-MQ", "-MT" -> {
                    i += 2
                }
                else -> {
                    if (arg in setOf("-M", "-MD", "-MG", "-MM", "-MP", "-MMD")) {
                        i += 1
                    } else {
                        out.add(arg)
                        i += 1
                    }
                }
            }
        }
        return out
    }

    private fun dropUnsupportedFlags(
        args: List<String>,
        unsupportedFlags: Set<String>
    ): MutableList<String> {
        if (unsupportedFlags.isEmpty()) return args.toMutableList()
        return args.filter { it !in unsupportedFlags }.toMutableList()
    }

    /**
     * Removes both -std <value> pairs and -std= tokens, then appends exactly one -std=<stdFlag> at
     * the end; -std=c++14 thus becomes -std=c++17 under the default.
     */
    private fun forceStd(args: List<String>, stdFlag: String): MutableList<String> {
        if (stdFlag.isBlank()) return args.toMutableList()
        val out = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            if (arg == "-std" && i + 1 < args.size) {
                i += 2
                continue
            }
            if (arg.startsWith("-std=")) {
                i += 1
                continue
            }
            out.add(arg)
            i += 1
        }
        out.add("-std=$stdFlag")
        return out
    }

    /**
     * useLines counts a final line even without a trailing newline, and an empty file has 0 lines.
     */
    private fun textFileStats(file: File): TextFileStats {
        if (!file.exists()) return TextFileStats(lines = 0, bytes = 0L)
        val lines = file.useLines { sequence -> sequence.count() }
        return TextFileStats(lines = lines, bytes = file.length())
    }

    /**
     * Returns the trimmed directory, so the execroot taken from it carries no surrounding spaces.
     */
    private fun CompileCommandEntry.nonBlankDirectory(): String? =
        directory?.trim()?.takeIf { it.isNotBlank() }
}
