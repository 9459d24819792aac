package ai.melrora.stig.engine.metrics.nexy

/**
 * Zone of a NEXY value (Normalized Engineering compleXY, a fraction in `0.0..1.0`), from the low outliers to the
 * high ones. [jsonKey] names the zone in JSON and CSS classes, [displayLabel] in reports.
 */
enum class NexyZone(val jsonKey: String, val displayLabel: String, private val upperBound: Double) {
    OUTLIER_LOW("outlier-low", "Outlier low", 0.05),
    VERY_LOW("very-low", "Very low", 0.2),
    LOW("low", "Low", 0.4),
    MEDIUM("medium", "Medium", 0.6),
    HIGH("high", "High", 0.8),
    VERY_HIGH("very-high", "Very high", 0.95),
    OUTLIER_HIGH("outlier-high", "Outlier high", Double.POSITIVE_INFINITY);

    companion object {
        /** The first zone whose upper bound (exclusive) lies above [fraction]: 0.5 gives MEDIUM, 1.0 OUTLIER_HIGH. */
        fun classify(fraction: Double): NexyZone {
            require(fraction in 0.0..1.0) { "NEXY must be in 0.0..1.0: $fraction" }
            return entries.first { fraction < it.upperBound }
        }
    }
}
