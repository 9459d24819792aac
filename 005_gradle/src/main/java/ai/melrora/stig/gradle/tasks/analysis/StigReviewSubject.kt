package ai.melrora.stig.gradle.tasks.analysis

/** Analysis-owned semantic subject. */
internal data class StigReviewSubject(
    val identity: String,
    val detail: String = "",
    val exactSymbols: List<String> = emptyList(),
    val evidencePaths: List<String> = emptyList(),
)
