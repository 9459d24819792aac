/*
 * Publishes a generated, versioned HTML report to a Git Pages branch as one parentless commit,
 * then mirrors the same subtree into a local output directory. The task action first checks the
 * prepared-version manifest and the generated bundle. It then fetches the remote branch tip into a
 * task-owned ref and rejects any remote change made since preparation that touches the owned
 * subtree. It builds the new tree in a detached temporary worktree, copies only the publishable
 * manifest entries, adds a current-version redirect and an ordering manifest, commits with no
 * parents, and pushes with a lease tied to the fetched tip. The same version and ordering rules
 * are checked on disk, on the committed Git tree, on the remote after the push and on the exported
 * copy. A finally block removes the worktree.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.settings.PublishProvider
import ai.melrora.stig.gradle.support.StigGitRepositories
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.writeMarker
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Publishes one prepared version tree as a single-commit Pages branch and then
 * exports the same verified subtree to [publishedSiteDirectory].
 */
@DisableCachingByDefault(because = "Interacts with Git state and remote pushes; not cacheable.")
abstract class StigPublishHtmlTask : DefaultTask() {
    /**
     * Every Git command runs as a child process through this service, by way of execAndCapture, in
     * the working directory that each call passes.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Deletes the stale worktree and the replaced subtree, and performs the final sync into
     * publishedSiteDirectory.
     */
    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    /**
     * Root of the generated report. It must contain index.html, a version.json matching
     * publicationVersion, and a versions/ folder holding exactly the retained older releases.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceDir: DirectoryProperty

    /**
     * Lists every generated file with a publishable flag. Only flagged entries are copied. The
     * rest become the omitted set that drives link removal in the HTML.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val sourceManifestFile: RegularFileProperty

    /**
     * Written by the preparation step. It records the Pages base commit seen at that time, the
     * history order, the retained releases and the pruning flags. All of these must agree with
     * this task's own inputs.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val preparedManifestFile: RegularFileProperty

    /**
     * Parsed with StigPublicationVersion.parse. It must equal the first history-order entry and
     * every root version.json that is checked.
     */
    @get:Input abstract val publicationVersion: Property<String>
    /**
     * Canonicalized before use. The publication worktree lives under its build/stig/pages-publish
     * folder, and both task-owned refs are written in this repository.
     */
    @get:Input abstract val repoRootDir: Property<String>
    @get:Input abstract val remote: Property<String>
    @get:Input abstract val pagesBranch: Property<String>
    /**
     * Parsed into StigPagesSubtree. Only paths this subtree owns, plus a root .nojekyll, may
     * differ between the base commit and the published commit.
     */
    @get:Input abstract val pagesSubdir: Property<String>
    /**
     * Read only when logging links: GITHUB prefixes each printed path with the subtree path.
     */
    @get:Input abstract val provider: Property<PublishProvider>
    /**
     * When false, the commit is still built, validated and recorded in resultRefName, and the site
     * is still exported. Only the push and the remote verification are skipped.
     */
    @get:Input abstract val pushPages: Property<Boolean>
    @get:Input abstract val requireCleanSourceRepositories: Property<Boolean>
    /**
     * The three pruning flags act only through the comparison in validatePreparedRequest. They
     * must equal the flags stored in the prepared manifest, or the run stops.
     */
    @get:Input abstract val pruneSnapshotsInProject: Property<Boolean>
    @get:Input abstract val pruneAllInProject: Property<Boolean>
    @get:Input abstract val replaceExistingReleaseInProject: Property<Boolean>
    @get:Input
    @get:Option(
        option = "exclude",
        description = "Exclude one STIG module from the generated aggregate before publishing. Use an absolute Gradle project path and repeat the option for multiple modules."
    )
    /**
     * Each repeated --exclude option adds one entry. The convention is an empty list.
     */
    abstract val excludedModules: ListProperty<String>

    /**
     * When absent or blank, the repository root is used. The source commit and branch named in the
     * generated commit message come from this repository.
     */
    @get:Input
    @get:Optional
    abstract val sourceRepoDir: Property<String>

    /**
     * A single string split on newlines, semicolons and commas. The primary source repository is
     * always kept first, and duplicates collapse by canonical path.
     */
    @get:Input
    @get:Optional
    abstract val sourceRepoDirs: Property<String>

    /**
     * A non-blank value replaces the generated commit message completely.
     */
    @get:Input
    @get:Optional
    abstract val commitMessage: Property<String>

    /**
     * Trailing slashes are trimmed. The value is used only for the links logged after success.
     */
    @get:Input
    @get:Optional
    abstract val publishedBaseUrl: Property<String>

    /**
     * Destination of every forced fetch of the Pages branch, so each call to fetchCurrentRemoteTip
     * overwrites it.
     */
    @get:Input @get:Optional abstract val preparedRefName: Property<String>
    /**
     * Updated to the published commit before any push, so the commit stays reachable locally even
     * if the push or verification then fails.
     */
    @get:Input @get:Optional abstract val resultRefName: Property<String>

    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    /**
     * Synced, not merged: files left from an earlier export that are absent from the new subtree
     * are removed.
     */
    @get:OutputDirectory
    abstract val publishedSiteDirectory: DirectoryProperty

    @Option(
        option = "prune-snapshots-in-project",
        description = "Remove all previously published snapshots in this project's Pages subtree before publishing."
    )
    /**
     * Gradle calls this when the flag appears on the command line. The prepared manifest must have
     * been produced with the same setting.
     */
    fun enableSnapshotPruning() {
        pruneSnapshotsInProject.set(true)
    }

    @Option(
        option = "prune-all-in-project",
        description = "Replace this project's Pages subtree and publish only the current version."
    )
    fun enableFullProjectPruning() {
        pruneAllInProject.set(true)
    }

    @Option(
        option = "replace-existing-release-in-project",
        description = "Permit deliberate replacement of the same named, non-snapshot release."
    )
    fun enableExistingReleaseReplacement() {
        replaceExistingReleaseInProject.set(true)
    }

