package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    // Skips LLVM intrinsics and C++ typeinfo/vtable symbols; accepts mangled or qualified names.
    private fun isLikelyFunctionSymbolForDispatch(symbol: String): Boolean {
        val normalized = normalizeLlSymbol(symbol)
        if (normalized.isBlank()) {
            return false
        }
        if (normalized.startsWith("llvm.")) {
            return false
        }
        if (normalized.startsWith("_ZTI")) {
            return false
        }
        if (normalized.startsWith("_ZTV")) {
            return false
        }
        // Plain unqualified C names are rejected; only "_Z"-mangled or "::"-qualified names pass.
        return normalized.startsWith("_Z") || normalized.contains("::")
    }

    private fun runPostconditionChecksForControlFlowOutput(
        graph: FunctionControlFlowGraph,
        observedCallEdges: Set<Pair<String, String>>,
        configuredEntryPoints: Set<String>,
        enforceConfiguredEntryPoints: Boolean,
    ) {
        // Every generated edge must be an observed call edge. Insertion order keeps the error
        // message stable.
        val unsupportedEdges = graph.edges
            .filterTo(LinkedHashSet()) { edge -> edge !in observedCallEdges }
        if (unsupportedEdges.isNotEmpty()) {
            throw GradleException(
                "Postcondition check failed: generated control-flow edges are not present in observed call edges: " +
                    unsupportedEdges.joinToString("; ") { (caller, callee) -> "${caller} -> ${callee}" }
            )
        }
        if (enforceConfiguredEntryPoints) {
            // Configured entry points missing from the graph are ignored.
            val expectedRoots = configuredEntryPoints
                .filterTo(LinkedHashSet()) { entry -> entry in graph.functions }
            // An empty intersection skips the check. Otherwise the roots must equal exactly the
            // configured entry points found in the graph, so an extra root fails too.
            if (expectedRoots.isNotEmpty() && graph.rootFunctions != expectedRoots) {
                throw GradleException(
                    "Postcondition check failed: generated root functions ${graph.rootFunctions.joinToString()} do not match configured entry points ${expectedRoots.joinToString()}."
                )
            }
        }
    }

}
