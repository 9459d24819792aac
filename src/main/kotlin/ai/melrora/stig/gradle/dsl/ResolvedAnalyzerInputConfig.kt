/*
 * Resolves the analyzer-input DSL of one element by merging three optional scopes (defaults,
 * group, element) setting by setting, and records which scope supplied each setting.
 * resolveAnalyzerInputConfig reads each sub-DSL (stubs, harness, interface points, symbol
 * verification) plus two top-level values at all three levels. It passes each setting with a
 * factory value to resolveCascadingValue and assembles the resolved values into the Resolved* data
 * classes. Every setting's source goes into valueSources under a fixed key, and the init block of
 * ResolvedAnalyzerInputConfig rejects any map whose keys differ from
 * ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS, so those three places must change together.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.config.StubsConfig
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.references.StigRepoFile

/**
 * Provenance keys that every resolved config must carry, one per resolved setting, named as
 * sub-DSL dot setting. The init check compares key sets, so order here does not matter but
 * spelling does. Adding a setting means adding its key here and a matching entry in the
 * valueSources map built below, or construction throws.
 */
internal val ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS: Set<String> = setOf(
    "stubs.enabled",
    "stubs.iQuotePaths",
    "stubs.stubSources",
    "harness.enabled",
    "harness.lifecycleProfile",
    "harness.activityContextType",
    "harness.preCycleInitializationMethod",
    "harness.includes",
    "interfacePoints.mode",
    "interfacePoints.defaultAsil",
    "interfacePoints.entryPoints",
    "interfacePoints.topicsFile",
    "interfacePoints.topicNamespace",
    "interfacePoints.interfacePointsAnnotationFile",
    "interfacePoints.sources",
    "interfacePoints.sinks",
    "interfacePoints.sanitizers",
    "interfacePoints.diagrams.separateControlFlow",
    "interfacePoints.diagrams.separateDataFlow",
    "interfacePoints.diagrams.combinedControlAndDataFlow",
    "symbolVerification.mode",
    "symbolVerification.ignorePatterns",
    "pathFeasibility",
    "enableDetailedDiagramsForAllSinks",
)

/**
 * Any scope may be null, in which case every lookup on it yields null and that level contributes
 * nothing. Each resolveCascadingValue call receives the factory value and the three overrides in
 * order from least to most specific scope. It returns a ResolvedDslValue whose value feeds the
 * result and whose source feeds valueSources. Throws IllegalArgumentException when any level sets
 * a diagram toggle under interfacePoints.
 */
