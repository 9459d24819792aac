/*
 * Builds the input for the analysis alignment review from archived evidence items.
 * buildAnalysisReviewInput wraps the items in StigReviewEvidence, then reads and merges problem
 * records from every problems.jsonl file. It derives one count per check from the transform
 * review, registry, proposal, P3 module and P5 rewrite and validation files, then adds sinks,
 * captured pipeline values and original transform rules. Each count is null when its evidence is
 * absent, so "unavailable" stays apart from zero. The evidence identity is a SHA-256 hash over the
 * artifact list, which is read only after every evidence file has been consulted.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.security.MessageDigest

// ---- top-level from StigAnalysisReviewInput.kt ----
/**
 * Input for the analysis alignment review, anchored to a schema id and pinned to a schema version.
 */
public data class StigAnalysisReviewInput(
    val schemaId: String = "ai.melrora.stig/analysis-alignment-input",
    val schemaVersion: Int = 2,
    val activity: String,
    val gradleProjectPath: String,
    val stigVersion: String,
    val evidenceIdentity: String,
    val configuration: List<StigReviewCount>,
    val sinks: List<StigReviewSink>,
    val sinkInventoryAvailable: Boolean,
    val artifacts: List<StigReviewArtifact>,
    val problems: List<StigReviewProblem>,
    val capture: StigReviewCapture = StigReviewCapture(),
    val transforms: List<StigReviewTransform> = emptyList(),
)

