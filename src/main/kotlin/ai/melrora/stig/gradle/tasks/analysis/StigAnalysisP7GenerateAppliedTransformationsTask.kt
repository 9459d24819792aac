/*
 * Builds a per-function JSON report from three inputs: function metrics, recorded function
 * rewrites and the final LLVM IR module, plus optional analyzer reports. run() first checks that
 * the metrics name exactly the functions defined in the final module, and fails the build
 * otherwise. It then makes one entry per metrics function, merging in that function's rewrite row
 * when one exists and flags for whether each analyzer kind's control-flow graph mentions it.
 * Rewrites whose function is gone from the final module are listed separately. Entries are sorted,
 * summary counts are taken from them, and the result is written as pretty-printed JSON.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.llvm.LlvmIrDiagnostics
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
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

/**
 * Input files use relative path sensitivity, so moving the project directory alone does not change
 * the cache key, while any change to the files' contents does.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateAppliedTransformationsTask : DefaultTask() {
    /**
     * JSON with a top-level "functions" array whose elements each need a non-blank "name"; read by
     * readIrFunctions.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val irFunctionMetricsFile: RegularFileProperty

    /**
     * JSON with a top-level "entries" array; only elements whose "subjectKind" is "function" are
     * used, and readFunctionRewrites validates them.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeRewritesFile: RegularFileProperty

    /**
     * Textual LLVM IR; the function names that LlvmIrDiagnostics.analyze finds in it must equal
     * the metrics names as a set.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val finalModuleLlFile: RegularFileProperty

    /**
     * When unset, or not an existing directory, every usage flag is false and both report path
     * lists are empty.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analyzerOutputDir: DirectoryProperty

    /**
     * Parent directories are created just before writing, so the path may point into a directory
     * that does not exist yet.
     */
    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    /**
     * Declared as an input, so changing it also affects up-to-date checks; defaults to true.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    init {
        codePresent.convention(true)
        // The predicate is evaluated at execution time; when codePresent is false the task is
        // skipped and no report file is written.
        onlyIf("code present") {
            codePresent.get()
        }
    }

    @TaskAction
    fun run() {
        // The same mapper reads every input and writes the report.
        val mapper = jacksonObjectMapper()
        val irFile = irFunctionMetricsFile.get().asFile
        val rewritesFile = bitcodeRewritesFile.get().asFile
        val finalModuleFile = finalModuleLlFile.get().asFile

        // readTree throws on malformed JSON, which fails the task before any validation runs.
        val ir = mapper.readTree(irFile)
        val functions = readIrFunctions(ir, irFile)
        val rewrites = mapper.readTree(rewritesFile)
        val functionRewritesByName = readFunctionRewrites(rewrites, rewritesFile)
        // Collapsing names into a set lets the size check below detect duplicate metrics rows; the
        // insertion-ordered set keeps metrics order.
        val functionNames = functions.mapTo(LinkedHashSet()) { it.name }
        // Names come straight from the analyzer of the .ll text and are compared with metrics
        // names as they are, without normalizeSymbol.
        val finalFunctionNames = LlvmIrDiagnostics.analyze(finalModuleFile.readText())
            .functions
            .mapTo(LinkedHashSet()) { it.name }
        // Example: metrics rows [a, b, b] and final definitions {a, b} give equal sets but sizes 3
        // and 2, so this throws with missing=[], extra=[] and duplicates=1; missing lists names
        // defined in the module but absent from the metrics.
        if (functionNames != finalFunctionNames || functionNames.size != functions.size) {
            throw GradleException(
                "P5 function metrics in ${irFile.absolutePath} disagree with final LLVM definitions in " +
                    "${finalModuleFile.absolutePath}: missing=${(finalFunctionNames - functionNames).sorted()}, " +
                    "extra=${(functionNames - finalFunctionNames).sorted()}, " +
                    "duplicates=${functions.size - functionNames.size}."
            )
        }
        // Once the check above passes, final names equal metrics names, so these are exactly the
        // rewrites no entry will use; sorting by name keeps the output stable.
        val eliminatedRewrites = functionRewritesByName.values
            .filter { it.name !in finalFunctionNames }
            .sortedBy { it.name }
        // orNull turns an unset optional directory into null, which readAnalyzerUsage treats as no
        // analyzer output.
        val analyzerOutput = readAnalyzerUsage(mapper, analyzerOutputDir.orNull?.asFile)

        // Rewrites are looked up by exact name, while analyzer flags compare the normalized name
        // with normalized graph symbols. Sorting uses the transformed compile-unit file, else the
        // source file, else "", then demangled name, then name, so entries with neither file come
        // first.
        val entries = functions.map { function ->
            val rewrite = functionRewritesByName[function.name]
            appliedTransformationEntry(
                function = function,
                rewrite = rewrite,
                usedByDataAndControlFlowAnalysis = analyzerOutput.dataAndControlFlowFunctions.contains(normalizeSymbol(function.name)),
                usedByCascadingFaultsAnalysis = analyzerOutput.cascadingFaultsFunctions.contains(normalizeSymbol(function.name))
            )
        }.sortedWith(
            compareBy(
                { it.transformedCompileUnitSourceFile ?: it.sourceFile ?: "" },
                { it.demangledName },
                { it.name }
            )
        )

        // transformedFunctionCount plus notTransformedFunctionCount always equals p5FunctionCount.
        // rewriteFunctionCount counts every function rewrite, including the eliminated ones, so
        // with 10 rewrites of which 2 are eliminated it is 10 and eliminated is 2.
        val out = AppliedTransformationsReport(
            source = AppliedTransformationsSource(
                irFunctionMetricsFile = irFile.absolutePath,
                bitcodeRewritesFile = rewritesFile.absolutePath,
                finalLlFile = finalModuleFile.absolutePath,
                analyzerOutputDirectory = analyzerOutputDir.orNull?.asFile?.absolutePath,
                dataAndControlFlowReports = analyzerOutput.dataAndControlFlowReports,
                cascadingFaultsReports = analyzerOutput.cascadingFaultsReports
            ),
            summary = AppliedTransformationsSummary(
                p5FunctionCount = entries.size,
                transformedFunctionCount = entries.count { it.transformed },
                notTransformedFunctionCount = entries.count { !it.transformed },
                dataAndControlFlowUsedFunctionCount = entries.count { it.usedByDataAndControlFlowAnalysis },
                cascadingFaultsUsedFunctionCount = entries.count { it.usedByCascadingFaultsAnalysis },
                rewriteFunctionCount = functionRewritesByName.size,
                eliminatedAfterP5OptimizationFunctionCount = eliminatedRewrites.size
            ),
            entries = entries,
            eliminatedAfterP5OptimizationRewrites = eliminatedRewrites
        )

        val target = outputFile.get().asFile
        target.parentFile.mkdirs()
        // Serializes the data classes by their properties; each entry also carries the default
        // subjectKind "function".
        mapper.writerWithDefaultPrettyPrinter().writeValue(target, out)
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "wrote {} P5 function row(s), transformed={}, dataAndControlFlowUsed={}, cascadingFaultsUsed={}, eliminatedAfterP5Optimization={} -> {}",
            out.summary.p5FunctionCount,
            out.summary.transformedFunctionCount,
            out.summary.dataAndControlFlowUsedFunctionCount,
            out.summary.cascadingFaultsUsedFunctionCount,
            out.summary.eliminatedAfterP5OptimizationFunctionCount,
            target.absolutePath
        )
    }

    /**
     * Keeps file order. Fails on a missing or non-array "functions" field or a blank name, naming
     * the element index. demangledName falls back to name. The category and bodyShape fields
     * become "" rather than null when absent.
     */
    private fun readIrFunctions(root: JsonNode, file: java.io.File): List<IrFunctionRow> {
        val functions = root.path("functions")
        if (!functions.isArray) throw GradleException("${file.absolutePath}: expected top-level 'functions' array.")
        // Only a blank name is rejected here; duplicate names are detected later in run() through
        // the set-size comparison.
        return functions.mapIndexed { index, fn ->
            val name = text(fn, "name")
            if (name.isBlank()) throw GradleException("${file.absolutePath}: functions[$index].name is blank.")
            IrFunctionRow(
                name = name,
                demangledName = text(fn, "demangledName").ifBlank { name },
                sourceFile = textOrNull(fn, "sourceFile"),
                sourceLine = intOrNull(fn, "sourceLine"),
                sourceCategory = text(fn, "sourceCategory"),
                compileUnitSourceFile = textOrNull(fn, "compileUnitSourceFile"),
                compileUnitSourceCategory = text(fn, "compileUnitSourceCategory"),
                bodyShape = text(fn, "bodyShape"),
                irLines = intOrNull(fn, "irLines"),
                instructionLines = intOrNull(fn, "instructionLines")
            )
        }
    }

    /**
     * Entries whose subjectKind is not "function", including those without one, are dropped
     * silently. Every kept entry must have a non-blank name and a transformedDefinitionCount of
     * exactly 1. Names must be unique, and the result map is keyed by the exact name in entry
     * order.
     */
    private fun readFunctionRewrites(root: JsonNode, file: java.io.File): Map<String, BitcodeRewriteRow> {
        val entries = root.path("entries")
        if (!entries.isArray) throw GradleException("${file.absolutePath}: expected top-level 'entries' array.")
        val rows = entries.mapNotNull { entry ->
            if (text(entry, "subjectKind") != "function") return@mapNotNull null
            val name = text(entry, "name")
            if (name.isBlank()) throw GradleException("${file.absolutePath}: function rewrite entry has blank name.")
            // A missing or non-numeric count gives null, which also differs from 1 and fails the
            // build.
            if (intOrNull(entry, "transformedDefinitionCount") != 1) {
                throw GradleException("${file.absolutePath}: function rewrite '$name' must record exactly one post-rewrite definition before optimization.")
            }
            BitcodeRewriteRow(
                kind = text(entry, "kind"),
                changeKind = text(entry, "changeKind"),
                mechanismKind = text(entry, "mechanismKind"),
                providerKind = text(entry, "providerKind"),
                rewriteLabel = text(entry, "rewriteLabel"),
                rewriteDefinition = text(entry, "rewriteDefinition"),
                ruleScope = textOrNull(entry, "ruleScope"),
                ruleOwner = textOrNull(entry, "ruleOwner"),
                symbolPattern = textOrNull(entry, "symbolPattern"),
                ruleId = textOrNull(entry, "ruleId"),
                reason = textOrNull(entry, "reason"),
                name = name,
                demangledName = text(entry, "demangledName").ifBlank { name },
                originalDefinitionCount = intOrNull(entry, "originalDefinitionCount"),
                transformedDefinitionCount = intOrNull(entry, "transformedDefinitionCount"),
                originalSourceFile = textOrNull(entry, "originalSourceFile"),
                originalSourceLine = intOrNull(entry, "originalSourceLine"),
                originalSourceCategory = textOrNull(entry, "originalSourceCategory"),
                originalCompileUnitSourceFile = textOrNull(entry, "originalCompileUnitSourceFile"),
                originalCompileUnitSourceCategory = textOrNull(entry, "originalCompileUnitSourceCategory"),
                transformedSourceFile = textOrNull(entry, "transformedSourceFile"),
                transformedSourceLine = intOrNull(entry, "transformedSourceLine"),
                transformedSourceCategory = textOrNull(entry, "transformedSourceCategory"),
                transformedCompileUnitSourceFile = textOrNull(entry, "transformedCompileUnitSourceFile"),
                transformedCompileUnitSourceCategory = textOrNull(entry, "transformedCompileUnitSourceCategory"),
                sourceFile = textOrNull(entry, "sourceFile"),
                sourceLine = intOrNull(entry, "sourceLine"),
                sourceCategory = textOrNull(entry, "sourceCategory"),
                originalIrLines = intOrNull(entry, "originalIrLines"),
                transformedIrLines = intOrNull(entry, "transformedIrLines"),
                originalInstructionLines = intOrNull(entry, "originalInstructionLines"),
                transformedInstructionLines = intOrNull(entry, "transformedInstructionLines"),
                implementationSourceFile = textOrNull(entry, "implementationSourceFile"),
                replacementSourceFile = textOrNull(entry, "replacementSourceFile")
            )
        }
        // The error lists at most ten duplicate names in sorted order. Example: with 12
        // duplicates, the first 10 are shown followed by ", ...".
        val duplicates = rows.groupBy { it.name }.filterValues { it.size > 1 }.keys
        if (duplicates.isNotEmpty()) {
            throw GradleException("${file.absolutePath}: duplicate function rewrite entries for LLVM symbol(s): ${duplicates.sorted().take(10).joinToString(", ")}${if (duplicates.size > 10) ", ..." else ""}")
        }
        // Each name occurs once at this point, so associateBy drops no row.
        return rows.associateBy { it.name }
    }

    /**
     * Walks the directory recursively. It picks files named analysis-*.json, drops the ones
     * isAllSinksAnalyzerReport rejects, and processes the rest in absolute-path order so the
     * recorded path lists are deterministic. Each report adds the normalized mangled names of its
     * control-flow graph nodes to the set of its analysis kind.
     */
    private fun readAnalyzerUsage(mapper: ObjectMapper, dir: java.io.File?): AnalyzerUsage {
        if (dir == null || !dir.isDirectory) return AnalyzerUsage()
        val dataAndControlFlow = linkedSetOf<String>()
        val cascadingFaults = linkedSetOf<String>()
        val dataAndControlFlowReports = mutableListOf<String>()
        val cascadingFaultsReports = mutableListOf<String>()
        dir.walkTopDown()
            .filter { it.isFile && it.name.startsWith("analysis-") && it.name.endsWith(".json") }
            .filter { isAllSinksAnalyzerReport(it) }
            .sortedBy { it.absolutePath }
            .forEach { file ->
                val root = mapper.readTree(file)
                // asText("") yields "" for a missing or null field, so such reports fall into the
                // else branch below.
                val kind = root.path("codeAnalysisConfiguration").path("analysisKind").asText("").trim()
                // A report's path is recorded as soon as its kind is known, before its nodes are
                // checked. Reports of any other kind are skipped by return@forEach, which moves on
                // to the next file, and appear in neither list.
                val target = when (kind) {
                    "data-and-control-flow" -> {
                        dataAndControlFlowReports += file.absolutePath
                        dataAndControlFlow
                    }
                    "cascading-faults" -> {
                        cascadingFaultsReports += file.absolutePath
                        cascadingFaults
                    }
                    else -> return@forEach
                }
                val nodes = root.path("controlFlowGraph").path("nodes")
                // One report of a known kind without a node array fails the whole task, even when
                // the other reports are well formed.
                if (!nodes.isArray) throw GradleException("${file.absolutePath}: expected 'controlFlowGraph.nodes' array.")
                for (node in nodes) {
                    // Non-string or missing functionMangled values become "", and the blank check
                    // below skips them.
                    val symbol = normalizeSymbol(text(node, "functionMangled"))
                    if (symbol.isNotBlank()) target += symbol
                }
            }
        return AnalyzerUsage(
            dataAndControlFlowFunctions = dataAndControlFlow,
            cascadingFaultsFunctions = cascadingFaults,
            dataAndControlFlowReports = dataAndControlFlowReports,
            cascadingFaultsReports = cascadingFaultsReports
        )
    }

    // Reports whose file stem contains "--" are skipped.
    private fun isAllSinksAnalyzerReport(file: java.io.File): Boolean {
        // Example: "analysis-main.json" gives stem "main" and is kept; "analysis-main--x.json"
        // gives "main--x" and is rejected.
        val stem = file.name.removePrefix("analysis-").removeSuffix(".json")
        return !stem.contains("--")
    }

    /**
     * Fields that describe what happened come from the rewrite row when one exists. Identity
     * fields come from the metrics row: name, demangledName and bodyShape. The two usage flags are
     * passed through unchanged.
     */
    private fun appliedTransformationEntry(
        function: IrFunctionRow,
        rewrite: BitcodeRewriteRow?,
        usedByDataAndControlFlowAnalysis: Boolean,
        usedByCascadingFaultsAnalysis: Boolean
    ): AppliedTransformationEntry {
        // Without a rewrite, the entry gets fixed "none"/"NOT_TRANSFORMED" labels and definition
        // counts of 1. The original-side fields are null, and the transformed and plain source
        // fields both copy the metrics location and line counts.
        if (rewrite == null) {
            return AppliedTransformationEntry(
                transformed = false,
                kind = "NOT_TRANSFORMED",
                changeKind = "none",
                mechanismKind = "none",
                providerKind = "target_bitcode",
                rewriteLabel = "Not transformed",
                rewriteDefinition = "The function body is present in final P5 analysis bitcode without a STIG-recorded rewrite.",
                ruleScope = null,
                ruleOwner = null,
                symbolPattern = null,
                ruleId = null,
                reason = "Function is present in final P5 analysis bitcode and did not match any configured or convention-based rewrite.",
                name = function.name,
                demangledName = function.demangledName,
                originalDefinitionCount = 1,
                transformedDefinitionCount = 1,
                originalSourceFile = null,
                originalSourceLine = null,
                originalSourceCategory = null,
                originalCompileUnitSourceFile = null,
                originalCompileUnitSourceCategory = null,
                transformedSourceFile = function.sourceFile,
                transformedSourceLine = function.sourceLine,
                transformedSourceCategory = function.sourceCategory,
                transformedCompileUnitSourceFile = function.compileUnitSourceFile,
                transformedCompileUnitSourceCategory = function.compileUnitSourceCategory,
                sourceFile = function.sourceFile,
                sourceLine = function.sourceLine,
                sourceCategory = function.sourceCategory,
                bodyShape = function.bodyShape,
                originalIrLines = null,
                transformedIrLines = function.irLines,
                originalInstructionLines = null,
                transformedInstructionLines = function.instructionLines,
                implementationSourceFile = null,
                replacementSourceFile = null,
                usedByDataAndControlFlowAnalysis = usedByDataAndControlFlowAnalysis,
                usedByCascadingFaultsAnalysis = usedByCascadingFaultsAnalysis
            )
        }
        // Location and transformed line-count fields prefer the rewrite's value and fall back to
        // the metrics row. Example: a rewrite with no transformedIrLines and a metrics irLines of
        // 40 gives 40. A blank rewriteLabel becomes "Transformed".
        return AppliedTransformationEntry(
            transformed = true,
            kind = rewrite.kind,
            changeKind = rewrite.changeKind,
            mechanismKind = rewrite.mechanismKind,
            providerKind = rewrite.providerKind,
            rewriteLabel = rewrite.rewriteLabel.ifBlank { "Transformed" },
            rewriteDefinition = rewrite.rewriteDefinition,
            ruleScope = rewrite.ruleScope,
            ruleOwner = rewrite.ruleOwner,
            symbolPattern = rewrite.symbolPattern,
            ruleId = rewrite.ruleId,
            reason = rewrite.reason,
            name = function.name,
            demangledName = function.demangledName,
            originalDefinitionCount = rewrite.originalDefinitionCount,
            transformedDefinitionCount = rewrite.transformedDefinitionCount,
            originalSourceFile = rewrite.originalSourceFile,
            originalSourceLine = rewrite.originalSourceLine,
            originalSourceCategory = rewrite.originalSourceCategory,
            originalCompileUnitSourceFile = rewrite.originalCompileUnitSourceFile,
            originalCompileUnitSourceCategory = rewrite.originalCompileUnitSourceCategory,
            transformedSourceFile = rewrite.transformedSourceFile ?: function.sourceFile,
            transformedSourceLine = rewrite.transformedSourceLine ?: function.sourceLine,
            transformedSourceCategory = rewrite.transformedSourceCategory ?: function.sourceCategory,
            transformedCompileUnitSourceFile = rewrite.transformedCompileUnitSourceFile ?: function.compileUnitSourceFile,
            transformedCompileUnitSourceCategory = rewrite.transformedCompileUnitSourceCategory ?: function.compileUnitSourceCategory,
            sourceFile = rewrite.sourceFile ?: function.sourceFile,
            sourceLine = rewrite.sourceLine ?: function.sourceLine,
            sourceCategory = rewrite.sourceCategory ?: function.sourceCategory,
            bodyShape = function.bodyShape,
            originalIrLines = rewrite.originalIrLines,
            transformedIrLines = rewrite.transformedIrLines ?: function.irLines,
            originalInstructionLines = rewrite.originalInstructionLines,
            transformedInstructionLines = rewrite.transformedInstructionLines ?: function.instructionLines,
            implementationSourceFile = rewrite.implementationSourceFile,
            replacementSourceFile = rewrite.replacementSourceFile,
            usedByDataAndControlFlowAnalysis = usedByDataAndControlFlowAnalysis,
            usedByCascadingFaultsAnalysis = usedByCascadingFaultsAnalysis
        )
    }

    private fun normalizeSymbol(raw: String): String =
        raw.trim().removePrefix("@").trim('"')

    /**
     * Returns "" for a missing field, a non-string value (number, JSON null or object) and the
     * literal string "null" after trimming. Other strings come back trimmed.
     */
    private fun text(node: JsonNode, field: String): String =
        node.path(field).takeIf { it.isTextual }?.asText()?.trim()?.takeIf { it != "null" }.orEmpty()

    /**
     * Collapses blank strings, and everything text() maps to "", into null.
     */
    private fun textOrNull(node: JsonNode, field: String): String? =
        text(node, field).takeIf { it.isNotBlank() }

    /**
     * Only JSON numbers count, so the string "5" gives null. asInt truncates a fractional number,
     * turning 3.7 into 3.
     */
    private fun intOrNull(node: JsonNode, field: String): Int? =
        node.path(field).takeIf { it.isNumber }?.asInt()
}


