/*
 * One unresolved symbol with its reason; the mangled name and file path default to null.
 */
package ai.melrora.stig.gradle.support

data class UnresolvedApplicationSymbol(
    val symbol: String,
    val mangled: String? = null,
    val filePath: String? = null,
    val reason: UnresolvedApplicationSymbolReason,
)
