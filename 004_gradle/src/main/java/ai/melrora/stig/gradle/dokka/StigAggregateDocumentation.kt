/*
 * Adds the configured include files to the top of a multimodule Dokka root page. The first cover
 * group of the root content gets new children: a level-1 "Project <moduleName>" header, followed
 * by content built from each include. The other root groups are kept in order. The documentation
 * reader and the content converter are created on each call.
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

public class StigAggregateDocumentation(
    private val context: DokkaContext,
) : PageTransformer {

    override fun invoke(input: RootPageNode): RootPageNode {
        // Single-module roots and runs with no includes are returned unchanged, so the casts below
        // only ever see aggregate roots.
        if (input !is MultimoduleRootPageNode || context.configuration.includes.isEmpty()) {
            return input
        }

        // The root content must be a group whose first child is the cover group; an empty child
        // list throws from first(), and a wrong kind fails the check.
        val rootContent = input.content as ContentGroup
        val projectsContent = rootContent.children.first() as ContentGroup
        check(projectsContent.dci.kind == ContentKind.Cover) {
            "Dokka aggregate includes must be the first cover group."
        }

        val reader = StigModuleDocumentationReader(context)
        val converter = StigDocumentationContentConverter(context)
        val title = ContentHeader(
            listOf(
                ContentText(
                    text = "Project ${context.configuration.moduleName}",
                    dci = projectsContent.dci,
                    sourceSets = projectsContent.sourceSets,
                )
            ),
            level = 1,
            dci = projectsContent.dci,
            sourceSets = projectsContent.sourceSets,
            style = emptySet(),
        )

        // Files are read in include order and every document in each is converted; the cover
        // group's dci is reused while source sets and styles are left empty.
        val includeContent = context.configuration.includes.flatMap { include ->
            reader.readFile(include, null).children.flatMap { document ->
                converter.buildContent(
                    node = document.root,
                    dci = projectsContent.dci,
                    sourceSets = emptySet(),
                    styles = emptySet(),
                    extra = PropertyContainer.empty(),
                )
            }
        }

        // The cover group's previous children are replaced, not kept after the includes.
        val projectsWithIncludes = projectsContent.copy(
            children = listOf(title) + includeContent,
        )
        // Only the first root child is swapped; the dri and embedded resources come from the
        // input.
        return MultimoduleRootPageNode(
            input.dri,
            rootContent.copy(children = listOf(projectsWithIncludes) + rootContent.children.drop(1)),
            input.embeddedResources,
        )
    }
}
