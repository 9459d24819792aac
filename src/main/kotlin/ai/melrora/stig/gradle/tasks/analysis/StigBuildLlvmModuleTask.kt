/*
 * Builds one linked LLVM module from a compile-commands JSON. Entries are read, tool actions are
 * optionally dropped, and duplicate sources are collapsed. Each remaining command is rewritten to
 * emit bitcode into a hashed file, checked against the flag policy, and run, with failures logged
 * to the build log. If transform rules are enabled, matching functions are rewritten in place in
 * the per-unit .bc files (disassemble, edit, reassemble) before llvm-link joins every .bc in the
 * directory. The linked module is then disassembled and checked for debug info, SIMD stores and
 * added-function rules. The bitcode directory is wiped at the start of each run, and the pre-link
 * report is reset before any rewrite runs.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandConfiguration
import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexEntry
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.analysis.collectSimdVectorStores
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.verifyCompileFlagsMatchPolicy
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.sha1Hex
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter
import java.security.MessageDigest
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Cacheable Gradle task; the file inputs use relative path sensitivity, so the cache key does not
 * depend on where the project is checked out.
 */
@CacheableTask
abstract class StigBuildLlvmModuleTask : DefaultTask() {

    /**
     * Injected process launcher used for every external tool run here, and also passed to the tool
     * checker and the demangler.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * JSON array that is parsed into CompileCommandEntry objects by readCompileCommands; a missing
     * file fails the task.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Declared as a task input so that changes to these files alter the cache key and trigger a
     * rerun.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val additionalSourceFiles: ConfigurableFileCollection

    /**
     * Declared as a task input so that changes to these directories alter the cache key and
     * trigger a rerun.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val additionalIncludeDirs: ConfigurableFileCollection

    /**
     * Holds one .bc per compiled entry, named by hash, plus temporary .prelink.ll files while
     * transforms run; it is deleted and recreated on every run.
     */
    @get:OutputDirectory
    abstract val bitcodeDir: DirectoryProperty

    /**
     * Rewritten from scratch on each run, because the PrintWriter truncates it; it receives a
     * [FAIL] block for each unit that did not produce bitcode.
     */
    @get:OutputFile
    abstract val buildLogFile: RegularFileProperty

    /**
     * Output of llvm-link over every .bc in bitcodeDir.
     */
    @get:OutputFile
    abstract val moduleBcFile: RegularFileProperty

    /**
     * Textual IR produced by llvm-dis from moduleBcFile; the post-link checks read this file.
     */
    @get:OutputFile
    abstract val moduleLlFile: RegularFileProperty

    /**
     * When set, receives the successfully compiled units with their metadata, sorted by source
     * path.
     */
    @get:OutputFile
    @get:Optional
    abstract val compiledBitcodeIndexFile: RegularFileProperty

    /**
     * When set, receives a JSON report of the raw, excluded and selected compile actions.
     */
    @get:OutputFile
    @get:Optional
    abstract val compileCommandSelectionFile: RegularFileProperty

    /**
     * When true, entries whose configuration reports isTool == true are left out of compilation;
     * entries with no configuration are kept.
     */
    @get:Input
    abstract val excludeToolCompilationActions: Property<Boolean>

    /**
     * Gets an empty count/details record once compilation passes its thresholds, and is
     * overwritten with details only when pre-link replacement rules run to completion.
     */
    @get:OutputFile
    abstract val preLinkTransformReportFile: RegularFileProperty

    /**
     * Either an absolute path or a bare name looked up in PATH by resolveExecutable.
     */
    @get:Input
    abstract val llvmLinkBinary: Property<String>

    @get:Input
    abstract val llvmDisBinary: Property<String>

    /**
     * When false, failed units are tolerated as long as at least one unit produced bitcode.
     */
    @get:Input
    abstract val failOnCompileErrors: Property<Boolean>

    /**
     * Feeds the onlyIf predicate set in init; when false the whole task is skipped.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Controls both the pre-link rewrite pass and the post-link addFunctionImplementation check.
     */
    @get:Input
    abstract val preLinkReplacementTransformsEnabled: Property<Boolean>

