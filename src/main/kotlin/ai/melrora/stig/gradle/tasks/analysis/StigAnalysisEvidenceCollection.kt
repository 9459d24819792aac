/*
 * Builds and reads a ZIP that bundles several per-module analysis evidence sets under one
 * collection manifest. writeAnalysisEvidenceCollection checks each module's payload against that
 * module's own evidence_manifest.json and places module files under modules/<path>. Content
 * referenced more than once goes under shared/sha256/. It then writes a README and the collection
 * manifest into a staging directory and passes every item to writeAnalysisEvidenceArchive. On the
 * read side, analysisEvidenceCollectionModules probes a ZIP or directory for module identities,
 * and readVerifiedAnalysisEvidenceModules maps each module's logical paths back to stored entries
 * and re-checks sizes and hashes.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import net.lingala.zip4j.ZipFile
import java.io.File

/**
 * The writer stamps this value into the manifest, and the readers compare against it to tell a
 * collection from a single-module archive.
 */
internal const val ANALYSIS_EVIDENCE_COLLECTION_SCHEMA = "ai.melrora.stig/analysis-evidence-collection"

internal fun analysisEvidenceArchiveName(
    project: String,
    configurationOnly: Boolean,
    modules: List<String>,
    all: Boolean
): String {
    // Only letters, digits, underscore, dot and hyphen are allowed, and "." and ".." are rejected,
    // so the name cannot add path segments.
    require(project.matches(Regex("[A-Za-z0-9_.-]+")) && project != "." && project != "..") {
        "Project name cannot be used as an evidence archive name: $project"
    }
    val kind = if (configurationOnly) "analysis-configuration" else "analysis"
    // Sorting makes the name independent of module order: [":b", ":a"] and [":a", ":b"] both hash
    // ":a\n:b". For project "app" in configuration-only mode, that gives
    // app-analysis-configuration-evidence-<first 16 hash chars>.zip.
    val scope = if (all) "all"
    else analysisSha256Text(modules.sorted().joinToString("\n")).take(16)
    return "$project-$kind-evidence-$scope.zip"
}