/**
 * One row of the report's entries list, serialized as it stands. The task never sets subjectKind,
 * so every row carries "function".
 */
private data class AppliedTransformationEntry(
    val subjectKind: String = "function",
    val transformed: Boolean,
    val kind: String,
    val changeKind: String,
    val mechanismKind: String,
    val providerKind: String,
    val rewriteLabel: String,
    val rewriteDefinition: String,
    val ruleScope: String?,
    val ruleOwner: String?,
    val symbolPattern: String?,
    val ruleId: String?,
    val reason: String?,
    val name: String,
    val demangledName: String,
    val originalDefinitionCount: Int?,
    val transformedDefinitionCount: Int?,
    val originalSourceFile: String?,
    val originalSourceLine: Int?,
    val originalSourceCategory: String?,
    val originalCompileUnitSourceFile: String?,
    val originalCompileUnitSourceCategory: String?,
    val transformedSourceFile: String?,
    val transformedSourceLine: Int?,
    val transformedSourceCategory: String?,
    val transformedCompileUnitSourceFile: String?,
    val transformedCompileUnitSourceCategory: String?,
    val sourceFile: String?,
    val sourceLine: Int?,
    val sourceCategory: String?,
    val bodyShape: String,
    val originalIrLines: Int?,
    val transformedIrLines: Int?,
    val originalInstructionLines: Int?,
    val transformedInstructionLines: Int?,
    val implementationSourceFile: String?,
    val replacementSourceFile: String?,
    val usedByDataAndControlFlowAnalysis: Boolean,
    val usedByCascadingFaultsAnalysis: Boolean,
)


