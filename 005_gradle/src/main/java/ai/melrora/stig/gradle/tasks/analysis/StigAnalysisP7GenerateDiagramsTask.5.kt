package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.Transform
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {
    private fun locateAggregateAnalysisFiles(root: File): List<LocatedAnalyzerInput> {
        // A missing or non-directory root yields no inputs instead of failing.
        if (!root.isDirectory) {
            return emptyList()
        }
        val candidates = root.walkTopDown()
            .filter { file ->
                file.isFile &&
                    file.name.startsWith("analysis-") &&
                    file.name.endsWith(".json")
            }
            .toList()

        // Per-sink artifacts carry "--" in their stem; only aggregate output is accepted.
        val staleDedicatedFiles = candidates
            .filter { file -> "--" in file.name.removeSuffix(".json") }

        // Any per-sink file fails the whole task instead of being skipped, so stale per-sink
        // output is never rendered next to aggregate output.
        if (staleDedicatedFiles.isNotEmpty()) {
            error(
                "P7 rejects stale dedicated per-sink analyzer artifacts; " +
                    "regenerate P6 aggregate output. Found: ${staleDedicatedFiles.map { file -> file.absolutePath }.sorted()}",
            )
        }

        // Output is sorted by kind, then ASIL, then path, so the order does not depend on
        // directory walk order; the path breaks ties between equal kind and ASIL found in
        // different directories.
        return candidates
            .mapNotNull { file ->
                val filename = parseAggregateAnalysisFilename(file.name) ?: return@mapNotNull null
                // Files whose kind maps to no AnalysisType are dropped without a message.
                val analysisType = AnalysisType.fromAnalyzerAnalysisKind(filename.analysisKind) ?: return@mapNotNull null
                LocatedAnalyzerInput(
                    file = file,
                    analysisType = analysisType,
                    analysisKind = filename.analysisKind,
                    sinkASIL = filename.sinkASIL,
                )
            }
            .sortedWith(
                compareBy<LocatedAnalyzerInput> { input -> input.analysisKind }
                    .thenBy { input -> input.sinkASIL }
                    .thenBy { input -> input.file.path },
            )
    }

    private fun parseAggregateAnalysisFilename(name: String): ParsedAnalysisFilename? {
        if (!name.startsWith("analysis-") || !name.endsWith(".json")) {
            return null
        }
        val stem = name.removePrefix("analysis-").removeSuffix(".json")
        if ("--" in stem) {
            return null
        }
        // The last hyphen splits the stem, so the kind may contain hyphens:
        // "analysis-taint-flow-QM.json" gives kind "taint-flow" and ASIL "QM".
        val separatorIndex = stem.lastIndexOf('-')
        // Rejects a stem with no hyphen (-1), a leading hyphen (0) or a trailing hyphen, each of
        // which would leave one side empty.
        if (separatorIndex <= 0 || separatorIndex == stem.lastIndex) {
            return null
        }
        val analysisKind = stem.substring(0, separatorIndex)
        val sinkASIL = stem.substring(separatorIndex + 1)
        // Only QM and A to D are accepted; any other suffix makes the file silently ignored rather
        // than an error.
        if (analysisKind.isBlank() || sinkASIL.isBlank() || sinkASIL !in setOf("QM", "A", "B", "C", "D")) {
            return null
        }
        return ParsedAnalysisFilename(analysisKind = analysisKind, sinkASIL = sinkASIL)
    }

    private fun buildPresentationViews(
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
        endpointMetadata: EndpointMetadata,
    ): Sequence<LocatedAnalysis> {
        // Equals the filename stem, e.g. "taint-flow-QM".
        val aggregateAnalysisSlug = "${input.analysisKind}-${input.sinkASIL}"
        val common = LocatedAnalysis(
            file = input.file,
            analysisType = input.analysisType,
            depthSelector = AnalysisDepth.ANY,
            mergeMode = MergeMode.ALL_SINKS,
            baseTitle = aggregateAnalysisSlug,
            aggregateAnalysisKind = input.analysisKind,
            aggregateSinkASIL = input.sinkASIL,
            analysis = aggregate,
            endpointAsilBySymbol = endpointMetadata.asilBySymbol,
            sinkFilter = null,
        )
        // Without endpoint metadata, the only view is the unfiltered all-sinks view with a null
        // sink filter.
        if (!endpointMetadata.isPresent) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "endpoint metadata absent for {}; rendering all-sinks view only",
                input.file.name,
            )
            return sequenceOf(common)
        }

        // Each projection copies the common view and replaces only the sink filter, merge mode and
        // title.
        return stigP7PresentationProjections(
            aggregateAnalysisSlug,
            endpointMetadata.sinks.map { sink ->
                StigP7LogicalSinkMetadata(
                    symbol = sink.name,
                    slug = sink.slug,
                )
            },
        ).map { projection ->
            common.copy(
                sinkFilter = SinkFilter(
                    endpointSymbol = projection.logicalSinkSymbol,
                    endpointSlug = projection.logicalSinkSlug,
                    actualSinkSymbol = projection.actualSinkSymbol,
                ),
                mergeMode = projection.mergeMode,
                baseTitle = projection.viewTitle,
            )
        }
    }

    private fun DiagramType.toVista(): Transform.DiagramType =
        when (this) {
            DiagramType.DATA_FLOW_DIAGRAM -> Transform.DiagramType.DATA_FLOW
            DiagramType.CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.CONTROL_FLOW
            DiagramType.COMBINED_DATA_AND_CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.COMBINED
            DiagramType.ICFG_DIAGRAM -> Transform.DiagramType.ICFG
            DiagramType.DATA_RESTRICTED_CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.DATA_RESTRICTED_CONTROL_FLOW
        }

    private fun SummaryType.toVista(): Transform.SummaryType =
        when (this) {
            SummaryType.DETAILED_PER_IR_INSTRUCTION -> Transform.SummaryType.DETAILED_PER_IR_INSTRUCTION
            SummaryType.DETAILED_PER_SEGMENT -> Transform.SummaryType.DETAILED_PER_SEGMENT
            SummaryType.SUMMARIZED -> Transform.SummaryType.SUMMARIZED
        }

    private fun isSummaryTypeEnabledForMergeMode(summaryType: SummaryType, mergeMode: MergeMode): Boolean =
        isP7SummaryTypeEnabledForMergeMode(summaryType, mergeMode)

    /**
     * Symbols are trimmed and blank ones dropped; the first set holds function symbols and the
     * second holds callee symbols.
     */
    private fun collectAsilCandidateSymbols(analysis: AnalysisResult): Pair<Set<String>, Set<String>> {
        val functionSymbols = analysis.controlFlowGraph.nodes
            .mapNotNull { node -> node.functionMangled.trim().takeIf { it.isNotEmpty() } }
            .toSet()
        val calleeSymbols = analysis.controlFlowGraph.nodes
            .mapNotNull { node -> node.calleeSymbol.trim().takeIf { it.isNotEmpty() } }
            .toSet()
        return functionSymbols to calleeSymbols
    }
}
