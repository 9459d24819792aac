package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.readGitHeadCommit
import ai.melrora.stig.engine.scm.readGitRemoteUrl
import ai.melrora.stig.engine.scm.readRemoteDefaultBranchCommit
import ai.melrora.stig.engine.scm.resolveGitDir
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * What the function metrics and descriptions reports share: the source files of a compile database, the glob or
 * prefix selection of files, and the code-browser link of a function.
 */
object FunctionReportSources {
    /** The absolute, normalized source file of every entry of the compile database [compileCommandsFile]. */
    fun compileDatabaseFiles(compileCommandsFile: Path): List<Path> =
        compileDatabaseEntries(compileCommandsFile).mapNotNull(::entryFile).distinct()

    /** The entries of the compile database [compileCommandsFile], a JSON array. */
    fun compileDatabaseEntries(compileCommandsFile: Path): List<JsonNode> {
        val root = try {
            jacksonObjectMapper().readTree(compileCommandsFile.toFile())
        } catch (e: Exception) {
            throw StigInputException("Cannot read compile database $compileCommandsFile: ${e.message}")
        }
        if (!root.isArray) throw StigInputException("Compile database $compileCommandsFile is not a JSON array.")
        return root.toList()
    }

    /** The source file of a compile database [entry], absolute: its `file`, relative to its `directory`. */
    fun entryFile(entry: JsonNode): Path? {
        val file = entry.path("file").asText("").trim().takeIf { it.isNotEmpty() } ?: return null
        val directory = entry.path("directory").asText("").trim()
        val path = Path.of(file)
        return (if (path.isAbsolute || directory.isEmpty()) path else Path.of(directory).resolve(path)).toAbsolutePath().normalize()
    }

    /**
     * Whether [file] matches one of [patterns]: a pattern with glob syntax matches the file's path relative to one
     * of [bases] (or the absolute path), any other pattern is a path prefix, relative to a base or absolute.
     */
    fun matchesAny(file: Path, patterns: List<String>, bases: List<Path>): Boolean {
        val candidates = bases.filter { file.startsWith(it) }.map { it.relativize(file).toString().replace('\\', '/') } +
            file.toString().replace('\\', '/')
        return patterns.map { it.trim().replace('\\', '/').trimEnd('/') }.filter { it.isNotEmpty() }.any { pattern ->
            if (pattern.any { it in "*?[{" }) {
                val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
                candidates.any { matcher.matches(Path.of(it)) }
            } else {
                candidates.any { it == pattern || it.startsWith("$pattern/") }
            }
        }
    }

    /**
     * The code-browser contexts the links use: [contexts], each pointed at [baseUrl] when one is given (without
     * contexts, the git checkout around [projectRoot] at its HEAD), at the remote default branch's commit for
     * [upstreamParent].
     */
    fun linkContexts(
        projectRoot: Path,
        contexts: List<CodeBrowserUrl.Context>,
        baseUrl: String?,
        upstreamParent: Boolean,
    ): List<CodeBrowserUrl.Context> {
        val given = contexts.ifEmpty {
            val root = findGitRoot(projectRoot.toFile()) ?: return emptyList()
            val gitDir = resolveGitDir(root) ?: return emptyList()
            val commit = readGitHeadCommit(gitDir) ?: return emptyList()
            val remote = baseUrl ?: readGitRemoteUrl(gitDir) ?: return emptyList()
            listOf(CodeBrowserUrl.Context(gitRoot = root.toPath(), remoteUrl = remote, commit = commit))
        }
        return given.map { context ->
            val commit = if (upstreamParent) readRemoteDefaultBranchCommit(context.gitRoot.toFile()) ?: context.commit else context.commit
            context.copy(remoteUrl = baseUrl ?: context.remoteUrl, commit = commit)
        }
    }

    /** The browse URL of [file] at [line] in the first context that holds it, or "". */
    fun fileUrl(file: Path, line: Int, contexts: List<CodeBrowserUrl.Context>): String =
        CodeBrowserUrl.resolveSourceUrl(file.toString(), null, line, contexts).orEmpty()
}
