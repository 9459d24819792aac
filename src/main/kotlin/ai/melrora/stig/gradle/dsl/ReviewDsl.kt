/*
 * Turns the review settings declared in a Gradle build into a ReviewConfig through toConfig, which
 * checks each setting and fills in defaults. When review is disabled it returns a default config.
 * Otherwise it takes the remote URL of the declared repo, either from the repo profile or from the
 * checkout's git origin, and requires it to be an HTTPS owner/repository path. From that it
 * derives the web, API and token-creation URLs and the labelled token-form settings. The github {
 * } blocks configure one nested GitHubReviewDsl that toConfig reads, so those blocks must run
 * before toConfig.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.StigSourceProfileConfig
import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.normalizeRemoteUrl
import ai.melrora.stig.engine.scm.readGitRemoteUrl
import ai.melrora.stig.engine.scm.resolveGitDir
import java.io.File

/** Gradle DSL for opt-in human review findings. */
open class ReviewDsl {
    var enabled: Boolean = false
    var provider: ReviewProvider = ReviewProvider.GITHUB
    var projectId: String? = null
    var repo: StigRepoRef? = null
    var issueLabel: String? = null

    /**
     * There is only one instance, so repeated github { } blocks add to the same settings rather
     * than replacing them.
     */
    private val githubDsl = GitHubReviewDsl()
    fun github(configure: GitHubReviewDsl.() -> Unit) {
        githubDsl.configure()
    }

    internal fun toConfig(
        projectName: String, projectDir: File, repos: Map<String, StigSourceProfileConfig>,
    ): ReviewConfig {
        // A disabled review skips every check below, so an invalid configuration goes unnoticed
        // until enabled is set.
        if (!enabled) return ReviewConfig()
        require(provider == ReviewProvider.GITHUB) {
            "Review provider $provider is not implemented yet. Configure GITHUB." }
        // The fallback applies only when projectId is null. A blank projectId trims to an empty
        // string and then fails the pattern check.
        val id = projectId?.trim() ?: projectName
        // The id must be 1–100 characters and start with a letter or digit.
        require(Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,99}").matches(id)) {
            "review.projectId must be a stable project name (letters, digits, dots, underscores or hyphens)." }
        // Taking 43 characters plus the 7-character "-review" keeps the default within the
        // 50-character limit. A 100-character id gives a label of 43 + 7 = 50 characters.
        val label = issueLabel?.trim() ?: "${id.take(43)}-review"
        require(label.isNotBlank() && label.length <= 50 && label.none { it.isISOControl() || it == ',' }) {
            "review.issueLabel must contain 1–50 characters and no commas or control characters." }
        val repoName = requireNotNull(repo?.name) { "review.repo must reference a declared repo(...)." }
        val source = requireNotNull(repos[repoName]) { "Unknown review.repo '$repoName'." }
        // A relative implementationRoot is resolved against projectDir. The origin remote is read from git
        // only when no remoteUrl is declared.
        val checkout = source.implementationRoot?.let { File(it).takeIf(File::isAbsolute) ?: File(projectDir, it) } ?: projectDir
        // Each git lookup step can yield null, and any null ends at the error below.
        val remote = source.remoteUrl ?: findGitRoot(checkout)?.let { root ->
            resolveGitDir(root)?.let(::readGitRemoteUrl)
        }
        val httpsRepository = remote?.let(::normalizeRemoteUrl)
            ?: throw IllegalArgumentException(
                "review.repo '$repoName' needs a GitHub remoteUrl or a checkout with an origin remote.")
        val repository = secureUrl(httpsRepository, "review.repo remoteUrl")
        // A path of "/owner/repo" gives ["owner", "repo"]. Any other number of segments fails the
        // check below.
        val coordinates = repository.path.trim('/').split('/')
        require(coordinates.size == 2 &&
            coordinates.all { it.matches(Regex("[A-Za-z0-9_.-]+")) && it !in setOf(".", "..") }) {
            "review.repo must identify a GitHub owner/repository: $httpsRepository" }
        val webDefault = githubDsl.webUrl ?: "${repository.scheme}://${repository.rawAuthority}"
        val web = secureUrl(webDefault, "review.github.webUrl")
        require(web.path.isNullOrEmpty() || web.path == "/") {
            "review.github.webUrl must be a GitHub website origin." }
        // The host comparison ignores case, but the ports must be equal. URI reports -1 when no
        // port is written, so an explicit ":443" does not match a remote with no port.
        require(web.host.equals(repository.host, ignoreCase = true) && web.port == repository.port) {
            "review.github.webUrl must match the server in review.repo's remoteUrl." }
        val webText = web.toString().trimEnd('/')
        // This host comparison is case-sensitive.
        val apiDefault = if (web.host == "github.com") "https://api.github.com" else "$webText/api/v3"
        val repositoryPath = coordinates.joinToString("/")
        // Taking 33 characters plus "-review" keeps the token name at 40 characters or fewer.
        val tokenName = "${id.take(33)}-review"
        val expirationDays = githubDsl.tokenExpirationDays
        require(expirationDays in 1..366) {
            "review.github.tokenExpirationDays must be between 1 and 366." }
        val requestReason = githubDsl.tokenRequestMessage?.trim()
            ?: "I need a token to review $id and file findings as GitHub issues in $repositoryPath."
        require(requestReason.isNotBlank()) { "review.github.tokenRequestMessage must not be blank." }
        // The insertion order is kept, so the token URL lists issues before metadata.
        val permissions = linkedMapOf(
            "issues" to GitHubTokenAccess.WRITE,
            "metadata" to GitHubTokenAccess.READ,
        )
        // A trailing slash is trimmed, so callers can append paths that start with "/".
        val apiUrl = secureUrl(githubDsl.apiUrl ?: apiDefault, "review.github.apiUrl").toString().trimEnd('/')
        val tokenUrl = githubDsl.tokenCreationUrl ?: fineGrainedTokenUrl(
            webUrl = webText, tokenName = tokenName, projectId = id,
            issueRepository = repositoryPath, expirationDays = expirationDays, permissions = permissions,
        )
        // Only the token URL may carry a query, because the generated URL prefills the form
        // through query parameters.
        val secureTokenUrl = secureUrl(tokenUrl, "review.github.tokenCreationUrl", allowQuery = true)
        // These settings repeat what the generated URL prefills, so the user can fill in the form
        // by hand when a custom tokenCreationUrl is used.
        val creationParameters = listOf(
            ReviewTokenSetting("Token name", tokenName),
            ReviewTokenSetting("Resource owner", coordinates.first()),
            ReviewTokenSetting("Expiration",
                if (expirationDays == 1) "1 day" else "$expirationDays days"),
            ReviewTokenSetting("Request message", requestReason),
            ReviewTokenSetting("Repository access", "Only select repositories, then select ${coordinates.last()}"),
            ReviewTokenSetting("Repository permissions",
                "Issues: ${permissions.getValue("issues").displayName}"),
            ReviewTokenSetting("Metadata",
                "${permissions.getValue("metadata").displayName} (included automatically)"),
            ReviewTokenSetting("Account permissions", "None"),
            ReviewTokenSetting("Organization permissions", "None"),
        )
        return ReviewConfig(
            enabled = true, provider = provider.name.lowercase(),
            projectId = id, webUrl = webText, apiUrl = apiUrl,
            repository = repositoryPath, tokenCreationUrl = secureTokenUrl.toString(), issueLabel = label,
            tokenCreationParameters = creationParameters,
        )
    }
}
