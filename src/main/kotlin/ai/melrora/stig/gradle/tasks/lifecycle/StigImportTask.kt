/*
 * Gathers generated-file paths from per-derivation change manifests and rewrites them as Git paths
 * relative to the top level of the repository that contains the project. It then checks live Git
 * state: every other configured repository must be unchanged, nothing may be pre-staged, and the
 * changed paths must match the manifest paths exactly. Only after those checks does it stage those
 * paths, confirm the index, commit, read HEAD, push, and confirm the worktree is clean. Each exit
 * without an exception writes a marker recording whether a commit was pushed.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.support.GeneratedSourceChangeManifests
import ai.melrora.stig.gradle.support.StigGitRepositories
import ai.melrora.stig.gradle.support.StigGitRepositoryStatus
import ai.melrora.stig.gradle.support.StigGitStatusEntry
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.writeMarker
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault
import java.io.File
import javax.inject.Inject

/**
 * Commits and pushes generated source-code-analysis harness files.
 *
 * The task does not rely on `git status` of whichever repository happens to be
 * the Gradle root. In an aggregated build it inspects every configured derivation
 * repository, but it stages, commits, and pushes only files declared through the
 * per-derivation change manifests.
 */
@DisableCachingByDefault(
    because = "Validates, commits, and pushes live Git worktree state.",
)
public abstract class StigImportTask : DefaultTask() {
    @get:Inject
    public abstract val execOperations: ExecOperations

    /**
     * Canonicalized at run time, and every manifest must name this same directory.
     */
    @get:Internal
    public abstract val projectDirectory: DirectoryProperty

    /** Source-code-analysis repositories, excluding the invoking project. */
    @get:Input
    public abstract val sourceRepoDirectories: ListProperty<String>

    /** Per-derivation change manifests. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    public abstract val changedFilesManifests: ConfigurableFileCollection

    @get:Input
    public abstract val commitMessage: Property<String>

    /**
     * Written on each run that ends without an exception, as either an unchanged status or a
     * committed status with the pushed commit.
     */
    @get:OutputFile
    public abstract val markerFile: RegularFileProperty

    init {
        commitMessage.convention(
            "chore(stig): update imported specifications and source-code-analysis harnesses",
        )
        // Git worktree state is not captured by the declared inputs, so the task must run every
        // time instead of being skipped as up to date.
        outputs.upToDateWhen { false }
    }

    @TaskAction
    public fun storeImportedSources() {
        val projectRoot = projectDirectory.get().asFile.canonicalFile
        // The project root is appended so the target repository is always among the inspected
        // repositories, which lets the `single` lookup of its status succeed.
        val repositories = StigGitRepositories.resolveTopLevels(
            execOperations = execOperations,
            candidates = (sourceRepoDirectories.get().map(::File) + projectRoot).distinct(),
        )
        // `single()` fails the build unless the project root resolves to exactly one repository
        // top level.
        val targetRepository = StigGitRepositories.resolveTopLevels(
            execOperations = execOperations,
            candidates = listOf(projectRoot),
        ).single()
        // Manifest paths that are not regular files are skipped, and the sorted set merges paths
        // listed by more than one manifest.
        val expectedProjectPaths = changedFilesManifests.files
            .filter(File::isFile)
            .flatMap { manifestFile ->
                val manifest = GeneratedSourceChangeManifests.read(manifestFile)
                val manifestProject = File(manifest.projectDirectory).canonicalFile
                // Both sides are canonical files, so equivalent spellings of the same directory
                // compare equal.
                if (manifestProject != projectRoot) {
                    throw GradleException(
                        "${manifest.taskPath} wrote a change manifest for ${manifest.projectDirectory}; " +
                            "expected ${projectRoot.absolutePath}",
                    )
                }
                manifest.changedFiles
            }
            .toSortedSet()

        val targetRootPath = targetRepository.toPath().toAbsolutePath().normalize()
        val expectedGitPaths = sortedSetOf<String>()
        for (projectRelativePath in expectedProjectPaths) {
            // Normalizing collapses `..` segments, so a manifest entry such as `../elsewhere/A.kt`
            // that escapes the repository fails the element-wise `startsWith` check.
            val absolutePath = projectRoot.resolve(projectRelativePath).toPath().toAbsolutePath().normalize()
            if (!absolutePath.startsWith(targetRootPath)) {
                throw GradleException("Generated source path is outside the target Git worktree: $absolutePath")
            }
            // For a repository at /repo, a project at /repo/sub, and a manifest entry gen/A.kt,
            // this yields `sub/gen/A.kt`, with forward slashes to match Git's path output.
            expectedGitPaths += targetRootPath
                .relativize(absolutePath)
                .toString()
                .replace(File.separatorChar, '/')
        }

        val statuses = StigGitRepositories.statuses(
            execOperations = execOperations,
            repositories = repositories,
        )
        val targetStatus = statuses.single { it.repository == targetRepository }
        // Any change at all in another configured repository fails the task, because only the
        // target repository is committed.
        val dirtyOtherRepositories = statuses.filter {
            it.repository != targetRepository && it.entries.isNotEmpty()
        }
        if (dirtyOtherRepositories.isNotEmpty()) {
            throw GradleException(
                renderUnexpectedStatus(
                    heading = "A configured source repository changed during stigImport",
                    statuses = dirtyOtherRepositories,
                ),
            )
        }

        // Rejecting existing index entries keeps the commit limited to the generated files staged
        // below.
        val staged = targetStatus.entries.filter(StigGitStatusEntry::isStaged)
        if (staged.isNotEmpty()) {
            throw GradleException(
                "stigImport refuses pre-staged paths after generation:\n${
                    staged.joinToString("\n") { "  ${it.display()}" }
                }",
            )
        }

