/*
 * Lists the two reasons an UnresolvedApplicationSymbol can carry.
 */
package ai.melrora.stig.gradle.support

enum class UnresolvedApplicationSymbolReason {
    UNDEFINED_IN_BITCODE,
    MISSING_DISCOVERED_SYMBOL,
}
