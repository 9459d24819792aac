package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import java.io.File

/** Whether the final analyzer input is symbol-complete, or unresolved application symbols need action. */
enum class StigP5SymbolCompletenessStatus { PASS, ACTION_REQUIRED }

/** The counts of a symbol-completeness review: symbols, allowed externals and the configuration state of each. */
data class StigP5SymbolCompletenessSummary(
    val unresolvedApplicationSymbols: Int,
    val allowedExternalSymbols: Int,
    val notConfigured: Int,
    val configuredButNotUsed: Int,
    val configuredAndUsedButNotResolved: Int,
)

/** One unresolved application symbol of the review: where it is referenced, its configuration state and what to do. */
data class StigP5SymbolDiagnosis(
    val symbol: String,
    val mangledSymbol: String?,
    val sourcePath: String?,
    val unresolvedReason: String,
    val configurationState: String,
    val matchingTransformRule: String?,
    val meaningfulProblem: String,
    val requiredStigAction: String,
)

/** `p5_symbol_completeness.json`: the structured review of the final analyzer input's unresolved symbols. */
data class StigP5SymbolCompletenessReview(
    val producer: StigReviewProducer,
    val activityPath: String,
    val projectPath: String,
    val status: StigP5SymbolCompletenessStatus,
    val summary: StigP5SymbolCompletenessSummary,
    val repositoryRoots: Map<String, String>,
    val evidence: List<StigEvidenceReference>,
    val symbols: List<StigP5SymbolDiagnosis>,
)

/**
 * Fails unless P5 wrote its symbol diagnostics: the stage status [statusFile] and each of [diagnostics]. When P5
 * failed before them, the failure names the stage's own message.
 */
fun requireP5SymbolDiagnostics(statusFile: File, vararg diagnostics: File) {
    if (!statusFile.isFile) {
        throw GradleException("P5 stage status is missing: ${statusFile.absolutePath}. Run stigAnalysisP5ApplyBitcodeTransforms first.")
    }
    val missing = diagnostics.filterNot(File::isFile)
    if (missing.isNotEmpty()) {
        val status = readAnalysisStageStatus(statusFile)
        throw GradleException(
            "P5 symbol diagnostics are missing (${missing.joinToString { it.absolutePath }}); P5 ${status.outcome}" +
                (status.message?.let { ": $it" } ?: "."),
        )
    }
}
