package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/**
 * Source closure for a replacement build.
 *
 * @property includedPaths Source paths included in the replacement build.
 * @property inclusionTriggersByRule Inclusion triggers keyed by rule.
 */
internal data class ReplacementSourceClosure(
    val includedPaths: Set<String>,
    val inclusionTriggersByRule: Map<BitcodeTransformRule, Set<String>>,
)
