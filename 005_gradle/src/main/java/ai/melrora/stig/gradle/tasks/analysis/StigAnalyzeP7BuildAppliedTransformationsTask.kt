/*
 * Builds a JSON report with one row per function listed in a P5 IR metrics file, joining each
 * function with its recorded function rewrite, if there is one, and with flags from all-sinks
 * analyzer reports. The task action reads the metrics file and the rewrites file, and fails if a
 * rewrite names a function absent from the metrics. It then scans the optional analyzer directory
 * and collects normalized function symbols for each analysis kind. Each IR function becomes an
 * entry, filled from its rewrite with IR values as fallback, or from fixed not-transformed values.
 * Entries are sorted, counted into a summary and written pretty-printed, together with the input
 * paths.
 */
package ai.melrora.stig.gradle.tasks.analysis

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
 * P7 report generator. It joins final P5 IR function metrics with the recorded
 * function rewrite entries and optional all-sinks analyzer reports, and writes
 * one row per P5 function.
 */
@CacheableTask
abstract class StigAnalyzeP7BuildAppliedTransformationsTask : DefaultTask() {

    /**
     * codePresent defaults to true; the onlyIf predicate reads it when Gradle decides whether to
     * execute, so setting it to false skips run and leaves the output unwritten.
     */
    init {
        codePresent.convention(true)
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * With RELATIVE path sensitivity, the build cache key depends on this file's contents and
     * relative path rather than its absolute location.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val irFunctionMetricsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeRewritesFile: RegularFileProperty

    /**
     * Optional: when this is unset or not a directory, readAnalyzerUsage returns empty usage, so
     * both analysis flags are false on every entry and the report lists stay empty.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analyzerOutputDir: DirectoryProperty

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @get:Input
    abstract val codePresent: Property<Boolean>

    @TaskAction
    fun run() {
        // One mapper both parses the three kinds of input and serializes the report.
        val mapper = jacksonObjectMapper()
        val irFile = irFunctionMetricsFile.get().asFile
        val rewritesFile = bitcodeRewritesFile.get().asFile

        val irRoot = mapper.readTree(irFile)
        val functions = readIrFunctions(irRoot, irFile)

        val rewritesRoot = mapper.readTree(rewritesFile)
        val rewrites = readFunctionRewrites(rewritesRoot, rewritesFile)

        // IR names are not checked for duplicates; a repeated IR name yields one entry per
        // occurrence, and each shares the same rewrite.
        val irNames = functions.mapTo(linkedSetOf()) { it.name }
        // Only rewrites without an IR function are an error; IR functions without a rewrite become
        // not-transformed rows. Example: rewrites {a, b} and IR {a, c} give {b}, and the task
        // fails.
        val rewriteOnlyNames = rewrites.keys - irNames
        if (rewriteOnlyNames.isNotEmpty()) {
            // The message lists at most ten sorted names and appends ", ..." when there are more.
            // With twelve unmatched names, the first ten are shown, followed by ", ...".
            throw GradleException(
                "Applied-transformations report cannot join ${rewriteOnlyNames.size} function rewrite(s) from " +
                    "${rewritesFile.absolutePath} to P5 IR functions from ${irFile.absolutePath}: " +
                    rewriteOnlyNames.sorted().take(10).joinToString(", ") +
                    if (rewriteOnlyNames.size > 10) ", ..." else ""
            )
        }

        // orNull is used because the directory is optional; null goes straight to the empty-usage
        // path.
        val analyzerUsage = readAnalyzerUsage(mapper, analyzerOutputDir.orNull?.asFile)

        // Sort keys are the transformed compile-unit file, then sourceFile, then "", then
        // demangledName, then name. Entries with no file sort first because "" is the smallest
        // string. For not-transformed rows the first key is the IR compileUnitSourceFile.
        val entries = functions.map { function ->
            val rewrite = rewrites[function.name]
            // Only the analyzer lookup uses the normalized name; the rewrite lookup above uses the
            // raw IR name, so the two files must spell symbols identically.
            val normalizedName = normalizeSymbol(function.name)
            appliedTransformationEntry(
                function = function,
                rewrite = rewrite,
                usedByDataAndControlFlowAnalysis = normalizedName in analyzerUsage.dataAndControlFlowFunctions,
                usedByCascadingFaultsAnalysis = normalizedName in analyzerUsage.cascadingFaultsFunctions
            )
        }.sortedWith(
            compareBy<AppliedTransformationEntry>(
                { it.transformedCompileUnitSourceFile ?: it.sourceFile ?: "" },
                { it.demangledName },
                { it.name }
            )
        )

        // The report path lists are already in absolute-path order because readAnalyzerUsage sorts
        // the files before reading them.
        val source = AppliedTransformationsSource(
            irFile.absolutePath,
            rewritesFile.absolutePath,
            analyzerOutputDir.orNull?.asFile?.absolutePath,
            analyzerUsage.dataAndControlFlowReports,
            analyzerUsage.cascadingFaultsReports
        )

        // transformed plus notTransformed always equals p5FunctionCount, since each entry is
        // exactly one of the two.
        val summary = AppliedTransformationsSummary(
            p5FunctionCount = entries.size,
            transformedFunctionCount = entries.count { it.transformed },
            notTransformedFunctionCount = entries.count { !it.transformed },
            dataAndControlFlowUsedFunctionCount = entries.count { it.usedByDataAndControlFlowAnalysis },
            cascadingFaultsUsedFunctionCount = entries.count { it.usedByCascadingFaultsAnalysis }
        )

        val report = AppliedTransformationsReport(source = source, summary = summary, entries = entries)

        val out = outputFile.get().asFile
        // Creates the output's parent directories before the write.
        out.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(out, report)

        // The braces are placeholders that Gradle's SLF4J-style logger fills from the following
        // arguments in order.
        logger.lifecycle(
            "stigAnalyzeP7BuildAppliedTransformations: wrote {} P5 function row(s), transformed={}, dataAndControlFlowUsed={}, cascadingFaultsUsed={} -> {}",
            report.summary.p5FunctionCount,
            report.summary.transformedFunctionCount,
            report.summary.dataAndControlFlowUsedFunctionCount,
            report.summary.cascadingFaultsUsedFunctionCount,
            out.absolutePath
        )
    }

    /**
     * Requires a top-level "functions" array and fails fast, naming the index of any element whose
     * trimmed name is blank. A blank demangledName falls back to name. Missing text fields become
     * "" or null, and missing numbers become null, through the helpers at the end of the class.
     */
    private fun readIrFunctions(root: JsonNode, file: File): List<IrFunctionRow> {
        val functions = root.path("functions")
        if (!functions.isArray) throw GradleException("${file.absolutePath}: expected top-level 'functions' array.")
        return functions.mapIndexed { idx, node ->
            val name = node.text("name")
            if (name.isBlank()) throw GradleException("${file.absolutePath}: functions[$idx].name is blank.")
            IrFunctionRow(
                name = name,
                demangledName = node.text("demangledName").ifBlank { name },
                sourceFile = node.textOrNull("sourceFile"),
                sourceLine = node.intOrNull("sourceLine"),
                sourceCategory = node.text("sourceCategory"),
                compileUnitSourceFile = node.textOrNull("compileUnitSourceFile"),
                compileUnitSourceCategory = node.text("compileUnitSourceCategory"),
                bodyShape = node.text("bodyShape"),
                irLines = node.intOrNull("irLines"),
                instructionLines = node.intOrNull("instructionLines")
            )
        }
    }

    /**
     * Keeps only entries whose subjectKind is exactly "function"; other kinds are skipped silently
     * and are never validated. Returns rows keyed by raw LLVM symbol name.
     */
    private fun readFunctionRewrites(root: JsonNode, file: File): Map<String, BitcodeRewriteRow> {
        val entries = root.path("entries")
        if (!entries.isArray) throw GradleException("${file.absolutePath}: expected top-level 'entries' array.")
        val rows = entries.mapNotNull { node ->
            if (node.text("subjectKind") != "function") return@mapNotNull null
            val name = node.text("name")
            if (name.isBlank()) throw GradleException("${file.absolutePath}: function rewrite entry has blank name.")
            BitcodeRewriteRow(
                kind = node.text("kind"),
                changeKind = node.text("changeKind"),
                mechanismKind = node.text("mechanismKind"),
                providerKind = node.text("providerKind"),
                rewriteLabel = node.text("rewriteLabel"),
                rewriteDefinition = node.text("rewriteDefinition"),
                ruleScope = node.textOrNull("ruleScope"),
                ruleOwner = node.textOrNull("ruleOwner"),
                symbolPattern = node.textOrNull("symbolPattern"),
                ruleId = node.textOrNull("ruleId"),
                reason = node.textOrNull("reason"),
                name = name,
                demangledName = node.text("demangledName").ifBlank { name },
                originalDefinitionCount = node.intOrNull("originalDefinitionCount"),
                transformedDefinitionCount = node.intOrNull("transformedDefinitionCount"),
                originalSourceFile = node.textOrNull("originalSourceFile"),
                originalSourceLine = node.intOrNull("originalSourceLine"),
                originalSourceCategory = node.textOrNull("originalSourceCategory"),
                originalCompileUnitSourceFile = node.textOrNull("originalCompileUnitSourceFile"),
                originalCompileUnitSourceCategory = node.textOrNull("originalCompileUnitSourceCategory"),
                transformedSourceFile = node.textOrNull("transformedSourceFile"),
                transformedSourceLine = node.intOrNull("transformedSourceLine"),
                transformedSourceCategory = node.textOrNull("transformedSourceCategory"),
                transformedCompileUnitSourceFile = node.textOrNull("transformedCompileUnitSourceFile"),
                transformedCompileUnitSourceCategory = node.textOrNull("transformedCompileUnitSourceCategory"),
                sourceFile = node.textOrNull("sourceFile"),
                sourceLine = node.intOrNull("sourceLine"),
                sourceCategory = node.textOrNull("sourceCategory"),
                originalIrLines = node.intOrNull("originalIrLines"),
                transformedIrLines = node.intOrNull("transformedIrLines"),
                originalInstructionLines = node.intOrNull("originalInstructionLines"),
                transformedInstructionLines = node.intOrNull("transformedInstructionLines"),
                implementationSourceFile = node.textOrNull("implementationSourceFile"),
                replacementSourceFile = node.textOrNull("replacementSourceFile")
            )
        }
        // Duplicates are detected before associateBy, because associateBy would otherwise silently
        // keep the last row for each name. The error lists up to ten sorted names, like the join
        // check in run.
        val duplicates = rows.groupBy { it.name }.filterValues { it.size > 1 }.keys
        if (duplicates.isNotEmpty()) {
            throw GradleException(
                "${file.absolutePath}: duplicate function rewrite entries for LLVM symbol(s): " +
                    duplicates.sorted().take(10).joinToString(", ") +
                    if (duplicates.size > 10) ", ..." else ""
            )
        }
        return rows.associateBy { it.name }
    }

    /**
     * Walks the directory recursively and reads each all-sinks analysis-*.json in absolute-path
     * order, so the sets and report lists come out deterministic. A file whose analysisKind is
     * neither known value is skipped and is not listed as a report.
     */
    private fun readAnalyzerUsage(mapper: ObjectMapper, dir: File?): AnalyzerUsage {
        // A configured path that is missing or is a plain file is treated like no directory: the
        // result is empty usage, not an error.
        if (dir == null || !dir.isDirectory) return AnalyzerUsage()

        // Linked sets remove symbols repeated across nodes and across reports while keeping
        // first-seen order.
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
                // A missing analysisKind reads as "" through the asText default, so such a file
                // falls into the skip branch below.
                val analyticsKey = root.path("codeAnalysisConfiguration").path("analysisKind").asText("").trim()
                val target = when (analyticsKey) {
                    "data-and-control-flow" -> dataAndControlFlow
                    "cascading-faults" -> cascadingFaults
                    else -> return@forEach
                }
                // Only the two known kinds reach this line, so anything other than
                // data-and-control-flow here is cascading-faults.
                val reportList = if (analyticsKey == "data-and-control-flow") dataAndControlFlowReports else cascadingFaultsReports
                val nodes = root.path("controlFlowGraph").path("nodes")
                // A recognized report with no nodes array fails the build; the path is added to
                // the list only after this check passes.
                if (!nodes.isArray) throw GradleException("${file.absolutePath}: expected 'controlFlowGraph.nodes' array.")
                reportList += file.absolutePath
                // Each node's functionMangled is normalized the same way as IR names in run. Nodes
                // with a blank or non-text symbol are ignored.
                nodes.forEach { node ->
                    normalizeSymbol(node.text("functionMangled")).takeIf { it.isNotBlank() }?.let(target::add)
                }
            }

        return AnalyzerUsage(
            dataAndControlFlowFunctions = dataAndControlFlow,
            cascadingFaultsFunctions = cascadingFaults,
            dataAndControlFlowReports = dataAndControlFlowReports,
            cascadingFaultsReports = cascadingFaultsReports
        )
    }

