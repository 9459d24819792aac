/*
 * Review context record with a fixed schema id and version 2, a list of unavailable items, and
 * keyed maps of matches, owner units and original symbols.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigTransformReviewContext(
    val schemaId: String = "ai.melrora.stig/transform-review-context",
    val schemaVersion: Int = 2,
    val unavailable: List<String> = emptyList(),
    val p3Matches: Map<String, List<String>> = emptyMap(),
    val p5InputMatches: Map<String, List<String>> = emptyMap(),
    val ownerUnits: Map<String, List<String>> = emptyMap(),
    val originalSymbols: Map<String, List<StigTransformOriginalSymbol>> = emptyMap(),
)
