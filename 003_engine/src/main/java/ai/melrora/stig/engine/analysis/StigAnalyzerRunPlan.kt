package ai.melrora.stig.engine.analysis

/** Which sinks one analyzer run of the run plan checks: every configured sink of its pass. */
enum class StigAnalyzerSinkSelection { ALL_SINKS }

/**
 * A source or sink of a run-plan entry (`stig_analyzer_runs.json`): the LLVM function [name], whether its return
 * value ([ret]) or the parameters at [params] carry the data, and the [asil] of the data.
 */
data class StigRunPlanEndpointSummary(
    val name: String,
    val ret: Boolean,
    val params: List<Int>? = null,
    val asil: String? = null,
)

/** `{"symbols": [...]}`: a set of LLVM symbols a stage writes for the next one. */
data class StigSymbolSetFile(val symbols: List<String> = emptyList())
