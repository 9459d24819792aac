/*
 * Audits a captured analysis evidence archive and condenses it into a mechanical report. It first
 * re-indexes each captured LLVM module and compares it against its stored index sidecar. It then
 * counts compiler inputs and compilation units, and checks recorded original symbol ranges against
 * the full module. Finally it recomputes each active transform rule's selector matches at the P3
 * and P5 pre-transform checkpoints, and compares them and the P5 rewrite/validation evidence with
 * the transform review. Disagreements are appended to the caller's issues list, absent artifacts
 * are recorded as unavailable checks, and unsupported schemas or malformed inputs abort through
 * require.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.engine.llvm.LlvmReviewIndexer
import ai.melrora.stig.engine.llvm.LlvmReviewModuleIndex
import ai.melrora.stig.engine.llvm.LlvmReviewSymbol
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.support.demangleSymbols

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.util.Locale

import org.gradle.process.ExecOperations

fun auditAnalysisMechanics(
    items: List<AnalysisEvidenceArchiveItem>,
    execOperations: ExecOperations?,
    issues: MutableList<StigEvidenceAuditIssue>,
    progress: (String) -> Unit,
): StigEvidenceMechanicalAudit {
    // Keyed by archive path; if two items share a path, associate keeps the last file.
    val files = items.associate { it.path to it.file }
    val objectMapper = jacksonObjectMapper()
    val unavailable = mutableListOf<String>()
    val modules = mutableListOf<StigEvidenceAuditModule>()
    val counts = mutableListOf<StigEvidenceAuditCount>()

    // A checkpoint whose module is absent is noted as unavailable and dropped from the resulting
    // map, so later lookups by that checkpoint name return null.
    val indexes = reviewLlvmCheckpoints.mapNotNull { (checkpoint, path) ->
        val source = files[path] ?: run {
            unavailable += "LLVM inventory: $path"
            return@mapNotNull null
        }
        progress("auditing $path (${source.length()} bytes)")
        // The index is always rebuilt from the module bytes, and the captured sidecar is judged
        // against this fresh result rather than used in its place.
        val index = LlvmReviewIndexer.index(source)
        val indexPath = "llvm/index-$checkpoint.json"
        val sidecar = files[indexPath]?.let { objectMapper.readValue(it, LlvmReviewModuleIndex::class.java) }
        if (sidecar != null) {
            // An unknown schema id or version throws and stops the whole audit, whereas content
            // mismatches below are only recorded as issues.
            require(sidecar.schemaId == "ai.melrora.stig/llvm-review-index" && sidecar.schemaVersion == 1) {
                "Unsupported $indexPath."
            }
            if (sidecar.sha256 != index.sha256 || sidecar.bytes != index.bytes) {
                auditIssue(issues, "llvmIndex", indexPath, "Module identity disagrees with $path.")
            }
            val sidecarSymbols = sidecar.symbols.keys
            val moduleSymbols = index.symbols.keys
            // Set differences in both directions: a module with {a, b} and a sidecar with {b, c}
            // give missing=[a] and extra=[c].
            val missing = moduleSymbols - sidecarSymbols
            val extra = sidecarSymbols - moduleSymbols
            if (missing.isNotEmpty() || extra.isNotEmpty()) {
                auditIssue(
                    issues,
                    "llvmIndex",
                    indexPath,
                    "Symbol inventory disagrees with $path: missing=$missing; extra=$extra.",
                )
            }
            // Only symbols present on both sides are compared field by field, so each symbol in
            // missing or extra is reported once, in the inventory issue above.
            for (symbol in moduleSymbols.intersect(sidecarSymbols)) {
                if (!index.symbols.getValue(symbol).sameIndexedDefinition(sidecar.symbols.getValue(symbol))) {
                    auditIssue(
                        issues,
                        "llvmIndex",
                        indexPath,
                        "Symbol $symbol has inconsistent state, alias target, byte range, or SHA-256 in $path.",
                    )
                }
            }
        } else {
            unavailable += "Captured index comparison: $indexPath"
        }
        // The module summary is added whether or not a sidecar existed; three FUNCTION symbols
        // sharing one state collapse to a single sorted key "FUNCTION/<that state>" with count 3.
        modules += StigEvidenceAuditModule(
            artifact = path,
            bytes = index.bytes,
            sha256 = index.sha256,
            symbolsByKindAndState = index.symbols.values
                .groupingBy { "${it.kind}/${it.state}" }
                .eachCount()
                .toSortedMap(),
        )
        // The pairs become a map from checkpoint name to its fresh index.
        checkpoint to index
    }.toMap()

    // p1 reads compile_commands.json while p2, p3 and p5 read compile_commands.llvm.json; a
    // missing file is skipped without an unavailable entry.
    for ((stage, inputName) in listOf("p1" to "compile_commands.json") +
        listOf("p2", "p3", "p5").map { it to "compile_commands.llvm.json" }) {
        val path = "compilation/$stage/$inputName"
        auditJson(files, objectMapper, path)?.let { commands ->
            require(commands.isArray) { "Compiler input inventory must be an array: $path" }
            counts += StigEvidenceAuditCount(path, "compiler command entries", commands.size())
            counts += StigEvidenceAuditCount(
                path,
                "distinct compiler input files",
                commands.map { it.path("file").asText() }.distinct().size,
            )
        }
    }
    for ((stage, description) in listOf(
        "p3" to "P3-selected native compilation units",
        "p4" to "softwareUnderAnalysis native compilation units",
        "p5" to "P5 compilation-unit entries",
    )) {
        val path = "compilation/$stage/compilation_units.txt"
        // Counts non-blank lines only; useLines closes the file after counting.
        files[path]?.let { counts += StigEvidenceAuditCount(path, description, it.useLines { lines -> lines.count { line -> line.isNotBlank() } }) }
    }

    val proposalPath = "configuration/derived/source_code_analysis_configuration.proposed.json"
    auditJson(files, objectMapper, proposalPath)?.let { root ->
        mapOf(
            "provenanceOwnerCompileUnits" to "transform-owner provenance compilation units",
            "selectedAnalysisCompileUnits" to "selected analysis native compilation units",
            "selectedAnalysisSources" to "P5-provided or synthesized source compilation units",
        ).forEach { (field, description) ->
            root[field]?.takeIf { it.isArray }?.let { counts += StigEvidenceAuditCount("$proposalPath:$field", description, it.size()) }
        }
    }

    val originalPath = "review/original_transform_evidence.json"
    // Original ranges can only be checked against the fullLlvm checkpoint; without it the check is
    // marked unavailable.
    val fullIndex = indexes["fullLlvm"]
    auditJson(files, objectMapper, originalPath)?.let { original ->
        if (fullIndex == null) {
            unavailable += "Original byte ranges: $originalPath"
        } else {
            original.path("rules").forEach { rule ->
                rule.path("originalMatches").forEach { match ->
                    val symbol = match.path("symbol").asText()
                    // A match with no "original" or a JSON null one is skipped, not reported.
                    val recorded = match.get("original")?.takeUnless { it.isNull }?.let {
                        objectMapper.treeToValue(it, LlvmReviewSymbol::class.java)
                    }
                    // A symbol missing from the full index yields null, which is not true, so it
                    // is reported as a disagreement as well.
                    if (recorded != null && fullIndex.symbols[symbol]?.sameIndexedDefinition(recorded) != true) {
                        auditIssue(
                            issues,
                            "llvmOriginalRange",
                            originalPath,
                            "${rule.path("identity").asText()}: original $symbol disagrees with llvm/full/module.ll.",
                        )
                    }
                }
            }
        }
    } ?: run { unavailable += "Original excerpt verification: $originalPath" }

    val reviewPath = "review/transform_review.json"
    val transformReview = auditJson(files, objectMapper, reviewPath)
    val registryPath = "configuration/bitcode_transform_registry.json"
    // Rules are keyed by analysisTransformIdentity; if two rules share an identity, associateBy
    // keeps the last.
    val registry = auditJson(files, objectMapper, registryPath)?.path("rules")?.map {
        objectMapper.treeToValue(it, BitcodeTransformRule::class.java)
    }?.associateBy { analysisTransformIdentity(it) }
    val effectivePath = "configuration/derived/effective_bitcode_transforms.json"
    val effectiveRules = auditJson(files, objectMapper, effectivePath)?.path("rules")?.map {
        objectMapper.treeToValue(it, BitcodeTransformRule::class.java)
    }?.associateBy { analysisTransformIdentity(it) }
    // Only names starting with "_Z", the Itanium C++ mangling prefix, are collected from every
    // indexed checkpoint, and only when effective rules exist to use them.
    val symbols = if (effectiveRules == null) emptyList() else indexes.values
        .flatMap { it.symbols.keys }
        .filter { it.startsWith("_Z") }
        .distinct()
        .sorted()
    val demangled = if (symbols.isEmpty()) {
        emptyMap()
    } else {
        // ExecOperations is required only when there is something to demangle; a null value then
        // throws.
        val tool = requireNotNull(execOperations) { "Selector audit requires pinned ${StigLlvmToolchain.tool("llvm-cxxfilt")}." }
        demangleSymbols(tool, symbols).also {
            // Every requested name must come back, so the names lookup in auditSelectorMatches
            // falls back to the raw symbol only for names that were never sent.
            require(it.keys.containsAll(symbols)) { "Pinned ${StigLlvmToolchain.tool("llvm-cxxfilt")} did not resolve the LLVM inventory." }
        }
    }
    // Coverage is computed before the guard below, so it is present even when the selector audit
    // cannot run; its inputs may be null.
    val coverage = auditRewriteDefinitionCoverage(effectiveRules?.values, transformReview, indexes, demangled)
    // The selector and application audit needs the review, registry and effective rules plus both
    // the p3 and p5PreTransform indexes; otherwise control falls to the unavailable note at the
    // end.
    if (transformReview != null && registry != null && effectiveRules != null &&
        indexes["p3"] != null && indexes["p5PreTransform"] != null) {
        val reviews = transformReview.path("transformReviews").toList()
        val identities = reviews.map { it.path("identity").asText() }
        // Checked up front because reviews.single further down would throw on a duplicated
        // identity.
        require(identities.distinct().size == identities.size) { "Duplicate transform review identity." }
        val activeIdentities = effectiveRules.keys
        // Active rules without a review are reported here; reviews whose identity has no effective
        // rule are reported inside the loop below.
        val missingReviews = activeIdentities - identities.toSet()
        if (missingReviews.isNotEmpty()) {
            auditIssue(
                issues,
                "transformConfiguration",
                reviewPath,
                "Effective active rules are missing from transformReviews: ${missingReviews.sorted()}.",
            )
        }
        val inputs = reviews.mapNotNull { review ->
            val identity = review.path("identity").asText()
            val registryRule = registry[identity]
            // A missing registry definition is reported, but the review is still audited against
            // its effective rule.
            if (registryRule == null) {
                auditIssue(issues, "transformRegistry", registryPath, "Active rule $identity has no captured project registry rule definition.")
            }
            // A review with no effective rule is dropped, so it produces neither an input nor an
            // audited rule.
            val rule = effectiveRules[identity] ?: run {
                auditIssue(issues, "transformConfiguration", effectivePath, "Active rule $identity is missing from the effective configuration.")
                return@mapNotNull null
            }
            if (review.path("kind").asText() != rule.kind.name) {
                auditIssue(issues, "transformKind", reviewPath, "$identity: kind disagrees with $effectivePath.")
            }
            // The order matters: expected[0] is the P3 result and expected[1] the P5 pre-transform
            // result, as the constructor below reads them by position.
            val expected = listOf(
                "p3" to "exactMatchedSymbols",
                "p5PreTransform" to "p5InputMatchedSymbols",
            ).map { (checkpoint, field) ->
                val index = indexes.getValue(checkpoint)
                val derived = index.symbols.values
                    .filter { symbol -> auditSelectorMatches(rule, symbol, index, demangled) }
                    .map { it.symbol }
                    .sorted()
                // Recorded names are canonicalised and sorted, as derived is, so order and
                // spelling differences alone never raise an issue.
                val recorded = review.get(field)?.takeIf { it.isArray }?.map { it.asText().canonicalLlvmSymbol() }?.sorted()
                when {
                    recorded != null && recorded != derived -> auditIssue(
                        issues,
                        "transformSelector",
                        "$reviewPath:$field",
                        "$identity: expected $derived from ${reviewLlvmCheckpoints.getValue(checkpoint)}; recorded $recorded.",
                    )
                    // An absent or non-array recorded field is not a contradiction; it is listed
                    // as unavailable and the derived list is still used.
                    recorded == null -> unavailable += "$identity: $reviewPath:$field"
                }
                derived
            }
            StigP5TransformReviewInput(
                rule = rule,
                expectedExactSymbols = expected[0],
                p5InputExactSymbols = expected[1],
            )
        }
        val rewritePath = "llvm/p5/bitcode_rewrites.json"
        val validationPath = "llvm/p5/bitcode_transform_validation.json"
        val rewrites = files[rewritePath]?.let { objectMapper.readValue(it, BitcodeRewriteReport::class.java) }
        val validation = files[validationPath]?.let { objectMapper.readValue(it, LlvmIrTransformValidationReport::class.java) }
        // The evaluation below still runs with whichever report is null.
        if (rewrites == null || validation == null) {
            unavailable += "P5 application/body validation requires $rewritePath and $validationPath."
        }
        val p5Evidence = evaluateP5TransformEvidence(inputs, rewrites, validation)
        p5Evidence.contradictions.forEach {
            auditIssue(issues, "transformApplication", "$rewritePath / $validationPath", it)
        }
        // Both alias sides are canonicalised so they compare with the canonical P5 input symbols
        // used in the filter further down.
        val rewriteAliases = rewrites?.functionAliasTargets.orEmpty()
            .map { (source, target) -> source.canonicalLlvmSymbol() to target.canonicalLlvmSymbol() }
            .toMap()
        val audited = inputs.map { input ->
            val identity = analysisTransformIdentity(input.rule)
            // Exactly one review matches, because identities were checked to be distinct and every
            // input came from a review.
            val recorded = reviews.single { it.path("identity").asText() == identity }
            // getValue throws if the P5 evaluation has no entry for this identity.
            val evidence = p5Evidence.rules.getValue(identity)
            // Per-rule problems are reported only when some exact symbol is contradictory.
            if (evidence.contradictoryExactSymbols.isNotEmpty()) {
                evidence.problems.forEach { auditIssue(issues, "transformApplication", rewritePath, "$identity: $it") }
            }
            // The recorded final body state is compared only when present and non-null.
            recorded.get("p5FinalBodyState")?.takeIf { !it.isNull }?.asText()?.let { recordedState ->
                if (recordedState != evidence.finalBodyState) {
                    auditIssue(
                        issues,
                        "transformFinalBody",
                        reviewPath,
                        "$identity: p5FinalBodyState=$recordedState; P5 evidence gives ${evidence.finalBodyState}.",
                    )
                }
            }
            // For an elimination claim, each post-rewrite definition must be gone from the p5Final
            // module; any that remain are reported.
            if (evidence.finalBodyState == "ELIMINATED_AFTER_P5_OPTIMIZATION") {
                val finalIndex = indexes["p5Final"]
                if (finalIndex == null) {
                    unavailable += "$identity: final-module elimination check"
                } else {
                    val surviving = evidence.exactPostRewriteDefinitionSymbols.filter { it in finalIndex.symbols }
                    if (surviving.isNotEmpty()) {
                        auditIssue(
                            issues,
                            "transformFinalBody",
                            "llvm/p5/module.ll",
                            "$identity: definitions reported as removed still exist: $surviving.",
                        )
                    }
                }
            }
            StigEvidenceAuditRule(
                identity = identity,
                kind = input.rule.kind.name,
                p3ExactSymbols = input.expectedExactSymbols,
                p5InputExactSymbols = input.p5InputExactSymbols,
                appliedDefinitions = evidence.exactPostRewriteDefinitionSymbols,
                aliases = rewriteAliases.filterKeys { it in input.p5InputExactSymbols },
                finalBodyState = evidence.finalBodyState,
                p5Validation = evidence.state.name,
                reviewStatus = input.rule.reviewStatus.name,
                llvmDerivedBehavior = recorded.get("llvmDerivedBehavior"),
            )
        }
        // Counts inputs, so reviews skipped for lacking an effective rule are excluded.
        counts += StigEvidenceAuditCount(reviewPath, "active activity transform rules", inputs.size)
        counts += StigEvidenceAuditCount(
            "llvm/p3/module.ll",
            "P3-matched transform rules",
            inputs.count { it.expectedExactSymbols.isNotEmpty() },
        )
        counts += StigEvidenceAuditCount(
            "llvm/p3/module.ll",
            "P3 exact matched LLVM symbols across rules",
            inputs.sumOf { it.expectedExactSymbols.size },
        )
        counts += StigEvidenceAuditCount(
            "llvm/p5-pre-transform/module.ll",
            "P5 input matched transform rules",
            inputs.count { it.p5InputExactSymbols.isNotEmpty() },
        )
        counts += StigEvidenceAuditCount(
            "llvm/p5-pre-transform/module.ll",
            "P5 input exact matched LLVM symbols across rules",
            inputs.sumOf { it.p5InputExactSymbols.size },
        )
        if (rewrites != null) {
            counts += StigEvidenceAuditCount(
                rewritePath,
                "P5 rewrite applications to exact definitions",
                rewrites.entries.count { it.ruleId != null },
            )
            counts += StigEvidenceAuditCount(
                rewritePath,
                "P5 rewrite rule identities",
                rewrites.entries.mapNotNull { it.ruleId }.distinct().size,
            )
            counts += StigEvidenceAuditCount(rewritePath, "function alias symbols", rewrites.functionAliasTargets.size)
        }
        if (validation != null) {
            counts += StigEvidenceAuditCount(
                validationPath,
                "P5 final-module body-validation matches (rules)",
                validation.matchedRuleCount,
            )
        }
        // Early return with the full per-rule audit; repeated unavailable notes are removed here.
        return StigEvidenceMechanicalAudit(modules, counts, audited, unavailable.distinct(), coverage)
    }
    // Reached only when the guard at the selector audit failed; the rule list is then empty.
    unavailable += "P3/P5 selector and application audit requires $reviewPath, $registryPath, $effectivePath, and both input modules."
    return StigEvidenceMechanicalAudit(modules, counts, emptyList(), unavailable, coverage)
}

/**
 * Every field must be equal, so a one-byte shift in offset or length or a changed hash counts as a
 * different definition.
 */