internal fun writeAnalysisEvidenceCollection(
    archive: File,
    modules: List<AnalysisEvidenceModuleArchive>,
    projectName: String,
    stigVersion: String,
    configurationOnly: Boolean,
    password: String?,
    stagingDirectory: File,
    requestedModules: List<String> = modules.map(AnalysisEvidenceModuleArchive::projectPath),
    unavailableModules: Map<String, String> = emptyMap(),
    additionalItems: List<AnalysisEvidenceArchiveItem> = emptyList()
) {
    require(modules.isNotEmpty()) { "Cannot export an empty analysis evidence collection." }
    // Module paths must be unique because each one becomes a distinct modules/ directory and a
    // manifest identity.
    require(modules.map(AnalysisEvidenceModuleArchive::projectPath).distinct().size == modules.size) {
        "Duplicate module identities in evidence collection."
    }
    val mapper = jacksonObjectMapper()
    // Keys are canonical files, so a file listed by several modules is hashed only once.
    val payloadHash = modules.flatMap(AnalysisEvidenceModuleArchive::items)
        .map { it.file.canonicalFile }.distinct().associateWith(::analysisSha256)
    // Counts references per hash across all items, not distinct modules. Two modules sharing one
    // identical file give that hash a count of 2.
    val payloadUsage = modules.flatMap { module ->
        module.items.map { payloadHash.getValue(it.file.canonicalFile) to module.projectPath }
    }.groupBy({ it.first }, { it.second }).mapValues { it.value.size }
    val items = linkedMapOf<String, AnalysisEvidenceArchiveItem>()
    val moduleRecords = modules.sortedBy(AnalysisEvidenceModuleArchive::projectPath).map { module ->
        val mapped = "modules/" + safeAnalysisArchivePath(module.projectPath.removePrefix(":").replace(':', '/'))
        // single fails when the module has either no manifest item or several of them.
        val sourceManifest = module.items.single { it.path == "evidence_manifest.json" }
        val manifest = mapper.readTree(sourceManifest.file)
        requireSupportedReviewManifest(manifest)
        require(manifest.path("gradleProjectPath").asText() == module.projectPath) {
            "Module manifest identity differs from ${module.projectPath}."
        }
        // associateBy keeps one entry per path, so the size comparison below detects duplicate
        // paths inside the module manifest.
        val recorded = manifest.path("files").associateBy { safeAnalysisArchivePath(it.path("path").asText()) }
        // Each item path must be unique, and the item paths must equal exactly the manifest's
        // recorded paths plus the manifest itself.
        require(
            module.items.map(AnalysisEvidenceArchiveItem::path).distinct().size == module.items.size &&
                recorded.size == manifest.path("files").size() &&
                module.items.map(AnalysisEvidenceArchiveItem::path).toSet() == recorded.keys + "evidence_manifest.json"
        ) {
            "Module payload inventory differs from its evidence manifest: ${module.projectPath}"
        }
        module.items.filterNot { it.path == "evidence_manifest.json" }.forEach { item ->
            val entry = recorded.getValue(item.path)
            // Sizes are compared with the current file length and hashes case-insensitively, so
            // any change since the module manifest was written aborts the export.
            require(
                entry.path("bytes").isIntegralNumber &&
                    entry.path("bytes").asLong() == item.file.length() &&
                    payloadHash.getValue(item.file.canonicalFile).equals(
                        entry.path("sha256").asText(),
                        true
                    )
            ) { "Module payload changed after collection: ${module.projectPath}/${item.path}" }
        }
        val mappings = module.items.sortedBy(AnalysisEvidenceArchiveItem::path).map { item ->
            val source = safeAnalysisArchivePath(item.path)
            val hash = payloadHash.getValue(item.file.canonicalFile)
            // Content used by more than one module is stored once under its hash.
            val finalPath =
                if (source == "evidence_manifest.json" || payloadUsage.getValue(hash) == 1)
                    "$mapped/$source"
                else "shared/sha256/$hash"
            // If the path is already taken, which is expected for shared entries, the earlier item
            // must have the same hash.
            items.putIfAbsent(finalPath, item.copy(path = finalPath))?.let {
                require(payloadHash.getValue(it.file.canonicalFile) == hash) {
                    "Conflicting collection payload: $finalPath"
                }
            }
            // Records the logical path and storage path so a reader can locate each module file.
            mapOf("path" to source, "storagePath" to finalPath)
        }
        mapOf(
            "gradleProjectPath" to module.projectPath,
            "projectDirectory" to module.projectDirectory,
            "manifestPath" to "$mapped/evidence_manifest.json",
            "files" to mappings
        )
    }
    stagingDirectory.mkdirs()
    // Writes generated text into staging and registers it by plain assignment, replacing any item
    // already at that path.
    fun file(path: String, role: String, text: String) {
        val file = stagingDirectory.resolve(path)
        file.writeText(text)
        val item = AnalysisEvidenceArchiveItem(file, path, role)
        items[path] = item
    }
    file(
        "README.md", "collection entry point",
        """
        # STIG analysis evidence collection

        This collection contains ${modules.size} selected source-analysis module(s) from `$projectName`.
        `evidence_manifest.json` records module identities, original project directories and every stored payload.
        Each module retains its original evidence manifest. Its logical paths are resolved through the collection's
        `files` mappings; common content is stored once under `shared/sha256/`.

        Use `${'$'}stig:source-analysis` and `stigAuditAnalysisEvidence --evidence-zip=<this ZIP>` to check the
        collection and review each module. `stigGenerateArchivedAnalysisReview` also accepts this collection.
        ZIP creation does not establish complete analysis or completed rewrite review. Read each module's
        pipeline status, missing-definition findings and provisional-analysis report.
        """.trimIndent() + "\n"
    )
    additionalItems.forEach { item ->
        val path = safeAnalysisArchivePath(item.path)
        // Extra items may not claim the collection manifest path or any path already used,
        // including README.md.
        require(path != "evidence_manifest.json" && items.putIfAbsent(path, item.copy(path = path)) == null) {
            "Conflicting collection payload: $path"
        }
    }
    // The manifest is written before it is added to items, so its files list describes every
    // stored entry except itself.
    val manifest = stagingDirectory.resolve("evidence_manifest.json")
    mapper.writerWithDefaultPrettyPrinter().writeValue(manifest, mapOf(
        "schemaId" to ANALYSIS_EVIDENCE_COLLECTION_SCHEMA,
        "schemaVersion" to 1,
        "producer" to analysisEvidenceProducer(stigVersion),
        "project" to projectName,
        "mode" to if (configurationOnly) "CONFIGURATION" else "FULL",
        "modules" to moduleRecords,
        "requestedModules" to requestedModules.sorted(),
        "unavailableModules" to unavailableModules.toSortedMap(),
        "archiveProtection" to
            mapOf("encrypted" to (password != null), "method" to if (password == null) "NONE" else "AES-256"),
        "files" to items.values.sortedBy(AnalysisEvidenceArchiveItem::path).map {
            // Generated and additional files are not in payloadHash, so they are hashed here.
            mapOf("path" to it.path, "role" to it.role, "bytes" to it.file.length(),
                "sha256" to (payloadHash[it.file.canonicalFile] ?: analysisSha256(it.file)))
        }
    ))
    items["evidence_manifest.json"] = AnalysisEvidenceArchiveItem(
        manifest, "evidence_manifest.json", "collection content manifest")
    // Entries are passed in path order.
    writeAnalysisEvidenceArchive(archive, items.values.sortedBy(AnalysisEvidenceArchiveItem::path), password)
}

