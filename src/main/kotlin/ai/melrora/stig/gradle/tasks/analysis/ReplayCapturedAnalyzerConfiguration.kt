package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Captured analyzer configuration; unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class ReplayCapturedAnalyzerConfiguration(
    val solver: String = "",
    val alias: String = "",
    val callGraph: String = "",
    val pathFeasibility: String = "",
    val analysisKind: String = "",
    val entryPoints: List<String> = emptyList(),
    val configuredSources: List<String> = emptyList(),
    val configuredSinks: List<String> = emptyList(),
    val maxSinksPerSolver: Int? = null,
    val emitLeaks: Boolean = false,
    val emitDataFlowGraph: Boolean = false,
    val emitControlFlowGraph: Boolean = false,
    val emitFeasibility: Boolean = false,
)
