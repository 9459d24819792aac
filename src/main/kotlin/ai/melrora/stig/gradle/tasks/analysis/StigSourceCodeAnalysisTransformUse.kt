/*
 * Data record for one transform use: project path, matched symbols, owning compilation units, a
 * validation status starting at "NOT_RUN" with its evidence, action codes and a review reference.
 */
package ai.melrora.stig.gradle.tasks.analysis

data class StigSourceCodeAnalysisTransformUse(
    val activityProjectPath: String = "",
    val exactMatchedSymbols: List<String> = emptyList(),
    val ownerCompilationUnits: List<String> = emptyList(),
    val p5Validation: String = "NOT_RUN",
    val p5ValidationEvidence: List<String> = emptyList(),
    val actionCodes: List<StigSourceCodeAnalysisActionCode> = emptyList(),
    val activityReview: StigEvidenceReference = StigEvidenceReference(),
)
