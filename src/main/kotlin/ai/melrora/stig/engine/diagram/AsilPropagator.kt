package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.vista.EdgeKind
import ai.melrora.stig.metamodels.vista.Vista

/**
 * Carries ASILs along the data flow: each construct handles data of the highest ASIL that reaches it from a
 * construct with one, and a function that of the constructs it holds. The result is each view's ASIL override.
 */
object AsilPropagator {
    fun propagate(vista: Vista): Vista {
        val successors = vista.edges.filter { it.kind == EdgeKind.DATA_FLOW }.groupBy({ it.sourceId }, { it.targetId })
        val asil = hashMapOf<String, ASIL>()
        vista.codeConstructViews.filter { it.construct.asil != null }.sortedByDescending { it.construct.asil }.forEach { start ->
            val level = start.construct.asil!!
            val queue = ArrayDeque(listOf(start.id))
            val seen = hashSetOf<String>()
            while (queue.isNotEmpty()) {
                val id = queue.removeFirst()
                if (!seen.add(id)) continue
                val known = asil[id]
                // The starts come highest first: a construct that has the level already passed it on.
                if (known != null && known >= level && id != start.id) continue
                if (known == null || known < level) asil[id] = level
                successors[id]?.forEach(queue::addLast)
            }
        }
        vista.codeConstructViews.forEach { view ->
            val parent = view.parentId ?: return@forEach
            val level = asil[view.id] ?: return@forEach
            if (asil[parent]?.let { it < level } != false) asil[parent] = level
        }
        return vista.copy(codeConstructViews = vista.codeConstructViews.map { view ->
            asil[view.id]?.takeIf { it != view.construct.asil }?.let { view.copy(asilOverride = it) } ?: view
        })
    }
}
