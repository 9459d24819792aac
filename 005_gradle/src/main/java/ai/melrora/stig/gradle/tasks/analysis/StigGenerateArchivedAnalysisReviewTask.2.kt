package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.lingala.zip4j.ZipFile

fun extractReviewZip(
    zip: File,
    destination: File,
    password: CharArray? = null
) {
    require(zip.isFile) { "Evidence ZIP is missing: $zip" }
    ZipFile(zip, password).use { archive ->
        require(!archive.isEncrypted || password != null) {
            "Encrypted evidence ZIP requires --password: $zip"
        }
        val members = archive.fileHeaders
        val paths = validateReviewZipMembers(archive, zip)
        // Paths are in header order, so each header pairs with its own validated path.
        members.zip(paths).forEach { (member, path) ->
            val target = destination.resolve(path).canonicalFile
            // Canonical paths resolve ".." and links already on disk before the containment check.
            require(target.toPath().startsWith(destination.canonicalFile.toPath())) {
                "ZIP member escapes extraction directory: $path"
            }
            if (member.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile.mkdirs()
                archive.getInputStream(member).use { input ->
                    target.outputStream().use(input::copyTo)
                }
            }
        }
    }
}

fun validateReviewZipMembers(archive: ZipFile, zip: File): List<String> {
    val headers = archive.fileHeaders
    val paths = headers.map { header ->
        // Unix file mode is stored in the upper 16 bits of the external attributes
        val attributes = header.externalFileAttributes
        val unixMode = if (attributes.size == 4) {
            // Four bytes read little-endian and shifted right by 16 give the Unix mode, e.g.
            // 0xA1FF0000 becomes 0xA1FF, whose 0xF000 bits are 0xA000.
            ByteBuffer.wrap(attributes).order(ByteOrder.LITTLE_ENDIAN).int ushr 16
        } else {
            // Attributes of any other length count as mode 0 and pass the link check.
            0
        }
        // 0xA000 is the POSIX file-type value for a symbolic link.
        require((unixMode and 0xF000) != 0xA000) {
            "Evidence ZIP contains a symbolic link: ${header.fileName}"
        }
        // With the trailing slash removed, "a/" and "a" count as duplicate paths below.
        safeAnalysisArchivePath(header.fileName.removeSuffix("/"))
    }
    require(paths.distinct().size == paths.size) {
        "Evidence ZIP contains duplicate member paths: $zip"
    }
    // Only a top-level manifest satisfies this exact name match.
    require(headers.any { it.fileName == "evidence_manifest.json" }) {
        "Evidence ZIP lacks evidence_manifest.json: $zip"
    }
    return paths
}

fun requireSupportedReviewManifest(manifest: JsonNode) {
    val schema = manifest.path("schemaId").asText()
    val version = manifest.path("schemaVersion").asInt()
    require(
        (schema == "ai.melrora.stig/analysis-evidence" && version == 1) ||
            (schema == "ai.melrora.stig/analysis-configuration-evidence" && version == 2)
    ) {
        "Unsupported analysis evidence manifest: $schema v$version"
    }
}

fun readVerifiedReviewArchive(
    root: File,
    allowCollection: Boolean = false,
    progress: (Int, Int) -> Unit = { _, _ -> }
): Pair<JsonNode, List<AnalysisEvidenceArchiveItem>> {
    val manifestFile = root.resolve("evidence_manifest.json")
    require(manifestFile.isFile) { "Analysis evidence manifest is missing: $manifestFile" }
    val manifest = jacksonObjectMapper().readTree(manifestFile)
    // The collection schema is accepted only when allowCollection is set.
    if (allowCollection && manifest.path("schemaId").asText() == "ai.melrora.stig/analysis-evidence-collection") {
        requireSupportedEvidenceCollection(manifest)
    } else {
        requireSupportedReviewManifest(manifest)
    }
    val files = manifest.path("files")
    require(files.isArray && !files.isEmpty) {
        "Analysis evidence manifest has no payload inventory: $manifestFile"
    }
    val seen = mutableSetOf<String>()
    val rootPath = root.canonicalFile.toPath()
    return manifest to files.mapIndexed { index, entry ->
        val path = safeAnalysisArchivePath(entry.path("path").asText())
        require(seen.add(path)) { "Duplicate manifest path: $path" }
        val file = root.resolve(path).canonicalFile
        require(file.toPath().startsWith(rootPath) && file.isFile) {
            "Manifest payload is missing or outside the archive: $path"
        }
        // A "bytes" value that is missing, text or fractional is rejected.
        require(entry.path("bytes").isIntegralNumber && file.length() == entry.path("bytes").asLong()) {
            "Manifest byte-count mismatch: $path"
        }
        val expectedHash = entry.path("sha256").asText()
        require(Regex("[a-fA-F0-9]{64}").matches(expectedHash) &&
            expectedHash.equals(file.analysisSha256(), ignoreCase = true)) {
            "Manifest SHA-256 mismatch: $path"
        }
        // Progress is reported every 20 files and at the last one, e.g. 45 files report 20, 40,
        // 45.
        if ((index + 1) % 20 == 0 || index + 1 == files.size()) progress(index + 1, files.size())
        AnalysisEvidenceArchiveItem(file, path, entry.path("role").asText())
    }
}