/**
 * Checks the schema, then requires a non-empty module list whose identities are unique and of the
 * form ":name". ":app" passes, while ":" or "app" fail.
 */
internal fun requireSupportedEvidenceCollection(manifest: JsonNode) {
    require(
        manifest.path("schemaId").asText() == ANALYSIS_EVIDENCE_COLLECTION_SCHEMA &&
            manifest.path("schemaVersion").asInt() == 1
    ) { "Unsupported analysis evidence collection schema." }
    val modules = manifest.path("modules")
    require(modules.isArray && !modules.isEmpty) { "Evidence collection has no module inventory." }
    val identities = modules.map { it.path("gradleProjectPath").asText() }
    require(identities.distinct().size == identities.size && identities.all { it.startsWith(':') && it.length > 1 }) {
        "Evidence collection has invalid or duplicate module identities."
    }
}

/**
 * Returns null for INDEX inputs, unreadable input, a ZIP lacking the manifest entry, or a
 * non-collection schema. A ZIP is opened with the given password; any other kind is read as a
 * directory.
 */
internal fun analysisEvidenceCollectionModules(file: File, kind: String, password: CharArray?): List<String>? {
    if (kind == "INDEX") return null
    val manifest = runCatching {
        if (kind == "ZIP") ZipFile(file, password).use { zip ->
            zip.getFileHeader("evidence_manifest.json")?.let { header ->
                zip.getInputStream(header).use { jacksonObjectMapper().readTree(it) }
            }
        } else jacksonObjectMapper().readTree(file.resolve("evidence_manifest.json"))
    }.getOrNull() ?: return null
    if (manifest.path("schemaId").asText() != ANALYSIS_EVIDENCE_COLLECTION_SCHEMA) return null
    val modules = manifest.path("modules").map { it.path("gradleProjectPath").asText() }
    val unavailable = manifest.path("unavailableModules").fieldNames().asSequence().toList()
    // Listed module paths come first, followed by the keys of unavailableModules. The result is
    // never empty for a collection.
    return (modules + unavailable).ifEmpty { listOf("") }
}

internal fun readVerifiedAnalysisEvidenceModules(
    root: File
): List<Pair<JsonNode, List<AnalysisEvidenceArchiveItem>>> {
    // root is a directory holding extracted archive content. A non-collection manifest is treated
    // as one module archive.
    val collection = jacksonObjectMapper().readTree(root.resolve("evidence_manifest.json"))
    if (collection.path("schemaId").asText() != ANALYSIS_EVIDENCE_COLLECTION_SCHEMA) {
        return listOf(readVerifiedReviewArchive(root))
    }
    requireSupportedEvidenceCollection(collection)
    // Items are keyed by their stored paths so each module's storagePath can be resolved.
    val stored = readVerifiedReviewArchive(root, true)
        .second.associateBy(AnalysisEvidenceArchiveItem::path)
    return collection.path("modules").map { module ->
        val manifestPath = safeAnalysisArchivePath(module.path("manifestPath").asText())
        val moduleManifest = jacksonObjectMapper().readTree(stored.getValue(manifestPath).file)
        requireSupportedReviewManifest(moduleManifest)
        require(
            moduleManifest.path("gradleProjectPath").asText() ==
                module.path("gradleProjectPath").asText()
        ) { "Collection module identity disagrees with its evidence manifest: $manifestPath" }
        // associate keeps the last value for a repeated key, so the size check below detects a
        // duplicate logical path.
        val mappings = module.path("files").associate { mapping ->
            safeAnalysisArchivePath(mapping.path("path").asText()) to
                safeAnalysisArchivePath(mapping.path("storagePath").asText())
        }
        require(mappings.size == module.path("files").size()) {
            "Duplicate module payload mapping: $manifestPath"
        }
        // Every declared payload is re-hashed from its stored file, whether it sits under modules/
        // or shared/. The result carries the module's logical path and declared role.
        val payloads = moduleManifest.path("files").map { declared ->
            val path = safeAnalysisArchivePath(declared.path("path").asText())
            val item = stored.getValue(mappings.getValue(path))
            require(
                item.file.length() == declared.path("bytes").asLong() &&
                    analysisSha256(item.file).equals(declared.path("sha256").asText(), true)
            ) { "Collection payload differs from the module manifest: $path" }
            item.copy(path = path, role = declared.path("role").asText())
        }
        // The mapping must cover exactly the declared payloads plus the module manifest, and the
        // manifest must resolve to the manifestPath the collection recorded.
        require(
            mappings.keys == payloads.map(AnalysisEvidenceArchiveItem::path).toSet() + "evidence_manifest.json" &&
                mappings["evidence_manifest.json"] == manifestPath
        ) { "Module payload inventory differs from its collection mapping." }
        moduleManifest to payloads
    }
}