internal fun resolveAnalyzerInputConfig(
    defaults: AnalyzerInputDsl?,
    group: AnalyzerInputDsl?,
    element: AnalyzerInputDsl?,
): ResolvedAnalyzerInputConfig {
    // Each sub-DSL is read once per scope; a null scope gives a null sub-DSL, which the any check
    // below and the safe calls treat as unset.
    val defaultStubs = defaults?.stubsDsl
    val groupStubs = group?.stubsDsl
    val elementStubs = element?.stubsDsl
    // A stubs config is only produced when some level explicitly sets a stubs option.
    val stubsConfigured = listOf(defaultStubs, groupStubs, elementStubs).any { stubs ->
        stubs != null && listOf(
            stubs.enabledOverride,
            stubs.iQuotePathsOverride,
            stubs.stubSourcesOverride,
        ).any(::isSet)
    }
    // Resolved even when no level configures stubs. The value is then dropped because stubs
    // becomes null, but its source still goes into valueSources, since every key must be present.
    val stubsEnabledValue = resolveCascadingValue(
        factoryValue = true,
        defaultsValue = defaultStubs?.enabledOverride,
        groupValue = groupStubs?.enabledOverride,
        elementValue = elementStubs?.enabledOverride,
    )
    val stubsIQuotePathsValue = resolveCascadingValue(
        factoryValue = emptyList<String>(),
        defaultsValue = defaultStubs?.iQuotePathsOverride,
        groupValue = groupStubs?.iQuotePathsOverride,
        elementValue = elementStubs?.iQuotePathsOverride,
    )
    val stubsStubSourcesValue = resolveCascadingValue(
        factoryValue = emptyList<String>(),
        defaultsValue = defaultStubs?.stubSourcesOverride,
        groupValue = groupStubs?.stubSourcesOverride,
        elementValue = elementStubs?.stubSourcesOverride,
    )

    // Unlike stubs, the harness section is always built, so an element with no harness settings at
    // any level still gets a ResolvedHarnessConfig resting on the factory values given below.
    val defaultHarness = defaults?.harnessDsl
    val groupHarness = group?.harnessDsl
    val elementHarness = element?.harnessDsl

    val harnessEnabledValue = resolveCascadingValue(
        factoryValue = true,
        defaultsValue = defaultHarness?.enabledOverride,
        groupValue = groupHarness?.enabledOverride,
        elementValue = elementHarness?.enabledOverride,
    )
    // The explicit type argument is needed because the factory value is null; without it T would
    // be inferred from null alone and the result would not carry the profile type.
    val harnessLifecycleProfileValue = resolveCascadingValue<SourceCodeAnalysisLifecycleProfile?>(
        factoryValue = null,
        defaultsValue = defaultHarness?.lifecycleProfileOverride,
        groupValue = groupHarness?.lifecycleProfileOverride,
        elementValue = elementHarness?.lifecycleProfileOverride,
    )
    val harnessActivityContextTypeValue = resolveCascadingValue<String?>(
        factoryValue = null,
        defaultsValue = defaultHarness?.activityContextTypeOverride,
        groupValue = groupHarness?.activityContextTypeOverride,
        elementValue = elementHarness?.activityContextTypeOverride,
    )
    val harnessPreCycleInitializationMethodValue = resolveCascadingValue<String?>(
        factoryValue = null,
        defaultsValue = defaultHarness?.preCycleInitializationMethodOverride,
        groupValue = groupHarness?.preCycleInitializationMethodOverride,
        elementValue = elementHarness?.preCycleInitializationMethodOverride,
    )
    val harnessIncludesValue = resolveCascadingValue(
        factoryValue = emptyList<String>(),
        defaultsValue = defaultHarness?.includesOverride,
        groupValue = groupHarness?.includesOverride,
        elementValue = elementHarness?.includesOverride,
    )

    // interfacePointsDsl also holds the nested diagramsDsl that is read further down for the
    // diagram toggles.
    val defaultInterface = defaults?.interfacePointsDsl
    val groupInterface = group?.interfacePointsDsl
    val elementInterface = element?.interfacePointsDsl

    // Factory mode LLVM_HARNESS_DISCOVERY and factory ASIL B are the fallbacks when no scope sets
    // an override.
    val interfaceModeValue = resolveCascadingValue(
        factoryValue = InterfacePointMode.LLVM_HARNESS_DISCOVERY,
        defaultsValue = defaultInterface?.modeOverride,
        groupValue = groupInterface?.modeOverride,
        elementValue = elementInterface?.modeOverride,
    )
    val defaultAsilValue = resolveCascadingValue(
        factoryValue = ASIL.B,
        defaultsValue = defaultInterface?.defaultAsilOverride,
        groupValue = groupInterface?.defaultAsilOverride,
        elementValue = elementInterface?.defaultAsilOverride,
    )
    val entryPointsValue = resolveCascadingValue(
        factoryValue = emptyList<String>(),
        defaultsValue = defaultInterface?.entryPointsOverride,
        groupValue = groupInterface?.entryPointsOverride,
        elementValue = elementInterface?.entryPointsOverride,
    )
    val topicsFileValue = resolveCascadingValue<StigRepoFile?>(
        factoryValue = null,
        defaultsValue = defaultInterface?.topicsFileOverride,
        groupValue = groupInterface?.topicsFileOverride,
        elementValue = elementInterface?.topicsFileOverride,
    )
    val topicNamespaceValue = resolveCascadingValue<String?>(
        factoryValue = null,
        defaultsValue = defaultInterface?.topicNamespaceOverride,
        groupValue = groupInterface?.topicNamespaceOverride,
        elementValue = elementInterface?.topicNamespaceOverride,
    )
    val annotationFileValue = resolveCascadingValue<StigRepoFile?>(
        factoryValue = null,
        defaultsValue = defaultInterface?.interfacePointsAnnotationFileOverride,
        groupValue = groupInterface?.interfacePointsAnnotationFileOverride,
        elementValue = elementInterface?.interfacePointsAnnotationFileOverride,
    )
    val sourcesValue = resolveCascadingValue(
        factoryValue = emptyList<DslDeclaredInterfacePoint>(),
        defaultsValue = defaultInterface?.sourcesOverride,
        groupValue = groupInterface?.sourcesOverride,
        elementValue = elementInterface?.sourcesOverride,
    )
    val sinksValue = resolveCascadingValue(
        factoryValue = emptyList<DslDeclaredInterfacePoint>(),
        defaultsValue = defaultInterface?.sinksOverride,
        groupValue = groupInterface?.sinksOverride,
        elementValue = elementInterface?.sinksOverride,
    )
    val sanitizersValue = resolveCascadingValue(
        factoryValue = emptyList<String>(),
        defaultsValue = defaultInterface?.sanitizersOverride,
        groupValue = groupInterface?.sanitizersOverride,
        elementValue = elementInterface?.sanitizersOverride,
    )

    val defaultSymbol = defaults?.symbolVerificationDsl
    val groupSymbol = group?.symbolVerificationDsl
    val elementSymbol = element?.symbolVerificationDsl

    val symbolModeValue = resolveCascadingValue(
        factoryValue = SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS,
        defaultsValue = defaultSymbol?.modeOverride,
        groupValue = groupSymbol?.modeOverride,
        elementValue = elementSymbol?.modeOverride,
    )
    // This function does not concatenate lists; whichever list resolveCascadingValue picks, the
    // factory list or a scope's own, is used as is.
    val symbolIgnorePatternsValue = resolveCascadingValue(
        factoryValue = listOf("__cxa_*", "_Unwind_*", "__gxx_*", "__cxx_*"),
        defaultsValue = defaultSymbol?.ignorePatternsOverride,
        groupValue = groupSymbol?.ignorePatternsOverride,
        elementValue = elementSymbol?.ignorePatternsOverride,
    )

    // pathFeasibility and enableDetailedDiagramsForAllSinks are plain nullable properties on the
    // scopes rather than CascadingOverride values, so they go through
    // resolveNullableAnalyzerInputValue, where null at a level counts as unset.
    val pathFeasibilityValue = resolveNullableAnalyzerInputValue(
        factoryValue = PathFeasibility.NO_CHECK,
        defaultsValue = defaults?.pathFeasibility,
        groupValue = group?.pathFeasibility,
        elementValue = element?.pathFeasibility,
    )
    // The null factory value keeps this setting tri-state. The resolved value can be null, and the
    // Boolean? field of the result passes it through unchanged.
    val enableDetailedDiagramsForAllSinksValue = resolveNullableAnalyzerInputValue(
        factoryValue = null,
        defaultsValue = defaults?.enableDetailedDiagramsForAllSinks,
        groupValue = group?.enableDetailedDiagramsForAllSinks,
        elementValue = element?.enableDetailedDiagramsForAllSinks,
    )

    // The diagram toggles are resolved only so their sources can be checked below and recorded.
    // diagramsDsl may itself be null at any scope, and the safe calls turn that into a null
    // override.
    val separateControlFlowDiagramsValue = resolveCascadingValue(
        factoryValue = true,
        defaultsValue = defaultInterface?.diagramsDsl?.separateControlFlowOverride,
        groupValue = groupInterface?.diagramsDsl?.separateControlFlowOverride,
        elementValue = elementInterface?.diagramsDsl?.separateControlFlowOverride,
    )
    val separateDataFlowDiagramsValue = resolveCascadingValue(
        factoryValue = true,
        defaultsValue = defaultInterface?.diagramsDsl?.separateDataFlowOverride,
        groupValue = groupInterface?.diagramsDsl?.separateDataFlowOverride,
        elementValue = elementInterface?.diagramsDsl?.separateDataFlowOverride,
    )
    val combinedControlAndDataFlowDiagramsValue = resolveCascadingValue(
        factoryValue = true,
        defaultsValue = defaultInterface?.diagramsDsl?.combinedControlAndDataFlowOverride,
        groupValue = groupInterface?.diagramsDsl?.combinedControlAndDataFlowOverride,
        elementValue = elementInterface?.diagramsDsl?.combinedControlAndDataFlowOverride,
    )
    // The diagram toggles under interfacePoints are rejected as soon as any level sets one.
    val unsupportedDiagramSource = listOf(
        separateControlFlowDiagramsValue,
        separateDataFlowDiagramsValue,
        combinedControlAndDataFlowDiagramsValue,
    ).firstOrNull { it.source != DslValueSource.FACTORY }
    // The check runs before the result is built, so a single set toggle at any scope fails the
    // whole resolution. It compares sources only, never values, so the value a scope assigns makes
    // no difference to whether this throws.
    require(unsupportedDiagramSource == null) {
        "analyzerInput.interfacePoints.diagrams is not consumed by the current analysis pipeline; configure " +
            "analyzerExecution.dataAndControlFlowAnalysis or cascadingFailuresAnalysis diagram toggles instead."
    }

    // stubs is null unless stubsConfigured, which lets consumers tell a stubs section that was
    // never mentioned from one that was configured; every other section is always present. For
    // pathFeasibility, the elvis fallback equals the factory value and narrows the nullable result
    // to the non-null field type.
    return ResolvedAnalyzerInputConfig(
        stubs = if (stubsConfigured) StubsConfig(
            enabled = stubsEnabledValue.value,
            iQuotePaths = stubsIQuotePathsValue.value,
            stubSourceFiles = stubsStubSourcesValue.value,
        ) else null,
        harness = ResolvedHarnessConfig(
            enabled = harnessEnabledValue.value,
            lifecycleProfile = harnessLifecycleProfileValue.value,
            activityContextType = harnessActivityContextTypeValue.value,
            preCycleInitializationMethod = harnessPreCycleInitializationMethodValue.value,
            includes = harnessIncludesValue.value,
        ),
        interfacePoints = ResolvedInterfacePointsConfig(
            mode = interfaceModeValue.value,
            defaultAsil = defaultAsilValue.value,
            entryPoints = entryPointsValue.value,
            topicsFile = topicsFileValue.value,
            topicNamespace = topicNamespaceValue.value,
            interfacePointsAnnotationFile = annotationFileValue.value,
            sources = sourcesValue.value,
            sinks = sinksValue.value,
            sanitizers = sanitizersValue.value,
            separateControlFlowDiagrams = separateControlFlowDiagramsValue.value,
            separateDataFlowDiagrams = separateDataFlowDiagramsValue.value,
            combinedControlAndDataFlowDiagrams = combinedControlAndDataFlowDiagramsValue.value,
        ),
        symbolVerification = ResolvedSymbolVerificationConfig(
            mode = symbolModeValue.value,
            ignorePatterns = symbolIgnorePatternsValue.value,
        ),
        pathFeasibility = pathFeasibilityValue.value ?: PathFeasibility.NO_CHECK,
        enableDetailedDiagramsForAllSinks = enableDetailedDiagramsForAllSinksValue.value,
        valueSources = mapOf(
            "stubs.enabled" to stubsEnabledValue.source,
            "stubs.iQuotePaths" to stubsIQuotePathsValue.source,
            "stubs.stubSources" to stubsStubSourcesValue.source,
            "harness.enabled" to harnessEnabledValue.source,
            "harness.lifecycleProfile" to harnessLifecycleProfileValue.source,
            "harness.activityContextType" to harnessActivityContextTypeValue.source,
            "harness.preCycleInitializationMethod" to harnessPreCycleInitializationMethodValue.source,
            "harness.includes" to harnessIncludesValue.source,
            "interfacePoints.mode" to interfaceModeValue.source,
            "interfacePoints.defaultAsil" to defaultAsilValue.source,
            "interfacePoints.entryPoints" to entryPointsValue.source,
            "interfacePoints.topicsFile" to topicsFileValue.source,
            "interfacePoints.topicNamespace" to topicNamespaceValue.source,
            "interfacePoints.interfacePointsAnnotationFile" to annotationFileValue.source,
            "interfacePoints.sources" to sourcesValue.source,
            "interfacePoints.sinks" to sinksValue.source,
            "interfacePoints.sanitizers" to sanitizersValue.source,
            "interfacePoints.diagrams.separateControlFlow" to separateControlFlowDiagramsValue.source,
            "interfacePoints.diagrams.separateDataFlow" to separateDataFlowDiagramsValue.source,
            "interfacePoints.diagrams.combinedControlAndDataFlow" to combinedControlAndDataFlowDiagramsValue.source,
            "symbolVerification.mode" to symbolModeValue.source,
            "symbolVerification.ignorePatterns" to symbolIgnorePatternsValue.source,
            "pathFeasibility" to pathFeasibilityValue.source,
            "enableDetailedDiagramsForAllSinks" to enableDetailedDiagramsForAllSinksValue.source,
        ),
    )
}

