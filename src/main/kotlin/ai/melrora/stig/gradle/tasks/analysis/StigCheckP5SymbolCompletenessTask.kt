/*
 * Reads the P5 stage's reports of unresolved application symbols and allowed external symbols,
 * classifies each unresolved symbol against the project transform registry and the transforms
 * active for this activity, and writes a pretty-printed JSON review plus canonical problems. The
 * action `check` drives the flow. It clears both outputs, validates the diagnostics, and parses
 * the reports and the configuration JSON. It then diagnoses each symbol through
 * `diagnoseConfiguration` and `ruleMatches`, and writes the review. Problems are reported through
 * `unresolvedApplicationSymbolProblem` only after the review exists, and only when symbols remain
 * unresolved.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.AllowedExternalSymbolsReport
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbolsReport
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Files
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Build caching is turned off here. Inputs and outputs are still declared through the annotated
 * properties below.
 */
@DisableCachingByDefault(because = "Reads P5 diagnostics and always writes a current structured review.")
abstract class StigCheckP5SymbolCompletenessTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Optional threshold. When it is unset, `orNull` hands null to the problem reporter.
     */
    @get:Optional @get:Input
    abstract val failAt: Property<ProblemSeverity>
    @get:InputFile @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5StageStatusFile: RegularFileProperty
    /**
     * Relative path sensitivity fingerprints this report by its path relative to its root rather
     * than its absolute location.
     */
    @get:InputFiles @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val unresolvedApplicationSymbolsFile: RegularFileProperty
    @get:InputFiles @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val allowedExternalSymbolsFile: RegularFileProperty
    /**
     * Raw JSON text, parsed in `check` into `BitcodeTransformRegistryConfig`. Any change in the
     * text counts as an input change.
     */
    @get:Input
    abstract val projectTransformRegistryJson: Property<String>
    /**
     * Raw JSON text, parsed into `BitcodeTransformsConfig`. Its rules are the ones already active
     * for this activity.
     */
    @get:Input
    abstract val effectiveActivityTransformsJson: Property<String>
    @get:Input
    abstract val projectBuildFilePath: Property<String>
    @get:Input
    abstract val activityBuildFilePath: Property<String>
    @get:Input
    abstract val activityProjectPath: Property<String>
    /**
     * Copied into the review as a sorted map, so insertion order does not affect the output.
     */
    @get:Input
    abstract val repositoryRoots: MapProperty<String, String>
    @get:Input
    abstract val stigVersion: Property<String>
    @get:OutputFile
    abstract val reviewFile: RegularFileProperty
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    @TaskAction
    fun check() {
        // Both outputs are removed before any check or parse. A later exception therefore leaves
        // no stale review or problems file from an earlier run.
        Files.deleteIfExists(reviewFile.get().asFile.toPath())
        Files.deleteIfExists(problemsFile.get().asFile.toPath())

        val mapper = jacksonObjectMapper()
        val unresolvedFile = unresolvedApplicationSymbolsFile.get().asFile
        val allowedFile = allowedExternalSymbolsFile.get().asFile
        // Runs before either report is parsed. If it throws, the task stops with both outputs
        // already deleted.
        requireP5SymbolDiagnostics(
            p5StageStatusFile.get().asFile,
            unresolvedFile,
            allowedFile,
        )
        val unresolved = mapper.readValue(unresolvedFile, UnresolvedApplicationSymbolsReport::class.java)
        val allowed = mapper.readValue(allowedFile, AllowedExternalSymbolsReport::class.java)
        val projectRegistry = mapper.readValue(projectTransformRegistryJson.get(), BitcodeTransformRegistryConfig::class.java)
        val effectiveActivityTransforms = mapper.readValue(effectiveActivityTransformsJson.get(), BitcodeTransformsConfig::class.java)
        // Produces one diagnosis per symbol, in report order, so the review's symbol list and the
        // reported problems follow the report's ordering.
        val diagnoses = unresolved.symbols.map { diagnoseConfiguration(it, projectRegistry.rules, effectiveActivityTransforms.rules) }
        val problemReporter = GradleStigProblemReporter(
            projectPath = activityProjectPath.get(),
            taskName = name,
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            stigReporter = stigReporter,
        )
        // The absolute, normalized parent directory of the unresolved report. The P5 transform
        // reports are looked up beside it. A path with no parent fails here with
        // `IllegalArgumentException`.
        val p5OutputDirectory = unresolvedFile.toPath().toAbsolutePath().normalize().parent
            ?: throw IllegalArgumentException("P5 unresolved-application-symbol report has no parent directory: $unresolvedFile")
        // Built from `count`, not from the list size. For example, a count of 1 gives "1
        // unresolved application symbol" and a count of 3 gives "3 unresolved application
        // symbols".
        val unresolvedSymbolSummary = "${unresolved.count} unresolved application symbol" + if (unresolved.count == 1) "" else "s"
        val configureAnalysisCommand =
            "./gradlew ${activityProjectPath.get()}:stigConfigureAnalysis --preview --console=plain --info"
        val stigPrompt =
            "Use \$stig:source-analysis to diagnose and repair unresolved P5 symbols for ${activityProjectPath.get()}. " +
                "Review ${reviewFile.get().asFile.absolutePath}, inspect the real implementations, and determine whether " +
                "each symbol needs corrected runtime classification, a reviewed model, or a real softwareUnderAnalysis " +
                "compilation unit. Do not suppress the symbols."
        // Maps each configuration state to its number of symbols. A state with no symbols has no
        // key, which is why the summary falls back to 0.
        val counts = diagnoses.groupingBy { it.state }.eachCount()
        // Canonicalized so that `projectRoot` is a real directory for building evidence
        // references. The activity build file below is not canonicalized.
        val projectBuild = File(projectBuildFilePath.get()).canonicalFile
        val projectRoot = requireNotNull(projectBuild.parentFile) { "Root build file has no parent: $projectBuild" }
        // Candidates that are not existing regular files are dropped by the `isFile` filter, so an
        // absent rewrite or validation report simply leaves no evidence entry.
        val evidenceFiles = listOf(
            projectBuild to "text/x-kotlin",
            File(activityBuildFilePath.get()) to "text/x-kotlin",
            unresolvedFile to "application/json",
            allowedFile to "application/json",
            p5OutputDirectory.resolve("bitcode_rewrites.json").toFile() to "application/json",
            p5OutputDirectory.resolve("bitcode_transform_validation.json").toFile() to "application/json",
        ).filter { it.first.isFile }
        val output = reviewFile.get().asFile
        // Creates any missing parent directories before writing. The return value of `mkdirs` is
        // ignored.
        output.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            output,
            StigP5SymbolCompletenessReview(
                producer = StigReviewProducer(stigVersion = stigVersion.get()),
                activityPath = "${activityProjectPath.get()}:$name",
                projectPath = activityProjectPath.get(),
                status = if (unresolved.symbols.isEmpty()) {
                    // Status is decided by whether the symbol list is empty. The summary's
                    // unresolved total comes from the report's separate `count` field.
                    StigP5SymbolCompletenessStatus.PASS
                } else {
                    // Any unresolved symbol, whatever its configuration state, sets this status.
                    StigP5SymbolCompletenessStatus.ACTION_REQUIRED
                },
                summary = StigP5SymbolCompletenessSummary(
                    unresolvedApplicationSymbols = unresolved.count,
                    allowedExternalSymbols = allowed.count,
                    notConfigured = counts[UnresolvedApplicationSymbolConfigurationState.NOT_CONFIGURED] ?: 0,
                    configuredButNotUsed = counts[UnresolvedApplicationSymbolConfigurationState.CONFIGURED_NOT_USED] ?: 0,
                    configuredAndUsedButNotResolved = counts[UnresolvedApplicationSymbolConfigurationState.CONFIGURED_AND_USED] ?: 0,
                ),
                repositoryRoots = repositoryRoots.get().toSortedMap(),
                evidence = evidenceFiles
                    .map { (file, mediaType) -> evidenceReference(projectRoot, file, mediaType) }
                    .sortedBy { it.path },
                symbols = diagnoses.map { diagnosis ->
                    StigP5SymbolDiagnosis(
                        symbol = diagnosis.entry.symbol,
                        mangledSymbol = diagnosis.entry.mangled,
                        sourcePath = diagnosis.entry.filePath,
                        unresolvedReason = diagnosis.entry.reason.name,
                        configurationState = diagnosis.state.name,
                        matchingTransformRule = diagnosis.matchingRule?.let(::analysisTransformIdentity),
                        meaningfulProblem = diagnosis.meaning,
                        requiredStigAction = diagnosis.requiredAction,
                    )
                },
            ),
        )
        // The four detail lines are logged on every run, before the pass or fail branch.
        stigReporter.info(StigLogEvent.DETAIL, "unresolved application symbols: {}", unresolved.count)
        stigReporter.info(StigLogEvent.DETAIL, "allowed external runtime/stdlib symbols: {}", allowed.count)
        stigReporter.info(StigLogEvent.DETAIL, "report: {}", unresolvedFile.absolutePath)
        stigReporter.info(StigLogEvent.DETAIL, "structured review: {}", output.absolutePath)
        // On this path `reportAll` is never called, so no problems are handed to the reporter.
        if (unresolved.symbols.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "PASS — the final analyzer input is symbol-complete")
            return
        }
        // Repair hints are logged before the warning so they appear even if the later problem
        // reporting throws.
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "Derive activity configuration repair candidates with `{}`.", configureAnalysisCommand)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "Or ask Codex: \"{}\"", stigPrompt)
        stigReporter.warn(
            StigLogEvent.WARNING,
            "HIGH — {}. P6/P7 may produce provisional results; missing implementations can hide data or control flow. " +
                "Structured review: {}",
            unresolvedSymbolSummary,
            output.absolutePath,
        )
        // Reports one HIGH problem per diagnosis. Whether this fails the build depends on `failAt`
        // inside `GradleStigProblemReporter`.
        problemReporter.reportAll(diagnoses.map { unresolvedApplicationSymbolProblem(it) })
    }

    private fun diagnoseConfiguration(
        entry: UnresolvedApplicationSymbol,
        projectRules: List<BitcodeTransformRule>,
        effectiveActivityRules: List<BitcodeTransformRule>,
    ): UnresolvedApplicationSymbolConfigurationDiagnosis {
        // Rules active for the activity are tried first. A symbol matched here is
        // CONFIGURED_AND_USED even when project rules also match it. When several rules match, the
        // first in list order is recorded.
        val effectiveMatches = effectiveActivityRules.filter { ruleMatches(it, entry) }
        if (effectiveMatches.isNotEmpty()) {
            return UnresolvedApplicationSymbolConfigurationDiagnosis(
                entry = entry,
                state = UnresolvedApplicationSymbolConfigurationState.CONFIGURED_AND_USED,
                matchingRule = effectiveMatches.first(),
                meaning = "A matching project rule is already active for this activity, but it " +
                    "did not resolve the LLVM symbol.",
                requiredAction = "Do not add a duplicate rule. Inspect the P5 bitcode_rewrites.json and " +
                    "bitcode_transform_validation.json reports and repair the transform-producing layer.",
            )
        }
        // Reached only when no active rule matches. A match here means the registry has a rule
        // this activity does not use.
        val projectMatches = projectRules.filter { ruleMatches(it, entry) }
        if (projectMatches.isNotEmpty()) {
            return UnresolvedApplicationSymbolConfigurationDiagnosis(
                entry = entry,
                state = UnresolvedApplicationSymbolConfigurationState.CONFIGURED_NOT_USED,
                matchingRule = projectMatches.first(),
                meaning = "A matching semantic rule exists in the project registry, but this " +
                    "activity does not activate it.",
                requiredAction = "Review this activity's source boundary. If the rule is valid here, activate it with the " +
                    "appropriate bitcodeTransforms use(...) selector in the activity build.gradle.kts.",
            )
        }
        // Fallback when neither rule list matches. `matchingRule` is null, so the review and the
        // problem evidence carry no transform identity.
        return UnresolvedApplicationSymbolConfigurationDiagnosis(
            entry = entry,
            state = UnresolvedApplicationSymbolConfigurationState.NOT_CONFIGURED,
            matchingRule = null,
            meaning = "No semantic transform rule matching this symbol exists in the project's root " +
                "bitcodeTransformRegistry.",
            requiredAction = "Review the real implementation and callers. Then either add the required real compilation unit " +
        "to the activity boundary or define an accurate semantic rule in the root build.gradle.kts and activate " +
        "it for this activity.",
        )
    }

    private fun unresolvedApplicationSymbolProblem(
        diagnosis: UnresolvedApplicationSymbolConfigurationDiagnosis,
    ): CanonicalStigProblem {
        // Builds the canonical problem from the diagnosis alone, with no further lookups, so its
        // contents mirror the review entry for the same symbol.
        val entry = diagnosis.entry
        return CanonicalStigProblem(
            category = ProblemCategory.TOOLCHAIN,
            problemId = "unresolved-application-symbol",
            problemLabel = "Unresolved application symbol",
            subjectId = entry.mangled?.takeIf { it.isNotBlank() } ?: entry.symbol,
            severity = ProblemSeverity.HIGH,
            message = "Application symbol '${entry.symbol}' is declared and referenced in the final P5 LLVM module but has no linked definition; P6/P7 results are provisional and may omit data or control flow.",
            details = "${diagnosis.state.name}: ${diagnosis.meaning}",
            evidence = buildMap {
                // Each evidence value is a one-element list.
                put("symbol", listOf(entry.symbol))
                // Absent or blank values are left out of the map instead of being written as empty
                // entries. The same rule applies to the source path below.
                entry.mangled?.takeIf { it.isNotBlank() }?.let { put("mangledSymbol", listOf(it)) }
                entry.filePath?.takeIf { it.isNotBlank() }?.let { put("sourcePath", listOf(it)) }
                put("unresolvedReason", listOf(entry.reason.name))
                put("configurationState", listOf(diagnosis.state.name))
                // Present only for the two configured states. NOT_CONFIGURED diagnoses have no
                // rule.
                diagnosis.matchingRule?.let { put("matchingTransformRule", listOf(analysisTransformIdentity(it))) }
                // The required action text is the same fixed guidance that the chosen state
                // carries in `diagnoseConfiguration`.
                put("requiredAction", listOf(diagnosis.requiredAction))
            },
        )
    }

    // An exact mangled name on the rule wins; otherwise the rule's symbol pattern may match either name.
    private fun ruleMatches(rule: BitcodeTransformRule, entry: UnresolvedApplicationSymbol): Boolean =
        rule.mangledSymbol?.let { it.removePrefix("@").trim('"') == entry.mangled } ?: (
            bitcodeTransformSymbolMatches(rule.symbol, entry.symbol) ||
                entry.mangled?.let { bitcodeTransformSymbolMatches(rule.symbol, it) } == true
            )
}