// ---- top-level from StigAnalysisReviewInput.2.kt ----
internal fun reviewDigest(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

// ---- top-level from StigAnalysisReviewInput.2.kt ----
internal fun buildAnalysisReviewInput(
    activity: String,
    projectPath: String,
    stigVersion: String,
    items: Collection<AnalysisEvidenceArchiveItem>,
): StigAnalysisReviewInput {
    // All later reads go through this one wrapper, so its artifacts() list at the end reflects
    // every artifact(path) call made by the steps below.
    val evidence = StigReviewEvidence(items)
    // Problems are read before the configuration counts because those counts end with one row per
    // severity built from these problems.
    val problems = readReviewProblems(evidence)
    val configuration = evidence.analysisReviewConfiguration(problems)
    val (sinks, inventoryAvailable) = analysisReviewSinks(evidence, activity, projectPath)

    // May be null when the file is absent; capturedPipelineValue accepts a null receiver, so every
    // capture field then becomes null.
    val pipeline = evidence.json("pipeline_status.json")
    // A missing file gives an empty list, while a file with any other schema id or a version other
    // than 2 fails the require with IllegalArgumentException.
    val originalTransforms = evidence.json("review/original_transform_evidence.json")?.let { document ->
        require(
            document.path("schemaId").asText() == "ai.melrora.stig/original-transform-evidence" &&
                document.path("schemaVersion").asInt() == 2
        ) { "Unsupported original transform evidence schema." }
        // Both the JSON and Markdown paths are passed to artifact(), and the return values are
        // discarded; these calls come before artifacts() is read below.
        evidence.artifact("review/original_transform_evidence.json")
        evidence.artifact("review/original_transform_evidence.md")
        // path() on a missing "rules" field yields a node with no elements, so that case maps to
        // an empty list; each rule converts through a fresh mapper.
        document.path("rules").map { rule ->
            jacksonObjectMapper().treeToValue(rule, StigReviewTransform::class.java)
        }
    } ?: emptyList()

    // Read after every artifact(path) call in this function and its helpers, so the list and the
    // digest cover everything consulted above.
    val artifacts = evidence.artifacts()
    // Hashes one "path=sha256" line per artifact, in list order; for example, artifacts a and b
    // hash "a=<sha of a>\nb=<sha of b>", so any change in path, hash or order gives a new
    // identity.
    val digest = reviewDigest(
        artifacts.joinToString("\n") { "${it.path}=${it.sha256}" }
    )
    // schemaId and schemaVersion keep their defaults.
    return StigAnalysisReviewInput(
        activity = activity,
        gradleProjectPath = projectPath,
        stigVersion = stigVersion,
        evidenceIdentity = digest,
        configuration = configuration,
        sinks = sinks,
        sinkInventoryAvailable = inventoryAvailable,
        artifacts = artifacts,
        problems = problems,
        capture = StigReviewCapture(
            invocationId = pipeline.capturedPipelineValue("invocationId"),
            mode = pipeline.capturedPipelineValue("mode"),
            status = pipeline.capturedPipelineValue("status"),
            completeness = pipeline.capturedPipelineValue("completeness"),
        ),
        transforms = originalTransforms,
    )
}

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun readReviewProblems(evidence: StigReviewEvidence): List<StigReviewProblem> {
    // One mapper is created and then reused for every line of every problems file.
    val mapper = jacksonObjectMapper()
    // Only keys whose last path segment is exactly problems.jsonl are read, and sorting them fixes
    // the file order for merging and tie-breaking.
    return evidence.items.keys
        .filter { it.substringAfterLast('/') == "problems.jsonl" }
        .sorted()
        .flatMap { path ->
            evidence.artifact(path)
            // Every selected key must resolve to a file; a null here throws NullPointerException.
            evidence.file(path)!!.useLines { lines ->
                lines.withIndex()
                    .filter { (_, line) -> line.isNotBlank() }
                    .map { (index, line) ->
                        val record = try {
                            // withIndex counts all lines, blanks included, so index + 1 is the
                            // 1-based line number within the file.
                            mapper.readValue(line, StigProblemRecord::class.java)
                        } catch (failure: Exception) {
                            // A parse failure is rethrown with its file and line, so one bad line
                            // aborts the whole review input.
                            throw IllegalArgumentException("Invalid problem record at $path:${index + 1}", failure)
                        }
                        // Only schema version 1 is accepted, and each identity field used for
                        // grouping must be non-blank.
                        require(
                            record.schemaVersion == 1 &&
                                record.projectPath.isNotBlank() &&
                                record.problemId.isNotBlank() &&
                                record.subjectId.isNotBlank() &&
                                record.producerTask.isNotBlank()
                        ) { "Invalid problem identity or problem-record schema at $path:${index + 1}" }
                        // Each record becomes a single-element problem: one message, path and
                        // producer task, and details empty when they are null or blank.
                        StigReviewProblem(
                            projectPath = record.projectPath,
                            category = record.category,
                            problemId = record.problemId,
                            subjectId = record.subjectId,
                            severity = record.severity,
                            messages = listOf(record.message),
                            evidencePaths = listOf(path),
                            producerTasks = listOf(record.producerTask),
                            problemLabel = record.problemLabel,
                            details = listOfNotNull(record.details?.takeIf { it.isNotBlank() }),
                            evidence = record.evidence,
                        )
                    }
                    .toList()
            }
        }
        // One group per activity, category, check and affected item; the lowest severity ordinal represents it.
        .groupBy { listOf(it.projectPath, it.category.name, it.problemId, it.subjectId) }
        .values
        .map { group ->
            val representative = group.minBy { it.severity.ordinal }
            // Merges evidence maps key by key, with keys sorted and values concatenated,
            // deduplicated and sorted; for example, {a:[x]} and {a:[y,x]} give {a:[x,y]}.
            val mergedEvidence = group
                .flatMap { it.evidence.entries }
                .groupBy({ it.key }, { it.value })
                .toSortedMap()
                .mapValues { (_, values) -> values.flatten().distinct().sorted() }
            // Severity, label and category come from the representative; when several records
            // share the lowest ordinal, minBy keeps the first, which follows the sorted file order
            // and then line order. All list fields are unioned across the group.
            representative.copy(
                evidencePaths = group.flatMap { it.evidencePaths }.distinct().sorted(),
                producerTasks = group.flatMap { it.producerTasks }.distinct().sorted(),
                messages = group.flatMap { it.messages }.distinct().sorted(),
                details = group.flatMap { it.details }.distinct().sorted(),
                evidence = mergedEvidence,
            )
        }
        .sortedWith(
            compareBy(
                StigReviewProblem::projectPath,
                StigReviewProblem::category,
                StigReviewProblem::problemId,
                StigReviewProblem::subjectId,
            )
        )
}

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun StigReviewEvidence.analysisReviewConfiguration(
    problems: List<StigReviewProblem>,
): List<StigReviewCount> {
    // These seven paths are both read and passed to artifact() below, whether or not each file
    // exists.
    val reviewPath = "review/transform_review.json"
    val legacyProposalPath = "review/source_code_analysis_configuration.proposed.json"
    val onDemandProposalPath = "configuration/derived/source_code_analysis_configuration.proposed.json"
    val bitcodeRegistryPath = "configuration/bitcode_transform_registry.json"
    val bitcodeRewritePath = "llvm/p5/bitcode_rewrites.json"
    val bitcodeValidationPath = "llvm/p5/bitcode_transform_validation.json"
    val unresolvedSymbolsPath = "llvm/p5/unresolved_application_symbols.json"
    // Each json() result may be null when the file is absent, and every count below treats null as
    // unavailable evidence.
    val review = json(reviewPath)
    val bitcodeRegistry = json(bitcodeRegistryPath)
    // The legacy review proposal wins; the on-demand proposal is read only when the legacy one is
    // missing.
    val proposal = json(legacyProposalPath)
        ?: json(onDemandProposalPath)
    val bitcodeValidation = json(bitcodeValidationPath)
    val bitcodeRewrites = json(bitcodeRewritePath)
    val unresolvedSymbols = json(unresolvedSymbolsPath)
    // Called for all seven paths, including any whose json() returned null; the return value is
    // discarded.
    for (path in listOf(
        reviewPath, legacyProposalPath, onDemandProposalPath, bitcodeRegistryPath,
        bitcodeRewritePath, bitcodeValidationPath, unresolvedSymbolsPath,
    )) artifact(path)

    // An absent review or a missing "transformReviews" field gives an empty list.
    val reviewRecords = review?.path("transformReviews")?.toList().orEmpty()
    // Falls back to the review records only when no proposal exists; a proposal lacking
    // manifest.activeTransforms yields an empty list, not the fallback.
    val activeRecords = proposal?.path("manifest")?.path("activeTransforms")?.toList() ?: reviewRecords
    val bitcodeRules = bitcodeRegistry?.path("rules")?.toList().orEmpty()
    // Keyed by the identity built from symbol and mangled symbol; if two registry rules share an
    // identity, the later one replaces the earlier.
    val bitcodeByIdentity = bitcodeRules.associateBy {
        val symbol = it.path("symbol").asText()
        val mangledSymbol = it.get("mangledSymbol")?.takeUnless(JsonNode::isNull)?.asText()
        analysisTransformIdentity(symbol, mangledSymbol)
    }
    // Identities of the active records, used to split the registry into selected and unselected
    // rules.
    val activeIdentities = activeRecords.map { it.path("identity").asText() }.toSet()

    // Null only when the unresolved-symbols file is absent; each entry uses its mangled name when
    // present, otherwise its plain symbol.
    val missingRequiredUses = unresolvedSymbols?.path("symbols")?.map { symbol ->
        val target = symbol.get("mangled")?.takeUnless(JsonNode::isNull)?.asText()
            ?: symbol.path("symbol").asText()
        // Each subject keeps the recorded reason as its detail.
        StigReviewSubject(
            identity = target,
            detail = symbol.path("reason").asText(),
            sourcePaths = listOf(unresolvedSymbolsPath),
        )
    }
    // When the file exists, "symbols" must be an array and "count" an integer equal to the list
    // size; for example, count 3 with two symbols fails. A missing "symbols" maps to an empty
    // list, so the isArray check is what catches it.
    require(
        unresolvedSymbols == null || missingRequiredUses != null && unresolvedSymbols.path("symbols").isArray &&
            unresolvedSymbols.path("count").isIntegralNumber &&
            unresolvedSymbols.path("count").asInt() == missingRequiredUses.size
    ) { "Unresolved P5 symbol count contradicts its exact subject list in $unresolvedSymbolsPath." }

    // Shared helper that turns the review records matching a predicate into rule subjects.
    fun rules(selected: (JsonNode) -> Boolean): List<StigReviewSubject> =
        reviewRecords.filter(selected).map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) }

    // Registry rules whose identity no active record names; the detail falls back to
    // llvmDerivedBehavior=none.
    val unselectedBitcodeRules = bitcodeByIdentity.filterKeys { it !in activeIdentities }
        .map { (identity, rule) ->
        StigReviewSubject(
            identity = identity,
            detail = "kind=${rule.path("kind").asText()}; llvmDerivedBehavior=" +
                rule.path("llvmDerivedBehavior").asText("none"),
            sourcePaths = listOf(bitcodeRegistryPath),
        )
    }

    // Null unless the review holds an "activityUseSelectors" array; duplicate selectors are kept.
    fun these(): List<String>? = review?.get("activityUseSelectors")
        ?.takeIf(JsonNode::isArray)
        ?.map { it.asText() }

    // Null when the validation file is absent; an unmatched rule is identified by its id when
    // present, otherwise by its symbol.
    fun uncovered(): List<StigReviewSubject>? = bitcodeValidation?.path("unmatchedRules")?.map { rule ->
        StigReviewSubject(
            identity = rule.get("id")?.takeUnless(JsonNode::isNull)?.asText()
                ?: rule.path("symbol").asText(),
            detail = rule.path("expectedShape").asText(),
            sourcePaths = listOf(bitcodeValidationPath),
        )
    }

    // Each violation is identified by its function, with the rule id and the expected and actual
    // shapes in the detail.
    fun violations(): List<StigReviewSubject>? = bitcodeValidation?.path("violations")?.map { violation ->
        StigReviewSubject(
            identity = violation.path("function").asText(),
            detail = "rule=${violation.path("id").asText()}; expected=" +
                violation.path("expectedShape").asText() + "; actual=" +
                violation.path("actualShape").asText(),
            sourcePaths = listOf(bitcodeValidationPath),
        )
    }

    // P5 inputs count as present only when the review has an accounting object and every record
    // carries both P5 arrays; with zero records, all() is true, so the accounting object alone is
    // enough.
    val hasP5Inputs = review?.get("p5BodyRuleAccounting")?.isObject == true &&
        reviewRecords.all {
            // A record lacking either array makes every P5-derived count below null.
            it.get("p5ExactPostRewriteDefinitionSymbols")?.isArray == true &&
                it.get("p5InputMatchedSymbols")?.isArray == true
        }
    // Rules with at least one recorded post-rewrite definition symbol.
    fun appliedRules(): List<StigReviewSubject>? = if (hasP5Inputs) {
        reviewRecords.filter { it.path("p5ExactPostRewriteDefinitionSymbols").size() > 0 }
            .map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) }
    } else null
    // Raw definition symbols unioned across rules, deduplicated and sorted without canonicalizing,
    // each attributed to the rewrite file.
    fun appliedSymbols(): List<StigReviewSubject>? = if (hasP5Inputs) {
        reviewRecords.flatMap { rule -> rule.path("p5ExactPostRewriteDefinitionSymbols").map { it.asText() } }
            .distinct()
            .sorted()
            .map { symbol -> StigReviewSubject(symbol, sourcePaths = listOf(bitcodeRewritePath)) }
    } else null
    // Null without P5 inputs; otherwise the alias-to-target map, which is empty when the rewrite
    // file or its "functionAliasTargets" field is missing.
    fun aliases(): Map<String, String>? = if (hasP5Inputs) {
        bitcodeRewrites?.path("functionAliasTargets")?.properties()
            ?.associate { (alias, target) -> alias to target.asText() }
            ?: emptyMap()
    } else null
    // Finds input-matched symbols of each rule that have no recorded application, neither on the
    // symbol nor on its alias target.
    fun missingApplications(): List<StigReviewSubject>? {
        if (!hasP5Inputs) {
            return null
        }
        // Reuses aliases(), which is non-null here because hasP5Inputs was checked above.
        val aliasTargets = aliases().orEmpty()
        // Inlining rules are skipped, since they produce no body-rewrite applications.
        return reviewRecords.filter { it.path("kind").asText() != "SET_FUNCTION_INLINING" }.flatMap { rule ->
            val applied = rule.path("p5ExactPostRewriteDefinitionSymbols")
                .map { canonicalReviewSymbol(it.asText()) }
                .toSet()
            // A symbol is kept when it is not applied and has either no alias target or an
            // unapplied one. For example, with input f, alias f→g and applied {g}, f is dropped.
            // distinctBy then keeps only the first rule's subject per symbol.
            rule.path("p5InputMatchedSymbols").map { canonicalReviewSymbol(it.asText()) }
                // An application to the symbol's alias target also counts.
                .filter { symbol ->
                    symbol !in applied && aliasTargets[symbol]
                        ?.let(::canonicalReviewSymbol)
                        ?.let { it !in applied } != false
                }
                .map { symbol ->
                    StigReviewSubject(
                        identity = symbol,
                        detail = "rule=${rule.path("identity").asText()}",
                        sourcePaths = listOf(reviewPath, bitcodeRewritePath),
                    )
                }
        }.distinctBy { it.identity }
    }
    // A JSON null accounting is treated the same as an absent one.
    val accounting = review?.get("p5BodyRuleAccounting")?.takeUnless(JsonNode::isNull)

    // Null when there is no review; a record whose "exactMatchedSymbols" field is missing also
    // counts as empty, because path() yields a node with size 0.
    fun noP3(predicate: (JsonNode) -> Boolean): List<StigReviewSubject>? =
        review?.let { record ->
            reviewRecords.filter { predicate(it) && it.path("exactMatchedSymbols").isEmpty }
                .map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) }
        }
    // Null when llvm/p3/module.ll is absent, which makes both P3 declaration counts unavailable.
    val declarationSubjects = llvmModuleDeclarationSubjects()
    // The P3 module path is passed to artifact() like the JSON inputs above.
    artifact("llvm/p3/module.ll")
    val hasReview = review != null

    // Rows are appended in a fixed order, so callers see the same check order on every run.
    val counts = mutableListOf<StigReviewCount>()

    // Unavailable unless both the registry and a proposal exist; it lists active rules that have
    // no registry entry.
    counts += analysisReviewCount(
        id = "registry-missing",
        check = "Missing registry definitions",
        objectUnit = "project registry rule definitions",
        subjects = if (bitcodeRegistry == null || proposal == null) null else activeRecords
            .filter { it.path("identity").asText() !in bitcodeByIdentity }
            .map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) },
        severity = ProblemSeverity.CRITICAL,
    )
    // Kind membership is an exact string match against the two UNKNOWN rewrite kinds.
    counts += analysisReviewCount(
        id = "unknown-models",
        check = "Selected UNKNOWN models requiring a concrete implementation or model",
        objectUnit = "active activity transform rules",
        subjects = if (review == null) null else rules {
            it.path("kind").asText() in setOf(
                "REWRITE_FUNCTION_TO_UNKNOWN",
                "REWRITE_GLOBAL_TO_UNKNOWN",
            )
        },
        severity = ProblemSeverity.HIGH,
    )
    // Parsed as registry == null || (proposal == null && review == null), so the registry plus
    // either source is enough.
    counts += analysisReviewCount(
        id = "registry-confirmed",
        check = "Selected project rules: CONFIRMED",
        objectUnit = "transform rules",
        subjects = if (bitcodeRegistry == null || proposal == null && review == null) null
        else bitcodeByIdentity.filterKeys { it in activeIdentities }.mapNotNull { (identity, rule) ->
            identity.takeIf { rule.path("reviewStatus").asText() == "CONFIRMED" }?.let {
                // Confirmation is read from the shared registry rule, not from the review record.
                StigReviewSubject(identity = it, sourcePaths = listOf(bitcodeRegistryPath))
            }
        },
        note = "Counts only this activity's selected rules; review status belongs to the " +
            "shared registry rule.",
    )
    // Numbering from 1 keeps repeated selectors as separate subjects, for example "1: x" and "2:
    // x".
    counts += analysisReviewCount(
        id = "uses",
        check = "Activity transform-rule use(...) entries",
        objectUnit = "activity use(...) entries",
        subjects = these()?.mapIndexed { index, selector ->
            StigReviewSubject(
                identity = "${index + 1}: $selector",
                sourcePaths = listOf("configuration/activity-build.gradle.kts", reviewPath),
            )
        },
        note = "Repeated selectors are counted; resolved rules are counted separately.",
    )
    // Lists whichever active records were chosen above, from the proposal or else from the review.
    counts += analysisReviewCount(
        id = "active-rules",
        check = "Active activity transform rules",
        objectUnit = "transform rules",
        subjects = if (proposal == null && review == null) null
        else activeRecords.map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) },
    )
    // Availability depends only on whether the unresolved-symbols file exists.
    val missingRequiredUsesAvailable = missingRequiredUses != null
    // Count is 0 only for an empty list with a review present; a non-empty list leaves count null
    // and availability UNASSESSED, while its subjects are still listed.
    counts += StigReviewCount(
        id = "missing-uses",
        check = "Activity: missing required use(...) entries",
        objectUnit = "required activity use(...) entries",
        count = if (missingRequiredUses?.isEmpty() == true && hasReview) 0 else null,
        availability = when {
            // An absent unresolved-symbols file gives UNAVAILABLE regardless of the review.
            !missingRequiredUsesAvailable -> "UNAVAILABLE"
            // The list is empty and a review exists, which matches the case where count is 0.
            missingRequiredUses?.isEmpty() == true && hasReview -> "AVAILABLE"
            else -> "UNASSESSED"
        },
        note = "A required final symbol needs investigation: real input or a justified model. " +
            "Registry-minus-selected is not a missing-use count.",
        subjects = missingRequiredUses ?: emptyList(),
    )
    // Uses the same availability rule as registry-confirmed, but covers the complementary set of
    // registry identities.
    counts += analysisReviewCount(
        id = "unselected-registry",
        check = "Unselected registry rules",
        objectUnit = "project registry rule definitions",
        subjects = if (bitcodeRegistry == null || proposal == null && review == null) null
        else unselectedBitcodeRules,
        note = "No activity warning.",
    )
    // Severity is set only when at least one NEW rule exists, because analysisReviewCount drops it
    // for empty lists.
    counts += analysisReviewCount(
        id = "new-reviews",
        check = "Selected project rules: NEW",
        objectUnit = "transform rules",
        severity = ProblemSeverity.HIGH,
        subjects = if (review == null) null else rules { it.path("reviewStatus").asText() == "NEW" },
        note = "New rules require semantic review against the original LLVM.",
    )
    // Same pattern as NEW, filtered on MODIFIED status.
    counts += analysisReviewCount(
        id = "modified-reviews",
        check = "Selected project rules: MODIFIED",
        objectUnit = "transform rules",
        severity = ProblemSeverity.MODERATE,
        subjects = if (review == null) null else rules {
            it.path("reviewStatus").asText() == "MODIFIED"
        },
        note = "Changed rules require renewed semantic review.",
    )
    // Always emitted with a null count and UNASSESSED; nothing in this code computes it.
    counts += StigReviewCount(
        id = "unnecessary-uses",
        check = "Activity: use(...) entries proven unnecessary",
        objectUnit = "activity use(...) entries",
        count = null,
        availability = "UNASSESSED",
        note = "Optimization after rewriting does not establish that a use can be removed.",
    )
    // Keeps only subjects tagged FUNCTION by llvmModuleDeclarationSubjects.
    counts += analysisReviewCount(
        "p3-functions",
        "P3 bitcode: function declarations",
        "exact functions",
        declarationSubjects?.filter { it.detail == "FUNCTION" },
        note = "Function declarations in llvm/p3/module.ll. Final P5 validation determines whether a definition is required.",
    )
    // Keeps only subjects tagged GLOBAL.
    counts += analysisReviewCount(
        "p3-globals",
        "P3 bitcode: global declarations",
        "exact globals",
        declarationSubjects?.filter { it.detail == "GLOBAL" },
        note = "Final P5 decides whether they are still required.",
    )
    // noP3 { true } lists every review record with no exact P3 match.
    counts += analysisReviewCount(
        "p3-no-match",
        "Active activity transform rules without P3 exact matched LLVM symbols",
        "transform rules",
        noP3 { true },
        note = "A match is not a body/effect proof. Review the selector and available original-effect evidence.",
    )
    // Uses the same list as missing-uses, but as an ordinary count with CRITICAL severity when it
    // is non-empty.
    counts += analysisReviewCount(
        "p5-missing",
        "Missing required P5 definitions",
        "exact LLVM symbols",
        missingRequiredUses,
        ProblemSeverity.CRITICAL,
        "Minimum gate; audited external symbols are excluded by the P5 verifier.",
    )
    // Null without P5 inputs; otherwise lists rules with at least one P5 input match.
    counts += analysisReviewCount(
        "p5-input-matched-rules",
        "P5 input matched transform rules",
        "transform rules",
        if (!hasP5Inputs) null else reviewRecords.filter { it.path("p5InputMatchedSymbols").size() > 0 }
            .map { analysisReviewRuleSubject(reviewPath, bitcodeRegistryPath, it) },
        note = "Matches in llvm/p5-pre-transform/module.ll; source selection can make " +
            "this list differ from P3.",
    )
    // Null without P5 inputs.
    counts += analysisReviewCount(
        "p5-applied-rules",
        "P5 rewrite applications: applied transform rules",
        "transform rules",
        appliedRules(),
    )
    // Counts distinct definition symbols, not rules.
    counts += analysisReviewCount(
        "p5-applied-symbols",
        "P5 rewrite applications",
        "exact function or global definitions",
        appliedSymbols(),
    )
    // Each alias becomes a subject whose detail names its definition target.
    counts += analysisReviewCount(
        "p5-aliases",
        "P5: function aliases resolving to recorded applications",
        "function aliases",
        aliases()?.map { (alias, target) ->
            StigReviewSubject(
                identity = alias,
                detail = "definition=$target",
                sourcePaths = listOf(bitcodeRewritePath),
            )
        },
    )
    // Null without P5 inputs; CRITICAL whenever any symbol lacks an application.
    counts += analysisReviewCount(
        "p5-missing-applications",
        "Missing recorded P5 applications",
        "P5 input exact matched LLVM symbols",
        missingApplications(),
        ProblemSeverity.CRITICAL,
        "Inlining policies are checked before LLVM optimization and do not produce " +
            "post-link body-rewrite applications.",
    )
    // The count is taken only from an integral JSON number; any other node gives null, and
    // severity INFO is set only for values above 0.
    counts += analysisReviewInteger(
        "p5-body-checked",
        "Configured final-body checks",
        "rules",
        bitcodeValidation?.get("checkedRuleCount"),
    )
    // Same integer handling as p5-body-checked.
    counts += analysisReviewInteger(
        "p5-body-matched",
        "P5 final-module body-validation matches",
        "rules",
        bitcodeValidation?.get("matchedRuleCount"),
    )
    // Null when the validation file is absent.
    counts += analysisReviewCount(
        "p5-body-violations",
        "Final body-shape violations",
        "exact functions",
        violations(),
        ProblemSeverity.CRITICAL,
    )
    // Reported with INFO severity, not CRITICAL.
    counts += analysisReviewCount(
        "p5-unmatched",
        "Unmatched final-body checks",
        "transform rules",
        uncovered(),
        note = "Split by application/removal evidence; this is not a missing-definition count.",
    )
    // Needs both the accounting object and P5 inputs.
    counts += analysisReviewCount(
        "p5-eliminated",
        "P5: transform rules accounted for by functions removed after P5 optimization",
        "transform rules",
        if (accounting == null || !hasP5Inputs) null else rules {
            // Rules whose final body state records elimination after P5 optimization.
            it.path("p5FinalBodyState").asText() == "ELIMINATED_AFTER_P5_OPTIMIZATION"
        },
        note = "INFO; all exact applications must be accounted for. Old post-optimization " +
            "ZIPs cannot prove this.",
    )
    // The note shows UNAVAILABLE only when accounting is absent; if accounting is present but
    // lacks the field, asText on the missing node prints an empty value.
    counts += analysisReviewInteger(
        "p5-accounted",
        "Final-body rule accounting",
        "transform rules",
        accounting?.get("accountedP5InputMatchedFinalBodyRuleCount"),
        note = "Compare with p5InputMatchedFinalBodyRuleCount=" +
            "${accounting?.path("p5InputMatchedFinalBodyRuleCount")?.asText() ?: "UNAVAILABLE"}; " +
            "this subset excludes other rewrite kinds.",
    )

    // Every severity gets a row, even one with no problems.
    for (severity in ProblemSeverity.entries) {
        // Problems whose severity matches this row become subjects carrying rewrite and
        // contradiction context.
        val subjects = problems.filter { it.severity == severity }.map { problem ->
            val symbol = canonicalReviewSymbol(problem.subjectId)
            // Rewrite entries whose canonical name equals the problem's canonical subject, for
            // example "@\"f\"" and "f".
            val applications = bitcodeRewrites?.path("entries")
                ?.filter { canonicalReviewSymbol(it.path("name").asText()) == symbol }
                .orEmpty()
            // Non-blank demangled names of those entries, joined by "; ", with the raw subjectId
            // used when there are none.
            val displaySymbol = applications
                .mapNotNull { it.get("demangledName")?.takeUnless(JsonNode::isNull)?.asText()?.takeIf(String::isNotBlank) }
                .distinct().joinToString("; ").ifBlank { problem.subjectId }
            // The problem's transformRuleIds evidence picks which review records it concerns.
            val transformIds = problem.evidence["transformRuleIds"].orEmpty()
            // These records feed both the contradiction text and the decision to add the problem's
            // own symbol to the exact symbols.
            val affectedRecords = reviewRecords.filter { it.path("identity").asText() in transformIds }
            // Contradiction text is built only for this one problem id; any record missing one of
            // the three arrays is skipped.
            val contradictions = if (problem.problemId == "contradictory-transform-symbol-evidence") {
                affectedRecords.mapNotNull { affectedRule ->
                    val p3Matches = affectedRule.get("exactMatchedSymbols")?.takeIf(JsonNode::isArray)
                        ?: return@mapNotNull null
                    // P5 input matches for the affected rule; their alias targets are resolved
                    // below.
                    val p5Inputs = affectedRule.get("p5InputMatchedSymbols")?.takeIf(JsonNode::isArray)
                        ?: return@mapNotNull null
                    // Recorded post-rewrite definition symbols for the affected rule.
                    val applied = affectedRule.get("p5ExactPostRewriteDefinitionSymbols")?.takeIf(JsonNode::isArray)
                        ?: return@mapNotNull null
                    // May be null or a missing node; get() on either leaves the input symbol
                    // unchanged.
                    val aliases = bitcodeRewrites?.path("functionAliasTargets")
                    // Each canonical input match is replaced by its canonical alias target when
                    // one exists, so an input f with alias f→g expects an application to g.
                    val expectedApplications = p5Inputs
                        .map { canonicalReviewSymbol(it.asText()) }
                        .map { inputSymbol ->
                            aliases?.get(inputSymbol)?.let { canonicalReviewSymbol(it.asText()) } ?: inputSymbol
                        }
                    // Canonicalized so that they compare with the problem's canonical symbol.
                    val appliedSymbols = applied.map { canonicalReviewSymbol(it.asText()) }
                    // Only two mismatches produce text; a symbol that is expected and applied, or
                    // neither, yields nothing for that rule.
                    val contradiction = when {
                        // The symbol is applied even though the P5 input matches do not expect it.
                        symbol !in expectedApplications && symbol in appliedSymbols ->
                            "The P5 input matches in $reviewPath omit this exact LLVM symbol, " +
                                "but $bitcodeRewritePath records a P5 rewrite application to its definition."
                        // The symbol is expected from the P5 input matches but has no recorded
                        // application.
                        symbol in expectedApplications && symbol !in appliedSymbols ->
                            "The P5 input matches in $reviewPath include this exact LLVM symbol, " +
                                "but $bitcodeRewritePath has no P5 rewrite application to its " +
                                "definition or alias target."
                        else -> return@mapNotNull null
                    }
                    "$contradiction Rule: ${affectedRule.path("identity").asText()}. " +
                        "Captured counts for this transform rule: reported P3 matches=" +
                        "${p3Matches.size()}, P5 input matches=" +
                        "${p5Inputs.size()}, P5 applications=" +
                        "${applied.size()}. " +
                        "Inspect llvm/p5-pre-transform/module.ll to establish whether the function has a " +
                        "definition or declaration before rewriting; llvm/p3/module.ll retains " +
                        "the original P3 evidence."
                }
            } else emptyList()

            // Detail lines in order: label or id, contradictions, reported messages, details,
            // non-empty evidence, then a category and producer line.
            val redundant = buildList {
                // problemLabel falls back to problemId when absent.
                add(problem.problemLabel ?: problem.problemId)
                // Added ahead of the reported messages.
                addAll(contradictions)
                // Each captured message is prefixed with "Reported: ".
                val reported = problem.messages.map { "Reported: $it" }
                // Every deduplicated message of the group is included.
                addAll(reported)
                // Non-blank details from all merged reports.
                addAll(problem.details)
                // Evidence labels are split at lower-to-upper case changes and capitalized; for
                // example, matchedLlvmSymbols becomes "Matched Llvm Symbols".
                problem.evidence.filterValues { it.isNotEmpty() }.forEach { (label, values) ->
                    add("${label.replace(Regex("([a-z])([A-Z])"), "$1 $2").replaceFirstChar { it.uppercaseChar() }}: " +
                        values.joinToString("; "))
                }
                // Producer tasks are joined with the default ", " separator.
                add("Category: ${problem.category}; check: ${problem.problemId}; reported by: ${problem.producerTasks.joinToString()}.")
            }
            // Lines are joined with newlines into one detail string.
            val detail = redundant.joinToString("\n")
            // Combines matchedLlvmSymbols evidence with the problem's own symbol, which is added
            // only when rewrite entries or affected review records exist; the result is
            // canonicalized, deduplicated and sorted.
            val exactSymbols = (problem.evidence["matchedLlvmSymbols"].orEmpty() +
                listOfNotNull(symbol.takeIf {
                    // Without rewrite entries or affected records, the problem's own symbol is not
                    // added.
                    applications.isNotEmpty() || affectedRecords.isNotEmpty()
                }))
                .map(::canonicalReviewSymbol)
                .distinct()
                .sorted()
            // Adds the review path only when contradictions were found, and the rewrite path only
            // when rewrite entries matched.
            StigReviewSubject(
                identity = displaySymbol,
                detail = detail,
                sourcePaths = (
                    problem.evidencePaths + listOfNotNull(
                        reviewPath.takeIf { contradictions.isNotEmpty() },
                        bitcodeRewritePath.takeIf { applications.isNotEmpty() },
                    )
                ).distinct().sorted(),
                exactLlvmSymbols = exactSymbols,
            )
        }
        // Lower-cased severity name, used as the id suffix, for example problems-critical.
        val key = severity.name.lowercase()
        // Unavailable when no item key ends with problems.jsonl, which is a looser test than the
        // exact file-name match used in readReviewProblems.
        counts += analysisReviewCount(
            "problems-$key",
            "Captured problems: ${severity.name}",
            "problem groups",
            if (items.keys.none { it.endsWith("problems.jsonl") }) null else subjects,
            severity,
            "One group contains reports with the same activity, category, check, and affected " +
                "item. Repeated reports count once, even when several tasks emit them; the " +
                "highest reported severity determines the group severity. All captured messages " +
                "and evidence are retained below. Two functions failing the same check form two " +
                "groups even when one tool bug causes both.",
        )

    }
    // Rows are returned in the order appended above, with the per-severity problem rows last.
    return counts
}

