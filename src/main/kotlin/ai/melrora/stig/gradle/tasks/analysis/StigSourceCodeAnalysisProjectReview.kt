/*
 * Holds one project-level source code analysis review as an immutable data class. Every field has
 * a default, so a record can be built with no arguments and filled through named arguments or
 * copy.
 */
package ai.melrora.stig.gradle.tasks.analysis

/**
 * With no arguments, status is ACTION_REQUIRED and every list is empty. schemaId, schemaVersion 3
 * and producingTask label the record as a whole.
 */
internal data class StigSourceCodeAnalysisProjectReview(
    val schemaId: String = "ai.melrora.stig/source-code-analysis-review",
    val schemaVersion: Int = 3,
    val producer: StigReviewProducer = StigReviewProducer(),
    val producingTask: String = "stigCheckAnalysis",
    val project: StigSourceCodeAnalysisRootProject = StigSourceCodeAnalysisRootProject(),
    val status: StigSourceCodeAnalysisReviewStatus = StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED,
    val actionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val summary: StigSourceCodeAnalysisProjectSummary = StigSourceCodeAnalysisProjectSummary(),
    val evidence: List<StigEvidenceReference> = emptyList(),
    val activities: List<StigSourceCodeAnalysisActivitySummary> = emptyList(),
    val transforms: List<StigSourceCodeAnalysisSharedTransformReview> = emptyList(),
    val sourceModelActions: List<StigSourceCodeAnalysisProjectAction> = emptyList(),
)
