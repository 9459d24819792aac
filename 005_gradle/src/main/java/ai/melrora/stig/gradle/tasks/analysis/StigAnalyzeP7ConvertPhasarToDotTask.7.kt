package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    companion object {
    }

    private fun writeReducedArtifactsFromDetailedGraph(
        graph: FullGraph,
        cfg: TaintConfig,
        cxxfiltExe: String,
        reducedDotFile: File,
        reducedTxtFile: File,
        asilPaletteStyle: ASILPalette.Style,
    ): Int {
        val edges = deriveReducedEdgesFromGraph(graph)
        val matchedReducedEndpoints =
            ReducedEndpoints(
                sources = edges.mapTo(linkedSetOf()) { it.first },
                sinks = edges.mapTo(linkedSetOf()) { it.second },
            )
        val names =
            buildSet<String> {
                edges.forEach { (src, snk) ->
                    add(src)
                    add(snk)
                }
                addAll(matchedReducedEndpoints.sinks)
            }
        // Without demangling, each label is the raw symbol itself.
        val labels = if (demangle.get()) demangleNames(names, cxxfiltExe) else names.associateWith { it }

        if (writeEvidenceText.get()) {
            reducedTxtFile.writeText(
                buildReducedEvidence(
                    edges = edges,
                    labels = labels,
                    cfg = cfg,
                    matchedSourceFunctions = matchedReducedEndpoints.sources,
                    matchedSinkFunctions = matchedReducedEndpoints.sinks,
                ),
            )
        } else {
            // Deleting the file keeps an earlier run's evidence out of the outputs.
            deleteIfExists(reducedTxtFile)
        }

        // With nothing to draw, any earlier DOT file is removed instead of being left stale.
        if (edges.isEmpty() && names.isEmpty()) {
            deleteIfExists(reducedDotFile)
        } else {
            reducedDotFile.writeText(
                buildReducedDot(
                    edges,
                    labels,
                    cfg,
                    names,
                    enableAsilColoring.get(),
                    asilPaletteStyle,
                    highlightInterferenceSinkFill.get(),
                ),
            )
        }

        return edges.size
    }

    private fun parseTaintConfig(cfgFile: File): TaintConfig {
        val mapper = jacksonObjectMapper()
        val root = mapper.readTree(cfgFile)
        val sources = linkedSetOf<String>()
        val sinks = linkedSetOf<String>()
        val sourceParams = mutableMapOf<String, List<Int>>()
        val sinkParams = mutableMapOf<String, List<Int>>()

        for (fn in root.path("functions")) {
            val name = fn.path("name").asText("").trim()
            if (name.isBlank()) continue
            val ret = fn.path("ret").asText("").trim()
            val sp = readIntList(fn.path("params").path("source"))
            val kp = readIntList(fn.path("params").path("sink"))
            // A function can be both a source and a sink. It counts as a source when its return is
            // marked "source" or it lists any source parameter.
            if (ret == "source" || sp.isNotEmpty()) sources += name
            if (ret == "sink" || kp.isNotEmpty()) sinks += name
            if (sp.isNotEmpty()) sourceParams[name] = sp
            if (kp.isNotEmpty()) sinkParams[name] = kp
        }
        val endpointAsils = readEndpointAsilMetadata(cfgFile)
        return TaintConfig(
            sources,
            sinks,
            sourceParams,
            sinkParams,
            endpointAsils.sourceAsilByFunction.filterKeys { it in sources },
            endpointAsils.sinkAsilByFunction.filterKeys { it in sinks },
        )
    }

    // Endpoint ASIL levels come from an optional "<name>.endpoints.json" next to the config file.
    private fun readEndpointAsilMetadata(cfgFile: File): EndpointAsilMetadata {
        // For example, "taint.json" resolves to "taint.endpoints.json", and a name without ".json"
        // just gets ".endpoints.json" appended.
        val metaFile = cfgFile.resolveSibling(cfgFile.name.removeSuffix(".json") + ".endpoints.json")
        if (!metaFile.exists() || !metaFile.isFile) return EndpointAsilMetadata(emptyMap(), emptyMap())

        val mapper = jacksonObjectMapper()
        val root =
            runCatching { mapper.readTree(metaFile) }
                .getOrElse {
                    // A broken metadata file only loses the ASIL levels; the task still runs.
                    logger.warn(
                        "stigConvertPhasarRawToDot: failed to parse endpoint metadata '{}': {}",
                        metaFile.absolutePath,
                        it.message ?: it.javaClass.simpleName,
                    )
                    return EndpointAsilMetadata(emptyMap(), emptyMap())
                }
        return EndpointAsilMetadata(
            sourceAsilByFunction = parseEndpointAsilMap(root.path("sources")),
            sinkAsilByFunction = parseEndpointAsilMap(root.path("sinks")),
        )
    }

    private fun parseEndpointAsilMap(node: JsonNode): Map<String, FullGraphAsil> {
        if (!node.isArray) return emptyMap()
        val out = linkedMapOf<String, FullGraphAsil>()
        node.forEach { fn ->
            val name = fn.path("name").asText("").trim()
            if (name.isBlank()) return@forEach
            val asilText = fn.path("asil").asText("").trim()
            // Unrecognised ASIL text skips the entry, and for a repeated name the last valid entry
            // wins.
            val asil = FullGraphAsil.from(asilText) ?: return@forEach
            out[name] = asil
        }
        return out
    }

    private fun readIntList(
        node: JsonNode,
    ): List<Int> {
        if (!node.isArray) return emptyList()
        return node
            .mapNotNull { idx ->
                val value = idx.asInt()
                // Negative indices are dropped and repeats keep their first position, so [2, -1,
                // 2, 0] becomes [2, 0]. Jackson's asInt turns non-numeric entries into 0, so they
                // are kept as index 0.
                if (value >= 0) value else null
            }.distinct()
    }

    private fun parseRawSectionFunctions(rawLines: List<String>): List<String> {
        // The name is captured up to the next quote.
        val sectionRe = Regex("^============ Results for function '([^']+)' ============")
        return rawLines
            .mapNotNull { line -> sectionRe.find(line)?.groupValues?.getOrNull(1)?.trim() }
            .map(::normalizeLlSymbol)
            .filter { it.isNotBlank() }
            .distinct()
    }
}
