package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.parseAsil
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Build a single analyzer config. Sources and sinks are merged per
     * trimmed function name into one function entry each; sanitizer symbols
     * not already listed are appended. The declared source/sink names and the
     * entry points are normalized (trimmed, non-blank, distinct).
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
        declaredSources: List<StigAnalysisEndpoint>,
        declaredSinks: List<StigAnalysisEndpoint>,
        entryPoints: List<String>,
    ): AnalyzerConfig {
        // Insertion order is kept, so functions appear in first-seen order: sources first, then
        // names seen only as sinks.
        val builders = linkedMapOf<String, FunctionBuilder>()

        fun builderFor(endpoint: StigAnalysisEndpoint): FunctionBuilder? {
            val fqn = endpoint.name.trim()
            // Endpoints with blank names are skipped entirely.
            if (fqn.isBlank()) return null
            return builders.getOrPut(fqn) { FunctionBuilder(fqn) }
        }

        sources.forEach { src -> builderFor(src)?.addSource(src) }
        sinks.forEach { snk -> builderFor(snk)?.addSink(snk) }

        val functions = mutableListOf<AnalyzerFunctionSpec>()
        builders.values.forEach { builder ->
            val ret = when {
                // When a name is both a return source and a return sink, the return is reported as
                // "sink" and the source flag is dropped.
                builder.sinkRet -> "sink"
                builder.sourceRet -> "source"
                else -> null
            }
            // Parameter indices are sorted, and params stays null when neither role has any.
            val params = mutableMapOf<String, List<Int>>()
            if (builder.sourceParams.isNotEmpty()) params["source"] = builder.sourceParams.sorted()
            if (builder.sinkParams.isNotEmpty()) params["sink"] = builder.sinkParams.sorted()
            functions += AnalyzerFunctionSpec(
                name = builder.name,
                ret = ret,
                params = params.takeIf { it.isNotEmpty() },
            )
        }

        // Sanitizers are deduplicated through this set, so a sanitizer named like a source or sink
        // function is never added. Two entries that match only after trimming are also added once.
        val functionNames = functions.map { it.name }.toMutableSet()
        sanitizerSymbols.get()
            .asSequence()
            .distinct()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { sanitizer ->
                if (functionNames.add(sanitizer)) {
                    functions += AnalyzerFunctionSpec(name = sanitizer, ret = "sanitizer", params = null)
                }
            }

        // Entry points keep their given order. Declared source and sink names below are sorted
        // instead.
        val normalizedEntryPoints = entryPoints
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
        val sourceDisplayNames = declaredSources
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        val sinkDisplayNames = declaredSinks
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

        return AnalyzerConfig(
            name = name,
            version = 1,
            entryPoints = normalizedEntryPoints,
            sources = sourceDisplayNames,
            sinks = sinkDisplayNames,
            functions = functions,
        )
    }

    /**
     * Delete every file and sub-directory inside [cfgDir].
     * Returns the number of entries that were removed.
     */
    private fun cleanupGeneratedConfigFiles(cfgDir: File): Int {
        if (!cfgDir.isDirectory) return 0
        var removed = 0
        // Walk bottom-up so that children are deleted before parents.
        cfgDir.walkBottomUp().forEach { entry ->
            if (entry == cfgDir) return@forEach // keep the directory itself
            // Only successful deletions are counted. A directory whose child could not be deleted
            // also stays, because it is not empty.
            if (entry.delete()) removed++
        }
        return removed
    }

    /** Stable key for an endpoint; params are sorted so their order does not matter. */
    private fun endpointKey(endpoint: StigAnalysisEndpoint): String =
        "${endpoint.name}|ret=${endpoint.ret}|params=${endpoint.params.orEmpty().sorted().joinToString(",")}|asil=${endpoint.asil ?: ""}"

    /**
     * This yields the parsed value's name, or null, so keys compare on the parsed level rather
     * than the raw text.
     */
    private fun canonicalSourceASIL(raw: String?): String? = parseAsil(raw)?.name

    /**
     * A null ret counts as false. Params [3,1,3] become [1,3].
     */
    private fun toSourcePartitionKey(endpoint: StigAnalysisEndpoint): SourcePartitionEndpointKey =
        SourcePartitionEndpointKey(
            name = endpoint.name.trim(),
            ret = endpoint.ret == true,
            params = endpoint.params.orEmpty().distinct().sorted(),
            declaredASIL = canonicalSourceASIL(endpoint.asil),
        )

    /**
     * This mirrors the endpoint overload so keys read from JSON compare equal. A missing ret
     * becomes false, non-array params become empty, and a missing or null asil becomes null.
     */
    private fun toSourcePartitionKey(node: JsonNode): SourcePartitionEndpointKey =
        SourcePartitionEndpointKey(
            name = node.path("name").asText().trim(),
            ret = node.path("ret").asBoolean(false),
            params = node.path("params").takeIf(JsonNode::isArray)
                ?.map { it.asInt() }
                .orEmpty()
                .distinct()
                .sorted(),
            declaredASIL = canonicalSourceASIL(node.path("asil").takeIf { !it.isMissingNode && !it.isNull }?.asText()),
        )

    /**
     * Returns null for functions that source neither their return nor any parameter.
     */
    private fun toSourcePartitionFunctionKey(spec: AnalyzerFunctionSpec): SourcePartitionFunctionKey? {
        val returnIsSource = spec.ret == "source"
        val sourceParams = spec.params
            ?.get("source")
            .orEmpty()
            .distinct()
            .sorted()
        if (!returnIsSource && sourceParams.isEmpty()) return null
        return SourcePartitionFunctionKey(
            name = spec.name.trim(),
            ret = returnIsSource,
            params = sourceParams,
        )
    }

    /**
     * Topic is kept untrimmed, while field and asil are trimmed, and blanks become null.
     */
    private fun toEndpoint(point: StigComponentInterfacePoint): StigAnalysisEndpoint =
        StigAnalysisEndpoint(
            name = point.name.trim(),
            ret = point.ret,
            params = point.params.distinct().sorted(),
            asil = point.asil?.trim()?.takeIf { it.isNotBlank() },
            topic = point.topic.takeIf { it.isNotBlank() },
            field = point.field?.trim()?.takeIf { it.isNotBlank() },
        )

    /** Slug from the endpoint's field or short name, with non-alphanumeric runs replaced by '_'. */
    private fun sinkSlug(endpoint: StigAnalysisEndpoint): String =
        (endpoint.field?.takeIf { it.isNotBlank() }
            ?: endpoint.name.substringAfterLast(':').takeIf { it.isNotBlank() }
            ?: endpoint.name)
            .replace(Regex("[^A-Za-z0-9]+"), "_")
            .trim('_')
            .ifBlank { "sink" }

    /**
     * Empty params become null.
     */
    private fun toSummary(endpoint: StigAnalysisEndpoint): StigRunPlanEndpointSummary =
        StigRunPlanEndpointSummary(
            name = endpoint.name,
            ret = endpoint.ret == true,
            params = endpoint.params?.takeIf { it.isNotEmpty() },
            asil = endpoint.asil,
        )
}