// ---- top-level from StigAnalysisReviewInput.2.kt ----
internal fun canonicalReviewSymbol(symbol: String): String =
    symbol.trim().removePrefix("@").removeSurrounding("\"")

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun StigReviewEvidence.llvmModuleDeclarationSubjects(): List<StigReviewSubject>? {
    // The only module scanned for declarations.
    val path = "llvm/p3/module.ll"
    // An absent module returns null, so the caller reports unavailable rather than zero.
    val file = file(path) ?: return null
    // Matches a "declare" line up to the first @ name followed by "("; for example, "declare i32
    // @puts(ptr)" yields puts, and a quoted name keeps its escapes once the quotes are stripped.
    val functionPattern = Regex("""^\s*declare\b[^@]*@("(?:\\.|[^"])*"|[-A-Za-z$._0-9]+)\s*\(""")
    // Matches a global defined as external or extern_weak with global or constant later on the
    // line; for example, "@g = external global i32" yields g.
    val globalPattern = Regex("""^\s*@("(?:\\.|[^"])*"|[-A-Za-z$._0-9]+)\s*=\s*(?:external|extern_weak)\b.*\b(?:global|constant)\b""")

    // useLines closes the file once the sequence has been fully consumed by toList.
    return file.useLines { lines ->
        lines.mapNotNull { line ->
            functionPattern.find(line)?.let {
                // The function pattern is tried first; the global pattern runs only when it fails.
                canonicalReviewSymbol(it.groupValues[1]) to "FUNCTION"
            } ?: globalPattern.find(line)?.let {
                // Each line yields at most one symbol and kind pair.
                canonicalReviewSymbol(it.groupValues[1]) to "GLOBAL"
            }
        }.distinct().sortedBy { it.first }.map { (symbol, kind) ->
            StigReviewSubject(identity = symbol, detail = kind, sourcePaths = listOf(path))
        }.toList()
    }
}

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun JsonNode?.capturedPipelineValue(name: String): String? =
    this?.get(name)?.takeUnless(JsonNode::isNull)?.asText()?.takeIf(String::isNotBlank)

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun analysisReviewRuleSubject(
    reviewPath: String,
    bitcodeRegistryPath: String,
    record: JsonNode,
): StigReviewSubject {
    // A record with no identity gives an empty string.
    val identity = record.path("identity").asText()
    // Exact symbols come from "exactMatchedSymbols" when that field exists, even if it is empty;
    // otherwise from matchedSymbols, preferring each mangled name.
    val exactSymbols = if (record.has("exactMatchedSymbols")) {
        record.path("exactMatchedSymbols").map { it.asText() }
    } else {
        record.path("matchedSymbols").map { matched ->
            matched.get("mangledSymbol")?.takeUnless(JsonNode::isNull)?.asText() ?: matched.path("symbol").asText()
        }
    }
    // The detail shows either the historical confirmation or the reviewStatus, never both, then
    // llvmDerivedBehavior and the P5 input matches; for example, an empty P5 array gives "none"
    // and a missing one gives "UNAVAILABLE".
    return StigReviewSubject(
        identity = identity,
        detail = "kind=${record.path("kind").asText()}; " + record.get("confirmation").takeUnless { it == null || it.isNull }?.let {
            "historical confirmation=${it.asText()} (previous review contract); "
        }.orEmpty() + (if (record.get("confirmation") == null || record.get("confirmation").isNull) "reviewStatus=${record.path("reviewStatus").asText("UNAVAILABLE")}; " else "") +
            "llvmDerivedBehavior=${record.path("llvmDerivedBehavior").asText("none")}; " +
            "P5 input matches=" + (record.get("p5InputMatchedSymbols")?.takeIf(JsonNode::isArray)
                ?.joinToString { it.asText() }?.ifEmpty { "none" } ?: "UNAVAILABLE"),
        sourcePaths = listOf(reviewPath, bitcodeRegistryPath),
        exactLlvmSymbols = exactSymbols.distinct().sorted(),
    )
}

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun analysisReviewCount(
    id: String,
    check: String,
    objectUnit: String,
    subjects: List<StigReviewSubject>?,
    severity: ProblemSeverity = ProblemSeverity.INFO,
    note: String = "",
): StigReviewCount =
    StigReviewCount(
        id = id,
        check = check,
        objectUnit = objectUnit,
        count = subjects?.size,
        severity = severity.takeIf { !subjects.isNullOrEmpty() },
        note = note,
        subjects = subjects.orEmpty(),
    )

// ---- top-level from StigAnalysisReviewInput.2.kt ----
private fun analysisReviewInteger(
    id: String,
    check: String,
    objectUnit: String,
    value: JsonNode?,
    note: String = "",
): StigReviewCount =
    StigReviewCount(
        id = id,
        check = check,
        objectUnit = objectUnit,
        count = value?.takeIf(JsonNode::isIntegralNumber)?.asInt(),
        severity = ProblemSeverity.INFO.takeIf { value?.isIntegralNumber == true && value.asInt() > 0 },
        note = note,
    )

