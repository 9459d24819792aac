package ai.melrora.stig.engine.llvm

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches

/**
 * One defined function of a module: its symbol and demangled name, where it is defined (file, line and the category
 * of that file), its compile unit's source, the shape of its body, its size in IR lines, instructions and bytes, the
 * 1-based line of its `define` and its opcode counts.
 */
data class LlvmIrFunctionDiagnostic(
    val name: String,
    val demangledName: String,
    val sourceFile: String?,
    val sourceLine: Int?,
    val sourceCategory: String,
    val compileUnitSourceFile: String?,
    val compileUnitSourceCategory: String,
    val bodyShape: String,
    val irLines: Int,
    val instructionLines: Int,
    val startLine: Int = 0,
    val bytes: Int = 0,
    val calls: Int = 0,
    val invokes: Int = 0,
    val loads: Int = 0,
    val stores: Int = 0,
    val branches: Int = 0,
    val returns: Int = 0,
)

/** A transformed function whose final body does not have the shape its rule gives it. */
data class LlvmIrTransformViolation(
    val kind: BitcodeRewriteKind,
    val ruleId: String,
    val symbol: String,
    val demangledName: String,
    val expectedShape: String,
    val actualShape: String,
    val instructionLines: Int,
)

/**
 * The check of the body-rewriting rules against the final module: how many are configured, how many match a defined
 * function, how many functions were checked, the rules that matched none, and the bodies of the wrong shape.
 */
data class LlvmIrTransformValidationReport(
    val configuredRuleCount: Int,
    val matchedRuleCount: Int,
    val checkedRuleCount: Int,
    val unmatchedRules: List<String>,
    val violations: List<LlvmIrTransformViolation>,
)

/**
 * `ir_function_metrics.json`: the module, its totals, one row per defined function and the transform validation; the
 * diagram appendix reads it as [LlvmIrModuleDiagnostics].
 */
data class LlvmIrDiagnosticsReport(
    val modulePath: String,
    val summary: LlvmIrModuleSummary,
    val functions: List<LlvmIrFunctionDiagnostic>,
    val transformValidation: LlvmIrTransformValidationReport? = null,
    val skippedReason: String? = null,
)

/**
 * One rewritten function or global of `bitcode_rewrites.json`: the rule (kind, scope, owner, pattern, identity,
 * reason), what it changed and how, the symbol, and the subject before (in the original semantic module) and after
 * the rewrites: definition counts, source locations and sizes.
 */
data class BitcodeRewriteEntry(
    val subjectKind: String,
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
    val originalDefinitionCount: Int,
    val transformedDefinitionCount: Int,
    val originalSourceFile: String? = null,
    val originalSourceLine: Int? = null,
    val originalSourceCategory: String? = null,
    val originalCompileUnitSourceFile: String? = null,
    val originalCompileUnitSourceCategory: String? = null,
    val transformedSourceFile: String? = null,
    val transformedSourceLine: Int? = null,
    val transformedSourceCategory: String? = null,
    val transformedCompileUnitSourceFile: String? = null,
    val transformedCompileUnitSourceCategory: String? = null,
    val sourceFile: String? = null,
    val sourceLine: Int? = null,
    val sourceCategory: String? = null,
    val originalIrLines: Int? = null,
    val transformedIrLines: Int? = null,
    val originalInstructionLines: Int? = null,
    val transformedInstructionLines: Int? = null,
    val implementationSourceFile: String? = null,
    val replacementSourceFile: String? = null,
)

/** A rewrite application that `bitcode_rewrites.json` itself reports invalid, by symbol [name]. */
data class BitcodeRewriteViolation(val name: String, val message: String)

/** The report's own check of its rewrite applications. */
data class BitcodeRewriteValidation(val violations: List<BitcodeRewriteViolation> = emptyList())

/**
 * `bitcode_rewrites.json`: every function and global the bitcode transforms rewrote, the function aliases that point
 * at rewritten definitions (alias to target), and the report's own validation.
 */
data class BitcodeRewriteReport(
    val entries: List<BitcodeRewriteEntry> = emptyList(),
    val functionAliasTargets: Map<String, String> = emptyMap(),
    val validation: BitcodeRewriteValidation? = null,
)

/** The per-function diagnostics of an LLVM module and the report of what its bitcode transforms rewrote. */
object LlvmIrDiagnostics {
    /** Bodies that only return (nothing, or a constant). */
    const val SHAPE_NOP = "NOP"

    /** Bodies that only reach `unreachable`. */
    const val SHAPE_NO_RETURN = "NO_RETURN"

