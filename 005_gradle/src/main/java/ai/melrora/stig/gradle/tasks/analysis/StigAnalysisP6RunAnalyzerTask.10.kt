package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol
import ai.melrora.stig.problems.ProblemSeverity
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

// Nested value types that hold provisional analysis boundaries, the analysis report,
// run input snapshots and scoped commands.
@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Each boundary must give reviewStatus and problems, since they have no defaults. Severity
     * falls back to HIGH unless lowered, and mangledSymbol and reason stay null when not supplied.
     */
    data class ProvisionalAnalysisBoundary(
        val identity: String,
        val kind: String,
        val symbol: String,
        val mangledSymbol: String? = null,
        val reason: String? = null,
        val exactMatchedSymbols: List<String> = emptyList(),
        val ownerCompilationUnits: List<String> = emptyList(),
        val ownerSourceLocations: List<String> = emptyList(),
        val reviewStatus: BitcodeTransformReviewStatus,
        val severity: ProblemSeverity = ProblemSeverity.HIGH,
        val problems: List<String>,
        val p5Evidence: List<String> = emptyList()
    )

    /**
     * The warning is nullable, so a report may carry none, and unresolvedApplicationSymbols is
     * empty unless given.
     */
    private data class ProvisionalAnalysisReport(
        val evidenceMode: AnalysisEvidenceMode,
        val evidenceReady: Boolean,
        val warning: String?,
        val boundaries: List<ProvisionalAnalysisBoundary>,
        val unresolvedApplicationSymbols: List<UnresolvedApplicationSymbol> = emptyList()
    )

    /**
     * moduleSizes defaults to an empty map, so the two counts can be recorded without any
     * per-module sizes.
     */
    private data class RunInputSnapshot(
        val compilationUnitsCount: Int,
        val moduleCount: Int,
        val moduleSizes: Map<String, Long> = emptyMap()
    )

    /**
     * scopeName is nullable, so a command may have no scope.
     */
    private data class ScopedCommand(
        val command: List<String>,
        val scopeName: String?
    )
}
