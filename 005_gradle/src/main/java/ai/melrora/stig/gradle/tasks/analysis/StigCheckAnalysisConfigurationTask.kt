/*
 * Cross-checks a source-code-analysis proposal against the bitcode transform registry and two P5
 * reports, then writes a JSON review report and hands the problems it found to the Gradle problem
 * reporter. The registry is indexed by transform identity. Each proposal transform is joined to
 * its registry rule, with the proposal's scope, owner and confirmation laid over it. That joined
 * data yields an inventory fingerprint and P5 evidence, which feed three severity tiers:
 * contradictions (CRITICAL), incomplete or unmodeled items (HIGH) and owner drift (LOW). The same
 * inputs are then reshaped into sorted action and transform records plus a PASS or ACTION_REQUIRED
 * status. The private fingerprint helper is shared by the evidence check and the review records,
 * so both compare against one value.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisReviewAction
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisTransformReview
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.renderBitcodeTransformActivationCandidate
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformConfirmation
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformSetBy
import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisBoundarySymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformConfirmationFingerprint
import ai.melrora.stig.engine.config.bitcodeTransformInventoryFingerprint
import ai.melrora.stig.engine.config.requiresSemanticModelReview
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Gradle will not store this task's outputs in the build cache by default, so the check runs again
 * whenever its inputs or outputs are out of date.
 */
