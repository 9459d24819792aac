package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/** What one use of a shared transform does: its [kind] and [rule]; uses that differ here contradict each other. */
data class StigSourceCodeAnalysisSharedSemantics(
    val kind: String = "",
    val rule: BitcodeTransformRule? = null,
)
