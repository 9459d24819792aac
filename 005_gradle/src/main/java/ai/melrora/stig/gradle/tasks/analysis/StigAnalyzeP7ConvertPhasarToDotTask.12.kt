package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.StigIcon
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    private val FILL_DEFAULT: String
    private val FILL_REDUCED_SOURCE: String
    private val FILL_REDUCED_SINK: String
    private val FILL_REDUCED_SOURCE_SINK: String
    private val COLOR_BORDER: String
    private val COLOR_EDGE_REDUCED: String

    /**
     * Builds the summarized reduced DOT graph text: node styling, rank groups, and the edges between endpoints.
     */
    private fun buildReducedDot(
        edges: Set<Pair<String, String>>,
        labels: Map<String, String>,
        cfg: TaintConfig,
        extraNodes: Set<String>,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        highlightSinkInterferenceFill: Boolean
    ): String {
        val orderedEdges = sortEdges(edges)
        // Nodes are both ends of every edge plus extraNodes, so endpoints without edges still get
        // a box.
        val orderedNodes = sortIds(
            buildSet {
                orderedEdges.forEach { edge ->
                    add(edge.first)
                    add(edge.second)
                }
                addAll(extraNodes)
            }
        )
        val sourceAsilByFunction = reducedSourceAsilByFunction(cfg)
        val sinkInterferenceByFunction = buildReducedSinkInterferenceChecks(
            edges = orderedEdges.toSet(),
            cfg = cfg,
            labels = labels,
            sourceAsilByFunction = sourceAsilByFunction
        ).associateBy { it.sinkId }
        val out = StringBuilder()
        out.appendLine("digraph \"Program Data Flow (Summarized)\" {")
        out.appendLine("  rankdir=LR;")
        out.appendLine("  node [shape=box,style=filled,fontsize=10];")

        for (node in orderedNodes) {
            val kind = endpointKindFor(node, cfg)
            val label = formatEndpointLabel(node, labels, cfg, kind)
            val fillColor = if (asilColoringEnabled) {
                when {
                    node in cfg.sinkFunctions -> {
                        val sinkAsil = sinkInterferenceByFunction[node]
                        val observedSinkAsil = sinkAsil?.observedAsil
                        if (highlightSinkInterferenceFill && sinkAsil != null && sinkAsil.failed && observedSinkAsil != null) {
                            // Failed sink: split fill of observed and expected ASIL colors
                            "${observedSinkAsil.fillHex(asilPaletteStyle)}:" +
                                sinkAsil.expectedAsil.fillHex(asilPaletteStyle)
                        } else {
                            // A sink with no check, or no expected ASIL, falls back to ASIL B's
                            // fill.
                            sinkAsil?.expectedAsil?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
                        }
                    }
                    node in cfg.sourceFunctions -> {
                        sourceAsilByFunction[node]?.fillHex(asilPaletteStyle) ?: FullGraphAsil.B.fillHex(asilPaletteStyle)
                    }
                    else -> FILL_DEFAULT
                }
            } else {
                when {
                    // The combined case must come first, or a node that is both source and sink
                    // would get only the source fill.
                    node in cfg.sourceFunctions && node in cfg.sinkFunctions -> FILL_REDUCED_SOURCE_SINK
                    node in cfg.sourceFunctions -> FILL_REDUCED_SOURCE
                    node in cfg.sinkFunctions -> FILL_REDUCED_SINK
                    else -> FILL_DEFAULT
                }
            }
            val tooltip = dotQuote(label)
            val isSourceFn = node in cfg.sourceFunctions
            val isSinkFn = node in cfg.sinkFunctions
            val icon = StigIcon.forEndpoint(isSourceFn, isSinkFn)
            val iconPrefix = icon?.unicode.orEmpty()
            val displayLabel = if (iconPrefix.isEmpty()) label else "$iconPrefix $label"
            // The node ID is the quoted formatted label, not the raw id, so rank groups and edges
            // must build the same text to match it. Two ids with equal labels collapse into one
            // node.
            out.appendLine(
                "  \"${dotQuote(label)}\" [label=\"${dotQuote(displayLabel)}\",fillcolor=\"$fillColor\",color=\"$COLOR_BORDER\",tooltip=\"$tooltip\"];"
            )
        }

        // The three groups are disjoint. With rankdir=LR, rank=source pins source-only nodes to
        // the far left and rank=sink pins sink-only nodes to the far right.
        val sourceOnly = orderedNodes.filter { it in cfg.sourceFunctions && it !in cfg.sinkFunctions }
        val sinkOnly = orderedNodes.filter { it in cfg.sinkFunctions && it !in cfg.sourceFunctions }
        val sourceSink = orderedNodes.filter { it in cfg.sourceFunctions && it in cfg.sinkFunctions }

        if (sourceOnly.isNotEmpty()) {
            out.appendLine("  { rank=source; ${sourceOnly.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }
        if (sourceSink.isNotEmpty()) {
            out.appendLine("  { rank=same; ${sourceSink.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }
        if (sinkOnly.isNotEmpty()) {
            out.appendLine("  { rank=sink; ${sinkOnly.joinToString("; ") { "\"${dotQuote(formatEndpointLabel(it, labels, cfg, endpointKindFor(it, cfg)))}\"" }} }")
        }

        for (edge in orderedEdges) {
            val source = edge.first
            val sink = edge.second
            val s = formatEndpointLabel(source, labels, cfg, endpointKindFor(source, cfg))
            val t = formatEndpointLabel(sink, labels, cfg, endpointKindFor(sink, cfg))
            // An edge is a violation only when the source's ASIL is known and its level is below
            // the sink's. For example, a level-1 source feeding a level-3 sink is flagged. A sink
            // with no entry is treated as ASIL B.
            val interferenceViolation = if (asilColoringEnabled && sink in cfg.sinkFunctions) {
                val sourceAsil = sourceAsilByFunction[source]
                val sinkAsil = cfg.sinkAsilByFunction[sink] ?: FullGraphAsil.B
                sourceAsil != null && sourceAsil.level < sinkAsil.level
            } else {
                false
            }
            out.emitDotEdge(
                dotQuote(s),
                dotQuote(t),
                interferenceViolation = interferenceViolation,
                reducedColor = COLOR_EDGE_REDUCED
            )
        }
        out.appendLine("}")
        return out.toString()
    }
}
