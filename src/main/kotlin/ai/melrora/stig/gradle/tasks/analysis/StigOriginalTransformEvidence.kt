/*
 * Pairs review transforms with original-module availability and its optional SHA-256, under
 * defaulted schema id and version.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class StigOriginalTransformEvidence(
    val schemaId: String = "ai.melrora.stig/original-transform-evidence",
    val schemaVersion: Int = 2,
    val originalModuleAvailable: Boolean,
    val originalModuleSha256: String?,
    val rules: List<StigReviewTransform>,
)
