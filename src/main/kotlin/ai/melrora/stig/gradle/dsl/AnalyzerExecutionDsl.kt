/*
 * Declares the `analyzerExecution { }` block that each scope (defaults, group, element) can fill
 * in, and resolves it into one configuration per element. Every setting is a
 * `CascadingDslProperty` whose `override` records only whether this scope assigned it.
 * `overrides()` exposes those overrides under dotted string keys. `resolveAnalyzerExecutionConfig`
 * resolves each key through element, then group, then defaults, and falls back to a factory value.
 * The same 18 keys must be spelled alike in `overrides()`, the factory map and
 * `EXECUTION_DSL_VALUE_SOURCE_KEYS`.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig
import ai.melrora.stig.engine.types.AnalysisDepth
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/** Whether analyzer results serve as evidence, or only explore. */
enum class AnalysisEvidenceMode { EVIDENCE, EXPLORATORY }

/** The resolved analyzer execution configuration; one thing with [ResolvedExecutionConfig]. */
typealias ResolvedAnalyzerExecutionConfig = ResolvedExecutionConfig

/** One source-to-sink analysis: whether it runs, its harness marker depth, and which diagrams it shows. */
data class ResolvedAnalysisKindConfig(
    val enabled: Boolean,
    val mode: AnalysisDepth,
    val showDataFlowDiagrams: Boolean,
    val showControlFlowDiagrams: Boolean,
    val showCombinedDataAndControlFlowDiagrams: Boolean,
)

/** The keys of [ResolvedExecutionConfig.valueSources]: one per setting of [AnalyzerExecutionDsl]. */
internal val EXECUTION_DSL_VALUE_SOURCE_KEYS: Set<String> =
    setOf(
        "evidenceMode", "timeoutPerRun", "maxParallelAnalyzerExecutions", "maxSinksPerSolver", "slicingEnabled",
        "retryOnTimeout", "maxAllowedRamAndSwapMiB", "controlFlowAnalysis.enabled",
    ) + listOf("dataAndControlFlowAnalysis", "cascadingFailuresAnalysis").flatMap { kind ->
        listOf("enabled", "mode", "showDataFlowDiagrams", "showControlFlowDiagrams", "showCombinedDataAndControlFlowDiagrams")
            .map { "$kind.$it" }
    }

/** `controlFlowAnalysis { }`: whether control-flow analysis runs. */
class ControlFlowAnalysisDsl {
    /**
     * With a null factory value, reading `enabled` gives this scope's own assignment or null.
     * Assigning null makes the override `Unset` again, which hands the value back to the broader
     * scopes.
     */
    private val enabledProperty = CascadingDslProperty<Boolean?>(null)
    var enabled: Boolean? by enabledProperty
    /**
     * This is what `AnalyzerExecutionDsl.overrides()` reads under the key
     * `controlFlowAnalysis.enabled`.
     */
    internal val enabledOverride get() = enabledProperty.override
}

/** `dataAndControlFlowAnalysis { }` or `cascadingFailuresAnalysis { }`: whether it runs, its depth and its diagrams. */
class AnalysisKindDsl {
    /**
     * Every property of this class starts at null. The real factory values live in
     * `resolveAnalyzerExecutionConfig` and depend on the analysis kind and the legacy block.
     */
    private val enabledProperty = CascadingDslProperty<Boolean?>(null)
    var enabled: Boolean? by enabledProperty
    internal val enabledOverride get() = enabledProperty.override

    private val modeProperty = CascadingDslProperty<AnalysisDepth?>(null)
    var mode: AnalysisDepth? by modeProperty
    internal val modeOverride get() = modeProperty.override

    private val showDataFlowDiagramsProperty = CascadingDslProperty<Boolean?>(null)
    var showDataFlowDiagrams: Boolean? by showDataFlowDiagramsProperty
    internal val showDataFlowDiagramsOverride get() = showDataFlowDiagramsProperty.override

    private val showControlFlowDiagramsProperty = CascadingDslProperty<Boolean?>(null)
    var showControlFlowDiagrams: Boolean? by showControlFlowDiagramsProperty
    internal val showControlFlowDiagramsOverride get() = showControlFlowDiagramsProperty.override

    private val showCombinedProperty = CascadingDslProperty<Boolean?>(null)
    var showCombinedDataAndControlFlowDiagrams: Boolean? by showCombinedProperty
    internal val showCombinedDataAndControlFlowDiagramsOverride get() = showCombinedProperty.override
}

