package ai.melrora.stig.metamodels.analysis

/**
 * The two source-to-sink analyses: expected propagation, where sources are at least as high as the sink's ASIL,
 * and cascading faults, where lower-ASIL sources reach a higher-ASIL sink. [wire] is the analyzer's name for it.
 */
enum class AnalysisKind(val wire: String) {
    DATA_AND_CONTROL_FLOW("data-and-control-flow"),
    CASCADING_FAULTS("cascading-faults"),
}
