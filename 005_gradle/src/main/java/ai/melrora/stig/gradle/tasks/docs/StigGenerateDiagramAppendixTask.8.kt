package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.docs.StigAsilBadge
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Each cache is filled on first successful use and kept for the task instance; null means not
     * computed yet.
     */
    private var functionMetricsRootCache: JsonNode? = null
    private var functionMetricRowsCache: List<MetricRow>? = null
    private var functionMetricsCache: Map<String, MetricRow>? = null
    private var functionMetricAnalyzerSourceSelectionCache: StigAnalyzerSourceSelection? = null
    private var functionMetricSourceHintsCache: Map<String, MetricRow>? = null

    private fun endpointCell(
        label: String, asil: ASIL?, propagatedAsil: ASIL? = null, href: String? = null,
    ): String = sinkNameCell(label, href) + (asil?.let { " ${StigAsilBadge.toHtml(it, propagatedAsil)}" } ?: "")

    private fun diagramIsEmpty(cyFile: File?, svgFile: File?): Boolean {
        if (cyFile != null && cyFile.isFile) {
            val nodes =
                runCatching { ObjectMapper().readTree(cyFile.readText()).path("elements").path("nodes") }
                    .getOrNull()
            // Unreadable JSON, a missing "nodes" path, a non-array or an empty array all count as
            // empty.
            return nodes == null || !nodes.isArray || nodes.isEmpty
        }
        if (svgFile != null && svgFile.isFile) {
            // Without a Cytoscape export, an SVG without any rect shape counts as empty.
            return !svgFile.readText().contains("<rect")
        }
        // With neither file present, the diagram counts as empty.
        return true
    }

    private fun functionMetricsRoot(): JsonNode? {
        functionMetricsRootCache?.let { return it }
        // A missing or unparseable file returns null without caching, so every later call reads
        // the file again.
        val file = functionMetricsFile.getOrNull()?.asFile?.takeIf { it.isFile } ?: return null
        return runCatching { ObjectMapper().readTree(file.readText()) }
            .getOrNull()
            ?.also { functionMetricsRootCache = it }
    }

    private fun functionMetricRows(): List<MetricRow> {
        functionMetricRowsCache?.let { return it }
        return functionMetricsRoot()?.path("functions")?.takeIf { it.isArray }?.mapNotNull { metricRowFromJson(it) }
                .orEmpty().also { functionMetricRowsCache = it }
    }

    private fun metricRowFromJson(fn: JsonNode): MetricRow? {
        // Entries without a non-blank function name are skipped instead of failing the build.
        val name = fn.path("function").asText("").trim().takeIf { it.isNotBlank() } ?: return null
        val m = fn.path("metrics")
        val raw = m.path("raw")
        val nexy = m.path("nexy")
        val file = fn.path("file").asText("").trim()
        // A missing, zero or negative line becomes null.
        val fileLine = fn.path("fileLine").asInt(0).takeIf { it > 0 }
        val fileUrl = fn.path("fileUrl").asText("").trim()
        val nexyMetrics = nexy.path("metrics")
        return MetricRow(
            name = name,
            cognitiveComplexity = raw.requiredMetricInt("cognitiveComplexity", name),
            lines = raw.requiredMetricInt("lines", name),
            statements = raw.requiredMetricInt("statements", name),
            branches = raw.requiredMetricInt("branches", name),
            parameters = raw.requiredMetricInt("parameters", name),
            variables = raw.requiredMetricInt("variables", name),
            nexyDisplayValue = nexy.requiredMetricDouble("displayValue", name),
            nexyScorePercent = nexy.requiredMetricDouble("value", name) * 100.0,
            nexyWeights = FUNCTION_NEXY_METRIC_KEYS.associateWith { nexyMetrics.path(it).requiredMetricDouble("weight", name) },
            recommendedTests = m.requiredMetricInt("recommendedTests", name),
            file = file,
            fileUrl = fileUrl,
            fileLine = fileLine,
        )
    }

    private fun JsonNode.requiredMetricInt(field: String, functionName: String): Int {
        val value = path(field)
        if (!value.isNumber) {
            // Any missing or non-numeric metric fails the whole task, not just this row; asInt
            // truncates fractions.
            throw GradleException("Malformed function_metrics.json: function '$functionName' is missing numeric metric '$field'.")
        }
        return value.asInt()
    }

    private fun JsonNode.requiredMetricDouble(field: String, functionName: String): Double {
        val value = path(field)
        if (!value.isNumber) {
            throw GradleException("Malformed function_metrics.json: function '$functionName' is missing numeric metric '$field'.")
        }
        return value.asDouble()
    }

    private fun functionMetricsByName(): Map<String, MetricRow> {
        functionMetricsCache?.let { return it }
        // When names repeat, associateBy keeps the last row.
        return functionMetricRows().associateBy { it.name }.also { functionMetricsCache = it }
    }

    private fun functionMetricAnalyzerSourceSelection(): StigAnalyzerSourceSelection {
        functionMetricAnalyzerSourceSelectionCache?.let { return it }
        val root = functionMetricsRoot()
            ?: throw GradleException("Missing function_metrics.json; per-sink analyzer metrics require sourceSelection metadata.")
        val sourceSelection = root.path("sourceSelection")
        return StigAnalyzerSourceSelection.from(
            includeGlobs = sourceSelection.requiredStringArray("includeGlobs", "function_metrics.json sourceSelection"),
            excludeGlobs = sourceSelection.requiredStringArray("excludeGlobs", "function_metrics.json sourceSelection"),
            excludedSourceFiles = root.requiredStringArray("excludedSourceFiles", "function_metrics.json"),
            elementDir = root.path("elementDir").takeIf { it.isTextual }?.asText()
                ?: throw GradleException("Malformed function_metrics.json: missing string field 'elementDir'."),
        ).also { functionMetricAnalyzerSourceSelectionCache = it }
    }

    private fun JsonNode.requiredStringArray(field: String, context: String): List<String> {
        val value = path(field)
        if (!value.isArray) {
            throw GradleException("Malformed $context: missing array field '$field'.")
        }
        // An empty array is accepted; a single non-string item fails and its index is reported.
        return value.mapIndexed { index, item ->
            if (!item.isTextual) {
                throw GradleException("Malformed $context: field '$field' item $index is not a string.")
            }
            item.asText()
        }
    }

    private fun functionMetricSourceHintsByName(): Map<String, MetricRow> {
        functionMetricSourceHintsCache?.let { return it }
        // A name only gets a hint when all its rows point at the same file; with several rows
        // the line anchor is stripped from the URL and no line is kept.
        return functionMetricRows()
            .filter { it.file.isNotBlank() }
            .groupBy { it.name }
            .mapNotNull { (name, rows) ->
                val files = rows.map { normalizeLocalPath(it.file) }.distinct()
                // Names whose rows resolve to more than one normalized file get no hint at all.
                if (files.size != 1) return@mapNotNull null
                name to rows.first().copy(
                    fileUrl = if (rows.size == 1) rows.first().fileUrl else rows.first().fileUrl.substringBefore("#L").takeIf { it != rows.first().fileUrl }.orEmpty(),
                    fileLine = rows.singleOrNull()?.fileLine,
                )
            }
            .toMap()
            .also { functionMetricSourceHintsCache = it }
    }

    companion object {
        private val FUNCTION_NEXY_METRIC_KEYS: List<String> = emptyList()
    }
}
