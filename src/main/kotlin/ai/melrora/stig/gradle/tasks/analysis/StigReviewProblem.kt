package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity

/** One captured problem group (project, category, check, affected item) with its merged reports. */
data class StigReviewProblem(
    val projectPath: String,
    val category: ProblemCategory,
    val problemId: String,
    val subjectId: String,
    val severity: ProblemSeverity,
    val messages: List<String>,
    val evidencePaths: List<String>,
    val producerTasks: List<String>,
    val problemLabel: String? = null,
    val details: List<String> = emptyList(),
    val evidence: Map<String, List<String>> = emptyMap(),
)