@DisableCachingByDefault(because = "Verification task writes only its problem report.")
abstract class StigCheckAnalysisConfigurationTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Deserialized into SourceCodeAnalysisConfigurationProposal; relative path sensitivity means
     * moving the checkout does not by itself invalidate the task.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val proposalFile: RegularFileProperty

    /**
     * Passed to the reporter through orNull, so an unset threshold reaches it as null.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * The registry arrives as a JSON string input, so any change to its content reruns the task.
     */
    @get:Input
    abstract val transformRegistryJson: Property<String>

    /**
     * Together with elementDirectory, used to compute the element's repository-relative path and
     * the paths of the evidence references.
     */
    @get:Input
    abstract val projectRootDirectory: Property<String>

    @get:Input
    abstract val elementDirectory: Property<String>

    /**
     * Prefixes the critical problem's element and the report's artifact event, and becomes the
     * compilation-unit event.
     */
    @get:Input
    abstract val elementProjectPath: Property<String>

    /**
     * Listed as an owner repository for external candidates and for transforms whose registry rule
     * has an ownerCompileUnit.
     */
    @get:Input
    abstract val workspaceRepoName: Property<String>

    @get:Input
    abstract val stigVersion: Property<String>

    /**
     * Both P5 reports are read only once, as inputs to evaluateP5TransformEvidence.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeRewriteReportFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val bitcodeTransformValidationFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * The task writes this report before handing any problems to the reporter, so a failing check
     * still leaves it on disk.
     */
    @get:OutputFile
    abstract val reviewReportFile: RegularFileProperty

    @TaskAction
    fun check() {
        // One Kotlin-aware Jackson mapper reads every input and also writes the review report.
        val mapper = jacksonObjectMapper()
        val proposal: SourceCodeAnalysisConfigurationProposal = mapper.readValue(proposalFile.get().asFile)
        val registry: BitcodeTransformRegistryConfig = mapper.readValue(transformRegistryJson.get())
        // associateBy keeps the last rule for a repeated identity; for example, rules with
        // identities [a, b, a] map "a" to the third rule. Repeats are reported separately as a
        // contradiction.
        val registryByIdentity = registry.rules.associateBy(::analysisTransformIdentity)
        val allTransforms = proposal.manifest.activeTransforms
        // Only transforms with at least one matched symbol count as active; unmatched transforms
        // are still checked for evidence below.
        val active = allTransforms.filter { it.matchedSymbols.isNotEmpty() }
        // Drawn from active transforms only, so an unmatched transform that needs semantic review
        // gets a HIGH problem but no review action.
        val actionRequiredTransforms = active.filter { requiresSemanticModelReview(it) }
        // Proposal transforms that have no registry rule are dropped here and reported as missing
        // identities instead. Expected symbols prefer the mangled LLVM name and fall back to the
        // plain symbol.
        val reviewInputs = allTransforms.mapNotNull { transform ->
            registryByIdentity[transform.identity]
                ?.copy(
                    scope = transform.scope,
                    owner = transform.owner,
                    confirmation = transform.confirmation,
                    confirmationFingerprint = transform.confirmationFingerprint,
                )
                ?.let { StigP5TransformReviewInput(it, transform.matchedSymbols.map { match -> match.mangledSymbol ?: match.symbol }) }
        }
        // Fingerprints the joined rules together with their expected symbol lists keyed by
        // identity; this is the value compared with the manifest's stored fingerprint.
        val currentTransformInventoryFingerprint = bitcodeTransformInventoryFingerprint(
            reviewInputs.map(StigP5TransformReviewInput::rule),
            reviewInputs.associate { analysisTransformIdentity(it.rule) to it.expectedExactSymbols },
        )
        // Supplies both the P5 contradiction messages and per-identity evidence (state, facts,
        // problems) that later steps look up by transform identity.
        val p5Evidence = evaluateP5TransformEvidence(
            reviewInputs,
            mapper.readValue<BitcodeRewriteReport>(bitcodeRewriteReportFile.get().asFile),
            mapper.readValue<LlvmIrTransformValidationReport>(bitcodeTransformValidationFile.get().asFile),
        )

        // Counts rules per identity and keeps those seen more than once, sorted for a stable
        // message; counts {a:2, b:1} give [a].
        val registryDuplicateIdentities = registry.rules
            .groupingBy(::analysisTransformIdentity)
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
        // distinct makes an identity referenced by several manifest entries appear only once in
        // the message.
        val missingRegistryIdentities = proposal.manifest.activeTransforms
            .map { it.identity }
            .filterNot(registryByIdentity::containsKey)
            .distinct()
            .sorted()
        // Every entry here ends up inside the single CRITICAL problem and also adds
        // CONTRADICTORY_STAGE_EVIDENCE to the report.
        val contradictions = buildList {
            addAll(p5Evidence.contradictions)
            if (registryDuplicateIdentities.isNotEmpty()) {
                add("The transform registry contains duplicate identities: ${registryDuplicateIdentities.joinToString()}.")
            }
            if (missingRegistryIdentities.isNotEmpty()) {
                add("The source-code-analysis proposal references transform identities absent from the registry: ${missingRegistryIdentities.joinToString()}.")
            }
            val expectedInventoryFingerprint = proposal.manifest.transformInventoryFingerprint
            // A manifest without a stored inventory fingerprint skips this comparison rather than
            // counting as a contradiction.
            if (expectedInventoryFingerprint != null && expectedInventoryFingerprint != currentTransformInventoryFingerprint) {
                add(
                    "P3 transform inventory fingerprint differs from the current registry/activity inventory: P3=${expectedInventoryFingerprint}, current=${currentTransformInventoryFingerprint}.",
                )
            }
        }
        // All contradiction messages are bundled into one problem under the "contradictions" value
        // instead of one problem per message.
        val criticalProblems = if (contradictions.isEmpty()) emptyList() else listOf(
            CanonicalStigProblem(
                category = ProblemCategory.TOOLCHAIN,
                ruleId = "contradictory-transform-stage-evidence",
                title = "Contradictory transform stage evidence",
                element = "${elementProjectPath.get()}:P3-P5-transform-inventory",
                severity = ProblemSeverity.CRITICAL,
                text = "Source-code-analysis transform evidence is contradictory across the registry, P3, and P5.",
                values = mapOf("contradictions" to contradictions),
            ),
        )
        // These two lists drive the PASS log, the reporter calls and the report's problem counts.
        val highProblems = mutableListOf<StigProblem>()
        val lowProblems = mutableListOf<StigProblem>()

        // Each manifest transform, matched or not, collects all its gaps into one HIGH problem, so
        // a transform with three gaps still yields a single problem.
        allTransforms.forEach { transform ->
            val p5 = p5Evidence.rules[transform.identity]
            val missingEvidence = buildList {
                if (transform.matchedSymbols.isEmpty()) add("no exact P3 symbol match")
                if (requiresSemanticModelReview(transform)) add("semantic review or conflict resolution is incomplete")
                if (transform.confirmation != BitcodeTransformConfirmation.USER_CONFIRMED) add(
                    "explicit user confirmation is missing"
                )
                // The stored fingerprint must equal the recomputed one; a null stored fingerprint
                // counts as stale whenever a current fingerprint exists.
                if (transform.confirmationFingerprint != currentFingerprint(
                        registryByIdentity,
                        p5Evidence,
                        transform,
                    )
                ) {
                    add("confirmation fingerprint is absent or stale")
                }
                // A missing P5 entry is treated the same as NOT_RUN.
                when (p5?.state) {
                    StigP5TransformValidationState.PASSED -> Unit
                    StigP5TransformValidationState.FAILED -> add("P5 application or final-module validation failed")
                    null, StigP5TransformValidationState.NOT_RUN -> add("P5 application or final-module evidence is absent for this rule")
                }
            }
            if (missingEvidence.isNotEmpty()) {
                highProblems += CanonicalStigProblem(
                    category = ProblemCategory.CONFIGURATION,
                    ruleId = "incomplete-bitcode-transform-review",
                    title = "Incomplete bitcode transform review",
                    element = transform.identity,
                    severity = ProblemSeverity.HIGH,
                    text = "Active transform '${transform.identity}' is not evidence-ready: ${
                        missingEvidence.joinToString()
                    }.",
                    values = buildMap {
                        // Every value is a list of strings, so scalar facts are wrapped in
                        // one-element lists and the match count is stored as text.
                        put("kind", listOf(transform.kind.name))
                        put("matchedLlvmSymbols", transform.matchedSymbols.map { match -> match.mangledSymbol ?: match.symbol })
                        put("matchedLlvmSymbolCount", listOf(transform.matchedSymbols.size.toString()))
                        put("ownerCompilationUnits", transform.ownerUnits)
                        // Source locations come from boundary symbols whose effective transforms
                        // name this identity, deduplicated and sorted.
                        put("ownerSourceLocations", proposal.boundarySymbols
                            .filter { boundary -> boundary.effectiveTransforms.contains(transform.identity) }
                            .flatMap { boundary -> boundary.ownerSourceLocations }
                            .distinct()
                            .sorted())
                        put("setBy", listOf(transform.setBy.name))
                        put("llvmDerivedBehavior", listOf(transform.llvmDerivedBehavior?.name ?: "none"))
                        // listOfNotNull gives an empty list when the identity has no registry rule
                        // or the rule has no reason.
                        put("reason", listOfNotNull(registryByIdentity[transform.identity]?.reason))
                        put("confirmation", listOf(transform.confirmation.name))
                        put("storedFingerprint", listOfNotNull(transform.confirmationFingerprint))
                        put("currentFingerprint", listOfNotNull(transform.currentConfirmationFingerprint))
                        // Absent P5 evidence is reported under the NOT_RUN name.
                        put("p5Validation", listOf(p5?.state?.name ?: "NOT_RUN"))
                        put("p5Facts", p5?.facts.orEmpty())
                        put("p5Problems", p5?.problems.orEmpty())
                    },
                )
            }
        }
        // Only selectors that match no manifest identity become problems here; every stale
        // selector still gets a review action further down.
        proposal.staleTransformActivations.filterNot { selector -> allTransforms.any { it.identity == selector } }
            .forEach { selector ->
                highProblems += CanonicalStigProblem(
                    category = ProblemCategory.CONFIGURATION,
                    ruleId = "stale-bitcode-transform-activation",
                    title = "Stale bitcode transform activation",
                    element = selector,
                    severity = ProblemSeverity.HIGH,
                    text = "Activated transform selector '$selector' is stale at the stable analysis boundary.",
                )
            }
        // Each external candidate is an owner-backed boundary with no effective transform; its
        // problem element prefers the mangled symbol.
        proposal.externalCandidates.forEach { boundary ->
            highProblems += CanonicalStigProblem(
                category = ProblemCategory.CONFIGURATION,
                ruleId = "unmodeled-owner-backed-boundary",
                title = "Unmodeled owner-backed boundary",
                element = boundary.mangledSymbol ?: boundary.symbol,
                severity = ProblemSeverity.HIGH,
                text = "Owner-backed boundary symbol '${boundary.symbol}' has no effective transform.",
                values = mapOf("ownerCompileUnits" to boundary.ownerUnits),
            )
        }
        // Unresolved symbols record the compile units that require them, not any owner.
        proposal.unresolvedSymbols.forEach { boundary ->
            highProblems += CanonicalStigProblem(
                category = ProblemCategory.CONFIGURATION,
                ruleId = "unresolved-analysis-boundary-symbol",
                title = "Unresolved analysis boundary symbol",
                element = boundary.mangledSymbol ?: boundary.symbol,
                severity = ProblemSeverity.HIGH,
                text = "Boundary symbol '${boundary.symbol}' is unresolved in the native inventory.",
                values = mapOf("requiredByCompileUnits" to boundary.requiredByUnits),
            )
        }

        // Drift is checked only for active transforms with a configured ownerCompileUnit; for
        // example, configured "a.c" with current owners [b.c, a.c] differs from [a.c] and yields a
        // LOW problem. An empty current owner list never counts as drift.
        active.forEach { transform ->
            val configuredOwner = transform.ownerCompileUnit ?: return@forEach
            val currentOwners = transform.ownerUnits.distinct().sorted()
            if (currentOwners.isNotEmpty() && currentOwners != listOf(configuredOwner)) {
                lowProblems += CanonicalStigProblem(
                    category = ProblemCategory.CONFIGURATION,
                    ruleId = "bitcode-transform-owner-drift",
                    title = "Bitcode transform owner drift",
                    element = transform.identity,
                    severity = ProblemSeverity.LOW,
                    text = "Active transform '${transform.identity}' configured ownerCompileUnit '$configuredOwner' differs from current native owner(s): ${
                        currentOwners.joinToString()
                    }.",
                    values = mapOf(
                        "configuredOwner" to listOf(configuredOwner),
                        "currentOwners" to currentOwners,
                    ),
                )
            }
        }

        // Both paths are made absolute and normalized so relativize compares like with like.
        val repositoryRoot = File(projectRootDirectory.get()).toPath().toAbsolutePath().normalize()
        val elementRepositoryDirectory = File(elementDirectory.get()).toPath().toAbsolutePath().normalize()
        // Path segments are joined with "/"; root /w with element /w/libs/x gives "libs/x", and
        // identical directories give an empty path, which becomes ".".
        val relativeElement =
            repositoryRoot.relativize(elementRepositoryDirectory).joinToString("/").ifBlank { "." }
        // Actions are added from four sources in turn: action-required transforms, external
        // candidates, unresolved symbols and stale activations. They are sorted later, so this
        // order does not reach the report.
        val reviewActions = mutableListOf<SourceCodeAnalysisReviewAction>()
        actionRequiredTransforms.forEach { transform ->
            val boundaryActions = proposal.boundarySymbols.filter { boundary ->
                boundary.effectiveTransforms.contains(transform.identity)
                        || transform.matchedSymbols.any { it.mangledSymbol != null && it.mangledSymbol == boundary.mangledSymbol }
            }
            val registryRule = registryByIdentity[transform.identity]
            reviewActions += SourceCodeAnalysisReviewAction(
                symbol = transform.identity,
                exactSignatures = boundaryActions.map(SourceCodeAnalysisBoundarySymbol::symbol),
                llvmSymbols = boundaryActions.mapNotNull(SourceCodeAnalysisBoundarySymbol::mangledSymbol) +
                        transform.matchedSymbols.mapNotNull { it.mangledSymbol },
                ownerCompileUnits = boundaryActions.flatMap(SourceCodeAnalysisBoundarySymbol::ownerUnits) + transform.ownerUnits,
                ownerRepositories = buildList {
                    registryRule?.originalCompileUnit?.repoName?.let { add(it) }
                    if (registryRule?.ownerCompileUnit != null) add(workspaceRepoName.get())
                },
                ownerSourceLocations = boundaryActions.flatMap(SourceCodeAnalysisBoundarySymbol::ownerSourceLocations),
                requiredBySources = boundaryActions.flatMap(SourceCodeAnalysisBoundarySymbol::requiredBySources),
                callingFunctions = boundaryActions.flatMap(SourceCodeAnalysisBoundarySymbol::requiredByFunctions),
                currentRule = registryRule,
                derivedBehavior = transform.llvmDerivedBehavior?.name ?: "UNKNOWN",
                reason = registryRule?.reason ?: "The active transform has no evidence-ready semantic model.",
                llvmFacts = boundaryActions.flatMap { it.functionBehavior?.rawFacts.orEmpty() },
                endpointMappings = boundaryActions.flatMap { it.functionBehavior?.endpointMappings.orEmpty() },
                highMessage =
                    if (transform.llvmDerivedBehavior == LlvmDerivedBehavior.CONFLICT) {
                        "Exact functions sharing this registry identity disagree; select exact LLVM symbols or provide one source-proven common model."
                    } else {
                        "The active unknown model is exploratory closure and must be replaced by a source-reviewed model."
                    },
            )
        }
        // External candidates carry no registry rule, so only the workspace repository is named as
        // owner.
        proposal.externalCandidates.forEach { candidate ->
            reviewActions += SourceCodeAnalysisReviewAction(
                symbol = candidate.symbol,
                llvmSymbols = listOfNotNull(candidate.mangledSymbol),
                ownerCompileUnits = candidate.ownerUnits,
                ownerRepositories = listOf(workspaceRepoName.get()),
                derivedBehavior = "UNKNOWN",
                reason = "The owner-backed boundary symbol has no effective transform.",
                highMessage = "Choose a semantic model or explicitly include the reviewed real owner.",
            )
        }
        // Unresolved symbols list their requiring units as sources, and their derived behaviour
        // marks them for the UNRESOLVED_BOUNDARY_SYMBOL code.
        proposal.unresolvedSymbols.forEach { unresolved ->
            reviewActions += SourceCodeAnalysisReviewAction(
                symbol = unresolved.symbol,
                llvmSymbols = listOfNotNull(unresolved.mangledSymbol),
                requiredBySources = unresolved.requiredByUnits,
                derivedBehavior = "UNRESOLVED",
                reason = "The boundary symbol is unresolved in the native inventory.",
                highMessage = "Fix the producing inventory, selection, or explicit boundary model.",
            )
        }
        // The current rule is looked up directly by selector and is null when the registry lacks
        // it.
        proposal.staleTransformActivations.forEach { selector ->
            reviewActions += SourceCodeAnalysisReviewAction(
                symbol = selector,
                currentRule = registryByIdentity[selector],
                derivedBehavior = "STALE_ACTIVATION",
                reason = "The activity activates this selector, but it does not participate in the stable boundary.",
                highMessage = "Remove the stale activity activation through source-code-analysis reconciliation.",
            )
        }

        // Sorted by identity; transforms without a registry rule produce no review and therefore
        // no transform record.
        val transformReviews = allTransforms.sortedBy { it.identity }.mapNotNull { transform ->
            val registryRule = registryByIdentity[transform.identity] ?: return@mapNotNull null
            // Applies the same overlay as the review inputs and the fingerprint helper, so the
            // rendered DSL reflects the proposal's scope, owner and confirmation.
            val rule = registryRule.copy(
                scope = transform.scope,
                owner = transform.owner,
                confirmation = transform.confirmation,
                confirmationFingerprint = transform.confirmationFingerprint,
            )
            val exactMatches = transform.matchedSymbols.map { it.mangledSymbol ?: it.symbol }.distinct().sorted()
            val ownerEvidence = transform.ownerUnits.distinct().sorted()
            val p5 = p5Evidence.rules[transform.identity]
            // The helper's only explicit null path is a missing registry rule, which the lookup
            // above has already excluded.
            val fingerprint = requireNotNull(currentFingerprint(registryByIdentity, p5Evidence, transform))
            SourceCodeAnalysisTransformReview(
                identity = transform.identity,
                kind = transform.kind.name,
                exactMatchedSymbols = exactMatches,
                ownerEvidence = ownerEvidence,
                setBy = transform.setBy.name,
                llvmDerivedBehavior = transform.llvmDerivedBehavior?.name ?: "none",
                confirmation = transform.confirmation.name,
                confirmationFingerprint = transform.confirmationFingerprint,
                currentConfirmationFingerprint = fingerprint,
                conflictResolved = if (transform.llvmDerivedBehavior == LlvmDerivedBehavior.CONFLICT) {
                    transform.setBy == BitcodeTransformSetBy.MANUAL &&
                            transform.kind !in setOf(
                        BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN,
                        BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN,
                    )
                } else true,
                p5Validation = p5?.state?.name ?: "NOT_RUN",
                p5ValidationEvidence = p5?.facts.orEmpty() + p5?.problems.orEmpty().map { "Problem: $it" },
                aiReviewedActivationDsl = renderBitcodeTransformActivationCandidate(
                    rule,
                    BitcodeTransformConfirmation.AI_REVIEWED,
                    fingerprint,
                ),
                // The user-confirmed candidate is only offered once P5 validation has passed.
                userConfirmedActivationDsl = renderBitcodeTransformActivationCandidate(
                    rule,
                    BitcodeTransformConfirmation.USER_CONFIRMED,
                    fingerprint,
                ).takeIf { p5?.state == StigP5TransformValidationState.PASSED },
            )
        }

        // Review fields are plain strings, so the checks below compare against enum names.
        val transformRecords = transformReviews.map { review ->
            val actionCodes = buildList {
                if (review.exactMatchedSymbols.isEmpty()) add(StigSourceCodeAnalysisActionCode.NO_EXACT_SYMBOL_MATCH)
                // Rewrite-to-unknown kinds need semantic review even when resolved; an unresolved
                // conflict adds both SEMANTIC_REVIEW_REQUIRED and CONFLICT_UNRESOLVED.
                if (review.conflictResolved) {
                    if (review.kind in setOf("REWRITE_FUNCTION_TO_UNKNOWN", "REWRITE_GLOBAL_TO_UNKNOWN")) {
                        add(StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED)
                    }
                } else {
                    add(StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED)
                }
                if (!review.conflictResolved) {
                    add(StigSourceCodeAnalysisActionCode.CONFLICT_UNRESOLVED)
                }
                if (review.confirmation != BitcodeTransformConfirmation.USER_CONFIRMED.name) {
                    add(StigSourceCodeAnalysisActionCode.USER_CONFIRMATION_REQUIRED)
                }
                if (!review.fingerprintCurrent) {
                    add(StigSourceCodeAnalysisActionCode.CONFIRMATION_FINGERPRINT_STALE)
                }
                // Any state other than PASSED or FAILED, including the NOT_RUN default, maps to
                // P5_NOT_RUN.
                when (review.p5Validation) {
                    StigP5TransformValidationState.PASSED.name -> Unit
                    StigP5TransformValidationState.FAILED.name ->
                        add(StigSourceCodeAnalysisActionCode.P5_FAILED)
                    else ->
                        add(StigSourceCodeAnalysisActionCode.P5_NOT_RUN)
                }
            }.distinct().sortedBy { it.name }
            StigSourceCodeAnalysisTransformReviewRecord(
                identity = review.identity,
                kind = review.kind,
                exactMatchedSymbols = review.exactMatchedSymbols.distinct().sorted(),
                ownerEvidence = review.ownerEvidence.distinct().sorted(),
                setBy = review.setBy,
                llvmDerivedBehavior = review.llvmDerivedBehavior,
                confirmation = review.confirmation,
                confirmationFingerprint = review.confirmationFingerprint,
                currentConfirmationFingerprint = review.currentConfirmationFingerprint,
                conflictResolved = review.conflictResolved,
                p5Validation = review.p5Validation,
                p5ValidationEvidence = review.p5ValidationEvidence.distinct().sorted(),
                actionCodes = actionCodes,
                candidateEdits = buildList {
                    // The AI-reviewed edit is always offered. The user-confirmed edit exists only
                    // when it was rendered and is flagged canApplyWithoutProbe.
                    add(
                        StigSourceCodeAnalysisCandidateEdit(
                            kind = BitcodeTransformConfirmation.AI_REVIEWED.name,
                            activationDsl = review.aiReviewedActivationDsl,
                        ),
                    )
                    review.userConfirmedActivationDsl?.let {
                        add(
                            StigSourceCodeAnalysisCandidateEdit(
                                kind = BitcodeTransformConfirmation.USER_CONFIRMED.name,
                                activationDsl = it,
                                canApplyWithoutProbe = true,
                            ),
                        )
                    }
                },
            )
        }
        // Both plain and mangled names go into these sets because an action's symbol may be either
        // one.
        val staleActivationSelectors = proposal.staleTransformActivations.toSet()
        val externalCandidateSymbols = proposal.externalCandidates
            .flatMap { listOf(it.symbol, it.mangledSymbol) }
            .filterNotNull()
            .toSet()
        val unresolvedBoundarySymbols = proposal.unresolvedSymbols
            .flatMap { listOf(it.symbol, it.mangledSymbol) }
            .filterNotNull()
            .toSet()
        // Branch order sets priority: stale beats unresolved, which beats external. For example, a
        // selector that is also an unresolved symbol is classed STALE_ACTIVATION. Transform
        // actions fall through to SEMANTIC_REVIEW_REQUIRED. Records are sorted by code name, then
        // symbol.
        val actionRecords = reviewActions.map { action ->
            val actionCode = when {
                action.symbol in staleActivationSelectors ||
                        action.derivedBehavior == "STALE_ACTIVATION" -> StigSourceCodeAnalysisActionCode.STALE_ACTIVATION
                action.symbol in unresolvedBoundarySymbols ||
                        action.derivedBehavior == "UNRESOLVED" ->
                    StigSourceCodeAnalysisActionCode.UNRESOLVED_BOUNDARY_SYMBOL
                action.symbol in externalCandidateSymbols ->
                    StigSourceCodeAnalysisActionCode.UNMODELED_OWNER_BACKED_BOUNDARY
                else -> StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED
            }
            StigSourceCodeAnalysisActionRecord(
                actionCode = actionCode,
                symbol = action.symbol,
                exactSignatures = action.exactSignatures.distinct().sorted(),
                llvmSymbols = action.llvmSymbols.distinct().sorted(),
                ownerCompilationUnits = action.ownerCompileUnits.distinct().sorted(),
                ownerRepositories = action.ownerRepositories.distinct().sorted(),
                ownerSourceLocations = action.ownerSourceLocations.distinct().sorted(),
                requiredBySources = action.requiredBySources.distinct().sorted(),
                requiredByFunctions = action.callingFunctions.distinct().sorted(),
                currentRule = action.currentRule,
                llvmCandidateRule = action.llvmCandidateRule,
                derivedBehavior = action.derivedBehavior,
                reason = action.reason,
                llvmFacts = action.llvmFacts,
                endpointMappings = action.endpointMappings.distinct().sorted(),
                highMessage = action.highMessage,
            )
        }.sortedWith(compareBy({ it.actionCode.name }, { it.symbol }))
        // Report-level codes are the union of the contradiction code, every transform and action
        // code, and the drift code when any LOW problem exists.
        val actionCodes = buildList {
            if (contradictions.isNotEmpty()) add(StigSourceCodeAnalysisActionCode.CONTRADICTORY_STAGE_EVIDENCE)
            transformRecords.forEach { addAll(it.actionCodes) }
            actionRecords.forEach { add(it.actionCode) }
            if (lowProblems.isNotEmpty()) add(StigSourceCodeAnalysisActionCode.OWNER_COMPILATION_UNIT_DRIFT)
        }.distinct().sortedBy { it.name }

        val reviewReport = StigSourceCodeAnalysisReviewReport(
            producer = StigReviewProducer(version = stigVersion.get()),
            artifactEvent = "${elementProjectPath.get()}:$name",
            compilationUnitEvent = elementProjectPath.get(),
            repository = relativeElement,
            nativeTarget = proposal.manifest.nativeTarget,
            transformInventoryFingerprint = currentTransformInventoryFingerprint,
            status = if (criticalProblems.isEmpty() && highProblems.isEmpty() && actionCodes.isEmpty()) {
                StigSourceCodeAnalysisReviewStatus.PASS
            } else {
                StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED
            },
            actionCodes = actionCodes,
            problemCounts = StigSourceCodeAnalysisProblemCounts(
                critical = criticalProblems.size,
                high = highProblems.size,
                low = lowProblems.size,
            ),
            contradictions = contradictions.sorted(),
            evidence = listOf(
                proposalFile.get().asFile,
                bitcodeRewriteReportFile.get().asFile,
                bitcodeTransformValidationFile.get().asFile,
            ).map { file -> evidenceReference(repositoryRoot.toFile(), file) }
                .sortedBy { it.path },
            actions = actionRecords,
            transforms = transformRecords,
        )
        val reviewOutput = reviewReportFile.get().asFile
        // Creating the parent directories first keeps writeValue from failing on a fresh build
        // directory.
        reviewOutput.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(reviewOutput, reviewReport)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "source-analysis activity review: {}", reviewOutput.absolutePath)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "Use `\$stig` to review {}.",
            reviewOutput.absolutePath,
        )
        // The reporter writes problemsFile and applies the optional failAt threshold.
        val reporter = GradleStigProblemReporter(
            elementProjectPath.get(),
            name,
            logger,
            problemsFile.get().asFile,
            failAt.orNull,
            stigReporter,
        )
        // High and low problems are handed over through recordAll before the critical ones go to
        // failAll.
        if (criticalProblems.isNotEmpty()) {
            reporter.recordAll(highProblems + lowProblems)
            reporter.failAll(criticalProblems)
        }
        // The PASS message depends only on the high and low lists.
        if (highProblems.isEmpty() && lowProblems.isEmpty()) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "PASS — exact selected boundary and activity activations are current",
            )
        } else {
            // The warning gives both counts and points to the problems file.
            reporter.reportAll(highProblems + lowProblems)
            stigReporter.warn(
                StigLogEvent.WARNING,
                "{} HIGH and {} LOW problem(s); see {}",
                highProblems.size,
                lowProblems.size,
                problemsFile.get().asFile,
            )
        }
    }

    /**
     * Overlays the proposal's scope, owner and confirmation on the registry rule. Without P5
     * evidence, or when it is NOT_RUN, it reuses the proposal's current fingerprint or computes
     * one from the rule, exact matches and owner units. Otherwise it takes
     * p5TransformConfirmationFingerprint, which also receives the P5 evidence.
     */
    private fun currentFingerprint(
        registryByIdentity: Map<String, BitcodeTransformRule>,
        p5Evidence: StigP5TransformEvidence,
        transform: SourceCodeAnalysisTransformProvenance,
    ): String? {
        val registryRule = registryByIdentity[transform.identity] ?: return null
        val rule = registryRule.copy(
            scope = transform.scope,
            owner = transform.owner,
            confirmation = transform.confirmation,
            confirmationFingerprint = transform.confirmationFingerprint,
        )
        // Matches are deduplicated and sorted, so the order in which symbols were matched does not
        // change the fingerprint input.
        val exactMatches = transform.matchedSymbols.map { it.mangledSymbol ?: it.symbol }.distinct().sorted()
        val evidence = p5Evidence.rules[transform.identity]
        return if (evidence == null || evidence.state == StigP5TransformValidationState.NOT_RUN) {
            transform.currentConfirmationFingerprint ?: bitcodeTransformConfirmationFingerprint(
                rule,
                exactMatchedSymbols = exactMatches,
                ownerEvidence = transform.ownerUnits,
            )
        } else {
            p5TransformConfirmationFingerprint(
                rule,
                exactMatchedSymbols = exactMatches,
                ownerEvidence = transform.ownerUnits,
                p5Evidence = evidence,
            )
        }
    }
}
