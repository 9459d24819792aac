package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.base.DokkaBase
import org.jetbrains.dokka.base.renderers.html.NavigationPage
import org.jetbrains.dokka.model.withDescendants
import org.jetbrains.dokka.pages.ContentPage
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.pages.PageNode
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.plugability.plugin
import org.jetbrains.dokka.plugability.querySingle
import org.jetbrains.dokka.transformers.pages.PageTransformer

/**
 * Replaces Dokka's navigation page with [StigNavigationPage]: the module's tree grouped by viewpoint, with the
 * element metadata ([StigNavigationMetadata]) that the model page transformer put on the module page.
 */
internal class StigNavigationPageTransformer(private val context: DokkaContext) : PageTransformer {
    override fun invoke(input: RootPageNode): RootPageNode {
        val module = input.withDescendants().filterIsInstance<ModulePageNode>().firstOrNull()
        val metadata = module?.content?.extra?.get(StigNavigationMetadata)
        // The module item links to the module page, wherever the location provider puts it.
        val rootLink = module?.let {
            context.plugin<DokkaBase>().querySingle { locationProviderFactory }.getLocationProvider(input).resolve(it as ContentPage)
        } ?: "index.html"
        return input.modified(
            children = input.children.map { page: PageNode ->
                if (page is NavigationPage) StigNavigationPage(page, metadata, context, rootLink) else page
            },
        )
    }
}
