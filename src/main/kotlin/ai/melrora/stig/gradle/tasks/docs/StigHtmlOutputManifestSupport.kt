/*
 * Builds and checks an inventory of every regular file under a generated HTML directory, recording
 * each file's size, SHA-256 and whether it may be published. create walks the canonical root and
 * rejects symbolic links. It then reads each source-browser manifest JSON, checks its schema, mode
 * and publish flag, and binds the shard files it lists, failing on shards that no manifest lists.
 * Unpublished manifests and their shards, legacy source indexes and source maps get a local-only
 * reason, and every file without one is publishable. validate rebuilds the inventory with create
 * and reports added, missing and changed paths against a stored one.
 */
package ai.melrora.stig.gradle.tasks.docs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import org.gradle.api.GradleException

internal object StigHtmlOutputManifestSupport {
    /**
     * Paths ending with this suffix are parsed as manifests, while any path containing the shard
     * infix below must be listed by one of them.
     */
    private const val SOURCE_BROWSER_MANIFEST_SUFFIX = "--source-browser-manifest.json"
    private const val SOURCE_BROWSER_SHARD_INFIX = "--source-browser-source--"
    private const val LEGACY_SOURCE_INDEX_SUFFIX = ".source-index.json"
    private val mapper: ObjectMapper = jacksonObjectMapper()

    fun create(htmlRoot: File): StigHtmlOutputManifest {
        val canonicalRoot = htmlRoot.canonicalFile
        if (!canonicalRoot.isDirectory) {
            throw GradleException("Generated HTML directory does not exist: ${canonicalRoot.absolutePath}")
        }
        val rootPath = canonicalRoot.toPath()
        // The whole tree is collected into a list so the walk stream is closed before filtering;
        // the root directory itself is in the list but drops out at the regular-file filter.
        val paths = Files.walk(rootPath).use { stream -> stream.toList() }
        val symlinks = paths.filter { Files.isSymbolicLink(it) }
        // Any symbolic link fails the build before anything is hashed, so every path below is a
        // real file or directory found by the walk.
        if (symlinks.isNotEmpty()) {
            throw GradleException(
                "Generated HTML output contains symbolic link(s): " +
                    symlinks.joinToString { rootPath.relativize(it).toString() },
            )
        }
        val files = paths.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
        val filesByPath =
            files.associateBy { rootPath.relativize(it).toString().replace(File.separatorChar, '/') }
        val localOnlyReasons = linkedMapOf<String, String>()
        val referencedSourceShards = linkedSetOf<String>()
        // Manifests are handled in sorted path order. A shard listed by several manifests is
        // local-only if any non-publishing manifest lists it, since a publishing one never clears
        // an earlier reason.
        filesByPath.entries.filter { it.key.endsWith(SOURCE_BROWSER_MANIFEST_SUFFIX) }
            .sortedBy { it.key }
            .forEach { (manifestPath, manifestFile) ->
                val root: JsonNode = try {
                    mapper.readTree(manifestFile.toFile())
                } catch (error: Exception) {
                    throw GradleException("Invalid source-browser manifest '$manifestPath': ${error.message}", error)
                }
                if (root.path("schemaVersion").asInt(-1) != 1) {
                    throw GradleException("Unsupported source-browser manifest schema in '$manifestPath'.")
                }
                val mode = root.path("mode").asText("")
                if (mode != "GENERATE" && mode != "GENERATE_AND_PUBLISH") {
                    throw GradleException("Invalid source-browser mode '$mode' in '$manifestPath'.")
                }
                val publishNode = root.path("publish")
                if (!publishNode.isMissingNode && !publishNode.isBoolean) {
                    throw GradleException("Invalid source-browser publish flag in '$manifestPath'.")
                }
                // An absent flag follows the mode. An explicit true is rejected under GENERATE,
                // and an explicit false under GENERATE_AND_PUBLISH needs a non-blank reason.
                val publish = if (publishNode.isBoolean) publishNode.booleanValue() else mode == "GENERATE_AND_PUBLISH"
                if (mode == "GENERATE" && publish) {
                    throw GradleException("Source-browser manifest '$manifestPath' cannot publish in mode GENERATE.")
                }
                val publicationReason = root.path("publicationReason").asText("").trim()
                if (!publish && mode == "GENERATE_AND_PUBLISH" && publicationReason.isBlank()) {
                    throw GradleException("Source-browser manifest '$manifestPath' is local-only without a publication reason.")
                }
                // The manifest's directory is empty for a manifest at the root, so shards resolve
                // beside it; a/b/x--source-browser-manifest.json gives a/b.
                val parent = manifestPath.substringBeforeLast('/', missingDelimiterValue = "")
                val entries = root.path("files")
                if (!entries.isArray || entries.isEmpty) {
                    throw GradleException("Source-browser manifest '$manifestPath' has no file entries.")
                }
                val manifestShards = mutableListOf<String>()
                entries.forEachIndexed { index, entry ->
                    val fileName = entry.path("contentFile").asText("").trim()
                    // contentFile must be a bare file name, so a shard can only resolve inside the
                    // manifest's own directory.
                    if (
                        fileName.isBlank() ||
                        fileName.contains('/') ||
                        fileName.contains('\\') ||
                        fileName == "." ||
                        fileName == ".."
                    ) {
                        throw GradleException(
                            "Source-browser manifest '$manifestPath' has invalid contentFile at index $index: '$fileName'.",
                        )
                    }
                    val shardPath = if (parent.isBlank()) fileName else "$parent/$fileName"
                    // Only regular files from the walk count, so a directory with the shard's name
                    // is reported as missing.
                    if (!filesByPath.containsKey(shardPath)) {
                        throw GradleException("Source-browser manifest '$manifestPath' references missing shard '$shardPath'.")
                    }
                    referencedSourceShards += shardPath
                    manifestShards += shardPath
                }
                if (!publish) {
                    // Manifests in GENERATE mode reach here with an empty reason and get this
                    // default text.
                    val reason = publicationReason.ifBlank { "source-browser mode GENERATE is local-only" }
                    localOnlyReasons[manifestPath] = reason
                    manifestShards.forEach { shardPath ->
                        localOnlyReasons[shardPath] = reason
                    }
                }
            }
        // Shard-named files that no manifest listed fail the build instead of being inventoried
        // silently.
        val orphanedShards = filesByPath.keys
            .filter { it.contains(SOURCE_BROWSER_SHARD_INFIX) && it !in referencedSourceShards }
            .sorted()
        if (orphanedShards.isNotEmpty()) {
            throw GradleException("Generated HTML contains orphaned source-browser shard(s): $orphanedShards")
        }
        // These assignments run after the manifest loop, so they replace any manifest-derived
        // reason for the same path.
        filesByPath.keys.filter { it.endsWith(LEGACY_SOURCE_INDEX_SUFFIX) }.forEach {
            localOnlyReasons[it] = "legacy source-index assets are not publishable"
        }
        filesByPath.keys.filter { it.endsWith(".js.map") || it.endsWith(".css.map") }.forEach {
            localOnlyReasons[it] = "JavaScript and CSS source maps are local development assets"
        }
        // Entries are sorted by path so the result does not depend on walk order; a file is
        // publishable exactly when it has no local-only reason.
        val outputFiles = filesByPath.entries.sortedBy { it.key }.map { (path, file) ->
            val reason = localOnlyReasons[path].orEmpty()
            StigHtmlOutputFile(
                path = path,
                size = Files.size(file),
                sha256 = sha256(file.toFile()),
                publishable = reason.isEmpty(),
                localOnlyReason = reason,
            )
        }
        return StigHtmlOutputManifest(files = outputFiles)
    }

