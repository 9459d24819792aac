package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may reuse cached outputs for matching inputs, so results must depend only on declared
 * task inputs.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask :
    DefaultTask(),
    StigProblemProducerTask {
    companion object {
        /**
         * Maps each axis key to its display title; keys absent here get no title from this map.
         */
        val AXIS_TITLES =
            mapOf(
                "basic" to "Basic",
                "context" to "Contextual",
                "file" to "File",
                "function" to "Function",
            )
    }

    private data class LoadedAnalysis(
        val file: File,
        val analysis: AnalysisResult,
        val logicalSinkField: String? = null,
    )

    private data class LoadedSinkMetricSource(
        val file: File,
        val analysis: AnalysisResult,
        val sinks: List<Sink>,
    )

    /**
     * asil is nullable, so an endpoint may carry no ASIL.
     */
    private data class EndpointSource(val label: String, val asil: ASIL?)

    private data class LogicalSinkPresentationMetadata(val symbol: String, val field: String)

    private data class EndpointAsils(
        val sourceAsilBySymbol: Map<String, ASIL>,
        val sinkAsilBySymbol: Map<String, ASIL>,
    ) {
        companion object {
            /**
             * Shared instance holding no ASIL entries; data class equality makes it equal to any
             * instance built from two empty maps.
             */
            val EMPTY = EndpointAsils(emptyMap(), emptyMap())
        }
    }

    private data class FunctionMetricScope(
        val compileCommandsFile: String,
        val sourceFileCount: Int,
        val includes: List<String>,
        val excludes: List<String>,
    )

    private data class DiagramCell(val key: CellKey, val files: Map<String, File>)

    /**
     * Internal rather than private, so other code in the same module can use it.
     */
    internal data class EmptyAnalysis(
        val analysisType: String,
        val depth: String,
        val mergeMode: String,
        val slug: String,
    )
}