private fun LlvmReviewSymbol.sameIndexedDefinition(other: LlvmReviewSymbol): Boolean =
    symbol == other.symbol &&
        kind == other.kind &&
        state == other.state &&
        aliasTarget == other.aliasTarget &&
        byteOffset == other.byteOffset &&
        byteLength == other.byteLength &&
        sha256 == other.sha256

fun auditSelectorMatches(
    rule: BitcodeTransformRule,
    symbol: LlvmReviewSymbol,
    index: LlvmReviewModuleIndex,
    names: Map<String, String>,
): Boolean {
    // A mangled symbol pins the rule to exactly one canonical name and bypasses the kind and
    // pattern checks below.
    rule.mangledSymbol?.let { return it.canonicalLlvmSymbol() == symbol.symbol }
    // Aliases are judged by the kind of the symbol they point to.
    val actualKind = if (symbol.kind == "ALIAS") symbol.aliasTarget?.let { index.symbols[it]?.kind } else symbol.kind
    // REWRITE_GLOBAL_ rules reject FUNCTION and IFUNC targets, and other rules reject GLOBAL; an
    // alias whose target is not indexed has a null kind and passes either way.
    val global = rule.kind.name.startsWith("REWRITE_GLOBAL_")
    val kindMatches = when {
        global && actualKind in setOf("FUNCTION", "IFUNC") -> false
        global -> true
        else -> actualKind != "GLOBAL"
    }
    if (!kindMatches) return false
    // The pattern is tried against the raw name and then against its demangled form, falling back
    // to the raw name when no demangling exists.
    return bitcodeTransformSymbolMatches(rule.symbol, symbol.symbol) ||
        bitcodeTransformSymbolMatches(rule.symbol, names[symbol.symbol] ?: symbol.symbol)
}

