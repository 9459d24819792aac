package ai.melrora.stig.engine.config

import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.references.StigRepoFile

/** What a bitcode transform does to a function or a global. */
enum class BitcodeRewriteKind {
    /** Replaces the body of a defined function by the one in a replacement source. */
    REWRITE_FUNCTION_WITH_IMPLEMENTATION,
    /** Adds the definition of a function the linked bitcode lacks, from a source file or a native compile unit. */
    ADD_FUNCTION_IMPLEMENTATION,
    REWRITE_FUNCTION_TO_NOP,
    REWRITE_FUNCTION_TO_NO_RETURN,
    /** Replaces the body by the declared data transfers between parameters, `this` and the return value. */
    REWRITE_FUNCTION_WITH_TRANSFER,
    /** Replaces the body by one whose effect is unknown (a transfer declaration with no edges). */
    REWRITE_FUNCTION_TO_UNKNOWN,
    /** Replaces the body by a typed model ([BitcodeFunctionModel]). */
    REWRITE_FUNCTION_WITH_MODEL,
    SET_FUNCTION_INLINING,
    REWRITE_GLOBAL_TO_ZERO,
    REWRITE_GLOBAL_TO_UNKNOWN,
}

/** Whether a rule adds a missing definition, rewrites an existing one, or leaves that to the linked bitcode. */
enum class DefinitionMode { UNKNOWN, ADD, REWRITE }

/** The inlining a transformed function gets. */
enum class Inlining { NEVER }

/** The review state of a registry rule: new, changed since its confirmation, or confirmed. */
enum class BitcodeTransformReviewStatus(val warningSeverity: ProblemSeverity?) {
    NEW(ProblemSeverity.HIGH), MODIFIED(ProblemSeverity.MODERATE), CONFIRMED(null)
}

/** The scope that activated a rule for an element: the project defaults, the element's group, or the element. */
enum class BitcodeTransformScope { DEFAULTS, GROUP, ELEMENT }

/** Who set a rule's provenance: a person, by hand. */
enum class BitcodeTransformSetBy { MANUAL }

/**
 * One bitcode transform of the project-wide registry (`bitcodeTransformRegistry { }`): its [kind], the function or
 * global [symbol] (a qualified function name, or a global name pattern) with the optional exact [mangledSymbol],
 * what it needs ([replacementSource], [sourceFile], [nativeCompileUnit], [transfers], [model], [inlining]), where
 * the original lives and why, and its review status. [scope] and [owner] say who activated it (owner: the element's
 * project path or the group name). [ownerCompileUnit], [setBy] and [llvmDerivedBehavior] are the reviewed provenance of
 * the rule's owner, when one is recorded.
 */
data class BitcodeTransformRule(
    val kind: BitcodeRewriteKind,
    val symbol: String,
    val originalCompileUnit: StigRepoFile? = null,
    val replacementSource: String? = null,
    val sourceFile: String? = null,
    val nativeCompileUnit: StigRepoFile? = null,
    val transfers: List<BitcodeTransferEdge> = emptyList(),
    val model: BitcodeFunctionModel? = null,
    val reason: String? = null,
    val mangledSymbol: String? = null,
    val originalSource: String? = null,
    val reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    val mode: DefinitionMode = DefinitionMode.UNKNOWN,
    val inlining: Inlining? = null,
    val zeroInitializeReturn: Boolean = false,
    val scope: BitcodeTransformScope = BitcodeTransformScope.DEFAULTS,
    val owner: String? = null,
    val ownerCompileUnit: String? = null,
    val setBy: BitcodeTransformSetBy? = null,
    val llvmDerivedBehavior: LlvmDerivedBehavior? = null,
)

/** The project-wide registry of bitcode transforms, each defined once and activated by `use(...)`. */
data class BitcodeTransformRegistryConfig(
    val rules: List<BitcodeTransformRule> = emptyList(),
)

/** The registry rules activated for one element, with the scope that activated each. */
data class BitcodeTransformsConfig(
    val rules: List<BitcodeTransformRule> = emptyList(),
)

/**
 * The identity of a rule, which registry entries and `use(...)` activations are matched by: the qualified function
 * name (or global pattern), followed by `#` and the mangled symbol when one is given.
 */
fun analysisTransformIdentity(rule: BitcodeTransformRule): String =
    analysisTransformIdentity(rule.symbol, rule.mangledSymbol)

/** The identity of the rule for [qualifiedFunctionName] and the optional exact [mangledSymbol]. */
fun analysisTransformIdentity(qualifiedFunctionName: String, mangledSymbol: String?): String =
    if (mangledSymbol == null) qualifiedFunctionName else "$qualifiedFunctionName#$mangledSymbol"

/**
 * Whether the function or global [actualQualifiedName] (demangled, or a raw LLVM name) is one that the rule symbol
 * [rawPattern] selects: `*` stands for any text, and a pattern without a parameter list ignores the name's.
 */
fun bitcodeTransformSymbolMatches(rawPattern: String, actualQualifiedName: String): Boolean {
    val pattern = rawPattern.trim().removePrefix("@")
    val actual = actualQualifiedName.trim().removePrefix("@")
    if (pattern.isEmpty() || actual.isEmpty()) return false
    val regex = Regex(pattern.split('*').joinToString(".*") { Regex.escape(it) })
    return regex.matches(actual) || ('(' !in pattern && regex.matches(actual.substringBefore('(')))
}

/**
 * The exact LLVM symbol as the analysis compares it: trimmed, without the IR prefix `@` and without one pair of
 * surrounding double quotes, so `@"name"`, `"name"` and `name` are one symbol.
 */
fun canonicalLlvmSymbol(symbol: String): String = symbol.trim().removePrefix("@").removeSurrounding("\"")

/** [canonicalLlvmSymbol] of this text. */
@JvmName("canonicalLlvmSymbolOf")
fun String.canonicalLlvmSymbol(): String = canonicalLlvmSymbol(this)
