package ai.melrora.stig.gradle.tasks.analysis

import java.util.ArrayDeque
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    private fun objectClassCandidatesForVariable(
        variable: String,
        variableCandidates: Map<String, Set<String>>,
        pointerCandidates: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        val out = linkedSetOf<String>()
        // Variable candidates come before pointer candidates, and the linked set keeps that order.
        out.addAll(variableCandidates[variable].orEmpty())
        out.addAll(pointerCandidates[variable].orEmpty())
        return out
    }

    private fun addVtableOwnerCandidates(
        mapping: MutableMap<String, MutableSet<String>>,
        key: String,
        candidates: Set<String>,
    ) {
        if (key.isBlank() || candidates.isEmpty()) return
        // The key's set is created even when every candidate is blank, which leaves an empty
        // entry.
        mapping.getOrPut(key) { linkedSetOf() }.addAll(candidates.filter { it.isNotBlank() })
    }

    private fun vtableOwnerCandidatesForVariable(
        variable: String,
        variableCandidates: Map<String, Set<String>>,
        pointerCandidates: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        val out = linkedSetOf<String>()
        out.addAll(variableCandidates[variable].orEmpty())
        out.addAll(pointerCandidates[variable].orEmpty())
        return out
    }

    /**
     * Walks the loaded-pointer chain from the variable and returns the first slot found. The seen
     * set ends the walk on a cycle, for example a→b→a, which then gives null.
     */
    private fun resolveDispatchSlotIndexForVariable(
        variable: String,
        slotByVariable: Map<String, Int>,
        loadedPointerByVariable: Map<String, String>,
    ): Int? {
        if (variable.isBlank()) return null
        var current: String? = variable
        val seen = linkedSetOf<String>()
        while (current != null && seen.add(current)) {
            slotByVariable[current]?.let { return it }
            current = loadedPointerByVariable[current]
        }
        return null
    }

    private fun mergeSymbolSetByFunctionAndParam(
        mapping: MutableMap<String, MutableMap<Int, MutableSet<String>>>,
        function: String,
        paramIndex: Int,
        values: Set<String>,
    ): Boolean {
        // Parameter indices start at 1, so 0 or less is rejected. Returns true only when at least
        // one new non-blank value was added.
        if (function.isBlank() || paramIndex <= 0 || values.isEmpty()) return false
        val indexed = mapping.getOrPut(function) { linkedMapOf() }.getOrPut(paramIndex) { linkedSetOf() }
        val before = indexed.size
        indexed.addAll(values.filter { it.isNotBlank() })
        return indexed.size != before
    }

    private fun buildPreferredSourceEndpointAliasByFunction(
        cfg: TaintConfig,
        forwardAdjacency: Map<String, Set<String>>,
        labels: Map<String, String>,
    ): Map<String, String> {
        val out = linkedMapOf<String, String>()
        val memo = linkedMapOf<String, String?>()

        fun resolve(function: String): String? {
            memo[function]?.let { return it }
            if (function in cfg.sourceFunctions) {
                memo[function] = function
                return function
            }

            // Choose the nearest reachable source alias; ties go to selectPreferredSourceAlias.
            val queue = ArrayDeque<Pair<String, Int>>()
            val visited = linkedSetOf<String>()
            queue.add(function to 0)
            visited.add(function)
            var nearestDistance: Int? = null
            val nearestCandidates = linkedSetOf<String>()
            while (queue.isNotEmpty()) {
                val (current, dist) = queue.removeFirst()
                // The queue is filled in distance order, so once a source has been found, every
                // remaining entry is at that distance or farther.
                if (nearestDistance != null && dist > nearestDistance) break
                if (current in cfg.sourceFunctions) {
                    if (nearestDistance == null || dist < nearestDistance) {
                        nearestDistance = dist
                        nearestCandidates.clear()
                        nearestCandidates.add(current)
                    } else if (dist == nearestDistance) {
                        nearestCandidates.add(current)
                    }
                    // A source is an endpoint, so its successors are not explored.
                    continue
                }
                // Successors would sit one step past the nearest source and could never be chosen.
                if (nearestDistance != null && dist + 1 > nearestDistance) continue
                val successors = forwardAdjacency[current].orEmpty()
                for (next in successors) {
                    // Marking on enqueue keeps each function at its shortest distance only.
                    if (visited.add(next)) {
                        queue.add(next to (dist + 1))
                    }
                }
            }

            val selected =
                when {
                    nearestCandidates.size == 1 -> nearestCandidates.first()
                    nearestCandidates.isNotEmpty() -> selectPreferredSourceAlias(function, nearestCandidates, labels)
                    else -> null
                }
            memo[function] = selected
            return selected
        }

        (forwardAdjacency.keys + labels.keys).forEach { function ->
            resolve(function)?.let { out[function] = it }
        }
        return out
    }

    private fun buildPreferredSourceEndpointAliasByCallContext(
        cfg: TaintConfig,
        outgoingByFunction: Map<String, List<CallSite>>,
        labels: Map<String, String>,
    ): Map<Pair<String, String>, String> {
        // The caller context is part of the search state, so one function reached from two callers
        // counts as two states.
        data class AliasState(
            val function: String,
            val callerContext: String?,
        )

        val out = linkedMapOf<Pair<String, String>, String>()
        val memo = linkedMapOf<Pair<String, String>, String?>()

        fun resolve(callerFunction: String, calleeFunction: String): String? {
            val seedKey = callerFunction to calleeFunction
            memo[seedKey]?.let { return it }
            if (calleeFunction in cfg.sourceFunctions) {
                memo[seedKey] = calleeFunction
                return calleeFunction
            }

            val start = AliasState(function = calleeFunction, callerContext = callerFunction)
            val queue = ArrayDeque<Pair<AliasState, Int>>()
            val visited = linkedSetOf<AliasState>()
            queue.add(start to 0)
            visited.add(start)
            var nearestDistance: Int? = null
            val nearestCandidates = linkedSetOf<String>()

            while (queue.isNotEmpty()) {
                val (state, dist) = queue.removeFirst()
                if (nearestDistance != null && dist > nearestDistance) break

                if (state.function in cfg.sourceFunctions) {
                    if (nearestDistance == null || dist < nearestDistance) {
                        nearestDistance = dist
                        nearestCandidates.clear()
                        nearestCandidates.add(state.function)
                    } else if (dist == nearestDistance) {
                        nearestCandidates.add(state.function)
                    }
                    continue
                }

                if (nearestDistance != null && dist + 1 > nearestDistance) continue

                val nextCalls = outgoingByFunction[state.function].orEmpty()
                for (call in nextCalls) {
                    val requiredCaller = call.requiredCallerFunction?.trim()?.takeIf { it.isNotBlank() }
                    // A call site that names a required caller is followed only when entered from
                    // that caller.
                    if (requiredCaller != null && state.callerContext != requiredCaller) continue

                    val next =
                        AliasState(
                            function = call.calleeFunction,
                            callerContext = state.function,
                        )
                    if (visited.add(next)) {
                        queue.add(next to (dist + 1))
                    }
                }
            }

            val selected =
                when {
                    nearestCandidates.size == 1 -> nearestCandidates.first()
                    nearestCandidates.isNotEmpty() -> selectPreferredSourceAlias(calleeFunction, nearestCandidates, labels)
                    else -> null
                }
            memo[seedKey] = selected
            return selected
        }

        outgoingByFunction.forEach { (caller, callSites) ->
            callSites.forEach { site ->
                resolve(caller, site.calleeFunction)?.let { out[caller to site.calleeFunction] = it }
            }
        }
        return out
    }

    private fun resolveSourceEndpointSymbol(
        cfg: TaintConfig,
        sourceEndpointAliasByCallContext: Map<Pair<String, String>, String>,
        sourceEndpointAliasByFunction: Map<String, String>,
        callerFunction: String,
        callee: String?,
    ): String? {
        val symbol = callee?.trim().orEmpty()
        // Calls to llvm.* intrinsics never count as source endpoints.
        if (symbol.isBlank() || symbol.startsWith("llvm.")) return null
        if (symbol in cfg.sourceFunctions) return symbol

        // A direct source name wins, then the alias for this caller and callee pair, then the
        // alias for the callee alone.
        sourceEndpointAliasByCallContext[callerFunction to symbol]?.let { return it }
        return sourceEndpointAliasByFunction[symbol]
    }

    /**
     * Gives null when group 1 is absent or is not a number.
     */
    private fun referencedParamIndex(match: MatchResult): Int? = match.groupValues.getOrNull(1)?.toIntOrNull()

    /**
     * Strips the LLVM '%' local-value prefix, so "%x" becomes "x".
     */
    private fun callArgVarName(it: MatchResult): String = it.value.trimStart('%')

    private fun trimmedSymbol(it: String): String = it.trim()

    private fun isOtherNonBlankVariable(defVar: String, it: String): Boolean = it.isNotBlank() && it != defVar

    private fun describeUnresolvedIndirectCall(unresolved: PendingIndirectCallSite): CharSequence =
        "${unresolved.callerFunction}#${unresolved.callNodeId} var=%${unresolved.calleeVariable} slot=${unresolved.dispatchSlotIndex ?: "?"}"

    private fun quotedEndpointLabel(labels: Map<String, String>, cfg: TaintConfig, it: String): CharSequence =
        "\"" + dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg))) + "\""

    private fun isEdgeIntoSink(graph: FullGraph, edge: Pair<String, String>): Boolean {
        val (s, d) = edge
        // Edges between two sink nodes do not count as edges into a sink.
        return d in graph.sinkNodeIds && s !in graph.sinkNodeIds
    }

    private fun edgeSource(edge: Pair<String, String>): String {
        val (s, _) = edge
        return s
    }

    // Counts how many endpoint targets are reachable from the given roots.
    private fun endpointCoverage(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
        rootSet: Set<String>,
    ): Int {
        // An empty target set or an empty root set always gives 0.
        if (endpointTargets.isEmpty() || rootSet.isEmpty()) return 0
        val reachableFromRootSet = reachable(rootSet, forward)
        return endpointTargets.count { endpoint -> endpoint in reachableFromRootSet }
    }

    // Orders single roots by endpoint coverage, then by negated name length, then by name.
    private fun rootCandidateOrder(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
    ): Comparator<String> =
        compareBy<String>(
            { candidate -> endpointCoverage(endpointTargets, forward, setOf(candidate)) },
            { candidate -> -candidate.length },
            { candidate -> candidate },
        )

    // Orders root sets by endpoint coverage, then by negated set size, then by joined names.
    private fun rootSetOrder(
        endpointTargets: Set<String>,
        forward: Map<String, Set<String>>,
    ): Comparator<Set<String>> =
        compareBy<Set<String>>(
            { candidateRoots -> endpointCoverage(endpointTargets, forward, candidateRoots) },
            { candidateRoots -> -candidateRoots.size },
            { candidateRoots -> candidateRoots.joinToString("\u0001") },
        )

    /**
     * Edges are sorted by source label, then by target label, falling back to the node id when no
     * label exists.
     */
    private fun evidenceEdgeOrder(nameLabels: Map<String, String>): Comparator<Pair<String, String>> =
        compareBy<Pair<String, String>>(
            { nameLabels[it.first] ?: it.first },
            { nameLabels[it.second] ?: it.second },
        )

    private fun summaryEvidenceOrder(nameLabels: Map<String, String>): Comparator<Pair<String, String>> =
        compareBy { nameLabels[it.first] ?: it.first }
}
