package ai.melrora.stig.engine.types

/**
 * The level of detail of a diagram: summarized, one node per data-flow segment, or one per IR instruction.
 */
enum class SummaryType {
    SUMMARIZED,
    DETAILED_PER_SEGMENT,
    DETAILED_PER_IR_INSTRUCTION;

    /** The path segment of this level in analysis outputs, e.g. "summarized". */
    fun folderName(): String = name.lowercase()
}
