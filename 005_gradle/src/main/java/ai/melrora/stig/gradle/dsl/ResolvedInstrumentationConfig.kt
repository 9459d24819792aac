/*
 * Merges up to three optional InstrumentationDsl levels (defaults, group, element) with built-in
 * factory values into one ResolvedInstrumentationConfig, and records where each setting came from.
 * resolveInstrumentationConfig calls resolveCascadingValue once per setting, then puts each
 * result's value into the nested resolved configs and its source into a map keyed by dotted path.
 * The data class's init block checks that map's keys against
 * INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS, so the set, the map and the resolution code must be
 * edited together. Legacy diagram toggles are rejected whenever any level supplies them, and two
 * top-level plain nullable properties are first wrapped as overrides by
 * resolveNullableInstrumentationValue.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.StubsConfig
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL

/**
 * Fully resolved instrumentation configuration.
 *
 * The keys of [valueSources] must match [INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS] exactly.
 */
data class ResolvedInstrumentationConfig(
    val stubs: StubsConfig?,
    val harness: ResolvedHarnessConfig,
    val interfacePoints: ResolvedInterfacePointsConfig,
    val symbolVerification: ResolvedSymbolVerificationConfig,
    val pathFeasibility: PathFeasibility,
    val enableDetailedDiagramsForAllSinks: Boolean?,
    val valueSources: Map<String, DslValueSource>,
) {

    /**
     * Runs on every construction, including data-class copy, so a provenance map with a missing or
     * extra key can never exist in a built instance; a mismatch throws IllegalArgumentException.
     */
    init {
        // Set equality ignores order, so only the presence of keys matters, never their sequence
        // in the map.
        require(valueSources.keys == INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS) {
            // The difference sets are computed inside the message lambda, which runs only on
            // failure. For example, a map lacking "pathFeasibility" but holding "foo" reports
            // missing=[pathFeasibility], unexpected=[foo].
            val missing = INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS - valueSources.keys
            // Both lists are sorted so the message is stable regardless of set iteration order.
            val unexpected = valueSources.keys - INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS
            "P5 DSL provenance schema mismatch: missing=${missing.sorted()}, unexpected=${unexpected.sorted()}"
        }
    }
}

/**
 * Holds 23 dotted keys, one per setting resolved below. Adding a setting means adding its key here
 * and its entry to sourceMap, or construction fails.
 */