/**
 * True only for the Set variant; null and any other CascadingOverride subtype count as not set,
 * and this alone decides whether stubs is produced.
 */
private fun isSet(cascadingOverride: CascadingOverride<*>?): Boolean =
    cascadingOverride is CascadingOverride.Set<*>

/**
 * Adapts plain nullable scope values to resolveCascadingValue by wrapping each non-null value in
 * CascadingOverride.Set and passing null through. A scope therefore has no way to express an
 * explicit null. Example: the group sets NO_CHECK and the other scopes leave it null; only the
 * group value is wrapped, and the defaults and element arguments arrive as null.
 */
private fun <T : Any> resolveNullableAnalyzerInputValue(
    factoryValue: T?,
    defaultsValue: T? = null,
    groupValue: T? = null,
    elementValue: T? = null,
): ResolvedDslValue<T?> = resolveCascadingValue(
    factoryValue = factoryValue,
    defaultsValue = defaultsValue?.let { CascadingOverride.Set(it) },
    groupValue = groupValue?.let { CascadingOverride.Set(it) },
    elementValue = elementValue?.let { CascadingOverride.Set(it) },
)

/** The analysis harness of an element, resolved through the scopes. */
data class ResolvedHarnessConfig(
    val enabled: Boolean,
    val lifecycleProfile: SourceCodeAnalysisLifecycleProfile?,
    val activityContextType: String?,
    val preCycleInitializationMethod: String?,
    val includes: List<String>,
)