        // For renames, both the new and original paths are counted, so both must be listed in the
        // manifests.
        val actualGitPaths = targetStatus.entries
            .flatMap { entry -> listOfNotNull(entry.path, entry.originalPath) }
            .toSortedSet()
        if (actualGitPaths != expectedGitPaths) {
            throw GradleException(
                buildString {
                    appendLine("stigImport generated-source manifest does not match the Git worktree.")
                    appendLine("Expected changed paths: ${expectedGitPaths.ifEmpty { setOf("<none>") }.joinToString()}")
                    append("Actual changed paths: ${actualGitPaths.ifEmpty { setOf("<none>") }.joinToString()}")
                },
            )
        }

        // After the equality check, an empty expected set means the target worktree had no changes
        // either.
        if (expectedGitPaths.isEmpty()) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "generated sources are unchanged; no Git commit or push is needed",
            )
            markerFile.writeMarker("status" to "unchanged")
            return
        }

        // `--` makes Git treat every following argument as a path, even one starting with a dash.
        StigGitRepositories.runOrThrow(
            execOperations = execOperations,
            repository = targetRepository,
            command = listOf("git", "add", "--") + expectedGitPaths,
            action = "stage generated source files",
        )
        // Re-reading the index catches any difference between the paths requested and what `git
        // add` actually staged.
        val stagedPaths = readStagedPaths(targetRepository)
        if (stagedPaths != expectedGitPaths) {
            throw GradleException(
                "stigImport staged paths ${stagedPaths.joinToString()} but expected ${expectedGitPaths.joinToString()}",
            )
        }

        StigGitRepositories.runOrThrow(
            execOperations = execOperations,
            repository = targetRepository,
            command = listOf("git", "commit", "-m", commitMessage.get()),
            action = "commit generated source files",
        )
        // The output of `rev-parse` is used to label the push failure message, the log line, and
        // the marker.
        val commit = StigGitRepositories.runOrThrow(
            execOperations = execOperations,
            repository = targetRepository,
            command = listOf("git", "rev-parse", "--verify", "HEAD"),
            action = "resolve generated source commit",
        )

        StigGitRepositories.runOrThrow(
            execOperations = execOperations,
            repository = targetRepository,
            command = listOf("git", "push"),
            action = "push generated source commit $commit",
        )

        // Any change left after the push, such as a file modified during commit, fails the task
        // even though the commit is already pushed.
        val remaining = StigGitRepositories.status(
            execOperations = execOperations,
            repository = targetRepository,
        )
        if (remaining.isNotEmpty()) {
            throw GradleException(
                "stigImport pushed $commit but the source repository is no longer clean:\n${
                    remaining.joinToString("\n") { "  ${it.display()}" }
                }",
            )
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "committed and pushed {} generated source path(s) at {}",
            expectedGitPaths.size,
            commit,
        )
        markerFile.writeMarker(
            "status" to "committed and pushed",
            "sourceCommit" to commit,
        )
    }

    /**
     * Returns the index paths as a sorted set so it can be compared directly with the expected Git
     * paths. `-z` separates names with NUL bytes and leaves them unquoted, and `--no-renames`
     * lists each side of a rename as its own path. Empty pieces, such as the one after the
     * trailing NUL, are dropped, and a nonzero exit code throws with Git's output.
     */
    private fun readStagedPaths(repository: File): Set<String> {
        val result = execAndCapture(
            execOperations = execOperations,
            command = listOf("git", "diff", "--cached", "--name-only", "--no-renames", "-z"),
            workingDir = repository,
        )
        if (result.exitCode != 0) {
            throw GradleException("Failed to inspect staged generated sources:\n${result.output.trim()}")
        }
        return result.output
            .split('\u0000')
            .filter(String::isNotEmpty)
            .toSortedSet()
    }

    /**
     * Builds one indented block per repository, listing each status entry under it. `trimEnd`
     * removes the final newline so the text can be used directly as an exception message.
     */
    private fun renderUnexpectedStatus(
        heading: String,
        statuses: List<StigGitRepositoryStatus>,
    ): String = buildString {
        appendLine("$heading:")
        for (status in statuses) {
            appendLine(" - ${status.repository.absolutePath}")
            for (entry in status.entries) {
                appendLine("   ${entry.display()}")
            }
        }
    }.trimEnd()
}
