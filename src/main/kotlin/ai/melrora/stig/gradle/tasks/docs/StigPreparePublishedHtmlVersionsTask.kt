/*
 * Builds the archive of earlier published HTML report versions that a new publication will ship
 * under its versions directory, plus a JSON manifest describing that archive. The task action
 * checks its options, then fetches the remote Pages branch tip into a private ref. It checks that
 * tip out into a temporary detached worktree, reads and verifies the published subtree, and copies
 * the accepted versions into a build cache. From there it copies only the retained releases into
 * the output directory. The base commit, the kept and dropped versions and the new history order
 * go to the manifest, so later steps can tie the archive to one exact remote commit.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.getStigReporter
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Fetches the current generated-Pages tip and prepares one versions archive.
 *
 * The fetched base commit is recorded in the prepared manifest together with
 * the retained releases and the removed snapshots.
 *
 * Published version discovery is fail-closed: a report directory without exact
 * `version.json` metadata is accepted only as the previous root current release
 * when it is a redirect-only page. Use `--prune-all-in-project` for an
 * otherwise untrusted remote archive.
 */
@DisableCachingByDefault(
    because = "Reads mutable Git remote state; a cached archive could omit a published version.",
)
abstract class StigPreparePublishedHtmlVersionsTask : DefaultTask() {
    companion object {
        /**
         * Name of the published version-order file at the subtree root. It must exist for any
         * non-empty published subtree, and it is never copied into the prepared archive.
         */
        private const val ORDER_FILE_NAME: String = ".stig-publish-versions.json"
        /**
         * Default private ref that receives the fetched Pages tip, so fetching never touches a
         * local branch or remote-tracking ref.
         */
        private const val PREPARED_REF_NAME: String = "refs/stig/pages-publish/base"
    }

    /**
     * Result of loadPublishedVersions. The sources keys are exactly the known versions, order is
     * the published order without ignored snapshots and always starts with the root version, and
     * ignoredSnapshots lists snapshot directories that were skipped unread.
     */
    private data class LoadedVersions(
        val sources: LinkedHashMap<String, VersionSource>,
        val order: List<String>,
        val ignoredSnapshots: Set<String>,
    )

    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    /**
     * Path of the Git repository. It is canonicalized and must be a directory inside a work tree;
     * all git commands and the build cache paths are resolved from it.
     */
    @get:Input
    abstract val repoRootDir: Property<String>

    @get:Input
    abstract val remote: Property<String>

    @get:Input
    abstract val pagesBranch: Property<String>

    /**
     * Slash-separated path of the report inside the Pages branch. It is resolved segment by
     * segment in the worktree by resolveSafeSubtree.
     */
    @get:Input
    abstract val pagesSubdir: Property<String>

    /**
     * Version being published. It decides whether the release-replacement rules apply and is
     * placed first in the manifest's history order.
     */
    @get:Input
    abstract val publicationVersion: Property<String>

    @get:Input
    abstract val pruneSnapshotsInProject: Property<Boolean>

    @get:Input
    abstract val pruneAllInProject: Property<Boolean>

    @get:Input
    abstract val replaceExistingReleaseInProject: Property<Boolean>

    /** Task-owned private ref, used only while preparing one publication. */
    @get:Input
    @get:Optional
    abstract val preparedRefName: Property<String>

    /**
     * Receives one directory per retained release. It is wiped at the start of every run.
     */
    @get:OutputDirectory
    abstract val olderVersionsDirectory: DirectoryProperty

    @get:OutputFile
    abstract val manifestFile: RegularFileProperty

