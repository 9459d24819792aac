package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/**
 * How `stigClassifyP5MissingSymbols` classifies a symbol the final analyzer input lacks: an effective rule should
 * have provided it, a real unit of the full inventory defines it, another element's rule would, or nothing is known.
 */
enum class P5MissingSymbolCandidateStatus { EFFECTIVE_RULE_CONFLICT, REAL_UNIT_CANDIDATE, SUGGESTED, UNRESOLVED }

/** The bitcode transform rules of one other element, by its project path. */
data class ElementTransformRules(val projectPath: String, val rules: List<BitcodeTransformRule>)

/** Another element's rule that matches a missing symbol: a model to review before it is activated here. */
data class SuggestedP5SymbolModel(val projectPath: String, val rule: BitcodeTransformRule)

/** One missing symbol with its classification, the reason, and the rules, owner units or suggestions behind it. */
data class P5MissingSymbolCandidate(
    val status: P5MissingSymbolCandidateStatus,
    val symbol: String,
    val mangledSymbol: String?,
    val sourceFile: String?,
    val reason: String,
    val effectiveRules: List<BitcodeTransformRule>,
    val ownerUnits: List<String>,
    val suggestedRules: List<SuggestedP5SymbolModel>,
)

/** `p5_missing_symbol_candidates.json`: every missing symbol of P5, classified. */
data class P5MissingSymbolCandidatesReport(val candidates: List<P5MissingSymbolCandidate>)