internal val INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS: Set<String> = setOf(
  "stubs.enabled",
  "stubs.iQuotePaths",
  "stubs.stubSources",
  "harness.enabled",
  "harness.appendFromConvention",
  "harness.lifecycleProfile",
  "harness.preCycleInitializationMethod",
  "harness.includes",
  "interfacePoints.mode",
  "interfacePoints.defaultAsil",
  "interfacePoints.entryPoints",
  "interfacePoints.topicsFile",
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
 * Any of the three levels may be null. A null level makes every safe-call chain yield null, so it
 * supplies no override for any setting. The levels are always handed to the resolver in defaults,
 * group, element order.
 */
internal fun resolveInstrumentationConfig(
  defaults: InstrumentationDsl?,
  group: InstrumentationDsl?,
  element: InstrumentationDsl?,
): ResolvedInstrumentationConfig {
  // The three stub values are resolved unconditionally, even when stubsConfig ends up null,
  // because their sources are always needed for the provenance map.
  val stubsEnabled = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.stubsDsl?.enabledOverride,
    groupOverride = group?.stubsDsl?.enabledOverride,
    elementOverride = element?.stubsDsl?.enabledOverride,
  )
  val stubIQuotePaths = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.stubsDsl?.iQuotePathsOverride,
    groupOverride = group?.stubsDsl?.iQuotePathsOverride,
    elementOverride = element?.stubsDsl?.iQuotePathsOverride,
  )
  val stubSources = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.stubsDsl?.stubSourcesOverride,
    groupOverride = group?.stubsDsl?.stubSourcesOverride,
    elementOverride = element?.stubsDsl?.stubSourcesOverride,
  )
  // Stubs are only configured when some level explicitly set one of the stub values
  val stubsConfig = if (listOf(defaults, group, element).any { it?.let { dsl -> dsl.stubsDsl?.enabledOverride?.isSet() == true || dsl.stubsDsl?.iQuotePathsOverride?.isSet() == true || dsl.stubsDsl?.stubSourcesOverride?.isSet() == true } == true }) {
    // Built as soon as one level set any one stub value. With only iQuotePaths set, enabled still
    // comes from resolution, which is the factory true unless some level set it. An override that
    // is not CascadingOverride.Set does not count here.
    StubsConfig(
      enabled = stubsEnabled.value,
      iQuotePaths = stubIQuotePaths.value,
      stubSources = stubSources.value,
    )
  } else {
    // Null means no level set a stub value; valueSources still records the three stub entries, and
    // their sources come from resolution.
    null
  }

  // Harness settings always produce a ResolvedHarnessConfig, unlike stubs; enabled and
  // appendFromConvention have the factory value true.
  val harnessEnabled = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.harnessDsl?.enabledOverride,
    groupOverride = group?.harnessDsl?.enabledOverride,
    elementOverride = element?.harnessDsl?.enabledOverride,
  )
  val appendFromConvention = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.harnessDsl?.appendFromConventionOverride,
    groupOverride = group?.harnessDsl?.appendFromConventionOverride,
    elementOverride = element?.harnessDsl?.appendFromConventionOverride,
  )
  // A null factory leaves lifecycleProfile null unless a level supplies one;
  // preCycleInitializationMethod below follows the same pattern.
  val lifecycleProfile = resolveCascadingValue(
    factory = null,
    defaultsOverride = defaults?.harnessDsl?.lifecycleProfileOverride,
    groupOverride = group?.harnessDsl?.lifecycleProfileOverride,
    elementOverride = element?.harnessDsl?.lifecycleProfileOverride,
  )
  val preCycleInitializationMethod = resolveCascadingValue(
    factory = null,
    defaultsOverride = defaults?.harnessDsl?.preCycleInitializationMethodOverride,
    groupOverride = group?.harnessDsl?.preCycleInitializationMethodOverride,
    elementOverride = element?.harnessDsl?.preCycleInitializationMethodOverride,
  )
  // List-valued settings here and below have an empty factory list.
  val harnessIncludes = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.harnessDsl?.includesOverride,
    groupOverride = group?.harnessDsl?.includesOverride,
    elementOverride = element?.harnessDsl?.includesOverride,
  )

  // Factory mode is LLVM_HARNESS_DISCOVERY and the factory default ASIL is ASIL.B.
  val interfaceMode = resolveCascadingValue(
    factory = InterfacePointMode.LLVM_HARNESS_DISCOVERY,
    defaultsOverride = defaults?.interfacePointsDsl?.modeOverride,
    groupOverride = group?.interfacePointsDsl?.modeOverride,
    elementOverride = element?.interfacePointsDsl?.modeOverride,
  )
  val defaultAsil = resolveCascadingValue(
    factory = ASIL.B,
    defaultsOverride = defaults?.interfacePointsDsl?.defaultAsilOverride,
    groupOverride = group?.interfacePointsDsl?.defaultAsilOverride,
    elementOverride = element?.interfacePointsDsl?.defaultAsilOverride,
  )
  val entryPoints = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.interfacePointsDsl?.entryPointsOverride,
    groupOverride = group?.interfacePointsDsl?.entryPointsOverride,
    elementOverride = element?.interfacePointsDsl?.entryPointsOverride,
  )
  // topicsFile and the annotation file default to null, meaning no file unless a level names one.
  val topicsFile = resolveCascadingValue(
    factory = null,
    defaultsOverride = defaults?.interfacePointsDsl?.topicsFileOverride,
    groupOverride = group?.interfacePointsDsl?.topicsFileOverride,
    elementOverride = element?.interfacePointsDsl?.topicsFileOverride,
  )
  val annotationFile = resolveCascadingValue(
    factory = null,
    defaultsOverride = defaults?.interfacePointsDsl?.interfacePointsAnnotationFileOverride,
    groupOverride = group?.interfacePointsDsl?.interfacePointsAnnotationFileOverride,
    elementOverride = element?.interfacePointsDsl?.interfacePointsAnnotationFileOverride,
  )
  val sources = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.interfacePointsDsl?.sourcesOverride,
    groupOverride = group?.interfacePointsDsl?.sourcesOverride,
    elementOverride = element?.interfacePointsDsl?.sourcesOverride,
  )
  val sinks = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.interfacePointsDsl?.sinksOverride,
    groupOverride = group?.interfacePointsDsl?.sinksOverride,
    elementOverride = element?.interfacePointsDsl?.sinksOverride,
  )
  val sanitizers = resolveCascadingValue(
    factory = emptyList(),
    defaultsOverride = defaults?.interfacePointsDsl?.sanitizersOverride,
    groupOverride = group?.interfacePointsDsl?.sanitizersOverride,
    elementOverride = element?.interfacePointsDsl?.sanitizersOverride,
  )
  // The three diagram toggles, all with factory true, are resolved only so the check below can see
  // whether any level touched them.
  val separateControlFlowDiagrams = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.interfacePointsDsl?.diagramsDsl?.separateControlFlowOverride,
    groupOverride = group?.interfacePointsDsl?.diagramsDsl?.separateControlFlowOverride,
    elementOverride = element?.interfacePointsDsl?.diagramsDsl?.separateControlFlowOverride,
  )
  val separateDataFlowDiagrams = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.interfacePointsDsl?.diagramsDsl?.separateDataFlowOverride,
    groupOverride = group?.interfacePointsDsl?.diagramsDsl?.separateDataFlowOverride,
    elementOverride = element?.interfacePointsDsl?.diagramsDsl?.separateDataFlowOverride,
  )
  val combinedControlAndDataFlowDiagrams = resolveCascadingValue(
    factory = true,
    defaultsOverride = defaults?.interfacePointsDsl?.diagramsDsl?.combinedControlAndDataFlowOverride,
    groupOverride = group?.interfacePointsDsl?.diagramsDsl?.combinedControlAndDataFlowOverride,
    elementOverride = element?.interfacePointsDsl?.diagramsDsl?.combinedControlAndDataFlowOverride,
  )
  // Picks the first toggle whose source is not FACTORY. A non-null result means some level
  // configured at least one of the three.
  val configuredLegacyDiagramValue = listOf(
    separateControlFlowDiagrams,
    separateDataFlowDiagrams,
    combinedControlAndDataFlowDiagrams,
  ).firstOrNull { it.source != DslValueSource.FACTORY }
  // Throws, failing the whole resolution, if any level set a diagram toggle. When it passes, all
  // three resolved values reach ResolvedInterfacePointsConfig with their factory value.
  require(configuredLegacyDiagramValue == null) {
    "analysisInstrumentation.interfacePoints.diagrams is not consumed by the current analysis pipeline; configure analyzerExecution.dataAndControlFlowAnalysis or cascadingFailuresAnalysis diagram toggles instead."
  }

  // Factory mode is CHECK_ALL_UNDEFINED_SYMBOLS.
  val verificationMode = resolveCascadingValue(
    factory = SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS,
    defaultsOverride = defaults?.symbolVerificationDsl?.modeOverride,
    groupOverride = group?.symbolVerificationDsl?.modeOverride,
    elementOverride = element?.symbolVerificationDsl?.modeOverride,
  )
  // The factory ignore list holds four patterns and applies when no level supplies its own.
  val ignorePatterns = resolveCascadingValue(
    factory = listOf("__cxa_*", "_Unwind_*", "__gxx_*", "__cxx_*"),
    defaultsOverride = defaults?.symbolVerificationDsl?.ignorePatternsOverride,
    groupOverride = group?.symbolVerificationDsl?.ignorePatternsOverride,
    elementOverride = element?.symbolVerificationDsl?.ignorePatternsOverride,
  )

  // pathFeasibility is a plain nullable property on each level, so it goes through the wrapper
  // rather than an override object.
  val pathFeasibility = resolveNullableInstrumentationValue(
    factory = PathFeasibility.NO_CHECK,
    defaults = defaults?.pathFeasibility,
    group = group?.pathFeasibility,
    element = element?.pathFeasibility,
  )
  // With a null factory, this stays null unless some level sets a non-null value.
  val enableDetailedDiagramsForAllSinks = resolveNullableInstrumentationValue(
    factory = null,
    defaults = defaults?.enableDetailedDiagramsForAllSinks,
    group = group?.enableDetailedDiagramsForAllSinks,
    element = element?.enableDetailedDiagramsForAllSinks,
  )
  // Must hold exactly the keys of INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS; the constructor rejects
  // any difference.
  val sourceMap = mapOf(
    "stubs.enabled" to stubsEnabled.source,
    "stubs.iQuotePaths" to stubIQuotePaths.source,
    "stubs.stubSources" to stubSources.source,
    "harness.enabled" to harnessEnabled.source,
    "harness.appendFromConvention" to appendFromConvention.source,
    "harness.lifecycleProfile" to lifecycleProfile.source,
    "harness.preCycleInitializationMethod" to preCycleInitializationMethod.source,
    "harness.includes" to harnessIncludes.source,
    "interfacePoints.mode" to interfaceMode.source,
    "interfacePoints.defaultAsil" to defaultAsil.source,
    "interfacePoints.entryPoints" to entryPoints.source,
    "interfacePoints.topicsFile" to topicsFile.source,
    "interfacePoints.interfacePointsAnnotationFile" to annotationFile.source,
    "interfacePoints.sources" to sources.source,
    "interfacePoints.sinks" to sinks.source,
    "interfacePoints.sanitizers" to sanitizers.source,
    "interfacePoints.diagrams.separateControlFlow" to separateControlFlowDiagrams.source,
    "interfacePoints.diagrams.separateDataFlow" to separateDataFlowDiagrams.source,
    "interfacePoints.diagrams.combinedControlAndDataFlow" to combinedControlAndDataFlowDiagrams.source,
    "symbolVerification.mode" to verificationMode.source,
    "symbolVerification.ignorePatterns" to ignorePatterns.source,
    "pathFeasibility" to pathFeasibility.source,
    "enableDetailedDiagramsForAllSinks" to enableDetailedDiagramsForAllSinks.source,
  )
  // Assembles the nested configs from the resolved values. pathFeasibility.value has type
  // PathFeasibility?, because the wrapper returns a nullable result, so the elvis restores the
  // non-null NO_CHECK.
  return ResolvedInstrumentationConfig(
    stubs = stubsConfig,
    harness = ResolvedHarnessConfig(
      enabled = harnessEnabled.value,
      appendFromConvention = appendFromConvention.value,
      lifecycleProfile = lifecycleProfile.value,
      preCycleInitializationMethod = preCycleInitializationMethod.value,
      includes = harnessIncludes.value,
    ),
    interfacePoints = ResolvedInterfacePointsConfig(
      mode = interfaceMode.value,
      defaultAsil = defaultAsil.value,
      entryPoints = entryPoints.value,
      topicsFile = topicsFile.value,
      interfacePointsAnnotationFile = annotationFile.value,
      sources = sources.value,
      sinks = sinks.value,
      sanitizers = sanitizers.value,
      separateControlFlowDiagrams = separateControlFlowDiagrams.value,
      separateDataFlowDiagrams = separateDataFlowDiagrams.value,
      combinedControlAndDataFlowDiagrams = combinedControlAndDataFlowDiagrams.value,
    ),
    symbolVerification = ResolvedSymbolVerificationConfig(
      mode = verificationMode.value,
      ignorePatterns = ignorePatterns.value,
    ),
    pathFeasibility = pathFeasibility.value ?: PathFeasibility.NO_CHECK,
    enableDetailedDiagramsForAllSinks = enableDetailedDiagramsForAllSinks.value,
    valueSources = sourceMap,
  )
}

/**
 * Counts an override as set only when it is the CascadingOverride.Set subtype; every other subtype
 * is treated as unset by the stubs check.
 */
private fun CascadingOverride<*>.isSet(): Boolean = this is CascadingOverride.Set<*>

/**
 * Adapts plain nullable DSL properties to the override model: a non-null value becomes
 * CascadingOverride.Set, and null becomes no override. A level therefore cannot explicitly supply
 * null, because null cannot be told apart from not written.
 */
private fun <T : Any> resolveNullableInstrumentationValue(
  factory: T?,
  defaults: T? = null,
  group: T? = null,
  element: T? = null,
): ResolvedDslValue<T?> {
  // Delegates to the same resolver as the other settings, so these two values also carry a
  // DslValueSource for the provenance map.
  return resolveCascadingValue(
    factory = factory,
    defaultsOverride = defaults?.let { CascadingOverride.Set(it) },
    groupOverride = group?.let { CascadingOverride.Set(it) },
    elementOverride = element?.let { CascadingOverride.Set(it) },
  )
}