    /**
     * Every flag defaults to off. The task is never up to date, because its real input is mutable
     * remote state that Gradle cannot track.
     */
    init {
        pruneSnapshotsInProject.convention(false)
        pruneAllInProject.convention(false)
        replaceExistingReleaseInProject.convention(false)
        preparedRefName.convention(PREPARED_REF_NAME)
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun prepare() {
        val publication = StigPublicationVersion.parse(publicationVersion.get())
        val subtree = StigPagesSubtree.parse(pagesSubdir.get())
        val pruneSnapshots = pruneSnapshotsInProject.get()
        val pruneAll = pruneAllInProject.get()
        val replaceRelease = replaceExistingReleaseInProject.get()
        // Conflicting flag combinations fail here, before any Git command or filesystem change.
        validateOptions(publication, pruneSnapshots, pruneAll, replaceRelease)

        val repoRoot =
            File(repoRootDir.get()).canonicalFile.also { root ->
                if (!root.isDirectory) {
                    throw GradleException("Project root is not a directory: ${root.absolutePath}")
                }
            }
        runOrThrow(repoRoot, listOf("git", "rev-parse", "--is-inside-work-tree"), "verify Git repository")
        val remoteName = remote.get().trim().ifBlank { throw GradleException("remote must not be blank") }
        val branchName = pagesBranch.get().trim().ifBlank { throw GradleException("pagesBranch must not be blank") }
        // Rejects names that are not valid branch names before the name is used in ls-remote
        // patterns and fetch refspecs.
        runOrThrow(repoRoot, listOf("git", "check-ref-format", "--branch", branchName), "validate Pages branch")

        val targetArchive = olderVersionsDirectory.get().asFile
        // Deleting the previous output keeps a version removed from the remote from surviving in
        // the archive.
        fileSystemOperations.delete { it.delete(targetArchive) }
        targetArchive.mkdirs()

        // Version trees are copied here while the worktree exists, because the worktree is removed
        // in the finally block before the retained releases are copied to the output.
        val sourceCache =
            repoRoot
                .resolve("build/stig/pages-publish/source-cache")
                .canonicalFile
                .also { dir -> fileSystemOperations.delete { it.delete(dir) }; dir.mkdirs() }
        val baseCommit = fetchPagesTip(repoRoot, remoteName, branchName)
        val sources = linkedMapOf<String, VersionSource>()
        var publishedOrder = emptyList<String>()
        val ignoredSnapshots = linkedSetOf<String>()
        // A blank base commit means the branch does not exist yet. With pruneAll the published
        // archive is deliberately not read, so both cases start from an empty set of sources.
        if (baseCommit.isNotBlank() && !pruneAll) {
            val worktree =
                repoRoot
                    .resolve("build/stig/pages-publish/base-worktree")
                    .canonicalFile
                    .also { removeWorktreeIfRegistered(repoRoot, it) }
            fileSystemOperations.delete { it.delete(worktree) }
            runOrThrow(
                repoRoot,
                listOf("git", "worktree", "add", "--detach", "--force", worktree.absolutePath, baseCommit),
                "create Pages preparation worktree",
            )
            try {
                val subtreeRoot = resolveSafeSubtree(worktree, subtree)
                // A missing or empty subtree is treated as having no published versions, so the
                // first publication into a new subdirectory needs no order file.
                if (subtreeRoot.exists() && subtreeRoot.listFiles().orEmpty().isNotEmpty()) {
                    val loaded = loadPublishedVersions(subtreeRoot, pruneSnapshots)
                    loaded.sources.forEach { (version, source) ->
                        val cached = File(sourceCache, version)
                        // Excluded top-level names are applied during this copy, so the cached
                        // VersionSource needs no exclusions of its own.
                        copyVersionTree(source.directory, cached, source.excludedTopLevelNames)
                        sources[version] = VersionSource(cached)
                    }
                    publishedOrder = loaded.order
                    ignoredSnapshots += loaded.ignoredSnapshots
                }
            } finally {
                removeWorktreeIfRegistered(repoRoot, worktree)
            }
        }

        // Publishing a release whose name is already a published version is refused unless a
        // replacement was requested. Requesting a replacement for a name that is absent is also
        // refused, so the flag cannot silently act as a plain publish.
        val existingSameRelease = !publication.isSnapshot && sources.containsKey(publication.value)
        if (!publication.isSnapshot && existingSameRelease && !replaceRelease) {
            throw GradleException(
                "Release '${publication.value}' already exists in ${subtree.path}; " +
                    "use --replace-existing-release-in-project only for a deliberate repair.",
            )
        }
        if (replaceRelease && !existingSameRelease) {
            throw GradleException(
                "--replace-existing-release-in-project requires an existing release named '${publication.value}'.",
            )
        }

        // Snapshots are never carried forward. Loaded ones and ones skipped unread are both
        // reported as removed. When pruneAll is set, sources is empty and so is this list.
        val removedSnapshots =
            (sources.keys.filter { StigPublicationVersion.parse(it).isSnapshot } + ignoredSnapshots).distinct()
        // For example, with published order 1.2.0, 1.1-SNAPSHOT, 1.0.0 (the middle one parsed as a
        // snapshot) and a publication of 1.3.0, retained holds 1.2.0 and 1.0.0. When 1.2.0 is
        // republished as a replacement, it is dropped here and only 1.0.0 is kept.
        val retained =
            sources.filterKeys { version ->
                !StigPublicationVersion.parse(version).isSnapshot && version != publication.value
            }
        // Takes the order from the published manifest, not from directory listing. The check below
        // makes sure every retained release appears in that order exactly once.
        val retainedOrder = publishedOrder.filter(retained.keys::contains)
        if (retainedOrder.toSet() != retained.keys) {
            throw GradleException("Published version-order manifest does not cover every retained release exactly once")
        }
        retainedOrder.forEach { version ->
            val source = retained.getValue(version)
            val target = File(targetArchive, version)
            copyVersionTree(source.directory, target, source.excludedTopLevelNames)
            // The version.json of the copied tree is read again, so the archive is checked after
            // the copy and not only in the worktree.
            val copiedVersion =
                StigPublishedHtmlJson.readDokkaVersion(
                    File(target, "version.json"),
                    "prepared release '$version'",
                )
            if (copiedVersion.value != version) {
                throw GradleException(
                    "Prepared release directory '$version' contains version '${copiedVersion.value}'",
                )
            }
            // A retained release must not carry its own versions directory. Root-version
            // exclusions remove it from the current report, and directories under versions are
            // copied without their own versions entry.
            if (File(target, "versions").exists()) {
                throw GradleException("Prepared release '$version' recursively contains a versions archive")
            }
        }
        // The cache is only an intermediate copy, and everything retained now lives in the output
        // directory.
        fileSystemOperations.delete { it.delete(sourceCache) }
        // Safety check on the finished output. With snapshot pruning, no directory name with the
        // snapshot suffix may remain.
        if (pruneSnapshots) {
            val prepared = targetArchive.listFiles().orEmpty()
            if (prepared.any { it.name.endsWith("-SNAPSHOT") }) {
                throw GradleException("--prune-snapshots-in-project left a snapshot in the prepared archive")
            }
        }

        // historyOrder puts the new publication before the retained releases. With the example
        // above it is 1.3.0, 1.2.0, 1.0.0.
        val manifest =
            StigPreparedVersionsManifest(
                baseCommit = baseCommit,
                publishedVersion = publication.value,
                publicationMode = publication.mode,
                retainedReleases = retainedOrder,
                removedSnapshots = removedSnapshots,
                historyOrder = listOf(publication.value) + retainedOrder,
                prunedSnapshotsInProject = pruneSnapshots,
                prunedAllInProject = pruneAll,
                replacedExistingReleaseInProject = replaceRelease,
            )
        StigPublishedHtmlJson.writePreparedManifest(manifestFile.get().asFile, manifest)
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "version={}, base={}, retainedReleases={}, removedSnapshots={}",
            publication.value,
            baseCommit.ifBlank { "<new branch>" },
            retainedOrder.joinToString(",").ifBlank { "<none>" },
            removedSnapshots.joinToString(",").ifBlank { "<none>" },
        )
    }

