package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.analysis.AnalysisKind
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer

/**
 * One `analysis-<kind>-<ASIL>.json` of the native analyzer (P6): the settings the run used, one row per physical
 * sink (a call site of a configured sink) and the interprocedural control-flow graph its instruction ids refer to.
 * [AnalysisResultJson] reads and validates it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AnalysisResult(
    val schemaVersion: Int,
    val codeAnalysisConfiguration: CodeAnalysisConfiguration,
    val repos: List<AnalysisRepo> = emptyList(),
    val sinks: List<Sink> = emptyList(),
    val controlFlowGraph: ControlFlowGraph = ControlFlowGraph(),
)

/**
 * The run's settings as the analyzer echoes them: its provenance, the configured endpoints and entry points, the
 * analysis kind, the taint configuration file and the solver options. Serialized again (P6 re-checks it as a JSON
 * tree), the analysis kind keeps its analyzer name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CodeAnalysisConfiguration(
    val stigVersion: String = "",
    val analyzerSourceSha: String = "",
    val phasarVersion: String = "",
    val maxSinksPerSolver: Int? = null,
    val configuredSources: List<String> = emptyList(),
    val configuredSinks: List<String> = emptyList(),
    @get:JsonSerialize(using = AnalysisKindWireSerializer::class)
    @param:JsonDeserialize(using = AnalysisKindWireDeserializer::class)
    val analysisKind: AnalysisKind,
    val configPath: String = "",
    val emitDataFlowGraph: Boolean? = null,
    val solver: String = "",
    val alias: String = "",
    val callGraph: String = "",
    val pathFeasibility: String = "",
    val entryPoints: List<String> = emptyList(),
    val emitLeaks: Boolean = false,
    val emitControlFlowGraph: Boolean = false,
    val emitFeasibility: Boolean = false,
)

/** A source repository named by `--repo <name>=<path>`; control-flow nodes name it as their [ControlFlowNode.sourceRepo]. */
data class AnalysisRepo(val name: String, val path: String)

/**
 * One physical sink: the instruction [id] that calls the sink [calleeSymbol], whether it is a configured endpoint,
 * whether tainted data reached it ([leaked]), the facts that did and the data-flow DAG they came through.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Sink(
    val id: String = "",
    val calleeSymbol: String = "",
    val calleeDemangled: String = "",
    val isConfigured: Boolean = true,
    val leaked: Boolean = false,
    val facts: List<SinkFact> = emptyList(),
    val dataFlowDAG: SinkDataFlowDAG = SinkDataFlowDAG(),
    val evidenceComponentIndices: List<Int> = emptyList(),
)

/** A data-flow fact that holds at a sink, e.g. the tainted value passed to it. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SinkFact(val label: String = "")

/**
 * The evidence of a leaked sink: segments (chains of instruction ids within one function, in flow order), the edges
 * between them towards the sink, the components (one per source that reaches the sink, as the segments on its way)
 * and the fact state at each instruction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SinkDataFlowDAG(
    val segments: List<DataFlowSegment> = emptyList(),
    val edges: List<DataFlowEdge> = emptyList(),
    val components: List<DataFlowComponent> = emptyList(),
    val states: List<DataFlowState> = emptyList(),
) {
    /** The segments as written (schema 6 writes each sink's DAG in full). */
    fun materializedSegments(): List<DataFlowSegment> = segments

    fun materializedEdges(): List<DataFlowEdge> = edges
}

@JsonIgnoreProperties(ignoreUnknown = true)
data class DataFlowSegment(val id: String, val instructionIds: List<String> = emptyList())

@JsonIgnoreProperties(ignoreUnknown = true)
data class DataFlowEdge(val from: String, val to: String)

/** One source that reaches the sink: its instruction and the segments on its way. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DataFlowComponent(val id: String = "", val segmentIds: List<String> = emptyList(), val sourceInstructionId: String = "")

@JsonIgnoreProperties(ignoreUnknown = true)
data class DataFlowState(val instructionId: String)

@JsonIgnoreProperties(ignoreUnknown = true)
data class ControlFlowGraph(val nodes: List<ControlFlowNode> = emptyList(), val edges: List<ControlFlowEdge> = emptyList())

/** A control-flow step between two instructions: within a function ("intra"), into a callee ("call") or back ("return"). */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ControlFlowEdge(val from: String, val to: String, val kind: String = "")

/**
 * One instruction of the interprocedural control-flow graph: its function, source place ([sourceFile] relative to
 * [sourceRepo] when it lies in one, else as compiled), the function it calls, and whether it is a configured source
 * call that introduces tainted data ([leaking]).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ControlFlowNode(
    val id: String,
    val isCompilerGenerated: Boolean = false,
    val sourceFile: String = "",
    val sourceRepo: String = "",
    val line: Int = 0,
    val functionMangled: String = "",
    val functionBaseName: String = "",
    val calleeSymbol: String = "",
    val calleeDemangled: String = "",
    val leaking: Boolean = false,
)

/** The evidence DAG of [sink] as this analysis wrote it. */
fun AnalysisResult.materializedDataFlowDAG(sink: Sink): SinkDataFlowDAG = sink.dataFlowDAG

/** [materializedDataFlowDAG] in call form. */
@JvmName("materializedDataFlowDAGOf")
fun materializedDataFlowDAG(analysis: AnalysisResult, sink: Sink): SinkDataFlowDAG = analysis.materializedDataFlowDAG(sink)

/** The analysis restricted to the physical sinks of one logical sink, the sink symbol [sinkSymbol]. */
fun projectToLogicalSink(analysis: AnalysisResult, sinkSymbol: String): AnalysisResult =
    analysis.copy(sinks = analysis.sinks.filter { it.calleeSymbol == sinkSymbol })

/** Whether data flows from a source to a logical sink, with the label the reports show. */
enum class SourceToSinkDataFlowVerdict(val dataFlowPresent: Boolean, val label: String) {
    PRESENT(true, "data flow present"),
    NOT_PRESENT(false, "data flow not present");

    companion object {
        fun of(dataFlowPresent: Boolean): SourceToSinkDataFlowVerdict = if (dataFlowPresent) PRESENT else NOT_PRESENT
    }
}

/** Writes an [AnalysisKind] as its analyzer name. */
internal class AnalysisKindWireSerializer : StdSerializer<AnalysisKind>(AnalysisKind::class.java) {
    override fun serialize(value: AnalysisKind, generator: JsonGenerator, provider: SerializerProvider) =
        generator.writeString(value.wire)
}

/** Reads an [AnalysisKind] from its analyzer name, e.g. "cascading-faults". */
internal class AnalysisKindWireDeserializer : StdDeserializer<AnalysisKind>(AnalysisKind::class.java) {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): AnalysisKind {
        val wire = parser.valueAsString
        return AnalysisKind.entries.firstOrNull { it.wire == wire }
            ?: throw context.weirdStringException(wire, AnalysisKind::class.java, "unknown analysis kind")
    }
}
