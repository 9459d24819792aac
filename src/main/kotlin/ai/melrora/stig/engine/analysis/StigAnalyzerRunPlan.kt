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

/**
 * One analyzer run of the run plan (`stig_analyzer_runs.json`, written by P5): its [view], the [entryPoints], the
 * taint [config], the [sources] and [sinks], the output [outDir] and command line [args], the [analysisKind] and the
 * ASILs. P6's slicing adds the module the run reads ([moduleBc], [moduleId], the sliced [functions]); a captured run
 * also names its module profile and slice, and a replay the module and configuration it remaps to.
 */
data class StigAnalyzerRunPlanEntry(
    val view: String,
    val entryPoints: List<String> = emptyList(),
    val config: String,
    val sources: List<StigRunPlanEndpointSummary> = emptyList(),
    val sinks: List<StigRunPlanEndpointSummary> = emptyList(),
    val outDir: String,
    val args: List<String> = emptyList(),
    val analysisKind: String? = null,
    val sinkASIL: String? = null,
    val sourceASILs: List<String>? = null,
    val sinkSelection: StigAnalyzerSinkSelection? = null,
    val moduleBc: String? = null,
    val moduleId: String? = null,
    val functions: List<String>? = null,
    val moduleProfile: String? = null,
    val sliceFunctions: List<String>? = null,
    val modulePath: String? = null,
    val iniPath: String? = null,
)

/** The LLVM symbols of a run-plan list as the analyzer takes them: trimmed, without IR `@` prefix, blanks dropped, each once. */
fun normalizeRunPlanSymbols(symbols: List<String>): List<String> =
    symbols.map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }.distinct()
