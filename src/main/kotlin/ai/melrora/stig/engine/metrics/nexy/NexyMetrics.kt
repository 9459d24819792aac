package ai.melrora.stig.engine.metrics.nexy

import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsCompositeCalibration

/** What a NEXY value measures: one function, the slice of the element behind one sink, or the whole component. */
enum class MetricScope { FUNCTION, SINK, COMPONENT }

/**
 * The evidence a NEXY value can draw on: the analyzer's reachability core (the data- and control-flow metrics of a
 * sink) and its path-feasibility results. Metrics whose evidence is missing stay out of the composite.
 */
data class NexyEvidenceAvailability(val hasReachabilityCore: Boolean = false, val hasPathFeasibility: Boolean = false)

/** One metric of the NEXY model: its [key], report [label], default [weight] and the [scale] at which it counts half. */
data class NexyMetricDescriptor(val key: String, val label: String, val weight: Double, val scale: Double, val analyzerMetric: Boolean = false)

/** The metrics of the NEXY model; the source metrics take P7's default calibration, so both compute the same value. */
object NexyMetricDescriptors {
    private val calibration = AnalyzeFunctionMetricsCompositeCalibration()

    val all: List<NexyMetricDescriptor> = listOf(
        NexyMetricDescriptor("cognitiveComplexity", "Cognitive complexity", calibration.weightCognitiveComplexity, calibration.scaleCognitiveComplexity),
        NexyMetricDescriptor("branches", "Branches", calibration.weightBranches, calibration.scaleBranches),
        NexyMetricDescriptor("statements", "Statements", calibration.weightStatements, calibration.scaleStatements),
        NexyMetricDescriptor("lines", "Lines", calibration.weightLines, calibration.scaleLines),
        NexyMetricDescriptor("parameters", "Parameters", calibration.weightParameters, calibration.scaleParameters),
        NexyMetricDescriptor("variables", "Variables", calibration.weightVariables, calibration.scaleVariables),
        NexyMetricDescriptor("dataFlowBranches", "Data-flow branches", 0.1, calibration.scaleBranches, analyzerMetric = true),
        NexyMetricDescriptor("dataFlowStatements", "Data-flow statements", 0.1, calibration.scaleStatements, analyzerMetric = true),
        NexyMetricDescriptor("controlFlowStatements", "Control-flow statements", 0.1, calibration.scaleStatements, analyzerMetric = true),
        NexyMetricDescriptor("sourcesUsed", "Sources used", 0.1, calibration.scaleParameters, analyzerMetric = true),
    )

    fun find(key: String): NexyMetricDescriptor? = all.firstOrNull { it.key == key }
}

/** Where a raw [value] of a metric lies on its ruler: its share [normalized] = value / (value + scale) and zone. */
data class RawMetricRuler(val key: String, val label: String, val value: Double, val scale: Double, val normalized: Double, val zone: NexyZone)

/** One metric as the model applied it: its ruler and the [weight] it had in the composite. */
data class AppliedNexyMetric(val rawMetricRuler: RawMetricRuler, val weight: Double)

/** The composite of the applied metrics: [nexy] is the weighted mean of their normalized values (0.0..1.0). */
data class NexyComposite(val nexy: Double, val zone: NexyZone)

data class AppliedNexyModel(val scope: MetricScope, val metrics: List<AppliedNexyMetric>, val composite: NexyComposite)
