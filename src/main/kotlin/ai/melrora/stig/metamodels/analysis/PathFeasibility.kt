package ai.melrora.stig.metamodels.analysis

/**
 * How the analyzer checks that a reported source-to-sink path is feasible. [wire] is the value of the analyzer's
 * `--path-feasibility-mode` option and of the element configuration.
 */
enum class PathFeasibility(val wire: String) {
    /** Paths are reported without a feasibility check. */
    NO_CHECK("no-check");

    companion object {
        /** The mode whose [wire] value or constant name is [raw], ignoring case and surrounding spaces. */
        fun fromWire(raw: String): PathFeasibility {
            val normalized = raw.trim()
            return entries.firstOrNull { it.wire.equals(normalized, ignoreCase = true) || it.name.equals(normalized, ignoreCase = true) }
                ?: throw IllegalArgumentException(
                    "Unknown pathFeasibility='$raw'. Supported values: ${entries.joinToString { it.wire }}"
                )
        }
    }
}
