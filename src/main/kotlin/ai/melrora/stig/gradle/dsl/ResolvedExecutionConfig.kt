package ai.melrora.stig.gradle.dsl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Fully-resolved analyzer execution configuration.
 *
 * @property evidenceMode Requested evidence mode.
 * @property timeoutPerRun Timeout for a single analyzer run; at least 1 second and at most [Int.MAX_VALUE] whole seconds.
 * @property maxParallelAnalyzerExecutions Maximum number of analyzer executions run in parallel; at least 1.
 * @property maxSinksPerSolver Maximum sinks per solver. Must be positive or null.
 * @property slicingEnabled Whether slicing is enabled.
 * @property retryOnTimeout Whether a run is retried after a timeout.
 * @property maxAllowedRamAndSwapMiB Allowed RAM and swap in MiB. Must be positive or null.
 * @property controlFlowAnalysisEnabled Whether control-flow analysis is enabled.
 * @property dataAndControlFlowAnalysis Effective data/control-flow analysis options.
 * @property cascadingFailuresAnalysis Effective cascading-failure analysis options.
 * @property valueSources Provenance of each DSL value; keys must match [EXECUTION_DSL_VALUE_SOURCE_KEYS] exactly.
 */
data class ResolvedExecutionConfig(
    val evidenceMode: AnalysisEvidenceMode,
    val timeoutPerRun: Duration,
    val maxParallelAnalyzerExecutions: Int,
    val maxSinksPerSolver: Int?,
    val slicingEnabled: Boolean,
    val retryOnTimeout: Boolean,
    val maxAllowedRamAndSwapMiB: Int?,
    val controlFlowAnalysisEnabled: Boolean,
    val dataAndControlFlowAnalysis: ResolvedAnalysisKindConfig,
    val cascadingFailuresAnalysis: ResolvedAnalysisKindConfig,
    val valueSources: Map<String, DslValueSource>,
) {

    /**
     * Every check throws IllegalArgumentException, and copy() runs them again, so no instance ever
     * holds a value outside these ranges.
     */
    init {
        // Zero, negative and sub-second timeouts such as 500 ms fail here.
        require(timeoutPerRun >= 1.seconds) {
            "analyzerExecution.timeoutPerRun must be at least 1 second, got $timeoutPerRun"
        }
        // Sub-second remainders are truncated first, so 2147483647.9 s still passes;
        // Duration.INFINITE reports Long.MAX_VALUE whole seconds and fails here.
        require(timeoutPerRun.inWholeSeconds <= Int.MAX_VALUE.toLong()) {
            "analyzerExecution.timeoutPerRun exceeds the supported ${Int.MAX_VALUE}-second task limit: $timeoutPerRun"
        }
        require(maxParallelAnalyzerExecutions >= 1) {
            "analyzerExecution.maxParallelAnalyzerExecutions must be at least 1, got $maxParallelAnalyzerExecutions"
        }
        // Zero fails here rather than being treated like null.
        require(maxSinksPerSolver == null || maxSinksPerSolver > 0) {
            "analyzerExecution.maxSinksPerSolver must be positive or null, got $maxSinksPerSolver"
        }
        require(maxAllowedRamAndSwapMiB == null || maxAllowedRamAndSwapMiB > 0) {
            "analyzerExecution.maxAllowedRamAndSwapMiB must be positive or null, got $maxAllowedRamAndSwapMiB"
        }
        // Set equality ignores order but fails on a missing or an extra key; the lambda builds the
        // sorted differences only on failure, so the message is stable.
        require(valueSources.keys == EXECUTION_DSL_VALUE_SOURCE_KEYS) {
            val missing = EXECUTION_DSL_VALUE_SOURCE_KEYS - valueSources.keys
            val unexpected = valueSources.keys - EXECUTION_DSL_VALUE_SOURCE_KEYS
            "P6 DSL provenance schema mismatch: missing=${missing.sorted()}, unexpected=${unexpected.sorted()}"
        }
    }
}
