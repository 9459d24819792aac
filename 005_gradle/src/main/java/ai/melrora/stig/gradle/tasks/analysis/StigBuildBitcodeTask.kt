/*
 * Builds one linked LLVM module from a JSON list of compile commands: each entry is recompiled to
 * a hash-named .bc file under bitcodeDir, and all .bc files are linked with llvm-link and
 * disassembled with llvm-dis into moduleBcFile and moduleLlFile. run() drives a fixed order:
 * per-unit compile behind a flag-policy check, optional per-unit pre-link rewrites, link and
 * disassembly, debug-info and SIMD checks, post-link text transforms with an optional opt cleanup,
 * then the LLVM verifier, the harness-contract and symbol checks, and last the diagnostics
 * reports. External tools are found by resolveExecutable and launched through execAndCapture,
 * which returns the exit code and combined output instead of throwing. Most checks throw
 * GradleException; the post-slim opt step and the SIMD canary only log warnings.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexEntry
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.analysis.collectSimdVectorStores
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.verifyCompileFlagsMatchPolicy
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessContract
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.engine.llvm.GeneratedHarnessLlvmContractVerifier
import ai.melrora.stig.engine.llvm.LlvmFunctionDisplayInfoAnalyzer
import ai.melrora.stig.engine.llvm.LlvmIrDiagnostics
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.gradle.support.SymbolVerifierInputs
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.sha1Hex
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOptionValues
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult
import ai.melrora.stig.gradle.support.verifyRequiredSymbolsPresent
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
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
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Cacheable because every file it reads or writes is declared through the annotated properties
 * below, so Gradle can restore the outputs instead of rerunning clang and the LLVM tools.
 */
@CacheableTask
abstract class StigBuildBitcodeTask : DefaultTask() {

