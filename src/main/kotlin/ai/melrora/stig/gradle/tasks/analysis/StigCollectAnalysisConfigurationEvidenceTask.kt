/*
 * Cross-checks a source-code-analysis configuration proposal against the transform registry JSON
 * and the P5 stage outputs, then records what it finds as problems, a review report and an
 * evidence archive index. check() merges registry review statuses into the proposal's transforms
 * and feeds them to evaluateP5TransformEvidence. It sorts the results into CRITICAL problems
 * (contradictions and P5 failure), warnings (review blockers, unresolved symbols, stale
 * activations) and LOW owner-drift problems. The order of steps matters: the review report,
 * problem records and diagnostic status are written before createEvidenceIndex, which archives
 * those files as required entries. Only after that does the task throw when any problem reaches
 * failAt.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisReviewAction
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisTransformReview
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.isProvisionalAnalysisTransform
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbolsReport
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.unresolvedApplicationSymbolProblems
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Diagnostic task that re-runs on every invocation and always rewrites its status, problems,
 * review and evidence-index outputs.
 */
@DisableCachingByDefault(because = "Always-current diagnostic check with optional evidence export.")
abstract class StigCollectAnalysisConfigurationEvidenceTask : DefaultTask(),
    StigProblemProducerTask {
    /**
     * upToDateWhen { false } makes Gradle execute the action even when every declared input and
     * output is unchanged, on top of the caching opt-out above.
     */
    init {
        // The diagnostic is never considered up to date.
        outputs.upToDateWhen { false }
    }

    /**
     * Parsed as a SourceCodeAnalysisConfigurationProposal; its manifest.activeTransforms are the
     * transforms reviewed, and the file itself is a required archive entry.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val proposalFile: RegularFileProperty
    /**
     * Severity threshold for failing the build; when absent, no problem fails the task and the
     * diagnostic outcome is PASS.
     */
    @get:Input @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * The registry is passed as a JSON string rather than a file; check() parses it into
     * BitcodeTransformRegistryConfig, and createEvidenceIndex re-parses it as a tree to archive a
     * pretty-printed copy.
     */
    @get:Input
    abstract val transformRegistryJson: Property<String>

    /**
     * When present, the sorted selectors must equal the sorted proposal identities, duplicates
     * included; any difference becomes a cross-stage contradiction.
     */
    @get:Input @get:Optional
    abstract val activityUseSelectors: ListProperty<String>

    /**
     * Base directory for the report's relative element path and for every evidence file reference.
     */
    @get:Input
    abstract val projectRootDirectory: Property<String>

    /**
     * Relativized against projectRootDirectory to produce the report's directoryPath.
     */
    @get:Input
    abstract val elementDirectory: Property<String>

    /**
     * Prefix of every subject id and producing-task id this task emits, such as "<path>:P5" or
     * "<path>:<taskName>".
     */
    @get:Input
    abstract val elementProjectPath: Property<String>

    @get:Input
    abstract val workspaceRepoName: Property<String>

    /**
     * Recorded as the review report's producer version.
     */
    @get:Input
    abstract val stigVersion: Property<String>

    @get:Input
    abstract val activityName: Property<String>

    /**
     * Canonicalized and used to capture repository revisions into repository_revisions.json in the
     * support directory.
     */
    @get:Input
    abstract val repositoryRoots: MapProperty<String, String>

    /**
     * Internal, so its contents are not tracked as task inputs; the whole tree is archived under
     * configuration/derived.
     */
    @get:Internal
    abstract val configurationEvidenceDirectory: DirectoryProperty

    /**
     * Only its compile_commands.json and compdb_targets.txt are archived, both optional.
     */
    @get:Internal
    abstract val p1CompileCommandsDirectory: DirectoryProperty

    /**
     * module.ll here is required evidence and also feeds the symbol-state matrix; the three JSON
     * indexes beside it are optional.
     */
    @get:Internal
    abstract val fullLlvmOwnershipDirectory: DirectoryProperty

    /**
     * Both compile_commands.llvm.json and compilation_units.txt from this directory are required
     * archive entries.
     */
    @get:Internal
    abstract val p3CompileCommandsDirectory: DirectoryProperty

    /**
     * Its module.ll is required and is passed to the symbol-state matrix as the P3 module.
     */
    @get:Internal
    abstract val p3BitcodeDirectory: DirectoryProperty

    /**
     * Only compilation_units.txt is archived, and it is optional.
     */
    @get:Internal
    abstract val p4CompilationUnitsDirectory: DirectoryProperty

    /**
     * Both compile_commands.llvm.json and compilation_units.txt from this directory are required
     * archive entries.
     */
    @get:Internal
    abstract val p5CompileCommandsDirectory: DirectoryProperty

    /**
     * Its module.ll is the required pre-transform P5 module, archived and passed to the
     * symbol-state matrix.
     */
    @get:Internal
    abstract val untransformedP5BitcodeDirectory: DirectoryProperty

    /**
     * check() reads unresolved_application_symbols.json from here for warnings; its module.ll and
     * a fixed list of report files are archived only when they exist.
     */
    @get:Internal
    abstract val p5BitcodeDirectory: DirectoryProperty

    @get:Internal
    abstract val interfacePointsDirectory: DirectoryProperty

    /**
     * Only .json files under this directory are archived, and a missing directory adds nothing.
     */
    @get:Internal
    abstract val harnessDirectory: DirectoryProperty

    @get:Internal
    abstract val specificationDirectory: DirectoryProperty

    /**
     * Only native_action_inputs_fingerprint.json is taken from here, as optional evidence.
     */
    @get:Internal
    abstract val nativeBuildEvidenceDirectory: DirectoryProperty

    /**
     * Required archive entry; the index build throws when this file does not exist.
     */
    @get:Internal
    abstract val rootBuildFile: RegularFileProperty

    @get:Internal
    abstract val activityBuildFile: RegularFileProperty

    /**
     * Optional; archived under interface/topics with its own file name.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val topicsFile: RegularFileProperty

    /**
     * Optional; archived under interface/annotations with its own file name.
     */
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE) @get:Optional
    abstract val interfacePointsAnnotationFile: RegularFileProperty

    /**
     * Deleted at the start of check() and rewritten near the end, so a run that throws before that
     * point leaves no status file from an earlier run.
     */
    @get:OutputFile
    abstract val diagnosticStatusFile: RegularFileProperty

    @get:OutputFile
    abstract val evidenceIndexFile: RegularFileProperty

    /**
     * Staging directory that createEvidenceIndex deletes and rebuilds on every run; it holds the
     * generated repository revisions, registry copy and LLVM symbol-state files.
     */
    @get:OutputDirectory
    abstract val evidenceSupportDirectory: DirectoryProperty

    /**
     * Required; a FAILED outcome here makes the task record at least one CRITICAL problem.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5StageStatusFile: RegularFileProperty

    /**
     * JSON-lines records from P5; only read when the P5 stage failed, and only CRITICAL records
     * are kept.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val p5ProblemsFile: RegularFileProperty

    /**
     * Optional; a configured path that is not an existing file is treated as absent and passed to
     * the P5 evaluation as null.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val bitcodeRewriteReportFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val bitcodeTransformValidationFile: RegularFileProperty

    /**
     * Written by GradleStigProblemReporter and then archived as review/problems.jsonl.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty
    @get:OutputFile
    abstract val reviewReportFile: RegularFileProperty

    /**
     * PathSensitivity.NONE means only the content is fingerprinted. A non-empty unavailable list
     * blocks every transform's review, and originalSymbols supplies each review record's original
     * symbols.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val transformReviewContextFile: RegularFileProperty

    /**
     * Optional; fed to the LLVM symbol-state writer and archived as native symbol-provider
     * evidence.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val nativeSymbolProvidersFile: RegularFileProperty

    /**
     * Optional; every file beneath it is archived under compilation/libraries.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val nativeLibraryEvidenceDirectory: DirectoryProperty

    /**
     * Runs the whole review and ends with one of two results: it throws when failAt is reached, or
     * it logs a pass or warning summary. Either way, the evidence index is written first.
     */
    @TaskAction
    fun check() {
        diagnosticStatusFile.get().asFile.delete()
        // The P5 stage status is read before anything else, so a missing or unreadable status file
        // stops the task before any output is produced.
        val p5StageStatus = readAnalysisStageStatus(p5StageStatusFile.get().asFile)
        val mapper = jacksonObjectMapper()
        val proposal =
            mapper.readValue<SourceCodeAnalysisConfigurationProposal>(proposalFile.get().asFile)
        val registry =
            mapper.readValue<BitcodeTransformRegistryConfig>(transformRegistryJson.get())
        // associateBy keeps the last rule when identities repeat; such duplicates are reported
        // separately as contradictions.
        val registryByIdentity = registry.rules.associateBy(::analysisTransformIdentity)
        // The registry's reviewStatus replaces the proposal's for each known identity; transforms
        // unknown to the registry keep their own status and are reported as missing later.
        val allTransforms = proposal.manifest.activeTransforms.map { transform ->
            registryByIdentity[transform.identity]
                ?.let { transform.copy(reviewStatus = it.reviewStatus) }
                ?: transform
        }
        val reviewContext = readTransformReviewContext(transformReviewContextFile.orNull?.asFile)
        // Only transforms with at least one exact matched symbol count as active; owner-drift
        // checks and review actions are drawn from this subset.
        val active = allTransforms.filter { it.matchedSymbols.isNotEmpty() }
        val actionTransforms = active.filter(::isProvisionalAnalysisTransform)
        // One review input per registry-known transform, with the rule's scope and owner replaced
        // by the proposal's. Expected symbols prefer the mangled name, so {symbol=f,
        // mangledSymbol=_Z1fv} yields "_Z1fv". A proposal without P5 input matches aborts the task
        // here, before any status file is written.
        val reviewInputs = allTransforms.mapNotNull { transform ->
            val rule = registryByIdentity[transform.identity]
                ?.copy(scope = transform.scope, owner = transform.owner)
                ?: return@mapNotNull null
            StigP5TransformReviewInput(
                rule = rule,
                expectedExactSymbols = transform.matchedSymbols
                    .map { it.mangledSymbol ?: it.symbol },
                p5InputExactSymbols = transform.p5InputMatchedSymbols
                    ?: throw GradleException(
                        "The configuration proposal does not capture P5 input matches for " +
                            "'${transform.identity}'. Regenerate it with stigDeriveAnalysisConfiguration."
                    )
            )
        }
        // Both optional reports are read only when the configured path is an existing regular
        // file; otherwise the evaluation receives null.
        val rewriteReport = bitcodeRewriteReportFile.orNull?.asFile
            ?.takeIf { it.isFile }
            ?.let { mapper.readValue<BitcodeRewriteReport>(it) }
        val transformValidation = bitcodeTransformValidationFile.orNull?.asFile
            ?.takeIf { it.isFile }
            ?.let { mapper.readValue<LlvmIrTransformValidationReport>(it) }
        val p5Evidence = evaluateP5TransformEvidence(
            inputs = reviewInputs,
            rewriteReport = rewriteReport,
            bodyValidation = transformValidation
        )
        // Progress line only when the evaluation produced body-rule accounting; the logged sum
        // matched + eliminated = accounted is compared against the expected P5 input match count.
        p5Evidence.bodyRuleAccounting?.let { accounting ->
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "P5 final-body transform-rule accounting: {} rule(s) with a surviving rewritten definition + {} rule(s) eliminated after P5 optimization = {} accounted P5 input matched final-body rule(s); expected {}.",
                accounting.matchedAfterOptimizationCount,
                accounting.eliminatedAfterOptimizationCount,
                accounting.accountedCount,
                accounting.p5InputExactMatchCount
            )
        }
        // Counts registry rules per identity; rules a, b, a produce ["a"].
        val registryDuplicateIdentities = registry.rules
            .groupingBy(::analysisTransformIdentity)
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
        // distinct() is needed because the proposal may list the same unknown identity more than
        // once.
        val missingRegistryIdentities = allTransforms
            .map { it.identity }
            .filterNot(registryByIdentity::containsKey)
            .distinct()
            .sorted()

        // Human-readable contradiction messages; they become problem evidence, the report's
        // crossStageContradictions and the CONTRADICTORY_STAGE_EVIDENCE activity code.
        val contradictions = buildList {
            addAll(p5Evidence.contradictions)
            if (registryDuplicateIdentities.isNotEmpty()) {
                add(
                    "The transform registry contains duplicate identities: " +
                        registryDuplicateIdentities.joinToString() + "."
                )
            }
            if (missingRegistryIdentities.isNotEmpty()) {
                add(
                    "The source-code-analysis proposal references transform identities absent from the registry: " +
                        missingRegistryIdentities.joinToString() + "."
                )
            }
            // Transforms missing from the registry are skipped here because they are already
            // reported above.
            allTransforms.forEach { transform ->
                val rule = registryByIdentity[transform.identity] ?: return@forEach
                if (rule.kind != transform.kind) {
                    add("The proposal and registry disagree on the kind of '${transform.identity}'.")
                }
            }
            val selected = activityUseSelectors.orNull
            // Comparison is by sorted lists, so order does not matter but multiplicity does:
            // selectors [a, a] against identities [a] is a mismatch.
            if (selected != null && selected.sorted() != allTransforms.map { it.identity }.sorted()) {
                add("The proposal's transform identities differ from the current activity use entries.")
            }
        }

        // Collects only CRITICAL problems; warnings and LOW problems are kept in separate lists so
        // they can be counted and thresholded separately.
        val problems = mutableListOf<StigProblem>()
        val symbolProblems = p5SymbolContradictionProblems(p5Evidence)
        problems += symbolProblems
        // One CRITICAL problem per identity in the sorted union of three sets: rules that need
        // more analysis but name no contradictory exact symbol, identities missing from the
        // registry, and duplicated registry identities.
        val contradictedRules = (
            p5Evidence.rules.values
                .filter { it.requiresAdditionalAnalysis && it.contradictoryExactSymbols.isEmpty() }
                .map { it.identity } +
                missingRegistryIdentities +
                registryDuplicateIdentities
            ).distinct().sorted()
        for (identity in contradictedRules) {
            // Null for identities that never reached the P5 evaluation, such as ones missing from
            // the registry; their evidence then falls back to the full contradiction list.
            val ruleEvidence = p5Evidence.rules[identity]
            problems += CanonicalStigProblem(
                category = ProblemCategory.TOOLCHAIN,
                problemId = "contradictory-transform-stage-evidence",
                problemLabel = "Contradictory transform stage evidence",
                subjectId = identity,
                severity = ProblemSeverity.CRITICAL,
                message = "Transform '$identity' has contradictory registry/P3/P5 evidence.",
                evidence = mapOf(
                    "contradictions" to
                            (ruleEvidence?.problems
                                ?.takeIf(List<String>::isNotEmpty)
                                ?: contradictions),
                    "matchedLlvmSymbols" to
                            allTransforms
                                .filter { it.identity == identity }
                                .flatMap { transform ->
                                    transform.matchedSymbols
                                        .map { it.mangledSymbol ?: it.symbol }
                                }
                )
            )
        }
        // Inventory-level catch-all, used only when contradictions exist but no identity-specific
        // or symbol problem carries them.
        if (contradictions.isNotEmpty() && contradictedRules.isEmpty() && symbolProblems.isEmpty()) {
            problems += CanonicalStigProblem(
                category = ProblemCategory.TOOLCHAIN,
                problemId = "contradictory-transform-stage-evidence",
                problemLabel = "Contradictory transform stage evidence",
                subjectId = "${elementProjectPath.get()}:P3-P5-transform-inventory",
                severity = ProblemSeverity.CRITICAL,
                message = "Source-code-analysis transform evidence is contradictory across the registry, P3, and P5.",
                evidence = mapOf("contradictions" to contradictions)
            )
        }

        // Each failed P5 stage contributes at least one CRITICAL problem. It uses the recorded
        // CRITICAL records when there are any; otherwise it adds a generic failure, but only if
        // nothing else has been recorded yet.
        if (p5StageStatus.outcome == StigAnalysisStageOutcome.FAILED) {
            // Blank lines are skipped and each remaining line must parse as one StigProblemRecord;
            // a malformed line throws.
            val recordedProblems = p5ProblemsFile.orNull?.asFile
                ?.takeIf { it.isFile }
                ?.useLines { lines ->
                    lines.filter { it.isNotBlank() }
                        .map { mapper.readValue<StigProblemRecord>(it) }
                        .filter { it.severity == ProblemSeverity.CRITICAL }
                        .toList()
                }.orEmpty()
            if (recordedProblems.isNotEmpty()) {
                problems += recordedProblems.map { problem ->
                    CanonicalStigProblem(
                        category = problem.category,
                        problemId = problem.problemId,
                        problemLabel = problem.problemLabel ?: problem.problemId,
                        subjectId = problem.subjectId,
                        severity = problem.severity,
                        message = problem.message,
                        evidence = problem.evidence
                    )
                }
            } else if (problems.isEmpty()) {
                problems += CanonicalStigProblem(
                    category = ProblemCategory.TOOLCHAIN,
                    problemId = "p5-analysis-configuration-failed",
                    problemLabel = "P5 analyzer-input validation failed",
                    subjectId = "${elementProjectPath.get()}:P5",
                    severity = ProblemSeverity.CRITICAL,
                    message = p5StageStatus.message
                        ?.ifBlank { null }
                        ?: "P5 did not produce a validated analyzer-input module.",
                    evidence = mapOf(
                        "failedAt" to listOf(p5StageStatus.failedAt ?: "P5"),
                        "stageStatusFile" to listOf(p5StageStatusFile.get().asFile.absolutePath)
                    )
                )
            }
        }
        // Deduplicates by category, problem id and subject, keeping the first occurrence; a null
        // subject counts as the empty string.
        val finalProblems = problems.distinctBy { listOf(it.category.name, it.problemId, it.subjectId.orEmpty()) }

        // Warnings are HIGH, or carry the severity derived from a rule's review status.
        val allWarnings = mutableListOf<StigProblem>()
        val unresolvedFile = p5BitcodeDirectory.get().asFile
            .resolve("unresolved_application_symbols.json")
        // Unresolved application symbols are warnings rather than problems, because analysis can
        // continue provisionally without their implementations.
        if (unresolvedFile.isFile) {
            val unresolved = mapper.readValue<UnresolvedApplicationSymbolsReport>(unresolvedFile)
            allWarnings += unresolvedApplicationSymbolProblems(
                unresolvedSymbols = unresolved.symbols,
                reviewReason = "Analysis can proceed provisionally; missing implementations can hide data or control flow.",
                sourceFile = unresolvedFile
            )
        }
        // Covers every proposal transform, including those with no matched symbols, so unmatched
        // transforms are flagged here too.
        allTransforms.forEach { transform ->
            val p5RuleEvidence = p5Evidence.rules[transform.identity]
            val reviewBlockers = buildList {
                if (transform.matchedSymbols.isEmpty()) add("no exact P3 symbol match")
                if (isProvisionalAnalysisTransform(transform)) add("a concrete behavior model is missing")
                if (reviewContext.unavailable.isNotEmpty()) add("original LLVM definition evidence is unavailable")
                // A rule absent from the P5 evaluation counts the same as NOT_RUN.
                when (p5RuleEvidence?.state) {
                    StigP5TransformValidationState.PASSED -> Unit
                    StigP5TransformValidationState.NOT_RUN, null ->
                        add("P5 application or final-module evidence is absent for this rule")
                    StigP5TransformValidationState.FAILED ->
                        add("P5 application or final-module validation failed")
                }
            }
            // A null warningSeverity means the review status alone requires no semantic review.
            val semanticReviewSeverity = transform.reviewStatus.warningSeverity
            val allReasons = reviewBlockers +
                listOfNotNull(
                    semanticReviewSeverity?.let {
                        "project rule reviewStatus=${transform.reviewStatus}; semantic review is required"
                    }
                )
            if (allReasons.isNotEmpty()) {
                // Any concrete blocker makes the warning HIGH. Otherwise the only reason is the
                // semantic review line, so requireNotNull cannot fail: allReasons is non-empty and
                // reviewBlockers is empty only when semanticReviewSeverity is set.
                val warningSeverity =
                    if (reviewBlockers.isNotEmpty()) {
                        ProblemSeverity.HIGH
                    } else {
                        requireNotNull(semanticReviewSeverity)
                    }
                allWarnings += CanonicalStigProblem(
                    category = ProblemCategory.CONFIGURATION,
                    problemId = "incomplete-bitcode-transform-review",
                    problemLabel = "Incomplete bitcode transform review",
                    subjectId = transform.identity,
                    severity = warningSeverity,
                    message = "Active transform '${transform.identity}' is not evidence-ready: ${allReasons.joinToString()}.",
                    evidence = mapOf(
                        "kind" to listOf(transform.kind.name),
                        "matchedLlvmSymbols" to
                                transform.matchedSymbols.map { it.mangledSymbol ?: it.symbol },
                        "matchedLlvmSymbolCount" to listOf(transform.matchedSymbols.size.toString()),
                        "ownerCompilationUnits" to transform.ownerUnits,
                        "ownerSourceLocations" to
                                proposal.boundarySymbols
                                    .filter { it.effectiveTransforms.contains(transform.identity) }
                                    .flatMap { it.ownerSourceLocations }.distinct().sorted(),
                        "llvmDerivedBehavior" to listOf(
                            transform.llvmDerivedBehavior?.name ?: "none"
                        ),
                        "reason" to listOfNotNull(registryByIdentity[transform.identity]?.reason),
                        "reviewStatus" to listOf(transform.reviewStatus.name),
                        "p5Validation" to listOf((p5RuleEvidence?.state ?: StigP5TransformValidationState.NOT_RUN).name),
                        "p5Facts" to p5RuleEvidence?.facts.orEmpty(),
                        "p5Problems" to p5RuleEvidence?.problems.orEmpty()
                    )
                )
            }
        }
        // Stale activations that still appear among the proposal's transforms are skipped here;
        // the rest each become a HIGH warning.
        proposal.staleTransformActivations.filterNot { staleIdentity ->
            allTransforms.any { it.identity == staleIdentity }
        }.forEach { staleIdentity ->
            allWarnings += CanonicalStigProblem(
                category = ProblemCategory.CONFIGURATION,
                problemId = "stale-bitcode-transform-activation",
                problemLabel = "Stale bitcode transform activation",
                subjectId = staleIdentity,
                severity = ProblemSeverity.HIGH,
                message = "Activated transform selector '$staleIdentity' is stale at the stable analysis boundary."
            )
        }

        // LOW drift problem when an active transform's configured owner unit differs from its
        // current owners. Configured "a.cc" against current ["a.cc", "b.cc"] drifts; current
        // ["a.cc"], an empty owner list or a null configured owner produce nothing.
        val lowProblems = active.mapNotNull { transform ->
            val configured = transform.ownerCompileUnit ?: return@mapNotNull null
            val current = transform.ownerUnits.distinct().sorted()
            if (current.isEmpty() || current == listOf(configured)) return@mapNotNull null
            CanonicalStigProblem(
                category = ProblemCategory.CONFIGURATION,
                problemId = "bitcode-transform-owner-drift",
                problemLabel = "Bitcode transform owner drift",
                subjectId = transform.identity,
                severity = ProblemSeverity.LOW,
                message = "Active transform '${transform.identity}' configured originalCompileUnit '$configured' differs from current native owner(s): ${current.joinToString()}.",
                evidence = mapOf(
                    "configuredOwner" to listOf(configured),
                    "currentOwners" to current
                )
            )
        }

        val projectRoot = File(projectRootDirectory.get()).toPath().toAbsolutePath().normalize()
        val stigRoot = File(elementDirectory.get()).toPath().toAbsolutePath().normalize()
        // Relative element path with "/" separators; /ws against /ws/stig yields "stig", and
        // identical directories yield an empty path, which becomes ".".
        val relativeStigRoot = projectRoot.relativize(stigRoot).joinToString("/").ifBlank { "." }
        // One review action per provisional active transform, followed by one per stale
        // activation. Unlike the warnings above, this includes stale identities that are still in
        // the proposal.
        val nextActions = actionTransforms.flatMap { transform ->
            val related = proposal.boundarySymbols.filter { symbol ->
                symbol.effectiveTransforms.contains(transform.identity) ||
                    transform.matchedSymbols.any { it.mangledSymbol != null && it.mangledSymbol == symbol.mangledSymbol }
            }
            val currentRule = registryByIdentity[transform.identity]
            listOf(
                SourceCodeAnalysisReviewAction(
                    symbol = transform.identity,
                    exactSignatures = related.map { it.symbol },
                    llvmSymbols = related.mapNotNull { it.mangledSymbol } +
                        transform.matchedSymbols.mapNotNull { it.mangledSymbol },
                    ownerCompileUnits = related.flatMap { it.ownerUnits } + transform.ownerUnits,
                    ownerRepositories = listOfNotNull(currentRule?.originalCompileUnit?.repoName),
                    ownerSourceLocations = related.flatMap { it.ownerSourceLocations },
                    requiredBySources = related.flatMap { it.requiredBySources },
                    callingFunctions = related.flatMap { it.requiredByFunctions },
                    currentRule = currentRule,
                    derivedBehavior = transform.llvmDerivedBehavior?.name ?: "UNKNOWN",
                    reason = currentRule?.reason ?: "The active transform has no evidence-ready semantic model.",
                    llvmFacts = related.flatMap { it.functionBehavior?.rawFacts ?: emptyList() },
                    endpointMappings = related.flatMap { it.functionBehavior?.endpointMappings ?: emptyList() },
                    highMessage = if (transform.llvmDerivedBehavior == LlvmDerivedBehavior.CONFLICT) {
                        "Exact functions sharing this registry identity disagree; select exact LLVM symbols or provide one source-proven common model."
                    } else {
                        "The active unknown model is exploratory closure and must be replaced by a source-reviewed model."
                    }
                )
            )
        } + proposal.staleTransformActivations.map { identity ->
            SourceCodeAnalysisReviewAction(
                symbol = identity,
                currentRule = registryByIdentity[identity],
                derivedBehavior = "STALE_ACTIVATION",
                reason = "The activity activates this selector, but it does not participate in the stable boundary.",
                highMessage = "Remove the stale activity activation through source-code-analysis reconciliation."
            )
        }
        // Only registry-known transforms get a review, in identity order; unknown ones already
        // appear as CRITICAL problems.
        val transformReviews = allTransforms
            .sortedBy { it.identity }
            .mapNotNull { transform ->
                val registryRule = registryByIdentity[transform.identity] ?: return@mapNotNull null
                SourceCodeAnalysisTransformReview(
                    identity = transform.identity,
                    kind = transform.kind.name,
                    exactMatchedSymbols = checkExactMatches(transform),
                    ownerEvidence = transform.ownerUnits.distinct().sorted(),
                    llvmDerivedBehavior = transform.llvmDerivedBehavior?.name ?: "none",
                    reviewStatus = registryRule.reviewStatus,
                    p5Validation = (p5Evidence.rules[transform.identity]?.state
                        ?: StigP5TransformValidationState.NOT_RUN).name,
                    p5ValidationEvidence = p5Evidence.rules[transform.identity]?.let { ruleEvidence ->
                        ruleEvidence.facts + ruleEvidence.problems.map { "Problem: $it" }
                    }.orEmpty()
                )
            }
        // Pairs each review with the codes the developer must act on, sorted by name and without
        // repeats.
        val transformReviewRecords = transformReviews.map { transform ->
            val developerMustDo = buildList {
                if (reviewContext.unavailable.isNotEmpty())
                    add(StigSourceCodeAnalysisActionCode.REVIEW_EVIDENCE_UNAVAILABLE)
                if (transform.exactMatchedSymbols.isEmpty())
                    add(StigSourceCodeAnalysisActionCode.NO_EXACT_SYMBOL_MATCH)
                // The kind is compared by enum name, because SourceCodeAnalysisTransformReview
                // stores it as a string.
                if (transform.kind in setOf("REWRITE_FUNCTION_TO_UNKNOWN", "REWRITE_GLOBAL_TO_UNKNOWN"))
                    add(StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED)
                if (transform.reviewStatus != BitcodeTransformReviewStatus.CONFIRMED)
                    add(StigSourceCodeAnalysisActionCode.REVIEW_REQUIRED)
                // Any value other than PASSED or FAILED, including the NOT_RUN default, maps to
                // P5_NOT_RUN.
                when (transform.p5Validation) {
                    "PASSED" -> Unit
                    "FAILED" -> add(StigSourceCodeAnalysisActionCode.P5_FAILED)
                    else -> add(StigSourceCodeAnalysisActionCode.P5_NOT_RUN)
                }
            }.distinct()
                .sortedBy { it.name }
            // getValue always finds a rule here, because transformReviews keeps only identities
            // present in registryByIdentity.
            val currentRule = registryByIdentity.getValue(transform.identity)
            // If the proposal repeats an identity, the first matching transform supplies the P5
            // input matches.
            val currentTransform = allTransforms.first { it.identity == transform.identity }
            val p5TransformEvidence = p5Evidence.rules[transform.identity]
            StigSourceCodeAnalysisTransformReviewRecord(
                identity = transform.identity,
                kind = transform.kind,
                rule = currentRule,
                exactMatchedSymbols = transform.exactMatchedSymbols.distinct().sorted(),
                p5InputMatchedSymbols = currentTransform.p5InputMatchedSymbols,
                ownerEvidence = transform.ownerEvidence.distinct().sorted(),
                llvmDerivedBehavior = transform.llvmDerivedBehavior,
                reviewStatus = transform.reviewStatus,
                p5Validation = transform.p5Validation,
                p5ValidationEvidence = transform.p5ValidationEvidence.distinct().sorted(),
                p5ExactPostRewriteDefinitionSymbols = p5TransformEvidence
                    ?.takeIf { it.state != StigP5TransformValidationState.NOT_RUN }
                    ?.exactPostRewriteDefinitionSymbols,
                p5FinalBodyState = p5TransformEvidence?.finalBodyState,
                actionCodes = developerMustDo,
                originalSymbols = reviewContext.originalSymbols[transform.identity].orEmpty()
            )
        }

        val staleActivations = proposal.staleTransformActivations.toSet()
        val externalSymbols = proposal.externalCandidates.flatMap { listOf(it.symbol, it.mangledSymbol) }.filterNotNull().toSet()
        val unresolvedSymbols = proposal.unresolvedSymbols.flatMap { listOf(it.symbol, it.mangledSymbol) }.filterNotNull().toSet()
        // Code precedence is stale activation, then unresolved boundary symbol, then unmodeled
        // external candidate, then semantic review. A symbol that is both stale and unresolved is
        // therefore reported as STALE_ACTIVATION.
        val boundaryActionRecords = nextActions.map { action ->
            val actionCode = when {
                action.symbol in staleActivations || action.derivedBehavior == "STALE_ACTIVATION" ->
                    StigSourceCodeAnalysisActionCode.STALE_ACTIVATION
                action.symbol in unresolvedSymbols || action.derivedBehavior == "UNRESOLVED" ->
                    StigSourceCodeAnalysisActionCode.UNRESOLVED_BOUNDARY_SYMBOL
                action.symbol in externalSymbols ->
                    StigSourceCodeAnalysisActionCode.UNMODELED_OWNER_BACKED_BOUNDARY
                else -> StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED
            }
            StigSourceCodeAnalysisActionRecord(
                actionCode = actionCode,
                symbol = action.symbol,
                exactSignatures = action.exactSignatures.distinct().sorted(),
                llvmSymbols = action.llvmSymbols.distinct().sorted(),
                ownerCompileUnits = action.ownerCompileUnits.distinct().sorted(),
                ownerRepositories = action.ownerRepositories.distinct().sorted(),
                ownerSourceLocations = action.ownerSourceLocations.distinct().sorted(),
                requiredBySources = action.requiredBySources.distinct().sorted(),
                callingFunctions = action.callingFunctions.distinct().sorted(),
                currentRule = action.currentRule,
                llvmCandidateRule = action.llvmCandidateRule,
                derivedBehavior = action.derivedBehavior,
                reason = action.reason,
                llvmFacts = action.llvmFacts,
                endpointMappings = action.endpointMappings.distinct().sorted(),
                highMessage = action.highMessage
            )
        }.sortedWith(compareBy({ it.actionCode.name }, { it.symbol }))
        // Union of contradiction, per-transform, boundary-action and owner-drift codes, without
        // repeats and in name order.
        val activityActionCodes = (
            buildList {
                if (contradictions.isNotEmpty())
                    add(StigSourceCodeAnalysisActionCode.CONTRADICTORY_STAGE_EVIDENCE)
                transformReviewRecords.forEach { addAll(it.actionCodes) }
                boundaryActionRecords.forEach { add(it.actionCode) }
                if (lowProblems.isNotEmpty())
                    add(StigSourceCodeAnalysisActionCode.OWNER_COMPILATION_UNIT_DRIFT)
            }
            )
            .distinct()
            .sortedBy { it.name }
        // Status is PASS only with no CRITICAL problems, no warnings and no action codes. Any LOW
        // drift adds OWNER_COMPILATION_UNIT_DRIFT, so drift alone also yields ACTION_REQUIRED.
        val reviewReport = StigSourceCodeAnalysisReviewReport(
            producer = StigReviewProducer(stigVersion = stigVersion.get()),
            subjectId = "${elementProjectPath.get()}:$name",
            activityProjectPath = elementProjectPath.get(),
            directoryPath = relativeStigRoot,
            nativeTarget = proposal.manifest.nativeTarget,
            status = if (finalProblems.isEmpty() && allWarnings.isEmpty() && activityActionCodes.isEmpty()) {
                StigSourceCodeAnalysisReviewStatus.PASS
            } else {
                StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED
            },
            activityActionCodes = activityActionCodes,
            problemCounts = StigSourceCodeAnalysisProblemCounts(
                critical = finalProblems.size,
                high = allWarnings.count { it.severity == ProblemSeverity.HIGH },
                moderate = allWarnings.count { it.severity == ProblemSeverity.MODERATE },
                low = lowProblems.size
            ),
            crossStageContradictions = contradictions.sorted(),
            activityUseSelectors = activityUseSelectors.orNull,
            p5BodyRuleAccounting = p5Evidence.bodyRuleAccounting,
            evidenceFileReferences = listOf(
                evidenceReference(projectRoot.toFile(), proposalFile.get().asFile),
                p5StageStatusFile.get().asFile.takeIf { it.isFile }
                    ?.let { evidenceReference(projectRoot.toFile(), it) },
                bitcodeRewriteReportFile.orNull?.asFile?.takeIf { it.isFile }
                    ?.let { evidenceReference(projectRoot.toFile(), it) },
                bitcodeTransformValidationFile.orNull?.asFile?.takeIf { it.isFile }
                    ?.let { evidenceReference(projectRoot.toFile(), it) }
            )
                .filterNotNull()
                .sortedBy { it.path },
            activityBoundaryActionRecords = boundaryActionRecords,
            transformReviews = transformReviewRecords
        )
        // The report must be on disk before createEvidenceIndex, which adds it as required
        // evidence.
        val reviewJson = reviewReportFile.get().asFile
        reviewJson.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(reviewJson, reviewReport)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "source-analysis activity review: {}", reviewJson.absolutePath)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "Use `\$stig:source-analysis` to review {}.", reviewJson.absolutePath)

        // Writes problemsFile, which the evidence index also requires.
        val reporter = GradleStigProblemReporter(
            projectPath = elementProjectPath.get(),
            taskName = name,
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            stigReporter = stigReporter
        )
        // Every problem is recorded regardless of failAt; the threshold only selects which of them
        // fail the task.
        val all = finalProblems + allWarnings + lowProblems
        reporter.recordAll(all)
        // Empty when failAt is unset, so the outcome is PASS and no exception follows.
        val failing = failAt.orNull?.let { threshold -> all.filter { it.severity.isAtLeast(threshold) } }.orEmpty()
        val statusFile = diagnosticStatusFile.get().asFile
        writeAnalysisDiagnosticStatus(
            statusFile,
            StigAnalysisDiagnosticStatus(
                producingTask = "${elementProjectPath.get()}:$name",
                outcome = if (failing.isEmpty()) {
                    StigAnalysisDiagnosticOutcome.PASS
                } else {
                    StigAnalysisDiagnosticOutcome.FAIL
                },
                failedAt = if (p5StageStatus.outcome == StigAnalysisStageOutcome.FAILED) {
                    p5StageStatus.failedAt
                } else {
                    null
                },
                message = failing.firstOrNull()?.let {
                    "${failing.size} problem(s) reaching failAt=${failAt.orNull?.name}; ${it.problemLabel}: ${it.message}"
                }
            )
        )
        // Built before the failAt exception, so failing runs still leave the indexed evidence
        // named in the error message.
        createEvidenceIndex(reviewJson)
        if (failing.isNotEmpty()) {
            throw GradleException(
                "${elementProjectPath.get()}:$name: failAt=${failAt.orNull?.name} reached by ${failing.size} problem(s). Diagnostic evidence was retained at ${evidenceIndexFile.get().asFile.absolutePath}"
            )
        }
        // No problems of any kind gives the pass line; otherwise the counts are logged as a
        // warning and the task still succeeds.
        if (all.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "PASS — exact selected boundary and activity activations are current")
        } else {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "{} CRITICAL, {} HIGH, {} MODERATE and {} LOW problem(s); retained evidence is available at {}",
                finalProblems.size,
                allWarnings.count { it.severity == ProblemSeverity.HIGH },
                allWarnings.count { it.severity == ProblemSeverity.MODERATE },
                lowProblems.size,
                problemsFile.get().asFile
            )
        }
    }

    /**
     * Rebuilds the support directory, generates its derived files, then registers every evidence
     * file under a unique archive path and writes the index.
     */
    private fun createEvidenceIndex(reviewOutput: File) {
        val mapper = jacksonObjectMapper()
        val staging = evidenceSupportDirectory.get().asFile
        // A leftover directory that cannot be fully deleted stops the task rather than mixing
        // files from an earlier run into the archive.
        if (staging.exists() && !staging.deleteRecursively()) {
            throw GradleException("Cannot clean configuration evidence support directory ${staging.absolutePath}")
        }
        staging.mkdirs()
        val repoRoots = canonicalAnalysisRepositoryRoots(repositoryRoots.get())
        val revisions = staging.resolve("repository_revisions.json").also {
            it.parentFile.mkdirs(); mapper.writerWithDefaultPrettyPrinter().writeValue(it, analysisRepositoryRevisions(repoRoots))
        }
        // Pretty-printed copy of the registry JSON string, so the archive holds the exact registry
        // this run checked.
        val registry = staging.resolve("configuration/bitcode_transform_registry.json").also {
            it.parentFile.mkdirs(); mapper.writerWithDefaultPrettyPrinter().writeValue(it, mapper.readTree(transformRegistryJson.get()))
        }
        val fullLlvmModule = fullLlvmOwnershipDirectory.get().asFile.resolve("module.ll")
        val p5FinalModuleFile = p5BitcodeDirectory.get().asFile.resolve("module.ll")
        val symbolStates = staging.resolve("llvm/symbol_states.json")
        // The final P5 module is passed only if it exists. The returned map pairs each selector
        // with an index file, and each file is archived below.
        val llvmIndexes = writeAnalysisLlvmSymbolStates(
            outputFile = symbolStates,
            fullLlvmModule = fullLlvmModule,
            p3Module = p3BitcodeDirectory.get().asFile.resolve("module.ll"),
            preTransformP5Module = untransformedP5BitcodeDirectory.get().asFile.resolve("module.ll"),
            finalP5Module = p5FinalModuleFile.takeIf(File::isFile),
            bitcodeRewriteReport = bitcodeRewriteReportFile.orNull?.asFile,
            nativeProvidersFile = nativeSymbolProvidersFile.orNull?.asFile
        )
        // Keyed by the normalized archive path; insertion order is kept for the written index.
        val items = linkedMapOf<String, AnalysisEvidenceArchiveItem>()
        // Missing optional files are skipped; an archive path may only ever point at one file.
        fun add(file: File, archivePath: String, role: String, required: Boolean = true) {
            if (!file.isFile) {
                if (required) throw GradleException("Required evidence is missing: ${file.absolutePath}")
                return
            }
            // The key is whatever safeAnalysisArchivePath returns, so the collision check below
            // compares that form.
            val normalized = safeAnalysisArchivePath(archivePath)
            // Canonical files let the same file reached through different paths be registered
            // twice without a conflict.
            val canonical = file.canonicalFile
            val previous = items.putIfAbsent(normalized, AnalysisEvidenceArchiveItem(canonical, normalized, role))
            require(previous == null || previous.file == canonical) {
                "Archive path '$normalized' maps to both ${previous?.file} and $canonical"
            }
        }
        fun addFrom(directory: DirectoryProperty, fileName: String, archivePath: String, role: String, required: Boolean = true) =
            add(directory.get().asFile.resolve(fileName), archivePath, role, required)
        // Sorted by relative path so archive order is stable; files found by the walk exist, so
        // the required flag never throws here.
        fun addTree(root: File, archiveRoot: String, role: String, include: (File) -> Boolean = { true }) {
            if (!root.isDirectory) return
            root.walkTopDown().filter(File::isFile).filter(include).sortedBy { it.relativeTo(root).invariantSeparatorsPath }
                .forEach { add(it, "$archiveRoot/${it.relativeTo(root).invariantSeparatorsPath}", role) }
        }
        // These four outputs were written earlier in check(), and the task fails if any of them is
        // missing.
        add(reviewOutput, "review/transform_review.json", "structured activity configuration review")
        add(problemsFile.get().asFile, "review/problems.jsonl", "configuration problem records")
        add(diagnosticStatusFile.get().asFile, "review/diagnostic_status.json", "configuration diagnostic failure decision")
        add(proposalFile.get().asFile, "review/source_code_analysis_configuration.proposed.json", "P3 proposal")
        add(rootBuildFile.get().asFile, "configuration/root-build.gradle.kts", "root STIG configuration")
        add(activityBuildFile.get().asFile, "configuration/activity-build.gradle.kts", "activity STIG configuration")
        topicsFile.orNull?.asFile?.let { add(it, "interface/topics/${it.name}", "configured topic schema", false) }
        interfacePointsAnnotationFile.orNull?.asFile?.let { add(it, "interface/annotations/${it.name}", "configured safety/interface annotation", false) }
        // Archives the staged registry copy rather than the original string.
        add(registry, "configuration/bitcode_transform_registry.json", "resolved transform registry")
        addTree(configurationEvidenceDirectory.get().asFile, "configuration/derived", "derived source-analysis configuration and ownership evidence")
        add(fullLlvmModule, "llvm/full/module.ll", "complete P2-derived untransformed LLVM ownership module")
        addFrom(fullLlvmOwnershipDirectory, "compiled_bitcode_index.json", "llvm/full/compiled_bitcode_index.json", "complete LLVM compilation-unit ownership index", false)
        addFrom(fullLlvmOwnershipDirectory, "compile_command_selection.json", "llvm/full/compile_command_selection.json", "original LLVM product-action selection and explicitly excluded Bazel build-tool actions", false)
        addFrom(fullLlvmOwnershipDirectory, "pre_link_transforms.json", "llvm/full/pre_link_transforms.json", "complete LLVM pre-link transform provenance", false)
        // Required, unlike the optional P3 metrics file on the next line.
        addFrom(p3BitcodeDirectory, "module.ll", "llvm/p3/module.ll", "textual P3 provenance LLVM module")
        addFrom(p3BitcodeDirectory, "ir_function_metrics.json", "llvm/p3/ir_function_metrics.json", "P3 LLVM inventory", false)
        addFrom(p1CompileCommandsDirectory, "compile_commands.json", "compilation/p1/compile_commands.json", "native target compiler-action provenance", false)
        addFrom(p1CompileCommandsDirectory, "compdb_targets.txt", "compilation/p1/compdb_targets.txt", "native target selection", false)
        nativeSymbolProvidersFile.orNull?.asFile?.let {
            add(it, "compilation/native_symbol_providers.json", "native symbol-provider candidates and native output definitions", false)
        }
        nativeLibraryEvidenceDirectory.orNull?.asFile?.let {
            addTree(it, "compilation/libraries", "captured native libraries and external product source/header inputs")
        }
        addFrom(p3CompileCommandsDirectory, "compile_commands.llvm.json", "compilation/p3/compile_commands.llvm.json", "P3 compiler inputs")
        addFrom(p3CompileCommandsDirectory, "compilation_units.txt", "compilation/p3/compilation_units.txt", "P3 compilation-unit inventory")
        addFrom(p4CompilationUnitsDirectory, "compilation_units.txt", "compilation/p4/compilation_units.txt", "softwareUnderAnalysis compilation units", false)
        addFrom(p5CompileCommandsDirectory, "compile_commands.llvm.json", "compilation/p5/compile_commands.llvm.json", "P5 compiler inputs")
        addFrom(p5CompileCommandsDirectory, "compilation_units.txt", "compilation/p5/compilation_units.txt", "P5 total compiler-input inventory")
        addFrom(untransformedP5BitcodeDirectory, "module.ll", "llvm/p5-pre-transform/module.ll", "linked P5 LLVM module before post-link rewrites")
        addFrom(untransformedP5BitcodeDirectory, "pre_link_transforms.json", "llvm/p5-pre-transform/pre_link_transforms.json", "P5 pre-link transform provenance", false)
        addFrom(p5BitcodeDirectory, "module.ll", "llvm/p5/module.ll", "textual final P5 LLVM module", false)
        // Each of these P5 outputs is archived only if present, under llvm/p5 with its own name.
        listOf(
            "bitcode_rewrites.json",
            "bitcode_transform_log.json",
            "bitcode_transform_prelink.json",
            "bitcode_transform_validation.json",
            "function_contract_validation.json",
            "function_size_report.json",
            "ir_function_metrics.json",
            "allowed_external_symbols.json",
            "unresolved_application_symbols.json",
            "problems.jsonl",
            "stage_status.json"
        ).forEach { fileName ->
            addFrom(p5BitcodeDirectory, fileName, "llvm/p5/$fileName", "P5 transform or module evidence", false)
        }
        add(symbolStates, "llvm/symbol_states.json", "cross-stage LLVM function/global/alias state matrix")
        // One archive entry per selector, named llvm/index-<selector>.json.
        llvmIndexes.forEach { (selector, index) ->
            add(index, "llvm/index-$selector.json", "indexed exact LLVM symbols, locations, calls, attributes and writes")
        }
        transformReviewContextFile.orNull?.asFile?.let {
            add(it, "review/transform_review_context.json", "original code and activity context for review freshness", false)
        }
        add(nativeBuildEvidenceDirectory.get().asFile.resolve("native_action_inputs_fingerprint.json"), "compilation/native_action_inputs_fingerprint.json", "native build-action source/header inventory", false)
        // Only .json files are taken from the harness tree.
        addTree(harnessDirectory.get().asFile, "harness", "generated analysis harness contract and provenance") { it.extension.equals("json", true) }
        specificationDirectory.orNull?.asFile?.let { addTree(it, "specification", "generated specification provenance") { file -> file.extension.equals("json", true) } }
        add(revisions, "repository_revisions.json", "captured repository revisions")
        // Every entry was collected above, so the index lists each archive path once.
        writeAnalysisEvidenceIndex(evidenceIndexFile.get().asFile, items.values)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "configuration evidence index: {}", evidenceIndexFile.get().asFile.absolutePath)
    }

    /**
     * Exact matched names, preferring the mangled form, with repeats removed and in sorted order.
     */
    private fun checkExactMatches(transform: SourceCodeAnalysisTransformProvenance): List<String> =
        transform.matchedSymbols.map { it.mangledSymbol ?: it.symbol }.distinct().sorted()
}
