package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.llvm.LlvmReviewModuleIndex
import ai.melrora.stig.engine.llvm.LlvmReviewSymbol
import com.fasterxml.jackson.databind.JsonNode

// ---- top-level from StigRewriteDefinitionCoverage.kt ----
/**
 * Rewrite-definition coverage: the checked rules, the evidence that is unavailable,
 * and the artifact the rules were checked against (by default `llvm/full/module.ll`).
 */
data class StigRewriteDefinitionCoverage(
    val rules: List<StigRewriteDefinitionRule>,
    val unavailableEvidence: List<String>,
    val artifact: String = "llvm/full/module.ll",
)

/** One active rule checked against the original module: its review state and exact matches. */
data class StigRewriteDefinitionRule(
    val identity: String,
    val kind: String,
    val reviewStatus: BitcodeTransformReviewStatus,
    val historicalReviewMetadata: Map<String, JsonNode>,
    val llvmDerivedBehavior: JsonNode?,
    val status: String,
    val matches: List<StigRewriteDefinitionSymbol>,
    val reviewReasons: List<String>,
)

/** One exact LLVM symbol a rule selects, with its declaration and resolved definition in the original module. */
data class StigRewriteDefinitionSymbol(
    val symbol: String,
    val displayName: String,
    val kind: String,
    val status: String,
    val originalLine: Int?,
    val definitionSymbol: String?,
    val definitionLine: Int?,
    val outputEffectsNeedReview: Boolean,
)

/** The rewrite-definition coverage of one audited source; null when the audit did not reach it. */
data class StigActivityRewriteDefinitionCoverage(
    val activity: String,
    val source: String,
    val coverage: StigRewriteDefinitionCoverage?,
)

// ---- top-level from StigRewriteDefinitionCoverage.2.kt ----
fun auditRewriteDefinitionCoverage(
    effectiveRules: Collection<BitcodeTransformRule>?,
    review: JsonNode?,
    indexes: Map<String, LlvmReviewModuleIndex>,
    names: Map<String, String>,
): StigRewriteDefinitionCoverage {
    val unavailable = buildList {
        if (effectiveRules == null) add("configuration/derived/effective_bitcode_transforms.json")
        if (indexes["fullLlvm"] == null) add("llvm/full/module.ll")
    }
    val full = indexes["fullLlvm"]
    val reviewRules = review?.path("transformReviews")
        ?.associateBy { it.path("identity").asText() }
        ?: emptyMap()
    val rules = (effectiveRules ?: emptyList())
        .sortedBy(::analysisTransformIdentity)
        .map { rule ->
            val committedReview = reviewRules[analysisTransformIdentity(rule)]
            // Exact symbols selected by the rule in the full, P3 and pre-transform P5 modules.
            val exact = sortedSetOf<String>().also { symbols ->
                indexes.filterKeys { it in setOf("fullLlvm", "p3", "p5PreTransform") }
                    .values
                    .flatMap { index ->
                        index.symbols.values
                            .filter { auditSelectorMatches(rule, it, index, names) }
                            .map { it.symbol }
                    }
                    .forEach { symbols.add(it) }
                rule.mangledSymbol?.let { symbols.add(canonicalLlvmSymbol(it)) }
            }
            val matches = if (full == null) emptyList<StigRewriteDefinitionSymbol>() else exact.map { symbol ->
                val declaration = full.symbols[symbol]
                val definition = declaration?.let { resolveOriginalReviewDefinition(it, full) }
                val status = when {
                    declaration == null -> "ABSENT"
                    declaration.kind == "IFUNC" -> "IFUNC_TARGET_UNRESOLVED"
                    definition != null -> if (declaration.kind == "ALIAS") "DEFINED_VIA_ALIAS" else "DEFINED"
                    declaration.kind == "ALIAS" -> "ALIAS_TARGET_MISSING"
                    else -> "DECLARED_ONLY"
                }
                StigRewriteDefinitionSymbol(
                    symbol,
                    names[symbol] ?: symbol,
                    declaration?.kind
                        ?: if (rule.kind.name.startsWith("REWRITE_GLOBAL_")) {
                            "GLOBAL"
                        } else {
                            "FUNCTION"
                        },
                    status,
                    declaration?.startLine,
                    definition?.symbol,
                    definition?.startLine,
                    definition?.sretParameterIndexes?.isNotEmpty() == true ||
                        definition?.instructionCounts?.get("WRITE").orZero > 0 ||
                        definition?.instructionCounts?.get("MEMORY_INTRINSIC").orZero > 0,
                )
            }
            val reviewStatus = rule.reviewStatus
            val matchStatus = when {
                full == null -> "UNAVAILABLE"
                matches.isEmpty() -> "NO_SELECTOR_MATCH"
                matches.any { it.definitionSymbol == null } -> "MISSING_DEFINITION"
                else -> "DEFINITIONS_AVAILABLE"
            }
            val reviewReasons = buildList {
                if (rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN ||
                    rule.kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN
                ) add("CONCRETE_MODEL_REQUIRED")
                if (reviewStatus != BitcodeTransformReviewStatus.CONFIRMED) add("TECHNICAL_REVIEW_PENDING")
                if (rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_TO_NOP &&
                    reviewStatus != BitcodeTransformReviewStatus.CONFIRMED &&
                    matches.any { it.outputEffectsNeedReview }
                ) add("CHECK_NOP_OUTPUT_EFFECTS")
            }
            StigRewriteDefinitionRule(
                analysisTransformIdentity(rule),
                rule.kind.name,
                reviewStatus,
                committedReview?.let { node ->
                    listOf("confirmation", "confirmationFingerprint", "setBy")
                        .mapNotNull { field -> node[field]?.takeUnless { it.isNull }?.let { field to it } }
                }?.toMap() ?: emptyMap(),
                committedReview?.get("llvmDerivedBehavior"),
                matchStatus,
                matches,
                reviewReasons,
            )
        }
    return StigRewriteDefinitionCoverage(rules, unavailable)
}

