package ai.melrora.stig.engine.metrics.nexy

/**
 * How far an element's complexity calls for safety measures. [value] is the label written to JSON and shown on
 * badges; [explanation] says what it asks of the project.
 */
enum class SafetyMeasureImpact(val value: String, val explanation: String) {
    OPTIONAL("Optional", "Complexity is low; additional safety measures are optional."),
    RECOMMENDED("Recommended", "Complexity is moderate; additional safety measures are recommended."),
    REQUIRED("Required", "Complexity is high; additional safety measures are required."),
    MANDATORY("Mandatory", "Complexity is out of control; safety measures are mandatory and the design should be simplified.");

    companion object {
        /** The low zones up to LOW need none, MEDIUM recommends, HIGH requires, the zones above make them mandatory. */
        fun forNexyZone(zone: NexyZone): SafetyMeasureImpact = when (zone) {
            NexyZone.OUTLIER_LOW, NexyZone.VERY_LOW, NexyZone.LOW -> OPTIONAL
            NexyZone.MEDIUM -> RECOMMENDED
            NexyZone.HIGH -> REQUIRED
            NexyZone.VERY_HIGH, NexyZone.OUTLIER_HIGH -> MANDATORY
        }

        /** The impact whose [value] is [value] (ignoring case and surrounding blanks), or null. */
        fun fromValueOrNull(value: String?): SafetyMeasureImpact? =
            value?.trim()?.let { text -> entries.firstOrNull { it.value.equals(text, ignoreCase = true) } }
    }
}
