/*
 * Holds two sets of symbol names, one defined and one undefined.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class SourceCodeAnalysisUnitSymbols(
    val defined: Set<String>,
    val undefined: Set<String>,
)
