/*
 * Builds the example-mode inputs for a Phasar run plan in a Gradle build: ASIL ratings found by
 * regex over symbol names, entry points from selectors, mode flags, and per-sink analysis configs.
 * The config generator scans module.ll for defined symbols that match the fixture's source and
 * sink patterns. It fails the build if any pattern is unmatched, then passes each sink with its
 * source set to a writer supplied by the caller, collecting the file paths and summaries. Fixture
 * patterns and overrides are copied into private fields of this singleton when it is first
 * initialized.
 */
package ai.melrora.stig.gradle.example

import ai.melrora.stig.engine.fixture.StigExampleAnalysisFixture
import ai.melrora.stig.gradle.tasks.support.StigAnalysisEndpoint
import ai.melrora.stig.gradle.tasks.support.asilRank
import ai.melrora.stig.gradle.tasks.support.sanitizeFileStem
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import java.io.File
import java.util.Locale

internal object StigExampleAnalysisFixtureSupport {
    /**
     * A resolved sink symbol, the file stem used to name its configs, its parameter indices from
     * the fixture mapping and its resolved ASIL.
     */
    private data class ExampleSinkTarget(
        val symbol: String,
        val stem: String,
        val params: List<Int>,
        val asil: String,
    )

    val defaultEntryPointSelectors: List<String> = StigExampleAnalysisFixture.defaultEntryPointSelectors
    val stigExampleDefaultAsilRating: String = "ASIL B"
    /**
     * Gives "B" for the default "ASIL B", via the token "ASIL_B". It must stay below the default
     * rating because object properties initialize in declaration order.
     */
    val stigExampleControlFlowEntryPointAsil: String = normalizeAsilForControlFlow(stigExampleDefaultAsilRating)
    /**
     * With this flag false, resolvePhasarExampleMode never reports example view1 as enabled.
     */
    const val stigEnableExampleView1: Boolean = false
    const val stigEnableExampleComponent: Boolean = true
    const val stigEnableExampleView2: Boolean = false

    const val stigExampleIncludeAllSourcesConfigs: Boolean = true
    const val stigExampleIncludeLowerAsilConfigs: Boolean = true

    private val asilRatingOverrides: Map<String, String> =
        StigExampleAnalysisFixture.asilRatingOverridesBySymbolPattern

    private val usedSourcePatterns: List<String> = StigExampleAnalysisFixture.usedSourceSymbolPatterns
    private val flowOffSourcePatterns: List<String> = StigExampleAnalysisFixture.flowOffSourceSymbolPatterns
    private val callOffSourcePatterns: List<String> = StigExampleAnalysisFixture.callOffSourceSymbolPatterns
    private val exampleSourcePatterns: List<String> = StigExampleAnalysisFixture.exampleSourceSymbolPatterns

    private val usedSinkPatterns: List<String> = StigExampleAnalysisFixture.usedSinkSymbolPatterns
    private val usedSinkParamsByPattern: Map<String, List<Int>> =
        StigExampleAnalysisFixture.usedSinkParamIndicesBySymbolPattern

    /**
     * Null, blank or unmatched identifiers all fall back to "ASIL B".
     */
    fun resolveAsilRating(identifier: String?): String = resolveAsilOverride(identifier) ?: stigExampleDefaultAsilRating

    fun resolveAsilOverride(identifier: String?): String? {
        val value = identifier?.trim().orEmpty()
        if (value.isBlank()) return null
        // The first pattern in the map's iteration order that matches anywhere in the trimmed
        // identifier wins. Each pattern is compiled again on every call.
        for ((symbolPattern, asil) in asilRatingOverrides) {
            if (Regex(symbolPattern).containsMatchIn(value)) {
                return asil
            }
        }
        return null
    }

    fun resolveExampleEntryPoints(
        enabled: Boolean,
        selectors: List<String>,
        resolveEntryPointsFromSelectors: (List<String>) -> List<String>,
        logger: Logger,
        taskLabel: String,
    ): List<String> {
        // When disabled, selectors are neither validated nor logged.
        if (!enabled) return emptyList()
        val sanitizedSelectors = selectors.map { it.trim() }.filter { it.isNotBlank() }
        if (sanitizedSelectors.isEmpty()) {
            // For example, a selector list of " " and "" fails the build here once the example is
            // enabled.
            throw GradleException("exampleEntryPointSelectors must contain at least one selector when example is enabled")
        }
        // Duplicates returned by the resolver are dropped, and the first occurrences keep their
        // order.
        val entryPoints = resolveEntryPointsFromSelectors(sanitizedSelectors).distinct()
        logger.lifecycle(
            "$taskLabel: resolved {} example entry point(s) using selectors={}",
            entryPoints.size,
            sanitizedSelectors.joinToString(","),
        )
        return entryPoints
    }

