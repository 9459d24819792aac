/*
 * Cross-checks configured bitcode transform rules against two optional inputs: a rewrite report
 * listing applied rewrites, and a final-module body validation report. It condenses them into
 * per-rule evidence, a sorted list of global contradictions and, when body validation is present,
 * counts of how body-checked rules were accounted for. evaluateP5TransformEvidence does all the
 * comparison, and p5SymbolContradictionProblems turns the contradictory symbols it records into
 * critical problems. Every symbol passes through canonicalLlvmSymbol before any comparison. The
 * private helpers at the end decide, per rule, which expected symbols are covered by reported
 * definitions, either directly or through a function alias.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.llvm.BitcodeRewriteEntry
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem

/**
 * PASSED means the rule collected no problem strings and FAILED means it collected at least one;
 * NOT_RUN is used when neither report is available.
 */
enum class StigP5TransformValidationState { PASSED, FAILED, NOT_RUN }

/** One configured rule with its exact P3 matches and the matches in the linked P5 input. */
data class StigP5TransformReviewInput(
    val rule: BitcodeTransformRule,
    val expectedExactSymbols: List<String>,
    val p5InputExactSymbols: List<String>,
)

/**
 * Per-rule outcome keyed by the rule's analysis identity. contradictoryExactSymbols is the sorted,
 * de-duplicated set of canonical symbols implicated by missing, unexpected, wrong-kind,
 * body-violating, report-invalid or duplicated applications, and p5SymbolContradictionProblems
 * groups on it.
 */
data class StigP5TransformRuleEvidence(
    val identity: String,
    val state: StigP5TransformValidationState,
    val exactPostRewriteDefinitionSymbols: List<String>,
    val facts: List<String>,
    val problems: List<String>,
    val finalBodyState: String? = null,
    val requiresAdditionalAnalysis: Boolean = false,
    val contradictoryExactSymbols: List<String> = emptyList(),
)

/**
 * Counts cover only rules whose kind is body-checked. accountedCount is
 * matchedAfterOptimizationCount plus eliminatedAfterOptimizationCount and is expected to equal
 * p5InputExactMatchCount.
 */
data class StigP5BodyRuleAccounting(
    val checkedRuleCount: Int,
    val p3ExactMatchCount: Int,
    val p5InputExactMatchCount: Int,
    val matchedAfterOptimizationCount: Int,
    val eliminatedAfterOptimizationCount: Int,
    val unmatchedCount: Int,
    val accountedCount: Int,
)

/**
 * rules is keyed by identity and contradictions is de-duplicated and sorted. bodyRuleAccounting
 * stays null unless a body validation report was supplied.
 */
data class StigP5TransformEvidence(
    val rules: Map<String, StigP5TransformRuleEvidence>,
    val contradictions: List<String>,
    val bodyRuleAccounting: StigP5BodyRuleAccounting? = null,
)

/**
 * Inverts the per-rule symbol lists into symbol to rules, so a symbol named by several rules
 * yields one CRITICAL problem instead of one per rule; the sorted map orders output by symbol. For
 * example, if rules r1 and r2 both list symbol f, the single problem for f carries
 * transformRuleIds [r1, r2] and the sorted union of both rules' problem strings.
 */
internal fun p5SymbolContradictionProblems(evidence: StigP5TransformEvidence): List<StigProblem> =
    evidence.rules.values.flatMap { rule -> rule.contradictoryExactSymbols.map { symbol -> symbol to rule } }
        .groupBy({ it.first }, { it.second })
        .toSortedMap()
        .map { (symbol, rules) ->
            CanonicalStigProblem(
                category = ProblemCategory.TOOLCHAIN,
                problemId = "contradictory-transform-symbol-evidence",
                message = "Contradictory transform application evidence",
                subjectId = symbol,
                severity = ProblemSeverity.CRITICAL,
                details = "Exact LLVM symbol '$symbol' has contradictory P5 input/application evidence.",
                evidence = mapOf(
                    "transformRuleIds" to rules.map { it.identity }.distinct().sorted(),
                    "contradictions" to rules.flatMap { it.problems }.distinct().sorted()
                )
            )
        }

