package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.ControlFlowNode
import ai.melrora.stig.engine.diagram.Sink
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.gradle.support.ComplexityPresentation
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.analysis.AnalysisKind
import com.fasterxml.jackson.databind.ObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {
    private fun functionSourceUrls(analysis: AnalysisResult?): Map<String, String> {
        if (analysis == null) return emptyMap()
        // Repositories are matched by the directory name of their git root; if two roots share a
        // name, the last one wins.
        val byName = codeBrowserContexts().associateBy { it.gitRoot.fileName.toString() }
        if (byName.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (node in analysis.controlFlowGraph.nodes) {
            // The first node seen for a function base name sets its URL. Nodes with a blank name
            // or file, an unknown repository, or no buildable URL are skipped.
            val fn = node.functionBaseName.takeIf { it.isNotBlank() } ?: continue
            if (fn in out) continue
            val context = byName[node.sourceRepo] ?: continue
            val file = node.sourceFile.takeIf { it.isNotBlank() } ?: continue
            val url =
                CodeBrowserUrl.buildRepositoryUrl(
                    baseUrl = context.baseUrl,
                    commitHash = context.commit,
                    relativePath = file,
                    line = node.line,
                    remotePath = context.remotePath,
                    codeBrowser = context.codeBrowser,
                ) ?: continue
            out[fn] = url
        }
        return out
    }

    private fun sourceLink(url: String): String {
        // URLs with GitLab blob or edit path markers get the GitLab icon; any other URL is treated
        // as GitHub.
        val isGitLab = "/-/blob/" in url || "/-/edit/" in url
        val icon = if (isGitLab) StigIcon.SOURCE_GITLAB_VIEW else StigIcon.SOURCE_GITHUB_VIEW
        val provider = if (isGitLab) "GitLab" else "GitHub"
        // When the icon has no CSS colour, no style attribute is emitted.
        val color = icon.cssColor?.let { " style=\"color:$it\"" } ?: ""
        return "<span class=\"stig-source-actions\" aria-label=\"Source actions\">" +
            "<a class=\"stig-source-action\" href=\"${escapeDokkaRawHtmlAttribute(url)}\" " +
            "target=\"_blank\" rel=\"noopener noreferrer\" title=\"View in $provider\" " +
            "aria-label=\"View in $provider\">" +
                "<svg class=\"stig-icon\" data-stig-icon=\"${icon.semanticName}\" width=\"1em\" height=\"1em\" " +
                "aria-hidden=\"true\"$color>" +
                "<use href=\"${imagesPrefix.get()}/stig-icons.svg#${icon.spriteId}\"/>" +
                "</svg>" +
            "</a>" +
            "</span>"
    }

    private fun gaugeCell(
        metricKey: String,
        value: Double,
        scope: MetricScope,
    ): String = renderMetricGaugeCell(metricKey, value, scope, width = 150, height = 96)

    private fun unavailableSinkMetricCell(evidence: StigSinkMetricEvidence): String =
        "<span class=\"stig-sink-metric-unavailable\" title=\"" +
            escapeDokkaRawHtmlAttribute(evidence.reason) +
            "\">—</span>"

    private fun unavailableSinkMeasuresCell(evidence: StigSinkMetricEvidence): String =
        "<span class=\"stig-sink-metric-unavailable stig-sink-metric-unavailable-measures\" " +
            "title=\"${escapeDokkaRawHtmlAttribute(evidence.reason)}\">" +
            "not assessed" +
            "</span>"

    /**
     * Available evidence adds no badge; the badge appears only when metrics could not be assessed.
     */
    private fun sinkMetricEvidenceBadge(evidence: StigSinkMetricEvidence): String =
        if (evidence.available) {
            ""
        } else {
            "<span class=\"stig-sink-metric-evidence\" title=\"" +
                    escapeDokkaRawHtmlAttribute(evidence.reason) + "\">" +
                    escapeDokkaRawHtmlText(evidence.state.shortLabel) +
                    "</span>"
        }

    private fun measuresImpactCell(nexyPercent: Double): String {
        val summary =
            ComplexityPresentation.nexySummaryForPercent(
                nexyPercent.coerceIn(0.0, 100.0),
            )
        return ComplexityPresentation.impactBadge(summary.impactOnSafetyMeasures)
    }

    private fun renderSinkGaugeTable(
        analysisSlug: String,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String> = emptyMap(),
    ): String {
        // With no sinks, no table markup is emitted at all.
        if (sinks.isEmpty()) return ""

        return buildString {
            appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"sink-complexity\">")
            appendLine(
                "<div class=\"stig-tabulator-toolbar\" aria-label=\"Per-sink complexity table controls\"></div>",
            )
            appendLine(
                "<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Per-sink complexity\"></div>",
            )
            appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
            appendLine(sinkComplexityJson(analysisSlug, sinks, sinkLinksByLabel))
            appendLine("</script>")
            appendLine("</div>")
            appendLine()
        }
    }

    private fun sinkComplexityJson(
        analysisSlug: String,
        sinks: List<Sink>,
        sinkLinksByLabel: Map<String, String>,
    ): String {
        val mapper = ObjectMapper()
        val rows =
            stigLogicalSinkGroups(sinks)
                .sortedBy { sinkFieldLabel(it.first()) }
                .map { physicalSinks ->
                    val sink = physicalSinks.first()
                    val label = sinkFieldLabel(sink)
                    val metricSource = resolveSinkMetricSource(analysisSlug, physicalSinks)
                    val evidence =
                        stigSinkMetricEvidence(
                            analysis = metricSource.analysis,
                            sinks = metricSource.sinks,
                        )
                    linkedMapOf<String, Any>(
                        "sink" to sinkNameCell(label, sinkLinksByLabel[label]) + sinkMetricEvidenceBadge(evidence),
                        "sinkKey" to label,
                        "metricEvidence" to evidence.state.wireValue,
                        "metricEvidenceReason" to evidence.reason,
                    ).apply {
                        if (evidence.available) {
                            val rawValues =
                                sinkMetricValues(
                                    analysis = metricSource.analysis,
                                    sinks = metricSource.sinks,
                                    analysisJsonDir = metricSource.file.parentFile,
                                )
                            // Only metrics present in the values are emitted, in the fixed column
                            // order; a missing "nexy" counts as 0.0 for the measures cell.
                            sinkComplexityMetricKeys(rawValues).forEach { key ->
                                put(key, gaugeCell(key, rawValues[key] ?: 0.0, MetricScope.SINK))
                            }
                            put("measures", measuresImpactCell(rawValues["nexy"] ?: 0.0))
                        } else {
                            // Every metric column still gets a placeholder, so unavailable rows
                            // carry the same keys as measured ones.
                            SINK_COMPLEXITY_METRIC_ORDER.forEach { key ->
                                put(key, unavailableSinkMetricCell(evidence))
                            }
                            put("measures", unavailableSinkMeasuresCell(evidence))
                        }
                    }
                }
        // Turning "</" into "<\/" stops a label containing "</script>" from closing the
        // surrounding script element early; JSON parsers read "\/" back as "/".
        val json = mapper.writeValueAsString(rows)

        // Keep the JSON data block HTML-safe.
        return json.replace("</", "<\\/")
    }

    private fun resolveSinkMetricSource(
        analysisSlug: String,
        sinks: List<Sink>,
    ): LoadedSinkMetricSource {
        require(sinks.isNotEmpty()) { "At least one physical sink is required for per-sink metrics." }
        val symbols = sinks.map { it.calleeSymbol }.distinct()
        // singleOrNull is null for zero or for several distinct symbols, so every physical sink in
        // the group must share one non-blank callee symbol.
        require(symbols.singleOrNull()?.isNotBlank() == true) {
            "Per-sink metrics require one exact logical sink symbol; symbols=$symbols"
        }
        // Per-sink metrics are read from the aggregate analysis named by the slug prefix.
        val aggregateSlug = analysisSlug.substringBefore("--")
        // With no "--" in the slug, the whole slug is used; "abc--x1" loads "abc".
        val loaded =
            loadAnalysisData(aggregateSlug)
                ?: throw GradleException(
                    "Missing aggregate analyzer JSON for logical sink '${symbols.single()}'. " +
                        "Expected analysis slug '$aggregateSlug'.",
                )
        val matchingSinks =
            loaded.analysis.sinks.filter {
                // Only configured sinks with the exact symbol count; unconfigured entries with the
                // same symbol are ignored.
                it.isConfigured() && it.calleeSymbol == symbols.single()
            }
        require(matchingSinks.isNotEmpty()) {
            "Aggregate analyzer JSON '${loaded.file}' does not contain configured sink symbol '${symbols.single()}'."
        }
        validateAggregateMetricSourcePolicy(loaded, symbols.single())
        return LoadedSinkMetricSource(
            file = loaded.file,
            analysis = loaded.analysis,
            sinks = matchingSinks,
        )
    }

    private fun validateAggregateMetricSourcePolicy(
        loaded: LoadedAnalysis,
        sinkSymbol: String,
    ) {
        val endpointAsils = loadEndpointAsils(loaded)
        val sinkAsil =
            endpointAsils.sinkAsilBySymbol[sinkSymbol]
                ?: throw GradleException(
                    "Aggregate endpoint metadata for '${loaded.file}' has no ASIL for sink '$sinkSymbol'.",
                )
        // An empty source map would leave invalidSources empty and pass the policy check with
        // nothing checked, so it is rejected here.
        if (endpointAsils.sourceAsilBySymbol.isEmpty()) {
            throw GradleException(
                "Aggregate endpoint metadata for '${loaded.file}' contains no configured source ASILs.",
            )
        }
        // Sources whose ASIL runs against the direction required by the analysis kind.
        val invalidSources =
            endpointAsils.sourceAsilBySymbol.filterValues { sourceAsil ->
                when (loaded.analysis.codeAnalysisConfiguration.analysisKind) {
                    // Data and control flow requires every source to be at least as high as the
                    // sink ASIL.
                    AnalysisKind.DATA_AND_CONTROL_FLOW -> sourceAsil < sinkAsil
                    // Cascading faults require every source to be strictly below the sink ASIL.
                    // The when is exhaustive, so a new analysis kind will not compile until it
                    // gets a rule.
                    AnalysisKind.CASCADING_FAULTS -> sourceAsil >= sinkAsil
                }
            }
        if (invalidSources.isNotEmpty()) {
            throw GradleException(
                "Aggregate source policy does not match ${loaded.analysis.codeAnalysisConfiguration.analysisKind.wire} " +
                    "for sink '$sinkSymbol' at ASIL ${sinkAsil.name}: invalidSources=$invalidSources",
            )
        }
    }

    private fun sinkComplexityMetricKeys(values: Map<String, Double>): List<String> =
        SINK_COMPLEXITY_METRIC_ORDER.filter { it in values.keys }

    /**
     * "emit<tags::brake::Pedal>(int)" gives "brake.Pedal". If either marker is missing, the tag is
     * blank and the label falls back to calleeSymbol, then to id.
     */
    private fun sinkFieldLabel(sink: Sink): String =
        sink.calleeDemangled
            .substringAfterLast("tags::", "")
            .substringBeforeLast(">(", "")
            .let { tag ->
                if (tag.isNotBlank()) tag.replace("::", ".") else sink.calleeSymbol.ifBlank { sink.id }
            }

    /**
     * Uses the same label rules as sinkFieldLabel, applied to a control flow node.
     */
    private fun sourceFieldLabel(source: ControlFlowNode): String =
        source.calleeDemangled
            .substringAfterLast("tags::", "")
            .substringBeforeLast(">(", "")
            .let { tag ->
                if (tag.isNotBlank()) tag.replace("::", ".") else source.calleeSymbol.ifBlank { source.id }
            }

    private fun sinkNameCell(
        label: String,
        href: String? = null,
    ): String {
        // Non-breaking spaces together with the nowrap span keep a multi-word label on one line.
        val code = "<code>${escapeText(label).replace(" ", "&nbsp;")}</code>"
        val content = href?.takeIf { it.isNotBlank() }?.let { "<a href=\"${escapeAttr(it)}\">$code</a>" } ?: code
        return "<span style=\"white-space: nowrap;\">$content</span>"
    }

    companion object {
        private val SINK_COMPLEXITY_METRIC_ORDER: List<String>
    }
}
