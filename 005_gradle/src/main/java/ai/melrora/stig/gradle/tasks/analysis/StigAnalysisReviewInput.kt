package ai.melrora.stig.gradle.tasks.analysis

/**
 * Input for the analysis alignment review, anchored to a schema id and pinned to a schema version.
 */
public data class StigAnalysisReviewInput(
    val schemaId: String = "ai.melrora.stig/analysis-alignment-input",
    val schemaVersion: Int = 2,
    val activity: String,
    val gradleProjectPath: String,
    val stigVersion: String,
    val evidenceIdentity: String,
    val configuration: List<StigReviewCount>,
    val sinks: List<StigReviewSink>,
    val sinkInventoryAvailable: Boolean,
    val artifacts: List<StigReviewArtifact>,
    val problems: List<StigReviewProblem>,
    val capture: StigReviewCapture = StigReviewCapture(),
    val transforms: List<StigReviewTransform> = emptyList(),
)
