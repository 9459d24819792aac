package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask :
    DefaultTask(),
    StigProblemProducerTask {

    /**
     * Whether any `analysis-*.json` files are present anywhere under [analyzerOutputDir]. The
     * directory tree is searched recursively.
     */
    private fun hasAnalyzerData(): Boolean =
        analyzerDirs()
            .filter { it.isDirectory }
            .any { dir ->
                dir.walkTopDown().any { it.isFile && it.name.startsWith("analysis-") && it.extension == "json" }
            }

    /**
     * This is empty when the property is unset, and `hasAnalyzerData` then reports false.
     */
    private fun analyzerDirs(): List<File> {
        return listOfNotNull(
            analyzerOutputDir.orNull?.asFile,
        )
    }

    /**
     * Renders the markdown appendix: every analysis type is wrapped in `<a id="...">`+`## <heading>`
     * for in-page anchor navigation, every sink section gets a `###` heading followed by its tables,
     * and each cell is rendered inside its section.
     */
    private fun renderMarkdown(
        cells: List<DiagramCell>,
        emptyAnalyses: List<EmptyAnalysis>,
        packageName: String,
        analysisDir: File,
        activityLeaf: String,
        bitcodeRewritesSection: String,
        metricsSection: String,
        sourceBrowserManifest: String,
    ): String {
        val b = StringBuilder()
        // Built from all cells, not just the rendered ones, so table and link lookups can still
        // see cells that are hidden from the appendix.
        val cellsByKey = cells.associateBy { it.key }
        val rendered = cells.filter { shouldRenderCellInAppendix(it.key, cellsByKey) }
        // The sort groups cells by analysis type, then by sink section. The loop below writes a
        // heading only when the type or section changes, so each section's cells must sit next to
        // each other or the same heading would be repeated.
        val sorted = rendered.sortedWith(
            compareBy(
                { it.key.analysisType },
                { sinkSectionKey(it.key) },
                { it.key.mergeMode },
                { it.key.diagramType },
                { it.key.slug },
            ),
        )
        b.appendLine("# Package $packageName")
        b.appendLine()
        // Warn prominently when diagrams exist but the analyzer output is missing.
        if (cells.isNotEmpty() && !hasAnalyzerData()) {
            b.appendLine(
                "> ${icon(StigIcon.FAIL)} **CRITICAL — analysis data missing.** Diagrams were generated but the " +
                    "analyzer output directory is empty, so per-sink flow/path and complexity tables could " +
                    "not be produced. Re-run the full `stigGenerateHtml` (the analyzer step did not populate " +
                    "its output).",
            )
            b.appendLine()
        }
        // The element-complexity quick link points to the metrics section appended below. It is
        // offered only when that section is non-blank.
        b.append(
            renderAnalysisQuickLinks(rendered, hasElementComplexity = metricsSection.isNotBlank()),
        )
        if (bitcodeRewritesSection.isNotBlank()) {
            b.append(bitcodeRewritesSection)
        }
        if (metricsSection.isNotBlank()) {
            b.append(metricsSection)
        }
        // Section-major walk. A section is (analysis type × sink section key); each new
        // section is directly followed by its flow and complexity tables when the
        // analyzer data provides them.
        var lastAnalysisType: String? = null
        var lastSection: String? = null
        for (cell in sorted) {
            val key = cell.key
            if (key.analysisType != lastAnalysisType) {
                b.appendLine("<a id=\"${analysisAnchorId(key.analysisType)}\"></a>")
                b.appendLine("## ${pretty(key.analysisType)}")
                b.appendLine()
                if (key.analysisType.startsWith("data_and_control_flow")) {
                    appendDataAndControlFlowIntro(b)
                } else if (key.analysisType.startsWith("cascading")) {
                    appendCascadingFailureIntro(b)
                }
                lastAnalysisType = key.analysisType
                // Resetting here means a sink section key that appears again under a new analysis
                // type still gets its own `###` heading.
                lastSection = null
            }
            val sectionKey = sinkSectionKey(key)
            if (sectionKey != lastSection) {
                b.appendLine("<a id=\"${sinkSectionAnchorId(key)}\"></a>")
                b.appendLine("### ${sinkSectionHeading(key)}")
                b.appendLine()
                appendSectionTables(b, key, cellsByKey)
                lastSection = sectionKey
            }
            b.renderCell(cell, analysisDir, activityLeaf, cellsByKey, sourceBrowserManifest)
        }
        if (emptyAnalyses.isNotEmpty()) {
            b.append(renderEmptyAnalysesSection(emptyAnalyses))
        }
        return b.toString()
    }

    private fun renderAnalysisQuickLinks(rendered: List<DiagramCell>, hasElementComplexity: Boolean): String {
        // Only `all_sinks` cells produce quick links. Each (analysis type, sink section) pair
        // yields one entry, in the same order as the walk.
        val allSinkSections =
            rendered
                .map { it.key }
                .filter { it.mergeMode == "all_sinks" }
                .distinctBy { stigAnalysisQuickLinkSectionIdentity(it.analysisType, sinkSectionKey(it)) }
                .sortedWith(compareBy({ it.analysisType }, { sinkSectionKey(it) }))
        val dataAndControlFlowSections = allSinkSections.filter { it.analysisType.startsWith("data_and_control_flow") }
        val cascadingSections = allSinkSections.filter { it.analysisType.startsWith("cascading") }
        val items = mutableListOf<StigQuickLink>()
        if (hasElementComplexity) {
            items +=
                StigQuickLink(
                    id = "element-level-complexity",
                    href = "#element-level-complexity",
                    question = "How complex is the component, and are dedicated safety measures needed?",
                    help = "Assess the component as a whole: is its complexity low enough that normal ASIL testing is sufficient, or are dedicated safety measures needed?",
                    scope = "Scope: whole component",
                )
        }
        // Separate passes put every complexity link ahead of every unreachable-port link, whatever
        // order the sections come in.
        dataAndControlFlowSections.forEach { key ->
            val anchorId = perSinkComplexityAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    question = "How complex are the output ports, and which need dedicated safety measures?",
                    help = "Compare complexity per safety-related output port to identify where normal ASIL testing is sufficient and where dedicated safety measures are needed.",
                    scope = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        dataAndControlFlowSections.forEach { key ->
            val anchorId = sinkSectionAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    question = "Which safety-related output ports are unreachable?",
                    help = "Identify safety-related output ports for which the analysis found no expected data flow from configured input ports.",
                    scope = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        cascadingSections.forEach { key ->
            val anchorId = sinkSectionAnchorId(key)
            items +=
                StigQuickLink(
                    id = anchorId,
                    href = "#$anchorId",
                    question = "Which safety-related output ports can lower-ASIL failures reach?",
                    help = "Identify safety-related output ports that can receive data flow from lower-ASIL or QM input ports, indicating a possible cascading failure.",
                    scope = stigAnalysisQuickLinkOutputScope(asilFromSlug(key.slug)),
                )
        }
        // With no quick links at all, the whole block is left out rather than rendering an empty
        // list.
        if (items.isEmpty()) return ""
        return stigRenderQuickLinks(
            title = "Analysis quick links",
            dataTocId = "analysis-quick-links",
            imagesPrefix = imagesPrefix.get(),
            items = items,
            closeDetails = true,
        )
    }

    private fun appendSectionTables(
        builder: StringBuilder,
        sectionKey: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
    ) {
        val sinkLinksByLabel = sinkSectionLinksByLabel(sectionKey.analysisType, cellsByKey)
        val flowAnalysisKey = analysisTableKeyForSection(sectionKey, "data_flow_diagram", cellsByKey)
        val flowAnalysis = flowAnalysisKey?.let { loadAnalysisData(it.slug) }
        if (flowAnalysisKey != null && flowAnalysis != null) {
            // Sinks that are not configured never appear in either table.
            val sinks = flowAnalysis.analysis.sinks.filter { it.isConfigured }
            builder.append(renderSinkStatusTable(flowAnalysisKey.analysisType, flowAnalysis, sinks, sinkLinksByLabel))
        }
        // Other analysis types get only the status table. Per-sink complexity applies to
        // data-and-control-flow only.
        if (!sectionKey.analysisType.startsWith("data_and_control_flow")) {
            return
        }

        val metricsAnalysisKey = analysisTableKeyForSection(sectionKey, "control_flow_diagram", cellsByKey) ?: flowAnalysisKey
        // This falls back to the flow analysis when there is no control-flow key or its data fails
        // to load. If neither is available, no complexity table is written.
        val metricsAnalysis = metricsAnalysisKey?.let { loadAnalysisData(it.slug) } ?: flowAnalysis ?: return
        val sinks = metricsAnalysis.analysis.sinks.filter { it.isConfigured }
        if (sinks.isEmpty()) return
        // The slug falls back to the flow key, and to an empty string when neither key exists.
        builder.append(
            stigPerSinkComplexityTableBlock(
                anchorId = perSinkComplexityAnchorId(sectionKey),
                tableHtml = renderSinkGaugeTable(metricsAnalysisKey?.slug ?: flowAnalysisKey?.slug.orEmpty(), sinks, sinkLinksByLabel),
            ),
        )
    }

    /**
     * This picks the diagram of the given type in the same section, preferring variant `intra` and
     * then other variants in alphabetical order. The first one that passes
     * `shouldRenderAnalysisTable` wins, and it returns null when none does.
     */
    private fun analysisTableKeyForSection(
        sectionKey: CellKey,
        diagramType: String,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): CellKey? =
        cellsByKey.keys
            .asSequence()
            .filter {
                it.analysisType == sectionKey.analysisType &&
                    sinkSectionKey(it) == sinkSectionKey(sectionKey) &&
                    it.diagramType == diagramType
            }.sortedWith(compareBy({ if (it.variant == "intra") 0 else 1 }, { it.variant }))
            .firstOrNull { shouldRenderAnalysisTable(it, cellsByKey) }

    private fun sinkSectionLinksByLabel(
        analysisType: String,
        cellsByKey: Map<CellKey, DiagramCell>,
    ): Map<String, String> =
        cellsByKey.keys
            .asSequence()
            .filter { key ->
                key.analysisType == analysisType &&
                    key.mergeMode == "all_sinks" &&
                    (
                        key.diagramType == "inter_core_dependency" ||
                            key.diagramType == "flow_map" ||
                            key.diagramType == "intercore_flow_map"
                    )
            }.filter { key -> shouldRenderCellInAppendix(key, cellsByKey) }
            .mapNotNull { key ->
                val sink = SummarySinkLink.parse(sinkSectionKey(key)) ?: return@mapNotNull null
                // Every href comes from the one filtered analysis type. The NUL separator keeps
                // the (label, href) pairs from running together. If a label appears twice, `toMap`
                // keeps the later entry.
                sink.label to analysisAnchorId(key.analysisType)
            }.distinctBy { (label, href) -> "$label\u0000$href" }
            .toMap()
}
