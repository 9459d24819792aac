/*
 * Gathers the files a native build compiled from, copies them into a snapshot directory and
 * fingerprints them. Paths come from the input depsets of matching aquery actions, the declared
 * headers and the entries' sources. The set is then walked under execroot, and each file is copied
 * to the same relative path and fed into one SHA-256 digest. The result carries the file count and
 * the hex fingerprint.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.NativeCompilationInputSnapshot
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.security.MessageDigest

/**
 * Copies the compilation inputs of the native build into [directory], each at its path under [execroot]: the inputs
 * of the [mnemonics] actions of the aquery files (their input depsets), the [declaredHeaders] of the targets and the
 * entries' sources. What Bazel no longer holds is left out. The directory is emptied first.
 */
internal fun captureNativeCompilationInputs(
    aqueryFiles: List<File>,
    entries: List<CompileCommandEntry>,
    workspace: File,
    execroot: File,
    directory: File,
    mnemonics: Set<String>,
    declaredHeaders: List<String>,
): NativeCompilationInputSnapshot {
    // The sorted set drops duplicate paths and fixes their order, so the same inputs give the same
    // fingerprint whatever order the aquery files list them in.
    val paths = sortedSetOf<String>()
    val mapper = jacksonObjectMapper()
    aqueryFiles.forEach { paths += actionInputPaths(mapper.readTree(it), mnemonics) }
    paths += declaredHeaders
    // Entries without a file are skipped; execroot is tried before workspace, and a source outside
    // both (relative path starting with "..") is left out.
    entries.mapNotNull { it.file }.forEach { source ->
        listOf(execroot, workspace).firstNotNullOfOrNull { root ->
            File(source).relativeToOrNull(root)?.path?.takeIf { !it.startsWith("..") }
        }?.let(paths::add)
    }
    // Cleared first so files from an earlier capture never remain.
    directory.deleteRecursively()
    directory.mkdirs()
    val digest = MessageDigest.getInstance("SHA-256")
    var fileCount = 0
    // Absolute paths and paths with a ".." segment are skipped; a path that no longer exists under
    // execroot walks to no files.
    paths.filterNot { File(it).isAbsolute || it.split('/').contains("..") }.forEach { path ->
        val source = File(execroot, path)
        source.walkTopDown().filter(File::isFile).sortedBy { it.invariantSeparatorsPath }.forEach { file ->
            val relative = file.relativeTo(execroot).invariantSeparatorsPath
            val bytes = file.readBytes()
            File(directory, relative).apply { parentFile.mkdirs() }.writeBytes(bytes)
            // Each file adds its relative path, a NUL separator, then its own SHA-256. A rename or
            // a content change both alter the fingerprint.
            digest.update("$relative\u0000".toByteArray())
            digest.update(MessageDigest.getInstance("SHA-256").digest(bytes))
            fileCount++
        }
    }
    return NativeCompilationInputSnapshot(
        directory = directory.absolutePath,
        execroot = execroot.absolutePath,
        workspace = workspace.absolutePath,
        fileCount = fileCount,
        fingerprint = digest.digest().joinToString("") { "%02x".format(it) },
    )
}

/** The execroot-relative paths of the input artifacts of the [mnemonics] actions of one aquery (jsonproto) result. */
private fun actionInputPaths(root: JsonNode, mnemonics: Set<String>): Set<String> {
    val fragments = root.path("pathFragments").associateBy { it.path("id").asInt() }
    fun fragmentPath(id: Int): String {
        val fragment = fragments[id] ?: return ""
        // Labels are joined up the parentId chain. For example, label "foo.h" whose parent is
        // "include" gives "include/foo.h"; an unknown id ends the chain.
        val parent = if (fragment.has("parentId")) fragmentPath(fragment.path("parentId").asInt()) else ""
        return if (parent.isEmpty()) fragment.path("label").asText() else "$parent/${fragment.path("label").asText()}"
    }
    val artifacts = root.path("artifacts").associate { it.path("id").asInt() to fragmentPath(it.path("pathFragmentId").asInt()) }
    val depSets = root.path("depSetOfFiles").associateBy { it.path("id").asInt() }
    val seen = mutableSetOf<Int>()
    val paths = mutableSetOf<String>()
    fun collect(id: Int) {
        // Depsets shared between actions or transitive links are visited once.
        if (!seen.add(id)) return
        val depSet = depSets[id] ?: return
        depSet.path("directArtifactIds").forEach { artifacts[it.asInt()]?.let(paths::add) }
        depSet.path("transitiveDepSetIds").forEach { collect(it.asInt()) }
    }
    root.path("actions").filter { it.path("mnemonic").asText() in mnemonics }
        .forEach { action -> action.path("inputDepSetIds").forEach { collect(it.asInt()) } }
    return paths
}
