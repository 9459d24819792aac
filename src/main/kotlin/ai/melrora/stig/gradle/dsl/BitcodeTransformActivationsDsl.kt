package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformActivation
import ai.melrora.stig.engine.config.BitcodeTransformActivationsConfig
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.references.StigRepoFile
import java.io.File

/**
 * `bitcodeTransforms { use(...) }` of one scope: the registry rules it activates. Appending keeps the broader
 * scopes' activations; replacing (`bitcodeTransforms = { ... }`) drops them.
 */
class BitcodeTransformActivationsDsl {
    private val activations = mutableListOf<BitcodeTransformActivation>()
    private var configured = false
    private var inheritParent = true

    /** Activates the registry rule of [qualifiedFunctionName] (and [mangledSymbol] when the rule names one). */
    fun use(qualifiedFunctionName: String, mangledSymbol: String? = null) {
        activations += BitcodeTransformActivation(
            analysisTransformIdentity(validateQualifiedFunctionName(qualifiedFunctionName), validateMangledSymbol(mangledSymbol)),
        )
    }

    internal fun append(action: BitcodeTransformActivationsDsl.() -> Unit) {
        configured = true
        action()
    }

    internal fun replaceWith(action: BitcodeTransformActivationsDsl.() -> Unit) {
        configured = true
        inheritParent = false
        activations.clear()
        action()
    }

    /** Null when this scope never configured its transforms. */
    internal fun toConfigOrNull(): BitcodeTransformActivationsConfig? =
        if (configured) BitcodeTransformActivationsConfig(activations.toList(), inheritParent) else null
}

/** What `bitcodeTransforms` reads as: a block that does nothing, so `bitcodeTransforms += { }` adds to it. */
class BitcodeTransformsAccessor : (BitcodeTransformActivationsDsl) -> Unit {
    override fun invoke(dsl: BitcodeTransformActivationsDsl) = Unit
}

/** The block of `bitcodeTransforms += { ... }`, which is appended instead of replacing. */
class BitcodeTransformsAssignment(val action: BitcodeTransformActivationsDsl.() -> Unit) : (BitcodeTransformActivationsDsl) -> Unit {
    override fun invoke(dsl: BitcodeTransformActivationsDsl) = dsl.action()
}

/** Runs this block on [dsl]. */
internal fun (BitcodeTransformActivationsDsl.() -> Unit).applyTo(dsl: BitcodeTransformActivationsDsl) = dsl.this()

/** The trimmed qualified function name; a blank name throws. */
internal fun validateQualifiedFunctionName(qualifiedFunctionName: String): String =
    qualifiedFunctionName.trim().also { require(it.isNotEmpty()) { "qualifiedFunctionName must not be blank" } }

/** The trimmed mangled symbol, or null when none is given; a blank one throws. */
internal fun validateMangledSymbol(mangledSymbol: String?): String? =
    mangledSymbol?.trim()?.also { require(it.isNotEmpty()) { "mangledSymbol must not be blank" } }

/** The original source of a rule as text: a repository file as `repo:path`, a file as its path, else its text. */
internal fun originalSourceReference(originalSource: Any?): String? =
    when (originalSource) {
        null -> null
        is StigRepoFile -> "${originalSource.repoName}:${originalSource.relativePath}"
        is File -> originalSource.path
        else -> originalSource.toString().trim().takeIf { it.isNotEmpty() }
    }

private val BitcodeTransformRule.isGlobalRule: Boolean
    get() = kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO || kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN

/**
 * A function rule without a mangled symbol covers every overload of its function, so it must not stand beside a
 * rule for one mangled overload of the same function.
 */
internal fun validateNoOverlappingFunctionRules(rules: List<BitcodeTransformRule>) {
    val overlapping = rules.filterNot { it.isGlobalRule }.groupBy { it.symbol }
        .filterValues { same -> same.any { it.mangledSymbol == null } && same.any { it.mangledSymbol != null } }
        .keys.sorted()
    require(overlapping.isEmpty()) {
        "Overlapping bitcode transform registry rules (with and without mangledSymbol): ${overlapping.joinToString()}"
    }
}

/**
 * The `use(...)` selectors among [unknown] whose function the registry holds with the other selector shape: a
 * mangled symbol where the registry rule has none, or none where it has one.
 */
internal fun findBitcodeTransformSelectorShapeMismatches(
    unknown: List<String>,
    registry: List<BitcodeTransformRule>,
): List<String> =
    unknown.filter { pattern ->
        val function = pattern.substringBefore('#')
        val withMangled = '#' in pattern
        registry.any { it.symbol == function && (it.mangledSymbol != null) != withMangled }
    }.sorted()
