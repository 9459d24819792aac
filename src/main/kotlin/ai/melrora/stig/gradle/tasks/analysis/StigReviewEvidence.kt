/*
 * Indexes archived evidence by path and lazily caches each file's parsed JSON and SHA-256 artifact
 * record. Calling fingerprint hashes every distinct path, so it fills the cache that artifacts()
 * lists; only paths hashed so far appear there.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/** Archive evidence indexed by path, with cached hashes and parsed JSON. */
class StigReviewEvidence(items: Collection<AnalysisEvidenceArchiveItem>) {
    val items: Map<String, AnalysisEvidenceArchiveItem> = items.associateBy { it.path }
    private val mapper = jacksonObjectMapper()
    private val hashes = linkedMapOf<String, StigReviewArtifact>()
    private val json = linkedMapOf<String, JsonNode>()

    /**
     * Entries whose file is missing or not a regular file count as absent, so json, artifact and
     * fingerprint return null or UNAVAILABLE for them.
     */
    fun file(path: String): File? = items[path]?.file?.takeIf { it.isFile }

    fun json(path: String): JsonNode? {
        val file = file(path) ?: return null
        return json.getOrPut(path) { mapper.readTree(file) }
    }

    fun artifact(path: String): StigReviewArtifact? {
        val file = file(path) ?: return null
        return hashes.getOrPut(path) {
            StigReviewArtifact(path, file.length(), analysisSha256(file), file.absolutePath)
        }
    }

    /** Evidence fingerprint for a cell: sources sorted, content digested. */
    fun fingerprint(paths: Collection<String>, context: String = ""): String =
        reviewDigest(context + "\n" + paths.distinct().sorted().joinToString("\n") {
            "$it=${artifact(it)?.sha256 ?: "UNAVAILABLE"}"
        })

    /**
     * Sorting by path keeps the listing independent of lookup order.
     */
    fun artifacts(): List<StigReviewArtifact> = hashes.values.sortedBy { it.path }
}
