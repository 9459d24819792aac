package ai.melrora.stig.gradle.tasks.analysis

/**
 * `transform_review.json`, the activity review `stigCollectAnalysisConfigurationEvidence` writes (schema 3): its
 * status and action codes, problem counts, cross-stage contradictions, the evidence it rests on, its boundary actions
 * and one record per registered transform. Every field has a default, so the readers parse older reviews too.
 */
data class StigSourceCodeAnalysisReviewReport(
    val schemaId: String = "ai.melrora.stig/source-code-analysis-activity-review",
    val schemaVersion: Int = 3,
    val producer: StigReviewProducer = StigReviewProducer(),
    val subjectId: String = "",
    val activityProjectPath: String = "",
    val directoryPath: String = "",
    val nativeTarget: String = "",
    val status: StigSourceCodeAnalysisReviewStatus = StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED,
    val activityActionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val problemCounts: StigSourceCodeAnalysisProblemCounts = StigSourceCodeAnalysisProblemCounts(),
    val crossStageContradictions: List<String> = emptyList(),
    val activityUseSelectors: List<String>? = null,
    val p5BodyRuleAccounting: StigP5BodyRuleAccounting? = null,
    val evidenceFileReferences: List<StigEvidenceReference> = emptyList(),
    val activityBoundaryActionRecords: List<StigSourceCodeAnalysisActionRecord> = emptyList(),
    val transformReviews: List<StigSourceCodeAnalysisTransformReviewRecord> = emptyList(),
)
