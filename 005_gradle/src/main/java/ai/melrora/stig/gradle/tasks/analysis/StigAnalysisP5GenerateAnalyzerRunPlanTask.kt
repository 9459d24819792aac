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

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask :
    DefaultTask(), StigProblemProducerTask {

    init {
        // These conventions apply only when the build leaves the property unset.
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

    @get:Input abstract val projectPath: Property<String>

    // ---------------------------------------------------------------------
    // Inputs
    // ---------------------------------------------------------------------

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * This file is optional. When it is absent, generated run plans are not checked against a
     * harness contract.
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

    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    /**
     * Only the path string is an input, so the directory's contents do not affect up-to-date
     * checks.
     */
    @get:Input
    abstract val runPlanOutRootPath: Property<String>

    // ---------------------------------------------------------------------
    // Analyzer policy
    // ---------------------------------------------------------------------

    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

    @get:Input
    abstract val dataAndControlFlowAnalysis: Property<Boolean>

    @get:Input
    abstract val cascadingFailuresAnalysis: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val dataFlowAnalysis: Property<String>

    @get:Input
    abstract val callGraphAnalysis: Property<String>

    @get:Input
    abstract val aliasAnalysis: Property<String>

    @get:Input
    abstract val pathFeasibility: Property<PathFeasibility>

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

    @get:Input
    abstract val sanitizerSymbols: ListProperty<String>

    @get:Input
    abstract val repos: MapProperty<String, String>

    // ---------------------------------------------------------------------
    // Action
    // ---------------------------------------------------------------------

    @TaskAction
    fun run() {

        getStigReporter().lifecycle(StigLogEvent.START)

        // nanoTime is only meaningful as a difference, which is why logElapsed takes this start
        // value.
        val startedAt = System.nanoTime()

        val dcf = dataAndControlFlowAnalysis.get()
        val cas = cascadingFailuresAnalysis.get()

        maxSinksPerSolver.orNull?.let { sinkLimit ->
            require(sinkLimit > 0) {
                "analyzerExecution.maxSinksPerSolver must be positive or null, got $sinkLimit"
            }
            // A sink limit is accepted only with the ide-xtaint data-flow analysis. Any other
            // analysis fails here, before any file is touched.
            require(dataFlowAnalysis.get() == "ide-xtaint") {
                "analyzerExecution.maxSinksPerSolver requires dataFlowAnalysis=ide-xtaint"
            }
        }

        // A null limit means no cap, and it is logged as "all".
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "maxSinksPerSolver={}",
            maxSinksPerSolver.orNull?.toString() ?: "all"
        )

        val mapper = jacksonObjectMapper().apply {
            // Null fields are left out of the written plan JSON. The validation mapper below reads
            // the plan with default settings.
            setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        }

        val cfgDir = outputDir.get().asFile.apply { mkdirs() }
        val planFile = runPlanFile.get().asFile.apply { parentFile.mkdirs() }

        fun cleanupGeneratedArtifacts() {
            cleanupGeneratedConfigFiles(cfgDir)
            mapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<AnalyzerRunPlanEntry>())
            validateGeneratedHarnessRunPlan(planFile)
        }

        // With both analyses off, the task still clears the generated configs and writes an empty
        // array. It also runs the contract check, so a mismatched contract fails even when
        // analysis is disabled.
        if (!dcf && !cas) {
            cleanupGeneratedArtifacts()
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "analysis disabled; wrote empty run plan"
            )
            logElapsed(startedAt)
            return
        }

        val reporter = GradleStigProblemReporter(
            projectPath = projectPath.get(),
            taskPath = "stigAnalysisP5GenerateAnalyzerRunPlan",
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            taskReporter = getStigReporter(),
        )

        validatePreconditions(reporter)

        // Start generation from a clean generated-cfg set.
        cleanupGeneratedConfigFiles(cfgDir)
        try {
            val pointsFile = readComponentInterfacePoints(reporter)
            val entryPoints = resolveEntryPointsFromInterfacePoints(pointsFile, reporter)
            val generated = generateConfigsV4(pointsFile, cfgDir, mapper, entryPoints, reporter)
            val runPlan = buildRunPlan(generated, entryPoints, reporter)

            mapper
                .writerWithDefaultPrettyPrinter()
                .writeValue(planFile, runPlan)

            validatePostconditions(generated, runPlan, planFile, entryPoints, pointsFile, reporter)

            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "wrote {} cfg(s) + {} run(s)",
                generated.size,
                runPlan.size
            )
        } catch (requested: EmptyRunPlanRequested) {
            // Configs already generated before the request are removed again, so none outlive the
            // empty plan.
            cleanupGeneratedConfigFiles(cfgDir)
            mapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<AnalyzerRunPlanEntry>())
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "wrote empty run plan after reported input problem"
            )
        }
        // This runs after both the normal path and the empty-plan path. Any other exception skips
        // it and fails the task.
        validateGeneratedHarnessRunPlan(planFile)
        logElapsed(startedAt)
    }

    // Thrown to abandon generation and write an empty run plan instead.
    private class EmptyRunPlanRequested : RuntimeException()

    private fun validateGeneratedHarnessRunPlan(planFile: File) {
        /**
         * Without a harness contract file, no check is done, whatever the plan holds.
         */
        val contractFile = generatedHarnessContractFile.orNull?.asFile ?: return
        val mapper = jacksonObjectMapper()
        val contract = mapper.readValue(
            contractFile,
            SourceCodeAnalysisHarnessContract::class.java
        )
        val configuredEntries = contract.configuredAnalyzerEntryPoints.toSet()
        if (configuredEntries.isEmpty()) {
            // $path is this task's Gradle path, which identifies the failing task in the message.
            throw org.gradle.api.GradleException("$path: generated harness contract has no configured analyzer entry points")
        }

        val interfaceRoot = mapper.readTree(interfacePointsFile.get().asFile)
        val derivedEntries = interfaceRoot
            .path("entryPoints")
            .associate {
                // The entryPoints map is keyed by demangledName. A repeated demangledName keeps
                // only its last name. A missing field reads as an empty string, which the blank
                // check below rejects.
                it.path("demangledName").asText() to it.path("name").asText()
            }
        /**
         * The check compares sets, so order and duplicates in the contract list do not matter. The
         * names must match exactly in both directions.
         */
        if (derivedEntries.keys != configuredEntries) {
            throw org.gradle.api.GradleException(
                "$path: derived analyzer entries ${derivedEntries.keys.sorted()} do not match generated-harness contract entries ${configuredEntries.sorted()}"
            )
        }
        if (derivedEntries.values.any(String::isBlank)) {
            throw org.gradle.api.GradleException(
                "$path: one or more configured analyzer entries have no retained LLVM definition"
            )
        }

        val expectedSymbols = derivedEntries.values.toSet()
        val runPlan = mapper.readTree(planFile)
        if (!runPlan.isArray) {
            throw org.gradle.api.GradleException("$path: analyzer run plan must be a JSON array")
        }
        /**
         * Every run must list exactly the derived LLVM symbols, no more and no fewer. An empty
         * plan has no runs, so it passes this loop. It can still fail the contract checks above.
         */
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
        // Integer division drops any part under a millisecond. For example, 2_500_400_000 ns
        // becomes 2500 ms, which is logged as 2.5 seconds.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        getStigReporter().lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to (elapsedMs / 1000.0)
        )
    }

}
