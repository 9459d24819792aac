package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.demangleSymbols
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import org.gradle.process.ExecOperations

@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {
    companion object

    private fun collectKnownGapObservations(
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
        endpointMetadata: EndpointMetadata,
    ): List<StigKnownGapObservation> {
        // Without endpoint metadata there are no logical sinks to report on.
        if (!endpointMetadata.isPresent) return emptyList()
        val kind =
            when (input.analysisType) {
                AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS -> StigKnownGapKind.MISSING_EXPECTED_FLOW
                AnalysisType.CASCADING_FAILURE_ANALYSIS -> StigKnownGapKind.CASCADING_FAULT
                // Control-flow analyses produce no known-gap observations.
                AnalysisType.CONTROL_FLOW_ANALYSIS -> return emptyList()
            }
        // Several configured sinks can share one callee symbol, so each endpoint is judged on the
        // leaked flags of all of them.
        val physicalSinksByCallee = aggregate.sinks.filter { it.isConfigured }.groupBy { it.calleeSymbol }
        return endpointMetadata.sinks.map { endpoint ->
            val matchingSinks =
                physicalSinksByCallee[endpoint.name]
                    ?: error("Endpoint sidecar sink '${endpoint.name}' has no configured analyzer sink in ${input.file.absolutePath}")
            StigKnownGapObservation(
                kind = kind,
                stigLogicalSinkSymbol = endpoint.field ?: error("Required value was null."),
                sinkASIL = input.sinkASIL,
                stigLogicalSinkGapPresent = stigLogicalSinkGapPresent(kind, matchingSinks.map { it.leaked }),
                analysisFile = input.file.absolutePath,
            )
        }
    }

    private fun currentHeapUsedMiB(): Long {
        val runtime = Runtime.getRuntime()
        // Integer division truncates, so 1.5 MiB in use reports as 1.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)
    }

    private fun symbolDemangler(
        execOperations: ExecOperations,
        cxxfiltBinary: String,
    ): P7SymbolDemangler =
        P7SymbolDemangler { unresolvedSymbols ->
            demangleSymbols(execOperations, unresolvedSymbols, cxxfiltBinary)
        }
}
