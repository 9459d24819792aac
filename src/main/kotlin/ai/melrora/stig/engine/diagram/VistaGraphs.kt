package ai.melrora.stig.engine.diagram

/** Instruction ids in analyzer order: numeric ids by value, others after them by text. */
internal val INSTRUCTION_ORDER: Comparator<String> = compareBy<String>({ it.toLongOrNull() ?: Long.MAX_VALUE }, { it })

/**
 * The steps between [stops] along [edges]: `a -> b` when [b] is reached from [a] without passing another stop. Steps
 * that would close a cycle are left out (the earlier-ordered ones win), so the result is acyclic.
 */
internal fun contractedSteps(stops: Set<String>, edges: Collection<Pair<String, String>>): List<Pair<String, String>> {
    val successors = edges.groupBy({ it.first }, { it.second })
    val steps = linkedSetOf<Pair<String, String>>()
    stops.sortedWith(INSTRUCTION_ORDER).forEach { start ->
        val seen = hashSetOf<String>()
        val queue = ArrayDeque(successors[start].orEmpty())
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (!seen.add(node)) continue
            if (node in stops) {
                if (node != start) steps += start to node
            } else {
                successors[node]?.forEach(queue::addLast)
            }
        }
    }
    return acyclic(steps)
}

/** [edges] in their order, without each edge whose target already reaches its source (and without self-loops). */
internal fun acyclic(edges: Collection<Pair<String, String>>): List<Pair<String, String>> {
    val kept = mutableListOf<Pair<String, String>>()
    val successors = hashMapOf<String, MutableList<String>>()
    edges.forEach { (from, to) ->
        if (from != to && !reaches(to, from, successors)) {
            kept += from to to
            successors.getOrPut(from) { mutableListOf() } += to
        }
    }
    return kept
}

/** Whether [target] is reachable from [start] along [successors]. */
internal fun reaches(start: String, target: String, successors: Map<String, List<String>>): Boolean {
    val seen = hashSetOf(start)
    val queue = ArrayDeque(listOf(start))
    while (queue.isNotEmpty()) {
        val node = queue.removeFirst()
        if (node == target) return true
        successors[node]?.forEach { if (seen.add(it)) queue.addLast(it) }
    }
    return false
}
