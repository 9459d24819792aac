/*
 * Holds one rewrite transform's review record: its kind and reason, review and P5 validation
 * states, symbol matches from original, P3 and P5 inputs, evidence paths and notes.
 */
package ai.melrora.stig.gradle.tasks.analysis

/**
 * Only reviewStatus, historicalConfirmation and p5InputMatches may be null, so absence of those
 * stays distinct from empty text or an empty list.
 */
data class StigReviewTransform(
    val identity: String,
    val kind: String,
    val reason: String,
    val reviewStatus: String?,
    val historicalConfirmation: String?,
    val p5Validation: String,
    val originalMatches: List<StigOriginalTransformMatch>,
    val p3Matches: List<String>,
    val p5InputMatches: List<String>?,
    val evidencePaths: List<String>,
    val notes: List<String>,
)
