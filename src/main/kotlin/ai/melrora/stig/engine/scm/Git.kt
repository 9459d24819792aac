package ai.melrora.stig.engine.scm

import java.io.File
import java.net.URI

/** [value] trimmed, or null when it is null or blank. */
fun trimToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

/** The nearest directory at or above [start] that holds a `.git` directory or file; null outside a repository. */
fun findGitRoot(start: File): File? =
    generateSequence(start.absoluteFile.normalize()) { it.parentFile }.firstOrNull { File(it, ".git").exists() }

@JvmName("findGitRootOf")
fun File.findGitRoot(): File? = findGitRoot(this)

/**
 * The git directory of the work tree at [gitRoot]: its `.git` directory, or the directory a `.git` file names
 * (`gitdir: …`, as in linked work trees and submodules). Null when there is none.
 */
fun resolveGitDir(gitRoot: File): File? {
    val dotGit = File(gitRoot, ".git")
    if (dotGit.isDirectory) return dotGit
    if (!dotGit.isFile) return null
    val target = dotGit.readText().lineSequence().firstOrNull { it.startsWith("gitdir:") }
        ?.removePrefix("gitdir:")?.trim() ?: return null
    return File(target).let { if (it.isAbsolute) it else File(gitRoot, target) }.normalize().takeIf { it.isDirectory }
}

@JvmName("resolveGitDirOf")
fun File.resolveGitDir(): File? = resolveGitDir(this)

/** The commit HEAD of [gitDir] names, following a symbolic ref; null when it cannot be read. */
fun readGitHeadCommit(gitDir: File): String? {
    val head = readFileLine(File(gitDir, "HEAD")) ?: return null
    return if (head.startsWith("ref:")) readRef(gitDir, head.removePrefix("ref:").trim()) else head.takeIf(::isCommitId)
}

@JvmName("readGitHeadCommitOf")
fun File.readGitHeadCommit(): String? = readGitHeadCommit(this)

/** The branch checked out in the repository that holds [root]; null when HEAD is detached or there is no repository. */
fun readGitCurrentBranch(root: File): String? {
    val gitDir = findGitRoot(root)?.let(::resolveGitDir) ?: return null
    val head = readFileLine(File(gitDir, "HEAD")) ?: return null
    return head.takeIf { it.startsWith("ref: refs/heads/") }?.removePrefix("ref: refs/heads/")?.trim()
}

/** The URL of the `origin` remote in the configuration of [gitDir]; null when it has none. */
fun readGitRemoteUrl(gitDir: File): String? {
    val config = File(commonDir(gitDir), "config").takeIf { it.isFile } ?: return null
    var inOrigin = false
    for (raw in config.readLines()) {
        val line = raw.trim()
        if (line.startsWith("[")) {
            inOrigin = Regex("""\[remote\s+"origin"]""").matches(line)
        } else if (inOrigin && line.substringBefore('=').trim() == "url") {
            return trimToNull(line.substringAfter('='))
        }
    }
    return null
}

/**
 * The commit of the remote's default branch as the repository that holds [root] last fetched it (the branch
 * `refs/remotes/origin/HEAD` names); null when it is not known.
 */
fun readRemoteDefaultBranchCommit(root: File): String? {
    val gitDir = findGitRoot(root)?.let(::resolveGitDir) ?: return null
    val originHead = readFileLine(File(commonDir(gitDir), "refs/remotes/origin/HEAD")) ?: return null
    return if (originHead.startsWith("ref:")) {
        readRef(gitDir, originHead.removePrefix("ref:").trim())
    } else {
        originHead.takeIf(::isCommitId)
    }
}

/**
 * The web URL of a git remote: "git@github.com:o/r.git", "ssh://git@host/o/r" and "https://user@host/o/r.git" all
 * give "https://host/o/r". Null when [url] is no remote URL.
 */
