package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.fixture.StigExampleAnalysisFixture
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.gradle.example.StigExampleAnalysisFixtureSupport
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    /**
     * Catches every Throwable, Errors included. It rethrows unless continueOnErrors is set, and
     * then logs the message, or the class name when there is no message.
     */
    private inline fun runCodeAnalysisCheck(continueOnErrors: Boolean, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            if (!continueOnErrors) {
                throw t
            }
            logger.warn(
                "Code-analysis check failed: {}. Continuing because continueOnCodeAnalysisErrors=true.",
                t.message ?: t::class.simpleName ?: "unknown error"
            )
        }
    }

    /**
     * All patterns are tried before failing, so a single GradleException lists every missing
     * source and sink pattern at once.
     */
    private fun deriveExampleInterfacePoints(moduleLlFile: File): DerivedInterfacePoints {
        val sourcePatterns = StigExampleAnalysisFixture.exampleSourceSymbolPatterns
        val sinkPatterns = StigExampleAnalysisFixture.usedSinkSymbolPatterns
        val sinkParamsByPattern = StigExampleAnalysisFixture.usedSinkParamIndicesBySymbolPattern

        val missingSource = mutableListOf<String>()
        val missingSinks = mutableListOf<String>()

        val sourcePoints = sourcePatterns.mapNotNull { pattern ->
            val symbol = findExampleSymbol(moduleLlFile, pattern, "Ev")
            if (symbol == null) {
                missingSource += pattern
                return@mapNotNull null
            }
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.TOPIC,
                direction = StigComponentInterfacePointDirection.SOURCE,
                topic = "ExampleSourceTopic",
                field = null,
                name = normalizeLlSymbol(symbol),
                ret = true,
                params = emptyList(),
                asil = StigExampleAnalysisFixtureSupport.resolveAsilRating(pattern)
            )
        }

        // The index is the position in sinkPatterns and counts skipped patterns, so fallback topic
        // names stay stable when other sinks are missing.
        val sinkPoints = sinkPatterns.mapIndexedNotNull { index, pattern ->
            val symbol = findExampleSymbol(moduleLlFile, pattern, "Ei")
            if (symbol == null) {
                missingSinks += pattern
                return@mapIndexedNotNull null
            }
            val sinkParams = sinkParamsByPattern[pattern].orEmpty().distinct().sorted()
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.TOPIC,
                direction = StigComponentInterfacePointDirection.SINK,
                topic = inferExampleSinkTopicName(pattern, index),
                field = null,
                name = normalizeLlSymbol(symbol),
                ret = false,
                params = sinkParams,
                asil = StigExampleAnalysisFixtureSupport.resolveAsilRating(pattern)
            )
        }

        if (missingSource.isNotEmpty() || missingSinks.isNotEmpty()) {
            val details = buildString {
                append("Failed to derive example interface points from module.ll")
                if (missingSource.isNotEmpty()) {
                    append("; missing source patterns=").append(missingSource.joinToString(", "))
                }
                if (missingSinks.isNotEmpty()) {
                    append("; missing sink patterns=").append(missingSinks.joinToString(", "))
                }
            }
            throw GradleException(details)
        }

        // Deduplication keeps the first point per key. Direction is part of the key, so a source
        // and a sink never merge.
        val points = (sourcePoints + sinkPoints)
            .map { point ->
                point.copy(
                    name = normalizeLlSymbol(point.name),
                    params = point.params.distinct().sorted()
                )
            }
            .distinctBy(::pointKey)

        // Reached only when both pattern lists are empty, since any missing pattern has already
        // thrown. This throws IllegalStateException, not GradleException.
        check(points.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: example-derived interface points are empty"
        }

        val discoveredSymbols = points
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

        return DerivedInterfacePoints(points, discoveredSymbols)
    }

    // Returns the first matching defined symbol that ends with preferredSuffix, otherwise the first match.
    private fun findExampleSymbol(moduleLlFile: File, pattern: String, preferredSuffix: String): String? {
        // Only "define" lines match, never "declare". The captured name runs from '@' up to the
        // first space or '('.
        val symbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")
        val regex = Regex(pattern)
        var fallback: String? = null
        // useLines is inline, so returning from inside it still closes the file.
        moduleLlFile.useLines { lines ->
            lines.forEach { line ->
                val symbol = symbolRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                if (symbol.isBlank() || !regex.containsMatchIn(symbol)) return@forEach
                // Keeps the earliest match in file order, used when no match has the preferred
                // suffix.
                if (fallback == null) fallback = symbol
                if (symbol.endsWith(preferredSuffix)) {
                    return symbol
                }
            }
        }
        return fallback
    }

    /**
     * For example, index 0 with pattern ".*ns::writeValue\\(" strips to "writeValue" and yields
     * "ExamplewriteValueTopic".
     */
    private fun inferExampleSinkTopicName(pattern: String, index: Int): String {
        val token = pattern
            .substringAfterLast(".*", pattern)
            .substringAfterLast("::")
            .substringBefore("(")
            .replace("\\", "")
            .trim()
            .ifBlank { "sink${index + 1}" }
        // A token made only of punctuation collapses to blank here. At index 2 it becomes "Sink3".
        val sanitized = token
            .replace(Regex("""[^A-Za-z0-9_]+"""), "_")
            .trim('_')
            .ifBlank { "Sink${index + 1}" }
        return "Example${sanitized}Topic"
    }

    /**
     * The name, params and asil are normalized the same way as example-derived points, so pointKey
     * compares them consistently.
     */
    private fun DiscoveredRuntimeEndpoint.toInterfacePoint(
        mode: StigComponentInterfacePointMode,
        direction: StigComponentInterfacePointDirection,
        topic: String,
        field: String?,
        asil: String
    ): StigComponentInterfacePoint {
        return StigComponentInterfacePoint(
            mode = mode,
            direction = direction,
            topic = topic,
            field = field,
            name = normalizeLlSymbol(this.name),
            ret = this.ret,
            params = this.params.orEmpty().distinct().sorted(),
            asil = normalizeAsil(asil)
        )
    }

    /**
     * Params are deduplicated and sorted, so their order never changes the key. A null field or
     * asil gives the same key as an empty one.
     */
    private fun pointKey(point: StigComponentInterfacePoint): String {
        return buildString {
            append(point.mode)
            append('|')
            append(point.direction)
            append('|')
            append(point.topic)
            append('|')
            append(point.field.orEmpty())
            append('|')
            append(point.name)
            append("|ret=")
            append(point.ret)
            append("|params=")
            append(point.params.distinct().sorted().joinToString(","))
            append("|asil=")
            append(point.asil.orEmpty())
        }
    }

    /**
     * A null demangled name and a blank one produce the same key.
     */
    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String {
        return "${normalizeLlSymbol(entryPoint.name)}|${entryPoint.demangledName?.trim().orEmpty()}"
    }

    private fun validateOutputSymbolsAgainstModuleLl(
        points: List<StigComponentInterfacePoint>,
        moduleLlFile: File
    ) {
        // Both declared and defined symbols count here, unlike findExampleSymbol, which matches
        // definitions only. Blank names are skipped, and each missing name is reported once.
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missingSymbols = points
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && !availableSymbols.contains(it) }

        if (missingSymbols.isNotEmpty()) {
            error(
                "stigDeriveComponentInterfacePoints postcondition failed: ${missingSymbols.size} interface point symbol(s) are missing in module.ll: ${missingSymbols.joinToString(", ")}"
            )
        }
    }

    private fun validateEntryPointSymbolsAgainstModuleLl(
        entryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missingSymbols = entryPoints
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && !availableSymbols.contains(it) }

        if (missingSymbols.isNotEmpty()) {
            error(
                "stigDeriveComponentInterfacePoints postcondition failed: ${missingSymbols.size} entry point symbol(s) are missing in module.ll: ${missingSymbols.joinToString(", ")}"
            )
        }
    }
}