/**
 * One function entry of the rewrites file after validation. Eliminated rewrites are written as
 * these rows directly, so its properties are the JSON fields of that list.
 */
private data class BitcodeRewriteRow(
    val kind: String,
    val changeKind: String,
    val mechanismKind: String,
    val providerKind: String,
    val rewriteLabel: String,
    val rewriteDefinition: String,
    val ruleScope: String?,
    val ruleOwner: String?,
    val symbolPattern: String?,
    val ruleId: String?,
    val reason: String?,
    val name: String,
    val demangledName: String,
    val originalDefinitionCount: Int?,
    val transformedDefinitionCount: Int?,
    val originalSourceFile: String?,
    val originalSourceLine: Int?,
    val originalSourceCategory: String?,
    val originalCompileUnitSourceFile: String?,
    val originalCompileUnitSourceCategory: String?,
    val transformedSourceFile: String?,
    val transformedSourceLine: Int?,
    val transformedSourceCategory: String?,
    val transformedCompileUnitSourceFile: String?,
    val transformedCompileUnitSourceCategory: String?,
    val sourceFile: String?,
    val sourceLine: Int?,
    val sourceCategory: String?,
    val originalIrLines: Int?,
    val transformedIrLines: Int?,
    val originalInstructionLines: Int?,
    val transformedInstructionLines: Int?,
    val implementationSourceFile: String?,
    val replacementSourceFile: String?,
)