    /**
     * Inline transform config, used only when bitcodeTransformsFile is unset.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    /**
     * When present, this file's contents replace bitcodeTransformsJson, even if the file is blank.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeTransformsFile: RegularFileProperty

    @get:Input
    abstract val llvmAsBinary: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Defaults: versioned LLVM 18 tool names, strict failure handling, and transforms switched on.
     */
    init {
        llvmLinkBinary.convention("llvm-link-18")
        llvmDisBinary.convention("llvm-dis-18")
        llvmAsBinary.convention("llvm-as-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        failOnCompileErrors.convention(true)
        codePresent.convention(true)
        preLinkReplacementTransformsEnabled.convention(true)
        excludeToolCompilationActions.convention(false)
        // The default config has an empty rule list, so both transform passes return at once
        // unless rules are supplied.
        bitcodeTransformsJson.convention("""{"inheritParent":true,"rules":[]}""")
        // Gradle evaluates this at execution time, so codePresent can be wired to a provider
        // computed by an earlier task.
        onlyIf("code present") { codePresent.get() }
    }

    // Captures the `@symbol` of an LLVM IR function definition line.
    private val defineSymbolRegex: Regex = Regex("""^define\s+.*?(?<name>@[A-Za-z0-9_."$]+)\s*\(""")

    /**
     * Steps run in a fixed order: compile each entry, write the index, apply failure thresholds,
     * rewrite pre-link, link, disassemble, then run the post-link checks. Any check that fails
     * throws GradleException and stops the steps that follow.
     */
    @TaskAction
    fun run() {
        val events = stigReporter
        LlvmToolChecker.verifyAllOnce(execOperations)
        events.lifecycle(StigLogEvent.START)
        // Records which plugin jar or class directory is running, so that build logs can be
        // matched to an implementation.
        logImplementationSourceFingerprint()
        val startedAt = System.nanoTime()

        // One mapper is shared for reading compile commands and transforms and for writing the
        // selection and index files.
        val mapper = jacksonObjectMapper()
        val compileCommands = compileCommandsFile.get().asFile
        val bcDir = bitcodeDir.get().asFile
        val buildLog = buildLogFile.get().asFile
        val outModuleBc = moduleBcFile.get().asFile
        val outModuleLl = moduleLlFile.get().asFile
        events.inputPaths(linkedMapOf("compileCommandsFile" to compileCommands))
        events.optionValues(
            linkedMapOf(
                "llvmLinkBinary" to llvmLinkBinary.get(),
                "llvmDisBinary" to llvmDisBinary.get(),
                "failOnCompileErrors" to failOnCompileErrors.get(),
                "preLinkReplacementTransformsEnabled" to preLinkReplacementTransformsEnabled.get(),
            )
        )
        events.outputPaths(
            linkedMapOf(
                "bitcodeDir" to bcDir,
                "buildLogFile" to buildLog,
                "moduleBcFile" to outModuleBc,
                "moduleLlFile" to outModuleLl,
                "preLinkTransformReportFile" to preLinkTransformReportFile.get().asFile,
            )
        )

        // Raw entries are filtered, then collapsed. Example: 10 raw, 2 tool actions excluded gives
        // 8 selected; if 3 of those share one source, 6 remain and duplicateEntries is 2. Tool
        // exclusions are not counted here.
        val rawEntries = readCompileCommands(mapper, compileCommands)
        val selectedEntries = selectCompilationCommands(rawEntries)
        val entries = collapseDuplicateSourceEntries(selectedEntries, name)
        val duplicateEntries = selectedEntries.size - entries.size
        // The selection report is written before the empty check, so a run where every action was
        // excluded still leaves a report explaining why.
        compileCommandSelectionFile.orNull?.asFile?.also { selectionFile ->
            selectionFile.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                selectionFile,
                mapOf(
                    "schemaId" to "ai.melrora.stig/llvm-compile-command-selection",
                    "schemaVersion" to 1,
                    "inputCompileActionCount" to rawEntries.size,
                    "selectedActionCount" to selectedEntries.size,
                    "selectedSourceCount" to entries.size,
                    "excludedActions" to rawEntries.filter {
                        // Uses the same predicate as selectCompilationCommands, so excludedActions
                        // is exactly the difference between raw and selected entries.
                        excludeToolCompilationActions.get() && it.configuration?.isTool == true
                    }.map { mapOf("reason" to "BAZEL_BUILD_TOOL_CONFIGURATION", "compileCommand" to it) },
                    "selectedActions" to selectedEntries,
                ),
            )
        }
        // Transform config is parsed before bitcodeDir is wiped, so malformed JSON fails the task
        // without deleting the previous bitcode.
        val bitcodeTransforms = readBitcodeTransforms(mapper)
        // Also triggered when entries existed but were all excluded as tool actions, even though
        // the message says the file is empty.
        if (entries.isEmpty()) {
            throw GradleException("compile_commands file is empty: ${compileCommands.absolutePath}")
        }
        // Picks "entry" or "entries" to match the count.
        if (duplicateEntries > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "collapsed {} duplicate compile-command source entr{} before LLVM bitcode build",
                duplicateEntries,
                if (duplicateEntries == 1) "y" else "ies",
            )
        }
        // excludedToolActions is computed as raw minus selected, which only tool exclusion can
        // make non-zero.
        events.validationResult(
            "input validation",
            true,
            2,
            "compileCommandEntries=${entries.size} rawCompileCommandEntries=${rawEntries.size} excludedToolActions=${rawEntries.size - selectedEntries.size}",
        )

