/*
 * Pairs physical sink records with a flag telling whether a sink inventory existed.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class ReviewAnalyzerCapture(
    val hasSinkInventory: Boolean,
    val records: List<StigReviewPhysicalSink>,
)
