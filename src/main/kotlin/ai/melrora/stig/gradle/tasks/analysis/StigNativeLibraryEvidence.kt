/*
 * Collects native build evidence into a fresh output directory from two sources: provider
 * artifacts, and external inputs of non-tool C++ compile actions found in action-graph queries.
 * Each entry is audited by checking its file against a SHA-256 and an optional byte count, copying
 * it into a hash-named folder and hashing the copy again. An entry that fails stays in the report
 * as UNAVAILABLE with a reason, so one failure does not stop the run. All records are written to
 * library_evidence.json with an overall status derived from them.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

// External-repository inputs of non-tool C++ compile actions that count as analysis sources.
internal fun nativeProductExternalSourceInputs(
    root: JsonNode,
): Set<String> {
    val graph = BazelActionArtifactGraph(root)
    // Configurations flagged isTool are collected by id so that their compile actions are skipped.
    val hostConfigurations = root.path("configuration")
        .filter { it.path("isTool").asBoolean() }
        .map { it.path("id").asText() }
        .toSet()
    // Inputs kept here are either known analysis sources, extensionless headers, or files with one
    // of the listed extensions, and they must sit under external/. The sorted set removes
    // duplicates.
    return root.path("actions")
        .filter {
            it.path("mnemonic").asText() == "CppCompile" &&
                it.path("configurationId").asText() !in hostConfigurations
        }
        .flatMap { action ->
            graph.inputIds(action).mapNotNull(graph::path)
        }
        .filter { input ->
            input.startsWith("external/") && (
                analysisSourceDependencyKind(input) != null ||
                    looksLikeExtensionlessAnalysisHeader(input) ||
                    File(input)
                        .extension
                        .lowercase() in setOf("inc", "def", "ipp", "tpp", "s", "asm")
                )
        }
        .toSortedSet()
}

internal fun captureNativeLibraryEvidence(
    providers: JsonNode,
    queries: List<JsonNode>,
    nativeFingerprint: JsonNode?,
    output: File,
) {
    // Earlier evidence is deleted first so that stale snapshots never mix with this run. A failed
    // delete or create aborts with an error.
    if (output.exists() && !output.deleteRecursively()) {
        error("Cannot replace native library evidence: $output")
    }
    check(output.mkdirs()) { "Cannot create native library evidence: $output" }
    // Entries are deduplicated by resolvedPath, or by path when resolvedPath is blank, and the
    // first entry wins. Entries that are not CAPTURED keep their status and never touch the file
    // system.
    val artifacts = providers.path("artifacts")
        .distinctBy { it.path("resolvedPath").asText().ifBlank { it.path("path").asText() } }
        .map { entry ->
            if (entry.path("status").asText() != "CAPTURED") {
                return@map mapOf<String, Any?>(
                    "path" to entry.path("path").asText(),
                    "status" to entry.path("status").asText(),
                    "reason" to "Native provider output was not available for capture.",
                )
            }
            audit(
                output = output,
                path = entry.path("path").asText(),
                file = entry.path("resolvedPath").asText().takeIf(String::isNotBlank)?.let(::File),
                hash = entry.path("sha256").asText(),
                    bytes = entry.path("bytes")
                        .takeIf { it.isIntegralNumber }?.asLong(),
                kind = "artifacts",
            )
        }
    // Fingerprint inputs keyed by artifactPath supply each source's file, hash and size. A path
    // with no entry gets nulls, so audit marks it UNAVAILABLE.
    val inventory = nativeFingerprint?.path("inputs")
        ?.associateBy { it.path("artifactPath").asText() }
        .orEmpty()
    // Sources from all queries are merged and sorted, which keeps the record order stable.
    val sources = queries
        .flatMap(::nativeProductExternalSourceInputs)
        .toSortedSet()
        .map { path ->
            val input = inventory[path]
            audit(
                output = output,
                path = path,
                file = input?.path("canonicalPath")?.asText()
                    ?.takeIf(String::isNotBlank)
                    ?.let(::File),
                hash = input?.path("sha256")?.asText(),
                bytes = input?.path("bytes")
                    ?.takeIf { it.isIntegralNumber }
                    ?.asLong(),
                kind = "sources",
            )
        }
    val records = artifacts + sources
    jacksonObjectMapper()
        .writerWithDefaultPrettyPrinter()
        .writeValue(
            output.resolve("library_evidence.json"),
            mapOf(
                "schemaId" to "ai.melrora.stig/native-library-evidence",
                "schemaVersion" to 1,
                "status" to when {
                    // For example, one CAPTURED artifact plus one UNAVAILABLE source gives
                    // PARTIAL.
                    records.isEmpty() -> "UNAVAILABLE"
                    records.all { it["status"] == "CAPTURED" } -> "CAPTURED"
                    else -> "PARTIAL"
                },
                "artifacts" to artifacts,
                "sources" to sources,
                "limitations" to listOf(
                    "Native objects, archives and shared libraries support symbol/disassembly review; PhASAR consumes LLVM.",
                    "A captured native input does not establish final linker member selection or reviewed rewrite semantics.",
                ),
            ),
        )
}

// Copies the file into a hash-addressed snapshot under output and records whether it still matches its captured identity.
private fun audit(
    output: File,
    path: String,
    file: File?,
    hash: String?,
    bytes: Long?,
    kind: String,
): Map<String, Any?> {
    // The linked map keeps key order in the JSON, and both the success and failure paths extend
    // the same map.
    val metadata = linkedMapOf<String, Any?>(
        "path" to path,
        "resolvedPath" to file?.absolutePath,
        "kind" to kind,
        "sha256" to hash,
        "bytes" to bytes,
    )
    var destination: File? = null
    return try {
        // Each failed require throws, and the catch below turns the exception's message into the
        // record's reason.
        require(file?.isFile == true) { "Inventoried file is unavailable." }
        require(hash?.matches(Regex("[a-fA-F0-9]{64}")) == true) {
            "No captured SHA-256 establishes this source's identity."
        }
        // The size is compared only when one was captured, and the hash comparison ignores case.
        require(
            (bytes == null || file.length() == bytes) &&
                analysisSha256(file).equals(hash, true),
        ) { "File changed after native evidence was captured." }
        val normalized = hash.lowercase()
        // For example, kind sources, hash ABC… and file foo.h give sources/abc…/foo.h.
        val relative = "$kind/$normalized/${file.name}"
        destination = output.resolve(relative)
        // An existing snapshot with the same hash and name is reused rather than copied again, but
        // it is still re-hashed below.
        if (!destination.isFile) {
            destination.parentFile.mkdirs()
            file.copyTo(destination)
        }
        require(analysisSha256(destination).equals(hash, true)) {
            "Snapshot differs from captured native evidence."
        }
        metadata["status"] = "CAPTURED"
        metadata["payloadPath"] = relative
        // The recorded size becomes the snapshot's actual length.
        metadata["bytes"] = destination.length()
        metadata
    } catch (failure: Exception) {
        // A snapshot that fails verification, whether freshly copied or reused, is deleted.
        destination?.takeIf(File::isFile)?.delete()
        metadata["status"] = "UNAVAILABLE"
        // The exception class name is used when the exception has no message.
        metadata["reason"] = failure.message ?: failure.javaClass.name
        metadata
    }
}
