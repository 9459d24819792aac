package ai.melrora.stig.gradle.tasks

import groovy.json.JsonOutput
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault
import java.io.File
import java.nio.file.Path
import java.time.Instant

// This file shows part of the class StigAnalyzeComplexityAndFlowTask. This part writes the
// sink and component threshold report as pretty-printed JSON. It uses these members declared elsewhere:
//   private fun toThresholdValue(value: Double): Int
//   private fun relativizeOrAbsolute(rootDir: Path, path: Path): String
//   metricThresholdOrder: List<String> (companion object)
@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
public abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {
    /**
     * Writes the sink and component threshold report as JSON; does nothing when no report file is
     * configured.
     */
    private fun writeSinkMetricsReport(
        reportFile: File?,
        currentRootPath: Path,
        sourceProcessedRoot: File?,
        enrichedProcessedRoot: File?,
        metricsInputFile: File?,
        sinkEntries: List<Map<String, Any?>>,
        mediumWarningThresholds: Map<String, Double>,
        highErrorThresholds: Map<String, Double>,
        nonManageableTooHighThresholds: Map<String, Double>,
        componentMediumWarningThresholds: Map<String, Double>,
        componentHighErrorThresholds: Map<String, Double>,
        componentNonManageableTooHighThresholds: Map<String, Double>,
    ) {
        val targetFile = reportFile ?: return
        // A bare file name has no parent, so directory creation is skipped for it.
        targetFile.parentFile?.mkdirs()

        // Insertion-ordered maps keep the JSON keys in metricThresholdOrder; metrics absent from
        // that list are left out.
        val sinkRatingThresholds = linkedMapOf<String, Any?>()
        for (metricId in metricThresholdOrder) {
            // Eight keys from three sources: highComplexity and warning repeat medium, error
            // repeats high, and notManageable and tooHigh repeat nonManageable. A metric missing
            // from a map still gets its keys, with null values.
            sinkRatingThresholds[metricId] = linkedMapOf(
                "medium" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "high" to highErrorThresholds[metricId]?.let { toThresholdValue(it) },
                "nonManageable" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "highComplexity" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "notManageable" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "tooHigh" to nonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "warning" to mediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "error" to highErrorThresholds[metricId]?.let { toThresholdValue(it) },
            )
        }

        // Same key layout as the sink thresholds, filled from the component maps.
        val componentRatingThresholds = linkedMapOf<String, Any?>()
        for (metricId in metricThresholdOrder) {
            componentRatingThresholds[metricId] = linkedMapOf(
                "medium" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "high" to componentHighErrorThresholds[metricId]?.let { toThresholdValue(it) },
                "nonManageable" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "highComplexity" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "notManageable" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "tooHigh" to componentNonManageableTooHighThresholds[metricId]?.let { toThresholdValue(it) },
                "warning" to componentMediumWarningThresholds[metricId]?.let { toThresholdValue(it) },
                "error" to componentHighErrorThresholds[metricId]?.let { toThresholdValue(it) },
            )
        }

        // generatedAtUtc is Instant.toString(), an ISO-8601 UTC timestamp, so the output differs
        // on every run. Source paths that are null are written as JSON null.
        val report = linkedMapOf<String, Any?>(
            "schemaVersion" to 2,
            "generatedAtUtc" to Instant.now().toString(),
            "source" to linkedMapOf(
                "processedDir" to sourceProcessedRoot?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
                "enrichedProcessedDir" to enrichedProcessedRoot?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
                "functionMetricsFile" to metricsInputFile?.toPath()?.let { relativizeOrAbsolute(currentRootPath, it) },
            ),
            "thresholds" to linkedMapOf(
                "sink" to sinkRatingThresholds,
                "component" to componentRatingThresholds,
            ),
            "diagrams" to sinkEntries,
        )

        // writeText replaces any earlier report and encodes as UTF-8.
        val payload = JsonOutput.prettyPrint(JsonOutput.toJson(report))
        targetFile.writeText(payload)
    }
}