    /**
     * Enforces three rules: the two prune modes exclude each other, a replacement must name a
     * release and not a snapshot, and a replacement cannot be combined with pruneAll, since
     * pruneAll loads nothing that could be replaced.
     */
    private fun validateOptions(
        publication: StigPublicationVersion,
        pruneSnapshots: Boolean,
        pruneAll: Boolean,
        replaceRelease: Boolean,
    ) {
        if (pruneSnapshots && pruneAll) {
            throw GradleException(
                "--prune-snapshots-in-project and --prune-all-in-project cannot be used together.",
            )
        }
        if (replaceRelease && publication.isSnapshot) {
            throw GradleException(
                "--replace-existing-release-in-project cannot be used for snapshot '${publication.value}'.",
            )
        }
        if (replaceRelease && pruneAll) {
            throw GradleException(
                "--replace-existing-release-in-project cannot be combined with --prune-all-in-project.",
            )
        }
    }

    /**
     * Returns the commit the remote branch pointed to and fetched, or an empty string when the
     * branch does not exist. The tip is first read with ls-remote and then fetched, and the two
     * must agree, so a push in between fails the run instead of mixing two states.
     */
    private fun fetchPagesTip(repoRoot: File, remoteName: String, branchName: String): String {
        val listed =
            execAndCapture(
                execOperations,
                listOf("git", "ls-remote", "--exit-code", "--heads", remoteName, branchName),
                repoRoot,
            )
        // ls-remote --exit-code exits with 2 when no matching ref exists, and a pattern also
        // matches other refs ending in the same segments, so only the exact branch ref counts.
        // Without it the empty base commit means a first publication, and loading the published
        // archive is skipped.
        val expectedRef = "refs/heads/$branchName"
        // ls-remote prints lines of the form commit, tab, ref. The line is picked by its ref part,
        // which must equal refs/heads/<branch> exactly.
        val advertisedLine =
            listed.output.lineSequence().firstOrNull { it.substringAfter('\t', "").trim() == expectedRef }
        if (listed.exitCode == 2 || (listed.exitCode == 0 && advertisedLine == null)) {
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "remote branch '{}/{}' does not exist; preparing first publication",
                remoteName,
                branchName,
            )
            return ""
        }
        // Any exit code other than 0 or 2 is a real query failure, such as an unknown remote or a
        // network error.
        if (listed.exitCode != 0) {
            throw GradleException(
                "Failed to query Pages branch '$remoteName/$branchName':\n${listed.output.trim()}",
            )
        }
        val advertised =
            advertisedLine?.substringBefore('\t')?.trim().orEmpty()
        if (advertised.isBlank()) {
            throw GradleException("Remote '$remoteName/$branchName' advertised an empty commit")
        }
        // The forced fetch overwrites whatever an earlier run left in the private ref, and
        // --no-tags keeps the fetch limited to this one ref.
        val ref = preparedRefName.get()
        runOrThrow(
            repoRoot,
            listOf("git", "fetch", "--force", "--no-tags", remoteName, "refs/heads/$branchName:$ref"),
            "fetch Pages branch into task-owned ref",
        )
        val fetched =
            captureOrThrow(
                repoRoot,
                listOf("git", "rev-parse", "--verify", ref),
                "resolve fetched Pages tip",
            )
        // A mismatch means the branch moved between ls-remote and fetch.
        if (fetched != advertised) {
            throw GradleException(
                "Pages branch changed while it was fetched (advertised=$advertised, fetched=$fetched); " +
                    "rerun publication.",
            )
        }
        return fetched
    }

    /**
     * Reads the current report at the subtree root and every directory under versions, and accepts
     * them only if each is proven by its own version.json and all together match the order file
     * exactly. When allowBrokenSnapshots is set, snapshot directories are skipped without reading
     * their metadata.
     */
    private fun loadPublishedVersions(
        subtreeRoot: File,
        allowBrokenSnapshots: Boolean,
    ): LoadedVersions {
        val rootVersion =
            StigPublishedHtmlJson.readDokkaVersion(
                File(subtreeRoot, "version.json"),
                "published current report",
            )
        val manifestFile = File(subtreeRoot, ORDER_FILE_NAME)
        if (!manifestFile.isFile) {
            throw GradleException(
                "The existing Pages subtree is legacy or incomplete because $ORDER_FILE_NAME is missing. " +
                    "Run the first migration with --prune-all-in-project.",
            )
        }
        val manifest = StigPublishedHtmlJson.readPublishedManifest(manifestFile)
        validateOrderEntries(manifest.versions)

        val sources = linkedMapOf<String, VersionSource>()
        // The root report is keyed by the version its version.json declares. Its other published
        // versions, the latest/commit/baseline entries and the order file are excluded, so only
        // the report content is archived.
        sources[rootVersion.value] =
            VersionSource(
                subtreeRoot,
                excludedTopLevelNames =
                    setOf("versions", "latest", "commit", "baseline", ORDER_FILE_NAME),
            )
        val ignoredSnapshots = linkedSetOf<String>()

        val versionsRoot = File(subtreeRoot, "versions")
        if (versionsRoot.exists()) {
            rejectSymlink(versionsRoot, "published versions directory")
            // Entries are handled in name order, so the same tree always produces the same sources
            // order and the same first error.
            versionsRoot
                .listFiles()
                .orEmpty()
                .sortedBy(File::getName)
                .forEach { entry ->
                    rejectSymlink(entry, "published version entry '${entry.name}'")
                    if (!entry.isDirectory) {
                        throw GradleException(
                            "Unexpected non-directory in published versions: ${entry.absolutePath}",
                        )
                    }
                    val version = StigPublicationVersion.parse(entry.name)
                    if (allowBrokenSnapshots && version.isSnapshot) {
                        ignoredSnapshots += version.value
                        return@forEach
                    }
                    val metadata = File(entry, "version.json")
                    if (!metadata.isFile) {
                        // The one exception to required metadata is a versions entry named like
                        // the root version that holds only a redirect page, the form the previous
                        // current release takes. It is skipped because the root copy already
                        // supplies that version.
                        if (entry.name == rootVersion.value && isRedirectOnly(entry)) {
                            return@forEach
                        }
                        throw GradleException(
                            "Published version '${entry.name}' has no valid version.json; " +
                                "use --prune-all-in-project for an untrusted archive.",
                        )
                    }
                    val discovered =
                        StigPublishedHtmlJson.readDokkaVersion(
                            metadata,
                            "published version '${entry.name}'",
                        )
                    if (discovered.value != entry.name) {
                        throw GradleException(
                            "Published directory '${entry.name}' contains version '${discovered.value}'",
                        )
                    }
                    // put returning a previous value means the name was already a key. In practice
                    // this is a versions directory named like the root version that has its own
                    // version.json.
                    if (sources.put(entry.name, VersionSource(entry, setOf("versions"))) != null) {
                        throw GradleException("Duplicate published version '${entry.name}'")
                    }
                }
        }

        val actualVersions = sources.keys
        val orderedKnownVersions = manifest.versions.filterNot(ignoredSnapshots::contains)
        // The set comparison catches missing or extra versions, and the size comparison catches a
        // repeated name in the order. Ignored snapshots are removed from the order first, so
        // pruning does not break the match.
        if (orderedKnownVersions.toSet() != actualVersions || orderedKnownVersions.size != actualVersions.size) {
            throw GradleException(
                "Published version-order manifest does not match version metadata. " +
                    "manifest=${manifest.versions}, actual=$actualVersions",
            )
        }
        // The order must begin with the version served at the root, so index 0 of the history is
        // always the current report.
        if (orderedKnownVersions.firstOrNull() != rootVersion.value) {
            throw GradleException(
                "Published current version '${rootVersion.value}' is not first in the version order",
            )
        }
        return LoadedVersions(sources, orderedKnownVersions, ignoredSnapshots)
    }

    /**
     * Fails on an empty order, on any entry StigPublicationVersion.parse rejects, and on
     * duplicates, before the entries are compared with the directories.
     */
    private fun validateOrderEntries(versions: List<String>) {
        if (versions.isEmpty()) throw GradleException("Published version-order manifest is empty")
        versions.forEach(StigPublicationVersion::parse)
        if (versions.distinct().size != versions.size) {
            throw GradleException("Published version-order manifest contains duplicate entries: $versions")
        }
    }

    /**
     * Accepts a directory only if it contains exactly one regular file, index.html, and that
     * file's text contains a relative path two levels up.
     */
    private fun isRedirectOnly(directory: File): Boolean {
        val entries = directory.listFiles().orEmpty()
        if (entries.size != 1 || entries.single().name != "index.html" || !entries.single().isFile) return false
        val html = entries.single().readText()
        return html.contains("../../") && html.contains("../..")
    }

    /**
     * Copies the tree below source into target, skipping every path whose first segment is an
     * excluded name, so a whole excluded directory is skipped with its contents. A symbolic link
     * anywhere in the copied part fails the copy, and existing target files are overwritten with
     * their attributes kept.
     */
    private fun copyVersionTree(source: File, target: File, excludedTopLevelNames: Set<String>) {
        rejectSymlink(source, "published version source")
        Files.walk(source.toPath()).use { paths ->
            paths.forEach { sourcePath ->
                if (sourcePath == source.toPath()) return@forEach
                val relative = source.toPath().relativize(sourcePath)
                if (relative.firstOrNull()?.toString() in excludedTopLevelNames) return@forEach
                if (Files.isSymbolicLink(sourcePath)) {
                    throw GradleException("Published report contains a symbolic link: $sourcePath")
                }
                val targetPath = target.toPath().resolve(relative)
                if (Files.isDirectory(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(targetPath)
                } else {
                    Files.createDirectories(targetPath.parent)
                    Files.copy(
                        sourcePath,
                        targetPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES,
                    )
                }
            }
        }
    }

    /**
     * Resolves the subtree one segment at a time and rejects any segment that is a symbolic link.
     * After normalization the result must lie strictly inside the worktree, so a path such as a/..
     * that normalizes to the worktree root is refused as well.
     */
    private fun resolveSafeSubtree(worktree: File, subtree: StigPagesSubtree): File {
        var current = worktree.toPath()
        subtree.path.split('/').forEach { segment ->
            current = current.resolve(segment)
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(current)) {
                throw GradleException("pagesSubdir resolves through a symbolic link: ${subtree.path}")
            }
        }
        val normalizedRoot = worktree.toPath().toAbsolutePath().normalize()
        val normalizedSubtree = current.toAbsolutePath().normalize()
        if (!normalizedSubtree.startsWith(normalizedRoot) || normalizedSubtree == normalizedRoot) {
            throw GradleException("pagesSubdir escapes the Pages worktree: ${subtree.path}")
        }
        return normalizedSubtree.toFile()
    }

    private fun rejectSymlink(file: File, label: String) {
        if (Files.isSymbolicLink(file.toPath())) {
            throw GradleException("$label must not be a symbolic link: ${file.absolutePath}")
        }
    }

    /**
     * Removes the worktree only if git lists it. git worktree list --porcelain prints each
     * worktree as a line "worktree <absolute path>", and the canonical path is compared against
     * that form. Running it before creation and in the finally block leaves no registration
     * behind.
     */
    private fun removeWorktreeIfRegistered(repoRoot: File, worktree: File) {
        val listed =
            execAndCapture(execOperations, listOf("git", "worktree", "list", "--porcelain"), repoRoot)
        if (listed.exitCode != 0) {
            throw GradleException("Failed to list Git worktrees:\n${listed.output.trim()}")
        }
        val registered =
            listed.output.lineSequence().any { line -> line.trim() == "worktree ${worktree.absolutePath}" }
        if (!registered) return
        runOrThrow(
            repoRoot,
            listOf("git", "worktree", "remove", "--force", worktree.absolutePath),
            "remove Pages preparation worktree",
        )
    }

    /**
     * Runs a command in workingDir and returns its trimmed output. A nonzero exit fails with the
     * operation name, the exit code, the full command and the output.
     */
    private fun captureOrThrow(workingDir: File, command: List<String>, operation: String): String {
        val result = execAndCapture(execOperations, command, workingDir)
        if (result.exitCode != 0) {
            throw GradleException(
                "Failed to $operation (exit=${result.exitCode}). Command: ${command.joinToString(" ")}\n${result.output.trim()}",
            )
        }
        return result.output.trim()
    }

    /**
     * Used for commands whose output is not needed; it fails the same way captureOrThrow does.
     */
    private fun runOrThrow(workingDir: File, command: List<String>, operation: String) {
        captureOrThrow(workingDir, command, operation)
    }

    /**
     * A directory holding one version's report and the top-level names to leave out when copying
     * it. Only the root report uses the wider exclusion set.
     */
    private data class VersionSource(
        val directory: File,
        val excludedTopLevelNames: Set<String> = emptySet(),
    )
}
