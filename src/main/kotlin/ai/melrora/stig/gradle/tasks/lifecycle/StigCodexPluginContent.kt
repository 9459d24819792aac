/*
 * Hashes every regular file under a plugin directory into a path-to-SHA-256 map sorted by path, so
 * a packaged copy can be compared with an installed one. read walks the tree and skips the
 * manifest file. It rejects a root that is not a real directory, non-regular files, and names that
 * cannot fit on one manifest line. The map becomes "digest  path" manifest text, and hashing that
 * text gives one fingerprint for the whole set. verifyInstalled re-reads a root and needs equal
 * file hashes plus an identical stored manifest, so writeChecksumManifest must run after the
 * content is in place.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

import org.gradle.api.GradleException

internal class StigCodexPluginContent private constructor(
    val fileSha256: Map<String, String>,
) {
    /**
     * Line order follows the map, which read keeps sorted by path; a file "a/b.md" gives its
     * 64-hex digest, two spaces, "a/b.md" and '\n', the same line shape sha256sum prints.
     */
    val checksumManifest = buildString {
        fileSha256.forEach { (path, digest) ->
            append(digest)
            append("  ")
            append(path)
            append('\n')
        }
    }
    /**
     * Both paths and digests are in the manifest text, so renaming, adding or editing any file
     * changes this value.
     */
    val sha256 = digest(checksumManifest.toByteArray(Charsets.UTF_8))

    fun writeChecksumManifest(root: Path) {
        Files.writeString(
            root.resolve(CHECKSUM_MANIFEST),
            checksumManifest,
            Charsets.UTF_8,
        )
    }

    /**
     * Builds a fresh snapshot of root and compares it by path with this one; any difference throws
     * a GradleException listing every missing, unexpected and changed path.
     */
    fun verifyInstalled(root: Path) {
        val installed = read(root)
        val missing = fileSha256.keys - installed.fileSha256.keys
        val unexpected = installed.fileSha256.keys - fileSha256.keys
        // Only paths present on both sides are checked here, so a path counts in at most one of
        // the three groups.
        val changed = fileSha256.keys.intersect(installed.fileSha256.keys).filter { path ->
            fileSha256[path] != installed.fileSha256[path]
        }
        if (missing.isNotEmpty() || unexpected.isNotEmpty() || changed.isNotEmpty()) {
            val details = buildString {
                append("Installed STIG Codex plugin content does not match the packaged guidance at ")
                append(root)
                append('.')
                if (missing.isNotEmpty()) {
                    append("\nMissing files: ")
                    append(missing.joinToString())
                }
                if (unexpected.isNotEmpty()) {
                    append("\nUnexpected files: ")
                    append(unexpected.joinToString())
                }
                if (changed.isNotEmpty()) {
                    append("\nChanged files: ")
                    append(changed.joinToString())
                }
            }
            throw GradleException(details)
        }
        // read leaves the manifest out of the hashes, so it is checked separately; the text must
        // match exactly, including order and the final newline, and a symbolic link fails the
        // regular-file test.
        val manifest = root.resolve(CHECKSUM_MANIFEST)
        val manifestMatches = Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) &&
            Files.readString(manifest, Charsets.UTF_8) == checksumManifest
        if (!manifestMatches) {
            throw GradleException(
                "Installed STIG Codex plugin checksum manifest is missing or incorrect: $manifest",
            )
        }
    }

    companion object {
        const val CHECKSUM_MANIFEST = ".codex-plugin/content.sha256"

        fun read(root: Path): StigCodexPluginContent {
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                throw GradleException(
                    "STIG Codex plugin directory is missing or is not a regular directory: $root",
                )
            }
            // A sorted map makes the manifest independent of the order the walk visits files;
            // ordering is plain string order, so "README.md" sorts before "skills/a.md".
            val hashes = sortedMapOf<String, String>()
            Files.walkFileTree(
                root,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(
                        file: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        // Without FOLLOW_LINKS the walk reports a symbolic link as a file whose
                        // attributes are not regular, so links are rejected here as well.
                        if (!attrs.isRegularFile) {
                            throw GradleException(
                                "STIG Codex plugin contains a non-regular file: $file",
                            )
                        }
                        // Separators become '/', so the comparison with CHECKSUM_MANIFEST and the
                        // recorded paths are the same on every platform.
                        val relative = root.relativize(file).toFile().invariantSeparatorsPath
                        // A newline or carriage return would split a manifest line; a backslash is
                        // refused so '/' is the only separator a recorded path contains.
                        if (relative.contains('\n') || relative.contains('\r') || relative.contains('\\')) {
                            throw GradleException(
                                "STIG Codex plugin filename cannot be recorded in a checksum manifest: $file",
                            )
                        }
                        // The manifest itself is not part of the checksummed content.
                        if (relative != CHECKSUM_MANIFEST) {
                            // Each file is read whole into memory before hashing.
                            hashes[relative] = digest(Files.readAllBytes(file))
                        }
                        return FileVisitResult.CONTINUE
                    }
                },
            )
            return StigCodexPluginContent(hashes)
        }

        /**
         * Each byte becomes two lowercase hex digits, so a digest is always 64 characters; byte
         * 0x0A gives "0a" and byte -1 gives "ff".
         */
        private fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
                "%02x".format(byte)
            }
    }
}