    fun resolvePhasarExampleMode(
        view1Enabled: Boolean,
        view2Enabled: Boolean,
        dataAndControlFlowAnalysisEnabled: Boolean,
        cascadingFailuresAnalysisEnabled: Boolean,
        exampleEnabled: Boolean,
    ): StigPhasarExampleMode {
        // Taint analysis counts as requested when either the data/control-flow analysis or the
        // cascading-failures analysis is on.
        val taintEnabled = dataAndControlFlowAnalysisEnabled || cascadingFailuresAnalysisEnabled
        val exampleView1Enabled = stigEnableExampleView1 && exampleEnabled && taintEnabled
        val exampleComponentEnabled = stigEnableExampleComponent && exampleEnabled
        // True only when the example is off and at least one analysis is requested. For example,
        // example=false with view2=true gives true.
        val nonExampleAnalysisEnabled = !exampleEnabled && (view1Enabled || view2Enabled || taintEnabled)

        // When the example is enabled with both analyses off, the component flag alone still sets
        // buildTaintConfig, buildExampleDataFlowConfig and runTaint. Building the call-graph
        // config depends only on view1Enabled.
        return StigPhasarExampleMode(
            exampleEnabled = exampleEnabled,
            exampleView1Enabled = exampleView1Enabled,
            exampleComponentEnabled = exampleComponentEnabled,
            nonExampleAnalysisEnabled = nonExampleAnalysisEnabled,
            buildTaintConfig = exampleComponentEnabled,
            buildExampleDataFlowConfig = dataAndControlFlowAnalysisEnabled || exampleComponentEnabled,
            buildCallGraphConfig = view1Enabled,
            runTaint = taintEnabled || exampleComponentEnabled,
        )
    }

    fun resolvePhasarCallGraphEntryPoints(
        view1Enabled: Boolean,
        view2Enabled: Boolean,
        exampleView1Enabled: Boolean,
        selectedEntryPoints: List<String>,
        exampleEntryPoints: List<String>,
        logger: Logger,
    ): List<String> {
        // Example entry points take precedence over selected ones. Trimming, blank removal and
        // deduplication apply after the choice is made.
        val entryPoints = when {
            exampleView1Enabled -> exampleEntryPoints
            view1Enabled || view2Enabled -> selectedEntryPoints
            else -> emptyList()
        }.map { it.trim() }.filter { it.isNotBlank() }.distinct()

        if (exampleView1Enabled) {
            logger.lifecycle("stigGeneratePhasarRunPlan: example view1 enabled; using configured example entry points")
        }
        return entryPoints
    }

