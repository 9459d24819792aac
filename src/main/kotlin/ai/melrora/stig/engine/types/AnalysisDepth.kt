package ai.melrora.stig.engine.types

import ai.melrora.stig.engine.StigInputException

/**
 * Which harness markers a source analysis selects: the GROUP harnesses, the LEAF ones, or BOTH. ANY stands only in
 * diagram paths, for analyses whose depth is not part of the path, and is no selection depth.
 */
enum class AnalysisDepth {
    GROUP,
    LEAF,
    BOTH,
    ANY;

    /** The path segment of this depth in analysis outputs: "group", "leaf", "both" or "any". */
    fun folderName(): String = name.lowercase()

    companion object {
        /** GROUP, LEAF or BOTH, ignoring case and surrounding blanks; ANY and unknown names throw. */
        fun parse(raw: String): AnalysisDepth =
            entries.firstOrNull { it != ANY && it.name == raw.trim().uppercase() }
                ?: throw StigInputException("Unknown analysisDepth='$raw'. Supported values: GROUP, LEAF, BOTH")
    }
}