// ---- top-level from StigRewriteDefinitionCoverage.2.kt ----
fun resolveOriginalReviewDefinition(
    symbol: LlvmReviewSymbol,
    index: LlvmReviewModuleIndex,
): LlvmReviewSymbol? {
    var current = symbol
    val visited = mutableSetOf<String>()
    // Follow alias chains; a cycle or a missing target yields no definition.
    while (current.kind == "ALIAS") {
        if (!visited.add(current.symbol)) return null
        current = index.symbols[current.aliasTarget] ?: return null
    }
    return current.takeIf { it.kind in setOf("FUNCTION", "GLOBAL") && it.state == "DEFINED" }
}

// ---- top-level from StigRewriteDefinitionCoverage.2.kt ----
fun renderRewriteDefinitionCoverage(
    activities: List<StigActivityRewriteDefinitionCoverage>,
): String = buildString {
    appendLine("# Original rewrite definition coverage")
    appendLine()
    appendLine("Checks every active rule against `llvm/full/module.ll`, including overloads and resolved aliases. P3/P5 matches identify additional exact symbols to look up in the original module.")
    appendLine("Collection integrity, original definition availability, and completed technical review are separate conclusions. Definitions available means review can start; relevant callees, contracts and sink effects still need assessment.")
    appendLine("`llvmDerivedBehavior` is the automatic LLVM determination. Reviewers do not edit it. `reviewStatus` records technical review once on the project registry rule.")
    appendLine()
    appendLine("| Activity | Active rules | All original definitions available (rules) | Missing original definitions (rules) | No exact selector match (rules) | Unavailable (rules) |")
    appendLine("|---|---:|---:|---:|---:|---:|")
    activities.forEach { activity ->
        val coverage = activity.coverage?.takeUnless { it.unavailableEvidence.contains("configuration/derived/effective_bitcode_transforms.json") }
        val rules = coverage?.rules
        fun count(status: String) = rules?.count { it.status == status }?.toString() ?: "UNAVAILABLE"
        appendLine("| ${reviewMarkdownText(activity.activity)} | ${rules?.size?.toString() ?: "UNAVAILABLE"} | ${count("DEFINITIONS_AVAILABLE")} | ${count("MISSING_DEFINITION")} | ${count("NO_SELECTOR_MATCH")} | ${count("UNAVAILABLE")} |")
    }
    val rows = activities.flatMap { activity ->
        activity.coverage?.rules.orEmpty().map { activity.activity to it }
    }
    val missingRows = rows.flatMap { (activityName, rule) ->
        rule.matches.filter { it.definitionSymbol == null }.map { Triple(activityName, rule, it) }
    }.groupBy { it.third.symbol }.toSortedMap()
    val kindSummary = missingRows.values.groupingBy { uses ->
        uses.map { it.third.kind }.distinct().sorted().joinToString("/")
    }.eachCount().toSortedMap()
    appendLine()
    appendLine(
        "Missing original definitions: ${missingRows.size} distinct exact LLVM symbols " +
            "($kindSummary), ${missingRows.values.sumOf { it.size }} activity/rule/exact-symbol " +
            "occurrences, affecting ${rows.count { it.second.status == "MISSING_DEFINITION" }} activity rule entries.",
    )
    appendLine()
    appendLine("## Missing original definitions")
    appendLine()
    appendLine("| Function or global (exact LLVM symbol) | Activities using it | Current rewrite rule / review state | Status in full LLVM |")
    appendLine("|---|---|---|---|")
    missingRows.forEach { (symbol, uses) ->
        val display = reviewMarkdownText(uses.first().third.displayName) +
            (if (uses.first().third.displayName == symbol) "" else "<br>`${reviewMarkdownText(symbol)}`")
        appendLine(
            "| $display | " +
                "${uses.map { it.first }.distinct().sorted().joinToString(", ")} | " +
                "${renderDefinitionRuleStates(uses.map { it.first to it.second })} | " +
                "${uses.map { (activity, _, match) -> "$activity: ${match.status}${match.originalLine?.let { " (line $it)" }.orEmpty()}" }.distinct().joinToString("<br>")} |",
        )
    }
    if (missingRows.isEmpty()) {
        appendLine("No missing exact definitions established in the audited modules. Check unavailable evidence and selectors without matches below before concluding coverage is complete.")
    }
    rows.filter { it.second.status == "NO_SELECTOR_MATCH" }.takeIf { it.isNotEmpty() }?.let { noMatchRows ->
        appendLine()
        appendLine("Selectors without an exact match cannot supply an exact missing-function count:")
        noMatchRows.forEach { (activityName, rule) ->
            appendLine("- ${reviewMarkdownText(activityName)}: ${reviewMarkdownText(rule.identity)} (`${rule.kind}`), NO_SELECTOR_MATCH.")
        }
    }
    val availableRows = rows.filter { it.second.status == "DEFINITIONS_AVAILABLE" && it.second.reviewReasons.isNotEmpty() }
    appendLine()
    appendLine("## Definitions available — rules to confirm, redefine or fix")
    appendLine()
    appendLine("${availableRows.size} activity rule entries, ${availableRows.map { it.second.identity }.distinct().size} distinct rule identities. Output-effect flags identify review work, not a semantic verdict.")
    appendLine()
    appendLine("| Rewrite rule | Activities | Current rule / review state | Available original matches | Review work |")
    appendLine("|---|---|---|---|---|")
    availableRows.groupBy { it.second.identity }.toSortedMap().forEach { (identity, uses) ->
        appendLine(
            "| ${reviewMarkdownText(identity)} | " +
                "${uses.map { it.first }.distinct().sorted().joinToString(", ")} | " +
                "${renderDefinitionRuleStates(uses)} | " +
                "${uses.joinToString("<br>") { (activity, rule) -> "$activity: ${rule.matches.size} exact symbols, ${rule.matches.mapNotNull { it.definitionSymbol }.distinct().size} resolved definitions" }} | " +
                "${uses.flatMap { it.second.reviewReasons }.distinct().sorted().joinToString(", ")} |",
        )
    }
    appendLine()
    appendLine("## Evidence inputs and unavailable checks")
    appendLine()
    activities.forEach { activity ->
        appendLine("- ${reviewMarkdownText(activity.activity)}: `${reviewMarkdownText(activity.source)}`")
        if (activity.coverage == null) appendLine("  Coverage UNAVAILABLE: mechanical audit did not reach original definition indexing.")
        activity.coverage?.unavailableEvidence?.forEach { appendLine("  UNAVAILABLE: `$it`.") }
    }
}

// ---- top-level from StigRewriteDefinitionCoverage.2.kt ----
private fun renderDefinitionRuleStates(
    uses: List<Pair<String, StigRewriteDefinitionRule>>,
): String = uses.groupBy { (_, rule) ->
    "`${rule.kind}`; reviewStatus=${rule.reviewStatus}" +
        if (rule.historicalReviewMetadata.isEmpty()) "" else
            "; historical=${reviewMarkdownText(rule.historicalReviewMetadata.toString())}"
}.entries.joinToString("<br>") { (state, states) ->
    "${states.map { it.first }.distinct().sorted().joinToString(", ")}: $state"
}

// ---- top-level from StigRewriteDefinitionCoverage.2.kt ----
private val Int?.orZero: Int
    get() = this ?: 0