/** `analyzerExecution { }` of one scope (defaults, group or element). Unset values come from the broader scopes. */
class AnalyzerExecutionDsl {
    /**
     * The property default is null, not the factory `EVIDENCE`. A build script reading
     * `evidenceMode` therefore sees only what this scope assigned, even when a broader scope sets
     * it.
     */
    private val evidenceModeProperty = CascadingDslProperty<AnalysisEvidenceMode?>(null)
    var evidenceMode: AnalysisEvidenceMode? by evidenceModeProperty

    private val timeoutPerRunProperty = CascadingDslProperty<Duration?>(null)
    var timeoutPerRun: Duration? by timeoutPerRunProperty

    private val maxParallelProperty = CascadingDslProperty<Int?>(null)
    var maxParallelAnalyzerExecutions: Int? by maxParallelProperty

    private val maxSinksPerSolverProperty = CascadingDslProperty<Int?>(null)
    var maxSinksPerSolver: Int? by maxSinksPerSolverProperty

    private val slicingEnabledProperty = CascadingDslProperty<Boolean?>(null)
    var slicingEnabled: Boolean? by slicingEnabledProperty

    private val retryOnTimeoutProperty = CascadingDslProperty<Boolean?>(null)
    var retryOnTimeout: Boolean? by retryOnTimeoutProperty

    private val maxAllowedRamAndSwapMiBProperty = CascadingDslProperty<Int?>(null)
    var maxAllowedRamAndSwapMiB: Int? by maxAllowedRamAndSwapMiBProperty

    /**
     * The nested blocks are created up front, so `overrides()` can always read them. A block the
     * script never opened yields `Unset` for all its keys.
     */
    val controlFlowAnalysisDsl = ControlFlowAnalysisDsl()
    val dataAndControlFlowAnalysisDsl = AnalysisKindDsl()
    val cascadingFailuresAnalysisDsl = AnalysisKindDsl()

    /**
     * The lambda runs on the same instance each time. Calling the block twice keeps earlier
     * assignments unless the later call reassigns them.
     */
    fun controlFlowAnalysis(configure: ControlFlowAnalysisDsl.() -> Unit) = controlFlowAnalysisDsl.configure()

    fun dataAndControlFlowAnalysis(configure: AnalysisKindDsl.() -> Unit) = dataAndControlFlowAnalysisDsl.configure()

    fun cascadingFailuresAnalysis(configure: AnalysisKindDsl.() -> Unit) = cascadingFailuresAnalysisDsl.configure()

    /**
     * The keys here must match the factory keys in `resolveAnalyzerExecutionConfig`. Resolution
     * iterates only the factory map, so a key found only here is silently ignored. The casts to
     * `CascadingOverride<Any>` compile because the override type is covariant in its value.
     */
    internal fun overrides(): Map<String, CascadingOverride<Any>> =
        mapOf(
            "evidenceMode" to evidenceModeProperty.override,
            "timeoutPerRun" to timeoutPerRunProperty.override,
            "maxParallelAnalyzerExecutions" to maxParallelProperty.override,
            "maxSinksPerSolver" to maxSinksPerSolverProperty.override,
            "slicingEnabled" to slicingEnabledProperty.override,
            "retryOnTimeout" to retryOnTimeoutProperty.override,
            "maxAllowedRamAndSwapMiB" to maxAllowedRamAndSwapMiBProperty.override,
            "controlFlowAnalysis.enabled" to controlFlowAnalysisDsl.enabledOverride,
        ) + listOf(
            "dataAndControlFlowAnalysis" to dataAndControlFlowAnalysisDsl,
            "cascadingFailuresAnalysis" to cascadingFailuresAnalysisDsl,
        ).flatMap { (kind, dsl) ->
            listOf(
                "$kind.enabled" to dsl.enabledOverride,
                "$kind.mode" to dsl.modeOverride,
                "$kind.showDataFlowDiagrams" to dsl.showDataFlowDiagramsOverride,
                "$kind.showControlFlowDiagrams" to dsl.showControlFlowDiagramsOverride,
                "$kind.showCombinedDataAndControlFlowDiagrams" to dsl.showCombinedDataAndControlFlowDiagramsOverride,
            )
        }
}

/**
 * Resolves the analyzer execution of an element through the scopes (element over group over the settings
 * defaults). The factory values of the analyses and their diagrams are the project-wide [legacySourceCode] block.
 */
