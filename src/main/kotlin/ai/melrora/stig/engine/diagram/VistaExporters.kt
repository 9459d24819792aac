/*
 * Turns a Vista diagram into three outputs: an SVG picture, a Cytoscape.js JSON graph and a
 * Sigma.js JSON graph. The SVG path lays out the diagram first when any code-construct view lacks
 * a box. It then draws element views, function boxes, interface points and the other constructs,
 * and finally the edges, each clipped to its boxes' borders. Both JSON exporters build on
 * vistaNodes, whose node maps carry a "box" entry that each exporter turns into its own position
 * fields, and on edgeData, which names edges by their index. Labels, tooltips and escaping are
 * helpers shared by all three.
 */
package ai.melrora.stig.engine.diagram

import ai.melrora.stig.engine.types.DiagramLayout
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.vista.CodeConstructView
import ai.melrora.stig.metamodels.vista.EdgeKind
import ai.melrora.stig.metamodels.vista.Vista
import ai.melrora.stig.metamodels.vista.VistaBox
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.util.Locale

/** A diagram as an SVG picture of its laid-out views (laid out left to right here when nothing placed them). */
object SvgExporter {
    /**
     * The sprite is only searched for one symbol element, and the result is standalone SVG text
     * ending in a newline.
     */
    fun toSvg(vista: Vista, iconSprite: String? = null): String {
        // Only a code-construct view without a box triggers layout; element or interface-point
        // views without a box are simply skipped when drawn.
        val placed = if (vista.codeConstructViews.any { it.box == null }) Layout.layoutSvg(vista, DiagramLayout.LEFT_RIGHT) else vista
        // Edges find their endpoints only in this map, so an edge whose endpoint is an interface
        // point or element view is not drawn.
        val boxes = placed.codeConstructViews.mapNotNull { view -> view.box?.let { view.id to it } }.toMap()
        val all = boxes.values + placed.interfacePointViews.mapNotNull { it.box } + placed.elementViews.mapNotNull { it.box }
        // The canvas reaches the farthest box edge plus one margin; a diagram with no boxes gets a
        // canvas of MARGIN by MARGIN.
        val width = (all.maxOfOrNull { it.x + it.width } ?: 0.0) + LaneLayout.MARGIN
        val height = (all.maxOfOrNull { it.y + it.height } ?: 0.0) + LaneLayout.MARGIN
        // When the sprite holds no symbol with the analysis-icon id, icon stays null and no
        // element view gets a use reference.
        val icon = iconSprite?.let { ANALYSIS_SYMBOL.find(it)?.value }
        return buildString {
            append("""<svg xmlns="http://www.w3.org/2000/svg" width="${n(width)}" height="${n(height)}" viewBox="0 0 ${n(width)} ${n(height)}">""").append('\n')
            append("<defs>")
            append("""<marker id="arrow" viewBox="0 0 10 10" refX="10" refY="5" markerWidth="8" markerHeight="8" orient="auto-start-reverse"><path d="M 0 0 L 10 5 L 0 10 z"/></marker>""")
            icon?.let(::append)
            append("</defs>\n")
            append("<style>text{font-family:sans-serif;font-size:11px} .element>rect{fill:#f7f7f7;stroke:#888} " +
                ".function>rect{fill:#eef3fb;stroke:#6b8cc7} .node>rect{fill:#fff;stroke:#444} .source>rect{stroke:#2e7d32;stroke-width:2} " +
                ".sink>rect{stroke:#c62828;stroke-width:2} .data_flow{stroke:#c62828;fill:none} .control_flow{stroke:#555;fill:none;stroke-dasharray:4 3}</style>\n")
            placed.elementViews.forEach { view ->
                val box = view.box ?: return@forEach
                append("""<g class="element">${rect(box)}""")
                if (icon != null) append("""<use href="#$ANALYSIS_ICON" x="${n(box.x + 6)}" y="${n(box.y + 4)}" width="16" height="16"/>""")
                // The label starts 26 units in, clearing the 16-wide icon drawn at offset 6, and
                // keeps that offset when there is no icon.
                append(text(box.x + 26, box.y + 16, listOf(view.element.name ?: view.element.id))).append("</g>\n")
            }
            // Function boxes are appended before interface points and other constructs, so later
            // groups paint over them; edges come last and lie on top of every box.
            placed.codeConstructViews.filter { it.construct.kind == CodeConstructKind.FUNCTION }.forEach { view ->
                val box = view.box ?: return@forEach
                append("""<g class="function">${rect(box)}${text(box.x + 8, box.y + 18, listOf(functionLabel(view)))}<title>${escape(tooltip(view))}</title></g>""").append('\n')
            }
            placed.interfacePointViews.forEach { point ->
                val box = point.box ?: return@forEach
                val role = if (point.isSource) "source" else "sink"
                append("""<g class="node interface-point $role">${rect(box, 12.0)}${text(box.x + 8, box.y + 17, listOf(point.name))}</g>""").append('\n')
            }
            placed.codeConstructViews.filter { it.construct.kind != CodeConstructKind.FUNCTION }.forEach { view ->
                val box = view.box ?: return@forEach
                // A view can carry both role classes; .sink comes later in the style sheet, so its
                // red stroke wins.
                val roles = listOfNotNull("source".takeIf { view.isDiagramSourceEndpoint }, "sink".takeIf { view.isDiagramSinkEndpoint })
                val body = rect(box, 6.0) + text(box.x + 8, box.y + 18, nodeLabel(view)) + "<title>${escape(tooltip(view))}</title>"
                append("""<g class="${(listOf("node", kindName(view)) + roles).joinToString(" ")}" data-id="${escape(view.id)}">""")
                // With a source URL, the box, label and tooltip together become one link.
                append(view.sourceUrl?.let { """<a href="${escape(it)}">$body</a>""" } ?: body).append("</g>\n")
            }
            placed.edges.forEach { edge ->
                val from = boxes[edge.sourceId] ?: return@forEach
                val to = boxes[edge.targetId] ?: return@forEach
                // Each end is clipped against its own box, so the arrowhead meets the target's
                // border and not its centre.
                val (x1, y1) = clip(from, to)
                val (x2, y2) = clip(to, from)
                // The lowercase kind becomes the CSS class, so data_flow and control_flow get
                // their styles and any other kind gets no rule.
                append("""<path class="${edge.kind.name.lowercase(Locale.ROOT)}" d="M ${n(x1)} ${n(y1)} L ${n(x2)} ${n(y2)}" marker-end="url(#arrow)"/>""").append('\n')
            }
            append("</svg>\n")
        }
    }