    /** Bodies without calls, as a transfer or model rewrite leaves them. */
    const val SHAPE_TRANSFER = "TRANSFER"

    /** Any other body. */
    const val SHAPE_BODY = "BODY"

    /**
     * The diagnostics of [moduleText]: one row per defined function with its location (categorized against the
     * [harnessSourceFiles] of the generated harness, the [extraSourceFiles] the analyzer input added (its stubs) and
     * the [selectedSourceFiles] of its compile commands), the module totals (all lines and bytes, the lines of the
     * function definitions, and per category the functions and instructions), and the check of each body-rewriting
     * rule of [transformConfig] against the functions it matches.
     */
    fun analyze(
        moduleText: String,
        modulePath: String = "",
        demangledSymbols: Map<String, String> = emptyMap(),
        selectedSourceFiles: Set<String> = emptySet(),
        extraSourceFiles: Set<String> = emptySet(),
        transformConfig: BitcodeTransformsConfig = BitcodeTransformsConfig(),
        harnessSourceFiles: Set<String> = emptySet(),
    ): LlvmIrDiagnosticsReport {
        val functions = describe(moduleText, demangledSymbols, selectedSourceFiles, extraSourceFiles, harnessSourceFiles)
        fun count(category: String) = functions.filter { it.sourceCategory == category }.let { it.size to it.sumOf { f -> f.instructionLines } }
        val (selected, harness, stub, dependency, unknown) = CATEGORIES.map(::count)
        return LlvmIrDiagnosticsReport(
            modulePath = modulePath,
            summary = LlvmIrModuleSummary(
                functionCount = functions.size,
                irLines = moduleText.lines().size - (if (moduleText.endsWith("\n")) 1 else 0),
                functionIrLines = functions.sumOf { it.irLines },
                instructionLines = functions.sumOf { it.instructionLines },
                bytes = moduleText.toByteArray().size,
                selectedCompilationUnitFunctions = selected.first,
                selectedCompilationUnitInstructionLines = selected.second,
                harnessFunctions = harness.first,
                harnessInstructionLines = harness.second,
                stubFunctions = stub.first,
                stubInstructionLines = stub.second,
                dependencyFunctions = dependency.first,
                dependencyInstructionLines = dependency.second,
                unknownFunctions = unknown.first,
                unknownInstructionLines = unknown.second,
            ),
            functions = functions,
            transformValidation = validate(functions, transformConfig),
        )
    }

    /** The report of [modulePath] when no diagnostics were generated for it, saying why ([reason]). */
    fun skipped(modulePath: String, reason: String): LlvmIrDiagnosticsReport =
        LlvmIrDiagnosticsReport(modulePath, LlvmIrModuleSummary(), emptyList(), skippedReason = reason)

    /** [report]'s function rows as CSV, one header line first. */
    fun toCsv(report: LlvmIrDiagnosticsReport): String = buildString {
        appendLine("name,demangledName,sourceFile,sourceLine,sourceCategory,compileUnitSourceFile,bodyShape,irLines,instructionLines")
        report.functions.forEach { f ->
            appendLine(
                listOf(f.name, f.demangledName, f.sourceFile.orEmpty(), f.sourceLine?.toString().orEmpty(), f.sourceCategory,
                    f.compileUnitSourceFile.orEmpty(), f.bodyShape, f.irLines.toString(), f.instructionLines.toString())
                    .joinToString(",") { value -> if (value.any { it == ',' || it == '"' }) "\"" + value.replace("\"", "\"\"") + "\"" else value },
            )
        }
    }

