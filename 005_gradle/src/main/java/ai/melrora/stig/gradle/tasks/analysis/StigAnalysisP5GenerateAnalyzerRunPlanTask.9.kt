package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    private data class EndpointAsilEntry(
        val name: String,
        val asil: String?,
        val field: String? = null,
        val slug: String? = null,
    )

    private data class EndpointAsilMetadata(
        val sources: List<EndpointAsilEntry>,
        val sinks: List<EndpointAsilEntry>,
    )

    private data class StigAnalysisEndpoint(
        val name: String,
        val ret: Boolean? = null,
        val params: List<Int>? = null,
        val asil: String? = null,
        val topic: String? = null,
        val field: String? = null,
    )

    private data class GeneratedCfg(
        val cfgFile: File,
        val endpointsFile: File,
        val analysisType: AnalysisType,
        val analysisKind: String,
        val sinkASIL: String,
        val sourceASILs: List<String>,
        val sources: List<StigAnalysisEndpoint>,
        val sinks: List<StigAnalysisEndpoint>,
    )

    // Collects the source and sink return/parameter flags of all endpoints for one function.
    private class FunctionBuilder(val name: String) {
        var sourceRet: Boolean = false
        var sinkRet: Boolean = false
        /**
         * Sets collapse a parameter index named by more than one endpoint of this function, e.g.
         * params [1, 2] and [2] merge to {1, 2}.
         */
        val sourceParams = mutableSetOf<Int>()
        val sinkParams = mutableSetOf<Int>()

        fun addSource(endpoint: StigAnalysisEndpoint) {
            // Only an explicit true sets the flag, and null or false never clears it, so merging
            // several endpoints gives the same result in any order.
            if (endpoint.ret == true) {
                sourceRet = true
            }
            // Null params adds nothing and leaves the existing indexes unchanged.
            endpoint.params?.let { sourceParams.addAll(it) }
        }

        fun addSink(endpoint: StigAnalysisEndpoint) {
            if (endpoint.ret == true) {
                sinkRet = true
            }
            endpoint.params?.let { sinkParams.addAll(it) }
        }
    }
}
