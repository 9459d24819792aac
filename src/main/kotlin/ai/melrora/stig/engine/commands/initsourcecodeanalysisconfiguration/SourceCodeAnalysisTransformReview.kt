package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus

/** The review of one active transform: its exact matches and owners, its review status and its P5 validation. */
data class SourceCodeAnalysisTransformReview(
    val identity: String,
    val kind: String,
    val exactMatchedSymbols: List<String>,
    val ownerEvidence: List<String>,
    val llvmDerivedBehavior: String,
    val reviewStatus: BitcodeTransformReviewStatus,
    val p5Validation: String,
    val p5ValidationEvidence: List<String>,
)
