package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.metrics.nexy.AppliedNexyMetric
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.engine.metrics.nexy.NexyEvidenceAvailability
import ai.melrora.stig.engine.metrics.nexy.NexyRenderPlans
import ai.melrora.stig.engine.metrics.nexy.NexyReportPayloads
import ai.melrora.stig.gradle.support.ComplexityPresentation
import ai.melrora.stig.gradle.support.OmittedOversizedArtifact
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.copyPublicationArtifact
import ai.melrora.stig.gradle.support.gzipPublicationArtifact
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

// This excerpt is one section of a larger Gradle task class. It holds the helpers that build the
// complexity summary and its JSON payload, the metric gauge cells, the diagram titles and metadata,
// and the copies of generated artifacts into the publication folder.
// Members used here but declared in other sections of the class:
//   abstract val complexitySummaryFile: RegularFileProperty
//   abstract val repoGitRoots: ListProperty<String>
//   abstract val maxArtifactSizeMiB: Property<Int>
//   private fun summaryShortLabel(summaryType: String): String
//   private fun gaugeCell(metricKey: String, value: Double, scope: MetricScope): String
//   private fun measuresImpactCell(nexyPercent: Double): String
//   private fun functionMetricScope(): FunctionMetricScope?
//   private fun diagramChip(text: String, title: String, kind: String): String
//   private fun analysisShortLabel(analysisType: String): String
//   private fun diagramTypeShortLabel(diagramType: String): String
//   private fun formatTitle(format: String): String
//   private fun sinkSectionHeading(k: CellKey): String
//   private fun escapeAttr(text: String): String
//   private fun escapeTable(text: String): String
//   private fun MetricRow.toStigFunctionMetricValues(): StigFunctionMetricValues
//   companion object:
//     private val COMPONENT_COMPLEXITY_METRIC_ORDER: List<String>
//     private val ANALYZER_NEXY_METRIC_KEYS: Set<String>
//     private val METRIC_LABELS: Map<String, String>
//     private val AXIS_TITLES: Map<String, String>
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    private val oversizedArtifacts = LinkedHashMap<String, OmittedOversizedArtifact>()

    private var elementMetricPostconditionValues: Map<String, Double>? = null

    private fun functionMetricScopeText(rowCount: Int): String {
        // Without a function scope, the text falls back to the plain row count.
        val scope = functionMetricScope() ?: return "all $rowCount measured source function(s) from function_metrics.json"
        val repoRoots = repoGitRoots.getOrElse(emptyList())
        val includes = if (scope.includes.isEmpty()) {
            "all C/C++ source paths"
        } else {
            "source paths matching ${scope.includes.joinToString { it.stigBreakablePathCode(repoRoots) }}"
        }
        val excludes = if (scope.excludes.isEmpty()) {
            ""
        } else {
            ", excluding ${scope.excludes.joinToString { it.stigBreakablePathCode(repoRoots) }}"
        }
        // A blank compile-commands path adds nothing to the sentence.
        val compileCommands = scope.compileCommandsFile.takeIf { it.isNotBlank() }
            ?.let { " from ${it.stigBreakablePathCode(repoRoots)}" }
            .orEmpty()
        return "$rowCount measured source function(s) selected from $includes$excludes$compileCommands (${scope.sourceFileCount} translation unit(s))"
    }

    private fun elementComplexityMetricKeys(): List<String> =
        COMPONENT_COMPLEXITY_METRIC_ORDER

    private fun renderComponentComplexitySummary(rows: List<MetricRow>, metricScope: String): String {
        val sb = StringBuilder()
        val elementMetrics = rows.map { it.toStigFunctionMetricValues() }.stigElementMetricValues()
        val sourceMetrics = elementComplexityMetricKeys()
        // "recommendedTests" is kept out of the model input but is added back below.
        // requireNotNull throws if the element metrics lack it.
        val rawSourceMetrics = elementMetrics.filterKeys { it != "recommendedTests" }
        val nexy = NexyReportPayloads.applyDefaultModels(MetricScope.COMPONENT, rawSourceMetrics)
        val metricValues = hashMapOf(
            *rawSourceMetrics.map { it.key to it.value }.toTypedArray(),
            "recommendedTests" to requireNotNull(elementMetrics["recommendedTests"]),
            "nexy" to nexy.composite.nexy * 100.0,
        )
        // This is a side effect that keeps the full map, including the percent score, in the task
        // state.
        elementMetricPostconditionValues = metricValues
        // Two anchors let links to either id land on this section.
        sb.appendLine("""<a id="element-level-complexity"></a>""")
        sb.appendLine("""<a id="complexity-metrics"></a>""")
        sb.appendLine("## Element-level complexity")
        sb.appendLine()
        sb.appendLine(
            "This section reports element-level complexity for the selected element-core source functions. " +
                "It is a subset of the analyzer IR scope above: analyzer-scope dependencies, framework code, " +
                "generated headers, harnesses, stubs, and models are not included in these totals. " +
                "The selected source scope is $metricScope."
        )
        sb.appendLine()
        sb.appendLine("""<div class="stig-tabulator-wrap" data-stig-tabulator-table="element-complexity">""")
        sb.appendLine("""<div class="stig-tabulator-toolbar" aria-label="Element-level complexity table controls"></div>""")
        sb.appendLine("""<div class="stig-tabulator" role="region" aria-label="Element-level complexity"></div>""")
        sb.appendLine("""<script type="application/json" class="stig-tabulator-data">""")
        sb.appendLine(elementComplexityJson(sourceMetrics, metricValues))
        sb.appendLine("</script>")
        sb.appendLine("</div>")
        sb.appendLine()
        val complexityScore = metricValues["nexy"] ?: 0.0
        val summary = ComplexityPresentation.nexySummaryForPercent(complexityScore)
        writeComplexitySummaryJson(complexityScore, summary)
        sb.appendLine("| Indicator | Value | Explanation |")
        sb.appendLine("| --- | --- | --- |")
        sb.appendLine(
            "| ISO PAS 8926 Complexity-related uncertainty | " +
                "${ComplexityPresentation.uncertaintyBadge(summary.uncertaintyClass)} | " +
                escapeTable(summary.uncertaintyExplanation) + " |"
        )
        sb.appendLine(
            "| Overall complexity indication | ${ComplexityPresentation.nexyZoneBadge(summary.zone)} | " +
                escapeTable(summary.overallExplanation) + " |"
        )
        sb.appendLine(
            "| Impact on safety measures | ${ComplexityPresentation.impactBadge(summary.impactOnSafetyMeasures)} | " +
                escapeTable(summary.impactExplanation) + " |"
        )
        sb.appendLine()
        return sb.toString()
    }

    private fun writeComplexitySummaryJson(complexityScore: Double, summary: ComplexityPresentation.NexyComplexitySummary) {
        // With no summary file configured, nothing is written and no log line is emitted.
        val target = complexitySummaryFile.orNull ?: return
        val out = target.asFile
        // Parent directories are created first so writeValue does not fail on a fresh build
        // directory.
        out.parentFile.mkdirs()
        val payload = mapOf(
            "uncertaintyClass" to summary.uncertaintyClass,
            "overallIndication" to summary.zone.displayLabel,
            "impactOnSafetyMeasures" to summary.impactOnSafetyMeasures.value,
            "nexy" to mapOf(
                "value" to complexityScore,
                "medium" to null,
                "high" to null,
                "nonAcceptable" to null,
                "indication" to summary.zone.displayLabel,
            ),
        )
        ObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(out, payload)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "wrote complexity summary to {}", out.absolutePath)
    }

    private fun elementComplexityJson(sourceMetrics: List<String>, metricValues: Map<String, Double>): String {
        val mapper = ObjectMapper()
        val row = linkedMapOf<String, Any?>()
        for (metric in sourceMetrics) {
            // A metric missing from metricValues renders as a 0.0 gauge instead of being dropped.
            row[metric] = gaugeCell(metric, metricValues[metric] ?: 0.0, MetricScope.COMPONENT)
        }
        val complexityScore = metricValues["nexy"]
        row["measures"] = measuresImpactCell(complexityScore ?: 0.0)
        // Escaping "</" as "<\/" keeps the JSON from closing the surrounding script element early.
        // It stays valid JSON because "\/" is a legal escape for "/".
        return mapper.writeValueAsString(listOf(row)).replace("</", "<\\/")
    }

    private fun metricLabel(metricKey: String): String = METRIC_LABELS[metricKey] ?: metricKey

    private fun renderMetricGaugeCell(
        metricKey: String,
        value: Double,
        scope: MetricScope,
        width: Int = 200,
        height: Int = 120,
    ): String {
        val payload = if (metricKey == "nexy") {
            // The value arrives as a percent (see the "nexy" entry above), so it is scaled back to
            // a fraction and clamped: 42.5 becomes 0.425, and 130 becomes 1.0.
            NexyReportPayloads.nexyGaugeMap(NexyRenderPlans.nexyGauge("NEXY", (value / 100.0).coerceIn(0.0, 1.0), ""))
        } else {
            val applied = NexyReportPayloads.applyDefaultModels(
                scope,
                mapOf(metricKey to value),
                evidence = NexyEvidenceAvailability(ANALYZER_NEXY_METRIC_KEYS.contains(metricKey), false),
            )
            // Returns an empty cell when the models yield no metric or more than one.
            val metric: AppliedNexyMetric = applied.metrics.singleOrNull() ?: return ""
            NexyReportPayloads.rawMetricRulerMap(metric.rawMetricRuler)
        }
        // Same "</" escaping as the table data, since this JSON ends up inside HTML markup.
        val cytoscape = ObjectMapper().writeValueAsString(payload).replace("</", "<\\/")
        val renderedValue = formatGaugeValue(value)
        val label = "$renderedValue ${metricLabel(metricKey)}"
        return """<div data-stig-gauge='$cytoscape' data-stig-filter="${escapeAttr(renderedValue)}" aria-label="${escapeAttr(label)}" title="${escapeAttr(label)}" style="width:${width}px;height:${height}px"></div>"""
    }

    /**
     * Values within 1e-9 of a whole number print as integers, so 3.0000000001 gives "3". Other
     * values get two decimals with trailing zeros and any bare point removed: 2.50 gives "2.5" and
     * 2.999 gives "3". Locale.ROOT keeps the decimal separator a dot.
     */
    private fun formatGaugeValue(value: Double): String =
        if (kotlin.math.abs(value - kotlin.math.round(value)) < 1e-9) {
            kotlin.math.round(value).toLong().toString()
        } else {
            String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
        }

    private fun copyToPublication(source: File, dest: File): File? {
        // A non-null result means the artifact exceeded the size limit and was not published.
        // Returning null tells callers not to link it.
        val omitted = copyPublicationArtifact(source, dest, dest.name, maxArtifactSizeMiB.orNull)
        if (omitted != null) {
            // Keyed by path, so a repeated omission keeps the first record. LinkedHashMap keeps
            // the report order equal to the order of omission.
            oversizedArtifacts.putIfAbsent(omitted.path, omitted)
            return null
        }
        return dest
    }

    private fun gzipCytoscapeToPublication(source: File, dest: File): File? {
        val omitted = gzipPublicationArtifact(source, dest, dest.name, maxArtifactSizeMiB.orNull)
        val publishedBytes = omitted?.sizeBytes ?: dest.length()
        // An empty source logs 0% instead of dividing by zero. When the artifact is omitted, the
        // size comes from the omission record, not from dest. For example, 1000 source bytes
        // published as 250 logs "25.00".
        val pct = if (source.length() == 0L) 0.0 else publishedBytes.toDouble() * 100.0 / source.length().toDouble()
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "Cytoscape publication gzip {} -> {} bytes ({}%) {}",
            source.length(),
            publishedBytes,
            String.format(Locale.ROOT, "%.2f", pct),
            dest.name,
        )
        if (omitted != null) {
            oversizedArtifacts.putIfAbsent(omitted.path, omitted)
            return null
        }
        return dest
    }

    /**
     * An AXIS_TITLES entry takes precedence. Otherwise underscores become spaces and the first
     * character is upper-cased, so "data_flow" gives "Data flow".
     */
    private fun pretty(segment: String): String =
        AXIS_TITLES[segment] ?: segment.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

    private fun diagramTypeLabel(diagramType: String): String =
        pretty(diagramType)

    private fun diagramTitle(k: CellKey, includeSummary: Boolean = false): String {
        val parts = mutableListOf(pretty(k.analysisType), diagramTypeLabel(k.diagramType))
        // The summary type is included only on request. The sink heading is always last in the
        // title.
        if (includeSummary) parts += pretty(k.summaryType)
        parts += sinkSectionHeading(k)
        return parts.joinToString(" — ")
    }

    private fun diagramMetaHtml(k: CellKey, format: String): String {
        val chips = listOf(
            diagramChip(analysisShortLabel(k.analysisType), pretty(k.analysisType), "analysis"),
            diagramChip(diagramTypeShortLabel(k.diagramType), diagramTypeLabel(k.diagramType), "flow"),
            diagramChip(summaryShortLabel(k.summaryType), pretty(k.summaryType), "summary"),
            diagramChip(format, formatTitle(format), "format"),
        )
        // Chips are concatenated with no separator inside a single wrapper div.
        return chips.joinToString("", prefix = """<div class="stig-diagram-meta" aria-label="Diagram metadata">""", postfix = "</div>")
    }
}
