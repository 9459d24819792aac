/*
 * Opens one evidence input, reads its manifest into a payload inventory while it is constructed,
 * and then offers byte-count and SHA-256 checks against that inventory. The input kind decides how
 * paths resolve: "ZIP" reads through a zip4j archive, "INDEX" maps each entry to its own source
 * file, and any other kind resolves paths under a directory. When a module path is given and the
 * outer manifest is a collection, logical module paths are redirected to stored collection paths.
 * The module's manifest is hash-checked before it is parsed. `verify`, `readVerifiedJson` and
 * `materialize` all read through `open`, and `close` releases the archive.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import net.lingala.zip4j.ZipFile

/**
 * One evidence input (a ZIP, an index file or a directory) whose payloads are checked against its manifest.
 */
class AuditEvidenceSource(
    private val file: File,
    private val kind: String,
    password: CharArray?,
    private val modulePath: String? = null,
) : Closeable {
    private val mapper = jacksonObjectMapper()
    /**
     * Only the "ZIP" kind gets an archive, and the non-null check on it picks the reading branch
     * in `open`, `checkInventory` and `materialize`.
     */
    private val zip = if (kind == "ZIP") ZipFile(file, password) else null
    /**
     * Filled only for "INDEX", mapping an archive path to a canonical source file; `local` uses
     * these entries before resolving anything under `file`.
     */
    private val localFiles = mutableMapOf<String, File>()
    /**
     * Filled only in collection mode, mapping a module's logical path to its storage path;
     * unmapped paths resolve to themselves.
     */
    private val storagePaths = mutableMapOf<String, String>()
    /**
     * Non-null only when a module was selected from a collection, and `checkInventory` switches on
     * it.
     */
    private var collectionPayloads: Map<String, StigEvidenceAuditPayload>? = null
    val manifest: JsonNode
    val payloads: List<StigEvidenceAuditPayload>

    init {
        // The ZIP is checked before any member is read; an encrypted archive opened without a
        // password fails here.
        zip?.let {
            require(file.isFile) { "Evidence ZIP is missing: $file" }
            validateReviewZipMembers(it, file)
            require(!it.isEncrypted || password != null) {
                "Encrypted evidence ZIP requires --password: $file"
            }
        }
        // An index has no manifest of its own, so one is built from the index metadata, with
        // `stigVersion` stored as `producer.version`.
        if (kind == "INDEX") {
            val index = readAnalysisEvidenceIndexMetadata(file)
            val raw = mapper.readTree(file)
            manifest = mapper.createObjectNode().apply {
                put("schemaId", index.schemaId)
                put("schemaVersion", index.schemaVersion)
                put("activity", raw.path("activity").asText())
                put("gradleProjectPath", raw.path("gradleProjectPath").asText())
                set<JsonNode>(
                    "producer",
                    mapper.createObjectNode().put("version", raw.path("stigVersion").asText()),
                )
            }
            // Each entry registers its source file, so later reads of that archive path go
            // straight to the canonical source.
            payloads = index.entries.map { entry ->
                localFiles[safeAnalysisArchivePath(entry.path)] = File(entry.sourcePath).canonicalFile
                StigEvidenceAuditPayload(entry.path, entry.bytes, entry.sha256)
            }
        } else {
            // `storagePaths` is still empty at this point, so this reads the top-level manifest of
            // the ZIP or directory.
            val outerManifest = open("evidence_manifest.json").use { mapper.readTree(it) }
            // Collection handling needs both a module path and the collection schemaId; if either
            // is missing, the outer manifest is used as it is.
            manifest = if (
                modulePath != null &&
                outerManifest.path("schemaId").asText() ==
                    "ai.melrora.stig/analysis-evidence-collection"
            ) {
                requireSupportedEvidenceCollection(outerManifest)
                // `asLong(-1)` turns a missing or non-numeric byte count into -1, which the
                // inventory check below rejects.
                val physical = outerManifest.path("files").map {
                    StigEvidenceAuditPayload(
                        safeAnalysisArchivePath(it.path("path").asText()),
                        it.path("bytes").asLong(-1),
                        it.path("sha256").asText(),
                    )
                }
                require(
                    physical.map(StigEvidenceAuditPayload::path).distinct().size == physical.size &&
                        physical.all {
                            it.bytes >= 0 && it.sha256.matches(Regex("[a-fA-F0-9]{64}"))
                        },
                ) { "Invalid collection payload inventory." }
                collectionPayloads = physical.associateBy(StigEvidenceAuditPayload::path)
                // Zero matches and duplicate matches both fail, and the error names the reason
                // recorded under `unavailableModules`.
                val module = outerManifest.path("modules").singleOrNull {
                    it.path("gradleProjectPath").asText() == modulePath
                } ?: error(
                    "Module $modulePath is unavailable: " +
                        outerManifest.path("unavailableModules").path(modulePath).asText(),
                )
                module.path("files").forEach {
                    val path = safeAnalysisArchivePath(it.path("path").asText())
                    val storage = safeAnalysisArchivePath(it.path("storagePath").asText())
                    // `put` returns the earlier value, so a second mapping for the same logical
                    // path fails.
                    require(storagePaths.put(path, storage) == null) {
                        "Duplicate module payload mapping: $path"
                    }
                }
                val manifestPath =
                    safeAnalysisArchivePath(module.path("manifestPath").asText())
                // Once the mappings are in place, `open("evidence_manifest.json")` reads the
                // module's stored manifest, so that mapping has to match `manifestPath`.
                require(storagePaths["evidence_manifest.json"] == manifestPath) {
                    "Module manifest mapping differs from manifestPath."
                }
                val recorded = collectionPayloads!!.getValue(manifestPath)
                // The recorded entry is renamed to the logical path so that `verify` reads it
                // through the mapping, and the manifest's hash is checked before it is parsed.
                verify(recorded.copy(path = "evidence_manifest.json"))
                open("evidence_manifest.json").use { mapper.readTree(it) }.also {
                    require(it.path("gradleProjectPath").asText() == modulePath) {
                        "Module identity differs from its collection."
                    }
                }
            } else {
                outerManifest
            }.also { requireSupportedReviewManifest(it) }
            payloads = manifest.path("files").map {
                // Strings and fractional numbers fail here; without this check `asLong` would
                // accept them without complaint.
                require(it.path("bytes").isIntegralNumber) { "Invalid manifest byte count: $it" }
                StigEvidenceAuditPayload(
                    safeAnalysisArchivePath(it.path("path").asText()),
                    it.path("bytes").asLong(),
                    it.path("sha256").asText(),
                )
            }
        }
        // These checks apply to every kind. Each payload needs a unique path, a non-negative size
        // and a 64-digit hex SHA-256, in either letter case.
        require(payloads.isNotEmpty()) { "Evidence has no payload inventory." }
        require(payloads.map(StigEvidenceAuditPayload::path).distinct().size == payloads.size) {
            "Duplicate payload inventory path."
        }
        require(
            payloads.all {
                it.bytes >= 0L && it.sha256.matches(Regex("[a-fA-F0-9]{64}"))
            },
        ) { "Invalid payload size or SHA-256." }
    }

    private fun storagePath(path: String): String = storagePaths.getOrDefault(path, path)

    /**
     * Index files skip the containment check. Any other path is canonicalised, so a symlinked
     * parent that points outside the directory fails, and so does a payload that is itself a
     * symbolic link.
     */
    private fun local(path: String): File =
        localFiles[path] ?: file.resolve(storagePath(path)).also {
            require(it.canonicalFile.toPath().startsWith(file.canonicalFile.toPath()) &&
                !Files.isSymbolicLink(it.toPath())
            ) {
                "Payload escapes evidence directory or is a symbolic link: $path"
            }
        }

    private fun open(path: String): InputStream =
        zip?.let {
            // A member with no header counts as missing rather than returning null.
            it.getFileHeader(storagePath(path))?.let(it::getInputStream)
                ?: throw IllegalArgumentException("Missing ZIP payload: $path")
        } ?: local(path).inputStream()

    fun checkInventory(issues: MutableList<StigEvidenceAuditIssue>) {
        // Physical listing: ZIP entries without directories, index keys, or a directory walk that
        // throws on the first symbolic link instead of recording an issue.
        val physical = when {
            zip != null -> zip.fileHeaders.filterNot { it.isDirectory }.map { it.fileName }.toSet()
            kind == "INDEX" -> localFiles.keys
            else -> file.walkTopDown()
                .onEnter { directory ->
                    require(!Files.isSymbolicLink(directory.toPath())) {
                        "Symbolic evidence directory: $directory"
                    }
                    true
                }
                .onEach { candidate ->
                    require(!Files.isSymbolicLink(candidate.toPath())) {
                        "Symbolic evidence payload: $candidate"
                    }
                }
                .filter(File::isFile).map { it.relativeTo(file).invariantSeparatorsPath }.toSet()
        }
        // Only index sources lack a physical `evidence_manifest.json`.
        val expected = payloads.map(StigEvidenceAuditPayload::path).toSet() +
            if (kind == "INDEX") emptySet() else setOf("evidence_manifest.json")
        // In collection mode the files on disk are compared with the collection's stored paths
        // plus its root manifest, not with module paths.
        collectionPayloads?.let { recorded ->
            val expectedPhysical = recorded.keys + "evidence_manifest.json"
            (expectedPhysical - physical).sorted().forEach {
                issues += StigEvidenceAuditIssue(
                    "collectionInventory", it, "Missing collection payload."
                )
            }
            (physical - expectedPhysical).sorted().forEach {
                issues += StigEvidenceAuditIssue(
                    "collectionInventory",
                    it,
                    "File is absent from the collection manifest.",
                )
            }
            // Each module payload must map to a stored record with the same size and, ignoring
            // case, the same hash.
            payloads.forEach { payload ->
                val payloadRecord = storagePaths[payload.path]?.let(recorded::get)
                if (
                    payloadRecord == null ||
                    payloadRecord.bytes != payload.bytes ||
                    !payloadRecord.sha256.equals(payload.sha256, true)
                ) {
                    issues += StigEvidenceAuditIssue(
                        "collectionMapping",
                        payload.path,
                        "Module payload disagrees with its stored collection payload.",
                    )
                }
            }
        }
        // In collection mode the module's logical paths are the mapping keys, which include
        // `evidence_manifest.json` and so match `expected`.
        val actual = if (collectionPayloads == null) physical else storagePaths.keys
        (expected - actual).sorted().forEach {
            issues += StigEvidenceAuditIssue("payloadInventory", it, "Missing manifest payload.")
        }
        (actual - expected).sorted().forEach {
            issues += StigEvidenceAuditIssue("payloadInventory", it, "File is absent from the manifest.")
        }
        // Sizes come from the ZIP header's uncompressed size or from the file length; a missing
        // file gives null, reported for example as "Expected 10 bytes; found missing.".
        payloads.forEach { payload ->
            val actualBytes = if (zip != null) {
                zip.getFileHeader(storagePath(payload.path))?.uncompressedSize
            } else {
                local(payload.path).takeIf(File::isFile)?.length()
            }
            if (actualBytes != payload.bytes) {
                issues += StigEvidenceAuditIssue(
                    "payloadInventory",
                    payload.path,
                    "Expected ${payload.bytes} bytes; found ${actualBytes ?: "missing"}.",
                )
            }
        }
    }

    fun verify(payload: StigEvidenceAuditPayload) {
        // Reading in 1 MiB chunks keeps memory flat for large payloads, and the count is checked
        // before the digest.
        val digest = MessageDigest.getInstance("SHA-256")
        var count = 0L
        open(payload.path).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                count += read
            }
        }
        require(count == payload.bytes) {
            "Byte-count mismatch for ${payload.path}: $count != ${payload.bytes}."
        }
        // The digest is written as lowercase hex and compared ignoring case, so uppercase hashes
        // in a manifest still match.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        require(hash.equals(payload.sha256, true)) { "SHA-256 mismatch for ${payload.path}." }
    }

    fun readVerifiedJson(path: String): JsonNode? {
        // Returns null for an unlisted path. The payload is hashed in one read and then opened
        // again to parse it.
        val payload = payloads.singleOrNull { it.path == path } ?: return null
        verify(payload)
        return open(path).use { mapper.readTree(it) }
    }

    /** Copies the selected payloads into [destination] when needed and lists them as archive items. */
    internal fun materialize(
        destination: File,
        includedPaths: Set<String>? = null,
        copyLocal: Boolean = false,
    ): List<AnalysisEvidenceArchiveItem> {
        // A null `includedPaths` selects every payload.
        val selected = payloads.filter { includedPaths == null || it.path in includedPaths }
        // ZIP payloads always have to be extracted; directory and index payloads are copied only
        // when asked and are otherwise referenced where they are.
        if (zip != null || copyLocal) {
            destination.mkdirs()
            selected.forEach { payload ->
                val target = destination.resolve(payload.path)
                // Payload paths may be nested, so each parent directory is created first.
                target.parentFile.mkdirs()
                open(payload.path).use { input -> target.outputStream().use(input::copyTo) }
            }
        }
        return selected.map {
            AnalysisEvidenceArchiveItem(
                if (zip == null && !copyLocal) local(it.path) else destination.resolve(it.path),
                it.path,
                "verified captured evidence",
            )
        }
    }

    override fun close() {
        // Only a ZIP holds an open resource; the other kinds have nothing to release.
        zip?.close()
    }
}
