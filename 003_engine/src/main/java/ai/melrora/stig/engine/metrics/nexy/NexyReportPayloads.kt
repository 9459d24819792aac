package ai.melrora.stig.engine.metrics.nexy

/** The JSON payloads the report pages read (`data-stig-gauge`). */
object NexyReportPayloads {
    fun nexyGaugeMap(gauge: NexyGauge): Map<String, Any> = linkedMapOf(
        "label" to gauge.label,
        "value" to gauge.fraction,
        "zone" to gauge.zone.jsonKey,
        "zoneLabel" to gauge.zone.displayLabel,
        "caption" to gauge.caption,
    )
}
