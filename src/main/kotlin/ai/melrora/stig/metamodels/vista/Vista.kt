package ai.melrora.stig.metamodels.vista

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.CodeConstruct
import ai.melrora.stig.metamodels.highway.Element

/**
 * A view of analyzed code for a diagram: the element it belongs to, its interface points, the code constructs
 * (functions holding instructions and data-flow segments) and the edges between them, with the data-flow evidence
 * it was built from. Layouts place each view in a [VistaBox].
 */
data class Vista(
    val elementViews: List<ElementView> = emptyList(),
    val interfacePointViews: List<InterfacePointView> = emptyList(),
    val codeConstructViews: List<CodeConstructView> = emptyList(),
    val edges: List<VistaEdge> = emptyList(),
    val dataFlowSegmentDags: List<DataFlowSegmentDag> = emptyList(),
    val dataFlowPruningReports: List<DataFlowPruningReport> = emptyList(),
)

/** Where a layout placed a view. */
data class VistaBox(val x: Double, val y: Double, val width: Double, val height: Double)

/** The element the analyzed code implements. */
data class ElementView(val element: Element, val box: VistaBox? = null)

/** A configured source or sink function of the element, by its LLVM [symbol]. */
data class InterfacePointView(
    val symbol: String,
    val name: String,
    val isSource: Boolean,
    val isSink: Boolean,
    val asil: ASIL? = null,
    val box: VistaBox? = null,
) {
    val id: String get() = "interface:$symbol"
}

/**
 * A code construct as a diagram shows it: inside [parentId] (a function, or the element), with its label [name],
 * the analyzer segments and the configured source and sink instructions it stands for, whether it is a source or
 * sink endpoint of the diagram, and what refinement added (source text and link, ASIL, description, metrics).
 */
data class CodeConstructView(
    val construct: CodeConstruct,
    val parentId: String? = null,
    val name: String? = null,
    val segmentIds: List<String> = emptyList(),
    val sourceInstructionIds: List<String> = emptyList(),
    val sinkInstructionIds: List<String> = emptyList(),
    val isDiagramSourceEndpoint: Boolean = false,
    val isDiagramSinkEndpoint: Boolean = false,
    val sourceText: String? = null,
    val sourceUrl: String? = null,
    val asilOverride: ASIL? = null,
    val description: String? = null,
    val metrics: Map<String, Number> = emptyMap(),
    val box: VistaBox? = null,
) {
    val id: String get() = construct.id
}

enum class EdgeKind {
    DATA_FLOW,
    CONTROL_FLOW,
}

/** A physical endpoint-to-endpoint step that a summarized edge stands for. */
data class EndpointEdgeProvenance(val sourceId: String, val targetId: String)

/** An edge between two views, by their ids. */
data class VistaEdge(
    val sourceId: String,
    val targetId: String,
    val kind: EdgeKind,
    val endpointEdgeProvenance: List<EndpointEdgeProvenance> = emptyList(),
)

/**
 * The data-flow DAG of one physical sink as the analyzer gave it: its segments and the edges between them, whether
 * the view keeps the analyzer's segment ids, and how many of them the view represents.
 */
data class DataFlowSegmentDag(
    val sinkInstructionId: String,
    val segments: List<String>,
    val edges: List<EndpointEdgeProvenance>,
    val retainsAnalyzerEvidenceIds: Boolean,
    val representedSegmentCount: Int,
    val representedEdgeCount: Int,
)

/** What pruning a data-flow diagram to its source-to-sink paths removed. */
data class DataFlowPruningReport(
    val diagram: String,
    val removedConstructIds: List<String>,
    val removedEdgeCount: Int,
    val reason: String,
)