fun normalizeRemoteUrl(url: String): String? {
    val value = url.trim().removeSuffix("/").removeSuffix(".git")
    val scp = Regex("""^(?:[^@/\s]+@)?([^:/\s]+):(?!//)(.+)$""").matchEntire(value)
    if (scp != null) return "https://${scp.groupValues[1]}/${scp.groupValues[2].trim('/')}"
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val host = uri.host ?: return null
    if (uri.scheme !in setOf("http", "https", "ssh", "git", "git+ssh")) return null
    val port = if (uri.scheme in setOf("http", "https") && uri.port != -1) ":${uri.port}" else ""
    val path = uri.path.orEmpty().trim('/')
    return if (path.isEmpty()) null else "https://$host$port/$path"
}

/** A path inside a remote repository without its leading and trailing slashes; "" for none. */
fun normalizeRemotePath(path: String?): String = path?.trim()?.trim('/').orEmpty()

/** The repository root whose git state describes [root]: its enclosing work tree for a CHECKOUT, else null. */
fun resolveGitRepoRoot(root: File, gitOwnership: GitOwnership): File? =
    if (gitOwnership == GitOwnership.CHECKOUT) findGitRoot(root) else null

/**
 * Where the sources under [repoRoot] are published. Explicit settings win over what the checkout says; the commit
 * is the explicit one, or the one [explicitCommitRef] selects (HEAD when neither is given). Only a CHECKOUT is
 * read. Null when no remote URL or no commit is known.
 */
fun resolveGitRepoInfo(
    repoRoot: File,
    explicitRemoteUrl: String? = null,
    explicitCommit: String? = null,
    explicitCommitRef: CommitRef? = null,
    explicitRemotePath: String? = null,
    explicitCodeBrowser: CodeBrowser = CodeBrowser.AUTO,
    explicitEditRef: String? = null,
    gitOwnership: GitOwnership = GitOwnership.CHECKOUT,
): GitRepoInfo? {
    val gitRoot = resolveGitRepoRoot(repoRoot, gitOwnership)
    val gitDir = gitRoot?.let(::resolveGitDir)
    val remote = trimToNull(explicitRemoteUrl) ?: gitDir?.let(::readGitRemoteUrl) ?: return null
    val head = gitDir?.let(::readGitHeadCommit)
    val commit = when (explicitCommitRef) {
        null -> trimToNull(explicitCommit) ?: head
        CommitRef.HEAD -> head
        CommitRef.PARENT -> gitRoot?.let(::readRemoteDefaultBranchCommit) ?: head
    } ?: return null
    return GitRepoInfo(
        root = gitRoot ?: repoRoot.absoluteFile.normalize(),
        remoteUrl = normalizeRemoteUrl(remote) ?: remote,
        remotePath = normalizeRemotePath(explicitRemotePath),
        commit = commit,
        codeBrowser = explicitCodeBrowser,
        editRef = trimToNull(explicitEditRef) ?: gitRoot?.let(::readGitCurrentBranch),
    )
}

@JvmName("resolveGitRepoInfoOf")
fun File.resolveGitRepoInfo(): GitRepoInfo? = resolveGitRepoInfo(this)

private fun readFileLine(file: File): String? =
    file.takeIf { it.isFile }?.readText()?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

private fun isCommitId(value: String): Boolean = Regex("[0-9a-f]{40}([0-9a-f]{24})?").matches(value)

/** The directory that holds refs and config: a linked work tree names it in its `commondir` file. */
private fun commonDir(gitDir: File): File =
    readFileLine(File(gitDir, "commondir"))?.let { File(it).let { dir -> if (dir.isAbsolute) dir else File(gitDir, it) } }
        ?.normalize() ?: gitDir

/** The commit [ref] (e.g. "refs/heads/main") points at: a loose ref file, else its line in packed-refs. */
private fun readRef(gitDir: File, ref: String): String? {
    for (dir in listOf(gitDir, commonDir(gitDir)).distinct()) {
        readFileLine(File(dir, ref))?.let { value ->
            return if (value.startsWith("ref:")) readRef(gitDir, value.removePrefix("ref:").trim()) else value.takeIf(::isCommitId)
        }
    }
    val packed = File(commonDir(gitDir), "packed-refs").takeIf { it.isFile } ?: return null
    return packed.readLines().firstNotNullOfOrNull { line ->
        line.split(' ').takeIf { it.size == 2 && it[1] == ref }?.get(0)?.takeIf(::isCommitId)
    }
}
