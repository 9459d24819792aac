package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.CytoscapeExporter
import ai.melrora.stig.engine.diagram.DataFlowEndpointSummary
import ai.melrora.stig.engine.diagram.SigmaExporter
import ai.melrora.stig.engine.diagram.SvgExporter
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.vista.Vista
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {
    private enum class ExportedDiagramJsonFormat(val label: String) {
        CYTOSCAPE("Cytoscape"),
        SIGMA("Sigma"),
    }

    private fun validateDataFlowEndpointScope(
        scope: DataFlowEndpointScope,
        graph: Vista,
        graphLabel: String,
    ): List<String> {
        // Any instruction view in the graph switches on reached-sink checking for instruction ids.
        val graphHasInstructionViews = graph.codeConstructViews.any { it.construct is CodeInstruction }
        val graphHasSegmentViews = graph.codeConstructViews.any { it.construct.kind == CodeConstructKind.SEGMENT }
        val renderedInstructionEndpoints = p7DataFlowEndpointInstructionIds(graph)
        // A segment view with no segmentIds counts as its own construct id, so it is still checked
        // as an endpoint.
        val renderedSourceSegmentIds = graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.SEGMENT && it.isDiagramSourceEndpoint }
            .flatMapTo(LinkedHashSet()) { view ->
                view.segmentIds.ifEmpty { listOf(view.construct.id) }
            }
        val renderedSinkSegmentIds = graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.SEGMENT && it.isDiagramSinkEndpoint }
            .flatMapTo(LinkedHashSet()) { view ->
                view.segmentIds.ifEmpty { listOf(view.construct.id) }
            }
        // Reached instruction sinks are required when instruction views exist, or when analyzer
        // segment ids are not validated but segment views exist. Instruction and segment
        // violations are concatenated into one list.
        return validateDataFlowEndpointIds(
            scope = scope,
            renderedSourceIds = renderedInstructionEndpoints.sourceIds,
            renderedSinkIds = renderedInstructionEndpoints.sinkIds,
            graphLabel = graphLabel,
            requireReachedSinks = graphHasInstructionViews || (
                !scope.validateAnalyzerSegmentIds &&
                    graphHasSegmentViews
            ),
        ) + validateDataFlowEndpointSegmentIds(
            scope = scope,
            renderedSourceSegmentIds = renderedSourceSegmentIds,
            renderedSinkSegmentIds = renderedSinkSegmentIds,
            graphLabel = graphLabel,
            requireReachedSinkSegments = graphHasSegmentViews,
        )
    }

    private fun validateControlFlowSummaryEndpointEdges(
        graph: Vista,
        graphLabel: String,
    ): List<String> = controlFlowSummaryEndpointViolations(graph, graphLabel)

    private fun validateDataFlowEndpointIds(
        scope: DataFlowEndpointScope,
        renderedSourceIds: Set<String>,
        renderedSinkIds: Set<String>,
        graphLabel: String,
        requireReachedSinks: Boolean,
    ): List<String> = validateP7DataFlowEndpointInstructionIds(
        configuredSourceIds = scope.configuredSourceIds,
        configuredSinkIds = scope.configuredSinkIds,
        configuredSinkSymbols = scope.configuredSinkSymbols,
        leakedConfiguredSinkIds = scope.leakedConfiguredSinkIds,
        renderedSourceIds = renderedSourceIds,
        renderedSinkIds = renderedSinkIds,
        graphLabel = graphLabel,
        requireReachedSinks = requireReachedSinks,
    )

    private fun validateDataFlowEndpointSegmentIds(
        scope: DataFlowEndpointScope,
        renderedSourceSegmentIds: Set<String>,
        renderedSinkSegmentIds: Set<String>,
        graphLabel: String,
        requireReachedSinkSegments: Boolean,
    ): List<String> = validateP7DataFlowEndpointSegmentIds(
        validateAnalyzerSegmentIds = scope.validateAnalyzerSegmentIds,
        configuredSourceSegmentIds = scope.configuredSourceSegmentIds,
        configuredSinkSegmentIds = scope.configuredSinkSegmentIds,
        leakedConfiguredSinkSegmentIds = scope.leakedConfiguredSinkSegmentIds,
        renderedSourceSegmentIds = renderedSourceSegmentIds,
        renderedSinkSegmentIds = renderedSinkSegmentIds,
        graphLabel = graphLabel,
        requireReachedSinkSegments = requireReachedSinkSegments,
    )

    private fun dataFlowEndpointScope(summary: DataFlowEndpointSummary): DataFlowEndpointScope = DataFlowEndpointScope(
        configuredSourceIds = summary.configuredSourceInstructionIds,
        configuredSinkIds = summary.configuredSinkInstructionIds,
        configuredSinkSymbols = summary.configuredSinkSymbols,
        leakedConfiguredSinkIds = summary.leakedConfiguredSinkInstructionIds,
        configuredSourceSegmentIds = summary.configuredSourceSegmentIds,
        configuredSinkSegmentIds = summary.configuredSinkSegmentIds,
        leakedConfiguredSinkSegmentIds = summary.leakedConfiguredSinkSegmentIds,
        validateAnalyzerSegmentIds = true,
    )

    private fun collectUnresolvedMangledFunctionLabels(
        graph: Vista,
        located: LocatedAnalysis,
    ): List<String> {
        // This becomes the prefix of each reported label, for example
        // "<type>/<depth>/<merge>/<slug>: _Z3foov".
        val analysisPath = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
            "${located.mergeMode.folderName()}/${located.slug}"
        // distinct() keeps only the first report of each mangled name.
        return graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.FUNCTION }
            .mapNotNull { view ->
                // "_Z" marks a C++ mangled symbol; report it only when no readable label replaced it.
                val mangled = view.construct.mangledName?.takeIf { it.startsWith("_Z") } ?: return@mapNotNull null
                // The first non-null of view name, construct name, demangled name and mangled name
                // is the label that counts.
                val decodedLabel = view.name ?: view.construct.name ?: view.construct.demangledName
                    ?: view.construct.mangledName ?: return@mapNotNull null
                // A function is reported only when its resolved label still begins with "_Z".
                if (!decodedLabel.startsWith("_Z")) return@mapNotNull null
                "$analysisPath: $mangled"
            }
            .distinct()
    }

    private fun writeOutputs(
        graph: Vista,
        svgGraph: Vista,
        endpointScope: DataFlowEndpointScope,
        located: LocatedAnalysis,
        diagramType: DiagramType,
        summaryType: SummaryType,
        outRoot: File,
        emitSvg: Boolean,
        emitCytoscape: Boolean,
        emitSigma: Boolean,
        iconSprite: String?,
        exportedDiagramEndpointScopeFailures: MutableCollection<String>,
    ) {
        // Each format is written independently. Any combination of the three flags is allowed,
        // including none.
        if (emitSvg) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "svg",
            )
            // Creates any missing output folders before writing. The null check covers a path that
            // has no parent.
            out.parentFile?.mkdirs()
            // SVG is rendered from svgGraph, while the Cytoscape and Sigma exports use graph.
            out.writeText(SvgExporter.toSvg(svgGraph, iconSprite = iconSprite))
        }
        if (emitCytoscape) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "cyjson",
            )
            out.parentFile?.mkdirs()
            out.writeText(CytoscapeExporter.toCytoscapeJson(graph))
            // Only data flow diagrams are checked. The check reads the file just written, so it
            // must run after writeText.
            if (diagramType == DiagramType.DATA_FLOW_DIAGRAM) {
                exportedDiagramEndpointScopeFailures +=
                    validateExportedDataFlowEndpointScope(
                        scope = endpointScope,
                        file = out,
                        format = ExportedDiagramJsonFormat.CYTOSCAPE,
                        graphLabel = out.relativeTo(outRoot).invariantSeparatorsPath,
                    )
            }
            // The sidecar is written next to the exported file, after validation.
            writePruningSidecar(out, graph)
        }
        if (emitSigma) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "sigma.json",
            )
            out.parentFile?.mkdirs()
            out.writeText(SigmaExporter.toSigmaJson(graph))
            // Same check as for Cytoscape, applied to the Sigma output file.
            if (diagramType == DiagramType.DATA_FLOW_DIAGRAM) {
                exportedDiagramEndpointScopeFailures +=
                    validateExportedDataFlowEndpointScope(
                        scope = endpointScope,
                        file = out,
                        format = ExportedDiagramJsonFormat.SIGMA,
                        graphLabel = out.relativeTo(outRoot).invariantSeparatorsPath,
                    )
            }
            writePruningSidecar(out, graph)
        }
    }
}