    /**
     * T is whatever the writer returns, and it is stored against the config file's absolute path.
     */
    fun <T> generatePhasarExampleConfigs(
        logger: Logger,
        moduleLlFile: File,
        cfgDir: File,
        includeAllSources: Boolean,
        includeLowerAsil: Boolean,
        writeConfigAndSummarize: (File, String, List<StigAnalysisEndpoint>, StigAnalysisEndpoint) -> T,
    ): StigExampleGeneratedConfigs<T> {
        logger.lifecycle(
            "stigGeneratePhasarRunPlan: example symbol patterns: sources={} (used={}, flowOff={}, callOff={}) sinks={} defaultAsil='{}' asilOverrides={}",
            exampleSourcePatterns.size,
            usedSourcePatterns.size,
            flowOffSourcePatterns.size,
            callOffSourcePatterns.size,
            usedSinkPatterns.size,
            stigExampleDefaultAsilRating,
            asilRatingOverrides.entries.joinToString(", ") { "${it.key}->${it.value}" },
        )

        // Each pattern rescans the whole module file. A symbol ending in "Ev" (for sources) or
        // "Ei" (for sinks) is preferred over other matches.
        val sourceSymbolsByPattern = exampleSourcePatterns.associateWith { pattern ->
            findSymbol(moduleLlFile, pattern, preferredSuffix = "Ev")
        }
        val sinkSymbolsByPattern = usedSinkPatterns.associateWith { pattern ->
            findSymbol(moduleLlFile, pattern, preferredSuffix = "Ei")
        }

        // Every missing source and sink is collected and logged first, so a single failure reports
        // all unmatched patterns.
        val missingSourcePatterns = sourceSymbolsByPattern.filterValues { symbol -> symbol.isNullOrBlank() }.keys
        val missingSinkPatterns = sinkSymbolsByPattern.filterValues { symbol -> symbol.isNullOrBlank() }.keys
        if (
            missingSourcePatterns.isNotEmpty() ||
            missingSinkPatterns.isNotEmpty()
        ) {
            if (missingSourcePatterns.isNotEmpty()) {
                logger.lifecycle(
                    "stigGeneratePhasarRunPlan: missing example source symbols for patterns: {}",
                    missingSourcePatterns.joinToString(", "),
                )
            }
            if (missingSinkPatterns.isNotEmpty()) {
                logger.lifecycle(
                    "stigGeneratePhasarRunPlan: missing example sink symbols for patterns: {}",
                    missingSinkPatterns.joinToString(", "),
                )
            }
            throw GradleException(
                buildString {
                    append("stigGeneratePhasarRunPlan: example symbols not found in module.ll; ")
                    append("fix configured source/sink tokens or implementation so symbols are emitted.")
                    if (missingSourcePatterns.isNotEmpty()) {
                        append(" missingSources=[")
                        append(missingSourcePatterns.joinToString(", "))
                        append("]")
                    }
                    if (missingSinkPatterns.isNotEmpty()) {
                        append(" missingSinks=[")
                        append(missingSinkPatterns.joinToString(", "))
                        append("]")
                    }
                },
            )
        }

        // The linked map keeps insertion order, so data-flow summaries come before lower-ASIL
        // ones.
        val exampleDataFlowConfigs = mutableListOf<File>()
        val exampleLowerAsilConfigs = mutableListOf<File>()
        val summaries = linkedMapOf<String, T>()

        // Each source endpoint is vtable-guarded, has no parameter indices, and takes its ASIL
        // from its pattern rather than from the resolved symbol.
        val allExampleSources = sourceSymbolsByPattern.mapNotNull { (pattern, symbol) ->
            val resolvedSymbol = symbol?.trim().orEmpty()
            if (resolvedSymbol.isBlank()) {
                null
            } else {
                StigAnalysisEndpoint(
                    symbol = resolvedSymbol,
                    vtableGuarded = true,
                    params = emptyList(),
                    asil = resolveAsilRating(pattern),
                )
            }
        }
        // The index counts every sink entry, so the third pattern gets the fallback stem "sink3"
        // even if an earlier entry were skipped.
        val exampleSinkTargets = sinkSymbolsByPattern.entries.mapIndexedNotNull { index, (pattern, symbol) ->
            val resolvedSymbol = symbol?.trim().orEmpty()
            if (resolvedSymbol.isBlank()) {
                null
            } else {
                // Every configured sink pattern needs a parameter-index entry, otherwise the build
                // fails.
                val sinkParams = usedSinkParamsByPattern[pattern]
                    ?: throw GradleException("Missing sink parameter mapping for configured sink pattern: $pattern")
                ExampleSinkTarget(
                    symbol = resolvedSymbol,
                    stem = inferSinkStem(pattern, "sink${index + 1}"),
                    params = sinkParams,
                    asil = resolveAsilRating(pattern),
                )
            }
        }

        // Writes one config per sink pairing it with every example source, named
        // "<stem>_data_flow_view.json" in cfgDir.
        if (includeAllSources) {
            exampleSinkTargets.forEach { sinkCfg ->
                val sinkEndpoint = StigAnalysisEndpoint(
                    symbol = sinkCfg.symbol,
                    vtableGuarded = null,
                    params = sinkCfg.params,
                    asil = sinkCfg.asil,
                )
                val cfgAll = cfgDir.resolve("${sinkCfg.stem}_data_flow_view.json")
                summaries[cfgAll.absolutePath] =
                    writeConfigAndSummarize(cfgAll, "example-data-flow-${sinkCfg.stem}", allExampleSources, sinkEndpoint)
                exampleDataFlowConfigs.add(cfgAll)
            }
        }

        if (includeLowerAsil) {
            exampleSinkTargets.forEach { sinkCfg ->
                val sinkEndpoint = StigAnalysisEndpoint(
                    symbol = sinkCfg.symbol,
                    vtableGuarded = null,
                    params = sinkCfg.params,
                    asil = sinkCfg.asil,
                )
                // A sink whose ASIL has no rank gets no lower-ASIL config and is only logged.
                val sinkRank = asilRank(sinkEndpoint.asil)
                if (sinkRank == null) {
                    logger.lifecycle(
                        "stigGeneratePhasarRunPlan: skip lower-ASIL example config for '{}' (unknown sink ASIL='{}')",
                        sinkCfg.stem,
                        sinkEndpoint.asil,
                    )
                } else {
                    // Keeps only sources that have a rank strictly below the sink's rank. Sources
                    // with an equal rank and unrankable sources are excluded.
                    val lowerSources = allExampleSources.filter { source ->
                        val sourceRank = asilRank(source.asil)
                        sourceRank != null && sourceRank < sinkRank
                    }
                    if (lowerSources.isEmpty()) {
                        logger.lifecycle(
                            "stigGeneratePhasarRunPlan: skip lower-ASIL example config for '{}' (no lower-ASIL sources)",
                            sinkCfg.stem,
                        )
                    } else {
                        // Named "<stem>_lower_asil.json". A sink whose filtered source list is
                        // empty produces no file.
                        val cfgLow = cfgDir.resolve("${sinkCfg.stem}_lower_asil.json")
                        summaries[cfgLow.absolutePath] =
                            writeConfigAndSummarize(cfgLow, "example-lower-asil-${sinkCfg.stem}", lowerSources, sinkEndpoint)
                        exampleLowerAsilConfigs.add(cfgLow)
                    }
                }
            }
        }

        return StigExampleGeneratedConfigs(
            exampleDataFlowConfigs = exampleDataFlowConfigs,
            exampleLowerAsilConfigs = exampleLowerAsilConfigs,
            summaries = summaries,
        )
    }

