package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/**
 * One symbol with machine-readable effective-rule explanation.
 */
internal data class AnalysisModelCandidate(
    val status: AnalysisModelCandidateStatus,
    val symbol: String,
    val mangledSymbol: String? = null,
    val sourceFile: String? = null,
    val reason: String,
    val effectiveRules: List<BitcodeTransformRule> = emptyList(),
    val ownerUnits: List<String> = emptyList(),
    val suggestions: List<SuggestedAnalysisModel> = emptyList(),
)
