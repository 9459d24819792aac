/*
 * Six private builders turn every metric in ComplexityMetrics.all into a map from its key to one
 * threshold. Each pairs sink or component level with medium, high or nonAcceptable as the warning,
 * error and too-high defaults.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.metrics.ComplexityMetrics

/**
 * Default thresholds per complexity metric key, for sink and component level.
 */
private fun defaultSinkWarningThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.sink.medium }

/**
 * associate keeps the last entry when two metrics share a key, so each map holds one threshold per
 * distinct key.
 */
private fun defaultSinkErrorThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.sink.high }

private fun defaultSinkTooHighThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.sink.nonAcceptable }

private fun defaultComponentWarningThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.component.medium }

private fun defaultComponentErrorThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.component.high }

private fun defaultComponentTooHighThresholds(): Map<String, Double> =
    ComplexityMetrics.all.associate { it.key to it.component.nonAcceptable }
