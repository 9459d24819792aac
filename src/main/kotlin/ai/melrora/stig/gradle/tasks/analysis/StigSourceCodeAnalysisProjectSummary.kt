/*
 * Holds the counts that summarize a project's source code analysis review, each starting at zero.
 */
package ai.melrora.stig.gradle.tasks.analysis

/**
 * Problem counts sit in their own nested type, not in plain integers.
 */
internal data class StigSourceCodeAnalysisProjectSummary(
    val activityCount: Int = 0,
    val transformIdentityCount: Int = 0,
    val transformUseCount: Int = 0,
    val transformUseActionCount: Int = 0,
    val sourceModelActionCount: Int = 0,
    val problems: StigSourceCodeAnalysisProblemCounts = StigSourceCodeAnalysisProblemCounts(),
)