/** The interface points of an element, resolved through the scopes. */
data class ResolvedInterfacePointsConfig(
    val mode: InterfacePointMode,
    val defaultAsil: ASIL,
    val entryPoints: List<String>,
    val topicsFile: StigRepoFile?,
    val topicNamespace: String?,
    val interfacePointsAnnotationFile: StigRepoFile?,
    val sources: List<DslDeclaredInterfacePoint>,
    val sinks: List<DslDeclaredInterfacePoint>,
    val sanitizers: List<String>,
    val separateControlFlowDiagrams: Boolean,
    val separateDataFlowDiagrams: Boolean,
    val combinedControlAndDataFlowDiagrams: Boolean,
)

/** The undefined-symbol verification of an element, resolved through the scopes. */
data class ResolvedSymbolVerificationConfig(
    val mode: SymbolVerificationMode,
    val ignorePatterns: List<String>,
)

/**
 * The analyzer input of an element resolved through the scopes, with the scope each setting came from; the keys
 * of [valueSources] are exactly [ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS].
 */
data class ResolvedAnalyzerInputConfig(
    val stubs: StubsConfig?,
    val harness: ResolvedHarnessConfig,
    val interfacePoints: ResolvedInterfacePointsConfig,
    val symbolVerification: ResolvedSymbolVerificationConfig,
    val pathFeasibility: PathFeasibility,
    val enableDetailedDiagramsForAllSinks: Boolean?,
    val valueSources: Map<String, DslValueSource>,
) {
    // Construction fails with IllegalArgumentException whenever the key set differs, so
    // resolveAnalyzerInputConfig omitting or misspelling a key fails here rather than downstream.
    init {
        require(valueSources.keys == ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS) {
            // Both differences are computed only when the check fails, because the message lambda
            // runs lazily, and sorting keeps the message independent of set iteration order.
            // Example: a map holding "pathfeasibility" instead of "pathFeasibility" reports
            // missing=[pathFeasibility], unexpected=[pathfeasibility].
            val missing = ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS - valueSources.keys
            val unexpected = valueSources.keys - ANALYZER_INPUT_DSL_VALUE_SOURCE_KEYS
            "Analyzer input DSL provenance schema mismatch: missing=${missing.sorted()}, unexpected=${unexpected.sorted()}"
        }
    }
}