/**
 * Either report may be null. When exactly one is null, a contradiction is recorded and evaluation
 * continues with the other, so every rule then ends FAILED with an incompleteness problem.
 * Contradictions accumulate in one mutable list across all checks and are returned distinct and
 * sorted, so repeats raised by different paths collapse.
 */
internal fun evaluateP5TransformEvidence(
    inputs: List<StigP5TransformReviewInput>,
    rewriteReport: BitcodeRewriteReport?,
    bodyValidation: LlvmIrTransformValidationReport?
): StigP5TransformEvidence {
    // Identities are derived from each rule and duplicates are kept, so the size of this list is
    // the raw rule count that is later compared with configuredRuleCount.
    val identities = inputs.map { analysisTransformIdentity(it.rule) }
    val contradictions = mutableListOf<String>()
    // Each identity seen more than once is reported once; later associate calls keep only the last
    // input for such an identity.
    val duplicateIdentities = identities.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    if (duplicateIdentities.isNotEmpty()) {
        contradictions += "The activity transform inventory contains duplicate rule identities: ${duplicateIdentities.sorted().joinToString()}."
    }

    // True when exactly one of the two reports is present.
    if ((rewriteReport == null) != (bodyValidation == null)) {
        contradictions += "P5 transform evidence is partial: bitcode_rewrites.json and " +
            "bitcode_transform_validation.json must either both exist or both be absent."
    }
    // Without either report nothing can be compared, so every rule becomes NOT_RUN with no
    // post-rewrite symbols and no body accounting.
    if (rewriteReport == null && bodyValidation == null) {
        return StigP5TransformEvidence(
            rules = inputs.associate {
                val identity = analysisTransformIdentity(it.rule)
                identity to StigP5TransformRuleEvidence(
                    identity = identity,
                    state = StigP5TransformValidationState.NOT_RUN,
                    exactPostRewriteDefinitionSymbols = emptyList(),
                    facts = listOf("P5 transform artifacts are not available."),
                    problems = listOf("P5 application and final-module validation have not run.")
                )
            },
            contradictions = contradictions.distinct().sorted(),
            bodyRuleAccounting = null
        )
    }

    // A missing rewrite report is treated as an empty entry list, so later checks see no
    // applications at all.
    val entries = rewriteReport?.entries.orEmpty()
    // Entries without a ruleId are dropped here and never count toward any rule, but they still
    // feed the alias-target check below.
    val entriesByIdentity = entries.mapNotNull { entry -> entry.ruleId?.let { it to entry } }
        .groupBy({ it.first }, { it.second })
    val inputsByIdentity = inputs.groupBy { analysisTransformIdentity(it.rule) }
    // Rule kinds whose effect is a compiler policy rather than a post-link rewrite. Rules of these
    // kinds are exempt from the missing-application, accountability and empty-input checks.
    val compilerPolicyRuleKinds = setOf(
        BitcodeRewriteKind.SET_FUNCTION_INLINING
    )
    val compilerPolicyIdentities = inputs
        .filter { it.rule.kind in compilerPolicyRuleKinds }
        .mapTo(HashSet()) { analysisTransformIdentity(it.rule) }
    // Expected symbols per identity are the P5 input matches, canonicalized, de-duplicated and
    // sorted. The P3 matches are used only for facts and body accounting.
    val expectedByIdentity = inputs.associate { input ->
        analysisTransformIdentity(input.rule) to input.p5InputExactSymbols
            .map(::canonicalLlvmSymbol)
            .distinct()
            .sorted()
    }
    // Same shape as expectedByIdentity but built from reported entry names, so the two maps can be
    // compared list to list.
    val observedByIdentity = entriesByIdentity.mapValues { (_, ruleEntries) ->
        ruleEntries.map { canonicalLlvmSymbol(it.name) }.distinct().sorted()
    }
    // Both sides are canonicalized so that alias lookups use the same spelling as the expected and
    // observed symbols.
    val functionAliasTargets = rewriteReport?.functionAliasTargets.orEmpty()
        .mapKeys { canonicalLlvmSymbol(it.key) }
        .mapValues { canonicalLlvmSymbol(it.value) }
    // Collected from every entry regardless of rule, so an alias target only has to be a reported
    // definition of some rule.
    val reportedDefinitionSymbols = entries
        .mapTo(HashSet()) { canonicalLlvmSymbol(it.name) }
    // An alias must point to a different symbol that the report lists as a rewritten definition.
    functionAliasTargets.forEach { (alias, target) ->
        if (alias == target || target !in reportedDefinitionSymbols) {
            contradictions += "P5 post-rewrite function alias '$alias' has invalid reported definition target '$target'."
        }
    }

    // A symbol rewritten twice by the same rule is a contradiction. The same symbol under two
    // different rules is not caught here.
    entriesByIdentity.forEach { (identity, ruleEntries) ->
        val duplicates = ruleEntries.groupingBy { canonicalLlvmSymbol(it.name) }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        if (duplicates.isNotEmpty()) {
            contradictions += "P5 reported duplicate rewrite applications for rule '$identity': " +
                duplicates.sorted().joinToString() + "."
        }
    }

    // Only rules with at least one P5 input match must appear in the report, and compiler-policy
    // rules never have to.
    val accountableRuleIdentities = expectedByIdentity.filterValues { it.isNotEmpty() }.keys - compilerPolicyIdentities
    val reportedRuleIdentities = entriesByIdentity.keys
    val missingReportedRules = (accountableRuleIdentities - reportedRuleIdentities).sorted()
    // Any reported rule identity that no configured rule produces counts as unknown.
    val unknownReportedRules = (reportedRuleIdentities - identities.toSet()).sorted()
    if (missingReportedRules.isNotEmpty()) {
        contradictions += "bitcode_rewrites.json omits P5 rewrite applications for rules with P5 input matches: " +
            missingReportedRules.joinToString() + "."
    }
    if (unknownReportedRules.isNotEmpty()) {
        contradictions += "bitcode_rewrites.json records P5 rewrite applications for rules absent from the active " +
            "activity transform rules: ${unknownReportedRules.joinToString()}."
    }

    // Rule kinds that replace a function body and therefore get a final-module shape check; all
    // other kinds get the body state NOT_APPLICABLE.
    val bodyCheckedRuleKinds = setOf(
        BitcodeRewriteKind.REWRITE_FUNCTION_TO_NOP,
        BitcodeRewriteKind.REWRITE_FUNCTION_TO_NO_RETURN,
        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER,
        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_MODEL
    )
    val ruleLevelBodyValidation = bodyValidation
    var bodyRuleAccounting: StigP5BodyRuleAccounting? = null
    // Insertion-ordered set of identities that the validator could not match but whose rewrite
    // applications are complete. Membership in this set turns an unmatched result into an accepted
    // elimination.
    val optimizedAwayBodyRules = LinkedHashSet<String>()
    if (ruleLevelBodyValidation != null) {
        // Compares the validator's count with the identity list including duplicates.
        if (ruleLevelBodyValidation.configuredRuleCount != identities.size) {
            contradictions += "bitcode_transform_validation.json reports " +
                "${ruleLevelBodyValidation.configuredRuleCount} configured transform rules, but the activity has " +
                "${identities.size} active activity transform rules."
        }

        // Three nested counts: body-checked rules, those among them with P3 matches, and those
        // with P5 input matches.
        val checkedBodyRuleCount = inputs.count { it.rule.kind in bodyCheckedRuleKinds }
        val p3MatchedBodyRuleCount = inputs.count {
            it.rule.kind in bodyCheckedRuleKinds && it.expectedExactSymbols.isNotEmpty()
        }
        val p5InputMatchedBodyRuleCount = inputs.count {
            it.rule.kind in bodyCheckedRuleKinds && it.p5InputExactSymbols.isNotEmpty()
        }
        if (ruleLevelBodyValidation.checkedRuleCount != checkedBodyRuleCount) {
            contradictions += "P5 checked ${ruleLevelBodyValidation.checkedRuleCount} transform body rule(s), " +
                "but $checkedBodyRuleCount current activity rule(s) require final-P5 body validation."
        }
        // Unmatched rules backed by complete rewrite applications are treated as removed by optimization.
        ruleLevelBodyValidation.unmatchedRules.forEach { unmatched ->
            val identity = unmatched
            // An unmatched identity absent from the inputs is unknown. One with no P5 input
            // matches falls through every branch and is ignored, since there was nothing to
            // rewrite.
            val expected = expectedByIdentity[identity]
            when {
                expected == null -> contradictions += "P5 final-module validation reported unknown rule '$identity'."
                // Elimination is accepted only when all of these hold: the rule is the sole input
                // for its identity, its P5 input matches and reported definitions agree after
                // alias resolution, at least one entry exists, and every entry carries the rule's
                // kind.
                expected.isNotEmpty() && !hasExactRewriteApplications(
                    inputsByIdentity = inputsByIdentity,
                    expectedByIdentity = expectedByIdentity,
                    observedByIdentity = entriesByIdentity,
                    compilerPolicyIdentities = compilerPolicyIdentities,
                    postRewriteDefinitionSymbolsByIdentity = observedByIdentity,
                    functionAliasTargets = functionAliasTargets,
                    identity = identity
                ) -> {
                    contradictions += "P5 final-module validation did not match rule '$identity', and bitcode_rewrites.json " +
                        "has no complete P5 rewrite applications proving that optimization removed its definitions."
                }
                // Reached only when the complete-applications check passed.
                expected.isNotEmpty() -> optimizedAwayBodyRules += identity
            }
        }
        val finalModuleMatchedRuleCount = ruleLevelBodyValidation.matchedRuleCount
        val removedAfterOptimizationCount = optimizedAwayBodyRules.size
        // Example: the validator matched 2 rules and 1 unmatched rule was accepted as eliminated,
        // giving 3 accounted. If 3 body rules have P5 input matches, no contradiction is recorded;
        // if only 2 do, one is raised.
        val accountedBodyRuleCount = finalModuleMatchedRuleCount + optimizedAwayBodyRules.size
        // A body rule counts as unmatched if it had P3 matches but none in the P5 input, or if the
        // validator left it unmatched and it was not accepted as eliminated. Rules without P3
        // matches are never counted.
        val unmatchedBodyRuleCount = inputs.count { input ->
            val identity = analysisTransformIdentity(input.rule)
            input.rule.kind in bodyCheckedRuleKinds &&
                input.expectedExactSymbols.isNotEmpty() &&
                (input.p5InputExactSymbols.isEmpty() ||
                    (identity !in optimizedAwayBodyRules &&
                        ruleLevelBodyValidation.unmatchedRules.any { it == identity }))
        }
        bodyRuleAccounting = StigP5BodyRuleAccounting(
            checkedRuleCount = checkedBodyRuleCount,
            p3ExactMatchCount = p3MatchedBodyRuleCount,
            p5InputExactMatchCount = p5InputMatchedBodyRuleCount,
            matchedAfterOptimizationCount = finalModuleMatchedRuleCount,
            eliminatedAfterOptimizationCount = removedAfterOptimizationCount,
            unmatchedCount = unmatchedBodyRuleCount,
            accountedCount = accountedBodyRuleCount
        )
        if (accountedBodyRuleCount != p5InputMatchedBodyRuleCount) {
            contradictions += "P5 accounted for $finalModuleMatchedRuleCount transform rule(s) with a surviving " +
                "rewritten definition and ${optimizedAwayBodyRules.size} transform rule(s) whose exact rewrite " +
                "applications were eliminated after P5 optimization, but $p5InputMatchedBodyRuleCount current " +
                "activity rule(s) match the linked P5 input before post-link rewrites."
        }
        // Each shape violation becomes its own contradiction naming the rule, symbol, expected
        // shape and actual shape.
        ruleLevelBodyValidation.violations.forEach { violation ->
            val identity = violation.ruleId
            contradictions += "P5 final-module validation contradicted rule '$identity' for '${violation.symbol}': " +
                "expected ${violation.expectedShape}, observed ${violation.actualShape}."
        }
    }
    // Violations the rewrite report flags about itself become global contradictions here. Below,
    // each is also attributed to any rule whose definitions include its symbol.
    rewriteReport?.validation?.violations.orEmpty().forEach { violation ->
        contradictions += "P5 rewrite report is internally invalid for '${violation.name}': ${violation.message}"
    }

    // With duplicate identities, associate keeps the evidence built from the last input.
    val perRule = inputs.associate { input ->
        val rule = input.rule
        val identity = analysisTransformIdentity(rule)
        // The key is always present because expectedByIdentity was built from the same inputs.
        val expectedSymbols = expectedByIdentity.getValue(identity)
        val ruleEntries = entriesByIdentity[identity].orEmpty()
        val observedSymbols = observedByIdentity[identity].orEmpty()
        // Definitions the rule reported that no expected symbol resolves to, either directly or
        // through an alias.
        val unexpected = unaccountedAppliedDefinitions(
            compilerPolicyIdentities,
            observedByIdentity,
            expectedByIdentity,
            functionAliasTargets,
            identity
        )
        // Expected symbols with no reported definition under this rule, either directly or through
        // an alias.
        val missing = unresolvedExpectedSymbols(
            compilerPolicyIdentities,
            expectedByIdentity,
            observedByIdentity,
            functionAliasTargets,
            identity
        )
        // Entries whose kind string differs from the enum name of the configured rule kind.
        val wrongKind = ruleEntries.filterNot { it.kind == rule.kind.name }
        val bodyViolations = ruleLevelBodyValidation?.violations.orEmpty()
            .filter { it.ruleId == identity }
        val bodyUnmatched = ruleLevelBodyValidation?.unmatchedRules.orEmpty()
            .any { it == identity }
        val bodyAccountedForOptimization = bodyUnmatched && identity in optimizedAwayBodyRules
        // Report violations are attributed to this rule by canonical symbol, so a symbol shared
        // with another rule's definitions is attributed to both rules.
        val reportProblems = rewriteReport?.validation?.violations.orEmpty()
            .filter { canonicalLlvmSymbol(it.name) in observedSymbols }
        val problems = mutableListOf<String>()
        // After the early return, this fires only when one report is missing, and it marks every
        // rule FAILED.
        if (rewriteReport == null || ruleLevelBodyValidation == null) {
            problems += "P5 transform evidence is incomplete."
        }
        // A rule with nothing to rewrite in the P5 input fails unless it is a compiler-policy
        // rule.
        if (expectedSymbols.isEmpty() && identity !in compilerPolicyIdentities) {
            problems += "The linked P5 input before post-link rewrites contains no exact LLVM symbol matching this rule."
        }
        // Recorded both as a per-rule problem and, with the identity, as a global contradiction.
        if (missing.isNotEmpty() || unexpected.isNotEmpty()) {
            problems += "P5 rewrite applications in bitcode_rewrites.json differ from the P5 input matches " +
                "after resolving function aliases: missingApplications=${missing.joinToString().ifEmpty { "none" }}, " +
                "unexpectedApplications=${unexpected.joinToString().ifEmpty { "none" }}."
            contradictions += "P5 rewrite applications in bitcode_rewrites.json for rule '$identity' differ from the " +
                "P5 input matches after function-alias resolution: missingApplications=" +
                "${missing.joinToString().ifEmpty { "none" }}, unexpectedApplications=" +
                "${unexpected.joinToString().ifEmpty { "none" }}."
        }
        if (wrongKind.isNotEmpty()) {
            val appliedKinds = wrongKind.map { it.kind }.distinct().sorted().joinToString()
            problems += "P5 applied a different rewrite kind than ${rule.kind.name}."
            contradictions += "P5 applied rule '$identity' with rewrite kind(s) $appliedKinds instead of ${rule.kind.name}."
        }
        // An unmatched rule accepted as eliminated by optimization, or one with no P5 input
        // matches, is not a problem.
        if (bodyUnmatched && !bodyAccountedForOptimization && expectedSymbols.isNotEmpty()) {
            problems += "P5 final-module body validation did not match this rule."
        }
        if (bodyViolations.isNotEmpty()) {
            problems += "P5 final-module body validation found ${bodyViolations.size} violation(s)."
        }
        if (reportProblems.isNotEmpty()) {
            problems += "P5 rewrite validation found ${reportProblems.size} invalid application(s)."
        }

        // The state depends only on whether any problem string was collected; facts never affect
        // it.
        val state = when {
            rewriteReport == null && ruleLevelBodyValidation == null -> StigP5TransformValidationState.NOT_RUN
            problems.isEmpty() -> StigP5TransformValidationState.PASSED
            else -> StigP5TransformValidationState.FAILED
        }
        // The order gives precedence to a missing report, an inapplicable kind and an empty P5
        // input. An eliminated rule reads as eliminated even though it was also unmatched, and
        // VIOLATION is reached only for rules the validator did not leave unmatched.
        val bodyState = when {
            ruleLevelBodyValidation == null -> "NOT_RUN"
            rule.kind !in bodyCheckedRuleKinds -> "NOT_APPLICABLE"
            expectedSymbols.isEmpty() -> "NOT_IN_P5_INPUT"
            bodyAccountedForOptimization -> "ELIMINATED_AFTER_P5_OPTIMIZATION"
            bodyUnmatched -> "UNMATCHED"
            bodyViolations.isNotEmpty() -> "VIOLATION"
            else -> "MATCHED"
        }
        // Recomputes this rule's duplicate applications so they can require further analysis and
        // be listed among its contradictory symbols.
        val duplicateObserved = ruleEntries.groupingBy { canonicalLlvmSymbol(it.name) }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        identity to StigP5TransformRuleEvidence(
            identity = identity,
            state = state,
            exactPostRewriteDefinitionSymbols = observedSymbols,
            facts = buildList {
                add("P3 exact matched LLVM symbols=${
                    input.expectedExactSymbols.map(::canonicalLlvmSymbol).distinct().sorted().joinToString()
                        .ifEmpty { "none" }
                }")
                add("P5 input exact matched LLVM symbols=${expectedSymbols.joinToString().ifEmpty { "none" }}")
                add("P5 post-rewrite exact definition symbols=${observedSymbols.joinToString().ifEmpty { "none" }}")
                // Lists, as sorted alias->target pairs, only the aliases whose target is one of
                // this rule's definitions.
                add(
                    "P5 post-rewrite exact function aliases=${
                        functionAliasTargets
                            .filterValues { it in observedSymbols }
                            .toSortedMap()
                            .entries
                            .joinToString(transform = { "${it.key}->${it.value}" })
                            .ifEmpty { "none" }
                    }"
                )
                add("rewriteKind=${rule.kind.name}")
                if (identity in compilerPolicyIdentities) {
                    add("Inlining is a pre-optimization compiler policy; post-link rewrite-application checks are not applicable.")
                }
                add("finalP5BodyValidation=$bodyState")
            },
            problems = problems.distinct(),
            finalBodyState = bodyState,
            requiresAdditionalAnalysis = duplicateObserved.isNotEmpty() ||
                missing.isNotEmpty() ||
                unexpected.isNotEmpty() ||
                (expectedSymbols.isNotEmpty() && bodyUnmatched && !bodyAccountedForOptimization) ||
                wrongKind.isNotEmpty() ||
                bodyViolations.isNotEmpty() ||
                reportProblems.isNotEmpty(),
            contradictoryExactSymbols = (missing + unexpected + wrongKind.map { canonicalLlvmSymbol(it.name) } +
                bodyViolations.map { canonicalLlvmSymbol(it.symbol) } +
                reportProblems.map { canonicalLlvmSymbol(it.name) } + duplicateObserved)
                .distinct()
                .sorted()
        )
    }
    // Contradictions are de-duplicated and sorted so the result does not depend on the order in
    // which checks ran.
    return StigP5TransformEvidence(perRule, contradictions.distinct().sorted(), bodyRuleAccounting)
}