internal fun resolveAnalyzerExecutionConfig(
    settingsDefaults: AnalyzerExecutionDsl?,
    settingsGroup: AnalyzerExecutionDsl?,
    element: AnalyzerExecutionDsl?,
    legacySourceCode: SourceCodeAnalysisConfig?,
): ResolvedExecutionConfig {
    // When there is no project-wide block, a default-constructed `SourceCodeAnalysisConfig`
    // supplies the analysis and diagram factory values.
    val legacy = legacySourceCode ?: SourceCodeAnalysisConfig()
    // `maxSinksPerSolver` and `maxAllowedRamAndSwapMiB` have a null factory value, so they stay
    // null unless some scope sets them. Both kinds fall back to depth `LEAF`, whatever the legacy
    // block says.
    val factory: Map<String, Any?> = mapOf(
        "evidenceMode" to AnalysisEvidenceMode.EVIDENCE,
        "timeoutPerRun" to 1.hours,
        "maxParallelAnalyzerExecutions" to 1,
        "maxSinksPerSolver" to null,
        "slicingEnabled" to true,
        "retryOnTimeout" to false,
        "maxAllowedRamAndSwapMiB" to null,
        "controlFlowAnalysis.enabled" to legacy.enableControlFlowAnalysis,
        "dataAndControlFlowAnalysis.enabled" to legacy.enableDataAndControlFlowAnalysis,
        "dataAndControlFlowAnalysis.mode" to AnalysisDepth.LEAF,
        "dataAndControlFlowAnalysis.showDataFlowDiagrams" to legacy.showDataFlowDiagrams,
        "dataAndControlFlowAnalysis.showControlFlowDiagrams" to legacy.showControlFlowDiagrams,
        "dataAndControlFlowAnalysis.showCombinedDataAndControlFlowDiagrams" to legacy.showCombinedDataAndControlFlowDiagrams,
        "cascadingFailuresAnalysis.enabled" to legacy.enableCascadingFailuresAnalysis,
        "cascadingFailuresAnalysis.mode" to AnalysisDepth.LEAF,
        "cascadingFailuresAnalysis.showDataFlowDiagrams" to legacy.showCascadingDataFlowDiagrams,
        "cascadingFailuresAnalysis.showControlFlowDiagrams" to legacy.showCascadingControlFlowDiagrams,
        "cascadingFailuresAnalysis.showCombinedDataAndControlFlowDiagrams" to
            legacy.showCascadingCombinedDataAndControlFlowDiagrams,
    )
    // A missing scope gives a null map, and `get` on it gives null. `resolveCascadingValue` passes
    // over null just like `Unset`, because only `Set` wins.
    val defaults = settingsDefaults?.overrides()
    val group = settingsGroup?.overrides()
    val own = element?.overrides()
    // Suppose the defaults set `timeoutPerRun` to 2 hours and the element sets it to 30 minutes.
    // The key then resolves to 30 minutes with source `ELEMENT`. If no scope sets it, it resolves
    // to 1 hour with source `FACTORY`.
    val resolved = factory.mapValues { (key, factoryValue) ->
        resolveCascadingValue(factoryValue, defaults?.get(key), group?.get(key), own?.get(key))
    }

    // `getValue` throws for a key that is not in the factory map. The cast is unchecked, so the
    // parameter receiving the result fixes its type.
    @Suppress("UNCHECKED_CAST")
    fun <T> value(key: String): T = resolved.getValue(key).value as T

    // Builds one analysis kind from the five keys prefixed with `name`. Both kinds share this
    // shape and differ only in their factory values.
    fun kind(name: String) = ResolvedAnalysisKindConfig(
        enabled = value("$name.enabled"),
        mode = value("$name.mode"),
        showDataFlowDiagrams = value("$name.showDataFlowDiagrams"),
        showControlFlowDiagrams = value("$name.showControlFlowDiagrams"),
        showCombinedDataAndControlFlowDiagrams = value("$name.showCombinedDataAndControlFlowDiagrams"),
    )
    // `valueSources` records the winning scope for every factory key, using the same key set as
    // `EXECUTION_DSL_VALUE_SOURCE_KEYS`.
    return ResolvedExecutionConfig(
        evidenceMode = value("evidenceMode"),
        timeoutPerRun = value("timeoutPerRun"),
        maxParallelAnalyzerExecutions = value("maxParallelAnalyzerExecutions"),
        maxSinksPerSolver = value("maxSinksPerSolver"),
        slicingEnabled = value("slicingEnabled"),
        retryOnTimeout = value("retryOnTimeout"),
        maxAllowedRamAndSwapMiB = value("maxAllowedRamAndSwapMiB"),
        controlFlowAnalysisEnabled = value("controlFlowAnalysis.enabled"),
        dataAndControlFlowAnalysis = kind("dataAndControlFlowAnalysis"),
        cascadingFailuresAnalysis = kind("cascadingFailuresAnalysis"),
        valueSources = resolved.mapValues { it.value.source },
    )
}
