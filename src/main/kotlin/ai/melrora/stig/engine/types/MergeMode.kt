package ai.melrora.stig.engine.types

/**
 * Whether a diagram presents all sinks of an analysis together or one sink alone.
 */
enum class MergeMode {
    ALL_SINKS,
    ONE_SINK;

    /** The path segment of this mode in analysis outputs: "all_sinks" or "one_sink". */
    fun folderName(): String = name.lowercase()
}
