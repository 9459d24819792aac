package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.StubsConfig
import ai.melrora.stig.metamodels.analysis.PathFeasibility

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

    init {
        // Only the provenance keys are checked, and copy() checks them again. The differences are
        // computed only on failure and sorted, so the same mismatch always gives the same message.
        require(valueSources.keys == INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS) {
            val missing = INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS - valueSources.keys
            val unexpected = valueSources.keys - INSTRUMENTATION_DSL_VALUE_SOURCE_KEYS
            "P5 DSL provenance schema mismatch: missing=${missing.sorted()}, unexpected=${unexpected.sorted()}"
        }
    }
}
