/*
 * Bundles one unresolved application symbol with its configuration state, the matching rule if
 * any, and text giving its meaning and required action.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol

internal data class UnresolvedApplicationSymbolConfigurationDiagnosis(
    val entry: UnresolvedApplicationSymbol,
    val state: UnresolvedApplicationSymbolConfigurationState,
    val matchingRule: BitcodeTransformRule?,
    val meaning: String,
    val requiredAction: String,
)
