package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.problems.ProblemSeverity

/** One evidence-backed aggregate count; a missing count is marked UNAVAILABLE. */
data class StigReviewCount(
    val id: String,
    val check: String,
    val objectUnit: String,
    val count: Int?,
    val severity: ProblemSeverity? = null,
    val availability: String = if (count == null) "UNAVAILABLE" else "AVAILABLE",
    val note: String = "",
    /** Concrete member/source atoms behind a messages-review count. */
    val subjects: List<StigReviewSubject> = emptyList()
)
