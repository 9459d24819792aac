package ai.melrora.stig.engine.types

/**
 * The diagrams drawn for one analysis result.
 */
enum class DiagramType {
    DATA_FLOW_DIAGRAM,
    CONTROL_FLOW_DIAGRAM,
    COMBINED_DATA_AND_CONTROL_FLOW_DIAGRAM,
    ICFG_DIAGRAM,
    DATA_RESTRICTED_CONTROL_FLOW_DIAGRAM;

    /** The path segment of this diagram in analysis outputs, e.g. "data_flow_diagram". */
    fun folderName(): String = name.lowercase()
}