    private const val ANALYSIS_ICON = "stig-icons-viewpoint-analysis"
    /**
     * DOT_MATCHES_ALL lets the lazy match span lines, and it ends at the first closing symbol tag.
     */
    private val ANALYSIS_SYMBOL = Regex("""<symbol\b[^>]*\bid="$ANALYSIS_ICON"[^>]*>.*?</symbol>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * Locale.ROOT keeps a dot as the decimal separator in every default locale, rounded to one
     * decimal.
     */
    private fun n(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    private fun rect(box: VistaBox, radius: Double = 4.0): String =
        """<rect x="${n(box.x)}" y="${n(box.y)}" width="${n(box.width)}" height="${n(box.height)}" rx="${n(radius)}"/>"""

    /**
     * Each line becomes a tspan, the first on baseline y and each next one 14 units lower; lines
     * are cut to 40 characters before escaping, so no entity is split.
     */
    private fun text(x: Double, y: Double, lines: List<String>): String =
        lines.withIndex().joinToString("", """<text x="${n(x)}" y="${n(y)}">""", "</text>") { (index, line) ->
            """<tspan x="${n(x)}" dy="${if (index == 0) "0" else "14"}">${escape(line.take(40))}</tspan>"""
        }

    /** Where the line from the centre of [from] to the centre of [to] leaves [from]. */
    private fun clip(from: VistaBox, to: VistaBox): Pair<Double, Double> {
        val cx = from.x + from.width / 2
        val cy = from.y + from.height / 2
        val dx = to.x + to.width / 2 - cx
        val dy = to.y + to.height / 2 - cy
        // Boxes with the same centre return that centre, which also keeps both divisions below
        // away from zero.
        if (dx == 0.0 && dy == 0.0) return cx to cy
        // The scale is the fraction of the centre-to-centre vector at which it first meets a side.
        // Example: box (0,0,100,40) has centre (50,20), target centre (250,120), so dx=200,
        // dy=100, and scale=min(50/200, 20/100)=0.2, giving (90,40) on the bottom side.
        val scale = minOf(if (dx != 0.0) from.width / 2 / kotlin.math.abs(dx) else Double.MAX_VALUE, if (dy != 0.0) from.height / 2 / kotlin.math.abs(dy) else Double.MAX_VALUE)
        return (cx + dx * scale) to (cy + dy * scale)
    }
}

/** A diagram as a Cytoscape.js graph: `{"elements": {"nodes": [{data, position}], "edges": [{data}]}}`. */
object CytoscapeExporter {
    fun toCytoscapeJson(vista: Vista): String {
        // The box leaves the data map and becomes a centre position; a node without a box has no
        // position key, while null fields such as a missing parent stay in data.
        val nodes = vistaNodes(vista).map { node ->
            linkedMapOf<String, Any>("data" to node - "box").apply { (node["box"] as? VistaBox)?.let { put("position", mapOf("x" to it.x + it.width / 2, "y" to it.y + it.height / 2)) } }
        }
        // Edge ids follow the position in vista.edges (e0, e1, …), so they change when the edge
        // order changes.
        val edges = vista.edges.mapIndexed { index, edge -> mapOf("data" to edgeData(index, edge.sourceId, edge.targetId, edge.kind)) }
        return jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapOf("elements" to mapOf("nodes" to nodes, "edges" to edges)))
    }
}

/** A diagram as a Sigma.js graph: `{"nodes": [...], "edges": [...]}` with positions, sizes and colours. */
object SigmaExporter {
    fun toSigmaJson(vista: Vista): String {
        // A node without a box is put at (0,0); functions and elements are drawn at size 12,
        // everything else at 6.
        val nodes = vistaNodes(vista).map { node ->
            val box = node["box"] as? VistaBox
            (node - "box") + mapOf(
                "x" to (box?.let { it.x + it.width / 2 } ?: 0.0),
                "y" to (box?.let { it.y + it.height / 2 } ?: 0.0),
                "size" to if (node["kind"] == "function" || node["kind"] == "element") 12 else 6,
                "color" to when {
                    // Sink is checked before source, so a node that is both is red.
                    node["isSink"] == true -> "#c62828"
                    node["isSource"] == true -> "#2e7d32"
                    // The function colour applies only when neither endpoint flag is set.
                    node["kind"] == "function" -> "#6b8cc7"
                    else -> "#444444"
                },
            )
        }
        // Data-flow edges are red and every other kind is grey.
        val edges = vista.edges.mapIndexed { index, edge ->
            edgeData(index, edge.sourceId, edge.targetId, edge.kind) + ("color" to if (edge.kind == EdgeKind.DATA_FLOW) "#c62828" else "#999999")
        }
        return jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapOf("nodes" to nodes, "edges" to edges))
    }
}

/**
 * A linked map keeps the id, source, target and kind keys in that order in the JSON.
 */
private fun edgeData(index: Int, source: String, target: String, kind: EdgeKind): Map<String, Any> =
    linkedMapOf("id" to "e$index", "source" to source, "target" to target, "kind" to kind.name.lowercase(Locale.ROOT))

/**
 * The same lowercase kind serves as CSS class and JSON kind, and the Sigma size and colour checks
 * compare against it.
 */
private fun kindName(view: CodeConstructView): String = view.construct.kind.name.lowercase(Locale.ROOT)

/** Every view of [vista] as the fields both interactive formats share (and its box). */
private fun vistaNodes(vista: Vista): List<Map<String, Any?>> =
    vista.elementViews.map { mapOf("id" to it.element.id, "label" to (it.element.name ?: it.element.id), "kind" to "element", "box" to it.box) } +
        vista.interfacePointViews.map {
            // Interface points carry no parent key; their ASIL is the enum name, or null.
            mapOf("id" to it.id, "label" to it.name, "kind" to "interface-point", "isSource" to it.isSource, "isSink" to it.isSink,
                "asil" to it.asil?.name, "box" to it.box)
        } +
        vista.codeConstructViews.map { view ->
            linkedMapOf(
                "id" to view.id,
                "label" to if (view.construct.kind == CodeConstructKind.FUNCTION) functionLabel(view) else nodeLabel(view).joinToString("\n"),
                "kind" to kindName(view),
                "parent" to view.parentId,
                "isSource" to view.isDiagramSourceEndpoint,
                "isSink" to view.isDiagramSinkEndpoint,
                "segmentIds" to view.segmentIds,
                "sourceInstructionIds" to view.sourceInstructionIds,
                "sinkInstructionIds" to view.sinkInstructionIds,
                "asil" to (view.asilOverride ?: view.construct.asil)?.name,
                "sourceUrl" to view.sourceUrl,
                "description" to view.description,
                "metrics" to view.metrics.takeIf { it.isNotEmpty() },
                "box" to view.box,
            )
        }

/** A function's label: its name, with its NEXY score when the metrics have one. */
private fun functionLabel(view: CodeConstructView): String {
    // The name falls back from the view's name to the demangled, plain and mangled construct
    // names, and finally to the view id.
    val name = view.name ?: view.construct.demangledName ?: view.construct.name ?: view.construct.mangledName ?: view.id
    // Example: name "init" with metric nexy=72 gives "init (NEXY 72%)".
    return view.metrics["nexy"]?.let { "$name (NEXY $it%)" } ?: name
}

/** An instruction's or segment's label lines: its source line (else what it calls), then where it stands. */
private fun nodeLabel(view: CodeConstructView): List<String> {
    // The view's name counts as a callee only for instruction constructs; a segment's name is
    // ignored here.
    val call = view.name?.takeIf { view.construct is CodeInstruction }?.let { "call $it" }
    val what = call ?: view.sourceText ?: when (view.construct.kind) {
        // Example: a segment with id "a/b/7" and no source text is labelled "segment 7".
        CodeConstructKind.SEGMENT -> "segment ${view.id.substringAfterLast('/')}"
        else -> "instruction ${view.id}"
    }
    val where = view.construct.source?.let { source -> source.relativePath.substringAfterLast('/') + (view.construct.line?.let { ":$it" } ?: "") }
    return listOfNotNull(what, where)
}

/**
 * Tooltip lines skip absent parts and, unlike the label, keep the full relative path.
 */
private fun tooltip(view: CodeConstructView): String = listOfNotNull(
    view.name ?: (view.construct as? CodeInstruction)?.calleeSymbol,
    view.sourceText,
    view.description,
    view.construct.source?.let { "${it.relativePath}${view.construct.line?.let { line -> ":$line" } ?: ""}" },
    view.metrics.takeIf { it.isNotEmpty() }?.entries?.joinToString(", ") { "${it.key}=${it.value}" },
    (view.asilOverride ?: view.construct.asil)?.let { "ASIL $it" },
).joinToString("\n")

/**
 * The ampersand is replaced first, so the entities that later replacements add are not escaped
 * again; the result fits text and double-quoted attributes.
 */
private fun escape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