    /**
     * The refs/stig defaults sit outside refs/heads, so they never show up as local branches.
     * upToDateWhen false forces the action on every run, because the outcome depends on remote
     * state that Gradle cannot track.
     */
    init {
        provider.convention(PublishProvider.GITHUB)
        pushPages.convention(true)
        requireCleanSourceRepositories.convention(false)
        pruneSnapshotsInProject.convention(false)
        pruneAllInProject.convention(false)
        replaceExistingReleaseInProject.convention(false)
        excludedModules.convention(emptyList())
        preparedRefName.convention("refs/stig/pages-publish/base")
        resultRefName.convention("refs/stig/pages-publish/result")
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun publish() {
        val reporter = stigReporter
        reporter.lifecycle(StigLogEvent.START)
        // A monotonic start time, used only for the summary duration.
        val startedAtNanos = System.nanoTime()
        val version = StigPublicationVersion.parse(publicationVersion.get())
        val subtree = StigPagesSubtree.parse(pagesSubdir.get())
        val preparedManifest = StigPublishedHtmlJson.readPreparedManifest(
            preparedManifestFile.get().asFile
        )
        // Rejects a mismatched preparation before any Git command runs, so a stale prepared
        // manifest cannot reach the remote.
        validatePreparedRequest(version, preparedManifest)

        val source = sourceDir.get().asFile
        val generatedManifest = StigPublishedHtmlJson.readHtmlOutputManifest(
            sourceManifestFile.get().asFile
        )
        // The manifest check runs before the structural bundle check. Both must pass before the
        // repository is inspected.
        StigHtmlOutputManifestSupport.validate(source, generatedManifest)
        validateGeneratedBundle(source, version, preparedManifest.historyOrder)

        val repoRoot = File(repoRootDir.get()).canonicalFile
        if (!repoRoot.isDirectory) {
            throw GradleException("Project root is not a directory: ${repoRoot.absolutePath}")
        }
        // rev-parse exits non-zero outside a work tree, and runOrThrow turns that into a
        // GradleException naming the operation.
        runOrThrow(repoRoot, listOf("git", "rev-parse", "--is-inside-work-tree"), "verify Git repository")

        // The ifBlank lambda throws, so blank names stop here and the trimmed value is used from
        // here on.
        val targetRemote = remote.get().trim().ifBlank { throw GradleException("remote must not be blank") }
        val targetBranch = pagesBranch.get().trim().ifBlank { throw GradleException("pagesBranch must not be blank") }
        // Rejects an invalid branch name before it is placed into the fetch and push refspecs.
        runOrThrow(repoRoot, listOf("git", "check-ref-format", "--branch", targetBranch), "validate Pages branch")

        // The source repositories are resolved and checked before the remote is contacted, so a
        // dirty tree fails without touching the Pages ref.
        val primarySourceRepository = resolveSourceRepo(repoRoot)
        val sourceRepositories = resolveSourceRepos(primarySourceRepository)
        requireCleanSourceRepos(sourceRepositories)
        val sourceCommit = resolveSourceCommit(primarySourceRepository)
        val sourceBranch = resolveSourceBranch(primarySourceRepository)
        val message = resolveCommitMessage(version.value, sourceCommit, sourceBranch)

        // Returns the empty string when the branch does not exist on the remote. Otherwise it
        // returns the commit fetched into preparedRefName.
        val currentRemote = fetchCurrentRemoteTip(repoRoot, targetRemote, targetBranch)
        // Either returns currentRemote or throws. A remote that moved only outside the owned
        // subtree is kept as the new base, so those unrelated paths survive.
        val basePagesCommit = resolveConcurrentPublishBase(
            repoRoot = repoRoot,
            preparedRemote = preparedManifest.baseCommit,
            currentRemote = currentRemote,
            subtree = subtree
        )
        // A blank base means neither the preparation nor the fetch saw a branch, so an empty-tree
        // commit gives the worktree something to check out.
        val worktreeBase = if (basePagesCommit.isBlank()) {
            createEmptyBaseCommit(repoRoot, targetBranch)
        } else {
            basePagesCommit
        }

        // A fixed path: any registration and files left from an earlier run are cleared before git
        // worktree add, which otherwise refuses an occupied path.
        val worktree = File(repoRoot, "build/stig/pages-publish/publish-worktree").canonicalFile
        removeWorktreeIfRegistered(repoRoot, worktree)
        fileSystemOperations.delete { it.delete(worktree) }
        // --detach checks out the commit without creating a local branch. --force lets git proceed
        // past its usual refusals for a registered but missing path.
        runOrThrow(
            repoRoot,
            listOf("git", "worktree", "add", "--detach", "--force", worktree.absolutePath, worktreeBase),
            "create Pages publication worktree"
        )

        // These four values record how far the run got. The catch block reads pushed and
        // remoteVerified to describe the failure phase.
        var publishedCommit = ""
        var committedSizes: StigCommittedPagesTreeSizes? = null
        var pushed = false
        var remoteVerified = false
        try {
            // The whole owned subtree is deleted and rebuilt, so nothing from the previous
            // publication survives unless the generated bundle supplies it again.
            val targetSubtree = resolveSafeSubtree(worktree, subtree, create = true)
            fileSystemOperations.delete { it.delete(targetSubtree) }
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // tells that case apart from a real failure.
            if (!targetSubtree.mkdirs() && !targetSubtree.isDirectory) {
                throw GradleException("Failed to create Pages subtree: ${targetSubtree.absolutePath}")
            }

            copyManifestFiles(source, targetSubtree, generatedManifest)
            installRedirectsAndManifest(
                targetSubtree,
                version,
                preparedManifest.historyOrder
            )
            // Placed at the worktree root, outside the subtree. It is the only extra path that the
            // scope checks allow. createNewFile leaves an existing file untouched.
            val nojekyll = File(worktree, ".nojekyll")
            nojekyll.parentFile?.mkdirs()
            nojekyll.createNewFile()
            // Validated on disk before staging, so a malformed tree is never committed.
            validatePublishedTree(targetSubtree, version, preparedManifest.historyOrder)
            reportPublishedFileSizes(targetSubtree)

            // --force stages files that ignore rules would skip, and --all records deletions. The
            // pathspec keeps staging limited to the subtree and .nojekyll.
            runOrThrow(
                worktree,
                listOf("git", "add", "--force", "--all", "--", subtree.path, ".nojekyll"),
                "stage Pages changes"
            )
            validateStagedScope(worktree, subtree)
            // The base commit is reused only when nothing is staged, a base exists and it already
            // has no parents. An identical tree on a base that has history is still recommitted,
            // which collapses the branch to one commit.
            if (!hasStagedChanges(worktree) && basePagesCommit.isNotBlank() &&
                isParentlessCommit(repoRoot, basePagesCommit)
            ) {
                publishedCommit = worktreeBase
                reporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "Pages tree and single-commit history already match version {}; no commit created",
                    version.value
                )
            } else {
                publishedCommit = createParentlessCommit(worktree, message)
                reporter.lifecycle(StigLogEvent.PROGRESS, "prepared parentless Pages commit {}", publishedCommit)
            }
            // Checked on both branches of the condition above, because a reused base is only known
            // to be parentless from a query, not from creating it.
            validateParentlessCommit(repoRoot, publishedCommit)
            reporter.lifecycle(
                StigLogEvent.PROGRESS,
                "single-commit Pages history verified: commit={} parentCount=0 replacedTip={}",
                publishedCommit,
                currentRemote.ifBlank { "<none>" }
            )
            validateGitTree(repoRoot, publishedCommit, subtree, version, preparedManifest.historyOrder)
            // Receives basePagesCommit, not the prepared commit: the published tree may differ
            // from its actual base only inside the owned subtree and .nojekyll.
            validateCommitScope(repoRoot, basePagesCommit, publishedCommit, subtree)
            // Measured now but logged only after the worktree is removed and the run has
            // succeeded.
            committedSizes = measureCommittedTreeSizes(repoRoot, publishedCommit, subtree)
            runOrThrow(
                repoRoot,
                listOf("git", "update-ref", resultRefName.get(), publishedCommit),
                "record task-owned Pages result ref"
            )

            if (pushPages.get()) {
                // The push is skipped when the remote already points at the published commit. A
                // blank currentRemote always pushes, because the branch has to be created.
                if (publishedCommit != currentRemote || currentRemote.isBlank()) {
                    val remoteRef = "refs/heads/$targetBranch"
                    // The push succeeds only if the remote ref still equals the tip fetched
                    // earlier. An empty expected value requires the ref to be absent, which covers
                    // a new branch.
                    val lease = "--force-with-lease=$remoteRef:$currentRemote"
                    runOrThrow(
                        worktree,
                        listOf("git", "push", lease, targetRemote, "$publishedCommit:$remoteRef"),
                        "replace Pages branch with single-commit history"
                    )
                    pushed = true
                }
                // Runs even when the push was skipped, so a remote already at the right commit is
                // checked against the same rules.
                verifyRemoteAfterPush(
                    repoRoot,
                    targetRemote,
                    targetBranch,
                    publishedCommit,
                    basePagesCommit,
                    subtree,
                    version,
                    preparedManifest.historyOrder
                )
                remoteVerified = true
            } else {
                reporter.lifecycle(StigLogEvent.PROGRESS, "push skipped (pushPages=false); verified local commit {}", publishedCommit)
            }

            // Runs last, so the local site output reflects a tree that has already been committed
            // and, when pushing, verified on the remote.
            exportPublishedSite(targetSubtree, version, preparedManifest.historyOrder)
        } catch (exception: Exception) {
            // Once the remote has changed, the error states the published commit and the phase,
            // and says no rollback was attempted. Failures before a push, including any failure
            // with pushPages false, are rethrown unchanged.
            if (pushed) {
                val phase = if (remoteVerified) {
                    "LOCAL SITE OUTPUT EXPORT FAILED AFTER THE PAGES PUSH SUCCEEDED"
                } else {
                    "PAGES PUSH SUCCEEDED BUT REMOTE VERIFICATION FAILED"
                }
                throw GradleException(
                    "$phase. Published commit=$publishedCommit. " +
                        "No automatic rollback was attempted. ${exception.message}",
                    exception
                )
            }
            throw exception
        } finally {
            // warnOnly keeps a cleanup failure from hiding the exception already in flight or from
            // failing a successful run.
            removeWorktreeIfRegistered(repoRoot, worktree, warnOnly = true)
        }

        logPublishedLinks(version, subtree)
        // Reaching this line means the try block completed, and that block always assigns
        // committedSizes before it ends.
        logCommittedTreeSizes(subtree, committedSizes!!)
        writeMarker(
            markerFile,
            "status" to "ok (published and verified)",
            "version" to version.value,
            "pagesCommit" to publishedCommit
        )
        // Integer division truncates nanoseconds to whole milliseconds.
        val durationMillis = (System.nanoTime() - startedAtNanos) / 1_000_000
        reporter.lifecycle(
            StigLogEvent.SUMMARY,
            "result" to "success",
            "finishedAt" to Instant.now().toString(),
            "durationMillis" to durationMillis
        )
    }

