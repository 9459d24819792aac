package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore this task's outputs from the build cache instead of running it, so every
 * value that affects the diagrams must be a declared input.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {

    companion object

    private data class EmptyRenderableCell(
        val path: String,
        val noAnalyzerSegmentDag: Boolean,
        val hasReachedConfiguredSink: Boolean,
    )

    private data class DataFlowEndpointScope(
        val configuredSourceIds: Set<String>,
        val configuredSinkIds: Set<String>,
        val configuredSinkSymbols: Set<String>,
        val leakedConfiguredSinkIds: Set<String>,
        val configuredSourceSegmentIds: Set<String>,
        val configuredSinkSegmentIds: Set<String>,
        val leakedConfiguredSinkSegmentIds: Set<String>,
        val validateAnalyzerSegmentIds: Boolean,
    )

    /**
     * ABSENT also has empty collections, so test isPresent to tell missing metadata from metadata
     * that lists no sinks.
     */
    private data class EndpointMetadata(
        val isPresent: Boolean,
        val sinks: List<EndpointMetadataEntry>,
        val asilBySymbol: Map<String, ASIL>,
    ) {
        companion object {
            // Placeholder used when no endpoint metadata is available.
            val ABSENT = EndpointMetadata(
                isPresent = false,
                sinks = emptyList(),
                asilBySymbol = emptyMap(),
            )
        }
    }

}