/**
 * Renders the audit as Markdown: module sizes, artifact counts and per-rule status tables, then
 * any unavailable checks as a bullet list.
 */
internal fun renderAnalysisMechanicalAudit(details: StigEvidenceMechanicalAudit): String = buildString {
    appendLine()
    appendLine("| Captured LLVM module | Bytes | MiB | Symbol counts by kind/state |")
    appendLine("|---|---:|---:|---|")
    details.modules.forEach {
        // Binary mebibytes: 2,097,152 bytes print as 2.000; Locale.ROOT keeps the decimal point a
        // period.
        val mibF = it.bytes / 1_048_576.0
        val mib = "%.3f".format(Locale.ROOT, mibF)
        appendLine("| `${it.artifact}` | ${it.bytes} | $mib | ${it.symbolsByKindAndState} |")
    }
    appendLine()
    appendLine("| Artifact | Counted unit | Count |")
    appendLine("|---|---|---:|")
    details.counts.forEach { appendLine("| `${it.artifact}` | ${it.unit} | ${it.count} |") }
    appendLine()
    appendLine("| Active rule | Review status | P5 validation | Final body state |")
    appendLine("|---|---|---|---|")
    details.rules.forEach {
        appendLine(
            "| ${reviewMarkdownText(it.identity)} | ${it.reviewStatus} | ${it.p5Validation} | ${it.finalBodyState ?: "UNAVAILABLE"} |",
        )
    }
    // The bullet list and its leading blank line are written only when some check was unavailable.
    if (details.unavailableChecks.isNotEmpty()) {
        appendLine()
        details.unavailableChecks.forEach { appendLine("- UNAVAILABLE: $it") }
    }
}

private fun auditJson(
    files: Map<String, File>,
    objectMapper: ObjectMapper,
    path: String,
): JsonNode? = files[path]?.let(objectMapper::readTree)

private fun auditIssue(
    issues: MutableList<StigEvidenceAuditIssue>,
    check: String,
    artifact: String,
    message: String,
) {
    // Issues accumulate in call order in the caller-owned list.
    issues += StigEvidenceAuditIssue(check, artifact, message)
}
