/*
 * Adds authored project documentation to the root page of a multimodule Dokka build. Pages that
 * are not the multimodule root, and builds with no include files, pass through unchanged.
 * Otherwise each include file is read with StigModuleDocumentationReader, and every topic in it is
 * converted with StigDocumentationContentConverter. The converted content goes into the first
 * content group, after a project heading. The other root groups keep their order.
 */
package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.model.properties.PropertyContainer
import org.jetbrains.dokka.pages.ContentGroup
import org.jetbrains.dokka.pages.ContentHeader
import org.jetbrains.dokka.pages.ContentKind
import org.jetbrains.dokka.pages.ContentText
import org.jetbrains.dokka.pages.MultimoduleRootPageNode
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.transformers.pages.PageTransformer

internal class StigAggregateDocumentation(
    private val context: DokkaContext
) : PageTransformer {
    /**
     * The branch returns the input page itself, not a copy, when there is nothing to add.
     */
    override fun invoke(input: RootPageNode): RootPageNode =
        if (
            input !is MultimoduleRootPageNode ||
            context.configuration.includes.isEmpty()
        ) {
            input
        } else {
            // These casts assume the root content is a group whose first child is also a group.
            // first() throws on an empty child list, and check throws IllegalStateException when
            // that group is not the cover.
            val content = input.content as ContentGroup
            val cover = content.children.first() as ContentGroup
            check(cover.dci.kind == ContentKind.Cover) {
                "Dokka aggregate includes must be the first cover group."
            }
            val reader = StigModuleDocumentationReader(context)
            val builder = StigDocumentationContentConverter(context)
            // The level-1 heading reuses the cover's dci and source sets, so it renders as part of
            // the cover.
            val projectTitle = ContentHeader(
                children = listOf(
                    ContentText(
                        text = "Project ${context.configuration.moduleName}",
                        dci = cover.dci,
                        sourceSets = cover.sourceSets
                    )
                ),
                level = 1,
                dci = cover.dci,
                sourceSets = cover.sourceSets,
                style = emptySet()
            )
            // Include files are kept in configured order, and so are the topics in each file. Each
            // topic root becomes Main-kind content with empty source sets.
            val documentation = context.configuration.includes.flatMap { file ->
                reader.readFile(file, null).children.flatMap { topic ->
                    builder.buildContent(
                        docTag = topic.root,
                        dci = cover.dci.copy(kind = ContentKind.Main),
                        sourceSets = emptySet(),
                        styles = emptySet(),
                        extras = PropertyContainer.empty()
                    )
                }
            }
            // The cover group gets the project title followed by the included documentation.
            MultimoduleRootPageNode(
                dri = input.dri,
                content = content.copy(
                    children = listOf(
                        cover.copy(children = listOf(projectTitle) + documentation)
                    ) + content.children.drop(1)
                ),
                embeddedResources = input.embeddedResources
            )
        }
}
