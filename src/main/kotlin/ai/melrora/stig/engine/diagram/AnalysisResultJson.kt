package ai.melrora.stig.engine.diagram

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

/** Reads the native analyzer's `analysis-<kind>-<ASIL>.json` into an [AnalysisResult]. */
object AnalysisResultJson {
    /** The newest schema this reader knows. */
    const val SCHEMA_VERSION: Int = 6

    private val mapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true)

    /**
     * Parses [file] and checks what the types cannot: a schema this reader knows, distinct control-flow node ids,
     * and data-flow DAGs whose edges and components name their own segments. Throws on the first violation, naming
     * the file.
     */
    fun parseAndValidate(file: File): AnalysisResult {
        val result = mapper.readValue<AnalysisResult>(file)
        fun requireValid(condition: Boolean, message: () -> String) = require(condition) { "${file.absolutePath}: ${message()}" }
        requireValid(result.schemaVersion in 1..SCHEMA_VERSION) {
            "schemaVersion ${result.schemaVersion} is not one this reader knows (1..$SCHEMA_VERSION)"
        }
        val nodeIds = result.controlFlowGraph.nodes.map { it.id }
        requireValid(nodeIds.size == nodeIds.toSet().size) {
            "controlFlowGraph.nodes repeat ids ${nodeIds.groupingBy { it }.eachCount().filterValues { it > 1 }.keys}"
        }
        result.sinks.forEach { sink ->
            val dag = sink.dataFlowDAG
            val segmentIds = dag.segments.map { it.id }
            requireValid(segmentIds.size == segmentIds.toSet().size) { "sink '${sink.id}' repeats data-flow segment ids" }
            val named = dag.edges.flatMap { listOf(it.from, it.to) } + dag.components.flatMap { it.segmentIds }
            val unknown = named.filterNot(segmentIds.toSet()::contains).distinct()
            requireValid(unknown.isEmpty()) { "sink '${sink.id}' data-flow DAG names unknown segments $unknown" }
        }
        return result
    }
}
