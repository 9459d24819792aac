/*
 * Produces the P5 analyzer-input module from the untransformed linked LLVM module. The module is
 * copied to the output paths, optionally rewritten by post-link bitcode transforms and reassembled
 * with llvm-as, optionally optimized with opt, then verified and described in several JSON and CSV
 * reports. run wraps produce and records PASSED or FAILED in the stage status file. moduleLl and
 * moduleBc are edited in place, so each step in produce sees the result of the steps before it.
 * External tools are launched through execAndCapture, and callers inspect the exit code. Symbol
 * names for diagnostics and contract checks are demangled through demangleLlvmSymbols.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.llvm.GeneratedHarnessLlvmContractVerifier
import ai.melrora.stig.engine.llvm.LlvmFunctionDisplayInfoAnalyzer
import ai.melrora.stig.engine.llvm.LlvmIrDiagnostics
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.gradle.support.SymbolVerifierInputs
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.verifyRequiredSymbolsPresent
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import kotlin.text.Charsets

/** LLVM optimization passes run after the bitcode transforms. */
fun postTransformOptimizationPasses(generatedHarnessContractPresent: Boolean): List<String> =
    buildList {
        // Pass names use opt's -passes syntax, and the caller joins them with commas. With a
        // contract present, the pipeline becomes
        // internalize,ipsccp<no-func-spec>,globaldce,deadargelim,instcombine,simplifycfg.
        if (generatedHarnessContractPresent) {
            // Internalize only when a generated harness contract is present.
            add("internalize")
        }
        // These five passes are always added, in this order, after the optional internalize,
        // because opt runs a -passes pipeline left to right.
        addAll(
            listOf(
                // Interprocedural SCCP without function specialization.
                "ipsccp<no-func-spec>",
                "globaldce",
                "deadargelim",
                "instcombine",
                "simplifycfg",
            ),
        )
    }

/**
 * Outputs can be restored from the build cache only when every annotated input matches, which
 * includes tool names and option flags as well as files.
 */
