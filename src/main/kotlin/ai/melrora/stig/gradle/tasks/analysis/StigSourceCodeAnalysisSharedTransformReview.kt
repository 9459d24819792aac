package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus

/** One reviewed transform shared across activity-level transform uses. */
data class StigSourceCodeAnalysisSharedTransformReview(
    val identity: String = "",
    val reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    val semanticsConsistentAcrossActivities: Boolean = true,
    val observedSemantics: List<StigSourceCodeAnalysisSharedSemantics> = emptyList(),
    val actionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val uses: List<StigSourceCodeAnalysisTransformUse> = emptyList()
)
