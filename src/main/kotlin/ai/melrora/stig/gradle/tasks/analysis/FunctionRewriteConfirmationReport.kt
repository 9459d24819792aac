package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus

/** A rule `stigConfirmFunctionRewriteRules` confirmed: its registry identity and the review status it had. */
data class FunctionRewriteConfirmationRule(
    val identity: String,
    val reviewStatus: BitcodeTransformReviewStatus,
)

/**
 * The report of `stigConfirmFunctionRewriteRules`: whether it only prepared the candidate ([preview]), the root build
 * file it edits, whether the confirmation changed it, the modules that selected the rules, and the rules.
 */
data class FunctionRewriteConfirmationReport(
    val preview: Boolean,
    val registry: String,
    val changed: Boolean,
    val selectedModules: List<String>,
    val rules: List<FunctionRewriteConfirmationRule>,
)