/**
 * Returns the definition that satisfies an expected symbol for a rule. That is the symbol itself
 * if the rule reported it, otherwise its alias target if the rule reported that, otherwise null.
 * Example: expected a, alias a->b and reported [b] give b; reported [c] gives null.
 */
private fun resolvedAppliedDefinition(
    postRewriteDefinitionSymbolsByIdentity: Map<String, List<String>>,
    functionAliasTargets: Map<String, String>,
    identity: String,
    expectedSymbol: String
): String? {
    val postRewriteDefinitions = postRewriteDefinitionSymbolsByIdentity[identity].orEmpty()
    return when {
        expectedSymbol in postRewriteDefinitions -> expectedSymbol
        // A symbol with no alias looks up null, which is never in the list, so this branch cannot
        // match.
        functionAliasTargets[expectedSymbol] in postRewriteDefinitions -> functionAliasTargets[expectedSymbol]
        else -> null
    }
}

/**
 * Expected symbols of the rule that resolve to no reported definition. The result is empty for
 * compiler-policy rules, which are not expected to be rewritten post-link.
 */
private fun unresolvedExpectedSymbols(
    compilerPolicyIdentities: Set<String>,
    expectedByIdentity: Map<String, List<String>>,
    postRewriteDefinitionSymbolsByIdentity: Map<String, List<String>>,
    functionAliasTargets: Map<String, String>,
    identity: String
): List<String> {
    if (identity in compilerPolicyIdentities) return emptyList()
    return expectedByIdentity.getValue(identity)
        .filter { resolvedAppliedDefinition(postRewriteDefinitionSymbolsByIdentity, functionAliasTargets, identity, it) == null }
}

