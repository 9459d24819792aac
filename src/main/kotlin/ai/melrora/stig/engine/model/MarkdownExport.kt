package ai.melrora.stig.engine.model

import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.label
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.Serializable

/**
 * One Markdown export: a page for each bound element of the selected [modules], written to [output]; with
 * [updateNavigation] the pages become the `Model` section of the navigation in the MkDocs [configFile].
 */
data class MarkdownExport(
    val modules: Set<String>,
    val output: File,
    val configFile: File?,
    val updateNavigation: Boolean,
) : Serializable {
    /** Where a model entity is documented: the [markdown] file and the anchor of its section. */
    data class Link(val entity: String, val markdown: String, val anchor: String)

    /** Writes the pages of [document]'s elements, updates the navigation if asked, and returns the entities' links. */
    fun write(document: HighwayDocument, projectRoot: File): List<Link> {
        output.mkdirs()
        output.listFiles { file -> file.extension == "md" }?.forEach(File::delete)
        val links = mutableListOf<Link>()
        val pages = document.elements.map { element ->
            val page = File(output, "${element.id}.md")
            fun link(entity: String) = links.add(Link(entity, page.relativeToOrSelf(projectRoot).invariantSeparatorsPath, anchor(entity)))
            link(element.id)
            page.writeText(buildString {
                appendLine("<a id=\"${anchor(element.id)}\"></a>")
                appendLine()
                appendLine("# ${element.name ?: element.id}")
                appendLine()
                element.description?.let { appendLine(it); appendLine() }
                appendLine("- Type: ${element.type.name.lowercase()}")
                element.asil?.let { appendLine("- ASIL: ${it.label}") }
                element.module?.let { appendLine("- Module: `$it`") }
                for (viewpoint in Viewpoint.ordered) {
                    val entities = element.entities(viewpoint)
                    if (entities.isEmpty()) continue
                    appendLine()
                    appendLine("## ${viewpoint.displayName}")
                    for (entity in entities) {
                        val id = "${element.id}.${entity.id}"
                        link(id)
                        appendLine()
                        appendLine("<a id=\"${anchor(id)}\"></a>")
                        appendLine()
                        appendLine("### ${entity.name ?: entity.id}")
                        appendLine()
                        listOfNotNull(entity.kind?.let { "Kind: ${it.name.lowercase()}" }, entity.dataType?.let { "Type: `$it`" },
                            entity.asil?.let { "ASIL: ${it.label}" }).forEach { appendLine("- $it") }
                        entity.description?.let { appendLine(); appendLine(it) }
                    }
                }
            })
            (element.name ?: element.id) to page
        }
        val config = configFile
        if (updateNavigation && config != null) updateNavigation(config, pages)
        return links
    }

    /** Replaces the `Model` section of the config's `nav` with the [pages], by their path in the docs folder. */
    private fun updateNavigation(config: File, pages: List<Pair<String, File>>) {
        val yaml = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })
        @Suppress("UNCHECKED_CAST")
        val settings = (yaml.load<Any?>(config.readText()) as? MutableMap<String, Any?>) ?: linkedMapOf()
        val docs = mkDocsDirectory(config)
        val nav = (settings["nav"] as? List<*>).orEmpty().filterNot { it is Map<*, *> && it.containsKey("Model") }
        settings["nav"] = nav + mapOf("Model" to pages.map { (title, page) -> mapOf(title to page.relativeTo(docs).invariantSeparatorsPath) })
        config.writeText(yaml.dump(settings))
    }

    private fun anchor(id: String) = id.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}

/** The docs folder of the MkDocs configuration [configFile]: its `docs_dir`, by default `docs` beside it. */
fun mkDocsDirectory(configFile: File): File {
    val settings = configFile.takeIf(File::isFile)?.let { Yaml().load<Any?>(it.readText()) as? Map<*, *> }
    val docsDir = File(settings?.get("docs_dir")?.toString() ?: "docs")
    return if (docsDir.isAbsolute) docsDir else File(configFile.absoluteFile.parentFile, docsDir.path)
}
