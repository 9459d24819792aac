package ai.melrora.stig.gradle.tasks.analysis

/** One aggregate analyzer pass of the run plan: its analyzer kind and the ASIL of its sinks. */
internal data class SourcePartitionPassKey(val analysisKind: String, val sinkASIL: String)

/** A source endpoint as the partition checks compare it: trimmed name, return flag, sorted parameters, canonical ASIL. */
internal data class SourcePartitionEndpointKey(
    val name: String,
    val ret: Boolean,
    val params: List<Int>,
    val asil: String?,
)

/** A source as the endpoint sidecar records it: its symbol and ASIL. */
internal data class SourcePartitionAsilKey(val symbolName: String, val asil: String?)

/** A source function as the analyzer config models it: whether its return and which parameters are sources. */
internal data class SourcePartitionFunctionKey(
    val symbolName: String,
    val hasReturn: Boolean,
    val paramIndices: List<Int>,
)

/**
 * The source partition of one pass as each artifact holds it: the expected sources, the generated cfg's, the
 * serialized run plan's, their ASIL lists, the endpoint sidecar's, the analyzer config's source functions and its
 * declared source symbols.
 */
internal data class SourcePartitionPostconditionInput(
    val pass: SourcePartitionPassKey,
    val expectedSources: Set<SourcePartitionEndpointKey>,
    val generatedSources: List<SourcePartitionEndpointKey>,
    val serializedSources: List<SourcePartitionEndpointKey>,
    val generatedSourceASILs: List<String>,
    val serializedSourceASILs: List<String>,
    val endpointSourceASILs: List<SourcePartitionAsilKey>,
    val serializedAnalyzerSources: List<SourcePartitionFunctionKey>,
    val serializedDeclaredSourceSymbols: List<String>,
)