/**
 * Reported definitions of the rule that are not reached by resolving any expected symbol. Example:
 * expected [a, x], alias a->b and reported [b, c] leave c unaccounted, while x is reported as
 * missing by the sibling helper.
 */
private fun unaccountedAppliedDefinitions(
    compilerPolicyIdentities: Set<String>,
    postRewriteDefinitionSymbolsByIdentity: Map<String, List<String>>,
    expectedByIdentity: Map<String, List<String>>,
    functionAliasTargets: Map<String, String>,
    identity: String
): List<String> {
    // For compiler-policy rules no expected symbol is resolved, so every reported definition under
    // that identity is returned.
    if (identity in compilerPolicyIdentities) return postRewriteDefinitionSymbolsByIdentity[identity].orEmpty()
    val resolvedExpected = expectedByIdentity.getValue(identity)
        .mapNotNullTo(HashSet()) {
            resolvedAppliedDefinition(postRewriteDefinitionSymbolsByIdentity, functionAliasTargets, identity, it)
        }
    return postRewriteDefinitionSymbolsByIdentity[identity].orEmpty()
        .filterNot { it in resolvedExpected }
}

/**
 * Decides whether an unmatched body rule can be treated as removed by optimization; every
 * condition must hold.
 */
private fun hasExactRewriteApplications(
    inputsByIdentity: Map<String, List<StigP5TransformReviewInput>>,
    expectedByIdentity: Map<String, List<String>>,
    observedByIdentity: Map<String, List<BitcodeRewriteEntry>>,
    compilerPolicyIdentities: Set<String>,
    postRewriteDefinitionSymbolsByIdentity: Map<String, List<String>>,
    functionAliasTargets: Map<String, String>,
    identity: String
): Boolean {
    // A missing or duplicated identity yields false, because there is then no single rule kind to
    // check entries against.
    val input = inputsByIdentity[identity]?.singleOrNull() ?: return false
    val expected = expectedByIdentity.getValue(identity)
    val entries = observedByIdentity[identity].orEmpty()
    // With no expected symbols there is nothing that could have been eliminated.
    return if (expected.isEmpty()) {
        false
    } else {
        unresolvedExpectedSymbols(
            compilerPolicyIdentities,
            expectedByIdentity,
            postRewriteDefinitionSymbolsByIdentity,
            functionAliasTargets,
            identity
        ).isEmpty() &&
            unaccountedAppliedDefinitions(
                compilerPolicyIdentities,
                postRewriteDefinitionSymbolsByIdentity,
                expectedByIdentity,
                functionAliasTargets,
                identity
            ).isEmpty() &&
            entries.isNotEmpty() &&
            entries.all { it.kind == input.rule.kind.name }
    }
}
