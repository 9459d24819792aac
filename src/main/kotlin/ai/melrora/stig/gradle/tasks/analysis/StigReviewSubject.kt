package ai.melrora.stig.gradle.tasks.analysis

/** Analysis-owned semantic subject. */
data class StigReviewSubject(
    val identity: String,
    val detail: String = "",
    val exactLlvmSymbols: List<String> = emptyList(),
    val sourcePaths: List<String> = emptyList(),
)
