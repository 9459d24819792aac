/*
 * Reads a JSON file of component interface points and writes a taint-analyzer cfg plus an
 * endpoints sidecar for each sink ASIL from A upward, one per enabled analysis:
 * data-and-control-flow and cascading failures. It then writes a JSON run plan that holds one
 * analyzer command line per cfg. run() validates the inputs, resolves entry points, calls
 * generateConfigsV4 and emitCfg, builds and writes the plan, and then re-derives the expected
 * passes from the raw points to cross-check every artifact. Any problem routed through
 * skipRunPlanGeneration throws EmptyRunPlanRequested, which run() turns into a wiped cfg folder
 * and an empty plan.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import java.io.File
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.StigProblemReporter
import ai.melrora.stig.engine.analysis.StigAnalyzerSinkSelection
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import com.fasterxml.jackson.databind.JsonNode
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.DataContractViolation
import com.fasterxml.jackson.databind.ObjectMapper
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.problems.StigProblem

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask :
    DefaultTask(), StigProblemProducerTask {


    /**
     * These are the values used when the build script sets nothing: data-and-control-flow on,
     * cascading failures off, the ide-xtaint solver, no path-feasibility check and no sanitizers.
     * failAt and maxSinksPerSolver have no convention, so they are read as null.
     */
    init {
        interfacePointMode.convention(InterfacePointMode.LLVM_HARNESS_DISCOVERY)
        dataAndControlFlowAnalysis.convention(true)
        cascadingFailuresAnalysis.convention(false)
        dataFlowAnalysis.convention("ide-xtaint")
        callGraphAnalysis.convention("otf")
        aliasAnalysis.convention("union-find")
        pathFeasibility.convention(PathFeasibility.NO_CHECK)
        autoGlobals.convention(false)
        emitTextReport.convention(true)
        emitRawResults.convention(true)
        emitGraphicalReport.convention(true)
        sanitizerSymbols.convention(emptyList())
    }

    /**
     * Handed to GradleStigProblemReporter as the project identity attached to reported problems.
     */
    @get:Input abstract val projectPath: Property<String>

    // ---------------------------------------------------------------------
    // Inputs
    // ---------------------------------------------------------------------

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * The bitcode module whose absolute path every run-plan command receives as --module.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * The textual module, used only by validateRunPlanSymbolsAgainstModuleLl to confirm that entry
     * points, sources and sinks exist as declared or defined symbols.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * When set, validateGeneratedHarnessRunPlan runs after both the normal path and the empty-plan
     * path. It requires the contract's configured entries to match the interface points and every
     * run's entry points to match their symbols.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedHarnessContractFile: RegularFileProperty

    // ---------------------------------------------------------------------
    // Outputs
    // ---------------------------------------------------------------------

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Rewritten on every completed action. It receives an empty JSON array when analysis is
     * disabled or generation is skipped.
     */
    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    /**
     * cleanupGeneratedConfigFiles leaves this file alone, so problems recorded earlier survive the
     * wipe of outputDir.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * The action builds per-run output folders from runPlanOutRootPath instead of this property.
     */
    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    /**
     * Parsed as a plain path in buildRunPlanEntry. Each run writes into a subfolder named after
     * its analysis kind and sink ASIL.
     */
    @get:Input
    abstract val runPlanOutRootPath: Property<String>

    // ---------------------------------------------------------------------
    // Analyzer policy
    // ---------------------------------------------------------------------

    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

    /**
     * Enables the data-and-control-flow passes, whose sources are those with an ASIL at least as
     * high as the sink ASIL.
     */
    @get:Input
    abstract val dataAndControlFlowAnalysis: Property<Boolean>

    /**
     * Enables the cascading-failure passes, whose sources are those with an ASIL strictly below
     * the sink ASIL.
     */
    @get:Input
    abstract val cascadingFailuresAnalysis: Property<Boolean>

    /**
     * Forwarded unchanged to GradleStigProblemReporter; null when unset.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * Becomes --solver after trimming. Only the exact value ide-xtaint unlocks maxSinksPerSolver,
     * path feasibility and --emit-data-flow-graph.
     */
    @get:Input
    abstract val dataFlowAnalysis: Property<String>

    /**
     * Trimmed and passed through as --call-graph-mode.
     */
    @get:Input
    abstract val callGraphAnalysis: Property<String>

    /**
     * Trimmed and passed through as --alias-analysis.
     */
    @get:Input
    abstract val aliasAnalysis: Property<String>

    /**
     * Any mode other than NO_CHECK adds --path-feasibility-mode with the mode's wire value plus
     * --emit-feasibility. It also requires the ide-xtaint solver, which validatePreconditions
     * enforces.
     */
    @get:Input
    abstract val pathFeasibility: Property<PathFeasibility>

    /**
     * When set, the value must be positive and dataFlowAnalysis must be ide-xtaint. Otherwise
     * run() throws IllegalArgumentException before any file is touched.
     */
    @get:Input
    @get:Optional
    abstract val maxSinksPerSolver: Property<Int>

    @get:Input
    abstract val autoGlobals: Property<Boolean>

    // ---------------------------------------------------------------------
    // Reporting / raw-result policy
    // ---------------------------------------------------------------------

    @get:Input
    abstract val emitTextReport: Property<Boolean>

    @get:Input
    abstract val emitRawResults: Property<Boolean>

    @get:Input
    abstract val emitGraphicalReport: Property<Boolean>

    /**
     * Trimmed, de-duplicated names appended to every cfg with ret "sanitizer", unless a source or
     * sink function of that name is already listed.
     */
    @get:Input
    abstract val sanitizerSymbols: ListProperty<String>

    /**
     * Each map entry adds one --repo=alias=path flag, in the map's iteration order.
     */
    @get:Input
    abstract val repos: MapProperty<String, String>

    // ---------------------------------------------------------------------
    // Action
    // ---------------------------------------------------------------------

    @TaskAction
    fun run() {

        getStigReporter().lifecycle(StigLogEvent.START)

        // A monotonic start time, passed to logElapsed on both the early-return path and the
        // normal exit.
        val startedAt = System.nanoTime()

        // Both flags are read once here to decide the early exit, before the reporter or the
        // preconditions exist.
        val dcf = dataAndControlFlowAnalysis.get()
        val cas = cascadingFailuresAnalysis.get()

        // Checked before any directory is created or wiped. A limit of 0, for example, fails the
        // task and leaves the previous cfgs and plan untouched.
        maxSinksPerSolver.orNull?.let { sinkLimit ->
            require(sinkLimit > 0) {
                "analyzerExecution.maxSinksPerSolver must be positive or null, got $sinkLimit"
            }
            // An exact string comparison with no trimming.
            require(dataFlowAnalysis.get() == "ide-xtaint") {
                "analyzerExecution.maxSinksPerSolver requires dataFlowAnalysis=ide-xtaint"
            }
        }

        // Logs "all" when no per-solver sink limit is configured.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "maxSinksPerSolver={}",
            maxSinksPerSolver.orNull?.toString() ?: "all"
        )

        // NON_NULL drops null properties from every file this mapper writes. For example, an
        // AnalyzerFunctionSpec with params = null is written without a params key.
        val mapper = jacksonObjectMapper().apply {
            setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        }

        // outputDir doubles as the cfg folder and is created up front, so cleanup and the cfg
        // writes below always find it.
        val cfgDir = outputDir.get().asFile.apply { mkdirs() }
        // The parent folder is created because writing through a FileOutputStream does not create
        // missing directories.
        val planFile = runPlanFile.get().asFile.apply { parentFile.mkdirs() }

        // Used only when both analyses are off. It wipes the cfgs and writes an empty plan, then
        // still checks the harness contract, so a configured contract must agree with the
        // interface points even when nothing is analyzed.
        fun cleanupGeneratedArtifacts() {
            cleanupGeneratedConfigFiles(cfgDir)
            mapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<AnalyzerRunPlanEntry>())
            validateGeneratedHarnessRunPlan(planFile)
        }

        // Returns before the reporter is built and before validatePreconditions runs, so none of
        // the input checks apply on this path.
        if (!dcf && !cas) {
            cleanupGeneratedArtifacts()
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "analysis disabled; wrote empty run plan"
            )
            logElapsed(startedAt)
            return
        }

        // The single reporter passed to every validation below. Its failAt threshold and
        // problemsFile come from the task properties.
        val reporter = GradleStigProblemReporter(
            projectPath = projectPath.get(),
            taskName = "stigAnalysisP5GenerateAnalyzerRunPlan",
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            stigReporter = getStigReporter(),
        )

        // Runs outside the try block, so a problem raised here is not converted into an empty
        // plan.
        validatePreconditions(reporter)

        // Start generation from a clean generated-cfg set.
        cleanupGeneratedConfigFiles(cfgDir)
        // Every skipRunPlanGeneration call below, including those inside validatePostconditions,
        // lands in the catch block. Any other exception propagates and fails the task.
        try {
            // The order is required: entry points need the parsed points, cfg generation needs
            // both, and the plan references the generated cfg files.
            val pointsFile = readComponentInterfacePoints(reporter)
            val entryPoints = resolveEntryPointsFromInterfacePoints(pointsFile, reporter)
            val generated = generateConfigsV4(pointsFile, cfgDir, mapper, entryPoints, reporter)
            val runPlan = buildRunPlan(generated, entryPoints, reporter)

            // The plan is written before the postconditions run, because validatePostconditions
            // re-reads planFile to compare its JSON shape with runPlan.
            mapper
                .writerWithDefaultPrettyPrinter()
                .writeValue(planFile, runPlan)

            // If a postcondition skip fires here, the catch block deletes the cfgs just written
            // and overwrites this plan with an empty array.
            validatePostconditions(generated, runPlan, planFile, entryPoints, pointsFile, reporter)

            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "wrote {} cfg(s) + {} run(s)",
                generated.size,
                runPlan.size
            )
        } catch (requested: EmptyRunPlanRequested) {
            // Removes the partial cfg set so no stale cfg sits beside an empty plan.
            // skipRunPlanGeneration has already reported the problem.
            cleanupGeneratedConfigFiles(cfgDir)
            mapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<AnalyzerRunPlanEntry>())
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "wrote empty run plan after reported input problem"
            )
        }
        // Runs on both paths. With an empty plan the per-run loop does nothing, so only the
        // contract-versus-interface-points comparison can fail.
        validateGeneratedHarnessRunPlan(planFile)
        logElapsed(startedAt)
    }

    /**
     * A control-flow signal, thrown only by skipRunPlanGeneration and caught only in run().
     */
    private class EmptyRunPlanRequested : RuntimeException() { }

    private fun validateGeneratedHarnessRunPlan(planFile: File) {
        // No contract file configured means no harness check at all.
        val contractFile = generatedHarnessContractFile.orNull?.asFile ?: return
        val mapper = jacksonObjectMapper()
        val contract = mapper.readValue(
            contractFile,
            SourceCodeAnalysisHarnessContract::class.java
        )
        // A set comparison, so order and duplicates in the contract's list do not matter. An empty
        // list is rejected outright.
        val configuredEntries = contract.configuredAnalyzerEntryPoints.toSet()
        if (configuredEntries.isEmpty()) {
            throw org.gradle.api.GradleException("$path: generated harness contract has no configured analyzer entry points")
        }

        // Read as a raw JSON tree rather than the typed model. A missing demangledName or name
        // field becomes an empty string through asText on a missing node.
        val interfaceRoot = mapper.readTree(interfacePointsFile.get().asFile)
        // Maps each demangled name to its LLVM symbol. Two entries with the same demangledName
        // collapse into the last one.
        val derivedEntries = interfaceRoot
            .path("entryPoints")
            .associate {
                it.path("demangledName").asText() to it.path("name").asText()
            }
        // For example, a contract with {main} against points that also declare init throws,
        // listing both key sets sorted.
        if (derivedEntries.keys != configuredEntries) {
            throw org.gradle.api.GradleException(
                "$path: derived analyzer entries ${derivedEntries.keys.sorted()} do not match generated-harness contract entries ${configuredEntries.sorted()}"
            )
        }
        // A blank value means the entry had no name field, so there is no symbol to compare runs
        // against.
        if (derivedEntries.values.any(String::isBlank)) {
            throw org.gradle.api.GradleException(
                "$path: one or more configured analyzer entries have no retained LLVM definition"
            )
        }

        // Every run must list exactly these symbols. For example, with {_Z3foov} expected, a run
        // using [_Z3foov, _Z3barv] throws and names the run's view.
        val expectedSymbols = derivedEntries.values.toSet()
        val runPlan = mapper.readTree(planFile)
        if (!runPlan.isArray) {
            throw org.gradle.api.GradleException("$path: analyzer run plan must be a JSON array")
        }
        runPlan.forEach { run ->
            val actualSymbols = run.path("entryPoints").map { it.asText() }.toSet()
            if (actualSymbols != expectedSymbols) {
                throw org.gradle.api.GradleException(
                    "$path: analyzer run '${run.path("view").asText()}' uses entries ${actualSymbols.sorted()}, expected ${expectedSymbols.sorted()}"
                )
            }
        }
    }

    private fun logElapsed(startedAt: Long) {
        // Integer division first truncates to whole milliseconds. For example, 2_345_678_901 ns
        // becomes 2345 ms and is logged as 2.345 seconds.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        getStigReporter().lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to (elapsedMs / 1000.0)
        )
    }



    private fun validatePreconditions(reporter: StigProblemReporter) {
        // Only the two listed modes pass; any other enum constant is reported as a CRITICAL
        // precondition failure.
        val mode = interfacePointMode.get()
        if (mode != InterfacePointMode.LLVM_HARNESS_DISCOVERY &&
            mode != InterfacePointMode.DSL_DECLARATION
        ) {
            reporter.fail(
                PreconditionViolated(
                    "interfacePointMode must be LLVM_HARNESS_DISCOVERY or DSL_DECLARATION.",
                    ProblemSeverity.CRITICAL,
                    "Got: $mode",
                ),
            )
        }

        // Each file is checked in turn: configured, then an existing regular file, then non-empty.
        // For example, a zero-byte moduleLl reports "moduleLl is empty." with its absolute path.
        listOf(
            "interfacePointsFile" to interfacePointsFile.orNull?.asFile,
            "moduleBc" to moduleBc.orNull?.asFile,
            "moduleLl" to moduleLl.orNull?.asFile,
        ).forEach { (label, file) ->
            when {
                file == null ->
                    reporter.fail(
                        PreconditionViolated("$label must be configured.", ProblemSeverity.CRITICAL),
                    )
                !file.exists() || !file.isFile ->
                    reporter.fail(
                        PreconditionViolated(
                            "$label does not point to an existing file.",
                            ProblemSeverity.CRITICAL,
                            file.absolutePath,
                        ),
                    )
                file.length() == 0L ->
                    reporter.fail(
                        PreconditionViolated("$label is empty.", ProblemSeverity.CRITICAL, file.absolutePath),
                    )
            }
        }

        // Redundant with run()'s early return, which already handles both analyses being off.
        if (!dataAndControlFlowAnalysis.get() && !cascadingFailuresAnalysis.get()) {
            reporter.fail(
                PreconditionViolated(
                    "At least one analysis must be enabled.",
                    ProblemSeverity.CRITICAL,
                ),
            )
        }

        // Any path-feasibility mode other than NO_CHECK requires the
        // `ide-xtaint` data-flow analyzer.
        val pathFeasibilityMode = pathFeasibility.get()
        // Here the solver name is trimmed before the comparison, unlike the maxSinksPerSolver
        // check in run().
        if (pathFeasibilityMode != PathFeasibility.NO_CHECK) {
            val dataFlow = dataFlowAnalysis.get().trim()
            if (dataFlow != "ide-xtaint") {
                reporter.fail(
                    PreconditionViolated(
                        "pathFeasibility=${pathFeasibilityMode.wire} requires dataFlowAnalysis=ide-xtaint.",
                        ProblemSeverity.CRITICAL,
                    ),
                )
            }
        }
    }

    private fun validatePostconditions(
        generated: List<GeneratedCfg>,
        runPlan: List<AnalyzerRunPlanEntry>,
        runPlanFile: File,
        resolvedEntryPoints: List<String>,
        pointsFile: StigComponentInterfacePointsFile,
        reporter: GradleStigProblemReporter,
    ) {
        // With no cfg there is nothing to run. The problem is reported at HIGH severity and
        // skipRunPlanGeneration turns it into an empty plan rather than failing the task.
        if (generated.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated(
                    "No analyzer cfg files were generated.",
                    ProblemSeverity.HIGH,
                    "Either there are no declared sinks, or every potential analysisKind/sinkASIL pass has an empty source set.",
                ),
            )
        }
        // Each cfg and its sidecar must exist on disk and be non-empty after emitCfg has written
        // them.
        generated.forEach { item ->
            if (!item.cfgFile.exists() || item.cfgFile.length() == 0L) {
                reporter.fail(
                    PostconditionViolated(
                        "Generated cfg is missing or empty.",
                        details = item.cfgFile.absolutePath,
                    ),
                )
            }
            if (!item.endpointsFile.exists() || item.endpointsFile.length() == 0L) {
                reporter.fail(
                    PostconditionViolated(
                        "Generated endpoints sidecar is missing or empty.",
                        details = item.endpointsFile.absolutePath,
                    ),
                )
            }
        }

        // buildRunPlan maps each generated cfg to one entry, so an empty plan here follows an
        // empty cfg list.
        if (runPlan.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated("Analyzer run plan is empty.", ProblemSeverity.HIGH),
            )
        }

        // Per-run sanity checks, each naming the offending run by its view.
        runPlan.forEach { entry ->
            if (entry.entryPoints.isEmpty()) {
                reporter.fail(PostconditionViolated("Run '${entry.view}' has no entry points."))
            }
            if (entry.config.isBlank()) {
                reporter.fail(PostconditionViolated("Run '${entry.view}' has no config path."))
            }
            if (entry.sources.isEmpty()) {
                reporter.fail(PostconditionViolated("Run '${entry.view}' has no sources."))
            }
            if (entry.sinks.isEmpty()) {
                reporter.fail(PostconditionViolated("Run '${entry.view}' has no sinks."))
            }
        }

        // Re-reads the written file. Only a JSON array with as many elements as runPlan proceeds
        // to the coverage and module symbol checks.
        if (!runPlanFile.exists() || runPlanFile.length() == 0L) {
            reporter.fail(
                PostconditionViolated(
                    "Run-plan file is missing or empty.",
                    details = runPlanFile.absolutePath,
                ),
            )
        } else {
            val mapper = jacksonObjectMapper()
            val json = mapper.readTree(runPlanFile)
            if (!json.isArray || json.size() != runPlan.size) {
                reporter.fail(
                    PostconditionViolated(
                        "Run-plan file shape does not match the generated run plan.",
                        details = "jsonSize=${json.size()}, runPlanSize=${runPlan.size}, file=${runPlanFile.absolutePath}",
                    ),
                )
            } else {
                // Coverage is checked before the module.ll symbols, so a skip raised by the symbol
                // check happens only after the partitions agree.
                validateAggregateRunPlanCoverage(generated, runPlan, json, pointsFile, reporter)
                val moduleLlFile = moduleLl.get().asFile
                validateRunPlanSymbolsAgainstModuleLl(
                    moduleLlFile = moduleLlFile,
                    resolvedEntryPoints = resolvedEntryPoints,
                    runPlan = runPlan,
                    reporter = reporter,
                )
            }
        }
    }



    /**
     * Checks that aggregate analyzer passes are generated exactly once,
     * consistently across the generated cfgs, the run plan and the serialized
     * run plan, and that each pass has the expected source and sink partitions.
     */
    private fun validateAggregateRunPlanCoverage(
        generated: List<GeneratedCfg>,
        runPlan: List<AnalyzerRunPlanEntry>,
        serializedRunPlan: JsonNode,
        pointsFile: StigComponentInterfacePointsFile,
        reporter: GradleStigProblemReporter
    ) {
        // A pass is identified by the pair (analysisKind, sinkASIL name). The reporter's fail is
        // typed as never returning here, which the try/catch values further down depend on, so the
        // first failed check ends this method.
        val generatedByPass = generated.groupBy { it.analysisKind to it.sinkASIL }
        generatedByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "More than one analyzer cfg was generated for an aggregate pass.",
                details = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        val runPlanByPass = runPlan.groupBy { it.analysisKind to it.sinkASIL }
        runPlanByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "More than one run-plan entry was generated for an aggregate pass.",
                details = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        // The serialized side is read as text, so an entry missing either field forms its own key
        // with empty strings and then fails the identity comparison.
        val serializedRunPlanByPass = serializedRunPlan.groupBy {
            it.path("analysisKind").asText() to it.path("sinkASIL").asText()
        }
        serializedRunPlanByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "Serialized run plan contains more than one entry for an aggregate pass.",
                details = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        // buildRunPlanEntry always sets ALL_SINKS, so this only confirms that the in-memory plan
        // kept that selection.
        runPlan.filter { it.sinkSelection != StigAnalyzerSinkSelection.ALL_SINKS }.takeIf { it.isNotEmpty() }
            ?.let { nonAggregateEntries ->
                reporter.fail(PostconditionViolated(
                    "Current run plans may contain only aggregate sink selections.",
                    details = nonAggregateEntries.joinToString {
                        "analysisKind=${it.analysisKind}, sinkASIL=${it.sinkASIL}, selection=${it.sinkSelection}"
                    }
                ))
            }

        // The expectation is rebuilt independently from the raw points, using the same toEndpoint
        // normalization and endpointKey de-duplication as generateConfigsV4.
        val allSources = pointsFile.points
            .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
            .map { toEndpoint(it) }
            .distinctBy { endpointKey(it) }
        // Only sinks whose ASIL parses and ranks above QM count, the same sink ASILs that the
        // ASIL.A lower bound in generateConfigsV4 admits.
        val sinksByAsil = pointsFile.points.asSequence()
            .filter { it.direction == StigComponentInterfacePointDirection.SINK }
            .map { toEndpoint(it) }
            .distinctBy { endpointKey(it) }
            .mapNotNull { point -> parseAsil(point.asil)?.let { it to point } }
            .filter { it.first > ASIL.QM }
            .groupBy({ it.first }, { it.second })

        val expectedSinksByPass = mutableMapOf<Pair<String, String>, Set<String>>()
        val expectedSourcesByPass = mutableMapOf<Pair<String, String>, Set<SourcePartitionEndpointKey>>()
        // For each sink ASIL, sources at or above it feed data-and-control-flow and sources below
        // it feed cascading failures; sources whose ASIL does not parse feed neither. For example,
        // sources A and C against sink B give {C} and {A}. A pass is expected only when its
        // analysis is enabled and its partition is non-empty.
        sinksByAsil.keys.sorted().forEach { sinkASIL ->
            val expectedSinks = sinksByAsil.getValue(sinkASIL)
            val expectedSinkKeys = expectedSinks.mapTo(linkedSetOf()) { endpointKey(it) }
            val verificationSources = allSources.filter { parseAsil(it.asil).let { asil -> asil != null && asil >= sinkASIL } }
            val compositionSources = allSources.filter { parseAsil(it.asil).let { asil -> asil != null && asil < sinkASIL } }
            if (dataAndControlFlowAnalysis.get() && verificationSources.isNotEmpty()) {
                // The non-null assertion relies on both analysis types having an analyzer kind,
                // the same mapping emitCfg uses to name files and passes.
                val pass = AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS.toAnalyzerAnalysisKind()!! to sinkASIL.name
                expectedSinksByPass[pass] = expectedSinkKeys
                expectedSourcesByPass[pass] = verificationSources.mapTo(linkedSetOf()) { toSourcePartitionKey(it) }
            }
            if (cascadingFailuresAnalysis.get() && compositionSources.isNotEmpty()) {
                val pass = AnalysisType.CASCADING_FAILURE_ANALYSIS.toAnalyzerAnalysisKind()!! to sinkASIL.name
                expectedSinksByPass[pass] = expectedSinkKeys
                expectedSourcesByPass[pass] = compositionSources.mapTo(linkedSetOf()) { toSourcePartitionKey(it) }
            }
        }

        // All three artifacts must hold exactly the expected passes, with no extra pass and none
        // missing.
        if (generatedByPass.keys != expectedSinksByPass.keys ||
            runPlanByPass.keys != expectedSinksByPass.keys ||
            serializedRunPlanByPass.keys != expectedSinksByPass.keys
        ) {
            reporter.fail(PostconditionViolated(
                "Aggregate run-plan pass identities do not match the enabled non-empty source policies.",
                details = "expected=${expectedSinksByPass.keys}, generated=${generatedByPass.keys}, runPlan=${runPlanByPass.keys}, serializedRunPlan=${serializedRunPlanByPass.keys}"
            ))
        }

        // Sinks are compared by endpointKey. Listing the same sink twice fails even when the set
        // of sinks matches.
        expectedSinksByPass.forEach { (pass, expectedSinks) ->
            val cfg = generatedByPass.getValue(pass).single()
            val actualSinks = cfg.sinks.map { endpointKey(it) }
            if (actualSinks.size != actualSinks.toSet().size || actualSinks.toSet() != expectedSinks) {
                reporter.fail(PostconditionViolated(
                    "Aggregate analyzer cfg does not contain every safety sink exactly once.",
                    details = "pass=$pass, expected=${expectedSinks.sorted()}, actual=${actualSinks.sorted()}"
                ))
            }
        }

        val mapper = jacksonObjectMapper()
        // Reads back the sidecar and cfg that emitCfg wrote. A parse failure is reported with the
        // pass and file path instead of escaping as a raw exception.
        val postconditionInputs = expectedSourcesByPass.map { (pass, expectedSources) ->
            val cfg = generatedByPass.getValue(pass).single()
            val serializedEntry = serializedRunPlanByPass.getValue(pass).single()
            val sourceMetadata = try {
                mapper.readValue(cfg.endpointsFile, EndpointAsilMetadata::class.java)
            } catch (e: Exception) {
                reporter.fail(PostconditionViolated(
                    "Generated endpoint sidecar is not parseable for source-partition validation.",
                    details = "pass=$pass, file=${cfg.endpointsFile.absolutePath}",
                    cause = e
                ))
            }
            val analyzerConfig = try {
                mapper.readValue(cfg.cfgFile, AnalyzerConfig::class.java)
            } catch (e: Exception) {
                reporter.fail(PostconditionViolated(
                    "Generated analyzer cfg is not parseable for source-partition validation.",
                    details = "pass=$pass, file=${cfg.cfgFile.absolutePath}",
                    cause = e
                ))
            }
            // Collects every representation of this pass's sources (in memory, serialized plan,
            // sidecar and analyzer cfg) for the shared source-partition check.
            SourcePartitionPostconditionInput(
                SourcePartitionPassKey(pass.first, pass.second),
                expectedSources,
                generatedSources = cfg.sources.map { toSourcePartitionKey(it) },
                serializedSources = serializedEntry.path("sources").map { toSourcePartitionKey(it) },
                generatedSourceASILs = cfg.sourceASILs,
                serializedSourceASILs = serializedEntry.path("sourceASILs").map { it.asText() },
                endpointSourceASILs = sourceMetadata.sources.map {
                    // The name is trimmed and the ASIL canonicalized, so these pairs compare equal
                    // to the expected side built from SourcePartitionEndpointKey.
                    SourcePartitionAsilKey(it.name.trim(), canonicalSourceASIL(it.asil))
                },
                serializedAnalyzerSources = analyzerConfig.functions.mapNotNull { toSourcePartitionFunctionKey(it) },
                serializedDeclaredSourceSymbols = analyzerConfig.stigDeclaredSources
            )
        }
        // Recognized sources are those whose ASIL parses. The completeness check expects the union
        // of both partitions to equal exactly this set.
        val declaredSources = allSources.filter { parseAsil(it.asil) != null }
            .mapTo(linkedSetOf()) { toSourcePartitionKey(it) }
        // Includes sources whose ASIL does not parse, matching buildTaintConfig, which declares
        // every source name, not only the partitioned ones.
        val expectedDeclaredSourceSymbols = allSources.mapTo(linkedSetOf()) { it.name.trim() }
        // Complete partitions are required only when both analyses are on. With one analysis off,
        // the other partition of every sink ASIL is never generated.
        val sourcePartitionProblems = sourcePartitionPostconditionProblems(
            postconditionInputs,
            declaredSources,
            expectedDeclaredSourceSymbols,
            dataAndControlFlowAnalysis.get() && cascadingFailuresAnalysis.get()
        )
        if (sourcePartitionProblems.isNotEmpty()) {
            // Every source-partition mismatch is reported together rather than stopping at the
            // first one.
            reporter.failAll(sourcePartitionProblems)
        }
    }



    // Checks that every resolved entry point and every run plan source/sink is declared or defined in module.ll.
    private fun validateRunPlanSymbolsAgainstModuleLl(
        moduleLlFile: File,
        resolvedEntryPoints: List<String>,
        runPlan: List<AnalyzerRunPlanEntry>,
        reporter: StigProblemReporter
    ) {
        // The symbols declared or defined in the textual module, compared by exact string match
        // below.
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Entry points are compared as normalizeLlSymbol produced them. Any missing entry point is
        // reported and the plan becomes empty.
        val missingEntryPoints = resolvedEntryPoints.filter { it !in availableSymbols }
        if (missingEntryPoints.isNotEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated(
                    "${missingEntryPoints.size} entry point symbol(s) were not found in module.ll.",
                    details = missingEntryPoints.joinToString(", ")
                )
            )
        }

        // Source and sink names are compared after trimming only, and blank names are skipped. The
        // insertion-ordered set reports a symbol used by several runs once, sorted in the details.
        val missingPathSymbols = linkedSetOf<String>()
        runPlan.forEach { entry ->
            entry.sources.forEach { source ->
                val name = source.name.trim()
                if (name.isNotBlank() && name !in availableSymbols) {
                    missingPathSymbols += name
                }
            }
            entry.sinks.forEach { sink ->
                val name = sink.name.trim()
                if (name.isNotBlank() && name !in availableSymbols) {
                    missingPathSymbols += name
                }
            }
        }
        if (missingPathSymbols.isNotEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated(
                    "${missingPathSymbols.size} source/sink symbol(s) were not found in module.ll.",
                    details = missingPathSymbols.sorted().joinToString(", ")
                )
            )
        }
    }

    private fun readComponentInterfacePoints(
        reporter: StigProblemReporter
    ): StigComponentInterfacePointsFile {
        // A plain mapper, so malformed JSON throws Jackson's exception. That exception is not
        // EmptyRunPlanRequested and therefore fails the task.
        val objectMapper = jacksonObjectMapper()
        val interfacePointsFile = interfacePointsFile.get().asFile
        val model = objectMapper.readValue(
            interfacePointsFile,
            StigComponentInterfacePointsFile::class.java
        )
        // A file that parses but lists no points gives nothing to partition, so generation is
        // skipped with a HIGH data-contract problem.
        if (model.points.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "interfacePointsFile contains no interface points.",
                    severity = ProblemSeverity.HIGH,
                    details = interfacePointsFile.absolutePath
                )
            )
        }
        // Checked separately from the points, because runs without entry points could not be built
        // even when points exist.
        if (model.entryPoints.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "interfacePointsFile contains no entry points.",
                    severity = ProblemSeverity.HIGH,
                    details = interfacePointsFile.absolutePath
                )
            )
        }
        return model
    }

    private fun resolveEntryPointsFromInterfacePoints(
        pointsFile: StigComponentInterfacePointsFile,
        reporter: StigProblemReporter
    ): List<String> {
        // Names are normalized first, then blanks dropped and duplicates merged. Two raw names
        // that normalize to the same symbol yield one entry point.
        val resolved = pointsFile.entryPoints
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
        if (resolved.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "No entry points were resolved from interfacePointsFile.",
                    severity = ProblemSeverity.HIGH
                )
            )
        }
        // Prefer demangled names for logging; fall back to the resolved symbols.
        val displayEntryPoints = pointsFile.entryPoints
            .mapNotNull { it.demangledName?.trim()?.takeIf { value -> value.isNotBlank() } }
            .ifEmpty { resolved }
        // The log shows demangled names when any are present and the resolved symbols otherwise.
        // The returned list is always the resolved symbols.
        stigReporter.lifecycle(StigLogEvent.PROGRESS,
            "resolved {} entry point(s): {}",
            resolved.size,
            displayEntryPoints.joinToString(", ")
        )
        return resolved
    }



  private fun generateConfigsV4(
    pointsFile: StigComponentInterfacePointsFile,
    cfgDir: File,
    mapper: ObjectMapper,
    entryPoints: List<String>,
    reporter: StigProblemReporter,
  ): List<GeneratedCfg> {
    // Both lists are de-duplicated by endpointKey after toEndpoint has sorted the params, so two
    // points that differ only in parameter order yield one endpoint.
    val allSources =
      pointsFile.points
        .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
        .map { toEndpoint(it) }
        .distinctBy(::endpointKey)
    val allSinks =
      pointsFile.points
        .filter { it.direction == StigComponentInterfacePointDirection.SINK }
        .map { toEndpoint(it) }
        .distinctBy(::endpointKey)

    // With no sources or no sinks there is nothing to analyze, so either case ends in an empty
    // plan.
    if (allSources.isEmpty()) skipRunPlanGeneration(reporter, DataContractViolation("interfacePointsFile contains no SOURCE entries.", ProblemSeverity.HIGH))
    if (allSinks.isEmpty()) skipRunPlanGeneration(reporter, DataContractViolation("interfacePointsFile contains no SINK entries.", ProblemSeverity.HIGH))

    // Sinks whose ASIL is missing or unrecognized are left out of every pass.
    val sinksByAsil =
      allSinks
        .mapNotNull { sink -> parseAsil(sink.asil)?.let { asil -> asil to sink } }
        .groupBy({ it.first }, { it.second })
    if (sinksByAsil.isEmpty()) {
      skipRunPlanGeneration(
        reporter,
        DataContractViolation(
          "No SINK entries carry a recognized ASIL.",
          ProblemSeverity.HIGH,
          "Expected QM/A/B/C/D. Got: ${allSinks.map { it.asil }.distinct()}",
        ),
      )
    }

    val out = mutableListOf<GeneratedCfg>()
    val dcfEnabled = dataAndControlFlowAnalysis.get()
    val casEnabled = cascadingFailuresAnalysis.get()

    // Only sink ASILs from A upward produce passes, in ascending order. Cfgs and plan entries
    // therefore follow sink ASIL order, with data-and-control-flow before cascading within each
    // ASIL.
    for (sinkAsil in sinksByAsil.keys.filter { it >= ASIL.A }.sorted()) {
      val sinksAtAsil = sinksByAsil.getValue(sinkAsil)
      // The == true test excludes sources whose ASIL is null or unrecognized from both partitions.
      val dcfSources = allSources.filter { src -> parseAsil(src.asil)?.let { it >= sinkAsil } == true }
      val casSources = allSources.filter { src -> parseAsil(src.asil)?.let { it < sinkAsil } == true }

      // The sink metadata is checked for every sink ASIL at or above A, even one for which neither
      // pass is emitted.
      validateLogicalSinkMetadata(sinksAtAsil, sinkAsil, reporter)
      if (dcfEnabled && dcfSources.isNotEmpty()) {
        out +=
          emitCfg(
            cfgDir = cfgDir,
            mapper = mapper,
            analysisType = AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS,
            sinkAsil = sinkAsil,
            sources = dcfSources,
            sinks = sinksAtAsil,
            declaredSources = allSources,
            declaredSinks = allSinks,
            entryPoints = entryPoints,
          )
      }
      if (casEnabled && casSources.isNotEmpty()) {
        out +=
          emitCfg(
            cfgDir = cfgDir,
            mapper = mapper,
            analysisType = AnalysisType.CASCADING_FAILURE_ANALYSIS,
            sinkAsil = sinkAsil,
            sources = casSources,
            sinks = sinksAtAsil,
            declaredSources = allSources,
            declaredSinks = allSinks,
            entryPoints = entryPoints,
          )
      }
    }
    return out
  }

  private fun validateLogicalSinkMetadata(
    sinks: List<StigAnalysisEndpoint>,
    sinkAsil: ASIL,
    reporter: StigProblemReporter,
  ) {
    // For each sink symbol, the set of (field, slug) pairs it carries. For example, symbol w
    // declared once with field speed and once with field torque gives two pairs and is ambiguous.
    val metadataBySymbol =
      sinks
        .groupBy { it.name }
        .mapValues { (_, endpoints) -> endpoints.mapTo(linkedSetOf()) { endpoint -> endpoint.field to sinkSlug(endpoint) } }
    val ambiguousSymbols = metadataBySymbol.filterValues { it.size != 1 }
    if (ambiguousSymbols.isNotEmpty()) {
      reporter.fail(
        DataContractViolation(
          "A sink symbol maps to more than one logical field or slug.",
          ProblemSeverity.CRITICAL,
          "sinkASIL=${sinkAsil.name}, mappings=$ambiguousSymbols",
        ),
      )
    }
    // This runs after the ambiguity check, so single() expects one pair per symbol. For example,
    // a::write and b::write without fields both slug to write and collide.
    val symbolsBySlug = metadataBySymbol.entries.groupBy({ it.value.single().second }, { it.key })
    val collisions = symbolsBySlug.filterValues { it.distinct().size > 1 }
    if (collisions.isNotEmpty()) {
      reporter.fail(
        DataContractViolation(
          "Distinct sink symbols produce the same logical sink slug.",
          ProblemSeverity.CRITICAL,
          "sinkASIL=${sinkAsil.name}, collisions=$collisions",
        ),
      )
    }
  }



    /** Emits one config + endpoints sidecar for a (analysis, sinkASIL) group, calling the flat builder. */
    private fun emitCfg(
        cfgDir: File,
        mapper: ObjectMapper,
        analysisType: AnalysisType,
        sinkAsil: ASIL,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
        declaredSources: List<StigAnalysisEndpoint>,
        declaredSinks: List<StigAnalysisEndpoint>,
        entryPoints: List<String>,
    ): GeneratedCfg {
        // An analysis type with no analyzer kind throws IllegalStateException, which is not
        // converted into an empty plan.
        val analysisKind = analysisType.toAnalyzerAnalysisKind()
            ?: error("Cannot emit cfg for non-taint analysis type $analysisType")
        // For a kind k and sink ASIL B, the files are k-B.json and k-B.endpoints.json. Each pass
        // is emitted once, so each pass gets its own file pair.
        val stem = "$analysisKind-${sinkAsil.name}"
        val cfgFile = File(cfgDir, "$stem.json")
        val endpointsFile = File(cfgDir, "$stem.endpoints.json")
        // The cfg's declared lists receive every source and sink in the points, not only this
        // pass's partition.
        val cfg = buildTaintConfig(
            "stig-$stem",
            sources,
            sinks,
            declaredSources,
            declaredSinks,
            entryPoints,
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(cfgFile, cfg)
        // The sidecar keeps the first entry per name. A sink's field falls back to its name, and
        // its slug comes from sinkSlug; source entries carry a null field and slug, which NON_NULL
        // leaves out.
        val sidecar = EndpointAsilMetadata(
            sources.map { EndpointAsilEntry(it.name, it.asil) }.distinctBy { it.name },
            sinks.map {
                EndpointAsilEntry(
                    it.name,
                    it.asil,
                    it.field ?: it.name,
                    sinkSlug(it),
                )
            }.distinctBy { it.name },
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(endpointsFile, sidecar)
        // Holds the distinct parsed source ASILs in ascending order, dropping unparsed ones. For
        // example, sources with C, A and C give [A, C].
        return GeneratedCfg(
            cfgFile = cfgFile,
            endpointsFile = endpointsFile,
            analysisType = analysisType,
            analysisKind = analysisKind,
            sinkASIL = sinkAsil.name,
            sourceASILs = sources.mapNotNull { parseAsil(it.asil) }.distinct().sorted().map { it.name },
            sources = sources,
            sinks = sinks,
        )
    }

    private fun buildRunPlan(
        generated: List<GeneratedCfg>,
        entryPoints: List<String>,
        problemReporter: StigProblemReporter,
    ): List<AnalyzerRunPlanEntry> {
        // Normalized again here, so blank or duplicate names passed in cannot reach a run entry.
        val normalizedRoots = entryPoints.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (normalizedRoots.isEmpty()) {
            skipRunPlanGeneration(
                problemReporter,
                DataContractViolation(
                    "No entry points were resolved.",
                    ProblemSeverity.HIGH,
                ),
            )
        }

        // One entry per cfg, in generation order. validatePostconditions relies on this when it
        // compares the sizes and pass keys of the two lists.
        return generated.map { gen ->
            buildRunPlanEntry(gen = gen, entryPoints = normalizedRoots)
        }
    }

    private fun buildRunPlanEntry(gen: GeneratedCfg, entryPoints: List<String>): AnalyzerRunPlanEntry {
        // The solver, call graph and alias settings are trimmed before being used in flags and
        // before the ide-xtaint comparison.
        val solver = dataFlowAnalysis.get().trim()
        val callGraph = callGraphAnalysis.get().trim()
        val aliasStrategy = aliasAnalysis.get().trim()
        val pathFeasibilityMode = pathFeasibility.get()
        val outRoot = File(runPlanOutRootPath.get())
        // For kind k and sink ASIL B, output goes to <root>/k-B/analysis-k-B.json, and the view
        // becomes the analysis type's folderName followed by -k-B.
        val outputName = "${gen.analysisKind}-${gen.sinkASIL}"
        val outDir = File(outRoot, outputName)
        val outFile = File(outDir, "analysis-$outputName.json").absolutePath
        val modulePath = moduleBc.get().asFile.absolutePath
        val stigProjectName = "${gen.analysisType.folderName()}-$outputName"

        val command = buildList {
            add("<analyzer>")
            add("--module=$modulePath")
            add("--config=${gen.cfgFile.absolutePath}")
            add("--out=$outFile")
            add("--analysis-kind=${gen.analysisKind}")
            // Each repos entry becomes its own --repo flag, placed before the solver options.
            repos.get().forEach { (alias, path) ->
                add("--repo=$alias=$path")
            }
            add("--solver=$solver")
            add("--alias-analysis=$aliasStrategy")
            add("--call-graph-mode=$callGraph")
            add("--emit-leaks")
            add("--emit-control-flow-graph")

            // The solver-specific flags are added only for the exact trimmed value ide-xtaint.
            // maxSinksPerSolver, when set, comes first.
            if (solver == "ide-xtaint") {
                maxSinksPerSolver.orNull?.let { maxSinks ->
                    add("--max-sinks-per-solver=$maxSinks")
                }
                add("--emit-data-flow-graph")
                if (pathFeasibilityMode != PathFeasibility.NO_CHECK) {
                    add("--path-feasibility-mode=${pathFeasibilityMode.wire}")
                    add("--emit-feasibility")
                }
            }
        }

        // Duplicate summaries, such as two endpoints that differ only in a null versus false ret,
        // collapse into one.
        val sources = gen.sources.map { toSummary(it) }.distinct()
        val sinks = gen.sinks.map { toSummary(it) }.distinct()
        // Constructor arguments are positional and follow the declaration order of
        // AnalyzerRunPlanEntry. sinkSelection is always ALL_SINKS, which the coverage check
        // requires.
        return AnalyzerRunPlanEntry(
            stigProjectName,
            entryPoints,
            gen.cfgFile.absolutePath,
            sources,
            sinks,
            outDir.absolutePath,
            command,
            gen.analysisKind,
            gen.sinkASIL,
            gen.sourceASILs,
            StigAnalyzerSinkSelection.ALL_SINKS,
        )
    }



    /**
     * Build a single analyzer config. Sources and sinks are merged per
     * trimmed function name into one function entry each; sanitizer symbols
     * not already listed are appended. The declared source/sink names and the
     * entry points are normalized (trimmed, non-blank, distinct).
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
        declaredSources: List<StigAnalysisEndpoint>,
        declaredSinks: List<StigAnalysisEndpoint>,
        entryPoints: List<String>,
    ): AnalyzerConfig {
        // The linked map keeps the first-seen order of function names, which fixes the order of
        // functions in the cfg file.
        val builders = linkedMapOf<String, FunctionBuilder>()

        // Endpoints whose trimmed name is blank are skipped, so they never produce a function
        // entry.
        fun builderFor(endpoint: StigAnalysisEndpoint): FunctionBuilder? {
            val fqn = endpoint.name.trim()
            if (fqn.isBlank()) return null
            return builders.getOrPut(fqn) { FunctionBuilder(fqn) }
        }

        // Sources are merged before sinks. A name used by both gets one builder that collects both
        // kinds of flags.
        sources.forEach { src -> builderFor(src)?.addSource(src) }
        sinks.forEach { snk -> builderFor(snk)?.addSink(snk) }

        val functions = mutableListOf<AnalyzerFunctionSpec>()
        builders.values.forEach { builder ->
            val ret = when {
                builder.sinkRet -> "sink"
                builder.sourceRet -> "source"
                else -> null
            }
            // An empty map becomes null, so NON_NULL omits the params key from the function entry.
            val params = mutableMapOf<String, List<Int>>()
            if (builder.sourceParams.isNotEmpty()) params["source"] = builder.sourceParams.sorted()
            if (builder.sinkParams.isNotEmpty()) params["sink"] = builder.sinkParams.sorted()
            functions += AnalyzerFunctionSpec(
                name = builder.name,
                ret = ret,
                params = params.takeIf { it.isNotEmpty() },
            )
        }

        // distinct runs before trim, so two spellings like " x" and "x" both reach the loop. The
        // set's add() then keeps only the first, and skips any name already listed as a source or
        // sink.
        val functionNames = functions.map { it.name }.toMutableSet()
        sanitizerSymbols.get()
            .asSequence()
            .distinct()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { sanitizer ->
                if (functionNames.add(sanitizer)) {
                    functions += AnalyzerFunctionSpec(name = sanitizer, ret = "sanitizer", params = null)
                }
            }

        val normalizedEntryPoints = entryPoints
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
        // Declared names come from all points, trimmed, non-blank, distinct and sorted
        // alphabetically.
        val sourceDisplayNames = declaredSources
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        val sinkDisplayNames = declaredSinks
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

        // version is always 1. The same class is read back in validateAggregateRunPlanCoverage.
        return AnalyzerConfig(
            name = name,
            version = 1,
            entryPoints = normalizedEntryPoints,
            stigDeclaredSources = sourceDisplayNames,
            stigDeclaredSinks = sinkDisplayNames,
            functions = functions,
        )
    }

    /**
     * Delete every file and sub-directory inside [cfgDir] but [problemsFile], which holds the problems recorded so
     * far (the configurations stand beside it in the task's folder). Returns the number of entries that were removed.
     */
    private fun cleanupGeneratedConfigFiles(cfgDir: File): Int {
        // A missing folder is treated as nothing to remove.
        if (!cfgDir.isDirectory) return 0
        var removed = 0
        // Walk bottom-up so that children are deleted before parents.
        cfgDir.walkBottomUp().forEach { entry ->
            if (entry == cfgDir || entry == problemsFile.get().asFile) return@forEach // keep the directory and the problems
            // Bottom-up order empties each folder before its own deletion. A folder still holding
            // problemsFile fails to delete and is not counted.
            if (entry.delete()) removed++
        }
        return removed
    }

    /** Stable key for an endpoint; params are sorted so their order does not matter. */
    private fun endpointKey(endpoint: StigAnalysisEndpoint): String =
        "${endpoint.name}|ret=${endpoint.ret}|params=${endpoint.params.orEmpty().sorted().joinToString(",")}|asil=${endpoint.asil ?: ""}"

    /**
     * Yields the ASIL constant's name, or null when the raw string is missing or unrecognized.
     */
    private fun canonicalSourceASIL(raw: String?): String? = parseAsil(raw)?.name

    /**
     * A null ret becomes false, and params are de-duplicated and sorted, so this key compares
     * equal to the JSON-side key for the same endpoint.
     */
    private fun toSourcePartitionKey(endpoint: StigAnalysisEndpoint): SourcePartitionEndpointKey =
        SourcePartitionEndpointKey(
            name = endpoint.name.trim(),
            ret = endpoint.ret == true,
            params = endpoint.params.orEmpty().distinct().sorted(),
            asil = canonicalSourceASIL(endpoint.asil),
        )

    /**
     * The JSON side treats a missing ret as false, and missing or non-array params as empty. A
     * missing or null asil becomes null, so a summary written without params still matches an
     * endpoint key with an empty list.
     */
    private fun toSourcePartitionKey(node: JsonNode): SourcePartitionEndpointKey =
        SourcePartitionEndpointKey(
            name = node.path("name").asText().trim(),
            ret = node.path("ret").asBoolean(false),
            params = node.path("params").takeIf(JsonNode::isArray)
                ?.map { it.asInt() }
                .orEmpty()
                .distinct()
                .sorted(),
            asil = canonicalSourceASIL(node.path("asil").takeIf { !it.isMissingNode && !it.isNull }?.asText()),
        )

    /**
     * Keeps only the source classification; a sink-only or sanitizer function yields null. For
     * example, ret "sink" with source params [0] gives hasReturn false and [0].
     */
    private fun toSourcePartitionFunctionKey(spec: AnalyzerFunctionSpec): SourcePartitionFunctionKey? {
        val returnIsSource = spec.ret == "source"
        val sourceParams = spec.params
            ?.get("source")
            .orEmpty()
            .distinct()
            .sorted()
        if (!returnIsSource && sourceParams.isEmpty()) return null
        return SourcePartitionFunctionKey(
            symbolName = spec.name.trim(),
            hasReturn = returnIsSource,
            paramIndices = sourceParams,
        )
    }

    /**
     * Normalizes a raw point: trims the name, sorts and de-duplicates params, and turns a blank
     * asil, topic or field into null.
     */
    private fun toEndpoint(point: StigComponentInterfacePoint): StigAnalysisEndpoint =
        StigAnalysisEndpoint(
            name = point.name.trim(),
            ret = point.ret,
            params = point.params.distinct().sorted(),
            asil = point.asil?.trim()?.takeIf { it.isNotBlank() },
            topic = point.topic.takeIf { it.isNotBlank() },
            field = point.field?.trim()?.takeIf { it.isNotBlank() },
        )

    /** Slug from the endpoint's field or short name, with non-alphanumeric runs replaced by '_'. */
    private fun sinkSlug(endpoint: StigAnalysisEndpoint): String =
        (endpoint.field?.takeIf { it.isNotBlank() }
            ?: endpoint.name.substringAfterLast(':').takeIf { it.isNotBlank() }
            ?: endpoint.name)
            .replace(Regex("[^A-Za-z0-9]+"), "_")
            .trim('_')
            .ifBlank { "sink" }

    /**
     * A null ret becomes false and empty params become null, which the NON_NULL mapper then leaves
     * out of the plan file.
     */
    private fun toSummary(endpoint: StigAnalysisEndpoint): StigRunPlanEndpointSummary =
        StigRunPlanEndpointSummary(
            name = endpoint.name,
            ret = endpoint.ret == true,
            params = endpoint.params?.takeIf { it.isNotEmpty() },
            asil = endpoint.asil,
        )



    // Reports the problem and stops run plan generation.
    private fun skipRunPlanGeneration(reporter: StigProblemReporter, problem: StigProblem): Nothing {
        // The problem is reported before the throw, so the catch in run() only has to clean up and
        // write the empty plan.
        reporter.report(problem)
        throw EmptyRunPlanRequested()
    }

    companion object {
    private fun formatFirstPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

        private fun formatSecondPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

        private fun formatThirdPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

    private fun describeEntry(entry: AnalyzerRunPlanEntry): CharSequence = "${entry.analysisKind}/${entry.sinkASIL}:${entry.sinkSelection}"

        private fun isSinkPoint(point: StigComponentInterfacePoint): Boolean = point.direction == StigComponentInterfacePointDirection.SINK

    private fun toSinkEndpoint(task: StigAnalysisP5GenerateAnalyzerRunPlanTask, point: StigComponentInterfacePoint): StigAnalysisEndpoint = task.toEndpoint(point)

        private fun sinkEndpointKey(task: StigAnalysisP5GenerateAnalyzerRunPlanTask, endpoint: StigAnalysisEndpoint): String = task.endpointKey(endpoint)

        private fun pairSinkWithAsil(sink: StigAnalysisEndpoint): Pair<ASIL, StigAnalysisEndpoint>? {
        val asil = parseAsil(sink.asil)
        return asil?.let { it to sink }
    }

    private fun isAtLeastA(pair: Pair<ASIL, StigAnalysisEndpoint>): Boolean = pair.first >= ASIL.A

    }

    /**
     * The cfg file format written by emitCfg and read back for source-partition validation.
     */
    private data class AnalyzerConfig(val name: String, val version: Int, val entryPoints: List<String>, val stigDeclaredSources: List<String>, val stigDeclaredSinks: List<String>, val functions: List<AnalyzerFunctionSpec>)

    /**
     * ret is "source", "sink", "sanitizer" or null as built here. The params keys are "source" and
     * "sink", each holding sorted indices.
     */
    private data class AnalyzerFunctionSpec(val name: String, val ret: String? = null, val params: Map<String, List<Int>>? = null)

    /**
     * One run-plan element. The JSON checks read view, entryPoints, analysisKind, sinkASIL,
     * sources and sourceASILs by these property names.
     */
    private data class AnalyzerRunPlanEntry(val view: String, val entryPoints: List<String>, val config: String, val sources: List<StigRunPlanEndpointSummary>, val sinks: List<StigRunPlanEndpointSummary>, val outDir: String, val args: List<String>, val analysisKind: String, val sinkASIL: String, val sourceASILs: List<String>, val sinkSelection: StigAnalyzerSinkSelection)



    /**
     * One sidecar row. field and slug are set only for sinks.
     */
    private data class EndpointAsilEntry(
        val name: String,
        val asil: String?,
        val field: String? = null,
        val slug: String? = null,
    )

    /**
     * The endpoints sidecar written beside each cfg and parsed back during postcondition checks.
     */
    private data class EndpointAsilMetadata(
        val sources: List<EndpointAsilEntry>,
        val sinks: List<EndpointAsilEntry>,
    )

    /**
     * The normalized form of an interface point. asil stays a raw string and is parsed wherever a
     * comparison is needed.
     */
    private data class StigAnalysisEndpoint(
        val name: String,
        val ret: Boolean? = null,
        val params: List<Int>? = null,
        val asil: String? = null,
        val topic: String? = null,
        val field: String? = null,
    )

    /**
     * Describes one emitted pass. sinkASIL holds the ASIL name and sourceASILs the sorted names
     * from emitCfg.
     */
    private data class GeneratedCfg(
        val cfgFile: File,
        val endpointsFile: File,
        val analysisType: AnalysisType,
        val analysisKind: String,
        val sinkASIL: String,
        val sourceASILs: List<String>,
        val sources: List<StigAnalysisEndpoint>,
        val sinks: List<StigAnalysisEndpoint>,
    )

    // Collects the source and sink return/parameter flags of all endpoints for one function.
    private class FunctionBuilder(val name: String) {
        // Set once any source endpoint for this name has ret == true; never reset.
        var sourceRet: Boolean = false
        // Set once any sink endpoint for this name has ret == true. It takes precedence over
        // sourceRet when the function entry is built.
        var sinkRet: Boolean = false
        // A set, so the same parameter index arriving from several endpoints is kept once; sorted
        // only when the cfg is built.
        val sourceParams = mutableSetOf<Int>()
        val sinkParams = mutableSetOf<Int>()

        // Null params add nothing, and a null or false ret leaves the flag unchanged.
        fun addSource(endpoint: StigAnalysisEndpoint) {
            if (endpoint.ret == true) {
                sourceRet = true
            }
            endpoint.params?.let { sourceParams.addAll(it) }
        }

        fun addSink(endpoint: StigAnalysisEndpoint) {
            if (endpoint.ret == true) {
                sinkRet = true
            }
            endpoint.params?.let { sinkParams.addAll(it) }
        }
    }

}

/**
 * Checks that every generated pass preserves its expected source partition
 * across the generated and serialized artifacts. Duplicated entries in an
 * artifact also fail this postcondition. When [requireCompletePartitions] is
 * set, the DCF and cascading-fault partitions of each sink ASIL must also be
 * disjoint and together cover every recognized source.
 */
internal fun sourcePartitionPostconditionProblems(
    passes: List<SourcePartitionPostconditionInput>,
    recognizedSources: Set<SourcePartitionEndpointKey>,
    expectedDeclaredSourceSymbols: Set<String>,
    requireCompletePartitions: Boolean,
): List<PostconditionViolated> {
    // Problems are accumulated and returned; this function never reports or throws them itself.
    val problems = mutableListOf<PostconditionViolated>()

    // Fails on any duplicate in actual or any set mismatch. For example, actual [a, a, b] against
    // expected {a, b} reports duplicates=1.
    fun <T> validateExactSet(
        pass: SourcePartitionPassKey,
        representation: String,
        expected: Set<T>,
        actual: List<T>,
    ) {
        val actualSet = actual.toSet()
        if (actual.size != actualSet.size || actualSet != expected) {
            problems += PostconditionViolated(
                message = "Source partition artifact does not exactly match the ASIL policy.",
                details = buildString {
                    append("pass=").append(pass)
                    append(", representation=").append(representation)
                    append(", expected=")
                    append(expected.map { it.toString() }.sorted())
                    append(", actual=")
                    append(actual.map { it.toString() }.sorted())
                    append(", duplicates=").append(actual.size - actualSet.size)
                },
            )
        }
    }

    for ((
        pass,
        expectedSources,
        generatedSources,
        serializedSources,
        generatedSourceASILs,
        serializedSourceASILs,
        endpointSourceASILs,
        serializedAnalyzerSources,
        serializedDeclaredSourceSymbols,
    ) in passes) {
        // Both source lists are compared against the same expected set, so the cfg model and the
        // plan file must agree with each other too.
        validateExactSet(pass, "generated cfg model", expectedSources, generatedSources)
        validateExactSet(pass, "serialized run-plan sources", expectedSources, serializedSources)
        // The expected ASIL names are distinct and ascending, and they are compared as lists, so
        // [C, A] fails where [A, C] is expected.
        val expectedASILNames = expectedSources
            .mapNotNull { parseAsil(it.asil) }
            .distinct()
            .sorted()
            .map { it.name }
        if (generatedSourceASILs != expectedASILNames) {
            problems += PostconditionViolated(
                message = "Generated sourceASILs do not exactly match the source partition.",
                details = "pass=$pass, expected=$expectedASILNames, actual=$generatedSourceASILs",
            )
        }
        if (serializedSourceASILs != expectedASILNames) {
            problems += PostconditionViolated(
                message = "Serialized run-plan sourceASILs do not exactly match the source partition.",
                details = "pass=$pass, expected=$expectedASILNames, actual=$serializedSourceASILs",
            )
        }
        // Each expected pair takes its name and canonical ASIL from SourcePartitionEndpointKey,
        // matching how the sidecar pairs were built.
        validateExactSet(
            pass,
            "endpoint sidecar sources",
            expectedSources.mapTo(linkedSetOf()) {
                SourcePartitionAsilKey(symbolName = it.name, asil = it.asil)
            },
            endpointSourceASILs,
        )
        // Per symbol, a return counts as a source if any endpoint has one, and param indices are
        // merged. For example, f with ret and f with params [1] give (f, true, [1]).
        val expectedAnalyzerSources = expectedSources
            .groupBy { it.name }
            .map { (name, endpoints) ->
                SourcePartitionFunctionKey(
                    symbolName = name,
                    hasReturn = endpoints.any { it.ret },
                    paramIndices = endpoints.flatMap { it.params }.distinct().sorted(),
                )
            }
            .toCollection(linkedSetOf())
        validateExactSet(
            pass,
            "serialized analyzer cfg source classifications",
            expectedAnalyzerSources,
            serializedAnalyzerSources,
        )
        // Every pass must declare the same full set of source symbol names.
        validateExactSet(
            pass,
            "serialized analyzer cfg stigDeclaredSources",
            expectedDeclaredSourceSymbols,
            serializedDeclaredSourceSymbols,
        )

        // "At least as severe" and "strictly less severe" compare parsed ASIL
        // values, not the raw strings.
        val sinkASIL = parseAsil(pass.sinkASIL)
        // A data-and-control-flow pass flags sources below the sink ASIL, and a cascading pass
        // flags sources at or above it; an unparsed ASIL is always flagged. Any other analysisKind
        // string flags every source.
        val outsidePolicy = generatedSources.filter { source ->
            val sourceASIL = parseAsil(source.asil)
            when (pass.analysisKind) {
                "data-and-control-flow" -> sinkASIL == null ||
                    sourceASIL == null ||
                    sourceASIL < sinkASIL
                "cascading-faults" -> sinkASIL == null ||
                    sourceASIL == null ||
                    sourceASIL >= sinkASIL
                else -> true
            }
        }
        if (outsidePolicy.isNotEmpty()) {
            problems += PostconditionViolated(
                message = "Generated source partition violates its ASIL comparison policy.",
                details = "pass=$pass, violatingSources=${outsidePolicy
                    .map { it.toString() }
                    .sorted()}",
            )
        }
    }

    if (requireCompletePartitions) {
        // Partitions are grouped by sink ASIL, so both passes for the same sink ASIL are compared
        // with each other.
        passes.groupBy { it.pass.sinkASIL }.forEach { (sinkASIL, sinkPasses) ->
            val dataAndControlSources = sinkPasses
                .filter { it.pass.analysisKind == "data-and-control-flow" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val cascadingSources = sinkPasses
                .filter { it.pass.analysisKind == "cascading-faults" }
                .flatMapTo(linkedSetOf()) { it.generatedSources }
            val overlap = dataAndControlSources.intersect(cascadingSources)
            if (overlap.isNotEmpty()) {
                problems += PostconditionViolated(
                    message = "DCF and cascading-fault source partitions are not disjoint.",
                    details = "sinkASIL=$sinkASIL, overlap=${overlap.map { it.toString() }.sorted()}",
                )
            }
            // For example, with recognized sources A and C and sink B, {C} and {A} together cover
            // both; a source in neither partition is listed as missing.
            val covered = dataAndControlSources + cascadingSources
            if (covered != recognizedSources) {
                problems += PostconditionViolated(
                    message = "DCF and cascading-fault source partitions do not cover every recognized source.",
                    details = buildString {
                        append("sinkASIL=").append(sinkASIL)
                        append(", missing=")
                        append((recognizedSources - covered).map { it.toString() }.sorted())
                        append(", unexpected=")
                        append((covered - recognizedSources).map { it.toString() }.sorted())
                    },
                )
            }
        }
    }
    return problems
}

