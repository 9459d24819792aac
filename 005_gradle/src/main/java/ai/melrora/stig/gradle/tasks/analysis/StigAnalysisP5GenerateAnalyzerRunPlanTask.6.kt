package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerSinkSelection
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Builds the taint analyzer configuration and endpoint files, and the run plan entries that call the analyzer.
 */
@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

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
        // Only analysis types that map to an analyzer kind can be emitted; any other type fails
        // here with an IllegalStateException.
        val analysisKind = analysisType.toAnalyzerAnalysisKind()
            ?: error("Cannot emit cfg for non-taint analysis type $analysisType")
        val stem = "$analysisKind-${sinkAsil.name}"
        val cfgFile = File(cfgDir, "$stem.json")
        val endpointsFile = File(cfgDir, "$stem.endpoints.json")
        val cfg = buildTaintConfig(
            "stig-$stem",
            sources,
            sinks,
            declaredSources,
            declaredSinks,
            entryPoints,
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(cfgFile, cfg)
        // distinctBy keeps the first entry per name, so a later endpoint with the same name but
        // another ASIL is dropped from the sidecar.
        val sidecar = EndpointAsilMetadata(
            sources.map { EndpointAsilEntry(it.name, it.asil) }.distinctBy { it.name },
            sinks.map {
                // A sink with no field is keyed by its own name.
                EndpointAsilEntry(
                    it.name,
                    it.asil,
                    it.field ?: it.name,
                    sinkSlug(it),
                )
            }.distinctBy { it.name },
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(endpointsFile, sidecar)
        // Source ASIL strings that fail to parse are dropped, and the rest are deduplicated and
        // ordered by the ASIL enum order.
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
        // Entry points are trimmed, stripped of blanks and deduplicated before the emptiness
        // check, so a list of only blank strings counts as empty.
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

        return generated.map { gen ->
            buildRunPlanEntry(gen = gen, entryPoints = normalizedRoots)
        }
    }

    private fun buildRunPlanEntry(gen: GeneratedCfg, entryPoints: List<String>): AnalyzerRunPlanEntry {
        // Trimming lets the exact "ide-xtaint" comparison below tolerate surrounding whitespace.
        val solver = dataFlowAnalysis.get().trim()
        val callGraph = callGraphAnalysis.get().trim()
        val aliasStrategy = aliasAnalysis.get().trim()
        val pathFeasibilityMode = pathFeasibility.get()
        val outRoot = File(runPlanOutRootPath.get())
        // This matches the cfg file stem, so a generated group's config and output folder share
        // one name, e.g. "K-B" for kind K and sink ASIL B.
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
            repos.get().forEach { (alias, path) ->
                add("--repo=$alias=$path")
            }
            add("--solver=$solver")
            add("--alias-analysis=$aliasStrategy")
            add("--call-graph-mode=$callGraph")
            add("--emit-leaks")
            add("--emit-control-flow-graph")

            // These flags are passed only for the ide-xtaint solver, and the feasibility flags are
            // omitted when the mode is NO_CHECK.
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

        // Endpoints that give equal summaries appear once in the plan entry.
        val sources = gen.sources.map { toSummary(it) }.distinct()
        val sinks = gen.sinks.map { toSummary(it) }.distinct()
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

}
