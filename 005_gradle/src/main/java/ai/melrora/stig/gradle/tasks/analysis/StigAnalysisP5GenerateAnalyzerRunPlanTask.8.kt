package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerSinkSelection
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.StigProblem
import ai.melrora.stig.problems.StigProblemReporter
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    // Reports the problem and stops run plan generation.
    private fun skipRunPlanGeneration(reporter: StigProblemReporter, problem: StigProblem): Nothing {
        reporter.report(problem)
        // The Nothing return type lets callers use this where a value is expected, e.g. after ?:,
        // and code after the call never runs.
        throw EmptyRunPlanRequested()
    }

    // Helpers used while validating aggregate run plan coverage.
    companion object {
        /**
         * Elements render with their toString; a null element prints as "null".
         */
        private fun formatFirstPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

        private fun formatSecondPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

        private fun formatThirdPair(pair: Pair<*, *>): CharSequence = "(${pair.first}, ${pair.second})"

        /**
         * Renders as kind/ASIL:selection.
         */
        private fun describeEntry(entry: AnalyzerRunPlanEntry): CharSequence = "${entry.analysisKind}/${entry.sinkASIL}:${entry.sinkSelection}"

        private fun isSinkPoint(point: StigComponentInterfacePoint): Boolean = point.direction == StigComponentInterfacePointDirection.SINK

        /**
         * with(task) puts the task in scope as receiver so toEndpoint resolves.
         */
        private fun toSinkEndpoint(task: StigAnalysisP5GenerateAnalyzerRunPlanTask, point: StigComponentInterfacePoint): StigAnalysisEndpoint = with(task) { point.toEndpoint() }

        private fun sinkEndpointKey(task: StigAnalysisP5GenerateAnalyzerRunPlanTask, endpoint: StigAnalysisEndpoint): String = task.endpointKey(endpoint)

        private fun pairSinkWithAsil(sink: StigAnalysisEndpoint): Pair<ASIL, StigAnalysisEndpoint>? {
            val asil = parseAsil(sink.asil)
            // A sink whose asil string parseAsil cannot map gives null instead of a pair.
            return asil?.let { it to sink }
        }

        /**
         * Compares with ASIL's own ordering, so any level ordered at or above A passes.
         */
        private fun isAtLeastA(pair: Pair<ASIL, StigAnalysisEndpoint>): Boolean = pair.first >= ASIL.A
    }

    private data class AnalyzerConfig(val name: String, val version: Int, val entryPoints: List<String>, val stigDeclaredSources: List<String>, val stigDeclaredSinks: List<String>, val functions: List<AnalyzerFunctionSpec>)

    private data class AnalyzerFunctionSpec(val name: String, val ret: String? = null, val params: Map<String, List<Int>>? = null)

    private data class AnalyzerRunPlanEntry(val view: String, val entryPoints: List<String>, val config: String, val sources: List<StigRunPlanEndpointSummary>, val sinks: List<StigRunPlanEndpointSummary>, val outDir: String, val args: List<String>, val analysisKind: String, val sinkASIL: String, val sourceASILs: List<String>, val sinkSelection: StigAnalyzerSinkSelection)

    /**
     * Carries no message; it only marks the stop thrown by skipRunPlanGeneration.
     */
    private class EmptyRunPlanRequested : RuntimeException() { }
}
