package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.URLEncoder
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /**
     * An empty list still emits the heading and the intro paragraph, just with no groups under it.
     */
    private fun renderEmptyAnalysesSection(emptyAnalyses: List<EmptyAnalysis>): String =
        buildString {
            appendLine("## Empty analyses")
            appendLine()
            appendLine(
                "The analyzer was asked to run on these leaves but produced no nodes, edges, or paths " +
                    "— so no diagrams are emitted. The list is shown here so the analyzer's full coverage " +
                    "stays visible (a missing diagram could otherwise be confused with a missing leaf in " +
                    "the configuration).",
            )
            appendLine()
            // Groups are sorted by analysis type, depth and merge mode, and entries by slug, so
            // the section text is the same on every run whatever the input order.
            emptyAnalyses.groupBy { Triple(it.analysisType, it.depth, it.mergeMode) }.toSortedMap(
                compareBy({ it.first }, { it.second }, { it.third }),
            ).forEach { (axes, items) ->
                val (at, depth, mm) = axes
                appendLine("### ${pretty(at)} — ${pretty(depth)} — ${pretty(mm)}")
                appendLine()
                items.sortedBy { it.slug }.forEach { e ->
                    appendLine("- `${e.slug}`")
                }
                appendLine()
            }
        }

    private fun StringBuilder.renderCell(
        cell: DiagramCell,
        analysisDir: File,
        activityLeaf: String,
        cellsByKey: Map<CellKey, DiagramCell>,
        sourceBrowserManifest: String?,
    ) {
        val k = cell.key
        val basename = flatDiagramBasename(activityLeaf, k)
        val sigmaEnabled = diagramOutputsSigma.getOrElse(false)
        val sourceSvgFile = cell.files["svg"]?.takeIf { it.isFile }
        val sourceCyFile = cell.files["cytoscape"]?.takeIf { it.isFile }
        // With Sigma output disabled, an existing Sigma file is ignored. It is then neither copied
        // nor offered as a viewer button.
        val sourceSigmaFile = cell.files["sigma"]?.takeIf { sigmaEnabled && it.isFile }
        val flatSvg = "$basename.svg"
        val flatCyBase = "$basename.cyjson"
        // The Cytoscape output is gzipped as `<basename>.cyjson.gz`. Its pruning sidecar is named
        // from the `.cyjson` base without `.gz`.
        val flatCy = "$flatCyBase.gz"
        val flatSigma = "$basename.sigma.json"
        val flatCyPruning = "$flatCyBase.pruning.json"
        val flatSigmaPruning = "$flatSigma.pruning.json"
        val svgFile = sourceSvgFile?.let { copyToPublication(it, File(analysisDir, flatSvg)) }
        val cyFile = sourceCyFile?.let { gzipCytoscapeToPublication(it, File(analysisDir, flatCy)) }
        val sigmaFile = sourceSigmaFile?.let { copyToPublication(it, File(analysisDir, flatSigma)) }
        // The Cytoscape pruning sidecar takes precedence. The Sigma sidecar is used only when no
        // Cytoscape file was published, and a sidecar is copied only next to a diagram that was
        // published.
        val pruningReportFile =
            cyFile?.let { copyPruningSidecar(sourceCyFile, File(analysisDir, flatCyPruning)) }
                ?: sigmaFile?.let { copyPruningSidecar(sourceSigmaFile, File(analysisDir, flatSigmaPruning)) }
        val rawTitle = diagramTitle(k)
        // The same title is used in two contexts. It is attribute-escaped for HTML and separately
        // URL-encoded for viewer query strings.
        val safeTitle = escapeAttr(rawTitle)
        val titleParam = URLEncoder.encode(rawTitle, Charsets.UTF_8)
        // This is empty when there is no manifest, so it can be appended unconditionally. It
        // starts with `&` because `src` is always the first parameter.
        val sourceBrowserManifestParam =
            sourceBrowserManifest?.let { "&sourceBrowserManifest=${URLEncoder.encode(it, Charsets.UTF_8)}" }.orEmpty()
        val cytoscapeInitialLayoutValue = cytoscapeInitialLayoutFor(k)
        val safeCytoscapeInitialLayout = escapeAttr(cytoscapeInitialLayoutValue)
        val cytoscapeInitialLayoutParam = cytoscapeInitialLayoutParamFor(k)
        val cytoscapeDirection = cytoscapeDirectionFor(k)
        val safeCytoscapeDirection = escapeAttr(cytoscapeDirection)
        val wantCy = primaryDiagram.getOrElse("svg").equals("cytoscape", ignoreCase = true)

        // Skip the preview and viewer buttons when the underlying diagram has
        // no nodes — there is nothing to show, nothing to click.
        if (diagramIsEmpty(sourceCyFile, sourceSvgFile)) {
            val typeHint = diagramTypeLabel(k.diagramType).takeIf { it.isNotBlank() }
                ?.let { "$it: " }
                .orEmpty()
            appendLine(
                "<p class=\"stig-diagram-empty\"><em>${escapeText(typeHint)}no nodes in the diagram — nothing to show.</em></p>",
            )
            appendLine()
            return
        }

        // Pick which format to render as the inline preview. Summarized rows
        // prefer SVG, then Cytoscape; other rows respect `primaryDiagram` and
        // fall back to whichever format is available.
        val summaryPreview = k.summaryType == "summarized"
        // Branch order matters. Summarized rows take SVG even when `primaryDiagram` asks for
        // Cytoscape, and Cytoscape only when no SVG was published. Any other row honours
        // `primaryDiagram` and then falls back to SVG, then Cytoscape. An empty result means
        // neither format was published.
        val primaryEmitted: String = when {
            summaryPreview && svgFile != null -> {
                emitSvgInline(this, k, flatSvg, titleParam, sourceBrowserManifestParam, safeTitle)
                "svg"
            }
            summaryPreview && cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            wantCy && cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            svgFile != null -> {
                emitSvgInline(this, k, flatSvg, titleParam, sourceBrowserManifestParam, safeTitle)
                "svg"
            }
            cyFile != null -> {
                emitCyInline(this, k, flatCy, safeCytoscapeDirection, safeTitle, safeCytoscapeInitialLayout)
                "cytoscape"
            }
            else -> ""
        }

        if (primaryEmitted.isNotEmpty()) {
            appendLine()
        }

        if (shouldShowDetailedAllSinksDisabledNote(k)) {
            appendLine(
                "<p class=\"stig-diagram-note\"><em>No detailed diagrams for 'all sinks' enabled.</em></p>",
            )
            appendLine()
        }

        // Detailed viewer buttons only appear on summarized rows; the Cytoscape
        // and Sigma viewer buttons for this cell follow them.
        val buttons = mutableListOf<String>()
        buttons.addAll(
            detailedViewerButtonsForPreview(
                key = k,
                cellsByKey = cellsByKey,
                analysisDir = analysisDir,
                activityLeaf = activityLeaf,
                sourceBrowserManifestParam = sourceBrowserManifestParam,
                sigmaEnabled = sigmaEnabled,
            ),
        )
        if (cyFile != null && shouldOfferCytoscapeViewer(k)) {
            buttons.add(
                viewerButton(
                    href = "${imagesPrefix.get()}/cytoscape-viewer.html?src=$flatCy&title=$titleParam" +
                        sourceBrowserManifestParam +
                        cytoscapeInitialFocusParamFor(k) +
                        cytoscapeInitialLayoutParam +
                        cytoscapeDirectionParamFor(k),
                    key = k,
                    format = "cytoscape",
                ),
            )
        }
        if (sigmaFile != null && shouldOfferSigmaViewer(k, true)) {
            buttons.add(
                viewerButton(
                    href = "${imagesPrefix.get()}/sigma-viewer.html?src=$flatSigma&title=$titleParam" +
                        sourceBrowserManifestParam,
                    key = k,
                    format = "sigma",
                ),
            )
        }
        if (buttons.isNotEmpty()) {
            appendLine("<div class=\"stig-diagram-links\">${buttons.joinToString(" ")}</div>")
            appendLine()
        }

        pruningReportFile?.let { report ->
            append(renderPruningReport(report, "${imagesPrefix.get()}/${report.name}"))
        }
    }

    private fun detailedViewerButtonsForPreview(
        key: CellKey,
        cellsByKey: Map<CellKey, DiagramCell>,
        analysisDir: File,
        activityLeaf: String,
        sourceBrowserManifestParam: String,
        sigmaEnabled: Boolean,
    ): List<String> {
        if (key.summaryType != "summarized") return emptyList()
        // This uses the same condition as the "all sinks" note, so a row shows either that note or
        // detailed buttons, never both.
        if (shouldShowDetailedAllSinksDisabledNote(key)) return emptyList()
        val buttons = mutableListOf<String>()
        cellsByKey[key.copy(summaryType = "detailed_per_ir_instruction")]?.let { cell ->
            addDetailedCell(activityLeaf, analysisDir, buttons, sourceBrowserManifestParam, cell, sigmaEnabled)
        }
        // The per-segment variant exists only for data flow diagrams and never offers a Sigma
        // button. The per-IR variant follows the Sigma setting.
        if (key.diagramType == "data_flow_diagram") {
            cellsByKey[key.copy(summaryType = "detailed_per_segment")]?.let { cell ->
                addDetailedCell(activityLeaf, analysisDir, buttons, sourceBrowserManifestParam, cell, false)
            }
        }
        return buttons
    }

    /**
     * The sidecar is expected beside the source diagram as `<diagram file name>.pruning.json`. A
     * missing source or sidecar yields no report.
     */
    private fun copyPruningSidecar(sourceDiagram: File?, target: File): File? {
        if (sourceDiagram == null) return null
        val sourcePruning =
            File(sourceDiagram.parentFile, "${sourceDiagram.name}.pruning.json")
                .takeIf { it.isFile }
                ?: return null
        return copyToPublication(sourcePruning, target)
    }

    private fun renderPruningReport(reportFile: File, href: String): String {
        // An unreadable or malformed report drops the section instead of failing the task. A
        // non-array or empty array does the same.
        val root = runCatching { ObjectMapper().readTree(reportFile) }.getOrNull() ?: return ""
        if (!root.isArray || root.isEmpty) return ""
        // Linked sets drop ids repeated across entries. Blank ids are skipped.
        val prunedSegments = linkedSetOf<String>()
        val prunedSinks = linkedSetOf<String>()
        root.forEach { entry ->
            entry.path("prunedSegmentIds").forEach { id -> id.asText("").takeIf(String::isNotBlank)?.let(prunedSegments::add) }
            entry.path("prunedSinkInstructionIds").forEach { id -> id.asText("").takeIf(String::isNotBlank)?.let(prunedSinks::add) }
        }
        // Entries that list nothing pruned produce no section at all.
        if (prunedSegments.isEmpty() && prunedSinks.isEmpty()) return ""
        return buildString {
            appendLine("<details class=\"stig-diagram-pruning\">")
            appendLine("<summary>Data-flow pruning: ${prunedSegments.size} segment(s), ${prunedSinks.size} sink(s) pruned</summary>")
            appendLine("<p><a href=\"$href\">Pruning JSON</a></p>")
            if (prunedSegments.isNotEmpty()) {
                appendLine("<p><strong>Pruned segments:</strong> ${codeList(prunedSegments)}</p>")
            }
            if (prunedSinks.isNotEmpty()) {
                appendLine("<p><strong>Pruned sinks:</strong> ${codeList(prunedSinks)}</p>")
            }
            appendLine("</details>")
            appendLine()
        }
    }

    /**
     * Sorting keeps the list independent of the order of ids in the report file.
     */
    private fun codeList(values: Collection<String>): String =
        values.sorted().joinToString(", ") { "<code>${escapeText(it)}</code>" }

    private fun shouldShowDetailedAllSinksDisabledNote(key: CellKey): Boolean =
        key.summaryType == "summarized" && key.mergeMode == "all_sinks"

    /**
     * Renders one viewer link button with a format badge and a short
     * analysis / diagram type / summary label.
     */
    private fun viewerButton(href: String, key: CellKey, format: String): String {
        val badge = when (format) {
            "cytoscape" -> "CY"
            "sigma" -> "SIG"
            else -> format.take(3).uppercase()
        }
        val label = "${analysisShortLabel(key.analysisType)} · " +
            "${diagramTypeShortLabel(key.diagramType)} · ${summaryShortLabel(key.summaryType)}"
        val title = "Open ${formatLabel(format)}: ${diagramTitle(key, true)}"
        return "<a class=\"stig-diagram-button stig-diagram-button--$format\" href=\"$href\" " +
            "title=\"${escapeAttr(title)}\" target=\"_blank\" rel=\"noopener noreferrer\">" +
            "<span class=\"stig-diagram-button__badge\" aria-hidden=\"true\">$badge</span>" +
            "<span>${escapeText(label)}</span></a>"
    }

    private fun formatLabel(format: String): String = when (format) {
        "cytoscape" -> "Cytoscape"
        "sigma" -> "Sigma"
        else -> format.uppercase()
    }

    private fun summaryShortLabel(summaryType: String): String = when (summaryType) {
        "detailed_per_ir_instruction" -> "per IR"
        "summarized" -> "summarized"
        "detailed_per_segment" -> "per segment"
        else -> pretty(summaryType).lowercase()
    }

    private fun initialFocusFor(key: CellKey): String = when (key.summaryType) {
        "summarized" -> "full"
        else -> "first-sink"
    }

}
