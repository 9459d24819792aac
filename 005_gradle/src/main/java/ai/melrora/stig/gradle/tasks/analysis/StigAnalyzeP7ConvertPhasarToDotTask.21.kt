package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import java.io.File

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    private val labelLineBreakToken: String
    private val COLOR_EDGE_CONTROL: String
    private val COLOR_INTERFERENCE: String

    enum class FullGraphSimplifyMode {
        NONE,
        ALL,
        OUTSIDE_DEFAULT_NAMESPACE
    }

    private fun isOutsideDefaultNamespace(
        node: FullNode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>
    ): Boolean? {
        // Keep null when label/type information is unavailable.
        val qualifiedName = nameLabels[node.function] ?: node.function
        val owner = extractFunctionOwnerQualifier(qualifiedName)
        if (owner == null) return null
        // An owner counts as inside when it equals a namespace or is nested in it: with "app",
        // "app::net" is inside but "application" is outside.
        return defaultNamespaces.none { ns -> owner == ns || owner.startsWith("$ns::") }
    }

    private fun shouldSimplifyTransitNodeForMode(
        node: FullNode,
        predecessor: FullNode,
        successor: FullNode,
        mode: FullGraphSimplifyMode,
        defaultNamespaces: List<String>,
        nameLabels: Map<String, String>
    ): Boolean {
        return when (mode) {
            FullGraphSimplifyMode.NONE -> false
            FullGraphSimplifyMode.ALL -> true
            // Only a node whose predecessor, successor and itself all lie outside is simplified.
            // Any unresolved owner, or an empty namespace list, keeps the node.
            FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE -> {
                if (defaultNamespaces.isEmpty()) return false
                val subjectOutsideDefault = isOutsideDefaultNamespace(node, defaultNamespaces, nameLabels)
                if (subjectOutsideDefault == null) return false
                val predecessorOutsideDefault = isOutsideDefaultNamespace(predecessor, defaultNamespaces, nameLabels)
                if (predecessorOutsideDefault == null) return false
                val successorOutsideDefault = isOutsideDefaultNamespace(successor, defaultNamespaces, nameLabels)
                if (successorOutsideDefault == null) return false
                subjectOutsideDefault && predecessorOutsideDefault && successorOutsideDefault
            }
        }
    }

    private fun extractFunctionOwnerQualifier(function: String?): String? {
        if (function.isNullOrBlank()) return null
        val normalized = function.removePrefix("@").trim()
        if (normalized.isBlank()) return null
        val signature = normalized.substringBefore('(').trim()
        if (!signature.contains("::")) return null
        val owner = signature.substringBeforeLast("::", missingDelimiterValue = "").trim()
        if (owner.isBlank()) return null
        // Drops a leading return type, e.g. "@void foo::Bar::run(int)" yields "foo::Bar".
        return owner.substringAfterLast(' ')
            .trim()
            .ifBlank { null }
    }

    private fun sanitizeInstructionLabel(raw: String): String {
        // Strips a trailing ", !psr.id !<n>" metadata suffix from the instruction text.
        return raw
            .replace(Regex(",\\s*!psr\\.id\\s*!\\d+\\s*$"), "")
            .trim()
    }

    /**
     * Keys are replaced longest-first among those sharing a prefix, because descending order puts
     * "_Z3foov" before "_Z3foo". Otherwise the shorter key would rewrite part of the longer one.
     * Only mangled keys ("_Z…") whose label differs are applied.
     */
    private fun applyDemangledNames(raw: String, labels: Map<String, String>): String {
        return labels
            .entries
            .filter { entry -> entry.key != entry.value && entry.key.startsWith("_Z") }
            .sortedByDescending { entry -> entry.key }
            .fold(raw) { current, entry ->
                current.replace(entry.key, entry.value)
            }
    }

    private fun shorten(raw: String, maxLength: Int): String {
        // Below 4 there is no room for "..." plus a character, so the text is kept whole. With 10,
        // the result is 7 characters plus "...".
        if (maxLength < 4 || raw.length <= maxLength) return raw
        return raw.take(maxLength - 3) + "..."
    }

    private fun sortIds(ids: Collection<String>): List<String> {
        // Numeric ids come first in numeric order ("2" before "10"), with equal values such as
        // "01" and "1" split by string order. Non-numeric ids follow in string order.
        return ids.sortedWith { left, right ->
            val leftNumber = left.toLongOrNull()
            val rightNumber = right.toLongOrNull()
            when {
                leftNumber != null && rightNumber != null -> {
                    val compare = leftNumber.compareTo(rightNumber)
                    if (compare != 0) compare else left.compareTo(right)
                }

                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> left.compareTo(right)
            }
        }
    }

    private fun sortEdges(edges: Collection<Pair<String, String>>): List<Pair<String, String>> {
        return edges.sortedWith { left, right ->
            val fromCompare = compareNodeIds(left.first, right.first)
            if (fromCompare != 0) {
                fromCompare
            } else {
                compareNodeIds(left.second, right.second)
            }
        }
    }

    private fun FullGraph.dataEdges(): Set<Pair<String, String>> {
        // Without control edges the original set is returned, not a copy.
        if (controlEdges.isEmpty()) return edges
        return edges.filterTo(linkedSetOf()) { edge -> edge !in controlEdges }
    }

    /**
     * Drops edges leaving a source or entering a sink, in both edge sets. When nothing is removed,
     * the same instance is returned.
     */
    private fun FullGraph.withoutEdgesAtTaintEndpoints(): FullGraph {
        if (sourceNodeIds.isEmpty() && sinkNodeIds.isEmpty()) return this
        fun keep(src: String, dst: String) =
            src !in sourceNodeIds && dst !in sinkNodeIds
        val newEdges = edges.filterTo(linkedSetOf()) { (s, d) -> keep(s, d) }
        val newControl = controlEdges.filterTo(linkedSetOf()) { (s, d) -> keep(s, d) }
        if (newEdges.size == edges.size && newControl.size == controlEdges.size) return this
        return copy(edges = newEdges, controlEdges = newControl)
    }

    private fun FullGraph.withDataEdgesOnly(): FullGraph {
        if (controlEdges.isEmpty()) return this
        return copy(
            edges = edges.filterTo(linkedSetOf()) { edge -> edge !in controlEdges },
            controlEdges = linkedSetOf()
        )
    }

    private fun FullGraph.withControlEdgesOnly(): FullGraph {
        // With no control edges, the control-only view is an empty graph rather than the original.
        if (controlEdges.isEmpty()) return copy(
            edges = linkedSetOf(),
            controlEdges = linkedSetOf()
        )
        // Only control edges that are also present in the edge set survive.
        val controlOnlyEdges = controlEdges.filterTo(linkedSetOf()) { edge -> edge in edges }
        return copy(
            edges = controlOnlyEdges,
            controlEdges = controlOnlyEdges
        )
    }

    private fun compareNodeIds(left: String, right: String): Int {
        val leftNumber = left.toLongOrNull()
        val rightNumber = right.toLongOrNull()
        return when {
            leftNumber != null && rightNumber != null -> {
                val compare = leftNumber.compareTo(rightNumber)
                if (compare != 0) compare else left.compareTo(right)
            }

            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> left.compareTo(right)
        }
    }

    private fun deleteIfExists(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    private fun dotQuote(raw: String): String {
        // Backslashes must be escaped before quotes, or the backslashes added for quotes would be
        // doubled.
        return raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
    }

    private fun dotQuoteLabel(raw: String): String {
        // The line-break token is swapped after quoting, so the inserted "\n" is not escaped
        // again.
        return dotQuote(raw).replace(labelLineBreakToken, "\\n")
    }

    private fun StringBuilder.emitDotEdge(
        sourceId: String,
        targetId: String,
        isControl: Boolean = false,
        interference: Boolean = false,
        defaultColor: String? = null,
        stepCount: Int = 1
    ) {
        val stepLabel = if (stepCount > 1) " ($stepCount statements)" else ""
        // Interference wins over the control style but stays dashed for control edges. A step
        // count above 1 labels a collapsed chain.
        when {
            interference -> {
                val style = if (isControl) ",style=\"dashed\"" else ""
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$COLOR_INTERFERENCE\",fontcolor=\"$COLOR_INTERFERENCE\",penwidth=2.2,label=\"Cascading fault$stepLabel\"$style];").append('\n')
            }

            isControl ->
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$COLOR_EDGE_CONTROL\",style=\"dashed\"${if (stepCount > 1) ",label=\"$stepCount statements\"" else ""}];").append('\n')

            defaultColor != null ->
                append("  \"$sourceId\" -> \"$targetId\" [color=\"$defaultColor\"${if (stepCount > 1) ",label=\"$stepCount statements\"" else ""}];").append('\n')

            else ->
                append("  \"$sourceId\" -> \"$targetId\"${if (stepCount > 1) " [label=\"$stepCount statements\"]" else ""};").append('\n')
        }
    }

}
