/*
 * Builds default complexity thresholds at three levels for sinks and components, plus a decimal
 * rounding helper. Sink warning values are the base, error is five times warning, and too-high is
 * five times error. Component thresholds are the matching sink values times ten, then rounded. For
 * example, the branches error 100 becomes 1000, and the variables warning 50 becomes 500. Each
 * call builds fresh maps that keep the listed key order.
 */
@file:JvmName("StigAnalyzeComplexityAndFlowTaskKt")

package ai.melrora.stig.gradle.tasks

import kotlin.math.ceil
import kotlin.math.round

internal fun defaultSinkWarningThresholds(): Map<String, Double> =
    linkedMapOf(
        "cognitiveComplexity" to 20.0,
        "branches" to 20.0,
        "statements" to 200.0,
        "parameters" to 20.0,
        "variables" to 50.0,
        "lines" to 250.0,
        "compositeComplexity" to 20.0,
        "recommendedTests" to 20.0,
    )

internal fun defaultSinkErrorThresholds(): Map<String, Double> = defaultSinkWarningThresholds().multiplyThresholds(5.0)

internal fun defaultSinkTooHighThresholds(): Map<String, Double> = defaultSinkErrorThresholds().multiplyThresholds(5.0)

internal fun defaultComponentWarningThresholds(): Map<String, Double> = defaultSinkWarningThresholds().scaleComponentThresholds()

internal fun defaultComponentErrorThresholds(): Map<String, Double> = defaultSinkErrorThresholds().scaleComponentThresholds()

internal fun defaultComponentTooHighThresholds(): Map<String, Double> = defaultSinkTooHighThresholds().scaleComponentThresholds()

private fun Map<String, Double>.multiplyThresholds(factor: Double): Map<String, Double> = mapValues { (_, value) -> value * factor }

private fun Map<String, Double>.scaleComponentThresholds(): Map<String, Double> =
    mapValues { (_, sinkValue) -> (sinkValue * 10.0).roundComponentThreshold() }

// Non-finite or non-positive values become 0; larger values are rounded up to steps of 50 or 100.
private fun Double.roundComponentThreshold(): Double {
    if (!isFinite() || this <= 0.0) return 0.0
    val rounded = round(this)
    return when {
        // For example, 512 becomes 600 and 123.4 rounds to 123 and then up to 150. Values up to
        // 100 are only rounded to the nearest whole number.
        rounded > 500.0 -> ceil(rounded / 100.0) * 100.0
        rounded > 100.0 -> ceil(rounded / 50.0) * 50.0
        else -> rounded
    }
}

/** Rounds to the given number of decimal places, half to even as [round] does. */
internal fun roundTo(value: Double, decimals: Int): Double {
    // Negative decimals round to tens or hundreds: roundTo(1234.0, -2) scales to 12.34, rounds to
    // 12 and returns 1200.0.
    val factor = Math.pow(10.0, decimals.toDouble())
    return round(value * factor) / factor
}
