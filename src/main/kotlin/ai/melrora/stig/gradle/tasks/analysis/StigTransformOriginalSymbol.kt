/*
 * Record pairing a symbol with its state and an optional definition symbol.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigTransformOriginalSymbol(
    val symbol: String,
    val state: String,
    val definitionSymbol: String? = null,
)