/** One function row of P5's `ir_function_metrics.json`: where it is defined, its body shape and its size. */
private data class IrFunctionRow(
    val name: String,
    val demangledName: String,
    val sourceFile: String?,
    val sourceLine: Int?,
    val sourceCategory: String,
    val compileUnitSourceFile: String?,
    val compileUnitSourceCategory: String,
    val bodyShape: String,
    val irLines: Int?,
    val instructionLines: Int?,
)

/** The functions the analyzer reports of each analysis kind reach (their ICFG nodes), and those reports' paths. */
private data class AnalyzerUsage(
    val dataAndControlFlowFunctions: Set<String> = emptySet(),
    val cascadingFaultsFunctions: Set<String> = emptySet(),
    val dataAndControlFlowReports: List<String> = emptyList(),
    val cascadingFaultsReports: List<String> = emptyList(),
)

/** The files `applied_transformations.json` was made from. */
private data class AppliedTransformationsSource(
    val irFunctionMetricsFile: String,
    val bitcodeRewritesFile: String,
    val finalLlFile: String,
    val analyzerOutputDirectory: String?,
    val dataAndControlFlowReports: List<String>,
    val cascadingFaultsReports: List<String>,
)

/** The counts of `applied_transformations.json`. */
private data class AppliedTransformationsSummary(
    val p5FunctionCount: Int,
    val transformedFunctionCount: Int,
    val notTransformedFunctionCount: Int,
    val dataAndControlFlowUsedFunctionCount: Int,
    val cascadingFaultsUsedFunctionCount: Int,
    val rewriteFunctionCount: Int,
    val eliminatedAfterP5OptimizationFunctionCount: Int,
)

/** `applied_transformations.json`: one row per function of the final analyzer input, and the rewrites optimization removed. */
private data class AppliedTransformationsReport(
    val source: AppliedTransformationsSource,
    val summary: AppliedTransformationsSummary,
    val entries: List<AppliedTransformationEntry>,
    val eliminatedAfterP5OptimizationRewrites: List<BitcodeRewriteRow>,
)
