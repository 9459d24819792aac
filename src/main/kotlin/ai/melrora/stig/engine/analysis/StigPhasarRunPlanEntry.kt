package ai.melrora.stig.engine.analysis

/**
 * One PhASAR run of the older pipeline's run plan (`stigGeneratePhasarRunPlan` writes the list, the run, slice,
 * reduction and symbol tasks read it): the [view], its [entryPoints], the analysis [config] with its [sources] and
 * [sinks], the [outDir] and the [args]. The plan generator never sets [moduleBc], [moduleProfile] or
 * [sliceFunctions], so NON_NULL omits them from the JSON; the slice task fills them.
 */
data class StigPhasarRunPlanEntry(
    val view: String = "",
    val entryPoints: List<String> = emptyList(),
    val config: String? = null,
    val sources: List<StigRunPlanEndpointSummary>? = null,
    val sinks: List<StigRunPlanEndpointSummary>? = null,
    val outDir: String = "",
    val args: List<String> = emptyList(),
    val moduleBc: String? = null,
    val moduleProfile: String? = null,
    val sliceFunctions: List<String>? = null,
)
