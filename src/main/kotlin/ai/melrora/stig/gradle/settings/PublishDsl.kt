package ai.melrora.stig.gradle.settings

/** Where the HTML pages are published. */
enum class PublishProvider { GITHUB }

/**
 * Publication of the HTML pages: the git [remote] and [pagesBranch] (with the [pagesSubdir] inside it), the
 * [provider], the [baseUrl] the pages are served from, whether older snapshots are pruned, and the version
 * published (the project version when null); [pruneAll] keeps only the published version, [replaceExistingRelease] lets a
 * release replace its earlier publication, and [pushPages] pushes the Pages branch (else the commit stays local).
 */
data class PublishConfig(
    val remote: String = "origin",
    val pagesBranch: String = "gh-pages",
    val pagesSubdir: String = "",
    val provider: PublishProvider = PublishProvider.GITHUB,
    val baseUrl: String? = null,
    val pruneSnapshots: Boolean = false,
    val publicationVersion: String? = null,
    val pruneAll: Boolean = false,
    val replaceExistingRelease: Boolean = false,
    val pushPages: Boolean = true,
) {
    /** The URL the published reports start at, without a trailing slash; empty when no [baseUrl] is set. */
    fun reportBaseUrl(): String = baseUrl?.trim()?.trimEnd('/').orEmpty()
}

/** `publish { }` of `stigProject`. */
open class PublishDsl {
    private val factory = PublishConfig()
    var remote: String = factory.remote
    var pagesBranch: String = factory.pagesBranch
    var pagesSubdir: String = factory.pagesSubdir
    var provider: PublishProvider = factory.provider
    var baseUrl: String? = null
    var pruneSnapshots: Boolean = factory.pruneSnapshots
    var publicationVersion: String? = null
    var pruneAll: Boolean = factory.pruneAll
    var replaceExistingRelease: Boolean = factory.replaceExistingRelease
    var pushPages: Boolean = factory.pushPages

    internal fun toConfig(): PublishConfig =
        PublishConfig(remote, pagesBranch, pagesSubdir, provider, baseUrl?.trimToNull(), pruneSnapshots, publicationVersion?.trimToNull(), pruneAll, replaceExistingRelease, pushPages)
}
