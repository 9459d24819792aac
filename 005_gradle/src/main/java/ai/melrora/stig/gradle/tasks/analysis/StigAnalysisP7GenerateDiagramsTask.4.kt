package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.vista.Vista
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {

    private enum class ExportedDiagramJsonFormat(val label: String) {
        CYTOSCAPE("Cytoscape"),
        SIGMA("Sigma"),
    }

    private fun validateExportedDataFlowEndpointScope(
        scope: DataFlowEndpointScope,
        file: File,
        format: ExportedDiagramJsonFormat,
        graphLabel: String
    ): List<String> {
        // An unreadable file yields this one message, and the endpoint checks are skipped.
        val root = try {
            ObjectMapper().readTree(file)
        } catch (exception: Exception) {
            return listOf(
                "data-flow diagram exported JSON is unreadable: $graphLabel file=${file.absolutePath}: ${exception.message}"
            )
        }
        // Cytoscape keeps node fields under elements.nodes[].data, while Sigma lists nodes at the
        // top level. A missing path yields no nodes rather than an error.
        val exportedNodes = when (format) {
            ExportedDiagramJsonFormat.CYTOSCAPE -> {
                root.path("elements").path("nodes").map { node -> node.path("data") }
            }
            ExportedDiagramJsonFormat.SIGMA -> root.path("nodes").toList()
        }
        val instructionNodes = exportedNodes.filter { node ->
            node.path("kind").asText("") == "instruction"
        }
        val segmentNodes = exportedNodes.filter { node ->
            node.path("kind").asText("") == "segment"
        }
        // The union of instruction nodes flagged isSource with a non-blank id, plus every
        // segment's sourceInstructionIds.
        val exportedSourceInstructionIds = buildSet {
            instructionNodes.filter { node ->
                node.path("isSource").asBoolean(false) && node.path("id").asText("").isNotBlank()
            }.forEach { add(it.path("id").asText("")) }
            segmentNodes.forEach { segment ->
                addAll(exportedInstructionIds(segment, "sourceInstructionIds"))
            }
        }
        val exportedSinkInstructionIds = buildSet {
            instructionNodes.filter { node ->
                node.path("isSink").asBoolean(false) && node.path("id").asText("").isNotBlank()
            }.forEach { add(it.path("id").asText("")) }
            segmentNodes.forEach { segment ->
                addAll(exportedInstructionIds(segment, "sinkInstructionIds"))
            }
        }
        // Segments flagged isSource contribute their segmentIds, or their own id when they list
        // none.
        val exportedSourceSegmentIds = buildSet {
            segmentNodes
                .filter { node -> node.path("isSource").asBoolean(false) }
                .flatMap { node -> exportedSegmentIds(node) }
                .forEach(::add)
        }
        val exportedSinkSegmentIds = buildSet {
            segmentNodes
                .filter { node -> node.path("isSink").asBoolean(false) }
                .flatMap { node -> exportedSegmentIds(node) }
                .forEach(::add)
        }
        return validateDataFlowEndpointIds(
            scope = scope,
            renderedSourceIds = exportedSourceInstructionIds,
            renderedSinkIds = exportedSinkInstructionIds,
            graphLabel = "$graphLabel exported ${format.label} JSON",
            requireReachedSinks = instructionNodes.isNotEmpty() || (!scope.validateAnalyzerSegmentIds && segmentNodes.isNotEmpty())
        ) + validateDataFlowEndpointSegmentIds(
            scope = scope,
            renderedSourceSegmentIds = exportedSourceSegmentIds,
            renderedSinkSegmentIds = exportedSinkSegmentIds,
            graphLabel = "$graphLabel exported ${format.label} JSON",
            requireReachedSinkSegments = segmentNodes.isNotEmpty()
        )
    }

    // Falls back to the node's own id when it lists no segment ids.
    private fun exportedSegmentIds(nodeData: JsonNode): List<String> =
        nodeData.path("segmentIds")
            .mapNotNull { node -> node.asText("").takeIf { it.isNotBlank() } }
            .ifEmpty { listOfNotNull(nodeData.path("id").asText("").takeIf { it.isNotBlank() }) }

    /**
     * Blank entries are dropped, and a missing field gives an empty list.
     */
    private fun exportedInstructionIds(nodeData: JsonNode, field: String): List<String> =
        nodeData.path(field)
            .mapNotNull { node -> node.asText("").takeIf { it.isNotBlank() } }

    private fun writePruningSidecar(diagramFile: File, graph: Vista) {
        val reports = graph.dataFlowPruningReports
        // No sidecar file is created when there are no pruning reports.
        if (reports.isEmpty()) return
        // The sidecar sits beside the diagram, so flow.json gets flow.json.pruning.json.
        val sidecar = File(diagramFile.parentFile, "${diagramFile.name}.pruning.json")
        sidecar.writeText(ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(reports))
    }
}