    /**
     * What the rules of [transformConfig] rewrote in [moduleText] (the module after the rewrites, before any
     * optimization), against the [originalSemanticModuleText] of the provenance build: one entry per rule and matched
     * symbol that the rewritten module defines. [preRewriteModuleText] is the module the post-link rewrites started
     * from; a symbol it already defined from a replacement source was provided before linking.
     */
    fun analyzeRewrites(
        moduleText: String,
        originalSemanticModuleText: String,
        preRewriteModuleText: String,
        demangledSymbols: Map<String, String>,
        selectedSourceFiles: Set<String>,
        extraSourceFiles: Set<String>,
        transformConfig: BitcodeTransformsConfig,
        harnessSourceFiles: Set<String> = emptySet(),
    ): BitcodeRewriteReport {
        val after = describe(moduleText, demangledSymbols, selectedSourceFiles, extraSourceFiles, harnessSourceFiles).associateBy { it.name }
        val before = describe(originalSemanticModuleText, demangledSymbols, selectedSourceFiles, extraSourceFiles, harnessSourceFiles)
            .groupBy { it.name }
        val preRewrite = LlvmIrText.functions(preRewriteModuleText).map { it.name }.toSet()
        val globalsAfter = LlvmIrText.globals(moduleText)
        val globalsBefore = LlvmIrText.globals(originalSemanticModuleText)
        val entries = mutableListOf<BitcodeRewriteEntry>()
        for (rule in transformConfig.rules) {
            val global = rule.kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO || rule.kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN
            val candidates = if (global) globalsAfter.keys else after.keys
            candidates.filter { matches(rule, it, demangledSymbols) }.sorted().forEach { name ->
                val demangled = demangle(name, demangledSymbols)
                if (global) {
                    entries += entry(rule, "global", name, demangled, if (name in globalsBefore) 1 else 0, 1, "POST_LINK", globalsAfter.getValue(name))
                } else {
                    val transformed = after.getValue(name)
                    val original = before[name].orEmpty()
                    val mechanism = when (rule.kind) {
                        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION, BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> "PRE_LINK"
                        else -> if (name in preRewrite || rule.kind == BitcodeRewriteKind.SET_FUNCTION_INLINING) "POST_LINK" else "MATERIALIZED"
                    }
                    val o = original.firstOrNull()
                    entries += entry(rule, "function", name, demangled, original.size, 1, mechanism, transformed.bodyShape).copy(
                        originalSourceFile = o?.sourceFile,
                        originalSourceLine = o?.sourceLine,
                        originalSourceCategory = o?.sourceCategory,
                        originalCompileUnitSourceFile = o?.compileUnitSourceFile,
                        originalCompileUnitSourceCategory = o?.compileUnitSourceCategory,
                        transformedSourceFile = transformed.sourceFile,
                        transformedSourceLine = transformed.sourceLine,
                        transformedSourceCategory = transformed.sourceCategory,
                        transformedCompileUnitSourceFile = transformed.compileUnitSourceFile,
                        transformedCompileUnitSourceCategory = transformed.compileUnitSourceCategory,
                        sourceFile = transformed.sourceFile ?: o?.sourceFile,
                        sourceLine = transformed.sourceLine ?: o?.sourceLine,
                        sourceCategory = if (transformed.sourceFile != null) transformed.sourceCategory else o?.sourceCategory,
                        originalIrLines = o?.irLines,
                        transformedIrLines = transformed.irLines,
                        originalInstructionLines = o?.instructionLines,
                        transformedInstructionLines = transformed.instructionLines,
                        implementationSourceFile = rule.sourceFile,
                        replacementSourceFile = rule.replacementSource,
                    )
                }
            }
        }
        return BitcodeRewriteReport(entries.sortedWith(compareBy({ it.name }, { it.ruleId })))
    }

    private fun entry(
        rule: BitcodeTransformRule,
        subject: String,
        name: String,
        demangled: String,
        originalCount: Int,
        transformedCount: Int,
        mechanism: String,
        definition: String,
    ) = BitcodeRewriteEntry(
        subjectKind = subject,
        kind = rule.kind.name,
        changeKind = when {
            rule.kind == BitcodeRewriteKind.SET_FUNCTION_INLINING -> "ATTRIBUTE"
            originalCount == 0 -> "ADDED"
            else -> "REPLACED"
        },
        mechanismKind = mechanism,
        providerKind = when {
            rule.replacementSource != null || rule.sourceFile != null -> "SOURCE"
            rule.nativeCompileUnit != null -> "NATIVE_COMPILE_UNIT"
            else -> "GENERATED"
        },
        rewriteLabel = rule.kind.name.lowercase().replace('_', ' '),
        rewriteDefinition = definition,
        ruleScope = rule.scope.name,
        ruleOwner = rule.owner,
        symbolPattern = rule.symbol,
        ruleId = analysisTransformIdentity(rule),
        reason = rule.reason,
        name = name,
        demangledName = demangled,
        originalDefinitionCount = originalCount,
        transformedDefinitionCount = transformedCount,
    )

