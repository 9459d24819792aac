/*
 * Holds one native symbol entry: artifact, optional member, symbol name and type.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class StigNativeSymbolDefinition(
    val artifact: String,
    val member: String?,
    val symbol: String,
    val type: String,
)
