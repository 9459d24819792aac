package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.BitcodeTransformRule

/** Review record of a single transform with its matched symbols and validation results. */
data class StigSourceCodeAnalysisTransformReviewRecord(
    val identity: String = "",
    val kind: String = "",
    val rule: BitcodeTransformRule? = null,
    val exactMatchedSymbols: List<String> = emptyList(),
    val p5InputMatchedSymbols: List<String>? = null,
    val ownerEvidence: List<String> = emptyList(),
    val llvmDerivedBehavior: String = "",
    val reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    val p5Validation: String = "NOT_RUN",
    val p5ValidationEvidence: List<String> = emptyList(),
    val p5ExactPostRewriteDefinitionSymbols: List<String>? = null,
    val p5FinalBodyState: String? = null,
    val actionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val originalSymbols: List<StigTransformOriginalSymbol> = emptyList()
)
