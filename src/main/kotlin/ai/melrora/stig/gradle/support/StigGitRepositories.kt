package ai.melrora.stig.gradle.support

import java.io.File
import org.gradle.api.GradleException
import org.gradle.process.ExecOperations

/** One entry of `git status`: its two status letters, its path and, for a rename or copy, the path it came from. */
internal data class StigGitStatusEntry(val code: String, val path: String, val originalPath: String? = null) {
    /** True when the index holds a change of this path (the first status letter). */
    val isStaged: Boolean get() = code[0] != ' ' && code[0] != '?'

    fun display(): String = "$code $path" + (originalPath?.let { " (from $it)" } ?: "")
}

/** The uncommitted entries of one repository, by its top-level directory. */
internal data class StigGitRepositoryStatus(val repository: File, val entries: List<StigGitStatusEntry>)

/** The git commands the import tasks run on the configured source repositories. */
internal object StigGitRepositories {
    /** The distinct top-level directories of the repositories [candidates] lie in; a path outside any fails. */
    fun resolveTopLevels(execOperations: ExecOperations, candidates: List<File>): List<File> =
        candidates.map { candidate ->
            File(runOrThrow(execOperations, candidate, listOf("git", "rev-parse", "--show-toplevel"), "find the Git repository of $candidate")).canonicalFile
        }.distinct()

    fun statuses(execOperations: ExecOperations, repositories: List<File>): List<StigGitRepositoryStatus> =
        repositories.map { StigGitRepositoryStatus(it, status(execOperations, it)) }

    /** `git status` of [repository], untracked files listed one by one. */
    fun status(execOperations: ExecOperations, repository: File): List<StigGitStatusEntry> {
        val fields = runOrThrow(
            execOperations, repository, listOf("git", "status", "--porcelain=v1", "-z", "--untracked-files=all"),
            "read the status of $repository", trim = false,
        ).split('\u0000').filter(String::isNotEmpty)
        val entries = mutableListOf<StigGitStatusEntry>()
        var index = 0
        while (index < fields.size) {
            val field = fields[index++]
            val code = field.substring(0, 2)
            // A rename or copy is followed by the path it came from.
            val original = if ('R' in code || 'C' in code) fields.getOrNull(index++) else null
            entries += StigGitStatusEntry(code, field.substring(3), original)
        }
        return entries
    }

    /** Runs [command] in [repository] and returns its output; a failure names the [action]. */
    fun runOrThrow(
        execOperations: ExecOperations,
        repository: File,
        command: List<String>,
        action: String,
        trim: Boolean = true,
    ): String {
        val result = execAndCapture(execOperations, command, repository)
        if (result.exitCode != 0) throw GradleException("Failed to $action:\n${result.output.trim()}")
        return if (trim) result.output.trim() else result.output
    }
}
