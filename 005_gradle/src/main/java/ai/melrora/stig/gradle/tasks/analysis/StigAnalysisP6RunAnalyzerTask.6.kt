package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.dsl.validateAnalyzerDiagnostics
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {

    internal fun writeProvisionalAnalysisReport(
        outRoot: File,
        provisionalBoundaries: List<ProvisionalAnalysisBoundary>,
        unresolvedApplicationSymbols: List<UnresolvedApplicationSymbol> = emptyList()
    ) {
        val mode = evidenceMode.get()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValue(
                File(outRoot, "provisional_analysis.json"),
                ProvisionalAnalysisReport(
                    evidenceMode = mode,
                    evidenceEligible = mode == AnalysisEvidenceMode.EVIDENCE &&
                        provisionalBoundaries.isEmpty() &&
                        unresolvedApplicationSymbols.isEmpty(),
                    evidenceIneligibilityReason = when {
                        // Unresolved symbols are checked before the mode, so their reason wins
                        // even in EXPLORATORY mode. Eligibility needs EVIDENCE mode with no
                        // provisional boundaries and no unresolved symbols.
                        unresolvedApplicationSymbols.isNotEmpty() ->
                            "PROVISIONAL ANALYSIS — missing P5 implementations can hide data or control flow. " +
                                "Absence of a reported flow does not establish absence in the original program."
                        mode == AnalysisEvidenceMode.EXPLORATORY ->
                            "PROVISIONAL EXPLORATORY ANALYSIS — NOT SAFETY EVIDENCE. Unknown function models use neutral bodies and may stop taint."
                        else -> null
                    },
                    provisionalBoundaries = provisionalBoundaries,
                    unresolvedApplicationSymbols = unresolvedApplicationSymbols
                )
            )
    }

    private fun resolveRuns(): List<StigAnalyzerRunPlanEntry> {
        val planFile = runPlanFile.get().asFile
        if (!planFile.exists()) {
            throw GradleException("PhASAR run-plan file not found: ${planFile.absolutePath}")
        }
        val mapper = jacksonObjectMapper()
        return mapper.readValue(planFile)
    }

    private fun resolveRunCommand(
        run: StigAnalyzerRunPlanEntry,
        analyzerBinary: String,
        stigVersion: String,
        expectedMaxSinksPerSolver: Int? = maxSinksPerSolver.orNull
    ): List<String> {
        // Index 0 is overwritten below, so an empty args list has to be rejected first.
        if (run.args.isEmpty()) {
            throw GradleException("PhASAR run-plan args are empty for view='${run.view}' out='${run.outDir}'")
        }
        val command = run.args.toMutableList()
        // The plan's first argument is always replaced by the configured analyzer binary.
        command[0] = analyzerBinary

        // A null or blank moduleBc leaves the plan's own --module arguments untouched.
        val configuredModule = run.moduleBc?.trim().orEmpty()
        if (configuredModule.isNotBlank()) {
            var replaced = false
            // Every --module= occurrence is rewritten, not only the first.
            for (i in command.indices) {
                if (command[i].startsWith("--module=")) {
                    command[i] = "--module=$configuredModule"
                    replaced = true
                }
            }
            if (!replaced) {
                // Inserted right after the binary when the plan carried no --module argument.
                command.add(1, "--module=$configuredModule")
            }
        }

        // A --stig-version already in the plan is kept, and a blank version adds nothing.
        if (stigVersion.isNotBlank() && command.none { it.startsWith("--stig-version=") }) {
            command.add("--stig-version=$stigVersion")
        }

        requireMaxSinksPerSolverArgument(
            command = command,
            expectedValue = expectedMaxSinksPerSolver,
            context = "view='${run.view}' out='${run.outDir}'"
        )

        validateAnalyzerDiagnostics(
            profiles = diagnosticProfiles.get(),
            intervalSeconds = diagnosticIntervalSeconds.get()
        )
        // Diagnostics must come only from task configuration, so any diagnostic flag in the plan
        // fails the run.
        require(
            command.none {
                it == "--diagnostic" ||
                    it.startsWith("--diagnostic=") ||
                    it == "--diagnostic-interval-seconds" ||
                    it.startsWith("--diagnostic-interval-seconds=")
            }
        ) { "Run-plan diagnostics must be configured through analyzerExecution.diagnostics and diagnosticInterval" }
        diagnosticProfiles.get().forEach { profile ->
            command.add("--diagnostic=$profile")
        }
        // The interval is always appended, even when no diagnostic profile is configured.
        command.add("--diagnostic-interval-seconds=${diagnosticIntervalSeconds.get()}")

        return command
    }

    private fun isCallGraphView(view: String): Boolean = StigAnalysisPaths.isCallGraphViewLabel(view)

    private fun isTaintView(view: String): Boolean = StigAnalysisPaths.isDataFlowViewLabel(view)

    private fun runLabel(run: StigAnalyzerRunPlanEntry): String {
        // The label prefers the config file name, then the first entry point, then outDir.
        run.config?.let { return File(it).name }
        run.entryPoints.firstOrNull()?.let { return it }
        return run.outDir
    }

    private fun summarizeEndpoints(endpoints: List<StigRunPlanEndpointSummary>?): String {
        val items = (endpoints ?: emptyList()).map { endpoint ->
            val details = mutableListOf<String>()
            if (endpoint.ret) details += "ret"
            // Params are deduplicated and sorted so the summary is stable, e.g. ret with params
            // [b,a,a] gives "f [ret;params=a,b]".
            val paramNames = (endpoint.params ?: emptyList()).distinct().sorted()
            if (paramNames.isNotEmpty()) {
                details += "params=${paramNames.joinToString(",")}"
            }
            if (details.isEmpty()) {
                endpoint.name
            } else {
                "${endpoint.name} [${details.joinToString(";")}]"
            }
        }
        return summarizeForInfo(items)
    }

    private fun summarizeForInfo(items: List<String>, previewSize: Int = 30): String {
        if (items.isEmpty()) return "<none>"
        val preview = items.take(previewSize)
        // With 35 items and a preview of 30 the suffix is " (+5 more)".
        val suffix = if (items.size > preview.size) " (+${items.size - preview.size} more)" else ""
        return preview.joinToString(", ").ifBlank { "<none>" } + suffix
    }

}
