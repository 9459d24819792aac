/*
 * Immutable value pairing a project path with one bitcode transform rule.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

internal data class SuggestedAnalysisModel(
    val projectPath: String,
    val rule: BitcodeTransformRule,
)
