package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/** Outcome of a transformation: the resulting text, the change details and the rules that matched. */
internal data class BitcodeTransformResult(
    val text: String,
    val details: List<String> = emptyList(),
    val matchedRules: List<BitcodeTransformRule> = emptyList(),
) {
    /**
     * A result with no details counts as unchanged, even if its text differs.
     */
    val changed: Boolean get() = details.isNotEmpty()
}
