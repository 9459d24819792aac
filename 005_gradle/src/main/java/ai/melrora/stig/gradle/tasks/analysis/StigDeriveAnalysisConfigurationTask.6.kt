package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.engine.config.SourceCodeAnalysisBoundarySymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisFunctionBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import ai.melrora.stig.gradle.support.LlvmSymbolKind

/**
 * Every rule gets an entry, empty when nothing matches; matches are sorted so the output stays
 * deterministic.
 */
internal fun resolveLlvmTransformMatches(
    rules: List<BitcodeTransformRule>,
    symbolKinds: Map<String, LlvmSymbolKind>,
    demangledNames: Map<String, String>,
): Map<BitcodeTransformRule, List<String>> =
    rules.associateWith { rule ->
        val expectedKind =
            if (rule.kind in setOf(BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO, BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN)) {
                // Global rewrite kinds only match GLOBAL symbols; every other kind only matches
                // FUNCTION.
                LlvmSymbolKind.GLOBAL
            } else {
                LlvmSymbolKind.FUNCTION
            }
        symbolKinds.filter { (symbol, kind) ->
            kind == expectedKind &&
                if (rule.mangledSymbol != null) {
                    // A mangled selector is exact: no pattern or demangled-name matching.
                    rule.mangledSymbol == symbol
                } else {
                    // Tries the raw name, then its demangled form; symbols without a demangled
                    // entry retry the raw name.
                    bitcodeTransformSymbolMatches(rule.symbol, symbol) ||
                        bitcodeTransformSymbolMatches(rule.symbol, demangledNames[symbol] ?: symbol)
                }
        }.keys.sorted()
    }

internal fun applyNameWideOverloadConflicts(
    boundaries: List<SourceCodeAnalysisBoundarySymbol>,
    transforms: List<SourceCodeAnalysisTransformProvenance>,
    conflicts: Map<String, SourceCodeAnalysisFunctionBehavior>,
): List<SourceCodeAnalysisBoundarySymbol> {
    // Only transforms with an exact mangled selector shield a boundary from name-wide conflicts.
    val exactTransformIdentities = transforms
        .filter { it.mangledSymbol != null }
        .mapTo(hashSetOf()) { it.identity }
    return boundaries.map { boundary ->
        val coveredByExactSelector = boundary.effectiveTransforms.any(exactTransformIdentities::contains)
        if (coveredByExactSelector) {
            boundary
        } else {
            // The key drops the parameter list, so "f(int)" and "f(long)" both look up "f".
            conflicts[boundary.symbol.substringBefore('(').trim()]?.let { conflict ->
                boundary.copy(conflict = conflict)
            } ?: boundary
        }
    }
}

internal fun resolveReplacementSourceClosure(
    initiallyIncludedPaths: Set<String>,
    symbolsByPath: Map<String, SourceCodeAnalysisUnitSymbols>,
    sourceProvidingRules: List<BitcodeTransformRule>,
    isApplicationSymbol: (String) -> Boolean,
    matchesRule: (BitcodeTransformRule, String) -> Boolean,
    replacementPath: (BitcodeTransformRule) -> String,
): ReplacementSourceClosure {
    // Grows until a pass adds no path; this ends because every added path must be a key of
    // symbolsByPath.
    val included = initiallyIncludedPaths.toMutableSet()
    val inclusionTriggersByRule = linkedMapOf<BitcodeTransformRule, MutableSet<String>>()
    // Keep pulling in replacement sources until no rule matches a new unresolved application symbol.
    do {
        val includedSymbols = included.mapNotNull(symbolsByPath::get)
        val defined = includedSymbols.flatMap { it.defined }.toSet()
        val boundary = includedSymbols
            .flatMap { it.undefined }
            .filterNot(defined::contains)
            .filter(isApplicationSymbol)
            .toSet()
        // All rules run each pass; re-adding an included path isn't a change.
        val changed = sourceProvidingRules.fold(false) { changedSoFar, rule ->
            val matches = boundary.filter { symbol -> matchesRule(rule, symbol) }
            if (matches.isEmpty()) return@fold changedSoFar
            inclusionTriggersByRule.getOrPut(rule, ::mutableSetOf).addAll(matches)
            val path = replacementPath(rule)
            // Throws IllegalArgumentException rather than silently skipping a replacement.
            require(path in symbolsByPath) {
                "Replacement source '$path' for '${rule.symbol}' has no compiled symbol inventory."
            }
            included.add(path) || changedSoFar
        }
    } while (changed)
    return ReplacementSourceClosure(
        compilationPaths = included.toSet(),
        inclusionTriggers = inclusionTriggersByRule.mapValues { (_, symbols) -> symbols.toSet() },
    )
}
