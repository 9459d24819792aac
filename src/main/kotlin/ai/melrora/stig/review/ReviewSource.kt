package ai.melrora.stig.review

/**
 * Where a reviewed finding stands in its repository, for the review page that files it as an issue: the repository
 * (path with namespace and URL), the commit, the file path inside the repository and line, links to the source and
 * to IntelliJ IDEA, and the SHA-256 of the file's content. Empty values mean unknown.
 */
data class ReviewSource(
    val repositoryPathWithNamespace: String = "",
    val repositoryUrl: String = "",
    val commitSha: String = "",
    val commitReference: String = "",
    val filePath: String = "",
    val startLine: Int? = null,
    val sourceUrl: String = "",
    val ideaUrl: String = "",
    val contentHash: String = "",
)
