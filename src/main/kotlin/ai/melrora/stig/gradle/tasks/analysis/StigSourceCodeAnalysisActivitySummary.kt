package ai.melrora.stig.gradle.tasks.analysis

/** One activity of a project review: its element, native target, status, problems and the evidence it rests on. */
internal data class StigSourceCodeAnalysisActivitySummary(
    val elementProjectPath: String = "",
    val elementProjectDir: String = "",
    val nativeEngine: String = "",
    val status: StigSourceCodeAnalysisReviewStatus = StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED,
    val actionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val problems: StigSourceCodeAnalysisProblemCounts = StigSourceCodeAnalysisProblemCounts(),
    val evidence: List<StigEvidenceReference> = emptyList(),
)
