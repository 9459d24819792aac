/*
 * Bundles one missing-symbol entry with its configuration state, any matching transform rule, and
 * human-readable meaning and required-action text.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.gradle.support.MissingSymbolEntry

internal data class MissingSymbolConfigurationDiagnosis(
    val entry: MissingSymbolEntry,
    val state: MissingSymbolConfigurationState,
    val matchingRule: BitcodeTransformRule?,
    val meaning: String,
    val requiredAction: String,
)
