package ai.melrora.stig.engine.types

/**
 * The kinds of source analysis whose results the diagrams show. The first two are analyzer passes, named by their
 * analyzer kind ("data-and-control-flow", "cascading-faults"); the control-flow analysis is none.
 */
enum class AnalysisType(private val analyzerKind: String?) {
    DATA_AND_CONTROL_FLOW_ANALYSIS("data-and-control-flow"),
    CASCADING_FAILURE_ANALYSIS("cascading-faults"),
    CONTROL_FLOW_ANALYSIS(null);

    /** The path segment of this type in analysis outputs, e.g. "cascading_failure_analysis". */
    fun folderName(): String = name.lowercase()

    /** The analyzer kind of this type; null for the control-flow analysis. */
    fun toAnalyzerAnalysisKind(): String? = analyzerKind

    companion object {
        /** The type of an analyzer kind such as "data-and-control-flow"; null for other kinds. */
        fun fromAnalyzerAnalysisKind(kind: String): AnalysisType? =
            entries.firstOrNull { it.analyzerKind != null && it.analyzerKind == kind }
    }
}
