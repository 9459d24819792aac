/*
 * Takes a parsed page body and splits its nested model nodes into lazily loadable pieces beside
 * the page. It first gives unnamed summary headings ids, then records for each model id and each
 * element id the chain of enclosing model node ids. Next it moves deeper node bodies into separate
 * files, and finally writes a JSON index and points the page at it. The index paths are gathered
 * before any body is emptied, so ids inside moved bodies still appear in the index.
 */
package ai.melrora.stig.gradle.dokka

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.jsoup.nodes.Element

internal object StigModelHtmlAssets {
    private val mapper = jacksonObjectMapper()

    fun emit(body: Element, pagePath: String, outputRoot: File) {
        val nodes = body.select("[data-stig-model-node]")
        // A page with no model nodes gets no files, no directory and no changes.
        if (nodes.isEmpty()) return

        // "api/foo.html" gives directory "api" and stem "foo", while "foo.html" gives directory ""
        // so files land in outputRoot itself.
        val directory = pagePath.substringBeforeLast('/', "")
        val pageStem = pagePath.substringAfterLast('/').substringBeforeLast('.')
        val output = outputRoot.resolve(directory).also(File::mkdirs)
        val entities = linkedMapOf<String, List<String>>()
        val anchors = linkedMapOf<String, List<String>>()

        // Summary headings that lack an id get "<node id>-heading", so the anchor scan below
        // includes them.
        nodes.forEach { node ->
            node.selectFirst("[data-stig-model-summary] :is(h2, h3, h4, h5, h6)")
                ?.takeIf { it.id().isBlank() }
                ?.attr("id", "${node.id()}-heading")
        }
        nodes.forEach { node ->
            entities[node.attr("data-stig-model-id")] = emitPath(node)
        }
        // Every id inside or on a model node maps to the path of its nearest model node, ids
        // outside any model node are ignored, and a repeated id keeps the last path.
        body.select("[id]").forEach { element ->
            val owner = if (element.hasAttr("data-stig-model-node")) {
                element
            } else {
                element.parents().firstOrNull { it.hasAttr("data-stig-model-node") }
            }
            if (owner != null) {
                anchors[element.id()] = emitPath(owner)
            }
        }

        // Working innermost first means an outer body's written HTML already holds the emptied
        // inner placeholders; a missing or non-numeric depth makes toInt throw.
        nodes
            .reversed()
            .filter { it.attr("data-stig-model-depth").toInt() >= 2 }
            .forEach { node ->
                val nodeBody = node.children().firstOrNull { it.hasAttr("data-stig-model-body") } ?: return@forEach
                val filename = "$pageStem-model-${sha256(node.id())}.html"
                output.resolve(filename).writeText(nodeBody.html(), Charsets.UTF_8)
                // The emptied body keeps the file name so the page can load its content later.
                nodeBody.empty().attr("data-stig-model-body-src", filename)
            }

        output.resolve("$pageStem-model-index.json").writeText(
            mapper.writeValueAsString(
                mapOf(
                    "schemaVersion" to 1,
                    "entities" to entities,
                    "anchors" to anchors,
                ),
            ),
            Charsets.UTF_8,
        )
        (body.selectFirst("#content") ?: body).attr("data-stig-model-index-src", "$pageStem-model-index.json")
    }

    // Ids of the enclosing model nodes, outermost first, ending with the node itself.
    private fun emitPath(node: Element): List<String> =
        (node.parents().filter { it.hasAttr("data-stig-model-node") }.reversed() + node).map(Element::id)
}
