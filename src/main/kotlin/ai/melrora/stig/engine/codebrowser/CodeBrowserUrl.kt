package ai.melrora.stig.engine.codebrowser

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.normalizeRemoteUrl
import ai.melrora.stig.engine.scm.normalizeRemotePath
import java.net.URLEncoder
import java.nio.file.Path

/**
 * Links from generated pages to sources: the code browser page of a file at a commit (GitHub
 * `…/blob/<commit>/<path>#L<line>`, GitLab `…/-/blob/…`), its edit page on a branch, the repository and commit pages,
 * and the JetBrains Toolbox link that opens the file in IntelliJ IDEA.
 */
object CodeBrowserUrl {
    enum class Action { VIEW, EDIT }

    /** A link and the code browser it opens. */
    data class Link(val url: String, val codeBrowser: CodeBrowser)

    /**
     * A local checkout at [gitRoot] published at [remoteUrl]: its files lie under [remotePath] in the remote
     * repository, links point at [commit], edit links at the branch [editRef], and [openInIdeaOrigin] is the origin
     * IntelliJ IDEA knows the project by (the remote URL when null).
     */
    data class Context(
        val gitRoot: Path,
        val remoteUrl: String,
        val commit: String,
        val remotePath: String = "",
        val codeBrowser: CodeBrowser = CodeBrowser.AUTO,
        val editRef: String? = null,
        val openInIdeaOrigin: String? = null,
    ) {
        /** The web URL of the remote, e.g. "https://github.com/o/r". */
        val baseUrl: String get() = normalizeRemoteUrl(remoteUrl) ?: remoteUrl.trim().trimEnd('/').removeSuffix(".git")

        companion object {
            /** The form whose callers name the checkout root [root]. */
            operator fun invoke(
                root: Path, remoteUrl: String, commit: String, remotePath: String, codeBrowser: CodeBrowser,
                editRef: String?, openInIdeaOrigin: String?,
            ): Context = Context(
                gitRoot = root, remoteUrl = remoteUrl, commit = commit, remotePath = remotePath, codeBrowser = codeBrowser,
                editRef = editRef, openInIdeaOrigin = openInIdeaOrigin?.takeIf(String::isNotBlank),
            )

            /** The form whose callers name the remote path [pathPrefix] and the code browser [browser]. */
            operator fun invoke(gitRoot: Path, remoteUrl: String, commit: String, pathPrefix: String, browser: CodeBrowser): Context =
                Context(gitRoot = gitRoot, remoteUrl = remoteUrl, commit = commit, remotePath = pathPrefix, codeBrowser = browser)
        }
    }

    /**
     * Contexts from parallel lists, one entry per repository; entries without root, remote URL or commit are left
     * out, and an unknown code browser name is AUTO.
     */
    fun contextsFrom(
        repoRoots: List<String>,
        repoRemoteUrls: List<String>,
        repoCommits: List<String>,
        repoRemotePaths: List<String>,
        repoCodeBrowsers: List<String>,
        repoEditRefs: List<String>,
        repoIdeaOrigins: List<String>,
    ): List<Context> = repoRoots.indices.mapNotNull { i ->
        context(repoRoots[i], repoRemoteUrls.getOrNull(i), repoCommits.getOrNull(i), repoRemotePaths.getOrNull(i),
            repoCodeBrowsers.getOrNull(i))
            ?.copy(editRef = repoEditRefs.getOrNull(i)?.trim()?.takeIf(String::isNotEmpty),
                openInIdeaOrigin = repoIdeaOrigins.getOrNull(i)?.trim()?.takeIf(String::isNotEmpty))
    }

    /** The same without edit refs and IDEA origins; [explicitUrls] name the code browsers. */
    fun contextsFrom(
        gitRoots: List<String>,
        remoteUrls: List<String>,
        commits: List<String>,
        remotePaths: List<String>,
        explicitUrls: List<String>,
    ): List<Context> = gitRoots.indices.mapNotNull { i ->
        context(gitRoots[i], remoteUrls.getOrNull(i), commits.getOrNull(i), remotePaths.getOrNull(i), explicitUrls.getOrNull(i))
    }

    private fun context(root: String, remoteUrl: String?, commit: String?, remotePath: String?, browser: String?): Context? {
        val url = remoteUrl?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val ref = commit?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val path = root.trim().takeIf(String::isNotEmpty)?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
            ?: return null
        val codeBrowser = CodeBrowser.entries.firstOrNull { it.name == browser?.trim() } ?: CodeBrowser.AUTO
        return Context(path, url, ref, normalizeRemotePath(remotePath), codeBrowser)
    }

    /** [codeBrowser], or for AUTO the one the host of [baseUrl] suggests: GitLab for a "gitlab" host, else GitHub. */
    fun resolveCodeBrowser(codeBrowser: CodeBrowser, baseUrl: String): CodeBrowser = when {
        codeBrowser != CodeBrowser.AUTO -> codeBrowser
        "gitlab" in baseUrl.substringAfter("://").substringBefore('/').lowercase() -> CodeBrowser.GITLAB
        else -> CodeBrowser.GITHUB
    }

    /** The page of [relativePath] (below [remotePath]) at [commitHash], at [line] when positive. */
    fun buildRepositoryUrl(
        baseUrl: String,
        commitHash: String,
        relativePath: String,
        line: Int,
        remotePath: String,
        codeBrowser: CodeBrowser,
    ): String? = filePageUrl(baseUrl, "blob", commitHash, joinPath(remotePath, relativePath), codeBrowser)
        ?.let { if (line > 0) "$it#L$line" else it }