@CacheableTask
abstract class StigAnalysisP5ProduceBitcodeTransformsTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Gradle injects this service. It launches every external process here and is also passed to
     * the tool checker, the demangler and the symbol verifier.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Prefixes the task path written into the stage status file, and is passed as the project to
     * the problem reporter and the symbol verifier.
     */
    @get:org.gradle.api.tasks.Input
    abstract val projectPath: Property<String>

    /**
     * The linked module before any transform. It is copied verbatim to moduleBcFile and
     * moduleLlFile, and both inputs must be non-empty files.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val untransformedModuleBcFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val untransformedModuleLlFile: RegularFileProperty

    /**
     * A JSON array of compile-command entries. Each entry's file, resolved against its directory,
     * becomes a selected source file for the IR diagnostics.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Extra source files for the diagnostics, compared as absolute paths with forward slashes.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val additionalSourceFiles: ConfigurableFileCollection

    /**
     * Original semantic IR. The transformer reads it only on demand, but the rewrite report always
     * reads it.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val originalIrModuleLlFile: RegularFileProperty

    /**
     * When set, this adds internalize to the post-transform passes. It also enables the
     * generated-harness postcondition check and supplies harness source files to the diagnostics.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedHarnessContractFile: RegularFileProperty

    /**
     * When false, no rewrite runs and an empty transform log is written. The diagnostics then get
     * a default BitcodeTransformsConfig instead of the configured one.
     */
    @get:org.gradle.api.tasks.Input
    abstract val bitcodeTransformsEnabled: Property<Boolean>

    @get:org.gradle.api.tasks.Input
    abstract val materializeTransformDeclarations: Property<Boolean>

    /**
     * Inline transform config, used only when bitcodeTransformsFile is unset.
     */
    @get:org.gradle.api.tasks.Input
    abstract val bitcodeTransformsJson: Property<String>

    /**
     * Overrides bitcodeTransformsJson whenever it is set, even if the file's content is blank.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeTransformsFile: RegularFileProperty

    /**
     * An executable name or absolute path. The llvm-as and opt values go through
     * resolveExecutable; the nm and cxxfilt values are handed unchanged to the symbol verifier and
     * the demangler.
     */
    @get:org.gradle.api.tasks.Input
    abstract val llvmAsBinary: Property<String>

    @get:org.gradle.api.tasks.Input
    abstract val llvmOptBinary: Property<String>

    @get:org.gradle.api.tasks.Input
    abstract val nmBinary: Property<String>

    @get:org.gradle.api.tasks.Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Gates verifyUndefinedSymbols only. The provenance inputs below remain declared task inputs
     * either way.
     */
    @get:org.gradle.api.tasks.Input
    abstract val symbolVerificationEnabled: Property<Boolean>

    /**
     * Optional severity threshold, given to both the problem reporter and the symbol verifier.
     */
    @get:org.gradle.api.tasks.Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val symbolVerificationProvenanceBcDir: DirectoryProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val symbolVerificationProvenanceCompileCommandsFile: RegularFileProperty

    @get:org.gradle.api.tasks.Input
    abstract val postTransformOptimizationEnabled: Property<Boolean>

    /**
     * The .bc and .ll outputs are always replaced as a pair, so after each completed step both
     * describe the same module.
     */
    @get:OutputFile
    abstract val moduleBcFile: RegularFileProperty

    @get:OutputFile
    abstract val moduleLlFile: RegularFileProperty

    @get:OutputFile
    abstract val bitcodeTransformLogFile: RegularFileProperty

    /**
     * Written only when the final module defines at least one function.
     */
    @get:OutputFile
    @get:Optional
    abstract val functionSizeReportFile: RegularFileProperty

    @get:OutputFile
    abstract val irDiagnosticsJsonFile: RegularFileProperty

    @get:OutputFile
    abstract val irDiagnosticsCsvFile: RegularFileProperty

    /**
     * Always written once the diagnostics run, as an all-zero report if validation produced none.
     * Any violation fails P5 after the file is written.
     */
    @get:OutputFile
    abstract val bitcodeTransformValidationFile: RegularFileProperty

    @get:OutputFile
    abstract val bitcodeRewriteReportFile: RegularFileProperty

    @get:OutputFile
    abstract val unresolvedApplicationSymbolsFile: RegularFileProperty

    @get:OutputFile
    abstract val allowedExternalSymbolsFile: RegularFileProperty

    /**
     * Problems found by the symbol verifier are written here through GradleStigProblemReporter.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * Records PASSED or FAILED for stage P5 and is written on both paths of run.
     */
    @get:OutputFile
    abstract val stageStatusFile: RegularFileProperty

    /**
     * These defaults apply only when the build script leaves a property unset.
     */
    init {
        llvmAsBinary.convention("llvm-as-18")
        llvmOptBinary.convention("opt-18")
        nmBinary.convention("llvm-nm-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        bitcodeTransformsEnabled.convention(true)
        materializeTransformDeclarations.convention(true)
        // The default inline config has an empty rules list and is ignored whenever
        // bitcodeTransformsFile is set.
        bitcodeTransformsJson.convention("""{"inheritParent":true,"rules":[]}""")
        symbolVerificationEnabled.convention(true)
        postTransformOptimizationEnabled.convention(true)
    }

    @TaskAction
    fun run() {
        // Stale outputs are removed outside the try. A failure to delete one therefore escapes run
        // and fails the Gradle task instead of being recorded in the status file.
        clearPreviousOutputs()
        val startedAt = System.nanoTime()
        // The status file is written only after produce returns, so a PASSED record means every
        // verification step inside produce completed.
        try {
            produce(startedAt)
            writeAnalysisStageStatus(
                stageStatusFile.get().asFile,
                StigAnalysisStageStatus(
                    stage = "P5",
                    task = projectPath.get() + ":stigAnalysisP5ApplyBitcodeTransforms",
                    outcome = StigAnalysisStageOutcome.PASSED,
                ),
            )
        } catch (failure: Exception) {
            // Any Exception from produce is caught without rethrowing, so the Gradle task itself
            // still succeeds. The failure is recorded as FAILED, and the message falls back to the
            // simple class name when it is null. Throwables that are not Exceptions are not
            // caught.
            writeAnalysisStageStatus(
                stageStatusFile.get().asFile,
                StigAnalysisStageStatus(
                    stage = "P5",
                    task = projectPath.get() + ":stigAnalysisP5ApplyBitcodeTransforms",
                    outcome = StigAnalysisStageOutcome.FAILED,
                    failedAt = "P5",
                    failureClass = failure.javaClass.name,
                    message = failure.message ?: failure.javaClass.simpleName,
                ),
            )
            // Files written before the failure stay in place, and the warning points at the status
            // file's directory.
            stigReporter.warn(
                StigLogEvent.WARNING,
                "P5 evidence production recorded a failed validation; available outputs were retained at {}",
                stageStatusFile.get().asFile.parentFile.absolutePath,
            )
        }
    }

private fun produce(startedAt: Long) {
    val taskName = "stigAnalysisP5ApplyBitcodeTransforms"
    val events = stigReporter
    // Tool availability is checked before any log event or output is produced.
    LlvmToolChecker.verifyAllOnce(execOperations)
    events.lifecycle(StigLogEvent.START)
    // This reporter is used only by the symbol verification step at the end.
    val reporter = GradleStigProblemReporter(
        projectPath = projectPath.get(),
        taskName = taskName,
        logger = logger,
        problemsFile = problemsFile.get().asFile,
        failAt = failAt.orNull,
        stigReporter = stigReporter,
    )

    val inputBc = untransformedModuleBcFile.get().asFile
    val inputLl = untransformedModuleLlFile.get().asFile
    val moduleBc = moduleBcFile.get().asFile
    val moduleLl = moduleLlFile.get().asFile
    // Parsed before anything is copied, so malformed compile-commands JSON fails P5 with no module
    // outputs written.
    val compileCommandEntries = jacksonObjectMapper().readValue<List<CompileCommandEntry>>(compileCommandsFile.get().asFile)
    val transformConfig = readBitcodeTransforms()
    // These path and option events are only logged; an unset generated harness contract is logged
    // as null.
    events.inputPaths(linkedMapOf(
        "untransformedModuleBcFile" to inputBc,
        "untransformedModuleLlFile" to inputLl,
        "compileCommandsFile" to compileCommandsFile.get().asFile,
        "originalIrModuleLlFile" to originalIrModuleLlFile.get().asFile,
        "generatedHarnessContractFile" to generatedHarnessContractFile.orNull?.asFile,
    ))
    events.optionValues(linkedMapOf(
        "bitcodeTransformsEnabled" to bitcodeTransformsEnabled.get(),
        "materializeTransformDeclarations" to materializeTransformDeclarations.get(),
        "postTransformOptimizationEnabled" to postTransformOptimizationEnabled.get(),
        "symbolVerificationEnabled" to symbolVerificationEnabled.get(),
    ))
    events.outputPaths(linkedMapOf(
        "moduleBcFile" to moduleBc,
        "moduleLlFile" to moduleLl,
        "bitcodeTransformLogFile" to bitcodeTransformLogFile.get().asFile,
        "bitcodeTransformValidationFile" to bitcodeTransformValidationFile.get().asFile,
        "bitcodeRewriteReportFile" to bitcodeRewriteReportFile.get().asFile,
        "unresolvedApplicationSymbolsFile" to unresolvedApplicationSymbolsFile.get().asFile,
        "allowedExternalSymbolsFile" to allowedExternalSymbolsFile.get().asFile,
    ))
    // Both inputs are checked before copying, so an empty input never yields a copied output.
    requireNonEmpty(inputBc, "untransformed P5 module.bc")
    requireNonEmpty(inputLl, "untransformed P5 module.ll")
    moduleBc.parentFile.mkdirs()
    moduleLl.parentFile.mkdirs()
    // Every later step edits these copies in place. Copying first means they still hold the
    // untransformed module when transforms are disabled or change nothing.
    inputBc.copyTo(moduleBc, overwrite = true)
    inputLl.copyTo(moduleLl, overwrite = true)

    // This snapshot is taken before any rewrite and is used by both diagnostic reports.
    val preTransformModuleText = inputLl.readText()
    val appliedTransformDetails = if (bitcodeTransformsEnabled.get()) {
        applyBitcodeTransforms(
            moduleLl = moduleLl,
            moduleBc = moduleBc,
            config = transformConfig,
            taskName = taskName,
        )
    } else {
        // Even with transforms disabled, the log is written, with count 0, so the declared output
        // exists.
        writeBitcodeTransformLog(emptyList())
        emptyList()
    }
    // Snapshot taken between rewriting and optimization. The rewrite report analyzes this text
    // rather than the optimized module.
    val postRewritePreOptimizationModuleText = moduleLl.readText()

    // Optimization runs only when at least one transform was applied and the option is on. An
    // unchanged module is never optimized here.
    if (appliedTransformDetails.isNotEmpty() && postTransformOptimizationEnabled.get()) {
        runPostTransformOptimization(moduleLl, moduleBc, taskName)
    }
    // The size report describes the module after optimization, and the verifier then checks that
    // same final .bc.
    writeFunctionSizeDiagnostic(moduleLl, appliedTransformDetails, taskName)
    verifyFinalBitcode(moduleBc, taskName)
    verifyGeneratedHarnessContract(moduleLl, taskName)
    writeLlvmIrDiagnostics(
        moduleLl = moduleLl,
        preTransformModuleText = preTransformModuleText,
        postRewritePreOptimizationModuleText = postRewritePreOptimizationModuleText,
        compileCommandEntries = compileCommandEntries,
        transformConfig = transformConfig,
        taskName = taskName,
    )
    // Symbol verification runs last, after the final module has passed the verifier and the
    // harness contract.
    verifyUndefinedSymbols(moduleLl, moduleBc, taskName, reporter)

    events.validationResult("final analyzer-input validation", true, 4,
        "postLinkTransforms=${appliedTransformDetails.size}")
    // The duration converts nanoseconds to seconds; for example, 2_500_000_000 ns gives 2.5.
    events.lifecycle(StigLogEvent.SUMMARY,
        "moduleBcBytes" to moduleBc.length(),
        "moduleLlBytes" to moduleLl.length(),
        "transforms" to appliedTransformDetails.size,
        "durationSeconds" to (System.nanoTime() - startedAt) / 1_000_000_000.0)
}

    /**
     * Unset optional outputs drop out through listOfNotNull. Existing files are deleted so that no
     * result from an earlier run survives a run that fails partway.
     */
    private fun clearPreviousOutputs() {
        listOfNotNull(
            moduleBcFile.orNull?.asFile,
            moduleLlFile.orNull?.asFile,
            bitcodeTransformLogFile.orNull?.asFile,
            functionSizeReportFile.orNull?.asFile,
            irDiagnosticsJsonFile.orNull?.asFile,
            irDiagnosticsCsvFile.orNull?.asFile,
            bitcodeTransformValidationFile.orNull?.asFile,
            bitcodeRewriteReportFile.orNull?.asFile,
            unresolvedApplicationSymbolsFile.orNull?.asFile,
            allowedExternalSymbolsFile.orNull?.asFile,
            problemsFile.orNull?.asFile,
            stageStatusFile.orNull?.asFile,
        ).forEach { output ->
            if (output.exists() && !output.delete()) {
                throw GradleException("Cannot remove stale P5 output ${output.absolutePath}")
            }
        }
    }

    private fun readBitcodeTransforms(): BitcodeTransformsConfig {
        // A set file wins even when its content is blank. In that case the inline JSON is not
        // consulted and a default config is returned.
        val text = bitcodeTransformsFile.orNull?.asFile?.readText()?.trim()
            ?: bitcodeTransformsJson.get().trim()
        return if (text.isBlank()) BitcodeTransformsConfig() else jacksonObjectMapper().readValue<BitcodeTransformsConfig>(text)
    }

    private fun applyBitcodeTransforms(
        moduleLl: File,
        moduleBc: File,
        config: BitcodeTransformsConfig,
        taskName: String,
    ): List<String> {
        // The transformer receives this task's demangler as a function reference.
        val transformer = BitcodeModuleTransformer(::demangleLlvmSymbols)
        // The original IR is passed as a lambda, so the file is read only if the transformer calls
        // it.
        val result = transformer.transformPostLink(
            moduleText = moduleLl.readText(),
            config = config,
            materializeDeclarations = materializeTransformDeclarations.get(),
            originalSemanticIrText = { originalIrModuleLlFile.get().asFile.readText() },
        )
        // The log records whatever details the transformer reports, even when it reports no
        // change.
        writeBitcodeTransformLog(result.details)
        // Returning an empty list here keeps produce from running the optimization step.
        if (!result.changed) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "no post-link bitcode transforms applied")
            return emptyList()
        }
        // The rewritten text goes to the task's temporary directory first. If llvm-as fails, the
        // module outputs still hold the untransformed copies when the exception is thrown.
        val outLl = temporaryDir.resolve("module-transformed.ll")
        val outBc = temporaryDir.resolve("module-transformed.bc")
        outLl.writeText(result.text)
        val asResult = execAndCapture(listOf(resolveExecutable(llvmAsBinary.get()), outLl.absolutePath, "-o", outBc.absolutePath))
        // A zero exit code alone is not trusted; the assembled .bc must also exist and be
        // non-empty.
        if (asResult.exitCode != 0 || !outBc.isFile || outBc.length() == 0L) {
            throw GradleException("$taskName: llvm-as on transformed module failed: ${asResult.output.trim()}")
        }
        // The .ll and .bc are replaced only after assembly succeeds, keeping the pair consistent.
        outLl.copyTo(moduleLl, overwrite = true)
        outBc.copyTo(moduleBc, overwrite = true)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "applied {} post-link transform(s)", result.details.size)
        return result.details
    }

    private fun runPostTransformOptimization(moduleLl: File, moduleBc: File, taskName: String) {
        val optLl = temporaryDir.resolve("module-post-transform-opt.ll")
        // With a contract file, the joined value is
        // "internalize,ipsccp<no-func-spec>,globaldce,deadargelim,instcombine,simplifycfg";
        // without one, internalize is omitted.
        val passList = postTransformOptimizationPasses(
            generatedHarnessContractPresent = generatedHarnessContractFile.isPresent,
        ).joinToString(",")
        val optResult = execAndCapture(
            listOf(
                resolveExecutable(llvmOptBinary.get()),
                "-passes=$passList",
                moduleLl.absolutePath,
                "-S",
                "-o",
                optLl.absolutePath,
            ),
        )
        // An opt failure is only a warning. The transformed module stays in place and produce
        // continues, logging at most 2000 characters of tool output.
        if (optResult.exitCode != 0 || !optLl.isFile || optLl.length() == 0L) {
            stigReporter.warn(StigLogEvent.WARNING, "post-transform optimization failed; retaining transformed module")
            if (optResult.output.isNotBlank()) {
                stigReporter.warn(StigLogEvent.WARNING, optResult.output.take(2000))
            }
            return
        }
        // Both files are replaced only after the optimized text also assembles, so the .ll and .bc
        // stay in step. An llvm-as failure here likewise keeps the transformed module.
        val optBc = temporaryDir.resolve("module-post-transform-opt.bc")
        val asResult = execAndCapture(listOf(resolveExecutable(llvmAsBinary.get()), optLl.absolutePath, "-o", optBc.absolutePath))
        if (asResult.exitCode != 0 || !optBc.isFile || optBc.length() == 0L) {
            stigReporter.warn(StigLogEvent.WARNING, "llvm-as on optimized module failed; retaining transformed module")
            return
        }
        // The size is captured before the copy so the log can show, for example, "120000 -> 80000
        // bytes".
        val beforeBytes = moduleLl.length()
        optLl.copyTo(moduleLl, overwrite = true)
        optBc.copyTo(moduleBc, overwrite = true)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "post-transform optimization {} -> {} bytes (passes: {})",
            beforeBytes,
            moduleLl.length(),
            passList,
        )
    }

    /**
     * Runs opt's verify pass on the .bc, not the .ll, and writes no output. A non-zero exit fails
     * P5 with at most 4000 characters of tool output.
     */
    private fun verifyFinalBitcode(moduleBc: File, taskName: String) {
        val result = execAndCapture(
            listOf(
                resolveExecutable(llvmOptBinary.get()),
                "-passes=verify",
                "-disable-output",
                moduleBc.absolutePath,
            ),
        )
        if (result.exitCode != 0) {
            throw GradleException("$taskName: final LLVM verifier failed for ${moduleBc.absolutePath} (rc=${result.exitCode}): ${result.output.trim().take(4000)}")
        }
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "final LLVM verifier passed")
    }

    private fun verifyGeneratedHarnessContract(moduleLl: File, taskName: String) {
        // Without a contract file there is no postcondition to check.
        val contractFile = generatedHarnessContractFile.orNull?.asFile ?: return
        val contract = jacksonObjectMapper().readValue<SourceCodeAnalysisHarnessContract>(contractFile)
        // The verifier's demangler turns the symbol collection it is given into a list before
        // delegating to demangleLlvmSymbols.
        val verification = GeneratedHarnessLlvmContractVerifier { symbols ->
            demangleLlvmSymbols(symbols.toList())
        }.verify(moduleLl.readText(), contract)
        // Every violation is reported, one per line, prefixed with two spaces and a dash.
        if (verification.violations.isNotEmpty()) {
            throw GradleException(
                "$taskName: generated-harness final-module postcondition failed:\n" +
                    verification.violations.joinToString("\n") { "  - $it" },
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "generated-harness postcondition passed — lifecycleEntry={} analyzerEntries={} markers={}",
            verification.generatedLifecycleEntrySymbol,
            verification.configuredAnalyzerEntrySymbols,
            verification.expectedMarkerCount,
        )
    }

    private fun verifyUndefinedSymbols(
        moduleLl: File,
        moduleBc: File,
        taskName: String,
        reporter: GradleStigProblemReporter,
    ) {
        // When disabled, no unresolved or allowed symbol files are written by this step.
        if (!symbolVerificationEnabled.get()) {
            return
        }
        // Arguments are positional and must follow SymbolVerifierInputs' parameter order. The
        // scratch .bc path lives in the task's temporary directory.
        val inputs = SymbolVerifierInputs(
            projectPath.get(),
            SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS,
            moduleLl,
            moduleBc,
            null,
            symbolVerificationProvenanceBcDir.get().asFile,
            symbolVerificationProvenanceCompileCommandsFile.get().asFile,
            unresolvedApplicationSymbolsFile.get().asFile,
            allowedExternalSymbolsFile.get().asFile,
            temporaryDir.resolve("symbol-verification-strip-dead-prototypes.bc"),
            llvmOptBinary.get(),
            nmBinary.get(),
            cxxfiltBinary.get(),
            failAt = failAt.orNull,
        )
        verifyRequiredSymbolsPresent(
            inputs = inputs,
            execOperations = execOperations,
            logger = logger,
            taskName = taskName,
            reporter = reporter,
            events = stigReporter,
        )
    }

    private fun writeLlvmIrDiagnostics(
        moduleLl: File,
        preTransformModuleText: String,
        postRewritePreOptimizationModuleText: String,
        compileCommandEntries: List<CompileCommandEntry>,
        transformConfig: BitcodeTransformsConfig,
        taskName: String,
    ) {
        // Defined names are gathered from the final, post-rewrite and pre-transform texts, so
        // names removed by optimization or rewriting can still be demangled. distinct drops
        // repeats before a single demangle call.
        val rawSymbols = (
            collectDefinedFunctionSymbols(moduleLl.readText()) +
                collectDefinedGlobalSymbols(moduleLl.readText()) +
                collectDefinedFunctionSymbols(postRewritePreOptimizationModuleText) +
                collectDefinedGlobalSymbols(postRewritePreOptimizationModuleText) +
                collectDefinedFunctionSymbols(preTransformModuleText) +
                collectDefinedGlobalSymbols(preTransformModuleText)
            ).distinct()
        val demangled = demangleLlvmSymbols(rawSymbols)
        // Entries whose file is null or blank resolve to null and are dropped.
        val selectedSourceFiles = compileCommandEntries.mapNotNull { it.absoluteFilePath() }.toSet()
        val additionalFiles = additionalSourceFiles.files
            .map { it.absolutePath.replace('\\', '/') }
            .toSet()
        // The generated harness's files stand beside its contract (expectedDurableHarnessFiles of its activity).
        val harnessFiles = generatedHarnessContractFile.orNull?.asFile?.let { contractFile ->
            val contract = jacksonObjectMapper().readValue<SourceCodeAnalysisHarnessContract>(contractFile)
            // Each expected file name is resolved beside the contract file and normalized to
            // forward slashes, like the other source-file sets.
            expectedDurableHarnessFiles(contract.activityName).map { contractFile.absoluteFile.resolveSibling(it).path.replace('\\', '/') }.toSet()
        }.orEmpty()
        // With transforms disabled, both analyses get an empty default config, so the configured
        // rules are never checked against a module that was never rewritten.
        val diagnosticTransformConfig = if (bitcodeTransformsEnabled.get()) transformConfig else BitcodeTransformsConfig()
        val report = LlvmIrDiagnostics.analyze(
            moduleText = moduleLl.readText(),
            modulePath = moduleLl.absolutePath,
            demangledSymbols = demangled,
            selectedSourceFiles = selectedSourceFiles,
            extraSourceFiles = additionalFiles,
            transformConfig = diagnosticTransformConfig,
            harnessSourceFiles = harnessFiles,
        )
        // Pretty-printed JSON is written after creating the parent directory.
        irDiagnosticsJsonFile.get().asFile.apply {
            parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this, report)
        }
        irDiagnosticsCsvFile.get().asFile.writeText(LlvmIrDiagnostics.toCsv(report))

        // Rewrite analysis compares three texts: the post-rewrite pre-optimization module, the
        // original semantic IR, and the pre-transform module.
        val rewriteReport = LlvmIrDiagnostics.analyzeRewrites(
            moduleText = postRewritePreOptimizationModuleText,
            originalSemanticModuleText = originalIrModuleLlFile.get().asFile.readText(),
            preRewriteModuleText = preTransformModuleText,
            demangledSymbols = demangled,
            selectedSourceFiles = selectedSourceFiles,
            extraSourceFiles = additionalFiles,
            transformConfig = diagnosticTransformConfig,
            harnessSourceFiles = harnessFiles,
        )
        bitcodeRewriteReportFile.get().asFile.apply {
            parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this, rewriteReport)
        }
        // A missing validation section becomes an all-zero report, so the validation file is
        // always written at this point.
        val validation = report.transformValidation ?: LlvmIrTransformValidationReport(0, 0, 0, emptyList(), emptyList())
        bitcodeTransformValidationFile.get().asFile.apply {
            parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this, validation)
        }
        // The validation file is already written when this throws, so the report named in the
        // message exists. Only the first 20 violations are previewed; for example, 35 violations
        // show 20 lines under a count of 35.
        if (validation.violations.isNotEmpty()) {
            val preview = validation.violations.take(20).joinToString("\n") { violation ->
                "  ${violation.kind} ${violation.symbol} -> ${violation.demangledName}: expected=${violation.expectedShape}, actual=${violation.actualShape}, instructions=${violation.instructionLines}"
            }
            throw GradleException(
                "$taskName: ${validation.violations.size} transformed function bodies failed validation:" +
                    "\n$preview\nReport: ${bitcodeTransformValidationFile.get().asFile.absolutePath}",
            )
        }
        // The rewrite count is the number of entries in the rewrite report, not the number of
        // transform details.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM IR diagnostics functions={} instructions={} rewrites={}",
            report.summary.functionCount,
            report.summary.instructionLines,
            rewriteReport.entries.size,
        )
    }

    /**
     * The local FunctionInfo and Diagnostic classes shadow the package-level ones inside this
     * method, and the report serializes the local Diagnostic.
     */
    private fun writeFunctionSizeDiagnostic(moduleLl: File, transformDetails: List<String>, taskName: String) {
        data class FunctionInfo(val name: String, val demangledName: String, val lineCount: Int)

        data class Diagnostic(
            val demangled: String,
            val mangled: String,
            val lineCount: Int,
            val status: String,
            val abiVariant: String,
            val referenceStatus: String,
        )

        val lines = moduleLl.readLines()
        val funcs = mutableListOf<FunctionInfo>()
        var i = 0
        // Each match skips the scan past the function's closing line, so a define-like line inside
        // a body is never matched separately.
        while (i < lines.size) {
            val line = lines[i]
            val match = DEFINE_SYMBOL_RE.find(line)
            if (match != null) {
                val start = i
                var end = i
                // Brace depth starts counting at the first line that contains '{'. Lines before
                // it, such as a signature split over several lines, add nothing.
                var braceCount = 0
                var inBody = false
                // The function body ends where the brace depth opened by its first '{' returns to zero
                for (j in i until lines.size) {
                    val l = lines[j]
                    val openCount = l.count { it == '{' }
                    val closeCount = l.count { it == '}' }
                    if (openCount > 0) inBody = true
                    if (inBody) {
                        braceCount += openCount - closeCount
                        // Example: "define i32 @f() {" gives depth 1, a line with both '{' and '}'
                        // keeps it at 1, and a lone '}' brings it to 0, which ends the body. If no
                        // '{' is ever found, end stays at the define line.
                        if (braceCount <= 0) {
                            end = j
                            break
                        }
                    }
                }
                // The count includes the define line and the closing brace; a define at index 10
                // and '}' at index 14 give 5 lines.
                funcs.add(FunctionInfo(match.groups["name"]!!.value, "", end - start + 1))
                i = end + 1
            } else {
                i++
            }
        }
        // With no defined functions, there is no demangle call and no report file.
        if (funcs.isEmpty()) return
        val demangled = demangleLlvmSymbols(funcs.map { it.name })
        val displayInfo = LlvmFunctionDisplayInfoAnalyzer.analyze(moduleLl.readText(), funcs.map { it.name })
        // Only the text after the last " -> " in each detail counts, trimmed. For example, "a -> b
        // -> ns::g()" yields "ns::g()", and details without the separator are skipped.
        val transformedNames = transformDetails.mapNotNull { detail ->
            val sep = detail.lastIndexOf(" -> ")
            if (sep < 0) null else detail.substring(sep + 4).trim()
        }.toSet()
        val sorted = funcs.map { fn ->
            val display = displayInfo[fn.name] ?: error("Required value was null.")
            // A name the demangler did not return is kept in its mangled IR spelling.
            val dm = demangled[fn.name] ?: fn.name
            // "materialized" wins over "transformed": a detail containing "materialize-" and
            // ending with the demangled name marks the function materialized even if it is also a
            // transform target.
            val status = when {
                transformDetails.any { it.contains("materialize-") && it.endsWith(dm) } -> "materialized"
                transformedNames.contains(dm) -> "transformed"
                else -> "kept"
            }
            Diagnostic(
                demangled = dm,
                mangled = fn.name.removePrefix("@").removeSurrounding("\""),
                lineCount = fn.lineCount,
                status = status,
                abiVariant = display.abiVariant,
                referenceStatus = display.referenceStatus,
            )
        }.sortedByDescending { it.lineCount }
        // transformedFunctions counts both materialized and transformed entries. largeKeptCount
        // counts kept functions strictly above 200 lines, so one of exactly 200 lines is excluded.
        val report = linkedMapOf<String, Any>(
            "summary" to linkedMapOf(
                "totalFunctions" to sorted.size,
                "totalIrLines" to sorted.sumOf { it.lineCount },
                "transformedFunctions" to sorted.count { it.status != "kept" },
                "largeKeptCount" to sorted.count { it.status == "kept" && it.lineCount > 200 },
            ),
            "functions" to sorted,
        )
        functionSizeReportFile.get().asFile.apply {
            parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this, report)
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "function-size diagnostic written to {}",
            functionSizeReportFile.get().asFile.absolutePath,
        )
    }

    /**
     * The log is a JSON object holding the details in the order given and their count.
     */
    private fun writeBitcodeTransformLog(details: List<String>) {
        bitcodeTransformLogFile.get().asFile.apply {
            parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this, linkedMapOf("count" to details.size, "details" to details))
        }
    }

    private fun CompileCommandEntry.absoluteFilePath(): String? {
        // A null or blank file yields null, and the entry is then excluded from the selected
        // sources.
        val raw = file?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // A relative file resolves against the entry's directory, or "." when that directory is
        // null or blank. For example, directory /src with file a/b.c gives /src/a/b.c.
        // absolutePath does not normalize, so "." segments remain.
        val candidate = File(raw).let { absolute -> if (absolute.isAbsolute) absolute else File(directory.orEmpty().ifBlank { "." }, raw) }
        return candidate.absolutePath.replace('\\', '/')
    }

    /**
     * An empty input returns an empty map without calling demangleSymbols.
     */
    internal fun demangleLlvmSymbols(symbols: List<String>): Map<String, String> =
        if (symbols.isEmpty()) emptyMap() else {
            // Keys keep the original IR spelling, including '@' and quotes, so callers can look
            // names up exactly as scanned. Only the stripped form is sent for demangling; for
            // example, @"_Z1fv" is sent as _Z1fv.
            val stripped = symbols.associateWith { it.removePrefix("@").trim('"') }
            val demangledStripped = demangleSymbols(
                execOperations = execOperations,
                symbols = stripped.values.toList(),
                cxxfiltBinary = cxxfiltBinary.get(),
            )
            // When demangleSymbols returns no entry for a stripped name, the stripped name itself
            // becomes the value.
            stripped.mapValues { (_, value) -> demangledStripped[value] ?: value }
        }

    /**
     * Duplicates are dropped within one text; callers that combine several texts dedupe again.
     */
    private fun collectDefinedFunctionSymbols(text: String): List<String> =
        text.lineSequence().mapNotNull { line -> DEFINE_SYMBOL_RE.find(line)?.groups?.get("name")?.value }.distinct().toList()

    private fun collectDefinedGlobalSymbols(text: String): List<String> =
        text.lineSequence().mapNotNull { line ->
            GLOBAL_SYMBOL_RE.find(line)?.groups?.get("name")?.value
        }.distinct().toList()

    /**
     * The message uses the Gradle task name rather than the P5 task label.
     */
    private fun requireNonEmpty(file: File, label: String) {
        if (!file.isFile || file.length() == 0L) {
            throw GradleException("$name: $label is missing or empty: ${file.absolutePath}")
        }
    }

    private data class ExecResult(val exitCode: Int, val output: String)

    /**
     * Turns an executable setting into an absolute path, or throws GradleException when it is
     * blank or cannot be found.
     */
    private fun resolveExecutable(raw: String): String {
        val candidate = raw.trim()
        if (candidate.isEmpty()) throw GradleException("Executable is blank")

        val direct = File(candidate)
        /**
         * An absolute path is used only if it is an executable file; it is never looked up in
         * PATH.
         */
        if (direct.isAbsolute) {
            if (direct.isFile && direct.canExecute()) return direct.absolutePath
            throw GradleException("Executable not found or not executable: $candidate")
        }

        /**
         * A relative name, even one containing separators, is tried under each PATH entry in order
         * and never against the working directory; the first executable file wins. An unset PATH
         * gives no entries, so the lookup fails.
         */
        val pathEntries = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter(String::isNotBlank)
        val found = pathEntries
            .asSequence()
            .map { dir -> File(dir, candidate) }
            .firstOrNull { it.isFile && it.canExecute() }

        return found?.absolutePath
            ?: throw GradleException("Executable not found in PATH: $candidate")
    }

    private fun execAndCapture(command: List<String>): ExecResult {
        // The tool label is the executable's file name, taken from the resolved absolute path.
        val toolLabel = File(command.first()).name
        stigReporter.info(StigLogEvent.DETAIL, "command" to shellJoin(command))
        val toolExecution = stigReporter.toolStart(toolLabel)
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        // The exec ignores exit values, so callers decide what counts as failure. Only a launch
        // failure throws here, after the tool execution is closed with -1.
        val result = try {
            execOperations.exec { spec ->
                spec.commandLine(command)
                spec.standardOutput = stdout
                spec.errorOutput = stderr
                spec.isIgnoreExitValue = true
            }
        } catch (failure: Throwable) {
            stigReporter.toolDone(toolExecution, -1, "result" to "launch-failed")
            throw failure
        }
        stigReporter.toolDone(toolExecution, result.exitValue)
        // Output is stdout, then a newline and stderr when both are non-empty; for example, stdout
        // "ok" and stderr "warn" give "ok\nwarn".
        return ExecResult(
            exitCode = result.exitValue,
            output = buildString {
                append(stdout.toString(Charsets.UTF_8))
                if (stderr.size() > 0) {
                    if (isNotEmpty()) append('\n')
                    append(stderr.toString(Charsets.UTF_8))
                }
            },
        )
    }

    companion object {
        private val DEFINE_SYMBOL_RE = Regex("""^define\s+.*?(?<name>@[A-Za-z0-9_."$]+)\s*\(""")
        private val GLOBAL_SYMBOL_RE = Regex("""^(?<name>@(?:"(?:[^"\\]|\\.)+"|[^\s=]+))\s*=""")
    }
}

