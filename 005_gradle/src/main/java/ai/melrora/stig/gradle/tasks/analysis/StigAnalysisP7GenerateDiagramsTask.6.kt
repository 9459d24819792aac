package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Reads the endpoint sidecar file for one analysis and checks its sources
     * and sinks against the aggregate analysis.
     */
    private fun readEndpointMetadata(
        cfgDir: File?,
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
    ): EndpointMetadata {
        // With no cfgDir the sidecar is not read and no checks run.
        val configuredCfgDir = cfgDir ?: return EndpointMetadata.ABSENT
        check(configuredCfgDir.isDirectory) { "Configured cfgDir is not a directory: ${configuredCfgDir.absolutePath}" }
        val file = configuredCfgDir.resolve("${input.analysisKind}-${input.sinkASIL}.endpoints.json")
        check(file.isFile) { "Aggregate endpoint sidecar is missing: ${file.absolutePath}" }
        val root = ObjectMapper().readTree(file)
        // A missing "sources" key yields no entries rather than an error, and missing members read
        // as empty text.
        val sources = root.path("sources").map { node ->
            val name = node.path("name").asText("").trim()
            val asil = node.path("asil").asText("").trim()
            EndpointMetadataEntry(name, asil.takeIf { it.isNotEmpty() })
        }
        val sinks = root.path("sinks").map { node ->
            val name = node.path("name").asText("").trim()
            val asil = node.path("asil").asText("").trim()
            val field = node.path("field").asText("").trim()
            val slug = node.path("slug").asText("").trim()
            EndpointMetadataEntry(name, asil.takeIf { it.isNotEmpty() }, field.takeIf { it.isNotEmpty() }, slug)
        }
        check(sources.all { it.name.isNotBlank() }) {
            "Endpoint sidecar sources[] contains a blank symbol: ${file.absolutePath}"
        }
        check(sinks.all { it.name.isNotBlank() && !it.field.isNullOrBlank() && it.slug.isNotBlank() }) {
            "Endpoint sidecar sinks[] requires non-blank name, field, and slug: ${file.absolutePath}"
        }
        // A sink name may repeat, but only if every repeat has the same field and slug.
        val fieldsBySymbol = sinks.groupBy { it.name }.mapValues { (_, entries) ->
            entries.map { it.field to it.slug }.distinct()
        }
        val ambiguousFields = fieldsBySymbol.filterValues { it.size != 1 }
        check(ambiguousFields.isEmpty()) {
            "Endpoint sidecar sink symbols map to multiple field/slug identities: $ambiguousFields"
        }
        val distinctSinks = sinks.distinctBy { it.name }
        // After reducing to one entry per name, two different names sharing a slug fail the check.
        val slugCollisions = distinctSinks.groupBy({ it.slug }, { it.name }).filterValues { it.distinct().size > 1 }
        check(slugCollisions.isEmpty()) {
            "Endpoint sidecar has logical sink slug collisions: $slugCollisions"
        }
        val rawSinkSymbols = aggregate.sinks
            .filter { it.isConfigured() }
            .map { it.calleeSymbol }
            .toCollection(linkedSetOf())
        val sidecarSinkSymbols = sinks.map { it.name }.toCollection(linkedSetOf())
        // Set equality ignores order and repeats, so a sidecar must name exactly the configured
        // sinks, no more and no fewer.
        check(sidecarSinkSymbols == rawSinkSymbols) {
            "Endpoint sidecar sink symbols do not match aggregate configured sinks: " +
                "metadata=${sidecarSinkSymbols.sorted()}, analysis=${rawSinkSymbols.sorted()}"
        }

        val asilBySymbol = linkedMapOf<String, ASIL>()
        for (entry in sources + sinks) {
            val value = entry.asil ?: continue
            // An ASIL text that parseAsil rejects is skipped, just like a blank one, instead of
            // failing.
            val parsed = parseAsil(value) ?: continue
            // A symbol listed in both sources and sinks, or repeated, must always carry the same
            // parsed ASIL; the first value is kept.
            val previous = asilBySymbol.putIfAbsent(entry.name, parsed)
            check(previous == null || previous == parsed) {
                "Endpoint symbol '${entry.name}' has conflicting ASIL metadata: $previous and $parsed"
            }
        }
        return EndpointMetadata(true, distinctSinks, asilBySymbol)
    }
}
