package ai.melrora.stig.gradle.support

/**
 * Complexity band of an overall indication, uncertainty class or NEXY zone, with the label, CSS
 * class and icon that badges and gauges show for it. A higher [order] is worse; [UNKNOWN] ranks
 * below every known band.
 */
enum class ComplexityBand(
    val order: Int,
    val displayLabel: String,
    /** Modifier of the `stig-complexity-badge--` class, matching the `--stig-complexity-*` colours. */
    val cssClass: String,
    val icon: StigIcon,
) {
    TOO_LOW(0, "Too low", "too-low", StigIcon.INFO),
    LOW(1, "Low", "low", StigIcon.COMPLEXITY_LOW),
    MEDIUM(2, "Medium", "medium", StigIcon.COMPLEXITY_MEDIUM),
    HIGH(3, "High acceptable", "high", StigIcon.COMPLEXITY_HIGH_ACCEPTABLE),
    TOO_HIGH(4, "High non-acceptable", "too-high", StigIcon.COMPLEXITY_HIGH_NON_ACCEPTABLE),
    UNKNOWN(-1, "n/a", "unknown", StigIcon.COMPLEXITY_UNKNOWN),
}