    fun validate(
        htmlRoot: File,
        expected: StigHtmlOutputManifest,
    ) {
        if (expected.schemaVersion != 1) {
            throw GradleException(
                "Unsupported generated HTML output manifest schema: ${expected.schemaVersion}",
            )
        }
        // Duplicates are rejected first because associateBy below keeps only the last entry per
        // path and would hide them.
        val duplicatePaths = expected.files.groupingBy { it.path }.eachCount().filterValues { it > 1 }.keys.sorted()
        if (duplicatePaths.isNotEmpty()) {
            throw GradleException("Generated HTML output manifest contains duplicate path(s): $duplicatePaths")
        }
        val actual = create(htmlRoot)
        // When the rebuilt inventory equals the stored one there is nothing to report.
        if (actual == expected) return
        val expectedByPath = expected.files.associateBy { it.path }
        val actualByPath = actual.files.associateBy { it.path }
        val added = (actualByPath.keys - expectedByPath.keys).sorted()
        val removed = (expectedByPath.keys - actualByPath.keys).sorted()
        // A path counts as changed when its entries differ in any field, such as size, hash or
        // publishability.
        val changed = actualByPath.keys
            .intersect(expectedByPath.keys)
            .filter { actualByPath[it] != expectedByPath[it] }
            .sorted()
        throw GradleException(
            "Generated HTML output no longer matches its manifest: added=$added, missing=$removed, changed=$changed",
        )
    }

    /**
     * The file is read in buffered chunks, so large files are never held in memory at once.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as ff and the
        // result is always 64 lowercase hex characters.
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }
}