    /** The page of [sourceFile], which must lie below [gitRoot], in the repository of [context]. */
    fun buildSourceUrl(gitRoot: Path, sourceFile: String, line: Int, context: Context): String? {
        val relative = relativeTo(gitRoot, sourceFile) ?: return null
        return buildRepositoryUrl(context.baseUrl, context.commit, relative, line, context.remotePath, context.codeBrowser)
    }

    /** The JetBrains Toolbox link that opens [sourceFile] below [gitRoot] at [line] in IntelliJ IDEA. */
    fun buildIdeaUrl(gitRoot: Path, sourceFile: String, line: Int, context: Context): String? {
        val relative = relativeTo(gitRoot, sourceFile) ?: return null
        val origin = (context.openInIdeaOrigin ?: context.remoteUrl).trim().takeIf(String::isNotEmpty) ?: return null
        val position = if (line > 0) "$relative:$line" else relative
        return "jetbrains://idea/navigate/reference?origin=${encode(origin)}&path=${encode(position)}"
    }

    /** The page of the repository (below its remote path) at the context's commit. */
    fun buildRepositoryRootUrl(context: Context): String? =
        filePageUrl(context.baseUrl, "tree", context.commit, context.remotePath, context.codeBrowser)

    /** The page of the context's commit. */
    fun buildCommitUrl(context: Context): String? {
        val base = context.baseUrl.takeIf(String::isNotBlank) ?: return null
        val commit = context.commit.trim().takeIf(String::isNotEmpty) ?: return null
        return "$base${separator(context.codeBrowser, base)}commit/$commit"
    }

    /**
     * The page of a source file in the deepest context whose root holds [file]; a file no root holds is looked up
     * by [repoRelativeFallback] when there is a single context.
     */
    fun resolveSourceUrl(file: String, repoRelativeFallback: String?, line: Int, contexts: List<Context>): String? =
        resolveSourceLink(file, repoRelativeFallback, line, contexts)?.url

    /** The view link of a source file, found as [resolveSourceUrl] finds it, with its code browser. */
    fun resolveSourceLink(absoluteFile: String?, relativePath: String?, fileLine: Int, contexts: List<Context>): Link? {
        val (context, relative) = locate(absoluteFile, relativePath, contexts) ?: return null
        val url = buildRepositoryUrl(context.baseUrl, context.commit, relative, fileLine, context.remotePath, context.codeBrowser)
            ?: return null
        return Link(url, resolveCodeBrowser(context.codeBrowser, context.baseUrl))
    }

    /** The edit page of a source file on the context's edit branch; null when the context has none. */
    fun resolveEditLink(absoluteFile: String?, relativePath: String?, fileLine: Int, contexts: List<Context>): Link? {
        val (context, relative) = locate(absoluteFile, relativePath, contexts) ?: return null
        val branch = context.editRef?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val url = filePageUrl(context.baseUrl, "edit", branch, joinPath(context.remotePath, relative), context.codeBrowser)
            ?: return null
        return Link(if (fileLine > 0) "$url#L$fileLine" else url, resolveCodeBrowser(context.codeBrowser, context.baseUrl))
    }

    /** The IntelliJ IDEA link of a source file, found as [resolveSourceUrl] finds it. */
    fun resolveIdeaUrl(absoluteFile: String?, relativePath: String?, fileLine: Int, contexts: List<Context>): String? {
        val (context, relative) = locate(absoluteFile, relativePath, contexts) ?: return null
        return buildIdeaUrl(context.gitRoot, context.gitRoot.resolve(relative).toString(), fileLine, context)
    }

    private fun locate(absoluteFile: String?, relativePath: String?, contexts: List<Context>): Pair<Context, String>? {
        val path = absoluteFile?.takeIf(String::isNotBlank)?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
        if (path != null) {
            contexts.filter { path.startsWith(it.gitRoot.toAbsolutePath().normalize()) }.maxByOrNull { it.gitRoot.nameCount }?.let { context ->
                return context to context.gitRoot.toAbsolutePath().normalize().relativize(path).joinToString("/")
            }
        }
        val relative = relativePath?.replace('\\', '/')?.trim('/')?.takeIf(String::isNotEmpty) ?: return null
        return contexts.singleOrNull()?.let { it to relative }
    }

    private fun filePageUrl(baseUrl: String, kind: String, ref: String, path: String, codeBrowser: CodeBrowser): String? {
        val base = baseUrl.trim().trimEnd('/').takeIf(String::isNotEmpty) ?: return null
        val revision = ref.trim().takeIf(String::isNotEmpty) ?: return null
        val suffix = path.trim('/').let { if (it.isEmpty()) "" else "/$it" }
        return "$base${separator(codeBrowser, base)}$kind/$revision$suffix"
    }

    /** GitLab puts "/-/" before the page kind, GitHub "/". */
    private fun separator(codeBrowser: CodeBrowser, baseUrl: String): String =
        if (resolveCodeBrowser(codeBrowser, baseUrl) == CodeBrowser.GITLAB) "/-/" else "/"

    private fun joinPath(remotePath: String, relativePath: String): String =
        listOf(remotePath.trim('/'), relativePath.replace('\\', '/').trim('/')).filter(String::isNotEmpty).joinToString("/")

    private fun relativeTo(gitRoot: Path, sourceFile: String): String? {
        val root = gitRoot.toAbsolutePath().normalize()
        val file = runCatching { Path.of(sourceFile).toAbsolutePath().normalize() }.getOrNull() ?: return null
        return if (file.startsWith(root) && file != root) root.relativize(file).joinToString("/") else null
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
