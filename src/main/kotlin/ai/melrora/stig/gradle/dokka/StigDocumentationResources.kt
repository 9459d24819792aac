/*
 * Adds extra pages to the root page. One page is built for each referenced documentation page
 * named by authored documents that belong to modules other than the one under review. Each
 * non-Markdown documentation file becomes a resource page. SVG files have their embedded images
 * pulled out and written straight to the output directory, and the rewritten SVG is rendered in
 * place of the original. Other files are copied unchanged.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.AuthoredDocumentation
import ai.melrora.stig.gradle.support.AuthoredSvgAssets
import java.io.File
import org.jetbrains.dokka.links.DRI
import org.jetbrains.dokka.model.toDisplaySourceSets
import org.jetbrains.dokka.model.properties.PropertyContainer
import org.jetbrains.dokka.pages.ContentGroup
import org.jetbrains.dokka.pages.ContentHeader
import org.jetbrains.dokka.pages.ContentKind
import org.jetbrains.dokka.pages.ContentText
import org.jetbrains.dokka.pages.DCI
import org.jetbrains.dokka.pages.MemberPageNode
import org.jetbrains.dokka.pages.RendererSpecificResourcePage
import org.jetbrains.dokka.pages.RenderingStrategy
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.plugability.configuration
import org.jetbrains.dokka.transformers.pages.PageTransformer

/**
 * Copies SVG and other authored documentation resources into the rendered output.
 */
internal class StigDocumentationResources(
    private val context: DokkaContext,
) : PageTransformer {
    /**
     * Uses a default configuration when the plugin has none set.
     */
    private val settings: StigDokkaConfiguration =
        configuration<StigDokkaPlugin, StigDokkaConfiguration>(context)
            ?: StigDokkaConfiguration()
    private val registry: AuthoredDocumentation = settings.authoredDocumentation()

    override fun invoke(input: RootPageNode): RootPageNode {
        // With delayed template substitution the root is returned unchanged, so no referenced or
        // resource pages are added.
        if (context.configuration.delayTemplateSubstitution) {
            return input
        }
        // Markdown files are filtered out, so only other files become resource pages.
        val resources = settings.documentationFiles
            .map(::File)
            .filterNot { it.extension.equals("md", true) }

        // No referenced pages are built when reviewModuleId is ":".
        val referencedPages =
            if (context.configuration.delayTemplateSubstitution || settings.reviewModuleId == ":") {
                emptyList()
            } else {
                val reader = StigModuleDocumentationReader(context)
                val converter = StigDocumentationContentConverter(context)
                // Prefers the source set named "main", otherwise takes the first one; with no
                // source sets the set stays empty.
                val sourceSet = context.configuration.sourceSets.firstOrNull { it.sourceSetID.sourceSetName == "main" }
                    ?: context.configuration.sourceSets.firstOrNull()
                val sourceSets = setOfNotNull(sourceSet)
                // Each remaining document is paired with every page it names, then grouped by
                // page, so two files naming the same page yield one page holding both files'
                // content in document order.
                registry.documents
                    .filter { registry.owner(it) != settings.reviewModuleId }
                    .flatMap { file -> registry.pages(file).map { page -> page to file } }
                    .groupBy({ it.first }, { it.second })
                    .map { (page, files) ->
                        val dri = DRI("__stig_referenced_page__", extra = page.identity())
                        val dci = DCI(setOf(dri), ContentKind.Main)
                        val title = ContentHeader(
                            listOf(ContentText(page.name, dci, sourceSets.toDisplaySourceSets())),
                            1,
                            dci,
                            sourceSets.toDisplaySourceSets(),
                            emptySet(),
                        )
                        // trim drops the outer colons and replace turns the inner ones into
                        // dashes, so module ":core:api" gives a name starting
                        // "referenced-core-api-".
                        MemberPageNode(
                            name = "referenced-${page.module.trim(':').replace(':', '-')}-${page.kind}-${page.name}",
                            content = ContentGroup(
                                children = listOf(title) + files.flatMap { file ->
                                    reader.readFile(file, null).children.flatMap {
                                        // Each top-level child of a read file is converted under
                                        // the shared DCI and source sets.
                                        converter.buildContent(
                                            it.root, dci, sourceSets, emptySet(), PropertyContainer.empty(),
                                        )
                                    }
                                },
                                dci = dci,
                                sourceSets = sourceSets.toDisplaySourceSets(),
                                style = emptySet(),
                            ),
                            dri = setOf(dri),
                        )
                    }
            }

        // Keyed by output-relative path, so the first page registered for a path wins and later
        // ones are dropped.
        val publishedPages = LinkedHashMap<String, RendererSpecificResourcePage>()
        resources.forEach { resource ->
            val relativePath = registry.assetPath(resource)
            val strategy =
                if (resource.extension.equals("svg", true)) {
                    val svg = AuthoredSvgAssets.extract(resource.readText(), relativePath)
                    svg.images.forEach { (path, bytes) ->
                        if (path !in publishedPages) {
                            // The image is written to disk here rather than by the renderer, which
                            // is why its page uses DoNothing.
                            context.configuration.outputDir.resolve(path).apply {
                                parentFile.mkdirs()
                                writeBytes(bytes)
                            }
                            publishedPages[path] =
                                RendererSpecificResourcePage(
                                    path,
                                    emptyList(),
                                    RenderingStrategy.DoNothing
                                )
                        }
                    }
                    // The SVG text from extract is written in place of the file's original
                    // content.
                    RenderingStrategy.Write(svg.svg)
                } else {
                    RenderingStrategy.Copy(resource.path)
                }
            // Skipped if an extracted image or an earlier resource already claimed this path.
            publishedPages.putIfAbsent(
                relativePath,
                RendererSpecificResourcePage(relativePath, emptyList(), strategy),
            )
        }

        // New pages go after the existing children: referenced pages first, then resources in
        // insertion order.
        return input.modified(children = input.children + referencedPages + publishedPages.values)
    }
}
