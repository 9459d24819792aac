package ai.melrora.stig.problems

/**
 * Severity of a STIG problem, most severe first. Reports list severities in declaration order, and
 * a lower ordinal ranks higher: the most severe record of a group represents it.
 */
public enum class ProblemSeverity(
    /** SARIF `level` of a failing result with this severity. */
    public val sarifLevel: String,
) {
    CRITICAL("error"),
    HIGH("error"),
    MODERATE("warning"),
    LOW("note"),
    INFO("note"),
    ;

    /** True when this severity is [threshold] or more severe; HIGH is at least MODERATE. */
    public fun isAtLeast(threshold: ProblemSeverity): Boolean = ordinal <= threshold.ordinal

    public companion object {
        /** The severity named [raw], ignoring case and surrounding blanks; null for any other text. */
        public fun parse(raw: String): ProblemSeverity? =
            entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
    }
}
