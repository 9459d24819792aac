package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Generates the analyzer cfg files with their endpoints sidecars and writes
 * the analyzer run plan.
 */
@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    private fun validatePreconditions(reporter: StigProblemReporter) {
        val mode = interfacePointMode.get()
        // Every other InterfacePointMode value is rejected.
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

        listOf(
            "interfacePointsFile" to interfacePointsFile.orNull?.asFile,
            "moduleBc" to moduleBc.orNull?.asFile,
            "moduleLl" to moduleLl.orNull?.asFile,
        ).forEach { (label, file) ->
            when {
                // Null is tested first so the later branches can read the file safely. A missing
                // file is caught before the length check, because File.length() returns 0 for it
                // and would otherwise be reported as empty.
                file == null ->
                    reporter.fail(
                        PreconditionViolated("$label must be configured.", ProblemSeverity.CRITICAL),
                    )
                // A directory fails here as well, because isFile is false for it.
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

        // At least one of the two analysis flags must be true.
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
        if (pathFeasibilityMode != PathFeasibility.NO_CHECK) {
            // Surrounding whitespace is trimmed, but the match against ide-xtaint is still
            // case-sensitive.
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
        // Having no generated cfg files goes through skipRunPlanGeneration with HIGH severity
        // rather than a plain fail. The per-item loop below then has nothing to check.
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
        generated.forEach { item ->
            if (!item.cfgFile.exists() || item.cfgFile.length() == 0L) {
                reporter.fail(
                    PostconditionViolated(
                        "Generated cfg is missing or empty.",
                        detail = item.cfgFile.absolutePath,
                    ),
                )
            }
            if (!item.endpointsFile.exists() || item.endpointsFile.length() == 0L) {
                reporter.fail(
                    PostconditionViolated(
                        "Generated endpoints sidecar is missing or empty.",
                        detail = item.endpointsFile.absolutePath,
                    ),
                )
            }
        }

        // An empty run plan is handled the same way as having no cfg files.
        if (runPlan.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated("Analyzer run plan is empty.", ProblemSeverity.HIGH),
            )
        }

        // All four checks run for every entry, so one run can report several problems.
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

        if (!runPlanFile.exists() || runPlanFile.length() == 0L) {
            reporter.fail(
                PostconditionViolated(
                    "Run-plan file is missing or empty.",
                    detail = runPlanFile.absolutePath,
                ),
            )
        } else {
            val mapper = jacksonObjectMapper()
            val json = mapper.readTree(runPlanFile)
            // For a non-array node, size() counts fields or returns 0, so the size in the detail
            // can differ from the array case.
            if (!json.isArray || json.size() != runPlan.size) {
                reporter.fail(
                    PostconditionViolated(
                        "Run-plan file shape does not match the generated run plan.",
                        detail = "jsonSize=${json.size()}, runPlanSize=${runPlan.size}, file=${runPlanFile.absolutePath}",
                    ),
                )
            } else {
                // These checks run only when the file is a JSON array with one element per runPlan
                // entry, so json and runPlan can be read side by side.
                validateAggregateRunPlanCoverage(generated, runPlan, json, pointsFile, reporter)
                // This relies on moduleLl being set, which validatePreconditions checks.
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

}
