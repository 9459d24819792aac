/*
 * Pairs path rule strings with target source tree strings.
 */
package ai.melrora.stig.gradle.plugin

internal data class SourceCodeAnalysisProvenanceSelection(
    val pathRules: List<String>,
    val targetSourceTrees: List<String>
)