    /**
     * Example: "foo.*Bar::write\\(" becomes "Bar::write\\(" after the last ".*", then "write\\("
     * after the last "::", then "write\\" before "(", and finally "write" once backslashes are
     * removed.
     */
    private fun inferSinkStem(pattern: String, fallback: String): String {
        val extracted = pattern
            .substringAfterLast(".*", pattern)
            .substringAfterLast("::")
            .substringBefore("(")
            .replace("\\", "")
            .trim()
        // A blank extraction uses the "sinkN" fallback, which is also passed to sanitizeFileStem.
        return sanitizeFileStem(extracted.ifBlank { fallback }, fallback)
    }

    // Returns the first defined symbol matching the pattern that ends with preferredSuffix,
    // otherwise the first matching symbol at all.
    private fun findSymbol(moduleLlFile: File, pattern: String, preferredSuffix: String): String? {
        // Captures the name after "@" on a define line, up to a space or "(". For example, "define
        // void @foo() {" yields "foo".
        val symbolRegex = Regex("""define\s+[^@]*@([^ (]+)""")
        val patternRegex = Regex(pattern)
        var fallback: String? = null
        // Returning from inside the inline useLines lambda ends the scan at the first preferred
        // match, and useLines still closes the reader.
        moduleLlFile.useLines { lines ->
            lines.forEach { line ->
                val symbol = symbolRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                if (symbol.isNotBlank() && patternRegex.containsMatchIn(symbol)) {
                    if (fallback == null) {
                        fallback = symbol
                    }
                    if (symbol.endsWith(preferredSuffix)) {
                        return symbol
                    }
                }
            }
        }
        return fallback
    }

    /**
     * Any token outside the listed forms falls back to "B".
     */
    private fun normalizeAsilForControlFlow(raw: String): String =
        when (normalizeAsilToken(raw)) {
            "A", "ASIL_A" -> "A"
            "B", "ASIL_B" -> "B"
            "C", "ASIL_C" -> "C"
            "D", "ASIL_D" -> "D"
            "QM", "ASIL_QM" -> "QM"
            else -> "B"
        }

    /**
     * For example, " asil-b " becomes "ASIL_B", because runs of whitespace or hyphens collapse to
     * a single underscore.
     */
    private fun normalizeAsilToken(raw: String): String =
        raw.trim().uppercase(Locale.ROOT).replace(Regex("[\\s-]+"), "_")
}