    /**
     * Injected by Gradle; every external process in this task (compiler, llvm-link, llvm-dis,
     * llvm-as, opt) and the demangling helpers run through it.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    companion object {
        private val DEFINE_SYMBOL_RE =
            Regex("""^define\s+.*?(?<name>@[A-Za-z0-9_.\"\$]+)\s*\(""")
        /**
         * Matches a global definition line such as "@.str = private constant ..." and captures
         * "@.str". A quoted name may contain backslash escapes, as in @"a\22b" = ...; an unquoted
         * name runs up to the first whitespace or "=".
         */
        private val GLOBAL_SYMBOL_RE =
            Regex("""^(?<name>@(?:\"(?:[^\"\\]|\\.)+\"|[^\s=]+))\s*=""")
        /**
         * Include flags whose path comes as the next argument, for example "-I" followed by
         * "/x/include".
         */
        private val INCLUDE_FLAG_SEPARATE_PATH = setOf("-I", "-isystem", "-iquote", "-idirafter")
        /**
         * Include flags whose path is glued to the flag, for example "-isystem/x/include".
         * normalizeIncludePaths tries them in this list order and takes the first prefix that
         * matches.
         */
        private val INCLUDE_FLAG_COMBINED_PATH = listOf("-isystem", "-iquote", "-idirafter", "-I")
    }

    /**
     * exitCode is the raw process exit value; output is stdout, then a newline, then stderr, as
     * built by execAndCapture.
     */
    private data class ExecResult(val exitCode: Int, val output: String)
    /**
     * One successfully compiled unit. sourceFile is the absolute path with native separators, as
     * built in run(); target, selectedTarget and actionKey are copied from the compile-command
     * entry into the bitcode index.
     */
    private data class CompiledBitcodeFile(
        val sourceFile: String,
        val bitcodeFile: File,
        val target: String?,
        val selectedTarget: String?,
        val actionKey: String?,
    )

    /**
     * JSON array of CompileCommandEntry objects. Each entry must carry `arguments`; run() rejects
     * entries that have only the `command` string.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * In this task these files only serve writeLlvmIrDiagnostics, which passes their
     * slash-normalized absolute paths as stubSourceFiles.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val additionalSourceFiles: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val additionalIncludeDirs: ConfigurableFileCollection

    /**
     * Wiped and recreated at the start of every run, because the link step links every .bc file it
     * finds here.
     */
    @get:OutputDirectory
    abstract val bitcodeDir: DirectoryProperty

    @get:OutputFile
    abstract val buildLogFile: RegularFileProperty

    @get:OutputFile
    abstract val moduleBcFile: RegularFileProperty

    @get:OutputFile
    abstract val moduleLlFile: RegularFileProperty

    @get:OutputFile
    abstract val irDiagnosticsJsonFile: RegularFileProperty

    @get:OutputFile
    abstract val irDiagnosticsCsvFile: RegularFileProperty

    @get:OutputFile
    abstract val bitcodeTransformValidationFile: RegularFileProperty

    @get:OutputFile
    abstract val bitcodeRewriteReportFile: RegularFileProperty

    /**
     * When set, receives a JSON index mapping each successfully compiled source to its .bc file
     * name, sorted by source path.
     */
    @get:OutputFile
    @get:Optional
    abstract val compiledBitcodeIndexFile: RegularFileProperty

    /**
     * Required when symbolVerificationEnabled is true; verifyUndefinedSymbolsInFinalModule throws
     * if either this or knownSymbolsFile is unset.
     */
    @get:OutputFile
    @get:Optional
    abstract val missingSymbolsFile: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val knownSymbolsFile: RegularFileProperty

    /**
     * When present and a regular file, its text is the original-source baseline for the rewrite
     * report; otherwise the linked module text from before post-link transforms is used.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val originalIrModuleLlFile: RegularFileProperty

    /**
     * When set, the final module.ll must satisfy the harness contract read from this JSON file;
     * when unset, that check is skipped.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val generatedHarnessContractFile: RegularFileProperty

    @get:Input
    abstract val llvmLinkBinary: Property<String>

    @get:Input
    abstract val llvmDisBinary: Property<String>

    /**
     * When false, a run with some failed compiles still links whatever compiled, provided at least
     * one unit succeeded.
     */
    @get:Input
    abstract val failOnCompileErrors: Property<Boolean>

    /**
     * Feeds the onlyIf predicate in init; when false Gradle skips the task entirely.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Gates all transform work: pre-link rewrites, the addFunctionImplementation check, post-link
     * transforms, and whether diagnostics see the real transform config or an empty one.
     */
    @get:Input
    abstract val slimBitcodeEnabled: Property<Boolean>

    /**
     * Passed unchanged as materializeDeclarations to the post-link transformer.
     */
    @get:Input
    abstract val materializeTransformDeclarations: Property<Boolean>

    /**
     * Inline transform config, used only when bitcodeTransformsFile is unset; a blank value means
     * an empty BitcodeTransformsConfig.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeTransformsFile: RegularFileProperty

    @get:Input
    abstract val llvmAsBinary: Property<String>

    @get:Input
    abstract val llvmOptBinary: Property<String>

    @get:Input
    abstract val symbolVerificationEnabled: Property<Boolean>

    /**
     * Optional severity threshold forwarded unchanged to the symbol verifier; null when not
     * configured.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Optional inputs forwarded to the symbol verifier; this task only passes them along.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val symbolVerificationPrefilteredBcDir: DirectoryProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val symbolVerificationPrefilteredCompileCommandsFile: RegularFileProperty

    /**
     * Applies only when post-link transforms actually changed the module, because runPostSlimOpt
     * is called from inside runKotlinBitcodeTransforms after a change.
     */
    @get:Input
    abstract val postSlimOptEnabled: Property<Boolean>

    /**
     * Defaults use tool names carrying the "-18" suffix; they are looked up on PATH by
     * resolveExecutable unless configured as absolute paths. The default transform JSON has no
     * rules, so no rewrites happen unless configured.
     */
    init {
        llvmLinkBinary.convention("llvm-link-18")
        llvmDisBinary.convention("llvm-dis-18")
        llvmAsBinary.convention("llvm-as-18")
        llvmOptBinary.convention("opt-18")
        nmBinary.convention("llvm-nm-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        postSlimOptEnabled.convention(true)
        failOnCompileErrors.convention(true)
        codePresent.convention(true)
        slimBitcodeEnabled.convention(true)
        materializeTransformDeclarations.convention(true)
        symbolVerificationEnabled.convention(false)
        bitcodeTransformsJson.convention("""{"inheritParent":true,"rules":[]}""")
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * Entry point. Steps run in a fixed order because later steps read files the earlier ones
     * write: compile, pre-link rewrite, link, disassemble, check, post-link transform, verify,
     * diagnose. Any failed precondition throws GradleException and stops the rest.
     */
    @TaskAction
    fun run() {
        // Fixed log prefix; it is not read from the task's registered name.
        val taskName = "stigBuildLlvmModuleFromLlvmCompileCommands"
        LlvmToolChecker.verifyAllOnce(execOperations)
        logger.lifecycle("$taskName: start")
        logImplementationSourceFingerprint()
        // Start time in nanoseconds, used only for the closing "done" log line.
        val startedAt = System.nanoTime()
        val mapper = jacksonObjectMapper()
        val compileCommandsIn = compileCommandsFile.get().asFile
        val bcDir = bitcodeDir.get().asFile
        val logFile = buildLogFile.get().asFile
        val moduleBc = moduleBcFile.get().asFile
        val moduleLl = moduleLlFile.get().asFile
        logger.stigLogInputPaths(
            taskName,
            linkedMapOf(
                "compileCommandsFile" to compileCommandsIn,
                "originalIrModuleLlFile" to originalIrModuleLlFile.orNull?.asFile,
                "generatedHarnessContractFile" to generatedHarnessContractFile.orNull?.asFile,
            ),
        )
        logger.stigLogOptionValues(
            taskName,
            linkedMapOf(
                "llvmLinkBinary" to llvmLinkBinary.get(),
                "llvmDisBinary" to llvmDisBinary.get(),
                "failOnCompileErrors" to failOnCompileErrors.get(),
                "slimBitcodeEnabled" to slimBitcodeEnabled.get(),
                "symbolVerificationEnabled" to symbolVerificationEnabled.get(),
            ),
        )
        logger.stigLogOutputPaths(
            taskName,
            linkedMapOf(
                "bitcodeDir" to bcDir,
                "buildLogFile" to logFile,
                "moduleBcFile" to moduleBc,
                "moduleLlFile" to moduleLl,
                "irDiagnosticsJsonFile" to irDiagnosticsJsonFile.get().asFile,
                "irDiagnosticsCsvFile" to irDiagnosticsCsvFile.get().asFile,
                "bitcodeTransformValidationFile" to bitcodeTransformValidationFile.get().asFile,
                "bitcodeRewriteReportFile" to bitcodeRewriteReportFile.get().asFile,
                "missingSymbolsFile" to missingSymbolsFile.orNull?.asFile,
                "knownSymbolsFile" to knownSymbolsFile.orNull?.asFile,
            ),
        )

        // Entries that resolve to the same absolute source collapse to the first one, so each
        // source is compiled at most once; the difference in sizes is what gets logged as
        // collapsed duplicates.
        val rawEntries = readCompileCommands(mapper, compileCommandsIn)
        val entries = collapseDuplicateSourceEntries(rawEntries, taskName)
        val duplicateSourceEntries = rawEntries.size - entries.size
        val bitcodeTransforms = readBitcodeTransforms(mapper)
        // Checked after the collapse, which never drops entries without a file, so this fires only
        // for an empty JSON array.
        if (entries.isEmpty()) throw GradleException("compile_commands file is empty: ${compileCommandsIn.absolutePath}")
        if (duplicateSourceEntries > 0) {
            logger.lifecycle(
                "$taskName: collapsed {} duplicate compile-command source entr{} before LLVM bitcode build",
                duplicateSourceEntries,
                if (duplicateSourceEntries == 1) "y" else "ies",
            )
        }

        logger.stigLogValidationResult(
            taskName,
            "input validation",
            true,
            2,
            "compileCommandEntries=${entries.size} rawCompileCommandEntries=${rawEntries.size}",
        )

        // Old .bc files would otherwise be picked up by the directory listing at link time, since
        // output names are hashes that change whenever an entry's index, directory or arguments
        // change.
        if (bcDir.exists()) {
            bcDir.deleteRecursively()
            logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: cleaned bitcode directory {}", bcDir.absolutePath)
        }
        bcDir.mkdirs()
        logFile.parentFile.mkdirs()

        // ok and fail count units, and policyCheckedLaunches counts commands that passed the flag
        // policy and were launched. A policy violation throws instead of counting as a failure.
        var ok = 0
        var fail = 0
        var policyCheckedLaunches = 0
        val compiledBitcodeFiles = mutableListOf<CompiledBitcodeFile>()

        PrintWriter(logFile, Charsets.UTF_8).use { log ->
            entries.forEachIndexed { entryIndex, entry ->
                val args = entry.arguments ?: run {
                    val f = entry.file ?: "<unknown>"
                    throw GradleException(
                        "$taskName: entry for $f missing `arguments` (legacy `command`-only form). " +
                            "Re-run stigBuildExtractCompileCommands.",
                    )
                }
                if (args.isEmpty()) {
                    fail++
                    log.println("[FAIL] empty command for ${entry.file}")
                    return@forEachIndexed
                }

                // A blank directory becomes "", which later means "use the Gradle process working
                // directory" for both path resolution and exec.
                val dir = entry.directory?.takeIf { it.isNotBlank() } ?: ""
                val srcRaw = entry.file?.trim().orEmpty()
                if (srcRaw.isBlank()) {
                    fail++
                    log.println("[FAIL] missing file path for command: ${shellJoin(args)}")
                    return@forEachIndexed
                }

                // A relative file path is resolved against the entry's directory, or "." when that
                // is blank. For example directory "/w" and file "src/a.c" give "/w/src/a.c".
                val srcAbs = if (File(srcRaw).isAbsolute) srcRaw else File(dir.ifBlank { "." }, srcRaw).absolutePath
                // SHA-1 of entry index, directory, absolute source and NUL-joined arguments, cut
                // to 12 hex characters. Including the index gives two entries with identical
                // commands distinct .bc names, and the same input always yields the same names.
                val hash = sha1Hex("$entryIndex::$dir::$srcAbs::${args.joinToString("\u0000")}").take(12)
                val outBc = File(bcDir, "$hash.bc").absolutePath

                // Rewrites the entry's arguments into a bitcode-producing command that writes to
                // outBc; see ensureOutput.
                val cmd = ensureOutput(args, outBc)
                // The policy is checked on the rewritten command (with command cleared), so what
                // is validated is exactly what will be executed, not the original compile line.
                val launchPolicy = verifyCompileFlagsMatchPolicy(
                    listOf(entry.copy(arguments = cmd, command = null)),
                )
                if (launchPolicy.violations.isNotEmpty()) {
                    throw GradleException(
                        "$taskName compiler-launch precondition failed: " +
                            "consumed command diverges from StigLlvmToolchain policy: " +
                            launchPolicy.violations.single(),
                    )
                }
                policyCheckedLaunches++
                val result = execAndCapture(cmd, dir.ifBlank { null })
                val outBcFile = File(outBc)

                // A zero exit code is not enough: the .bc must also exist and be non-empty,
                // otherwise the unit counts as failed. Each failure writes the source, the full
                // command and the tool output to the build log.
                if (result.exitCode != 0) {
                    fail++
                    log.println("[FAIL] $srcAbs")
                    log.println("CMD: ${shellJoin(cmd)}")
                    log.println(result.output.trim())
                    log.println()
                } else if (!outBcFile.exists() || outBcFile.length() == 0L) {
                    fail++
                    log.println("[FAIL] $srcAbs (postcondition: bitcode file missing or empty at $outBc)")
                    log.println("CMD: ${shellJoin(cmd)}")
                    log.println(result.output.trim())
                    log.println()
                } else {
                    // Only units recorded here reach the bitcode index and the pre-link rewrites.
                    ok++
                    compiledBitcodeFiles.add(
                        CompiledBitcodeFile(
                            sourceFile = srcAbs,
                            bitcodeFile = outBcFile,
                            target = entry.target,
                            selectedTarget = entry.selectedTarget,
                            actionKey = entry.actionKey,
                        ),
                    )
                }
            }
        }

        // The index is written before the success checks below, so it exists even when the task
        // then fails on compile errors. It stores only the .bc file name, not its path.
        val indexFile = compiledBitcodeIndexFile.orNull?.asFile
        if (indexFile != null) {
            indexFile.parentFile.mkdirs()
            val indexMapper = mapper.writerWithDefaultPrettyPrinter()
            indexMapper.writeValue(
                indexFile,
                CompiledBitcodeIndexFile(
                    entries = compiledBitcodeFiles
                        .map {
                            CompiledBitcodeIndexEntry(
                                file = it.sourceFile,
                                bitcodeFile = it.bitcodeFile.name,
                                target = it.target,
                                selectedTarget = it.selectedTarget,
                                actionKey = it.actionKey,
                            )
                        }
                        .sortedBy { it.file },
                ),
            )
        }

        logger.lifecycle(
            "$taskName: compiler-launch flag-policy precondition passed " +
                "({} consumed commands)",
            policyCheckedLaunches,
        )
        logger.lifecycle("LLVM bitcode build summary: ok={}, fail={}", ok, fail)
        // Zero successful units always fails; partial failure fails only when failOnCompileErrors
        // is true.
        if (ok == 0) throw GradleException("No LLVM bitcode produced; see ${buildLogFile.get().asFile.absolutePath}")
        if (fail > 0 && failOnCompileErrors.get()) {
            throw GradleException("LLVM bitcode build had failures ($fail); see ${buildLogFile.get().asFile.absolutePath}")
        }

        // Pre-link transforms — applied per-TU before linking
        if (slimBitcodeEnabled.get()) {
            // Rewrites each compiled .bc in place, so the file names recorded in the index stay
            // valid and the link below picks up the rewritten files.
            runPreLinkBitcodeTransforms(compiledBitcodeFiles, bitcodeTransforms, taskName)
        }

        // Link inputs come from the directory listing, not from compiledBitcodeFiles. Sorting by
        // the hash file name gives a stable link order for the same inputs; only the .bc extension
        // is taken, so stray .prelink.ll files are never linked.
        val bcFiles = bcDir.listFiles { file -> file.isFile && file.extension == "bc" }
            ?.sortedBy { it.name }
            .orEmpty()
        if (bcFiles.isEmpty()) throw GradleException("No .bc files found in ${bcDir.absolutePath}")

        logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: linking {} .bc file(s) from {}", bcFiles.size, bcDir.absolutePath)

        // Both tools are resolved before anything is launched, so a missing binary fails before
        // the link starts.
        val link = resolveExecutable(llvmLinkBinary.get())
        val dis = resolveExecutable(llvmDisBinary.get())
        moduleBc.parentFile.mkdirs()

        val linkCmd = buildList {
            add(link)
            addAll(bcFiles.map { it.absolutePath })
            add("-o")
            add(moduleBc.absolutePath)
        }
        val linkResult = execAndCapture(linkCmd, null)
        // Like the compile step, success requires exit code 0 and a non-empty output file.
        if (linkResult.exitCode != 0 || !moduleBc.exists() || moduleBc.length() == 0L) {
            throw GradleException("llvm-link failed: ${linkResult.output.trim()}")
        }

        moduleLl.parentFile.mkdirs()
        val disCmd = listOf(dis, moduleBc.absolutePath, "-o", moduleLl.absolutePath)
        val disResult = execAndCapture(disCmd, null)
        if (disResult.exitCode != 0 || !moduleLl.exists() || moduleLl.length() == 0L) {
            throw GradleException("llvm-dis failed: ${disResult.output.trim()}")
        }
        // Debug info must be present in the linked module before any transform runs; the SIMD
        // check only warns.
        validateDebugInfoCoverage(moduleLl, taskName)
        reportSimdVectorStores(moduleLl, taskName)
        if (slimBitcodeEnabled.get()) {
            // Runs on the linked but untransformed module, so every addFunctionImplementation rule
            // must already be defined by the compiled sources.
            verifyAddedFunctionImplementationRules(moduleLl, bitcodeTransforms, taskName)
        }
        // Snapshot of the linked module before post-link transforms; diagnostics compare it with
        // the final text.
        val preTransformModuleText = moduleLl.readText()

        // Kotlin bitcode transforms — operates on .ll text
        if (slimBitcodeEnabled.get()) {
            // May overwrite moduleLl and moduleBc with transformed (and possibly opt-cleaned)
            // versions; every check below sees the final module.
            runKotlinBitcodeTransforms(moduleLl, moduleBc, bitcodeTransforms, taskName)
        }

        // The verifier runs after all transforms, so malformed IR produced by a rewrite is caught
        // here rather than by later consumers.
        verifyFinalBitcode(moduleBc, taskName)
        verifyGeneratedHarnessContract(moduleLl, taskName)

        // Symbol verification runs on the transformed module
        verifyUndefinedSymbolsInFinalModule(moduleLl, moduleBc, taskName)

        writeLlvmIrDiagnostics(
            moduleLl = moduleLl,
            preTransformModuleText = preTransformModuleText,
            compileCommandEntries = entries,
            transformConfig = bitcodeTransforms,
            taskName = taskName,
        )

        logger.stigLogValidationResult(
            taskName,
            "output generation",
            true,
            4,
            "compiledUnitsOk=$ok compiledUnitsFailed=$fail linkedBcFiles=${bcFiles.size}",
        )
        logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: created {}", buildLogFile.get().asFile.absolutePath)
        logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: created {}", moduleBc.absolutePath)
        logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: created {}", moduleLl.absolutePath)
        logger.lifecycle("LLVM module size: module.bc={} ({} bytes), module.ll={} ({} bytes)",
            formatBytes(moduleBc.length()), moduleBc.length(),
            formatBytes(moduleLl.length()), moduleLl.length(),
        )
        // Nanoseconds to whole milliseconds, logged as seconds: 12_345 ms prints as 12.345 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Runs "opt -passes=verify -disable-output" on the final .bc and throws with at most the first
     * 4000 characters of tool output when it exits non-zero.
     */
    private fun verifyFinalBitcode(moduleBc: File, taskName: String) {
        val optBin = resolveExecutable(llvmOptBinary.get())
        val result = execAndCapture(
            listOf(optBin, "-passes=verify", "-disable-output", moduleBc.absolutePath),
            null,
        )
        if (result.exitCode != 0) {
            throw GradleException(
                "$taskName: final LLVM verifier failed for ${moduleBc.absolutePath} " +
                    "(rc=${result.exitCode}): ${result.output.trim().take(4000)}",
            )
        }
        logger.lifecycle(
            "$taskName: final LLVM verifier ok — opt -passes=verify accepted {}",
            moduleBc.name,
        )
    }

    /**
     * No-op without a contract file. The verifier gets a demangling callback backed by
     * demangleLlvmSymbols, and every violation is listed one per line in the thrown message.
     */
    private fun verifyGeneratedHarnessContract(moduleLl: File, taskName: String) {
        val contractFile = generatedHarnessContractFile.orNull?.asFile ?: return
        val mapper = jacksonObjectMapper()
        val contract = mapper.readValue<SourceAnalysisHarnessContract>(contractFile)
        val result = GeneratedHarnessLlvmContractVerifier { symbols: Collection<String> ->
            demangleLlvmSymbols(symbols.toList())
        }.verify(moduleLl.readText(), contract)
        if (result.violations.isNotEmpty()) {
            throw GradleException(
                "$taskName: generated-harness final-module postcondition failed:\n" +
                    result.violations.joinToString("\n") { violation -> "  - $violation" },
            )
        }
        logger.lifecycle(
            "$taskName: generated-harness final-module postcondition passed " +
                "— entry={} markers={} definitions={} calls={}",
            result.entrySymbol,
            result.expectedMarkerCount,
            result.definedMarkerCount,
            result.calledMarkerCount,
        )
    }

    /**
     * Does nothing unless symbolVerificationEnabled is true. In that case both output files are
     * mandatory, and the helper runs in CHECK_ALL_UNDEFINED_SYMBOLS mode on the final module with
     * no expected-symbols JSON.
     */
    private fun verifyUndefinedSymbolsInFinalModule(
        moduleLl: File,
        moduleBc: File,
        taskName: String,
    ) {
        if (!symbolVerificationEnabled.get()) return
        val missingSymbolsOut = missingSymbolsFile.orNull?.asFile
            ?: throw GradleException("$taskName: missingSymbolsFile must be configured when symbolVerificationEnabled=true")
        val knownSymbolsOut = knownSymbolsFile.orNull?.asFile
            ?: throw GradleException("$taskName: knownSymbolsFile must be configured when symbolVerificationEnabled=true")
        verifyRequiredSymbolsPresent(
            SymbolVerifierInputs(
                mode = SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS,
                finalModuleLl = moduleLl,
                finalModuleBc = moduleBc,
                expectedSymbolsJson = null,
                prefilteredBcDir = symbolVerificationPrefilteredBcDir.orNull?.asFile,
                prefilteredCompileCommandsFile = symbolVerificationPrefilteredCompileCommandsFile.orNull?.asFile,
                missingSymbolsOut = missingSymbolsOut,
                knownSymbolsOut = knownSymbolsOut,
                nmBinary = nmBinary.get(),
                cxxfiltBinary = cxxfiltBinary.get(),
                failAt = failAt.orNull,
            ),
            execOperations,
            logger,
            taskName,
        )
    }

    /**
     * Writes four reports: IR diagnostics as JSON and CSV, the rewrite report, and the
     * transform-validation report when one exists. It throws when transform validation found
     * violations, after the validation file has been written so it can be inspected.
     */
    private fun writeLlvmIrDiagnostics(
        moduleLl: File,
        preTransformModuleText: String,
        compileCommandEntries: List<CompileCommandEntry>,
        transformConfig: BitcodeTransformsConfig,
        taskName: String,
    ) {
        val moduleText = moduleLl.readText()
        // Symbols are gathered from both the final and the pre-transform text, so functions and
        // globals that a transform removed still get demangled names in the rewrite report.
        // distinct() keeps the demangler batch free of repeats.
        val definedSymbols = sequenceOf(moduleText, preTransformModuleText)
            .flatMap { text ->
                collectDefinedFunctionSymbols(text).asSequence() + collectDefinedGlobalSymbols(text).asSequence()
            }
            .distinct()
            .toList()
        val demangledSymbols = demangleLlvmSymbols(definedSymbols)
        // Forward-slash absolute paths of the collapsed compile entries; entries without a file
        // are dropped by mapNotNull.
        val selectedSourceFiles = compileCommandEntries
            .mapNotNull { absoluteFilePath(it) }
            .toSet()
        val stubSourceFiles = additionalSourceFiles.files
            .map { it.absolutePath.replace('\\', '/') }
            .toSet()
        // With slimming off no transforms ran, so an empty config keeps the diagnostics from
        // judging the module against rules that were never applied.
        val diagnosticsTransforms = if (slimBitcodeEnabled.get()) {
            transformConfig
        } else {
            BitcodeTransformsConfig()
        }
        val report = LlvmIrDiagnostics.analyze(
            moduleText = moduleText,
            moduleFile = moduleLl.absolutePath,
            demangledSymbols = demangledSymbols,
            selectedSourceFiles = selectedSourceFiles,
            stubSourceFiles = stubSourceFiles,
            transformConfig = diagnosticsTransforms,
        )

        val jsonFile = irDiagnosticsJsonFile.get().asFile
        jsonFile.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(jsonFile, report)

        val csvFile = irDiagnosticsCsvFile.get().asFile
        csvFile.writeText(LlvmIrDiagnostics.toCsv(report), Charsets.UTF_8)

        val origIrFile = originalIrModuleLlFile.orNull?.asFile
        val originalSourceText = if (origIrFile != null && origIrFile.isFile) origIrFile.readText() else preTransformModuleText
        val rewriteDiagnosticsReport = LlvmIrDiagnostics.analyzeRewrites(
            moduleText = moduleText,
            originalSourceText = originalSourceText,
            preTransformModuleText = preTransformModuleText,
            demangledSymbols = demangledSymbols,
            selectedSourceFiles = selectedSourceFiles,
            stubSourceFiles = stubSourceFiles,
            transformConfig = diagnosticsTransforms,
        )
        val rewriteReportFile = bitcodeRewriteReportFile.get().asFile
        rewriteReportFile.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(rewriteReportFile, rewriteDiagnosticsReport)

        val validationReport = report.transformValidation
        if (validationReport != null) {
            val validationFile = bitcodeTransformValidationFile.get().asFile
            validationFile.parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(validationFile, validationReport)
            if (validationReport.violations.isNotEmpty()) {
                // At most 20 violations go into the message; with 25 violations, 20 are listed
                // followed by "... 5 more".
                val sample = validationReport.violations.take(20)
                    .joinToString("\n") { violation ->
                        "  ${violation.kind} ${violation.symbol} -> ${violation.demangledName}: " +
                            "expected=${violation.expectedShape}, actual=${violation.actualShape}, " +
                            "instructions=${violation.instructionLines}"
                    }
                val suffix = if (validationReport.violations.size > 20) {
                    "\n  ... ${validationReport.violations.size - 20} more"
                } else {
                    ""
                }
                throw GradleException(
                    "$taskName: bitcode transform validation failed — " +
                        "${validationReport.violations.size} function body/bodies did not match configured transform shape.\n" +
                        "$sample$suffix\nReport: ${validationFile.absolutePath}",
                )
            }
        }

        logger.lifecycle(
            "$taskName: LLVM IR diagnostics — functions={} instructions={} selected={} dependency={} unknown={} report={}",
            report.summary.functionCount,
            report.summary.instructionLines,
            report.summary.selectedCompilationUnitInstructionLines,
            report.summary.dependencyInstructionLines,
            report.summary.unknownInstructionLines,
            jsonFile.absolutePath,
        )
        logger.lifecycle(
            "$taskName: bitcode rewrite report — entries={} report={}",
            rewriteDiagnosticsReport.entries.size,
            rewriteReportFile.absolutePath,
        )
    }

    /**
     * Same resolution as in run(), but it returns null for a missing or blank file and always uses
     * forward slashes, so paths compare equally on Windows and elsewhere.
     */
    private fun absoluteFilePath(entry: CompileCommandEntry): String? {
        val srcRaw = entry.file?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val srcAbs = if (File(srcRaw).isAbsolute) {
            srcRaw
        } else {
            File((entry.directory ?: "").ifBlank { "." }, srcRaw).absolutePath
        }
        return srcAbs.replace('\\', '/')
    }

    /**
     * Keeps the first entry per absolute source, in first-seen order, and appends entries with no
     * usable file at the end in their input order. Those keep their place as failures in run(),
     * which logs them as missing a file path.
     */
    private fun collapseDuplicateSourceEntries(
        entries: List<CompileCommandEntry>,
        taskName: String,
    ): List<CompileCommandEntry> {
        val bySource = linkedMapOf<String, CompileCommandEntry>()
        val withoutFile = mutableListOf<CompileCommandEntry>()
        for (entry in entries) {
            val source = absoluteFilePath(entry)
            if (source == null) {
                withoutFile.add(entry)
                continue
            }
            bySource.putIfAbsent(source, entry)
        }

        // Internal consistency guard: the result can only shrink relative to the input.
        if (bySource.size + withoutFile.size > entries.size) {
            throw GradleException(
                "$taskName internal error: duplicate collapse increased compile-command entries",
            )
        }
        return bySource.values.toList() + withoutFile
    }

    /**
     * Passes only when the module has a line starting with "!llvm.dbg.cu" and at least one line
     * containing "!dbg ". A module with the anchor but zero references still fails.
     */
    private fun validateDebugInfoCoverage(moduleLl: File, taskName: String) {
        var sawCuAnchor = false
        var dbgRefCount = 0
        moduleLl.useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                if (!sawCuAnchor && trimmed.startsWith("!llvm.dbg.cu")) {
                    sawCuAnchor = true
                }
                if ("!dbg " in trimmed) {
                    dbgRefCount++
                }
            }
        }

        if (!sawCuAnchor || dbgRefCount == 0) {
            throw GradleException(
                "$taskName: postcondition failed — module.ll missing debug info " +
                    "(sawCuAnchor=$sawCuAnchor, dbgRefCount=$dbgRefCount). " +
                    "Likely cause: the per-TU compile dropped `-g`. " +
                    "Check StigAnalyzeP3GenerateCompileCommandsTask.extraFlags (must contain " +
                    "`-g`, NOT `-g0` or `-gline-tables-only`) and any DSL override of that " +
                    "property. Without debug info the analyzer will leave user-code nodes' " +
                    "sourceFile / line empty and diagram labelling will degrade silently.",
            )
        }
        logger.lifecycle(
            "$taskName: debug-info coverage ok — !llvm.dbg.cu anchor present, {} !dbg references in module.ll",
            dbgRefCount,
        )
    }

    /**
     * Logs a warning with up to 10 sample stores when collectSimdVectorStores finds any; it never
     * fails the task.
     */
    private fun reportSimdVectorStores(moduleLl: File, taskName: String) {
        val simdStores = collectSimdVectorStores(moduleLl.readText())
        if (simdStores.isEmpty()) {
            logger.lifecycle("$taskName: SIMD vector-store canary ok — 0 SIMD vector stores in module.ll")
            return
        }
        val sample = simdStores.take(10).joinToString("\n") { store ->
            "  line ${store.lineNumber}, function ${store.functionName ?: "<module>"}: ${store.instruction}"
        }
        logger.warn(
            "$taskName: SIMD vector-store canary warning — found ${simdStores.size} " +
                "SIMD vector store(s) in ${moduleLl.absolutePath} despite " +
                "`-fno-vectorize -fno-slp-vectorize`. Remaining stores may be explicit " +
                "vector-typed IR/source or non-vectorizer lowering; PhASAR field-sensitive " +
                "analyses cannot decompose SIMD writes, so inspect whether these functions " +
                "are on a relevant taint path. First ${minOf(simdStores.size, 10)} sample(s):\n$sample",
        )
    }

    /**
     * An explicit existence check gives a clearer message than the one Jackson would raise for a
     * missing file.
     */
    private fun readCompileCommands(mapper: ObjectMapper, file: File): List<CompileCommandEntry> {
        if (!file.exists()) throw GradleException("compile_commands file not found: ${file.absolutePath}")
        return mapper.readValue(file, object : TypeReference<List<CompileCommandEntry>>() {})
    }

    /**
     * The file, when configured, takes precedence over the inline JSON property; either one
     * trimmed to blank yields an empty default config.
     */
    private fun readBitcodeTransforms(mapper: ObjectMapper): BitcodeTransformsConfig {
        val raw = bitcodeTransformsFile.orNull?.asFile?.readText()?.trim()
            ?: bitcodeTransformsJson.get().trim()
        if (raw.isBlank()) return BitcodeTransformsConfig()
        return mapper.readValue(raw, BitcodeTransformsConfig::class.java)
    }

    /**
     * Runs only when at least one rewriteFunctionWithImplementation rule exists. Each compiled .bc
     * is disassembled to "<hash>.prelink.ll", rewritten as text, and reassembled over the same
     * .bc; units the transformer leaves unchanged keep their original .bc. Afterwards, every such
     * rule must have matched in at least one unit, or the task fails.
     */
    private fun runPreLinkBitcodeTransforms(
        compiledFiles: List<CompiledBitcodeFile>,
        config: BitcodeTransformsConfig,
        taskName: String,
    ) {
        if (config.rules.none { it.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION }) return
        val replaceRules = config.rules.filter { it.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION }
        val functionTransformer = BitcodeModuleTransformer(::demangleLlvmSymbols)
        val dis = resolveExecutable(llvmDisBinary.get())
        val asBin = resolveExecutable(llvmAsBinary.get())
        val details = mutableListOf<String>()
        val matchedRules = mutableSetOf<BitcodeTransformRule>()

        for (compiled in compiledFiles) {
            // The temporary .ll sits beside its .bc in bitcodeDir; the .bc-only listing at link
            // time ignores it.
            val llFile = File(compiled.bitcodeFile.parentFile, "${compiled.bitcodeFile.nameWithoutExtension}.prelink.ll")
            val disResult = execAndCapture(listOf(dis, compiled.bitcodeFile.absolutePath, "-o", llFile.absolutePath), null)
            if (disResult.exitCode != 0 || !llFile.isFile || llFile.length() == 0L) {
                throw GradleException("$taskName: bitcode transform pre-link llvm-dis failed for ${compiled.sourceFile}: ${disResult.output.trim()}")
            }

            // The source path lets the transformer restrict rules to their originalCompileUnit.
            val result = functionTransformer.transformPreLink(llFile.readText(), compiled.sourceFile, config)
            if (!result.changed) {
                llFile.delete()
                continue
            }
            llFile.writeText(result.text)

            // llvm-as writes over the original .bc only after the text rewrite produced a change.
            val asResult = execAndCapture(listOf(asBin, llFile.absolutePath, "-o", compiled.bitcodeFile.absolutePath), null)
            if (asResult.exitCode != 0 || !compiled.bitcodeFile.isFile || compiled.bitcodeFile.length() == 0L) {
                throw GradleException("$taskName: bitcode transform pre-link llvm-as failed for ${compiled.sourceFile}: ${asResult.output.trim()}")
            }
            details += result.details.map { "${compiled.sourceFile}: $it" }
            matchedRules += result.matchedRules
            llFile.delete()
        }

        // Rules are compared by equality against the union of matched rules across all units, so a
        // rule that matched in any single unit counts as satisfied.
        val unmatchedReplaceRules = replaceRules.filter { it !in matchedRules }
        if (unmatchedReplaceRules.isNotEmpty()) {
            val sample = unmatchedReplaceRules.joinToString("\n") { rule ->
                "  ${displayRule(rule)} symbol=${rule.symbol} originalCompileUnit=${rule.originalCompileUnit ?: "<missing>"} replacementSource=${rule.replacementSource ?: "<missing>"}"
            }
            throw GradleException(
                "$taskName: bitcode transform pre-link failed — ${unmatchedReplaceRules.size} rewriteFunctionWithImplementation rule(s) did not match any compiled function definition. " +
                    "This is a CRITICAL configuration error: replacement rules must not silently degrade into appended stubs. " +
                    "Unmatched rule(s):\n$sample",
            )
        }

        // The pre-link log is written only when something changed; its file sits next to
        // module.ll.
        if (details.isNotEmpty()) {
            logger.lifecycle("$taskName: bitcode transform pre-link — {} function definition(s) demoted", details.size)
            writeBitcodeTransformLog(File(moduleLlFile.get().asFile.parentFile, "bitcode_transform_prelink.json"), details)
        }
    }

    /**
     * Each addFunctionImplementation rule's symbol pattern must match at least one function
     * defined in the linked module, compared on demangled names, or on the raw LLVM name when
     * demangling returned nothing.
     */
    private fun verifyAddedFunctionImplementationRules(
        moduleLl: File,
        config: BitcodeTransformsConfig,
        taskName: String,
    ) {
        val appendRules = config.rules.filter { it.kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION }
        if (appendRules.isEmpty()) return
        val defined = collectDefinedFunctionSymbols(moduleLl.readText())
        val demangled = demangleLlvmSymbols(defined)
        val definedQualified = defined.map { demangled[it] ?: it }
        val missing = appendRules.filter { rule ->
            definedQualified.none { symbol -> matchesSymbol(symbol, rule.symbol) }
        }
        if (missing.isEmpty()) {
            logger.lifecycle(
                "$taskName: addFunctionImplementation verification ok — {} qualified function name(s) resolved",
                appendRules.size,
            )
            return
        }
        val sample = missing.joinToString("\n") { rule ->
            "  ${displayRule(rule)} symbol=${rule.symbol} source=${rule.sourceFile ?: "<missing>"}"
        }
        throw GradleException(
            "$taskName: addFunctionImplementation verification failed — ${missing.size} qualified function name(s) are not defined in linked bitcode. " +
                "This is a CRITICAL configuration error: addFunctionImplementation sources must provide the symbols they declare. " +
                "Missing rule(s):\n$sample",
        )
    }

    /**
     * Applies the post-link transforms to the whole module.ll text. On a change it assembles the
     * result into temporary files and copies them over module.ll and module.bc only after llvm-as
     * succeeds, then optionally runs opt cleanup and logs function sizes.
     */
    private fun runKotlinBitcodeTransforms(
        moduleLl: File,
        moduleBc: File,
        config: BitcodeTransformsConfig,
        taskName: String,
    ) {
        logger.lifecycle("$taskName: transform — running Kotlin bitcode transforms on {}", moduleLl.name)

        val transformer = BitcodeModuleTransformer(::demangleLlvmSymbols)
        val llText = moduleLl.readText()
        val result = transformer.transformPostLink(
            llText = llText,
            config = config,
            materializeDeclarations = materializeTransformDeclarations.get(),
        )

        if (!result.changed) {
            logger.lifecycle("$taskName: transform — no post-link bitcode transforms applied")
            // An empty log is still written so bitcode_transform_log.json exists after every run
            // that reaches this step.
            writeBitcodeTransformLog(File(moduleLl.parentFile, "bitcode_transform_log.json"), emptyList())
            return
        }

        // Write transformed IR to a temp .ll, then assemble to .bc
        val tempLl = File(moduleLl.parentFile, "module-transformed.ll")
        val tempBc = File(moduleBc.parentFile, "module-transformed.bc")
        tempLl.writeText(result.text)

        val asBin = resolveExecutable(llvmAsBinary.get())
        val asResult = execAndCapture(listOf(asBin, tempLl.absolutePath, "-o", tempBc.absolutePath), null)
        if (asResult.exitCode != 0 || !tempBc.isFile || tempBc.length() == 0L) {
            throw GradleException("$taskName: transform — llvm-as on transformed .ll failed: ${asResult.output.trim()}")
        }

        // Replace originals with transformed versions
        tempLl.copyTo(moduleLl, overwrite = true)
        tempBc.copyTo(moduleBc, overwrite = true)
        tempLl.delete()
        tempBc.delete()

        writeBitcodeTransformLog(File(moduleLl.parentFile, "bitcode_transform_log.json"), result.details)
        logger.lifecycle("$taskName: transform — applied {} post-link transform(s)", result.details.size)

        // Post-slim optimization: run LLVM opt over the transformed module
        if (postSlimOptEnabled.get()) {
            runPostSlimOpt(moduleLl, moduleBc, taskName)
        }

        // Diagnostic: report function count and line sizes after transforms
        reportFunctionSizeDiagnostic(moduleLl, result.details, taskName)
    }

    /**
     * Non-fatal cleanup pass: any failure in opt or llvm-as logs a warning, deletes the
     * temporaries and leaves the module as transformed. Only when both tools succeed are module.ll
     * and module.bc replaced.
     */
    private fun runPostSlimOpt(moduleLl: File, moduleBc: File, taskName: String) {
        val optBin = resolveExecutable(llvmOptBinary.get())
        val origSize = moduleLl.length()

        // Run LLVM opt passes to clean up dead code after slimming; failures are non-fatal
        val passes = "ipsccp,globaldce,deadargelim,instcombine,simplifycfg"
        val optLl = File(moduleLl.parentFile, "module-postslim-opt.ll")
        val optCmd = listOf(optBin, "-passes=$passes", moduleLl.absolutePath, "-S", "-o", optLl.absolutePath)
        val optResult = execAndCapture(optCmd, null)
        if (optResult.exitCode != 0 || !optLl.isFile || optLl.length() == 0L) {
            logger.warn("$taskName: post-slim opt failed (exit={}), proceeding without optimization", optResult.exitCode)
            if (optResult.output.isNotBlank()) {
                logger.warn(optResult.output.take(2000))
            }
            optLl.delete()
            return
        }

        // Assemble optimized .ll to .bc
        val asBin = resolveExecutable(llvmAsBinary.get())
        val optBc = File(moduleBc.parentFile, "module-postslim-opt.bc")
        val asResult = execAndCapture(listOf(asBin, optLl.absolutePath, "-o", optBc.absolutePath), null)
        if (asResult.exitCode != 0 || !optBc.isFile || optBc.length() == 0L) {
            logger.warn("$taskName: post-slim opt — llvm-as on optimized .ll failed, proceeding without optimization")
            optLl.delete()
            optBc.delete()
            return
        }

        optLl.copyTo(moduleLl, overwrite = true)
        optBc.copyTo(moduleBc, overwrite = true)
        optLl.delete()
        optBc.delete()

        val newSize = moduleLl.length()
        // The reduction is whole-percent integer math: 1000 bytes down to 600 gives 100 - 60 = 40;
        // down to 667 gives 100 - 66 = 34. An empty original reports 0.
        logger.lifecycle(
            "$taskName: post-slim opt — {} → {} ({}% reduction, passes: {})",
            formatBytes(origSize),
            formatBytes(newSize),
            if (origSize > 0) 100 - (newSize * 100 / origSize) else 0L,
            passes,
        )
    }

    /**
     * Parsed function extent: startLine is 1-based and lineCount includes the define line and the
     * closing brace line.
     */
    private data class FuncInfo(val name: String, val demangled: String, val startLine: Int, val lineCount: Int)

    /**
     * One row of the size report. status is "kept", "nop" or "materialized"; mangledName has the
     * leading @ and any surrounding quotes removed.
     */
    private data class DiagEntry(
        val demangled: String,
        val mangledName: String,
        val lineCount: Int,
        val status: String,
        val abiVariant: String?,
        val referenceStatus: String,
    )

    /**
     * Measures every defined function's size in IR lines, classifies it from the transform
     * details, warns about kept functions over 200 lines, and writes function_size_report.json
     * next to module.ll.
     */
    private fun reportFunctionSizeDiagnostic(moduleLl: File, transformDetails: List<String>, taskName: String) {
        val warnThresholdLines = 200

        val text = moduleLl.readText()
        val lines = text.lines()

        // Parse all functions with line counts
        val functions = mutableListOf<FuncInfo>()
        var i = 0
        /**
         * Same pattern as DEFINE_SYMBOL_RE; ${'$'} yields a literal "$" inside the raw string.
         */
        val defineRe = Regex("""^define\s+.*?(?<name>@[A-Za-z0-9_.\"\${'$'}]+)\s*\(""")
        while (i < lines.size) {
            val m = defineRe.find(lines[i])
            if (m != null) {
                val name = m.groups["name"]!!.value
                val startLine = i
                // Brace counting starts only at the first line that contains "{", so multi-line
                // headers are skipped. For "define i32 @f() {", then "  ret i32 0", then "}",
                // depth goes 1, 1, 0, giving lineCount 3. If depth never returns to zero, endIndex
                // stays on the define line and the function counts as 1 line.
                var depth = 0
                var started = false
                var endIndex = i
                var j = i
                while (j < lines.size) {
                    val opens = lines[j].count { it == '{' }
                    val closes = lines[j].count { it == '}' }
                    if (opens > 0) started = true
                    if (started) {
                        depth += opens - closes
                        if (depth <= 0) {
                            endIndex = j
                            break
                        }
                    }
                    j++
                }
                val bodyLines = endIndex - startLine + 1
                functions.add(FuncInfo(name, "", startLine + 1, bodyLines))
                // Scanning resumes after the closing line, so nothing inside a body is tested
                // against the define pattern.
                i = endIndex + 1
            } else {
                i++
            }
        }

        if (functions.isEmpty()) return

        // Batch demangle
        val demangledMap = demangleLlvmSymbols(functions.map { it.name })
        val resolved = functions.map { it.copy(demangled = demangledMap[it.name] ?: it.name) }
        val functionAbis = LlvmFunctionDisplayInfoAnalyzer.analyze(
            moduleLlText = text,
            mangledNames = functions.map { it.name },
        )

        // Names after the last " -> " in a transform detail were transformed;
        // details containing "materialize-" mark materialized functions
        val transformedNames = transformDetails
            .mapNotNull { detail ->
                val arrow = detail.lastIndexOf(" -> ")
                if (arrow > 0) detail.substring(arrow + 4).trim() else null
            }
            .toSet()

        val entries = resolved.map { func ->
            val isTransformed = func.demangled in transformedNames
            // Materialized takes priority over nop: a detail containing "materialize-" and ending
            // with the demangled name wins even if that name was also transformed.
            val isMaterialized = transformDetails.any { it.contains("materialize-") && it.endsWith(func.demangled) }
            val status = when {
                isMaterialized -> "materialized"
                isTransformed -> "nop"
                else -> "kept"
            }
            // Every mangled name was passed to the analyzer, so a missing entry throws
            // IllegalStateException instead of producing a row without ABI data.
            val functionAbi = checkNotNull(functionAbis[func.name])
            DiagEntry(
                abiVariant = functionAbi.abiVariant,
                referenceStatus = functionAbi.referenceStatus,
                demangled = func.demangled,
                mangledName = func.name.removePrefix("@").removeSurrounding("\""),
                lineCount = func.lineCount,
                status = status,
            )
        }.sortedByDescending { it.lineCount }

        val totalFunctions = entries.size
        val totalLines = entries.sumOf { it.lineCount }
        val keptFunctions = entries.filter { it.status == "kept" }
        val keptLines = keptFunctions.sumOf { it.lineCount }
        /**
         * The nop totals include materialized functions as well.
         */
        val nopFunctions = entries.filter { it.status == "nop" || it.status == "materialized" }
        val nopLines = nopFunctions.sumOf { it.lineCount }
        val largeKeptFunctions = keptFunctions.filter { it.lineCount > warnThresholdLines }

        logger.lifecycle(
            "$taskName: function-size diagnostic — {} functions, {} total IR lines " +
                "(kept={} in {} fn, nop/materialized={} in {} fn)",
            totalFunctions, totalLines,
            keptLines, keptFunctions.size,
            nopLines, nopFunctions.size,
        )

        if (largeKeptFunctions.isNotEmpty()) {
            // Fixed-width columns: line count right-aligned in 6, then status, ABI variant ("-"
            // when absent) and reference status left-padded, then the demangled name cut to 120
            // characters and the LLVM name.
            val table = largeKeptFunctions.joinToString("\n") { f ->
                "    ${f.lineCount.toString().padStart(6)} lines | " +
                    f.status.padEnd(13) + " | " +
                    (f.abiVariant ?: "-").padEnd(31) + " | " +
                    f.referenceStatus.padEnd(23) + " | " +
                    f.demangled.take(120) + " | llvm=" + f.mangledName
            }
            logger.warn(
                "$taskName: function-size WARNING — {} kept function(s) exceed {} IR lines " +
                    "(potential analysis performance bottleneck):\n$table",
                largeKeptFunctions.size, warnThresholdLines,
            )
        }

        // Write detailed report as JSON
        val reportFile = File(moduleLl.parentFile, "function_size_report.json")
        val reportData = linkedMapOf<String, Any>(
            "summary" to linkedMapOf(
                "totalFunctions" to totalFunctions,
                "totalIrLines" to totalLines,
                "keptFunctions" to keptFunctions.size,
                "keptIrLines" to keptLines,
                "nopFunctions" to nopFunctions.size,
                "nopIrLines" to nopLines,
                "warnThreshold" to warnThresholdLines,
                "largeKeptCount" to largeKeptFunctions.size,
            ),
            "functions" to entries.map { e ->
                linkedMapOf(
                    "demangled" to e.demangled,
                    "mangled" to e.mangledName,
                    "abiVariant" to e.abiVariant,
                    "referenceStatus" to e.referenceStatus,
                    "irLines" to e.lineCount,
                    "status" to e.status,
                )
            },
        )
        reportFile.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(reportFile, reportData)
        logger.lifecycle("$taskName: function-size diagnostic written to {}", reportFile.name)
    }

    /**
     * Writes compact (not pretty-printed) JSON with "count" and "details", in that order.
     */
    private fun writeBitcodeTransformLog(file: File, details: List<String>) {
        file.parentFile.mkdirs()
        jacksonObjectMapper().writeValue(file, linkedMapOf("count" to details.size, "details" to details))
    }

    private fun demangleLlvmSymbols(symbols: List<String>): Map<String, String> {
        if (symbols.isEmpty()) return emptyMap()
        val normalizedToOriginal = symbols.associateWith { symbol ->
            symbol.removePrefix("@").trim('"')
        }
        val demangled = demangleSymbols(
            execOperations = execOperations,
            symbols = normalizedToOriginal.values.toList(),
            cxxfiltBinary = cxxfiltBinary.get(),
        )
        return normalizedToOriginal.mapValues { (_, normalized) ->
            demangled[normalized] ?: normalized
        }
    }

    /**
     * Unique function names in first-seen order, still carrying @ and any quotes.
     */
    private fun collectDefinedFunctionSymbols(text: String): List<String> =
        text.lineSequence()
            .mapNotNull { line -> DEFINE_SYMBOL_RE.find(line)?.groups?.get("name")?.value }
            .distinct()
            .toList()

    /**
     * Unique global names in first-seen order, still carrying @ and any quotes.
     */
    private fun collectDefinedGlobalSymbols(text: String): List<String> =
        text.lineSequence()
            .mapNotNull { line -> GLOBAL_SYMBOL_RE.find(line)?.groups?.get("name")?.value }
            .distinct()
            .toList()

    private fun matchesSymbol(name: String, pattern: String): Boolean =
        bitcodeTransformSymbolMatches(
            rawPattern = pattern,
            actualQualifiedName = name,
        )

    private fun displayRule(rule: BitcodeTransformRule): String = analysisTransformIdentity(rule)

    /**
     * Turns a compile line into a bitcode compile writing to outBc.
     * ["clang","-c","a.c","-o","a.o"] becomes ["clang","-emit-llvm","-c","a.c","-o",outBc]: the
     * old output is dropped, include paths are normalized, -emit-llvm goes right after the
     * compiler, and -c is appended only if absent.
     */
    private fun ensureOutput(args: List<String>, outBc: String): MutableList<String> {
        val cmd = dropOutputFlags(args)
        normalizeIncludePaths(cmd)
        // Index 1 places the flag after the compiler executable; coerceAtMost keeps the insert
        // valid when the list is empty.
        if (!cmd.contains("-emit-llvm")) cmd.add(1.coerceAtMost(cmd.size), "-emit-llvm")
        if (!cmd.contains("-c")) cmd.add("-c")
        cmd.add("-o")
        cmd.add(outBc)
        return cmd
    }

    /**
     * Removes "-o" together with the argument after it, and any single argument that starts with
     * "-o" and is longer than two characters, such as "-oa.o".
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
            if (arg.startsWith("-o") && arg.length > 2) continue
            out.add(arg)
        }
        return out
    }

    /**
     * Rewrites include paths in place for both forms; a separate-path flag consumes its path
     * argument so that path is not itself read as a flag. A trailing "-I" with no following
     * argument is left unchanged.
     */
    private fun normalizeIncludePaths(args: MutableList<String>) {
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            if (arg in INCLUDE_FLAG_SEPARATE_PATH && i + 1 < args.size) {
                args[i + 1] = rewriteMissingExecrootExternalPath(args[i + 1])
                i += 2
                continue
            }
            val combinedPrefix = INCLUDE_FLAG_COMBINED_PATH.firstOrNull { prefix ->
                arg.startsWith(prefix) && arg.length > prefix.length
            }
            if (combinedPrefix != null) {
                val value = arg.substring(combinedPrefix.length)
                args[i] = combinedPrefix + rewriteMissingExecrootExternalPath(value)
            }
            i += 1
        }
    }

    /**
     * Redirects a missing include path of the form <base>/execroot/<workspace>/external/<rest> to
     * <base>/external/<rest>, but only when the original does not exist and the rewritten path
     * does. For example "/out/execroot/main/external/dep/include", if missing, becomes
     * "/out/external/dep/include". Any other shape is returned untouched.
     */
    private fun rewriteMissingExecrootExternalPath(rawPath: String): String {
        if (rawPath.isBlank()) return rawPath
        val normalized = rawPath.replace('\\', '/')
        val needle = "/execroot/"
        val needleIndex = normalized.indexOf(needle)
        if (needleIndex < 0) return rawPath

        val afterNeedle = needleIndex + needle.length
        // takeIf rejects an empty workspace segment such as "/execroot//external/...".
        val workspaceSlash = normalized.indexOf('/', afterNeedle).takeIf { it > afterNeedle } ?: return rawPath
        val suffix = normalized.substring(workspaceSlash + 1)
        if (!suffix.startsWith("external/")) return rawPath

        val original = File(normalized)
        if (original.exists()) return rawPath

        val base = normalized.substring(0, needleIndex)
        val rewritten = "$base/$suffix"
        if (!File(rewritten).exists()) return rawPath

        // Backslashes are restored when the input used them, so Windows-style arguments keep their
        // form.
        return if (rawPath.contains('\\')) rewritten.replace('/', '\\') else rewritten
    }

    /**
     * Absolute paths must exist and be executable. Any other value, including one with a relative
     * directory part, is tried under each non-blank PATH entry in order, and the first executable
     * match wins; the current directory is not searched unless PATH lists it.
     */
    private fun resolveExecutable(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) throw GradleException("Executable is blank")
        val candidate = File(value)
        if (candidate.isAbsolute) {
            if (candidate.exists() && candidate.canExecute()) return candidate.absolutePath
            throw GradleException("Executable not found or not executable: $value")
        }
        val pathEnv = System.getenv("PATH").orEmpty()
        pathEnv.split(File.pathSeparator).forEach { dir ->
            if (dir.isBlank()) return@forEach
            val pathCandidate = File(dir, value)
            if (pathCandidate.exists() && pathCandidate.canExecute()) return pathCandidate.absolutePath
        }
        throw GradleException("Executable not found in PATH: $value")
    }

    /**
     * Exit codes are never treated as errors here (isIgnoreExitValue), so each caller decides what
     * a non-zero result means. Output is stdout, then a newline, then stderr; the newline is added
     * only when both parts are non-empty.
     */
    private fun execAndCapture(command: List<String>, workingDir: String?): ExecResult {
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val result = execOperations.exec { spec ->
            spec.commandLine(command)
            // A null or blank directory leaves the working directory at the exec default.
            if (!workingDir.isNullOrBlank()) spec.workingDir(File(workingDir))
            spec.isIgnoreExitValue = true
            spec.standardOutput = stdout
            spec.errorOutput = stderr
        }
        val combined = buildString {
            append(stdout.toString(Charsets.UTF_8))
            if (stderr.size() > 0) {
                if (isNotEmpty()) append('\n')
                append(stderr.toString(Charsets.UTF_8))
            }
        }
        return ExecResult(result.exitValue, combined)
    }

    /**
     * Logs where this task's class was loaded from: a jar file gets a content SHA-1, while a class
     * directory gets a SHA-1 of its path and modification time. It only logs and never fails.
     */
    private fun logImplementationSourceFingerprint() {
        val location = javaClass.protectionDomain?.codeSource?.location
        if (location == null) {
            logger.lifecycle("stigBuildLlvmModuleFromLlvmCompileCommands: implementation source fingerprint unavailable (no codeSource)")
            return
        }
        // toURI can fail for unusual URL forms; the raw URL path is the fallback.
        val source = runCatching { File(location.toURI()) }.getOrElse { File(location.path) }
        val exists = source.exists()
        val type = when {
            source.isFile -> "file"
            source.isDirectory -> "directory"
            else -> "missing"
        }
        val size = if (source.isFile) source.length() else 0L
        val lastModified = if (exists) source.lastModified() else 0L
        val fingerprint = when {
            !exists -> "missing"
            source.isFile -> sha1File(source)
            source.isDirectory -> sha1Hex("${source.absolutePath}:$lastModified")
            else -> "n/a"
        }
        logger.lifecycle(
            "stigBuildLlvmModuleFromLlvmCompileCommands: implementation source='{}' type={} size={} lastModified={} fingerprint={}",
            source.absolutePath,
            type,
            size,
            lastModified,
            fingerprint,
        )
    }

    /**
     * Streams the file in 8 KiB chunks and returns the 40-character lowercase hex SHA-1 digest.
     */
    private fun sha1File(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KiB", and 5_242_880
     * gives "5.0 MiB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KiB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MiB".format(mb)
        return "%.1f GiB".format(mb / 1024.0)
    }
}
