package ai.melrora.stig.engine.diagram

import ai.melrora.stig.engine.types.DiagramLayout
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.vista.CodeConstructView
import ai.melrora.stig.metamodels.vista.Vista
import ai.melrora.stig.metamodels.vista.VistaBox

/** Places the views of an SVG diagram: [DiagramLayout.LEFT_RIGHT] flows rightwards, [DiagramLayout.TOP_DOWN] down. */
object Layout {
    fun layoutSvg(vista: Vista, direction: DiagramLayout): Vista = LaneLayout.place(vista, flowDown = direction == DiagramLayout.TOP_DOWN)
}

/** Places the views of an interactive diagram: one lane (column) per function, the flow running down the lanes. */
object SwimlaneLayout {
    fun layout(vista: Vista): Vista = LaneLayout.place(vista, flowDown = true)
}

/**
 * One lane per function: its instructions and segments are placed along the flow by their rank (the longest chain
 * of edges that leads to them), several of one rank side by side; the function's box encloses its lane, the
 * interface points stand in a row before the lanes and the element's box encloses everything.
 */
internal object LaneLayout {
    const val NODE_WIDTH = 220.0
    const val NODE_HEIGHT = 56.0
    const val GAP = 40.0
    const val PADDING = 16.0
    const val HEADER = 28.0
    const val MARGIN = 24.0

    fun place(vista: Vista, flowDown: Boolean): Vista {
        val functions = vista.codeConstructViews.filter { it.construct.kind == CodeConstructKind.FUNCTION }
        val leaves = vista.codeConstructViews.filter { it.construct.kind != CodeConstructKind.FUNCTION }.ifEmpty { functions }
        val leafIds = leaves.mapTo(linkedSetOf()) { it.id }
        val rank = ranks(leafIds, vista.edges.map { it.sourceId to it.targetId }.filter { it.first in leafIds && it.second in leafIds })
        val lanes = leaves.groupBy { if (it in functions) it.id else it.parentId ?: "" }.entries
            .sortedWith(compareBy({ entry -> entry.value.minOf { rank.getValue(it.id) } }, { it.key }))
        val ranksUsed = (rank.values.maxOrNull() ?: 0) + 1
        // The element's header comes first, then the row of interface points, then the lanes from (x0, y0).
        val top = MARGIN + HEADER
        val x0 = MARGIN
        val y0 = top + if (vista.interfacePointViews.isEmpty()) 0.0 else NODE_HEIGHT / 2 + GAP
        // A box at [along] the flow and [side] across it, [alongSize] by [sideSize].
        fun box(along: Double, side: Double, alongSize: Double, sideSize: Double): VistaBox =
            if (flowDown) VistaBox(x0 + side, y0 + along, sideSize, alongSize) else VistaBox(x0 + along, y0 + side, alongSize, sideSize)
        val nodeAlong = if (flowDown) NODE_HEIGHT else NODE_WIDTH
        val nodeSide = if (flowDown) NODE_WIDTH else NODE_HEIGHT
        val boxes = hashMapOf<String, VistaBox>()
        // Along the flow each rank takes one step; across it each lane is as wide as its widest rank.
        var across = 0.0
        lanes.forEach { (laneId, members) ->
            val byRank = members.groupBy { rank.getValue(it.id) }
            byRank.forEach { (r, atRank) ->
                atRank.sortedBy { it.id }.forEachIndexed { index, view ->
                    boxes[view.id] = box(HEADER + PADDING + r * (nodeAlong + GAP), across + PADDING + index * (nodeSide + GAP / 2), nodeAlong, nodeSide)
                }
            }
            val laneSize = byRank.values.maxOf { it.size } * (nodeSide + GAP / 2) - GAP / 2 + 2 * PADDING
            if (laneId.isNotEmpty() && boxes[laneId] == null) {
                boxes[laneId] = box(0.0, across, HEADER + 2 * PADDING + ranksUsed * (nodeAlong + GAP) - GAP, laneSize)
            }
            across += laneSize + GAP
        }
        val interfaceBoxes = vista.interfacePointViews.mapIndexed { index, point ->
            point.copy(box = VistaBox(MARGIN + PADDING + index * (NODE_WIDTH + GAP), top, NODE_WIDTH, NODE_HEIGHT / 2))
        }
        val all = boxes.values + interfaceBoxes.mapNotNull { it.box }
        val elementBox = all.takeIf { it.isNotEmpty() }?.let { content ->
            VistaBox(MARGIN / 2, MARGIN / 2, content.maxOf { it.x + it.width } + PADDING, content.maxOf { it.y + it.height } + PADDING)
        }
        return vista.copy(
            elementViews = vista.elementViews.map { it.copy(box = elementBox) },
            interfacePointViews = interfaceBoxes,
            codeConstructViews = vista.codeConstructViews.map { view: CodeConstructView -> view.copy(box = boxes[view.id]) },
        )
    }

    /** The rank of each of [ids]: the length of the longest chain of [edges] (cycles broken) that leads to it. */
    private fun ranks(ids: Set<String>, edges: List<Pair<String, String>>): Map<String, Int> {
        val successors = acyclic(edges.distinct()).groupBy({ it.first }, { it.second })
        val incoming = ids.associateWithTo(hashMapOf()) { 0 }
        successors.values.flatten().forEach { incoming[it] = incoming.getValue(it) + 1 }
        val rank = ids.associateWithTo(hashMapOf()) { 0 }
        val queue = ArrayDeque(ids.filter { incoming[it] == 0 })
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            successors[id]?.forEach { next ->
                rank[next] = maxOf(rank.getValue(next), rank.getValue(id) + 1)
                incoming[next] = incoming.getValue(next) - 1
                if (incoming[next] == 0) queue.addLast(next)
            }
        }
        return rank
    }
}
