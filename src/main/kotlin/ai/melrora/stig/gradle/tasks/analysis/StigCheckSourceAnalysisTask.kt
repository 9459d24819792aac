/*
 * Checks a source-analysis proposal against a transform registry and writes a review handoff for
 * one element project. The proposal file and the registry JSON string are parsed first. Several
 * gaps are collected as HIGH problems: provisional active transforms, stale activations,
 * owner-backed symbols with no transform, and unresolved symbols. Owner mismatches are collected
 * as LOW warnings. The same gaps also become handoff action items, which StigEngine renders and
 * which are written to the handoff file before any findings are reported. A problems file is
 * produced only when there is at least one problem or warning.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoffAction
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoffRequest
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.isProvisionalAnalysisTransform
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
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
 * Verifies the source-analysis proposal, compares configured compile-unit
 * owners with the current native owners, and writes the action handoff.
 */
@DisableCachingByDefault(because = "Verification task writes only its problem report.")
abstract class StigCheckSourceAnalysisTask : DefaultTask() {

    /**
     * Parsed as a SourceCodeAnalysisConfigurationProposal. Its directory also locates the sibling
     * source_analysis_boundary.md named in the handoff context.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val proposalFile: RegularFileProperty

    /**
     * Optional threshold, passed to the reporter as null when unset.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * Registry rules as JSON text. Declaring the text as an input means any change to it makes the
     * task out of date.
     */
    @get:Input
    abstract val transformRegistryJson: Property<String>

    /**
     * Normalized to an absolute path, together with elementDirectory, so that the element id
     * becomes the element's path relative to this root.
     */
    @get:Input
    abstract val projectRootDirectory: Property<String>

    @get:Input
    abstract val elementDirectory: Property<String>

    /**
     * Gradle project path that prefixes every command in the handoff and identifies the project to
     * the problem reporter.
     */
    @get:Input
    abstract val elementProjectPath: Property<String>

    /**
     * Added to ownerRepoNames for external candidates, and for transforms whose registry rule has
     * an ownerCompileUnit.
     */
    @get:Input
    abstract val workspaceRepoName: Property<String>

    /**
     * Deleted at the start of every reporting step and recreated only when there are findings.
     */
    @get:OutputFile
    abstract val executionProblemsFile: RegularFileProperty

    /**
     * Overwritten on each run. Its absolute path is also listed in the handoff's own context.
     */
    @get:OutputFile
    abstract val handoffFile: RegularFileProperty

