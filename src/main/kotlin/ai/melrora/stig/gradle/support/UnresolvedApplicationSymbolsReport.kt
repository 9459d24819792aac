/*
 * Pairs the verification mode with a count and a list of unresolved symbols; count is its own
 * field and is not derived from the list.
 */
package ai.melrora.stig.gradle.support

data class UnresolvedApplicationSymbolsReport(
    val mode: SymbolVerificationMode,
    val count: Int,
    val symbols: List<UnresolvedApplicationSymbol>,
)
