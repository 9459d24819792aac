package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {
    private var functionMetricScopeCache: FunctionMetricScope? = null

    private fun sourcePathDisplay(path: String): String {
        val normalized = normalizeLocalPath(path)
        val roots =
            repoGitRoots.getOrElse(emptyList()).map { File(it).absolutePath }.map {
                normalizeLocalPath(it).trimEnd('/')
            }.sortedByDescending { it.length }

        // An execroot path is cut to the part after "_main/". The first root holding that file is
        // shown as the repository; if none does, the bare relative part is returned.
        if (normalized.contains("/execroot/_main/")) {
            val rel = normalized.substringAfter("/execroot/_main/")
            roots.firstOrNull { File(it, rel).exists() }?.let { return repoPathDisplay(File(it).name, rel) }
            return rel
        }

        // The "/" boundary keeps a root like "/a/repo" from matching "/a/repo2/x".
        roots.firstOrNull { normalized == it || normalized.startsWith("$it/") }?.let { workspaceRoot ->
            val repo = File(workspaceRoot).name
            val rel = normalized.removePrefix(workspaceRoot).removePrefix("/")
            return repoPathDisplay(repo, rel)
        }

        // A relative path is shown with the first root where that file exists, otherwise as given.
        if (!File(normalized).isAbsolute) {
            roots.firstOrNull { File(it, normalized).exists() }?.let { return repoPathDisplay(File(it).name, normalized) }
            return normalized
        }

        return normalized
    }

    private fun samePath(left: String, right: String): Boolean {
        if (left.isBlank() || right.isBlank()) return false
        val l = normalizeLocalPath(left).trimEnd('/')
        val r = normalizeLocalPath(right).trimEnd('/')
        // Matching is on whole path segments after a "/", so a relative path matches an absolute
        // one ending with it. Blank paths never match.
        return l == r || l.endsWith("/$r") || r.endsWith("/$l")
    }

    private fun normalizeLocalPath(path: String): String {
        return normalizeReportLocalPath(path)
    }

    private fun shortenMiddle(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        // The result is exactly maxLength characters: for 110, head is 53, tail is 54, and the
        // three dots make 110.
        val head = (maxLength / 2) - 2
        val tail = maxLength - head - 3
        return text.take(head) + "..." + text.takeLast(tail)
    }

    private fun renderMetricsSection(componentAnalysis: AnalysisResult): String {
        // Rows sort by display path, then line (rows without a line first), then name.
        val rows =
            functionMetricRows().sortedWith(
                compareBy<MetricRow> { codeMetricFileKey(it) }.thenBy { it.fileLine }.thenBy { it.name },
            )
        // With no rows, the whole section, summary included, is omitted.
        if (rows.isEmpty()) return ""
        val metricScope = functionMetricScopeText(rows.size)
        return buildString {
            append(renderComponentComplexitySummary(rows, metricScope))
            append("$metricScope (grouped and sorted by scope).").append('\n')
            append('\n')
            val fnUrls = functionSourceUrls(componentAnalysis)
            append("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"code-metrics\">").append('\n')
            append("<div class=\"stig-tabulator-toolbar\" aria-label=\"Code metrics table controls\"></div>").append('\n')
            append("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Per-function code metrics\"></div>").append('\n')
            append("<script type=\"application/json\" class=\"stig-tabulator-data\">").append('\n')
            append(codeMetricsJson(rows, fnUrls)).append('\n')
            append("</script>").append('\n')
            append("</div>").append('\n')
            append('\n')
        }
    }

    private fun codeMetricsJson(rows: List<MetricRow>, fnUrls: Map<String, String>): String {
        val mapper = ObjectMapper()
        // Scores are rounded to two decimals, e.g. 3.14159 becomes 3.14.
        val data =
            rows.map { row ->
                mapOf(
                    "file" to codeMetricFileCell(row),
                    "fileKey" to codeMetricFileKey(row),
                    "function" to codeMetricFunctionCell(row, fnUrls),
                    "cognitive" to functionGaugeCell("cognitiveComplexity", row.cog),
                    "lines" to functionGaugeCell("lines", row.lines),
                    "statements" to functionGaugeCell("statements", row.statements),
                    "branches" to functionGaugeCell("branches", row.branches),
                    "params" to functionGaugeCell("parameters", row.params),
                    "vars" to functionGaugeCell("variables", row.vars),
                    "tests" to functionGaugeCell("recommendedTests", row.tests),
                    "score" to functionGaugeCell("nexy", kotlin.math.round(row.score * 100.0) / 100.0),
                )
            }
        // Any "</" in the JSON becomes "<\/" so a value containing "</script>" cannot end the
        // surrounding script element early; JSON parsers still read "\/" as "/".
        return mapper.writeValueAsString(data).replace("</", "<\\/")
    }

    private fun functionGaugeCell(metricKey: String, value: Double): String =
        gaugeCell(metricKey, value, MetricScope.FUNCTION)

    private fun codeMetricFileCell(row: MetricRow): String {
        if (row.file.isBlank()) return "n/a"
        val line = row.fileLine?.let { ":$it" }.orEmpty()
        return "<code>" + escapeText(shortenMiddle(codeMetricFileKey(row) + line, 110)) + "</code>"
    }

    private fun codeMetricFunctionCell(row: MetricRow, fnUrls: Map<String, String>): String {
        // Long names keep their last 120 characters rather than a middle ellipsis.
        val name = if (row.name.length > 120) row.name.takeLast(120) else row.name
        // A URL on the row takes priority over the lookup by function name.
        val url = row.fileUrl.ifBlank { fnUrls[row.name].orEmpty() }
        val link = if (url.isNotBlank()) "<br>${sourceLink(url)}" else ""
        return "<code>${escapeText(name)}</code>$link"
    }

    private fun codeMetricFileKey(row: MetricRow): String {
        if (row.file.isBlank()) return "n/a"
        return sourcePathDisplay(row.file)
    }

    private fun functionMetricScope(): FunctionMetricScope? {
        // Only a successful parse is cached; a missing or unparsable file is read again on every
        // call.
        if (functionMetricScopeCache != null) return functionMetricScopeCache
        val file = functionMetricsFile.orNull?.asFile?.takeIf { it.isFile } ?: return null
        val root = runCatching { ObjectMapper().readTree(file.readText()) }.getOrNull() ?: return null
        val selection = root.path("sourceSelection")
        val compileCommandsFile = root.path("compileCommandsFile").asText("").trim()
        val sourceFileCount = root.path("sourceFileCount").asInt(0)
        // A missing or non-array field yields an empty list, and blank entries are dropped.
        val includeGlobs =
            selection.path("includeGlobs").takeIf { it.isArray }?.mapNotNull { it.asText("").trim().takeIf { value -> value.isNotBlank() } }
                ?: emptyList()
        val excludeGlobs =
            selection.path("excludeGlobs").takeIf { it.isArray }?.mapNotNull { it.asText("").trim().takeIf { value -> value.isNotBlank() } }
                ?: emptyList()
        return FunctionMetricScope(compileCommandsFile, sourceFileCount, includeGlobs, excludeGlobs).also { functionMetricScopeCache = it }
    }

}