        // The link step globs every .bc in this directory, so leftovers from an earlier run must
        // be removed first or they would be linked in.
        if (bcDir.exists()) {
            bcDir.deleteRecursively()
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "cleaned bitcode directory {}", bcDir.absolutePath)
        }
        bcDir.mkdirs()
        buildLog.parentFile.mkdirs()

        var ok = 0
        var fail = 0
        // Number of compile commands that passed the flag-policy check before being launched.
        var policyCheckedLaunches = 0
        val compiledBitcodeFiles = mutableListOf<CompiledBitcodeFile>()

        // The writer is closed at the end of the loop, so the build log is complete before the
        // index is written and before any failure threshold throws.
        PrintWriter(buildLog, Charsets.UTF_8).use { out ->
            entries.forEachIndexed { idx, entry ->
                // Only the structured `arguments` form is accepted; a `command`-only entry fails the build.
                val args: List<String> = entry.arguments
                    ?: throw GradleException(
                        "entry for ${entry.file ?: "<unknown>"} missing " +
                            "`arguments` (legacy `command`-only form). Re-run " +
                            "stigAnalysisP1ExtractNativeCompileCommands."
                    )
                // An empty argument list counts as a failed unit rather than aborting the task.
                if (args.isEmpty()) {
                    fail++
                    out.println("[FAIL] empty command for ${entry.file}")
                    return@forEachIndexed
                }

                // A blank directory becomes "", which later means no working directory for the
                // process and "." for resolving relative paths.
                val directory = entry.directory?.takeIf { it.isNotBlank() }.orEmpty()
                val sourceFile = entry.file?.trim().orEmpty()
                if (sourceFile.isBlank()) {
                    fail++
                    out.println("[FAIL] missing file path for command: ${shellJoin(args)}")
                    return@forEachIndexed
                }

                // Relative sources resolve against the entry's directory, or against the JVM
                // working directory when none is given.
                val absoluteFile = if (File(sourceFile).isAbsolute) {
                    sourceFile
                } else {
                    File(File(directory.ifBlank { "." }), sourceFile).absolutePath
                }
                // The name is the first 12 hex characters of a SHA-1 over position, directory,
                // file and NUL-joined arguments; because the position is included, two entries
                // with identical commands still get different files.
                val bcName = sha1Hex("$idx::$directory::$absoluteFile::${args.joinToString("\u0000")}").take(12)
                val outBc = File(bcDir, "$bcName.bc").absolutePath

                // Replaces any output flag with -o outBc and makes sure the command compiles to
                // LLVM bitcode; see ensureOutput.
                val commandWithOutput = ensureOutput(args = args, outBc = outBc)
                // Verify the exact command about to be launched against the compile-flag policy.
                val launchReport = verifyCompileFlagsMatchPolicy(
                    listOf(entry.copy(arguments = commandWithOutput, command = null))
                )
                // A policy violation aborts the whole task instead of being counted as a failed
                // unit.
                if (launchReport.violations.isNotEmpty()) {
                    throw GradleException(
                        "${name} compiler-launch precondition failed: consumed " +
                            "command diverges from StigLlvmToolchain policy: " +
                            launchReport.violations.single()
                    )
                }
                // Counted only after the check passes and right before launch, so this equals the
                // number of commands launched.
                policyCheckedLaunches += 1
                // A blank directory is passed as null, so the process inherits Gradle's default
                // working directory.
                val compileResult = execAndCapture(commandWithOutput, directory.takeIf { it.isNotBlank() })
                val produced = File(outBc)

                // Three outcomes: a non-zero exit, exit 0 with a non-empty .bc (success), or exit
                // 0 with a missing or empty .bc, which is logged as a postcondition failure.
                if (compileResult.exitCode != 0) {
                    fail++
                    out.println("[FAIL] $absoluteFile")
                    out.println("CMD: ${shellJoin(commandWithOutput)}")
                    out.println(compileResult.output.trim())
                    out.println()
                } else if (produced.exists() && produced.length() != 0L) {
                    ok++
                    compiledBitcodeFiles += CompiledBitcodeFile(
                        sourceFile = absoluteFile,
                        bitcodeFile = produced,
                        target = entry.target,
                        selectedTarget = entry.selectedTarget,
                        actionKey = entry.actionKey,
                        configuration = entry.configuration,
                        executionPlatform = entry.executionPlatform,
                    )
                } else {
                    // A compiler can exit 0 without writing the requested output, so success also
                    // requires a non-empty file.
                    fail++
                    out.println("[FAIL] $absoluteFile (postcondition: bitcode file missing or empty at $outBc)")
                    out.println("CMD: ${shellJoin(commandWithOutput)}")
                    out.println(compileResult.output.trim())
                    out.println()
                }
            }
        }

        // Only successful units are indexed; the bitcode file is stored by name only, relative to
        // bitcodeDir, and entries are sorted by source path.
        compiledBitcodeIndexFile.orNull?.asFile?.also { indexFile ->
            indexFile.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                indexFile,
                CompiledBitcodeIndexFile(
                    entries = compiledBitcodeFiles.map { compiled ->
                        CompiledBitcodeIndexEntry(
                            compiled.sourceFile,
                            compiled.bitcodeFile.name,
                            compiled.target,
                            compiled.selectedTarget,
                            compiled.actionKey,
                            compiled.configuration,
                            compiled.executionPlatform,
                        )
                    }.sortedBy { it.sourceFile },
                ),
            )
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "compiler-launch flag-policy precondition passed ({} consumed commands)",
            policyCheckedLaunches,
        )
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM bitcode build summary: ok={}, fail={}",
            ok,
            fail,
        )

        // A run with no output fails even when failOnCompileErrors is false. Example: ok=5, fail=1
        // with the flag false continues; ok=0 always throws.
        if (ok == 0) {
            throw GradleException("No LLVM bitcode produced; see ${buildLogFile.get().asFile.absolutePath}")
        }
        if (fail > 0 && failOnCompileErrors.get()) {
            throw GradleException("LLVM bitcode build had failures ($fail); see ${buildLogFile.get().asFile.absolutePath}")
        }
        // Resets the report so that a stale detail list from an earlier run does not survive when
        // no rewrite happens this time.
        preLinkTransformReportFile.get().asFile.also { reportFile ->
            writeBitcodeTransformLog(reportFile, emptyList())
        }
        // Rewrites the per-unit .bc files in place, so it must run before the directory listing
        // and link below.
        if (preLinkReplacementTransformsEnabled.get()) {
            runPreLinkBitcodeTransforms(
                compiledFiles = compiledBitcodeFiles,
                config = bitcodeTransforms,
                taskName = name,
            )
        }

        // Link inputs come from the directory listing, not from compiledBitcodeFiles, and are
        // sorted by name so that link order is deterministic.
        val bcFiles = bcDir.listFiles { f -> f.isFile && f.extension == "bc" }
            ?.sortedBy { it.name }
            .orEmpty()
        if (bcFiles.isEmpty()) {
            throw GradleException("No .bc files found in ${bcDir.absolutePath}")
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "linking {} .bc file(s) from {}",
            bcFiles.size,
            bcDir.absolutePath,
        )

        // Both tools are resolved to absolute paths up front, so a missing tool fails before the
        // link starts.
        val llvmLinkExe = resolveExecutable(llvmLinkBinary.get())
        val llvmDisExe = resolveExecutable(llvmDisBinary.get())

        outModuleBc.parentFile.mkdirs()
        val linkCmd = mutableListOf(llvmLinkExe)
        bcFiles.forEach { linkCmd.add(it.absolutePath) }
        linkCmd.addAll(listOf("-o", outModuleBc.absolutePath))

        val linkResult = execAndCapture(linkCmd, workingDir = null)
        // Success needs exit code 0 and a non-empty output file; the captured tool output goes
        // into the exception.
        if (linkResult.exitCode != 0 || !outModuleBc.exists() || outModuleBc.length() == 0L) {
            throw GradleException("llvm-link failed: ${linkResult.output.trim()}")
        }

        outModuleLl.parentFile.mkdirs()
        val disCmd = listOf(llvmDisExe, outModuleBc.absolutePath, "-o", outModuleLl.absolutePath)
        val disResult = execAndCapture(disCmd, workingDir = null)
        if (disResult.exitCode != 0 || !outModuleLl.exists() || outModuleLl.length() == 0L) {
            throw GradleException("llvm-dis failed: ${disResult.output.trim()}")
        }

        // The debug-info check throws, the SIMD check only warns, and the added-function check
        // throws; all three read module.ll.
        validateDebugInfoCoverage(moduleLl = outModuleLl, taskName = name)
        reportSimdVectorStores(moduleLl = outModuleLl, taskName = name)
        if (preLinkReplacementTransformsEnabled.get()) {
            verifyAddedFunctionImplementationRules(
                moduleLl = outModuleLl,
                config = bitcodeTransforms,
                taskName = name,
            )
        }
        events.validationResult(
            "output generation",
            true,
            2,
            "compiledUnitsOk=$ok compiledUnitsFailed=$fail linkedBcFiles=${bcFiles.size}",
        )
        events.outputPaths(
            linkedMapOf(
                "buildLogFile" to buildLogFile.get().asFile,
                "moduleBcFile" to outModuleBc,
                "moduleLlFile" to outModuleLl,
            )
        )

        // Elapsed time is measured from before input parsing and reported as seconds with a
        // fractional part.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000L
        events.lifecycle(
            StigLogEvent.SUMMARY,
            "compiledUnitsOk" to ok,
            "compiledUnitsFailed" to fail,
            "moduleBcBytes" to outModuleBc.length(),
            "moduleBcSize" to formatBytes(outModuleBc.length()),
            "moduleLlBytes" to outModuleLl.length(),
            "moduleLlSize" to formatBytes(outModuleLl.length()),
            "durationSeconds" to (durationMs / 1000.0),
        )
    }

    /**
     * The absolutized source path of the entry with forward slashes, or null when the entry names no source file.
     */
    private fun CompileCommandEntry.absoluteFilePath(): String? =
        file?.trim()?.takeIf { it.isNotBlank() }?.let { sourceFile ->
            if (File(sourceFile).isAbsolute) {
                sourceFile
            } else {
                // Resolves the path the same way as run, then converts backslashes to slashes so
                // that both spellings of one path give the same key.
                File(File(directory?.takeIf { it.isNotBlank() } ?: "."), sourceFile).absolutePath
            }
        }?.replace('\\', '/')

    /**
     * Entries with a null configuration are kept even when tool exclusion is on.
     */
    internal fun selectCompilationCommands(entries: List<CompileCommandEntry>): List<CompileCommandEntry> =
        if (excludeToolCompilationActions.get()) entries.filterNot { it.configuration?.isTool == true } else entries

    /**
     * Keeps the first entry per absolute source path. Entries without a source path are kept unchanged and
     * appended after the collapsed ones.
     */
    private fun collapseDuplicateSourceEntries(
        entries: List<CompileCommandEntry>,
        taskName: String,
    ): List<CompileCommandEntry> {
        // Insertion order is kept, so the first occurrences stay in input order. Example: [a.c#1,
        // b.c, a.c#2, no-file] becomes [a.c#1, b.c, no-file].
        val seen = LinkedHashMap<String, CompileCommandEntry>()
        val noSource = mutableListOf<CompileCommandEntry>()
        entries.forEach { entry ->
            val key = entry.absoluteFilePath()
            if (key == null) {
                noSource += entry
            } else {
                seen.putIfAbsent(key, entry) // first occurrence wins
            }
        }
        // Each input entry lands either in seen, at most once per key, or in noSource, so this sum
        // can only equal or fall below the input size.
        val collapsed = seen.size + noSource.size
        if (collapsed > entries.size) {
            throw GradleException(
                "$taskName internal error: duplicate collapse increased compile-command entries"
            )
        }
        // Entries with no source are appended last; run counts each of them as a failure at its
        // blank-file check.
        return seen.values.toList() + noSource
    }

    /**
     * Postcondition — the LLVM-IR module must contain debug info: a
     * `!llvm.dbg.cu` compile-unit anchor and at least one `!dbg `
     * attachment. The module is read line by line.
     */
    private fun validateDebugInfoCoverage(
        moduleLl: File,
        taskName: String,
    ) {
        var sawCuAnchor = false
        var dbgRefCount = 0
        moduleLl.useLines { seq ->
            seq.forEach { line ->
                val trimmed = line.trim()
                // Only the first anchor matters; later lines skip the prefix test.
                if (!sawCuAnchor && trimmed.startsWith("!llvm.dbg.cu")) {
                    sawCuAnchor = true
                }
                // Counts lines, not attachments: a line with two "!dbg " references adds one.
                if (trimmed.contains("!dbg ")) {
                    dbgRefCount += 1
                }
            }
        }
        if (!sawCuAnchor || dbgRefCount == 0) {
            throw GradleException(
                "postcondition failed — module.ll missing debug info " +
                    "(sawCuAnchor=$sawCuAnchor, dbgRefCount=$dbgRefCount). Likely " +
                    "cause: the per-TU compile dropped `-g`. Check " +
                    "StigAnalysisP3SelectProvenanceCompileCommandsTask.extraFlags " +
                    "(must contain `-g`, NOT `-g0` or `-gline-tables-only`) " +
                    "and any DSL override of that property. Without debug info " +
                    "the analyzer will leave user-code nodes' sourceFile / " +
                    "line empty and diagram labelling will degrade silently.",
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "debug-info coverage ok — !llvm.dbg.cu anchor present, {} " +
                "!dbg references in module.ll",
            dbgRefCount,
        )
    }

    /**
     * Canary for SIMD vector stores left in [moduleLl]. PhASAR's
     * field-sensitive analyses cannot decompose SIMD vector writes, so any
     * such store is reported with up to ten samples. This only warns and
     * never fails the build.
     */
    private fun reportSimdVectorStores(
        moduleLl: File,
        taskName: String,
    ) {
        // Loads the whole module text into memory and hands it to the shared scanner.
        val findings = collectSimdVectorStores(moduleLl.readText())
        if (findings.isNotEmpty()) {
            // At most ten findings are shown, and a finding with no function is labelled <module>.
            val sampleLines = findings
                .take(10)
                .joinToString("\n") { finding ->
                    "  line ${finding.lineNumber}, function ${finding.functionName ?: "<module>"}: " +
                        finding.instruction
                }
            stigReporter.warn(
                StigLogEvent.WARNING,
                "SIMD vector-store canary warning — found ${findings.size} SIMD vector " +
                    "store(s) in ${moduleLl.absolutePath} despite `-fno-vectorize " +
                    "-fno-slp-vectorize`. Remaining stores may be explicit vector-typed " +
                    "IR/source or non-vectorizer lowering; PhASAR field-sensitive analyses " +
                    "cannot decompose SIMD writes, so inspect whether these functions are " +
                    "on a relevant taint path. First ${minOf(findings.size, 10)} sample(s):\n" +
                    sampleLines,
            )
            // Returns after the warning so that the success message is logged only when nothing
            // was found.
            return
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "SIMD vector-store canary ok — 0 SIMD vector stores in module.ll",
        )
    }

    private fun readCompileCommands(mapper: ObjectMapper, file: File): List<CompileCommandEntry> {
        if (!file.exists()) {
            throw GradleException("compile_commands file not found: ${file.absolutePath}")
        }
        // Jackson parse or mapping errors propagate as they are, not wrapped in GradleException.
        return mapper.readValue(file, object : TypeReference<List<CompileCommandEntry>>() {})
    }

    /**
     * Precedence: a set file wins even when blank. A blank result yields a default
     * BitcodeTransformsConfig, and the JSON property is read only when no file is set.
     */
    private fun readBitcodeTransforms(mapper: ObjectMapper): BitcodeTransformsConfig {
        val rawJson = bitcodeTransformsFile.orNull?.asFile?.readText()?.trim()
            ?: bitcodeTransformsJson.get().trim()
        return if (rawJson.isBlank()) {
            BitcodeTransformsConfig()
        } else {
            mapper.readValue(rawJson, BitcodeTransformsConfig::class.java)
        }
    }

    private fun runPreLinkBitcodeTransforms(
        compiledFiles: List<CompiledBitcodeFile>,
        config: BitcodeTransformsConfig,
        taskName: String,
    ) {
        // Only rewriteFunctionWithImplementation rules are applied before linking;
        // addFunctionImplementation rules are checked after linking by
        // `verifyAddedFunctionImplementationRules`.
        val replacementRules = config.rules.filter {
            it.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION
        }
        if (replacementRules.isEmpty()) {
            return
        }

        // The transformer is handed this task's demangler, so symbol matching inside it uses the
        // configured cxxfilt binary.
        val transformer = BitcodeModuleTransformer(::demangleLlvmSymbols)
        val llvmDis = resolveExecutable(llvmDisBinary.get())
        val llvmAs = resolveExecutable(llvmAsBinary.get())
        val details = mutableListOf<String>()
        val matchedRules = linkedSetOf<BitcodeTransformRule>()
        // For each unit: disassemble to a .prelink.ll beside the .bc, transform the text, and if
        // it changed, reassemble over the original .bc. The .ll file is deleted either way.
        compiledFiles.forEach { compiled ->
            val llFile = File(compiled.bitcodeFile.parentFile, "${compiled.bitcodeFile.nameWithoutExtension}.prelink.ll")
            val disResult = execAndCapture(
                listOf(llvmDis, compiled.bitcodeFile.absolutePath, "-o", llFile.absolutePath),
                workingDir = null,
            )
            if (disResult.exitCode != 0 || !llFile.isFile || llFile.length() == 0L) {
                throw GradleException(
                    "bitcode transform pre-link llvm-dis failed for ${compiled.sourceFile}: ${disResult.output.trim()}",
                )
            }

            val transformedResult = transformer.transformPreLink(
                llFile.readText(),
                compiled.sourceFile,
                config,
            )
            // An unchanged unit keeps its original bitcode untouched, and its .ll is removed so it
            // does not linger in bitcodeDir.
            if (!transformedResult.changed) {
                llFile.delete()
                return@forEach
            }

            llFile.writeText(transformedResult.text)
            // llvm-as writes straight over the unit's .bc, so the later link picks up the
            // rewritten version.
            val asResult = execAndCapture(
                listOf(llvmAs, llFile.absolutePath, "-o", compiled.bitcodeFile.absolutePath),
                workingDir = null,
            )
            if (asResult.exitCode != 0 || !compiled.bitcodeFile.isFile || compiled.bitcodeFile.length() == 0L) {
                throw GradleException(
                    "bitcode transform pre-link llvm-as failed for ${compiled.sourceFile}: ${asResult.output.trim()}",
                )
            }

            details += transformedResult.details.map { "${compiled.sourceFile}: $it" }
            // Matches are gathered across all units; a rule counts as matched if it hit in any one
            // of them.
            matchedRules += transformedResult.matchedRules
            llFile.delete()
        }

        // Example: with rules R1 and R2, where only R1 matched anywhere, R2 is reported and the
        // task fails before linking.
        val unmatchedRules = replacementRules.filter { it !in matchedRules }
        if (unmatchedRules.isNotEmpty()) {
            val rendered = unmatchedRules.joinToString("\n") { rule ->
                "  ${displayRule(rule)} symbol=${rule.symbol} originalCompileUnit=${rule.originalCompileUnit ?: "<missing>"} replacementSource=${rule.replacementSource ?: "<missing>"}"
            }
            throw GradleException(
                "bitcode transform pre-link failed — ${unmatchedRules.size} " +
                    "rewriteFunctionWithImplementation rule(s) did not match any compiled " +
                    "function definition. This is a CRITICAL configuration error: " +
                    "replacement rules must not silently degrade into appended stubs. " +
                    "Unmatched rule(s):\n$rendered",
            )
        }

        // The logged count is the number of detail lines collected across all rewritten units.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "bitcode transform pre-link — {} function definition(s) demoted",
            details.size,
        )
        // Replaces the empty report written earlier in run with the collected details.
        preLinkTransformReportFile.get().asFile.also { reportFile ->
            writeBitcodeTransformLog(reportFile, details)
        }
    }

    private fun verifyAddedFunctionImplementationRules(
        moduleLl: File,
        config: BitcodeTransformsConfig,
        taskName: String,
    ) {
        val addedRules = config.rules.filter {
            it.kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION
        }
        if (addedRules.isEmpty()) {
            return
        }

        // Checks against the linked module, so an added implementation can come from any unit.
        val definitions = collectDefinedFunctionSymbols(moduleLl.readText())
        val demangledBySymbol = demangleLlvmSymbols(definitions)
        // A symbol the demangler did not map is compared in its raw @-prefixed form.
        val definedQualifiedNames = definitions.map { demangledBySymbol[it] ?: it }
        // A rule is missing when no defined name matches its symbol pattern; one definition may
        // satisfy several rules.
        val missingRules = addedRules.filter { rule ->
            definedQualifiedNames.none { defined -> matchesSymbol(defined, rule.symbol) }
        }
        if (missingRules.isEmpty()) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "addFunctionImplementation verification ok — {} qualified function name(s) resolved",
                addedRules.size,
            )
            return
        }

        val renderedMissing = missingRules.joinToString("\n") { rule ->
            "  ${displayRule(rule)} symbol=${rule.symbol} source=${rule.sourceFile ?: "<missing>"}"
        }
        throw GradleException(
            "addFunctionImplementation verification failed — ${missingRules.size} " +
                "qualified function name(s) are not defined in linked bitcode. This is a CRITICAL " +
                "configuration error: addFunctionImplementation sources must provide the symbols " +
                "they declare. Missing rule(s):\n$renderedMissing",
        )
    }

    /**
     * Strips the leading @ and surrounding quotes before demangling, e.g. @"a.b" becomes a.b.
     * Results stay keyed by the original symbol and fall back to the stripped name.
     */
    private fun demangleLlvmSymbols(symbols: List<String>): Map<String, String> {
        if (symbols.isEmpty()) {
            return emptyMap()
        }

        val stripped = symbols.associateWith { symbol -> symbol.removePrefix("@").trim('"') }
        val demangledStripped = demangleSymbols(
            execOperations,
            stripped.values.toList(),
            cxxfiltBinary.get(),
        )
        return stripped.mapValues { (_, stripped) -> demangledStripped[stripped] ?: stripped }
    }

    /**
     * Only lines matched by defineSymbolRegex count, so declarations are ignored; distinct keeps
     * first-seen order.
     */
    private fun collectDefinedFunctionSymbols(text: String): List<String> =
        text.lineSequence()
            .mapNotNull { line -> defineSymbolRegex.find(line)?.groups?.get("name")?.value }
            .distinct()
            .toList()

    /**
     * The shared matcher takes the pattern first, so the arguments are swapped relative to this
     * wrapper.
     */
    private fun matchesSymbol(name: String, pattern: String): Boolean =
        bitcodeTransformSymbolMatches(pattern, name)

    private fun displayRule(rule: BitcodeTransformRule): String =
        analysisTransformIdentity(rule)

    /**
     * Writes compact JSON with count first, then details, replacing any existing file.
     */
    private fun writeBitcodeTransformLog(
        file: File,
        details: List<String>,
    ) {
        file.parentFile.mkdirs()
        val mapper = jacksonObjectMapper()
        mapper.writeValue(
            file,
            linkedMapOf(
                "count" to details.size,
                "details" to details,
            ),
        )
    }

    /**
     * Example: [clang++, -c, x.cc, -o, x.o] becomes [clang++, -emit-llvm, -c, x.cc, -o, out.bc].
     * -emit-llvm goes right after the compiler token, -c is appended only if absent, and -o is
     * always appended last.
     */
    private fun ensureOutput(args: List<String>, outBc: String): MutableList<String> {
        val out = normalizeIncludePaths(dropOutputFlags(args))
        if (!out.contains("-emit-llvm")) {
            val insertAt = if (out.isNotEmpty()) 1 else 0
            out.add(insertAt, "-emit-llvm")
        }
        if (!out.contains("-c")) {
            out.add("-c")
        }
        out.add("-o")
        out.add(outBc)
        return out
    }

    /**
     * Removes both "-o X" pairs and joined "-oX" tokens; a trailing lone -o is dropped with
     * nothing else skipped.
     */
    private fun dropOutputFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var skipNext = false
        args.forEach { tok ->
            if (skipNext) {
                skipNext = false
                return@forEach
            }
            // Sets skipNext so the path that follows is discarded together with the flag.
            if (tok == "-o") {
                skipNext = true
                return@forEach
            }
            // Every token longer than two characters that begins with -o is dropped as a joined
            // output path.
            if (tok.startsWith("-o") && tok.length > 2) {
                return@forEach
            }
            out += tok
        }
        return out
    }

    /**
     * Rewrites the path part of include flags in both separate ("-I" "dir") and joined ("-Idir")
     * forms; all other tokens pass through in order.
     */
    private fun normalizeIncludePaths(args: List<String>): MutableList<String> {
        if (args.isEmpty()) return mutableListOf()
        val out = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            val token = args[i]
            // A separate-form flag at the very end has no path after it, so it falls through and
            // is copied unchanged.
            if (token in INCLUDE_FLAG_SEPARATE_PATH && i + 1 < args.size) {
                out += token
                out += rewriteMissingExecrootExternalPath(args[i + 1])
                i += 2
                continue
            }
            // Requires extra characters after the flag, so an exact "-isystem" token is never
            // split as a joined form.
            val combined = INCLUDE_FLAG_COMBINED_PATH.firstOrNull { flag ->
                token.startsWith(flag) && token.length > flag.length
            }
            if (combined != null) {
                val suffix = token.substring(combined.length)
                val mapped = rewriteMissingExecrootExternalPath(suffix)
                out += "$combined$mapped"
                i += 1
                continue
            }
            out += token
            i += 1
        }
        return out
    }

    /**
     * Example: /ob/execroot/ws/external/r/inc is missing while /ob/external/r/inc exists, so the
     * second path is returned. Anything else comes back unchanged.
     */
    private fun rewriteMissingExecrootExternalPath(rawPath: String): String {
        if (rawPath.isBlank()) return rawPath

        val normalized = rawPath.replace('\\', '/')
        val execrootToken = "/execroot/"
        val execrootIdx = normalized.indexOf(execrootToken)
        if (execrootIdx < 0) return rawPath

        val workspaceStart = execrootIdx + execrootToken.length
        val workspaceSlash = normalized.indexOf('/', workspaceStart)
        // Covers both a missing slash (-1) and an empty workspace segment, as in "execroot//".
        if (workspaceSlash <= workspaceStart) return rawPath

        val suffixAfterWorkspace = normalized.substring(workspaceSlash + 1)
        if (suffixAfterWorkspace.startsWith("external/").not()) return rawPath

        val original = File(normalized)
        // An existing path is never rewritten, so only dangling execroot paths are redirected.
        if (original.exists()) return rawPath

        val outputBaseCandidate = normalized.substring(0, execrootIdx)
        val externalCandidate = "$outputBaseCandidate/${suffixAfterWorkspace}"
        if (File(externalCandidate).exists().not()) return rawPath

        // If the input used backslashes, the result is converted back to backslash form.
        return if (rawPath.contains('\\')) externalCandidate.replace('/', '\\') else externalCandidate
    }

    /**
     * Absolute paths must exist and be executable. Any other value, including a relative path with
     * separators, is looked up under each PATH entry in order, and the first executable hit wins.
     */
    private fun resolveExecutable(raw: String): String {
        val exe = raw.trim()
        if (exe.isEmpty()) throw GradleException("Executable is blank")

        val direct = File(exe)
        if (direct.isAbsolute) {
            if (!direct.exists() || !direct.canExecute()) {
                throw GradleException("Executable not found or not executable: $exe")
            }
            return direct.absolutePath
        }

        // An unset PATH yields no directories, so every non-absolute name then fails.
        val pathDirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
        for (pathDir in pathDirs) {
            val candidate = File(pathDir, exe)
            if (candidate.exists() && candidate.canExecute()) {
                return candidate.absolutePath
            }
        }

        throw GradleException("Executable not found in PATH: $exe")
    }

    private fun logImplementationSourceFingerprint() {
        val codeSourceLocation = this::class.java.protectionDomain?.codeSource?.location
        if (codeSourceLocation == null) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "implementation source fingerprint unavailable (no codeSource)",
            )
            return
        }

        // Falls back to the raw URL path when conversion to a URI fails, for example on unescaped
        // characters.
        val sourceFile = runCatching { File(codeSourceLocation.toURI()) }
            .getOrElse { File(codeSourceLocation.path) }
        val exists = sourceFile.exists()
        val type = when {
            sourceFile.isFile -> "file"
            sourceFile.isDirectory -> "directory"
            else -> "missing"
        }

        val size = if (sourceFile.isFile) sourceFile.length() else 0L
        val lastModified = if (exists) sourceFile.lastModified() else 0L
        // A jar is hashed by its contents, while a class directory is hashed by path plus
        // modification time only.
        val fingerprint = when {
            !exists -> "missing"
            sourceFile.isFile -> sha1File(sourceFile)
            sourceFile.isDirectory -> sha1Hex("${sourceFile.absolutePath}:$lastModified")
            else -> "n/a"
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "implementation source='{}' type={} size={} lastModified={} fingerprint={}",
            sourceFile.absolutePath,
            type,
            size,
            lastModified,
            fingerprint,
        )
    }

    /**
     * Reads in 8 KiB chunks and returns lowercase hex, two digits per byte: 40 characters for
     * SHA-1.
     */
    private fun sha1File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                // Stops at end of stream, which read signals with -1.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Example: 1023 gives "1023 B", and 1536 gives 1.5 KiB. The decimal separator follows the
     * default locale.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kib = bytes / 1024.0
        if (kib < 1024.0) return "%.1f KiB".format(kib)
        val mib = kib / 1024.0
        if (mib < 1024.0) return "%.1f MiB".format(mib)
        val gib = mib / 1024.0
        return "%.1f GiB".format(gib)
    }

    /**
     * output holds stdout followed by stderr, with a newline between them when both are non-empty.
     */
    private data class ExecResult(
        val exitCode: Int,
        val output: String,
    )

    /**
     * Carries the compile-command metadata from a successful unit through to the index file.
     */
    private data class CompiledBitcodeFile(
        val sourceFile: String,
        val bitcodeFile: File,
        val target: String?,
        val selectedTarget: String?,
        val actionKey: String?,
        val configuration: CompileCommandConfiguration?,
        val executionPlatform: String?,
    )

    /**
     * The exit value is ignored by Gradle, so a non-zero exit comes back as a result instead of an
     * exception; only a launch failure throws. Both streams are buffered in memory.
     */
    private fun execAndCapture(command: List<String>, workingDir: String?): ExecResult {
        val toolName = File(command.first()).name
        stigReporter.info(StigLogEvent.DETAIL, "command" to shellJoin(command))
        val tool = stigReporter.toolStart(toolName)
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val result = try {
            execOperations.exec { spec ->
                spec.isIgnoreExitValue = true
                spec.commandLine(command)
                if (!workingDir.isNullOrBlank()) {
                    spec.workingDir(File(workingDir))
                }
                spec.standardOutput = stdout
                spec.errorOutput = stderr
            }
        } catch (error: Throwable) {
            // Closes the tool event with -1 before rethrowing, so every toolStart is paired with a
            // toolDone.
            stigReporter.toolDone(tool, -1, "result" to "launch-failed")
            throw error
        }
        stigReporter.toolDone(tool, result.exitValue)
        val out = buildString {
            append(stdout.toString(Charsets.UTF_8))
            if (stderr.size() > 0) {
                if (isNotEmpty()) append('\n')
                append(stderr.toString(Charsets.UTF_8))
            }
        }
        return ExecResult(exitCode = result.exitValue, output = out)
    }

    /**
     * Flags in the set take their path as the next token; flags in the list are matched as
     * prefixes of a single token.
     */
    companion object {
        private val INCLUDE_FLAG_SEPARATE_PATH: Set<String> = setOf(
            "-I",
            "-isystem",
            "-iquote",
            "-idirafter",
        )

        private val INCLUDE_FLAG_COMBINED_PATH: List<String> = listOf(
            "-isystem",
            "-iquote",
            "-idirafter",
            "-I",
        )
    }
}
