package ai.melrora.stig.gradle.tasks.analysis

/** The problems of a review by severity. */
data class StigSourceCodeAnalysisProblemCounts(
    val critical: Int = 0,
    val high: Int = 0,
    val moderate: Int = 0,
    val low: Int = 0,
)
