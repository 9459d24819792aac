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

    /**
     * The default NEXY model applied to [rawMetrics] in [scope]: each known metric (analyzer metrics only with the
     * reachability core in [evidence]) normalized on its ruler and weighted, a [weights] entry replacing the default.
     */
    fun applyDefaultModels(
        scope: MetricScope,
        rawMetrics: Map<String, Double>,
        weights: Map<String, Double> = emptyMap(),
        evidence: NexyEvidenceAvailability = NexyEvidenceAvailability(),
    ): AppliedNexyModel {
        val metrics = rawMetrics.mapNotNull { (key, value) ->
            val descriptor = NexyMetricDescriptors.find(key) ?: return@mapNotNull null
            if (descriptor.analyzerMetric && !evidence.hasReachabilityCore) return@mapNotNull null
            val normalized = if (descriptor.scale > 0.0 && value > 0.0) value / (value + descriptor.scale) else 0.0
            AppliedNexyMetric(
                RawMetricRuler(key, descriptor.label, value, descriptor.scale, normalized, NexyZone.classify(normalized.coerceIn(0.0, 1.0))),
                weights[key] ?: descriptor.weight,
            )
        }
        val totalWeight = metrics.sumOf { it.weight }
        val nexy = if (totalWeight > 0.0) metrics.sumOf { it.weight * it.rawMetricRuler.normalized } / totalWeight else 0.0
        return AppliedNexyModel(scope, metrics, NexyComposite(nexy, NexyZone.classify(nexy.coerceIn(0.0, 1.0))))
    }

    fun rawMetricRulerMap(ruler: RawMetricRuler): Map<String, Any> = linkedMapOf(
        "label" to ruler.label,
        "metric" to ruler.key,
        "raw" to ruler.value,
        "scale" to ruler.scale,
        "value" to ruler.normalized,
        "zone" to ruler.zone.jsonKey,
        "zoneLabel" to ruler.zone.displayLabel,
    )
}