    private fun copyManifestFiles(
        sourceRoot: File,
        targetRoot: File,
        manifest: StigHtmlOutputManifest
    ) {
        // Canonical roots combined with normalize and startsWith reject entries such as
        // ../outside.html, which would resolve above either root.
        val sourcePath = sourceRoot.canonicalFile.toPath()
        val targetPath = targetRoot.canonicalFile.toPath()
        // A linked set of non-publishable paths, relative to the bundle root, that the HTML
        // sanitizer compares against.
        val omittedPaths = manifest.files
            .filterNot { it.publishable }
            .mapTo(linkedSetOf()) { it.path }
        var copiedFiles = 0
        manifest.files
            .filter { it.publishable }
            .forEach { entry ->
                val source = sourcePath.resolve(entry.path).normalize()
                val target = targetPath.resolve(entry.path).normalize()
                if (!(source.startsWith(sourcePath) && target.startsWith(targetPath))) {
                    throw GradleException("HTML output manifest path escapes its root: '${entry.path}'")
                }
                // NOFOLLOW_LINKS means a symbolic link entry fails here instead of having its
                // target copied.
                if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                    throw GradleException("HTML output manifest source is not a regular file: '${entry.path}'")
                }
                Files.createDirectories(target.parent)
                // Only .html entries are read as text (UTF-8 by default) and rewritten. Every
                // other entry is copied byte for byte, overwriting any existing target.
                if (entry.path.endsWith(".html", ignoreCase = true)) {
                    val original = Files.readString(source)
                    val publishedText = sanitizePublishedHtml(
                        text = original,
                        htmlPath = entry.path,
                        omittedPaths = omittedPaths
                    )
                    Files.writeString(target, publishedText)
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                }
                copiedFiles++
            }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "copied exact generated HTML manifest: publishedFiles={}, localOnlyFiles={}",
            copiedFiles,
            omittedPaths.size
        )
    }

    private fun sanitizePublishedHtml(
        text: String,
        htmlPath: String,
        omittedPaths: Set<String>
    ): String {
        // An HTML page under versions/1.2.0/a/b.html gets the prefix versions/1.2.0/, while a root
        // page gets the empty prefix. The referenced image is then looked up inside that page's
        // own version tree.
        val publicationPrefix = if (htmlPath.startsWith("versions/")) {
            val version = htmlPath.removePrefix("versions/").substringBefore('/')
            "versions/$version/"
        } else {
            ""
        }
        // Drop source-browser links whose image asset is not published.
        val withoutPrivateBrowserLinks = SOURCE_BROWSER_MANIFEST_QUERY.replace(text) { match ->
            val encoded = match.groupValues[1]
            // A value that fails percent-decoding is kept as written, so a malformed parameter
            // falls through unchanged unless its raw form happens to match.
            val decoded = runCatching {
                URLDecoder.decode(encoded, Charsets.UTF_8)
            }.getOrDefault(encoded)
            // Only the last path segment is used. For example, a decoded value ending in
            // /images/sb.json inside versions/1.2.0 becomes versions/1.2.0/images/sb.json, and the
            // parameter is removed when that path is in omittedPaths.
            val sourceBrowser = decoded.substringAfterLast('/')
            val residentReference = publicationPrefix + "images/$sourceBrowser"
            // Removing the whole match also drops the leading & or &amp;, so the remaining query
            // stays well formed.
            if (omittedPaths.contains(residentReference)) "" else match.value
        }
        // Strip any legacy source-index query parameters.
        return LEGACY_SOURCE_INDEX_QUERY.replace(withoutPrivateBrowserLinks, "")
    }

    private fun reportPublishedFileSizes(subtreeRoot: File) {
        val root = subtreeRoot.canonicalFile.toPath()
        // The stream is closed by use. Only regular files that are not symbolic links are counted,
        // and their paths are reported with forward slashes on every platform.
        val files = Files.walk(root).use { stream ->
            stream
                .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                .map { path ->
                    root.relativize(path).toString().replace(File.separatorChar, '/') to
                        Files.size(path)
                }
                .toList()
        }
        val totalBytes = files.sumOf { (_, bytes) -> bytes }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "published HTML total: files={}, total={} MiB ({} bytes)",
            files.size,
            formatMiB(totalBytes),
            totalBytes
        )
        // Sorted by size from largest, with ties broken by path, so the log line is deterministic.
        val largeFiles = files
            .filter { (_, bytes) -> bytes >= LARGE_FILE_THRESHOLD_BYTES }
            .sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenBy { it.first })
        if (largeFiles.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "published HTML files >= 10 MiB: none")
            return
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "published HTML files >= 10 MiB (largest first): {}",
            largeFiles.joinToString("; ") { (path, bytes) ->
                "${formatMiB(bytes)} MiB $path"
            }
        )
    }

    private fun exportPublishedSite(
        subtreeRoot: File,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        // The sync makes the target an exact copy of the subtree. Validating the copy afterwards
        // checks what was actually written.
        val target = publishedSiteDirectory.get().asFile
        fileSystemOperations.sync { spec ->
            spec.from(subtreeRoot)
            spec.into(target)
        }
        validatePublishedTree(target, version, versionsOrdering)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "verified site output: {}", target.absolutePath)
    }

    private fun validatePreparedRequest(
        version: StigPublicationVersion,
        prepared: StigPreparedVersionsManifest
    ) {
        // The flags are compared as one triple. For example, running with --prune-all-in-project
        // against a manifest prepared without it gives (false,true,false) against
        // (false,false,false), and the run fails.
        val expectedPruning = Triple(
            pruneSnapshotsInProject.get(),
            pruneAllInProject.get(),
            replaceExistingReleaseInProject.get()
        )
        val beforePruning = Triple(
            prepared.prunedSnapshotsInProject,
            prepared.prunedAllInProject,
            prepared.replacedExistingReleaseInProject
        )
        val matches = prepared.publishedVersion == version.value && prepared.publicationMode == version.mode &&
            beforePruning == expectedPruning
        if (!matches) {
            throw GradleException(
                "Prepared publication request does not match stigPublishHtml inputs; " +
                    "rerun the complete task graph."
            )
        }
        // The first entry must be the version being published, and no entry may repeat. For
        // version 2.0.0, the order [2.0.0, 1.1.0, 1.0.0] passes, while [1.1.0, 2.0.0] fails.
        if (!(prepared.historyOrder.firstOrNull() == version.value &&
                prepared.historyOrder.distinct().size == prepared.historyOrder.size)
        ) {
            throw GradleException("Prepared versionsOrdering is invalid: ${prepared.historyOrder}")
        }
        // The parse results are discarded. This line exists only for the checks that parse itself
        // performs on each entry.
        prepared.historyOrder.forEach(StigPublicationVersion::parse)
        // An exact list comparison: in the example above, the retained releases must be [1.1.0,
        // 1.0.0] in that order.
        if (prepared.retainedReleases != prepared.historyOrder.drop(1)) {
            throw GradleException("Prepared retained releases and versionsOrdering disagree")
        }
        // Only the current version may be a snapshot. Any snapshot among the retained releases is
        // refused.
        prepared.retainedReleases.forEach { release ->
            if (StigPublicationVersion.parse(release).isSnapshot) {
                throw GradleException("Prepared release archive contains a snapshot")
            }
        }
    }

    private fun validateGeneratedBundle(
        source: File,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        if (!source.isDirectory) {
            throw GradleException("Generated Dokka directory does not exist: ${source.absolutePath}")
        }
        if (!File(source, "index.html").isFile) {
            throw GradleException("Generated Dokka bundle has no root index.html")
        }
        val generated = StigPublishedHtmlJson.readDokkaVersion(
            File(source, "version.json"),
            "generated current report"
        )
        if (generated.value != version.value) {
            throw GradleException(
                "Generated Dokka version '${generated.value}' does not match requested version '${version.value}'"
            )
        }
        rejectSymlinks(source)

        // A set comparison, so order is not checked here. Order is enforced through the ordering
        // manifest. A missing versions/ folder gives an empty set, which matches only a one-entry
        // ordering.
        val expectedOlderVersions = versionsOrdering.drop(1).toSet()
        val actualOlderVersions = linkedSetOf<String>()
        File(source, "versions").listFiles().orEmpty().forEach { child ->
            if (!child.isDirectory) {
                throw GradleException("Generated versions archive contains a non-directory: ${child.absolutePath}")
            }
            val childVersion = StigPublicationVersion.parse(child.name)
            if (childVersion.isSnapshot) {
                throw GradleException("Generated versions archive retained snapshot '${childVersion.value}'")
            }
            val archived = StigPublishedHtmlJson.readDokkaVersion(
                File(child, "version.json"),
                "generated older version '${child.name}'"
            )
            if (archived.value != child.name) {
                throw GradleException("Generated directory '${child.name}' contains version '${archived.value}'")
            }
            // An archived release must be a flat snapshot of one version. A nested versions/
            // folder would republish history inside history.
            if (File(child, "versions").exists()) {
                throw GradleException("Generated older version '${child.name}' recursively contains versions/")
            }
            actualOlderVersions += child.name
        }
        if (actualOlderVersions != expectedOlderVersions) {
            throw GradleException(
                "Generated older versions $actualOlderVersions do not match expected releases $expectedOlderVersions"
            )
        }
    }

    private fun installRedirectsAndManifest(
        targetSubtree: File,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        // The current version is served from the subtree root. Its versions entry is only a
        // redirect, so generated content at that path is treated as an error.
        val currentVersionDir = File(targetSubtree, "versions/${version.value}")
        if (currentVersionDir.exists()) {
            throw GradleException(
                "Dokka unexpectedly generated the current version under versions/${version.value}; " +
                    "the producer must be fixed before publishing."
            )
        }
        currentVersionDir.mkdirs()
        // From versions/<current>/index.html, the target ../../ climbs two levels to the subtree
        // root.
        writeRedirect(File(currentVersionDir, "index.html"), "../../")
        // Stores the full ordering, current version first. Later checks compare it, list for list,
        // with the prepared order.
        StigPublishedHtmlJson.writePublishedManifest(
            File(targetSubtree, ".stig-publish-versions.json"),
            StigPublishedVersionsManifest(versions = versionsOrdering)
        )
    }

    private fun writeRedirect(file: File, relativeTarget: String) {
        file.parentFile?.mkdirs()
        // The exact content="0; url=…" and href="…" forms are what validateRedirectDirectory
        // searches for, so any change here must be matched there.
        file.writeText(
            """
            <!doctype html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta http-equiv="refresh" content="0; url=$relativeTarget">
              <title>STIG report redirect</title>
            </head>
            <body>
              <a href="$relativeTarget">Open STIG report</a>
            </body>
            </html>
            """.trimIndent() + "\n"
        )
    }

    private fun validatePublishedTree(
        subtreeRoot: File,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        rejectSymlinks(subtreeRoot)
        if (!File(subtreeRoot, "index.html").isFile) {
            throw GradleException("Published subtree has no root index.html")
        }
        val rootVersion = StigPublishedHtmlJson.readDokkaVersion(
            File(subtreeRoot, "version.json"),
            "published current report"
        )
        if (rootVersion.value != version.value) {
            throw GradleException("Published root version '${rootVersion.value}' does not match '${version.value}'")
        }
        // The old top-level latest/, commit/ and baseline/ folders must be gone from every
        // published copy.
        listOf("latest", "commit", "baseline").forEach { legacy ->
            if (File(subtreeRoot, legacy).exists()) {
                throw GradleException("Legacy path '$legacy/' remains in the published subtree")
            }
        }
        val versionsRoot = File(subtreeRoot, "versions")
        if (!versionsRoot.isDirectory) {
            throw GradleException("Published subtree has no versions/ directory")
        }
        // Seeded with the current version, because its folder is only a redirect and skips the
        // metadata checks in the loop.
        val allVersionDirectories = linkedSetOf(version.value)
        // Sorted by name so the first failure reported is the same on every platform.
        versionsRoot.listFiles().orEmpty().sortedBy { it.name }.forEach { child ->
            if (!child.isDirectory) {
                throw GradleException("Unexpected non-directory in versions/: ${child.absolutePath}")
            }
            val parsed = StigPublicationVersion.parse(child.name)
            if (child.name == version.value) {
                validateRedirectDirectory(child, "../../", "current-version")
            } else {
                if (parsed.isSnapshot) {
                    throw GradleException("Published older versions contain snapshot '${parsed.value}'")
                }
                val metadata = StigPublishedHtmlJson.readDokkaVersion(
                    File(child, "version.json"),
                    "published release '${child.name}'"
                )
                if (metadata.value != child.name) {
                    throw GradleException("Published directory '${child.name}' contains '${metadata.value}'")
                }
                if (File(child, "versions").exists()) {
                    throw GradleException("Published release '${child.name}' recursively contains versions/")
                }
                allVersionDirectories += child.name
            }
        }
        // Needed because the loop accepts a tree where the current-version redirect folder is
        // simply missing.
        if (!File(versionsRoot, version.value).isDirectory) {
            throw GradleException("Current-version redirect versions/${version.value}/ is missing")
        }
        if (allVersionDirectories != versionsOrdering.toSet()) {
            throw GradleException("Published versions $allVersionDirectories do not match ordering $versionsOrdering")
        }
        val snapshots = allVersionDirectories.filter {
            StigPublicationVersion.parse(it).isSnapshot
        }
        // At most one snapshot may appear, and only as the current version. For example,
        // publishing 1.0.0 alongside an older snapshot entry fails here.
        val oneCurrentSnapshotOnly = snapshots.size <= 1 &&
            (snapshots.isEmpty() || snapshots.single() == version.value)
        if (!oneCurrentSnapshotOnly) {
            throw GradleException("Published subtree violates the one-current-snapshot invariant: $snapshots")
        }
        if (!version.isSnapshot) {
            if (snapshots.isNotEmpty()) {
                throw GradleException("Release publication retained snapshot(s): $snapshots")
            }
        }
        val manifest = StigPublishedHtmlJson.readPublishedManifest(
            File(subtreeRoot, ".stig-publish-versions.json")
        )
        // Unlike the folder check, this compares the lists, so the stored order must match
        // exactly.
        if (manifest.versions != versionsOrdering) {
            throw GradleException("Published ordering ${manifest.versions} does not match $versionsOrdering")
        }
    }

    private fun validateRedirectDirectory(
        directory: File,
        target: String,
        label: String
    ) {
        val children = directory.listFiles().orEmpty()
        // The redirect folder must hold exactly one regular file named index.html and nothing
        // else.
        if (!(children.size == 1 && children.single().name == "index.html" && children.single().isFile)) {
            throw GradleException("$label redirect must contain only index.html: ${directory.absolutePath}")
        }
        val html = children.single().readText()
        if (!(html.contains("content=\"0; url=$target\"") &&
                html.contains("href=\"$target\""))
        ) {
            throw GradleException("$label redirect does not resolve to '$target'")
        }
    }

    private fun validateGitTree(
        repoRoot: File,
        pagesCommit: String,
        subtree: StigPagesSubtree,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        // -z separates paths with NUL bytes, so unusual names survive intact. The top,literal
        // pathspec anchors the subtree at the repository root and turns off glob matching. The
        // subtree prefix is stripped so paths compare as relative ones.
        val paths = captureBytesOrThrow(
            repoRoot,
            listOf("git", "ls-tree", "-r", "--name-only", "-z", "--full-tree", pagesCommit, "--", ":(top,literal)${subtree.path}"),
            "inspect committed Pages tree"
        ).split('\u0000').filter { it.isNotBlank() }.map { path ->
            path.removePrefix("${subtree.path}/")
        }
        requirePath(paths, subtree, "index.html")
        requirePath(paths, subtree, "version.json")
        requirePath(paths, subtree, "versions/${version.value}/index.html")
        requirePath(paths, subtree, ".stig-publish-versions.json")
        // The same legacy-path rule as on disk, applied to committed paths with the subtree prefix
        // removed.
        if (paths.any { it.startsWith("latest/") || it.startsWith("commit/") || it.startsWith("baseline/") }) {
            throw GradleException("Committed Pages tree still contains legacy latest/, commit/ or baseline/ paths")
        }
        // Each retained release must carry its own version.json in the commit, not just a folder.
        versionsOrdering.drop(1).forEach { previous ->
            requirePath(paths, subtree, "versions/$previous/version.json")
        }
        // git show reads the blob straight from the commit, so this checks committed content
        // instead of worktree files.
        val committedVersion = StigPublishedHtmlJson.parseDokkaVersion(
            captureOrThrow(
                repoRoot,
                listOf("git", "show", "$pagesCommit:${subtree.path}/version.json"),
                "read committed root version metadata"
            ),
            "committed root version"
        )
        if (committedVersion.value != version.value) {
            throw GradleException(
                "Committed root version '${committedVersion.value}' does not match '${version.value}'"
            )
        }
        val committedManifest = StigPublishedHtmlJson.parsePublishedManifest(
            captureOrThrow(
                repoRoot,
                listOf("git", "show", "$pagesCommit:${subtree.path}/.stig-publish-versions.json"),
                "read committed version-order manifest"
            ),
            "committed version-order manifest"
        )
        if (committedManifest.versions != versionsOrdering) {
            throw GradleException(
                "Committed version order ${committedManifest.versions} does not match $versionsOrdering"
            )
        }
    }

    private fun requirePath(
        paths: List<String>,
        subtree: StigPagesSubtree,
        path: String
    ) {
        // A plain list lookup, so each call scans every committed path once.
        if (path !in paths) {
            throw GradleException("Committed Pages tree is missing ${subtree.path}/$path")
        }
    }

    private fun validateStagedScope(worktree: File, subtree: StigPagesSubtree) {
        // Compares the index with the worktree's HEAD, which is the base commit, so every staged
        // path must be owned by the subtree or be the root .nojekyll.
        val changed = captureBytesOrThrow(
            worktree,
            listOf("git", "diff", "--cached", "--name-only", "--no-renames", "-z"),
            "inspect staged Pages changes"
        ).split('\u0000').filter { it.isNotBlank() }
        val outside = changed.filterNot { subtree.owns(it) || it == ".nojekyll" }
        if (outside.isNotEmpty()) {
            throw GradleException("Pages staging changed paths outside '${subtree.path}': $outside")
        }
    }

    private fun validateCommitScope(
        repoRoot: File,
        preparedRemote: String,
        publishedCommit: String,
        subtree: StigPagesSubtree
    ) {
        // Skipped when there is no base commit or when the published commit is the base itself,
        // since there is then nothing to compare.
        if (preparedRemote.isNotBlank() && preparedRemote != publishedCommit) {
            val changed = changedPaths(repoRoot, preparedRemote, publishedCommit)
            val outside = changed.filterNot { subtree.owns(it) || it == ".nojekyll" }
            if (outside.isNotEmpty()) {
                throw GradleException("Pages commit changed paths outside '${subtree.path}': $outside")
            }
        }
    }

    private fun measureCommittedTreeSizes(
        repoRoot: File,
        pagesCommit: String,
        subtree: StigPagesSubtree
    ): StigCommittedPagesTreeSizes {
        var ownedPaths = 0L
        var ownedBytes = 0L
        var completePaths = 0L
        var completeBytes = 0L

        // With -l, each record reads mode, type, object id and a space-padded size, then a tab and
        // the path, which is why blank fragments are filtered from the split.
        captureBytesOrThrow(
            repoRoot,
            listOf("git", "ls-tree", "-r", "-l", "-z", "--full-tree", pagesCommit),
            "measure committed Pages tree"
        ).split('\u0000').filter { it.isNotBlank() }.forEach { record ->
            val separator = record.indexOf('\t')
            if (separator < 0) {
                throw GradleException("Unexpected git ls-tree entry while measuring Pages: $record")
            }
            val metadata = record.substring(0, separator).split(' ').filter { it.isNotBlank() }
            if (metadata.size != 4) {
                throw GradleException("Unexpected git ls-tree metadata while measuring Pages: $metadata")
            }
            // Only blob records are counted. Other record types, such as submodule commits, have
            // no blob size. addExact throws instead of silently overflowing the totals.
            if (metadata[1] == "blob") {
                val size = metadata[3].toLongOrNull()
                    ?: throw GradleException("Invalid committed blob size while measuring Pages: ${metadata[3]}")
                val path = record.substring(separator + 1)
                completePaths = Math.addExact(completePaths, 1L)
                completeBytes = Math.addExact(completeBytes, size)
                // A blob counts toward both totals, but toward the owned total only when the
                // subtree owns its path. For example, 2048 bytes at the root .nojekyll adds to the
                // complete total only.
                if (subtree.owns(path)) {
                    ownedPaths = Math.addExact(ownedPaths, 1L)
                    ownedBytes = Math.addExact(ownedBytes, size)
                }
            }
        }
        return StigCommittedPagesTreeSizes(
            owned = StigCommittedBlobSize(ownedPaths, ownedBytes),
            complete = StigCommittedBlobSize(completePaths, completeBytes)
        )
    }

    private fun logCommittedTreeSizes(
        subtree: StigPagesSubtree,
        sizes: StigCommittedPagesTreeSizes
    ) {
        // The figures are uncompressed blob sizes summed per path, so a blob reached by two paths
        // is counted twice.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "committed pagesSubdir='{}': blobPaths={}, uncompressedBlobBytesByPath={} bytes ({} MiB)",
            subtree.path,
            sizes.owned.paths,
            sizes.owned.bytes,
            formatMiB(sizes.owned.bytes)
        )
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "committed complete Pages tree: blobPaths={}, uncompressedBlobBytesByPath={} bytes ({} MiB)",
            sizes.complete.paths,
            sizes.complete.bytes,
            formatMiB(sizes.complete.bytes)
        )
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale. For example, 1572864 bytes
     * formats as 1.50.
     */
    private fun formatMiB(bytes: Long): String =
        "%.2f".format(Locale.ROOT, bytes / (1024.0 * 1024.0))

    private fun verifyRemoteAfterPush(
        repoRoot: File,
        remoteName: String,
        branch: String,
        expectedCommit: String,
        preparedRemote: String,
        subtree: StigPagesSubtree,
        version: StigPublicationVersion,
        versionsOrdering: List<String>
    ) {
        // Fetches again, overwriting preparedRefName, so the checks below run on what the remote
        // now advertises, not on the local commit.
        val remoteAfter = fetchCurrentRemoteTip(repoRoot, remoteName, branch)
        if (remoteAfter != expectedCommit) {
            throw GradleException("Remote Pages tip is $remoteAfter, expected pushed commit $expectedCommit")
        }
        validateParentlessCommit(repoRoot, remoteAfter)
        validateGitTree(repoRoot, remoteAfter, subtree, version, versionsOrdering)
        validateCommitScope(repoRoot, preparedRemote, remoteAfter, subtree)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "remote postconditions verified at {}", remoteAfter)
    }

    private fun resolveConcurrentPublishBase(
        repoRoot: File,
        preparedRemote: String,
        currentRemote: String,
        subtree: StigPagesSubtree
    ): String {
        // Equal values, including both blank, mean nothing moved since preparation.
        if (preparedRemote == currentRemote) return currentRemote
        // A branch that existed at preparation but is now missing cannot be reconciled, so the run
        // must be repeated.
        if (preparedRemote.isNotBlank() && currentRemote.isBlank()) {
            throw GradleException(
                "Pages branch disappeared after version preparation; rerun publication."
            )
        }
        // With no prepared base, every path on a branch that appeared since then counts as
        // changed. Otherwise only the diff between the two tips counts.
        val changed = if (preparedRemote.isBlank()) {
            treePaths(repoRoot, currentRemote)
        } else {
            changedPaths(repoRoot, preparedRemote, currentRemote)
        }
        val touchedOwnedSubtree = changed.filter(subtree::owns)
        // Any change inside the owned subtree invalidates the prepared history order and
        // older-version contents.
        if (touchedOwnedSubtree.isNotEmpty()) {
            throw GradleException(
                "The remote Pages subtree '${subtree.path}' changed after Dokka versions were " +
                    "prepared: $touchedOwnedSubtree. Rerun stigPublishHtml."
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "Pages branch advanced only outside {}; preserving {} unrelated changed path(s)",
            subtree.path,
            changed.size
        )
        return currentRemote
    }

    private fun fetchCurrentRemoteTip(
        repoRoot: File,
        remoteName: String,
        branch: String
    ): String {
        // The exit code is read directly, because --exit-code reports a missing branch as status 2
        // instead of as an error.
        val advertised = execAndCapture(
            execOperations = execOperations,
            command = listOf("git", "ls-remote", "--exit-code", "--heads", remoteName, branch),
            workingDir = repoRoot
        )
        // With --exit-code, exit status 2 means the branch does not exist yet. The pattern also
        // matches other refs ending in the same segments, so only the exact branch ref counts.
        val advertisedLine = advertised.output.lineSequence()
            .firstOrNull { it.substringAfter('\t', "").trim() == "refs/heads/$branch" }
        // Returns the empty string either when the remote has no such branch or when only
        // similarly named refs were listed.
        if (advertised.exitCode == 2 || (advertised.exitCode == 0 && advertisedLine == null)) return ""
        if (advertised.exitCode != 0) {
            throw GradleException(
                "Failed to query Pages branch '$remoteName/$branch':\n${advertised.output.trim()}"
            )
        }
        // ls-remote lines read commit id, tab, ref name. The part before the tab is the advertised
        // commit.
        val advertisedCommit = advertisedLine
            ?.substringBefore('\t')
            ?.trim()
            .orEmpty()
        if (advertisedCommit.isBlank()) {
            throw GradleException("Remote Pages branch advertised an empty commit")
        }

        val preparedRef = preparedRefName.get()
        // Forced so the task-owned ref follows the remote even after a history rewrite. --no-tags
        // keeps the fetch to this one branch.
        runOrThrow(
            repoRoot,
            listOf("git", "fetch", "--force", "--no-tags", remoteName, "refs/heads/$branch:$preparedRef"),
            "refresh task-owned Pages ref"
        )
        val fetchedCommit = captureOrThrow(
            repoRoot,
            listOf("git", "rev-parse", "--verify", preparedRef),
            "resolve Pages ref"
        )
        // A mismatch means the branch moved between ls-remote and fetch, so neither value can be
        // trusted as the lease.
        if (fetchedCommit != advertisedCommit) {
            throw GradleException(
                "Pages branch changed while it was fetched " +
                    "(advertised=$advertisedCommit, fetched=$fetchedCommit); rerun."
            )
        }
        return fetchedCommit
    }

    private fun changedPaths(repoRoot: File, leftCommit: String, rightCommit: String): List<String> {
        // Equal commits short-circuit without running git diff.
        if (leftCommit == rightCommit) return emptyList()
        return captureBytesOrThrow(
            repoRoot,
            listOf("git", "diff", "--name-only", "--no-renames", "-z", leftCommit, rightCommit),
            "classify concurrent Pages changes"
        ).split('\u0000').filter { it.isNotBlank() }
    }

    private fun treePaths(repoRoot: File, commit: String): List<String> {
        // A blank commit yields no paths instead of an invalid git command.
        if (commit.isBlank()) return emptyList()
        return captureBytesOrThrow(
            repoRoot,
            listOf("git", "ls-tree", "-r", "--name-only", "-z", "--full-tree", commit),
            "classify new Pages branch"
        ).split('\u0000').filter { it.isNotBlank() }
    }

    private fun resolveSafeSubtree(
        worktree: File,
        subtree: StigPagesSubtree,
        create: Boolean
    ): File {
        // Walks one segment at a time, so a symbolic link or file at any intermediate level is
        // refused before anything is created beneath it.
        var cursor = worktree.toPath()
        subtree.path.split('/').forEach { segment ->
            cursor = cursor.resolve(segment)
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(cursor)) {
                throw GradleException("pagesSubdir resolves through a symbolic link: ${subtree.path}")
            }
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isDirectory(cursor, LinkOption.NOFOLLOW_LINKS)) {
                    throw GradleException("pagesSubdir resolves through a non-directory: ${subtree.path}")
                }
            }
        }
        val worktreePath = worktree.toPath().toAbsolutePath().normalize()
        val target = cursor.toAbsolutePath().normalize()
        // After normalization, the target must sit strictly inside the worktree. This rejects ..
        // segments that climb out, and a subtree that resolves to the worktree root itself.
        if (!(target.startsWith(worktreePath) && target != worktreePath)) {
            throw GradleException("pagesSubdir escapes the Pages worktree: ${subtree.path}")
        }
        if (create) Files.createDirectories(target)
        return target.toFile()
    }

    private fun rejectSymlinks(root: File) {
        // Files.walk does not follow links by default, so each link is visited as itself and
        // rejected.
        Files.walk(root.toPath()).use { paths ->
            paths.forEach { path ->
                if (Files.isSymbolicLink(path)) {
                    throw GradleException("Published report must not contain symbolic links: $path")
                }
            }
        }
    }

    private fun createEmptyBaseCommit(repoRoot: File, branch: String): String {
        // Without -w, hash-object prints the object id of an empty tree. commit-tree then wraps it
        // in a commit that has no parents.
        val emptyTree = captureOrThrow(
            repoRoot,
            listOf("git", "hash-object", "-t", "tree", "/dev/null"),
            "create empty Pages tree"
        )
        val message = "chore(pages): initialize ${branch}"
        val commit = captureOrThrow(
            repoRoot,
            listOf("git", "commit-tree", emptyTree, "-m", message),
            "create initial Pages commit"
        )
        return commit
    }

    private fun createParentlessCommit(worktree: File, message: String): String {
        // write-tree records the current index as a tree, and commit-tree without any -p option
        // gives the new commit no parents.
        val tree = captureOrThrow(worktree, listOf("git", "write-tree"), "write complete Pages tree")
        return captureOrThrow(
            worktree,
            listOf("git", "commit-tree", tree, "-m", message),
            "create parentless Pages commit"
        )
    }

    private fun isParentlessCommit(repoRoot: File, commit: String): Boolean =
        parentCommits(repoRoot, commit).isEmpty()

    private fun validateParentlessCommit(repoRoot: File, commit: String) {
        val parents = parentCommits(repoRoot, commit)
        if (parents.isNotEmpty()) {
            throw GradleException("Pages commit $commit retains parent commits: $parents")
        }
    }

    private fun parentCommits(repoRoot: File, commit: String): List<String> {
        // rev-list --parents prints the commit followed by its parents on one line. For a root
        // commit c, the output is just c, and the method returns an empty list.
        val fields = captureOrThrow(
            repoRoot,
            listOf("git", "rev-list", "--parents", "-n", "1", commit),
            "inspect Pages commit parents"
        ).trim().split(Regex("""\s+""")).filter { it.isNotBlank() }
        // The first field must equal the input exactly, so callers must pass full commit ids, as
        // produced by commit-tree and rev-parse.
        if (fields.firstOrNull() != commit) {
            throw GradleException("Failed to resolve Pages commit ancestry for $commit: $fields")
        }
        return fields.drop(1)
    }

    /**
     * Throws on failure during setup. With warnOnly, used in finally, it only logs.
     */
    private fun removeWorktreeIfRegistered(repoRoot: File, worktree: File, warnOnly: Boolean = false) {
        val listed = execAndCapture(execOperations, listOf("git", "worktree", "list", "--porcelain"), repoRoot)
        if (listed.exitCode != 0) {
            if (warnOnly) {
                stigReporter.warn(StigLogEvent.WARNING, "failed to list worktrees: {}", listed.output.trim())
                return
            }
            throw GradleException("Failed to list Git worktrees:\n${listed.output.trim()}")
        }
        val escapedPath = worktree.absolutePath
        // Porcelain output lists each worktree as a line starting with worktree and its path. Only
        // an exact match on the absolute path counts as registered.
        val isRegistered = listed.output.lineSequence().any { line -> line.trim() == "worktree $escapedPath" }
        if (!isRegistered) return

        val removed = execAndCapture(
            execOperations,
            listOf("git", "worktree", "remove", "--force", worktree.absolutePath),
            repoRoot
        )
        if (removed.exitCode != 0) {
            if (!warnOnly) {
                throw GradleException(
                    "Failed to remove Pages worktree '$worktree':\n${removed.output.trim()}"
                )
            }
            stigReporter.warn(
                StigLogEvent.WARNING,
                "failed to remove worktree '{}': {}",
                worktree,
                removed.output.trim()
            )
        }
    }

    private fun hasStagedChanges(worktree: File): Boolean {
        val diff = execAndCapture(
            execOperations,
            listOf("git", "diff", "--cached", "--quiet", "--", "."),
            worktree
        )
        // With --quiet, git diff exits 0 when nothing is staged and 1 when something is. Any other
        // code is an error.
        return when (diff.exitCode) {
            0 -> false
            1 -> true
            else -> throw GradleException("Failed to inspect staged Pages changes:\n${diff.output.trim()}")
        }
    }

    private fun resolveSourceRepo(repoRoot: File): File {
        val configured = sourceRepoDir.orNull?.trim().orEmpty()
        // A configured path is canonicalized. A blank or missing value falls back to the already
        // canonical repository root.
        val sourceRepo = if (configured.isBlank()) repoRoot else File(configured).canonicalFile
        if (!sourceRepo.isDirectory) {
            throw GradleException("sourceRepoDir is not a directory: ${sourceRepo.absolutePath}")
        }
        runOrThrow(sourceRepo, listOf("git", "rev-parse", "--is-inside-work-tree"), "verify source Git repository")
        return sourceRepo
    }

    private fun resolveSourceRepos(primarySourceRepo: File): List<File> {
        val configured = sourceRepoDirs.orNull?.trim().orEmpty()
        if (configured.isBlank()) {
            return listOf(primarySourceRepo)
        }

        // Keyed by absolute path, so the primary repository stays first and repeated entries
        // collapse. For example, the value a,b;a gives primary, a, b.
        val resolved = linkedMapOf(primarySourceRepo.absolutePath to primarySourceRepo)
        configured.split(Regex("""[\r\n;,]+"""))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { path ->
                val repo = File(path).canonicalFile
                if (!repo.isDirectory) {
                    throw GradleException("source repo path is not a directory: $repo")
                }
                runOrThrow(repo, listOf("git", "rev-parse", "--is-inside-work-tree"), "verify source Git repository")
                resolved[repo.absolutePath] = repo
            }
        return resolved.values.toList()
    }

    private fun requireCleanSourceRepos(sourceRepos: List<File>) {
        // When the check is disabled, a skipped validation event is still reported.
        if (!requireCleanSourceRepositories.get()) {
            stigReporter.lifecycle(
                StigLogEvent.VALIDATION,
                "check" to "source-repositories-clean",
                "result" to "skipped"
            )
            return
        }
        // Each repository is resolved to its top level before status is read, and only
        // repositories with status entries are reported.
        val repositories = StigGitRepositories.resolveTopLevels(execOperations, sourceRepos)
        val dirty = StigGitRepositories.statuses(execOperations, repositories)
            .filter { it.entries.isNotEmpty() }
        if (dirty.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "source repos are clean")
            return
        }

        val details = buildString {
            appendLine("Dirty source repositories detected immediately before Pages publish:")
            dirty.forEach { status ->
                appendLine(" - ${status.repository.absolutePath}")
                status.entries.forEach { entry -> appendLine("   ${entry.display()}") }
            }
            append(
                "Review and commit or stash source changes before publishing. " +
                    "Imported specifications and generated harnesses belong under build/."
            )
        }
        throw GradleException(details)
    }

    /**
     * Returns the full commit id of HEAD, used only in the generated commit message.
     */
    private fun resolveSourceCommit(repoRoot: File): String =
        captureOrThrow(repoRoot, listOf("git", "rev-parse", "--verify", "HEAD"), "resolve source commit")

    private fun resolveSourceBranch(repoRoot: File): String? {
        // -q makes a detached HEAD exit non-zero without printing an error, which maps to null, so
        // the branch part of the message is left out.
        val result = execAndCapture(
            execOperations,
            listOf("git", "symbolic-ref", "--short", "-q", "HEAD"),
            repoRoot
        )
        val output = result.output.trim()
        return if (result.exitCode == 0 && output.isNotBlank()) output else null
    }

    private fun resolveCommitMessage(
        version: String,
        sourceCommit: String,
        sourceBranch: String?
    ): String {
        // The early return from inside let skips the generated message. For example, version 1.2.0
        // on branch main otherwise gives docs(stig-project): publish version=1.2.0 source=<commit>
        // branch=main.
        commitMessage.orNull?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return buildString {
            append("docs(stig-project): publish version=$version source=$sourceCommit")
            if (sourceBranch != null) {
                append(" branch=$sourceBranch")
            }
        }
    }

    private fun logPublishedLinks(version: StigPublicationVersion, subtree: StigPagesSubtree) {
        val baseUrl = publishedBaseUrl.orNull?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        // For subtree stig and version 1.2.0 under GITHUB, the paths are stig/ and
        // stig/versions/1.2.0/. Other providers log paths relative to the site root.
        val prefix = if (provider.get() == PublishProvider.GITHUB) "${subtree.path}/" else ""
        val currentPath = prefix
        val versionPath = prefix + "versions/${version.value}/"
        if (baseUrl == null) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "current path: {}", currentPath)
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "version path: {}", versionPath)
        } else {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "current URL: {}/{}", baseUrl, currentPath)
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "version URL: {}/{}", baseUrl, versionPath)
        }
    }

    private fun captureBytesOrThrow(workingDir: File, command: List<String>, operation: String): String =
        captureOrThrow(workingDir, command, operation)

    /**
     * Any non-zero exit becomes a GradleException that carries the operation, the exit code, the
     * full command and the output.
     */
    private fun captureOrThrow(workingDir: File, command: List<String>, operation: String): String {
        val result = execAndCapture(execOperations, command, workingDir)
        if (result.exitCode != 0) {
            throw GradleException(
                "Failed to $operation (exit=${result.exitCode}). " +
                    "Command: ${command.joinToString(" ")}\n${result.output.trim()}"
            )
        }
        // trimEnd drops the trailing newline, so captured commit ids compare equal to values
        // parsed elsewhere.
        return result.output.trimEnd()
    }

    /**
     * Used where only success matters. The captured output is discarded.
     */
    private fun runOrThrow(workingDir: File, command: List<String>, operation: String) {
        captureOrThrow(workingDir, command, operation)
    }

    /**
     * Path and byte totals, built with addExact in measureCommittedTreeSizes.
     */
    private data class StigCommittedBlobSize(
        val paths: Long,
        val bytes: Long
    )

    /**
     * owned covers only the subtree's blobs, while complete covers every blob in the commit.
     */
    private data class StigCommittedPagesTreeSizes(
        val owned: StigCommittedBlobSize,
        val complete: StigCommittedBlobSize
    )

    companion object {
        /**
         * 10 MiB, which is 10485760 bytes. Files at or above this size are listed separately in
         * the size report.
         */
        private const val LARGE_FILE_THRESHOLD_BYTES = 10L * 1024L * 1024L
        /**
         * Matches only a parameter preceded by & or &amp;. The value runs up to the next &, quote,
         * angle bracket or whitespace.
         */
        private val SOURCE_BROWSER_MANIFEST_QUERY =
            Regex("""(?:&amp;|&)sourceBrowserManifest=([^&"'<>\s]+)""")
        /**
         * Follows the same rule as the source-browser pattern: the whole parameter, including its
         * leading & or &amp;, is removed in every HTML file.
         */
        private val LEGACY_SOURCE_INDEX_QUERY =
            Regex("""(?:&amp;|&)sourceIndex=[^&"'<>\s]+""")
    }
}
