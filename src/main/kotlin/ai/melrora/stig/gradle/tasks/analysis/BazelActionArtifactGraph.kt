package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode

/**
 * The artifacts of a Bazel `aquery --output=jsonproto` result: each artifact id's execroot-relative path (from its
 * path fragments) and the artifact ids an action reads (its input dep sets, followed transitively).
 */
internal class BazelActionArtifactGraph(root: JsonNode) {
    private val fragments = root.path("pathFragments").associateBy { it.path("id").asText() }
    private val artifacts = root.path("artifacts").associate { it.path("id").asText() to it.path("pathFragmentId").asText() }
    private val depSets = root.path("depSetOfFiles").associateBy { it.path("id").asText() }
    private val paths = mutableMapOf<String, String?>()

    /** The path of the artifact [id], or null when the result does not name it. */
    fun path(id: String): String? = paths.getOrPut(id) { artifacts[id]?.let(::fragmentPath) }

    /** The ids of every artifact [action] reads, in dep-set order, each once. */
    fun inputIds(action: JsonNode): Set<String> {
        val ids = linkedSetOf<String>()
        val visited = hashSetOf<String>()
        fun collect(depSet: String) {
            if (!visited.add(depSet)) return
            val node = depSets[depSet] ?: return
            node.path("directArtifactIds").forEach { ids += it.asText() }
            node.path("transitiveDepSetIds").forEach { collect(it.asText()) }
        }
        action.path("inputDepSetIds").forEach { collect(it.asText()) }
        return ids
    }

    private fun fragmentPath(id: String): String? {
        val names = mutableListOf<String>()
        var current: String? = id
        val seen = hashSetOf<String>()
        while (current != null && seen.add(current)) {
            val fragment = fragments[current] ?: return null
            names += fragment.path("label").asText()
            current = fragment.get("parentId")?.asText()
        }
        return names.asReversed().joinToString("/")
    }
}
