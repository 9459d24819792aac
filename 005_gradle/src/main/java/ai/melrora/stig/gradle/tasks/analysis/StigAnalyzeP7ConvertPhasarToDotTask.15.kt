package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareBy
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    // Builds the pruned function control-flow graph from the parsed graph,
    // the taint configuration and the entry points.
    private fun buildFunctionControlFlowGraph(
        graph: FullGraph,
        cfg: TaintConfig,
        requiredSourceFunctions: Set<String>,
        entryPointRoots: Set<String>,
        enforceConfiguredEntryPoints: Boolean,
        forceTrimToEndpoints: Boolean = false
    ): FunctionControlFlowGraph {

        /*
         * === GETTING FUNCTIONS ===
         */
        val observedFunctions: Set<String> = graph.nodesById.values
            .map { it.function.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        // Use the explicit call edges when there are any. Otherwise derive one edge per node from
        // its callee. Either way, drop edges with a blank end or with an end prefixed "llvm.".
        val observedCallEdges: Set<Pair<String, String>> =
            if (graph.functionCallEdges.isNotEmpty()) {
                graph.functionCallEdges
                    .filter { (caller, callee) ->
                        caller.isNotBlank() && callee.isNotBlank() &&
                                !caller.startsWith("llvm.") && !callee.startsWith("llvm.")
                    }
                    .toSet()
            } else {
                graph.nodesById.values.map { node ->
                    node.function.trim() to (node.callee ?: "").trim()
                }.filter { (caller, callee) ->
                    caller.isNotBlank() && callee.isNotBlank() &&
                            !caller.startsWith("llvm.") && !callee.startsWith("llvm.")
                }.toSet()
            }

        val callEdges: Set<Pair<String, String>> = observedCallEdges

        val calledFunctions: Set<String> = callEdges.map { it.second }.toSet()

        val allFunctions: Set<String> = (observedFunctions + callEdges.map { it.first } + calledFunctions + requiredSourceFunctions + cfg.sourceFunctions + cfg.sinkFunctions + entryPointRoots)
            .filter { it.isNotBlank() }
            .toSet()

        val sinkFunctions: Set<String> = cfg.sinkFunctions.filter { it in allFunctions }.toSet()
        val sourceTargetsForPathSelection: Set<String> = requiredSourceFunctions.filter { it in allFunctions }.toSet()
        val sourceFunctions: Set<String> = sourceTargetsForPathSelection
        val endpointTargets: Set<String> = sourceTargetsForPathSelection + sinkFunctions

        // Roots are functions that no edge calls. If every function is called (for example, all
        // sit in cycles), fall back to the first function in set order. The result is empty only
        // when there are no functions.
        val naturalRoots: Set<String> = allFunctions
            .filter { it !in calledFunctions }
            .toSet()
            .ifEmpty { allFunctions.firstOrNull()?.let { setOf(it) } ?: emptySet() }

        val preferredRoots: Set<String> = entryPointRoots
            .filter { it in allFunctions }
            .toSet()

        if (enforceConfiguredEntryPoints && entryPointRoots.isNotEmpty() && preferredRoots.isEmpty()) {
            throw GradleException(
                "Configured entry point(s) were not found in parsed control-flow graph: ${entryPointRoots.joinToString(", ")}"
            )
        }

        val forward = mutableMapOf<String, MutableSet<String>>()
        val reverse = mutableMapOf<String, MutableSet<String>>()
        callEdges.forEach { (caller, callee) ->
            forward.getOrPut(caller) { mutableSetOf() }.add(callee)
            reverse.getOrPut(callee) { mutableSetOf() }.add(caller)
        }

        // Number of endpoint targets reachable from the given roots.
        fun endpointCoverage(seedSet: Set<String>): Int {
            if (seedSet.isEmpty() || endpointTargets.isEmpty()) return 0
            return reachable(seedSet, forward).count { it in endpointTargets }
        }

        val functionsThatCanReachEndpoints: Set<String> = if (endpointTargets.isEmpty()) {
            emptySet()
        } else {
            reachable(endpointTargets, reverse)
        }

        // When nothing can reach an endpoint, or there are no endpoints, candidate roots are left
        // unnarrowed.
        val preferredReachableRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            preferredRoots
        } else {
            preferredRoots.filter { it in functionsThatCanReachEndpoints }.toSet()
        }

        val naturalReachableRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            naturalRoots
        } else {
            naturalRoots.filter { it in functionsThatCanReachEndpoints }.toSet()
        }

        val endpointCoverageRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            emptySet()
        } else {
            // Pick the single non-endpoint function that reaches the most endpoints. Ties go to
            // the shorter name, then to the lexicographically greatest one. Keep it only if it
            // reaches at least one endpoint.
            functionsThatCanReachEndpoints
                .filter { it !in endpointTargets }
                .maxWithOrNull(
                    compareBy<String>(
                        { endpointCoverage(setOf(it)) },
                        { -it.length },
                        { it }
                    )
                )?.takeIf { endpointCoverage(setOf(it)) > 0 }?.let { linkedSetOf(it) } ?: emptySet()
        }

        // Functions reaching an endpoint that no other such function calls.
        val endpointBoundaryRoots: Set<String> = if (functionsThatCanReachEndpoints.isEmpty()) {
            emptySet()
        } else {
            functionsThatCanReachEndpoints.filter { fn ->
                reverse[fn].orEmpty().none { pred -> pred in functionsThatCanReachEndpoints }
            }.toSet()
        }

        // Each endpoint reached is worth 100 reached functions. For example, a set reaching 40
        // functions including 2 endpoints scores 240, and beats a set reaching 130 functions with
        // 1 endpoint, which scores 230. Remaining ties go to the larger set, then to the greater
        // smallest name. The result is null only when all four candidates are empty.
        val bestEndpointRoots: Set<String>? = listOf(
            preferredReachableRoots,
            naturalReachableRoots,
            endpointCoverageRoots,
            endpointBoundaryRoots
        ).filter { it.isNotEmpty() }.maxWithOrNull(
            compareBy<Set<String>>(
                { candidate ->
                    reachable(candidate, forward).size +
                            endpointTargets.count { it in reachable(candidate, forward) } * 100
                },
                { it.size },
                { it.minOrNull().orEmpty() }
            )
        )

        // When entry points are enforced, the configured roots win even if they reach no endpoint.
        val roots: Set<String> = if (enforceConfiguredEntryPoints && preferredRoots.isNotEmpty()) {
            preferredRoots
        } else {
            // Checked in order: configured roots that reach an endpoint, then the best-scoring
            // candidate if it covers an endpoint, then uncalled functions.
            when {
                preferredReachableRoots.isNotEmpty() -> preferredReachableRoots
                bestEndpointRoots != null && endpointCoverage(bestEndpointRoots) > 0 -> bestEndpointRoots
                naturalRoots.isNotEmpty() -> naturalRoots
                preferredRoots.isNotEmpty() -> preferredRoots
                else -> naturalRoots
            }
        }

        val trimToEndpoints: Boolean = trimControlFlowOnlyGraphToEndpoints.get() || forceTrimToEndpoints
        // Trimming keeps reachable functions that can also reach an endpoint, plus the roots. If
        // that intersection is empty, it keeps everything reachable instead.
        val keepFunctions: Set<String> = if (trimToEndpoints && endpointTargets.isNotEmpty()) {
            val reachableFromRoots = reachable(roots, forward).ifEmpty { roots }
            val canReachTargets = functionsThatCanReachEndpoints
            buildSet {
                addAll(reachableFromRoots.filter { it in canReachTargets })
                if (isEmpty()) addAll(reachableFromRoots)
                addAll(roots.filter { it in allFunctions })
                if (isEmpty()) addAll(roots)
            }
        } else {
            // If reachability yields nothing, only the roots are kept.
            reachable(roots, forward).ifEmpty { roots }
        }

        // An edge survives only when both its caller and its callee are kept.
        val keptEdges = callEdges.filter { (caller, callee) -> caller in keepFunctions && callee in keepFunctions }.toSet()
        val keptCalledFunctions = keptEdges.map { it.second }.toSet()
        // If no chosen root survived, use the kept functions that no kept edge calls. Failing
        // that, use the first kept function.
        val keptRoots = roots.filter { it in keepFunctions }.toSet()
            .ifEmpty { keepFunctions.filter { it !in keptCalledFunctions }.ifEmpty { keepFunctions.firstOrNull()?.let { setOf(it) } ?: emptySet() }.toSet() }

        return FunctionControlFlowGraph(
            keepFunctions,
            keptEdges,
            sourceFunctions.filter { it in keepFunctions }.toSet(),
            sinkFunctions.filter { it in keepFunctions }.toSet(),
            keptRoots
        )
    }
}