    // Report names containing "--" after the "analysis-" prefix are per-sink variants and are skipped.
    private fun isAllSinksAnalyzerReport(file: File): Boolean {
        // Example: "analysis-main.json" reduces to "main" and is kept, while
        // "analysis-main--sink1.json" reduces to "main--sink1" and is rejected.
        val name = file.name.removePrefix("analysis-").removeSuffix(".json")
        return !name.contains("--")
    }

    /**
     * Builds one report row: rewrite data when a rewrite exists, fixed not-transformed values
     * otherwise. The analysis flags are passed through unchanged in both cases.
     */
    private fun appliedTransformationEntry(
        function: IrFunctionRow,
        rewrite: BitcodeRewriteRow?,
        usedByDataAndControlFlowAnalysis: Boolean,
        usedByCascadingFaultsAnalysis: Boolean
    ): AppliedTransformationEntry {
        // In the rewrite branch, transformed-side and current-source fields fall back to the IR
        // row when the rewrite omits them, but original-side fields stay null. name, demangledName
        // and bodyShape always come from the IR row, and a blank rewriteLabel becomes
        // "Transformed".
        return if (rewrite != null) {
            AppliedTransformationEntry(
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
        } else {
            // Without a rewrite, the kind and text fields get fixed values, both definition counts
            // are 1, and every original-side field is null. All transformed and current fields
            // mirror the IR row.
            AppliedTransformationEntry(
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
    }

    /**
     * Trims, drops one leading @, then strips surrounding quotes. Example: " @\"foo bar\" "
     * becomes "foo bar".
     */
    private fun normalizeSymbol(raw: String): String = raw.trim().removePrefix("@").trim('"')
    /**
     * Non-textual or missing fields, including numbers, yield "". The text is trimmed, and the
     * literal string "null" is also mapped to "", so " null " reads as empty.
     */
    private fun JsonNode.text(field: String): String = path(field).takeIf { it.isTextual }?.asText()?.trim().orEmpty().ifEquals("null") { "" }
    /**
     * Maps blank results of text to null, so an empty or whitespace-only field is reported as
     * absent.
     */
    private fun JsonNode.textOrNull(field: String): String? = text(field).takeIf { it.isNotBlank() }
    /**
     * Only JSON number nodes count: a numeric string such as "12" yields null rather than 12.
     */
    private fun JsonNode.intOrNull(field: String): Int? = path(field).takeIf { it.isNumber }?.asInt()
    /**
     * Being inline, this evaluates replacement only when the receiver equals other.
     */
    private inline fun String.ifEquals(other: String, replacement: () -> String): String = if (this == other) replacement() else this
}