    @TaskAction
    fun check() {
        // One mapper parses both the proposal file and the registry string.
        val mapper = jacksonObjectMapper()
        val proposal = mapper.readValue(
            proposalFile.get().asFile,
            SourceCodeAnalysisConfigurationProposal::class.java,
        )
        val registry = mapper.readValue(
            transformRegistryJson.get(),
            BitcodeTransformRegistryConfig::class.java,
        )
        // Lookup from analysis identity to registry rule. If two rules share an identity,
        // associateBy keeps the later one.
        val ruleByIdentity = registry.rules.associateBy(::analysisTransformIdentity)

        // Only transforms with matched symbols and a configured ownerCompileUnit are compared.
        // Their current owners are deduplicated and sorted before the comparison. For example,
        // configured "a.c" with owners [b.c, a.c, a.c] becomes [a.c, b.c], which is not [a.c], so
        // a warning is produced. An empty owner list produces no warning.
        fun configuredOwnerConflicts(): List<String> = proposal.manifest.activeTransforms
            .filter { it.matchedSymbols.isNotEmpty() }
            .mapNotNull { transform ->
                val configured = transform.ownerCompileUnit ?: return@mapNotNull null
                val current = transform.ownerUnits.distinct().sorted()
                if (current.isNotEmpty() && current != listOf(configured))
                    "Active transform '${transform.identity}' configured ownerCompileUnit '$configured' differs from current native owner(s): ${current.joinToString()}."
                else null
            }

        // Every entry here is reported as HIGH. The first filter matches the one used at 110, so
        // each provisional transform yields both a problem and an action item.
        val problems = buildList {
            proposal.manifest.activeTransforms
                .filter { it.matchedSymbols.isNotEmpty() && isProvisionalAnalysisTransform(it) }
                .forEach { add("Active transform '${it.identity}' has an unknown or conflicting semantic model.") }
            proposal.staleTransformActivations.forEach {
                add("Activated transform selector '$it' is stale at the stable analysis boundary.")
            }
            // External candidates and unresolved symbols each produce a single counted message
            // here, but one action item per symbol further down.
            if (proposal.externalCandidates.isNotEmpty()) {
                add("${proposal.externalCandidates.size} owner-backed boundary symbol(s) have no effective transform.")
            }
            if (proposal.unresolvedSymbols.isNotEmpty()) {
                add("${proposal.unresolvedSymbols.size} boundary symbol(s) are unresolved in the native inventory.")
            }
        }
        val warnings = configuredOwnerConflicts()

        val projectRoot = File(projectRootDirectory.get()).toPath().toAbsolutePath().normalize()
        val elementDir = File(elementDirectory.get()).toPath().toAbsolutePath().normalize()
        // Example: root /w and element /w/apps/core give "apps/core". An element outside the root
        // would give ".." segments.
        val elementId = projectRoot.relativize(elementDir).joinToString("/")
        // Action items are built in a fixed order: provisional transforms, then external
        // candidates, then unresolved symbols, then stale activations.
        val actions = buildList {
            proposal.manifest.activeTransforms
                .filter { it.matchedSymbols.isNotEmpty() && isProvisionalAnalysisTransform(it) }
                .forEach { transform ->
                    val boundary = proposal.boundarySymbols.filter {
                        // A boundary symbol belongs to the transform if it lists the transform as
                        // effective, or if it shares a mangled name with a matched symbol. The
                        // null check stops two symbols that both lack a mangled name from
                        // matching.
                        transform.identity in it.effectiveTransforms ||
                            transform.matchedSymbols.any { m -> m.mangledSymbol != null && m.mangledSymbol == it.mangledSymbol }
                    }
                    val currentRule = ruleByIdentity[transform.identity]
                    add(SourceAnalysisHandoffAction(
                        id = transform.identity,
                        symbols = boundary.map { it.symbol },
                        mangledSymbols = buildList {
                            // Boundary mangled names come first, then matched-symbol names, with
                            // no removal of repeats.
                            boundary.forEach { it.mangledSymbol?.let(::add) }
                            transform.matchedSymbols.forEach { it.mangledSymbol?.let(::add) }
                        },
                        ownerCompileUnits = boundary.flatMap { it.ownerUnits } + transform.ownerUnits,
                        ownerRepoNames = buildList {
                            // The repo of the rule's original compile unit, if the rule and that
                            // unit exist.
                            currentRule?.originalCompileUnit?.repoName?.let(::add)
                            // The workspace repo is added only when the registry rule declares an
                            // owner compile unit.
                            if (currentRule?.ownerCompileUnit != null) add(workspaceRepoName.get())
                        },
                        ownerSourceLocations = boundary.flatMap { it.ownerSourceLocations },
                        requiredBySourceCompileUnits = boundary.flatMap { it.requiredBySources },
                        requiredByFunctions = boundary.flatMap { it.requiredByFunctions },
                        currentTransform = currentRule,
                        machineLlvmDerivedClassification =
                            transform.llvmDerivedBehavior?.name ?: "UNKNOWN",
                        machineReasoning = currentRule?.reason
                            ?: "The active transform has no evidence-ready semantic model.",
                        rawFacts = boundary.flatMap { it.functionBehavior?.rawFacts ?: emptyList() },
                        endpointMappings = boundary.flatMap { it.functionBehavior?.endpointMappings ?: emptyList() },
                        requiredAction = if (transform.llvmDerivedBehavior == LlvmDerivedBehavior.CONFLICT)
                            "Exact functions sharing this registry identity disagree; select exact LLVM symbols or provide one source-proven common model."
                        else "The active unknown model is exploratory closure and must be replaced by a source-reviewed model.",
                    ))
                }
            // Symbols that have an owner but no effective transform are attributed to the
            // workspace repo.
            proposal.externalCandidates.forEach { candidate ->
                add(SourceAnalysisHandoffAction(
                    id = candidate.symbol,
                    mangledSymbols = listOfNotNull(candidate.mangledSymbol),
                    ownerCompileUnits = candidate.ownerUnits,
                    ownerRepoNames = listOf(workspaceRepoName.get()),
                    machineLlvmDerivedClassification = "UNKNOWN",
                    machineReasoning = "The owner-backed boundary symbol has no effective transform.",
                    requiredAction = "Choose a semantic model or explicitly include the reviewed real owner.",
                ))
            }
            // Unresolved symbols carry only the units that require them, because they have no
            // owner.
            proposal.unresolvedSymbols.forEach { unresolved ->
                add(SourceAnalysisHandoffAction(
                    id = unresolved.symbol,
                    mangledSymbols = listOfNotNull(unresolved.mangledSymbol),
                    requiredBySourceCompileUnits = unresolved.requiredByUnits,
                    machineLlvmDerivedClassification = "UNRESOLVED",
                    machineReasoning = "The boundary symbol is unresolved in the native inventory.",
                    requiredAction = "Fix the producing inventory, selection, or explicit boundary model.",
                ))
            }
            // For stale selectors, the current registry rule is attached if one exists under that
            // identity.
            proposal.staleTransformActivations.forEach {
                add(SourceAnalysisHandoffAction(
                    id = it,
                    currentTransform = ruleByIdentity[it],
                    machineLlvmDerivedClassification = "STALE_ACTIVATION",
                    machineReasoning = "The activity activates this selector, but it does not participate in the stable boundary.",
                    requiredAction = "Remove the stale activity activation through source-analysis reconciliation.",
                ))
            }
        }

        val goal = "Make '$elementId' evidence-ready so P5/P6/P7 and stigGenerateHtml can show control flow and relevant source-to-sink data flows."
        // The P3 count is the distinct union of selected and provenance units. For example, [a, b]
        // plus [b, c] counts 3.
        val status = listOf(
            "Native target: ${proposal.manifest.nativeTarget}",
            "P1 native-target inventory: ${proposal.nativeUniverse.size} source compilation unit(s)",
            "P3 boundary-derivation inventory: ${(proposal.selectedAnalysisCompileUnits + proposal.provenanceOwnerCompileUnits).distinct().size} native compilation unit(s)",
            "P4 real-source island: ${proposal.selectedAnalysisCompileUnits.size} native compilation unit(s)",
            "stigCheckSourceAnalysis inspected ${proposal.boundarySymbols.size} exact boundary symbol(s)",
            "${actions.size} item(s) require explicit review",
        )
        // Build files, the proposal, its boundary markdown, the handoff path, and then each
        // action's owner source locations in action order.
        val context = buildList {
            add(projectRoot.resolve("build.gradle.kts").toString())
            add(elementDir.resolve("build.gradle.kts").toString())
            add(proposalFile.get().asFile.absolutePath)
            add(proposalFile.get().asFile.toPath().resolveSibling("source_analysis_boundary.md").toString())
            add(handoffFile.get().asFile.toPath().toAbsolutePath().normalize().toString())
            actions.forEach { action ->
                action.ownerSourceLocations.forEach { add(it) }
            }
        }
        // When no units are selected, the empty join is replaced with "none recorded".
        val decisions = listOf(
            "stigCheckSourceAnalysis found ${problems.size} HIGH and ${warnings.size} LOW finding(s).",
            "Selected real-source units: ${proposal.selectedAnalysisCompileUnits.joinToString().ifBlank { "none recorded" }}.",
            if (actions.isEmpty()) "No source-analysis model action remains; P5/P6/P7 have not been proven by this check."
            else "${actions.size} action item(s) block evidence-ready analysis.",
        )
        // Both flags are derived from whether the action list is empty, so they are always
        // opposite.
        val handoffContent = StigEngine.renderSourceAnalysisHandoff(SourceAnalysisHandoffRequest(
            task = "stigCheckSourceAnalysis",
            elementGoal = goal,
            status = status,
            contextFilePaths = context,
            decisions = decisions,
            noFurtherWorkRequired = actions.isEmpty(),
            actionRequired = actions.isNotEmpty(),
            updateCommand = "./gradlew ${elementProjectPath.get()}:stigUpdateSourceAnalysis",
            checkCommand = "./gradlew ${elementProjectPath.get()}:stigCheckSourceAnalysis",
            htmlCommand = "./gradlew ${elementProjectPath.get()}:stigGenerateHtml",
            gapAnalysisCommand = "./gradlew ${elementProjectPath.get()}:stigAnalyzeGap",
            actionItems = actions,
        ))
        val destination = handoffFile.get().asFile.toPath().toAbsolutePath().normalize()
        // Parent directories are created so the first run works on a clean build directory.
        Files.createDirectories(destination.parent)
        // TRUNCATE_EXISTING ensures a shorter handoff leaves no trailing text from a previous one.
        Files.writeString(destination, handoffContent.content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        logger.lifecycle("stigCheckSourceAnalysis: handoff: {}", destination)

        // The reporter appends, so a problems file left by an earlier run is removed first. When
        // there are no findings, the reporter is never created and no problems file is written.
        Files.deleteIfExists(executionProblemsFile.get().asFile.toPath())
        // Because the stale problems file was deleted above, a passing run leaves no problems file
        // behind.
        if (problems.isEmpty() && warnings.isEmpty()) {
            logger.lifecycle("stigCheckSourceAnalysis: PASS — exact selected boundary and activity activations are current")
            return
        }

        // Created only when there are findings. failAt is handed over unchanged, as null when it
        // is not set.
        val reporter = GradleStigProblemReporter(
            projectPath = elementProjectPath.get(),
            taskName = name,
            logger = logger,
            problemsFile = executionProblemsFile.get().asFile,
            failAt = failAt.orNull,
        )
        // Problems are reported before warnings, as HIGH and LOW respectively.
        problems.forEach { reporter.report(PostconditionViolated(it, ProblemSeverity.HIGH)) }
        warnings.forEach { reporter.report(PostconditionViolated(it, ProblemSeverity.LOW)) }
        logger.warn(
            "stigCheckSourceAnalysis: {} HIGH and {} LOW finding(s); see {}",
            problems.size,
            warnings.size,
            executionProblemsFile.get().asFile,
        )
    }
}