    private fun describe(
        moduleText: String,
        demangledSymbols: Map<String, String>,
        selectedSourceFiles: Set<String>,
        extraSourceFiles: Set<String>,
        harnessSourceFiles: Set<String>,
    ): List<LlvmIrFunctionDiagnostic> {
        val metadata = LlvmIrText.metadata(moduleText)
        val lines = moduleText.lines()
        // The five categories of the diagram appendix's IR postconditions; any other file is a dependency.
        fun category(file: String?): String = when (file?.replace('\\', '/')) {
            null -> "unknown"
            in harnessSourceFiles -> "harness"
            in extraSourceFiles -> "stub"
            in selectedSourceFiles -> "selected"
            else -> "dependency"
        }
        return LlvmIrText.functions(lines).map { function ->
            val location = LlvmIrText.sourceLocation(function, metadata)
            val opcodes = function.instructions.map { it.substringAfter(" = ").split(' ').firstOrNull { o -> o !in CALL_PREFIXES } }
            LlvmIrFunctionDiagnostic(
                name = function.name,
                demangledName = demangle(function.name, demangledSymbols),
                sourceFile = location?.file,
                sourceLine = location?.line,
                sourceCategory = category(location?.file),
                compileUnitSourceFile = location?.compileUnitFile,
                compileUnitSourceCategory = category(location?.compileUnitFile),
                bodyShape = shape(function.instructions),
                irLines = function.endLine - function.defineLine + 1,
                instructionLines = function.instructions.size,
                startLine = function.defineLine + 1,
                bytes = (function.defineLine..function.endLine).sumOf { lines[it].toByteArray().size + 1 },
                calls = opcodes.count { it == "call" },
                invokes = opcodes.count { it == "invoke" },
                loads = opcodes.count { it == "load" },
                stores = opcodes.count { it == "store" },
                branches = opcodes.count { it == "br" || it == "switch" || it == "indirectbr" },
                returns = opcodes.count { it == "ret" },
            )
        }
    }

    /** The shape of a body from its instructions. */
    fun shape(instructions: List<String>): String = when {
        instructions.size == 1 && instructions[0] == "unreachable" -> SHAPE_NO_RETURN
        instructions.size == 1 && RETURN_CONSTANT.matches(instructions[0]) -> SHAPE_NOP
        instructions.none { CALL.containsMatchIn(it) } -> SHAPE_TRANSFER
        else -> SHAPE_BODY
    }

    /** The shapes a body rewritten by a rule of [kind] may have; null for kinds that leave the body to a source. */
    fun expectedShapes(kind: BitcodeRewriteKind): Set<String>? = when (kind) {
        BitcodeRewriteKind.REWRITE_FUNCTION_TO_NOP, BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN -> setOf(SHAPE_NOP)
        BitcodeRewriteKind.REWRITE_FUNCTION_TO_NO_RETURN -> setOf(SHAPE_NO_RETURN)
        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER, BitcodeRewriteKind.REWRITE_FUNCTION_WITH_MODEL -> setOf(SHAPE_NOP, SHAPE_TRANSFER)
        else -> null
    }

    private fun validate(functions: List<LlvmIrFunctionDiagnostic>, config: BitcodeTransformsConfig): LlvmIrTransformValidationReport {
        val bodyRules = config.rules.filter { expectedShapes(it.kind) != null }
        val matched = bodyRules.associateWith { rule -> functions.filter { matchesDemangled(rule, it.name, it.demangledName) } }
        val violations = matched.flatMap { (rule, hits) ->
            val expected = expectedShapes(rule.kind).orEmpty()
            hits.filter { it.bodyShape !in expected }.map {
                LlvmIrTransformViolation(rule.kind, analysisTransformIdentity(rule), it.name, it.demangledName,
                    expected.sorted().joinToString("|"), it.bodyShape, it.instructionLines)
            }
        }
        return LlvmIrTransformValidationReport(
            configuredRuleCount = bodyRules.size,
            matchedRuleCount = matched.count { it.value.isNotEmpty() },
            checkedRuleCount = matched.values.sumOf { it.size },
            unmatchedRules = matched.filterValues { it.isEmpty() }.keys.map(::analysisTransformIdentity).sorted(),
            violations = violations,
        )
    }

    private fun matches(rule: BitcodeTransformRule, name: String, demangled: Map<String, String>): Boolean =
        matchesDemangled(rule, name, demangle(name, demangled))

    private fun matchesDemangled(rule: BitcodeTransformRule, name: String, demangled: String): Boolean =
        rule.mangledSymbol?.let { LlvmIrText.plain(it) == name }
            ?: (bitcodeTransformSymbolMatches(rule.symbol, demangled) || bitcodeTransformSymbolMatches(rule.symbol, name))

    private fun demangle(name: String, demangled: Map<String, String>): String =
        demangled["@$name"] ?: demangled["@\"$name\""] ?: demangled[name] ?: name

    private val CATEGORIES = listOf("selected", "harness", "stub", "dependency", "unknown")
    private val CALL_PREFIXES = setOf("tail", "musttail", "notail")
    private val RETURN_CONSTANT = Regex("""^ret\s+(void|\S+\s+(zeroinitializer|null|undef|poison|true|false|-?[0-9.e+]+))$""")
    private val CALL = Regex("""\b(call|invoke|callbr)\b""")
}
