/*
 * Publishes a built documentation directory to a Git pages branch and can push it to a remote. run
 * validates the inputs and checks every source repo for uncommitted changes under the configured
 * policy, which can fail, warn or auto-commit. It then makes sure the pages branch exists (fetched
 * from the remote, taken from a local branch, or created as an empty orphan) and checks it out
 * into a throwaway worktree under build/stig/pages-publish. Into that worktree it syncs the site
 * into latest/, commit/<sha>/ and baseline/<name>/ under the subdir, writes a redirect index and
 * .nojekyll, then commits and optionally pushes. Every git call goes through execAndCapture, and
 * runOrThrow turns a non-zero exit into a GradleException. The worktree is removed in a finally
 * block.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.tasks.support.execAndCapture
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Interacts with Git state and remote pushes; not cacheable.")
abstract class StigPublishPagesTask : DefaultTask() {
    /**
     * Maps the modifiedSourcesPolicy text to the behaviour chosen in handleModifiedSourceRepos;
     * configValue is the only accepted spelling of each policy.
     */
    private enum class ModifiedSourcesPolicy(val configValue: String) {
        CONTINUE("continue"),
        FAIL("fail"),
        AUTO_COMMIT_AND_PUSH("auto-commit-and-push");

        companion object {
            /**
             * Trims and lowercases before matching, so " Continue " gives CONTINUE; unknown text
             * gives null, and parseModifiedSourcesPolicy then falls back to FAIL.
             */
            fun from(raw: String): ModifiedSourcesPolicy? {
                val normalized = raw.trim().lowercase()
                return entries.firstOrNull { it.configValue == normalized }
            }
        }
    }

    /**
     * Pairs a source repo with its non-blank porcelain status lines; an empty list means the repo
     * is clean.
     */
    private data class SourceRepoStatus(
        val repo: File,
        val entries: List<String>,
    )

    /**
     * The policy defaults to "fail" and pushing defaults to on; publishLatest and
     * publishCommitSnapshot get no convention here and are read with getOrElse(true) in run.
     */
    init {
        modifiedSourcesPolicy.convention(ModifiedSourcesPolicy.FAIL.configValue)
        pushPages.convention(true)
    }

    /**
     * Injected by Gradle and passed to execAndCapture for every git command this task runs.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Used only by syncSourceInto to mirror the built site into each publish target.
     */
    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    /**
     * The built site whose contents are copied verbatim into every enabled target; run rejects it
     * if it is not a directory.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceDir: DirectoryProperty

    /**
     * Trimmed and canonicalized in run; branch setup and worktree management run here, and the
     * worktree is placed under its build/stig/pages-publish.
     */
    @get:Input
    abstract val repoRootDir: Property<String>

    /**
     * Remote name used by ls-remote, fetch and push; it must not be blank after trimming.
     */
    @get:Input
    abstract val remote: Property<String>

    /**
     * Branch that receives the pages; it also names the worktree directory, so a name such as
     * "a/b" yields nested directories.
     */
    @get:Input
    abstract val pagesBranch: Property<String>

    /**
     * Cleaned by normalizeSubdir; its first segment is the only top-level entry, apart from .git
     * and .nojekyll, that survives pruning.
     */
    @get:Input
    abstract val pagesSubdir: Property<String>

    /**
     * When false, a pages commit is still created but stays local.
     */
    @get:Input
    abstract val pushPages: Property<Boolean>

    /**
     * Enables the mutable latest/ copy, which is rewritten on every run.
     */
    @get:Input
    abstract val publishLatest: Property<Boolean>

    /**
     * Enables commit/<source sha>/, which is written once and kept afterwards.
     */
    @get:Input
    abstract val publishCommitSnapshot: Property<Boolean>

    /**
     * Blank means no baseline; otherwise it becomes a single path segment through
     * sanitizePathSegment.
     */
    @get:Input
    @get:Optional
    abstract val publishBaseline: Property<String>

    /**
     * Repo whose HEAD gives the snapshot SHA and logged branch; blank means repoRoot.
     */
    @get:Input
    @get:Optional
    abstract val sourceRepoDir: Property<String>

    /**
     * Extra repos checked for modifications, separated by newlines, ';' or ','; the primary source
     * repo is always checked too.
     */
    @get:Input
    @get:Optional
    abstract val sourceRepoDirs: Property<String>

    /**
     * Parsed by parseModifiedSourcesPolicy; a blank or unknown value means FAIL.
     */
    @get:Input
    @get:Optional
    abstract val modifiedSourcesPolicy: Property<String>

    /**
     * Replaces the generated pages commit message when it is non-blank.
     */
    @get:Input
    @get:Optional
    abstract val commitMessage: Property<String>

    /**
     * Only affects logging: when set, targets are logged as URLs rather than repo-relative paths.
     */
    @get:Input
    @get:Optional
    abstract val publishedBaseUrl: Property<String>

    @TaskAction
    fun run() {
        logger.lifecycle("stigPublishPages: start")
        // Captured for the elapsed-time log at the end of run.
        val startedAtNanos = System.nanoTime()
        val source = sourceDir.get().asFile
        if (!source.isDirectory) {
            throw GradleException("Source directory does not exist: ${source.absolutePath}")
        }

        // Canonicalizing gives an absolute path without "." or symlinks, so worktreeDir, which is
        // derived from it, is canonical too.
        val repoRoot = File(repoRootDir.get().trim()).canonicalFile
        if (!repoRoot.isDirectory) {
            throw GradleException("Repository root is not a directory: ${repoRoot.absolutePath}")
        }

        val remoteName = remote.get().trim()
        if (remoteName.isBlank()) {
            throw GradleException("remote must not be blank")
        }

        val branchName = pagesBranch.get().trim()
        if (branchName.isBlank()) {
            throw GradleException("pagesBranch must not be blank")
        }

        // For example, "/docs/stig/" becomes "docs/stig"; blank or dot segments throw.
        val subdir = normalizeSubdir(pagesSubdir.get())
        val pushPagesEnabled = pushPages.getOrElse(true)
        val latestEnabled = publishLatest.getOrElse(true)
        val snapshotEnabled = publishCommitSnapshot.getOrElse(true)
        // For example, "release 1.2" becomes "release_1.2"; a blank value leaves baselineSegment
        // null.
        val baselineSegment = publishBaseline.orNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { sanitizePathSegment(it, "stigPublishBaseline") }

        // With no target enabled there would be nothing to sync, so the task fails before touching
        // any repo.
        if (!latestEnabled && !snapshotEnabled && baselineSegment == null) {
            throw GradleException(
                "Nothing to publish: enable at least one of publishLatest, publishCommitSnapshot, or publishBaseline.",
            )
        }

        val sourceRepo = resolveSourceRepo(repoRoot)
        val sourceRepos = resolveSourceRepos(sourceRepo)
        val dirtyPolicy = parseModifiedSourcesPolicy()
        // Runs before resolveSourceCommit, so an auto-commit in the primary repo under
        // AUTO_COMMIT_AND_PUSH becomes the SHA that names the snapshot.
        handleModifiedSourceRepos(sourceRepos, dirtyPolicy)
        val sourceCommit = resolveSourceCommit(sourceRepo)
        val sourceBranch = resolveSourceBranch(sourceRepo)
        val commitMsg = resolveCommitMessage(
            sourceCommit = sourceCommit,
            latestEnabled = latestEnabled,
            snapshotEnabled = snapshotEnabled,
            baselineSegment = baselineSegment,
        )
        logger.lifecycle(
            "stigPublishPages: source={}, remote={}/{}, subdir={}, publishLatest={}, publishCommitSnapshot={}, baseline={}, pushEnabled={}",
            source.absolutePath,
            remoteName,
            branchName,
            subdir,
            latestEnabled,
            snapshotEnabled,
            baselineSegment ?: "<none>",
            pushPagesEnabled,
        )
        logger.lifecycle(
            "stigPublishPages: sourceRepo={}, sourceCommit={}, sourceBranch={}",
            sourceRepo.absolutePath,
            sourceCommit,
            sourceBranch ?: "<detached>",
        )
        logger.lifecycle(
            "stigPublishPages: modified-source handling policy={} (repos={})",
            dirtyPolicy.configValue,
            sourceRepos.joinToString(",") { it.absolutePath },
        )

        // Fails early if repoRoot is not a work tree, before any branch or worktree is changed.
        ensureGitRepo(repoRoot)
        // Afterwards a local branch ref named branchName exists, which the worktree add below
        // requires.
        preparePagesBranch(repoRoot, remoteName, branchName)

        // With branch "gh-pages", the worktree is build/stig/pages-publish/gh-pages inside
        // repoRoot.
        val worktreeRoot = File(repoRoot, "build/stig/pages-publish")
        val worktreeDir = File(worktreeRoot, branchName).canonicalFile
        worktreeRoot.mkdirs()

        // Remove any stale worktree left at this path.
        removeRegisteredWorktreeIfPresent(repoRoot, worktreeDir)
        // Clears a leftover directory that git no longer tracks as a worktree, so the add below
        // starts from an empty path.
        if (worktreeDir.exists()) {
            worktreeDir.deleteRecursively()
        }

        // --force lets git add the worktree even when a safeguard, such as the branch already
        // being checked out elsewhere, would refuse it.
        runOrThrow(repoRoot, listOf("git", "worktree", "add", "--force", worktreeDir.absolutePath, branchName), "add worktree")

        try {
            // For subdir "docs/stig" the kept top-level name is "docs"; every other root entry
            // except .nojekyll and .git is deleted, so the branch holds only this task's content.
            val subdirTop = subdir.substringBefore('/')
            val removedTopLevel = pruneWorktreeTopLevel(worktreeDir, keep = setOf(subdirTop, ".nojekyll"))
            if (removedTopLevel > 0) {
                logger.lifecycle("stigPublishPages: removed {} unmanaged top-level path(s) from pages branch", removedTopLevel)
            }

            val subdirRoot = File(worktreeDir, subdir)
            subdirRoot.mkdirs()
            // Only direct children are checked, so every earlier snapshot under commit/ and every
            // earlier baseline is preserved.
            val removedInSubdir = pruneSubdirRoot(subdirRoot, keep = setOf("latest", "commit", "baseline", "index.html"))
            if (removedInSubdir > 0) {
                logger.lifecycle("stigPublishPages: removed {} legacy path(s) under {}", removedInSubdir, subdir)
            }

            val publishedPaths = mutableListOf<String>()
            var latestRelPath: String? = null
            var snapshotRelPath: String? = null
            var baselineRelPath: String? = null
            if (latestEnabled) {
                // latest is re-synced every run, so files no longer in the built site disappear
                // from it.
                latestRelPath = pathJoin(subdir, "latest")
                syncSourceInto(source, File(worktreeDir, latestRelPath), "latest")
                publishedPaths += latestRelPath
            }
            if (snapshotEnabled) {
                snapshotRelPath = pathJoin(subdir, "commit", sourceCommit)
                val snapshotDir = File(worktreeDir, snapshotRelPath)
                // A snapshot for a given SHA is written once; rerunning with the same source
                // commit keeps the committed copy even if the built site changed.
                if (snapshotDir.isNonEmptyDirectory()) {
                    // Immutable: keep whatever is already committed for the source SHA.
                    logger.lifecycle("stigPublishPages: immutable snapshot already exists; keeping {}", snapshotRelPath)
                } else {
                    syncSourceInto(source, snapshotDir, "commit snapshot")
                }
                // The snapshot path is recorded even when the existing copy was kept.
                publishedPaths += snapshotRelPath
            }
            if (baselineSegment != null) {
                baselineRelPath = pathJoin(subdir, "baseline", baselineSegment)
                syncSourceInto(source, File(worktreeDir, baselineRelPath), "baseline")
                publishedPaths += baselineRelPath
            }

            // The redirect prefers latest, then baseline, then snapshot; for example, with only
            // snapshots on and sha abc it points to commit/abc/index.html relative to subdirRoot.
            val landingTarget = when {
                latestRelPath != null -> "latest/index.html"
                baselineRelPath != null -> "baseline/$baselineSegment/index.html"
                snapshotRelPath != null -> "commit/$sourceCommit/index.html"
                else -> null
            }
            if (landingTarget != null) {
                writeLandingIndex(subdirRoot, landingTarget)
            }

            // createNewFile leaves an existing marker untouched; the marker is in the keep set of
            // the top-level prune.
            val marker = File(worktreeDir, ".nojekyll")
            marker.parentFile?.mkdirs()
            marker.createNewFile()

            // -A also stages the deletions made by pruning and by sync.
            runOrThrow(worktreeDir, listOf("git", "add", "-A", "."), "stage pages changes")

            // Trailing slashes are dropped so toIndexUrl never produces a double slash after the
            // base.
            val baseUrl = publishedBaseUrl.orNull?.trim()?.takeIf { it.isNotBlank() }?.trimEnd('/')

            // Decides between committing and the no-diff paths below; a diff exit code other than
            // 0 or 1 throws.
            val hasChanges = hasStagedChanges(worktreeDir)
            if (!hasChanges) {
                if (!pushPagesEnabled) {
                    logger.lifecycle("stigPublishPages: no diff in pages worktree; no pages commit created and push is disabled")
                    logPublishedLinks(baseUrl, latestRelPath, snapshotRelPath, baselineRelPath)
                    return
                }

                // If the local pages branch has commits the remote lacks, publish them now.
                val hasLocalAheadCommits = hasLocalCommitsAheadOfRemote(worktreeDir, remoteName, branchName)
                if (hasLocalAheadCommits) {
                    // A plain push, not a forced one, so git rejects it if the remote branch has
                    // diverged, and runOrThrow then fails the task.
                    runOrThrow(
                        worktreeDir,
                        listOf("git", "push", remoteName, "HEAD:$branchName"),
                        "push already-existing local pages commits",
                    )
                    logger.lifecycle(
                        "stigPublishPages: no diff in pages worktree, but local pages branch had unpublished commits; pushed to {}/{}",
                        remoteName,
                        branchName,
                    )
                    logPublishedLinks(baseUrl, latestRelPath, snapshotRelPath, baselineRelPath)
                    return
                }

                logger.lifecycle(
                    "stigPublishPages: no diff in pages worktree and remote {}/{} is already up to date; no push needed",
                    remoteName,
                    branchName,
                )
                logPublishedLinks(baseUrl, latestRelPath, snapshotRelPath, baselineRelPath)
                return
            }

            // commitMsg was built before the worktree existed and names the source SHA and the
            // enabled targets.
            runOrThrow(worktreeDir, listOf("git", "commit", "-m", commitMsg), "commit pages changes")
            logger.lifecycle("stigPublishPages: committed pages changes on branch {}", branchName)

            if (!pushPagesEnabled) {
                logger.lifecycle("stigPublishPages: push skipped (pushPages=false); pages commit exists only locally on {}", branchName)
            } else {
                // Pushes the worktree HEAD to the remote branch of the same name; a rejection
                // fails the task, and the finally block still removes the worktree.
                runOrThrow(worktreeDir, listOf("git", "push", remoteName, "HEAD:$branchName"), "push pages changes")
                logger.lifecycle("stigPublishPages: pushed pages changes to {}/{}", remoteName, branchName)
            }
            logPublishedLinks(baseUrl, latestRelPath, snapshotRelPath, baselineRelPath)
            // publishedPaths is only logged in local mode, as a record of what the unpushed commit
            // contains.
            if (!pushPagesEnabled) {
                logger.lifecycle("stigPublishPages: publish targets (local) = {}", publishedPaths.joinToString(", "))
            }
        } finally {
            // Runs on every exit, including the early no-diff returns and exceptions; a failed
            // removal only warns so it does not replace an exception thrown in the try block.
            val remove = execAndCapture(execOperations, listOf("git", "worktree", "remove", "--force", worktreeDir.absolutePath), repoRoot)
            if (remove.exitCode != 0) {
                logger.warn("stigPublishPages: failed to remove worktree '{}': {}", worktreeDir.absolutePath, remove.output.trim())
            }
        }
        // Only reached when the commit path completes, because the no-diff branches return early;
        // for example, 2500 ms is logged as "2.5 s".
        val elapsedMillis = (System.nanoTime() - startedAtNanos) / 1_000_000
        logger.lifecycle("stigPublishPages: done ({} s)", elapsedMillis / 1000.0)
    }

    /**
     * Only one leading and one trailing slash are removed: "//docs" becomes "/docs", which splits
     * into a blank first segment and is rejected, as are "a//b" and "a/../b".
     */
    private fun normalizeSubdir(raw: String): String {
        val normalized = raw.trim().removePrefix("/").removeSuffix("/")
        if (normalized.isBlank()) {
            throw GradleException("pagesSubdir must not be blank")
        }
        val segments = normalized.split('/')
        if (segments.any { it.isBlank() || it == "." || it == ".." }) {
            throw GradleException("pagesSubdir contains invalid path segments: '$raw'")
        }
        return normalized
    }

    /**
     * Each part is trimmed of spaces and slashes and empty parts are dropped, so ("docs/stig",
     * "commit", "abc") gives "docs/stig/commit/abc".
     */
    private fun pathJoin(vararg parts: String): String = parts
        .map { it.trim().trim('/') }
        .filter { it.isNotBlank() }
        .joinToString("/")

    /**
     * Called on every successful path; it logs only the targets that were enabled.
     */
    private fun logPublishedLinks(
        baseUrl: String?,
        latestRelPath: String?,
        snapshotRelPath: String?,
        baselineRelPath: String?,
    ) {
        if (baseUrl == null) {
            latestRelPath?.let { logger.lifecycle("stigPublishPages: latest path: {}/index.html", it) }
            snapshotRelPath?.let { logger.lifecycle("stigPublishPages: commit path: {}/index.html", it) }
            baselineRelPath?.let { logger.lifecycle("stigPublishPages: baseline path: {}/index.html", it) }
            return
        }
        latestRelPath?.let { logger.lifecycle("stigPublishPages: latest URL: {}", toIndexUrl(baseUrl, it)) }
        snapshotRelPath?.let { logger.lifecycle("stigPublishPages: commit URL: {}", toIndexUrl(baseUrl, it)) }
        baselineRelPath?.let { logger.lifecycle("stigPublishPages: baseline URL: {}", toIndexUrl(baseUrl, it)) }
    }

    /**
     * For base B and relPath "docs/stig/latest", the result is B/docs/stig/latest/index.html.
     */
    private fun toIndexUrl(baseUrl: String, relPath: String): String = baseUrl.trimEnd('/') + "/" + relPath.trim('/') + "/index.html"

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_', then edge underscores
     * are trimmed: "v1 / rc" gives "v1___rc", "!!!" gives an empty string and throws, and ".."
     * passes the regex but is rejected.
     */
    private fun sanitizePathSegment(raw: String, propertyName: String): String {
        val sanitized = raw.trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
        if (sanitized.isBlank() || sanitized == "." || sanitized == "..") {
            throw GradleException("Invalid $propertyName value '$raw'")
        }
        return sanitized
    }

    /**
     * Without an override the message looks like "docs(stig-project): publish source=<sha> latest
     * snapshot baseline=<name>", listing only the enabled targets.
     */
    private fun resolveCommitMessage(
        sourceCommit: String,
        latestEnabled: Boolean,
        snapshotEnabled: Boolean,
        baselineSegment: String?,
    ): String {
        val configured = commitMessage.orNull?.trim().orEmpty()
        if (configured.isNotBlank()) {
            return configured
        }

        val parts = buildList {
            add("docs(stig-project): publish")
            add("source=$sourceCommit")
            if (latestEnabled) add("latest")
            if (snapshotEnabled) add("snapshot")
            if (baselineSegment != null) add("baseline=$baselineSegment")
        }
        return parts.joinToString(" ")
    }

    /**
     * rev-parse exits non-zero outside a work tree, and runOrThrow turns that into a
     * GradleException.
     */
    private fun ensureGitRepo(repoRoot: File) {
        runOrThrow(repoRoot, listOf("git", "rev-parse", "--is-inside-work-tree"), "verify git repository")
    }

    private fun preparePagesBranch(repoRoot: File, remoteName: String, branchName: String) {
        // With --exit-code, ls-remote exits non-zero when no matching head exists. Every non-zero
        // exit, including an unreachable remote, is treated as "branch absent" and falls through
        // to the local or orphan branch. The pattern also matches other refs ending in the same
        // segments, so only the exact branch ref counts.
        val listed = execAndCapture(
            execOperations,
            listOf("git", "ls-remote", "--exit-code", "--heads", remoteName, branchName),
            repoRoot,
        )
        // Each ls-remote line is "<sha><TAB><ref>", so the part after the tab is compared with the
        // full ref name.
        val remoteHasBranch = listed.exitCode == 0 &&
            listed.output.lineSequence().any { it.substringAfter('\t', "").trim() == "refs/heads/$branchName" }

        if (remoteHasBranch) {
            // The forced refspec makes the local branch equal to the remote one, dropping any
            // local-only pages commits.
            runOrThrow(repoRoot, listOf("git", "fetch", remoteName, "+$branchName:$branchName"), "fetch pages branch")
            return
        }

        val localHasBranch = execAndCapture(
            execOperations,
            listOf("git", "show-ref", "--verify", "--quiet", "refs/heads/$branchName"),
            repoRoot,
        ).exitCode == 0

        // An existing local branch is used as it is; any commits it has that were never pushed are
        // handled by the ahead check in run.
        if (localHasBranch) {
            logger.lifecycle(
                "stigPublishPages: remote branch '{}/{}' does not exist; using existing local branch '{}'",
                remoteName,
                branchName,
                branchName,
            )
            return
        }

        createOrphanBranch(repoRoot, branchName)
        logger.lifecycle(
            "stigPublishPages: created local orphan pages branch '{}' (remote '{}/{}' does not exist yet)",
            branchName,
            remoteName,
            branchName,
        )
    }

    /**
     * Builds a parentless commit on the empty tree with plumbing commands, so the new branch
     * shares no history and the current checkout is left alone.
     */
    private fun createOrphanBranch(repoRoot: File, branchName: String) {
        val emptyTree = execAndCapture(
            execOperations,
            listOf("git", "hash-object", "-t", "tree", "/dev/null"),
            repoRoot,
        )
        // Each step's exit code and output are checked, because a blank hash would make the next
        // command fail in a less obvious way.
        if (emptyTree.exitCode != 0) {
            throw GradleException("Failed to create empty tree object:\n${emptyTree.output.trim()}")
        }
        val treeHash = emptyTree.output.trim()
        if (treeHash.isBlank()) {
            throw GradleException("Failed to compute empty tree hash for orphan pages branch")
        }

        val initialCommit = execAndCapture(
            execOperations,
            listOf("git", "commit-tree", treeHash, "-m", "chore(pages): initialize $branchName"),
            repoRoot,
        )
        if (initialCommit.exitCode != 0) {
            throw GradleException(
                "Failed to create initial orphan commit for pages branch '$branchName':\n${initialCommit.output.trim()}",
            )
        }
        val commitHash = initialCommit.output.trim()
        if (commitHash.isBlank()) {
            throw GradleException("Failed to resolve initial orphan commit hash for pages branch '$branchName'")
        }

        runOrThrow(repoRoot, listOf("git", "branch", branchName, commitHash), "create orphan pages branch")
    }

    /**
     * Only a registration whose "worktree <path>" porcelain line exactly matches the canonical
     * worktreeDir is removed; other worktrees are left as they are.
     */
    private fun removeRegisteredWorktreeIfPresent(repoRoot: File, worktreeDir: File) {
        val listed = execAndCapture(execOperations, listOf("git", "worktree", "list", "--porcelain"), repoRoot)
        if (listed.exitCode != 0) {
            throw GradleException("Failed to list git worktrees:\n${listed.output.trim()}")
        }
        val registered = listed.output.lineSequence()
            .map { it.trim() }
            .any { it == "worktree ${worktreeDir.absolutePath}" }
        if (!registered) {
            return
        }

        val removed = execAndCapture(
            execOperations,
            listOf("git", "worktree", "remove", "--force", worktreeDir.absolutePath),
            repoRoot,
        )
        if (removed.exitCode != 0) {
            throw GradleException(
                "Failed to remove existing worktree '${worktreeDir.absolutePath}':\n${removed.output.trim()}",
            )
        }
    }

    /**
     * With --quiet, git diff exits 0 when nothing is staged and 1 when something is; any other
     * code is treated as an error.
     */
    private fun hasStagedChanges(worktreeDir: File): Boolean {
        val diff = execAndCapture(execOperations, listOf("git", "diff", "--cached", "--quiet"), worktreeDir)
        return when (diff.exitCode) {
            0 -> false
            1 -> true
            else -> throw GradleException("Failed to check staged changes:\n${diff.output.trim()}")
        }
    }

    /**
     * Compares HEAD against the locally stored remote-tracking ref; no network call is made here.
     */
    private fun hasLocalCommitsAheadOfRemote(worktreeDir: File, remoteName: String, branchName: String): Boolean {
        val remoteRef = "refs/remotes/$remoteName/$branchName"
        val remoteExists = execAndCapture(
            execOperations,
            listOf("git", "show-ref", "--verify", "--quiet", remoteRef),
            worktreeDir,
        ).exitCode == 0

        if (!remoteExists) {
            // Remote branch does not exist yet, so a local branch with commits means we have something to publish.
            return true
        }

        // Counts the commits reachable from HEAD but not from the remote ref, so a count of 0
        // means nothing is left to push.
        val aheadCountResult = execAndCapture(
            execOperations,
            listOf("git", "rev-list", "--count", "$remoteName/$branchName..HEAD"),
            worktreeDir,
        )
        if (aheadCountResult.exitCode != 0) {
            throw GradleException("Failed to compare local pages branch against remote:\n${aheadCountResult.output.trim()}")
        }
        val aheadCount = aheadCountResult.output.trim().toIntOrNull()
            ?: throw GradleException("Failed to parse local-ahead commit count for pages branch: '${aheadCountResult.output.trim()}'")
        return aheadCount > 0
    }

    /**
     * A configured path is canonicalized and must be a git work tree; blank falls back to
     * repoRoot.
     */
    private fun resolveSourceRepo(repoRoot: File): File {
        val configured = sourceRepoDir.orNull?.trim().orEmpty()
        if (configured.isBlank()) {
            return repoRoot
        }
        val candidate = File(configured).canonicalFile
        if (!candidate.isDirectory) {
            throw GradleException("sourceRepoDir is not a directory: ${candidate.absolutePath}")
        }
        ensureGitRepo(candidate)
        return candidate
    }

    /**
     * For primary p and "a;b,a", the result is [p, a, b]: paths are keyed by canonical absolute
     * path, and the primary always comes first.
     */
    private fun resolveSourceRepos(primarySourceRepo: File): List<File> {
        val configured = sourceRepoDirs.orNull?.trim().orEmpty()
        if (configured.isBlank()) {
            return listOf(primarySourceRepo)
        }
        // Runs of CR, LF, ';' or ',' separate entries, so empty entries between separators are
        // dropped.
        val parsed = configured
            .split(Regex("[\\r\\n;,]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { path ->
                val repo = File(path).canonicalFile
                if (!repo.isDirectory) {
                    throw GradleException("source repo path is not a directory: ${repo.absolutePath}")
                }
                ensureGitRepo(repo)
                repo
            }
        if (parsed.isEmpty()) {
            return listOf(primarySourceRepo)
        }
        val distinct = LinkedHashMap<String, File>()
        distinct[primarySourceRepo.absolutePath] = primarySourceRepo
        parsed.forEach { distinct[it.absolutePath] = it }
        return distinct.values.toList()
    }

    /**
     * A blank value maps to FAIL without a message; an unknown value is logged before falling back
     * to FAIL.
     */
    private fun parseModifiedSourcesPolicy(): ModifiedSourcesPolicy {
        val raw = modifiedSourcesPolicy.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return ModifiedSourcesPolicy.FAIL
        }
        return ModifiedSourcesPolicy.from(raw) ?: run {
            logger.lifecycle(
                "stigPublishPages: invalid modified sources policy '{}' - using '{}'",
                raw,
                ModifiedSourcesPolicy.FAIL.configValue,
            )
            ModifiedSourcesPolicy.FAIL
        }
    }

    /**
     * Every repo's status is read before acting, so FAIL reports all dirty repos at once.
     */
    private fun handleModifiedSourceRepos(sourceRepos: List<File>, policy: ModifiedSourcesPolicy) {
        if (sourceRepos.isEmpty()) {
            return
        }

        val statuses = sourceRepos.map { repo ->
            SourceRepoStatus(repo = repo, entries = readPorcelainStatus(repo))
        }
        val dirty = statuses.filter { it.entries.isNotEmpty() }
        if (dirty.isEmpty()) {
            logger.lifecycle("stigPublishPages: source repos are clean")
            return
        }

        val summary = dirty.joinToString("; ") { "${it.repo.absolutePath} (${it.entries.size} change(s))" }
        when (policy) {
            ModifiedSourcesPolicy.CONTINUE -> {
                logger.warn("stigPublishPages: modified source repos detected (policy=continue): {}", summary)
                dirty.forEach { info ->
                    logger.warn("stigPublishPages: source repo dirty: {} -> {}", info.repo.absolutePath, info.entries.joinToString(" | "))
                }
            }

            ModifiedSourcesPolicy.FAIL -> {
                val details = buildString {
                    appendLine("Modified source repos detected before pages publish:")
                    dirty.forEach { info ->
                        appendLine(" - ${info.repo.absolutePath}")
                        info.entries.forEach { line ->
                            appendLine("   $line")
                        }
                    }
                    append("Commit (or stash) the listed changes and re-run, or set modifiedSourcesPolicy = \"continue\" | \"auto-commit-and-push\" on the stigPublishPages task to override.")
                }
                throw GradleException(details)
            }

            ModifiedSourcesPolicy.AUTO_COMMIT_AND_PUSH -> {
                logger.lifecycle("stigPublishPages: modified source repos detected (policy=auto-commit-and-push): {}", summary)
                dirty.forEach { info ->
                    autoCommitSourceRepo(info.repo)
                }
            }
        }
    }

    /**
     * Stages everything, including untracked files; if nothing ends up staged, the publish
     * continues from the current HEAD.
     */
    private fun autoCommitSourceRepo(repo: File) {
        runOrThrow(repo, listOf("git", "add", "-A", "."), "stage modified source files in ${repo.absolutePath}")
        if (!hasStagedChanges(repo)) {
            logger.lifecycle(
                "stigPublishPages: source repo {} has no stageable local changes after git add; continuing pages publish from current HEAD",
                repo.absolutePath,
            )
            return
        }

        val sourceCommitMessage = "chore(stig): auto-commit modified sources before pages publish [${repo.name.ifBlank { "repo" }}]"
        runOrThrow(repo, listOf("git", "commit", "-m", sourceCommitMessage), "auto-commit modified source files in ${repo.absolutePath}")
        logger.lifecycle("stigPublishPages: auto-committed modified sources in {}", repo.absolutePath)

        // A plain push that uses whatever upstream and push settings the repo has; a failure stops
        // the publish before the pages branch is touched.
        runOrThrow(repo, listOf("git", "push"), "push modified source commit from ${repo.absolutePath}")
        logger.lifecycle("stigPublishPages: pushed modified source commit from {}", repo.absolutePath)
    }

    /**
     * Porcelain v1 prints one line per changed path, and --untracked-files=all lists each file
     * inside untracked directories, so the count in the summary is per file.
     */
    private fun readPorcelainStatus(repo: File): List<String> {
        val result = execAndCapture(
            execOperations,
            listOf("git", "status", "--porcelain=v1", "--untracked-files=all"),
            repo,
        )
        if (result.exitCode != 0) {
            throw GradleException("Failed to read source repo status from ${repo.absolutePath}:\n${result.output.trim()}")
        }
        return result.output.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * --verify fails when HEAD does not resolve, for example in a repo with no commits, and that
     * failure stops the task.
     */
    private fun resolveSourceCommit(sourceRepo: File): String {
        val result = execAndCapture(
            execOperations,
            listOf("git", "rev-parse", "--verify", "HEAD"),
            sourceRepo,
        )
        if (result.exitCode != 0) {
            throw GradleException("Failed to resolve source commit from ${sourceRepo.absolutePath}:\n${result.output.trim()}")
        }
        val commit = result.output.trim()
        if (commit.isBlank()) {
            throw GradleException("Failed to resolve non-empty source commit from ${sourceRepo.absolutePath}")
        }
        return commit
    }

    /**
     * A detached HEAD prints "HEAD", which becomes null and is logged as "<detached>"; the branch
     * is only used for logging.
     */
    private fun resolveSourceBranch(sourceRepo: File): String? {
        val result = execAndCapture(
            execOperations,
            listOf("git", "rev-parse", "--abbrev-ref", "HEAD"),
            sourceRepo,
        )
        if (result.exitCode != 0) {
            return null
        }
        return result.output.trim()
            .takeIf { it.isNotBlank() && it != "HEAD" }
    }

    /**
     * .git is always kept, because in a linked worktree it is the entry that ties the directory to
     * the main repository.
     */
    private fun pruneWorktreeTopLevel(worktreeDir: File, keep: Set<String>): Int {
        var removed = 0
        val keepNames = keep + ".git"
        worktreeDir.listFiles().orEmpty().forEach { entry ->
            if (entry.name in keepNames) return@forEach
            deleteRecursivelyOrThrow(entry, "remove unmanaged top-level entry '${entry.name}'")
            removed++
        }
        return removed
    }

    /**
     * Entries not in the keep set are deleted recursively, and each one adds one to the returned
     * count.
     */
    private fun pruneSubdirRoot(subdirRoot: File, keep: Set<String>): Int {
        var removed = 0
        subdirRoot.listFiles().orEmpty().forEach { entry ->
            if (entry.name in keep) return@forEach
            deleteRecursivelyOrThrow(entry, "remove legacy path '${entry.name}' in ${subdirRoot.absolutePath}")
            removed++
        }
        return removed
    }

    /**
     * The existence check after the delete catches a partial recursive delete and turns it into a
     * GradleException.
     */
    private fun deleteRecursivelyOrThrow(target: File, operation: String) {
        if (!target.exists()) return
        target.deleteRecursively()
        if (target.exists()) {
            throw GradleException("Failed to $operation")
        }
    }

    /**
     * sync makes targetDir an exact mirror of source, deleting files that exist only in the
     * target.
     */
    private fun syncSourceInto(source: File, targetDir: File, label: String) {
        targetDir.parentFile?.mkdirs()
        fileSystemOperations.sync {
            it.from(source)
            it.into(targetDir)
        }
        logger.lifecycle("stigPublishPages: updated {} at {}", label, targetDir.absolutePath)
    }

    /**
     * A directory that cannot be listed counts as empty, so the snapshot is written again.
     */
    private fun File.isNonEmptyDirectory(): Boolean = isDirectory && listFiles()?.isNotEmpty() == true

    /**
     * The index is overwritten on every run; it redirects immediately through meta refresh, and
     * the link is a fallback, both relative to the subdir.
     */
    private fun writeLandingIndex(subdirRoot: File, landingTarget: String) {
        val index = File(subdirRoot, "index.html")
        index.writeText(
            """
            <!doctype html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta http-equiv="refresh" content="0; url=./$landingTarget">
              <title>STIG Docs</title>
            </head>
            <body>
              <a href="./$landingTarget">Open STIG documentation</a>
            </body>
            </html>
            """.trimIndent() + "\n",
        )
    }

    /**
     * The exception message includes the exit code, the full command and the trimmed captured
     * output.
     */
    private fun runOrThrow(workingDir: File, command: List<String>, operation: String) {
        val result = execAndCapture(execOperations, command, workingDir)
        if (result.exitCode != 0) {
            throw GradleException(
                "Failed to $operation (exit=${result.exitCode}). Command: ${command.joinToString(" ")}\n${result.output.trim()}",
            )
        }
    }
}
