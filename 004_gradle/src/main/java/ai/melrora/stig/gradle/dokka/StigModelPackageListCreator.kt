/*
 * Replaces Dokka's package-list for each module page when the plugin's configuration enables it,
 * and otherwise hands the whole tree to Dokka's standard PackageListCreator. The configuration is
 * read from the matching plugin entry as JSON or XML, falling back to a default instance when no
 * entry exists. Anchored content nodes whose DRIs lie in the runtime model package are collected
 * per module. Those DRIs that do not own a page are written as extra location entries after the
 * normal package list.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigModelLinks
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import org.jetbrains.dokka.DokkaConfiguration
import org.jetbrains.dokka.base.DokkaBase
import org.jetbrains.dokka.base.renderers.PackageListCreator
import org.jetbrains.dokka.base.renderers.PackageListService
import org.jetbrains.dokka.base.resolvers.anchors.SymbolAnchorHint
import org.jetbrains.dokka.base.resolvers.shared.RecognizedLinkFormat.DokkaHtml
import org.jetbrains.dokka.model.withDescendants
import org.jetbrains.dokka.pages.ContentPage
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.pages.RendererSpecificResourcePage
import org.jetbrains.dokka.pages.RenderingStrategy
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.plugability.plugin
import org.jetbrains.dokka.plugability.querySingle
import org.jetbrains.dokka.transformers.pages.PageTransformer
import org.jetbrains.dokka.utilities.parseJson

internal class StigModelPackageListCreator(
    private val context: DokkaContext,
) : PageTransformer {
    @Suppress("DEPRECATION")
    override fun invoke(input: RootPageNode): RootPageNode {
        val configuration = context.configuration
            .pluginsConfiguration
            .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
        // With no entry for this plugin, the default StigDokkaConfiguration decides whether the
        // custom list is built.
        val deserializedConfiguration = configuration?.let {
            when (it.serializationFormat) {
                DokkaConfiguration.SerializationFormat.JSON -> parseJson<StigDokkaConfiguration>(it.values)
                DokkaConfiguration.SerializationFormat.XML -> {
                    val module = JacksonXmlModule()
                    // Collections in the XML form are read as wrapped in an enclosing element.
                    module.setDefaultUseWrapper(true)
                    XmlMapper(module)
                        .readValue(it.values, StigDokkaConfiguration::class.java)
                }
            }
        } ?: StigDokkaConfiguration()
        // When disabled, the output matches plain Dokka HTML package lists.
        if (!deserializedConfiguration.enabled) return PackageListCreator(context, DokkaHtml).invoke(input)
        // One location provider for the whole input tree resolves every content page's path
        // relative to its module page.
        val resolver = context.plugin<DokkaBase>().querySingle { locationProviderFactory }.getLocationProvider(input)
        return input.transformPageNodeTree { page ->
            if (page !is ModulePageNode) return@transformPageNodeTree page

            // Only module pages receive a package-list resource, and all other pages are returned
            // unchanged.
            val pages = page.withDescendants().filterIsInstance<ContentPage>().toList()
            // DRIs that own a page already get regular entries from PackageListService, so they
            // are excluded from the extra entries.
            val localDris = pages.flatMap(ContentPage::dri).toSet()
            // Sorting by DRI string keeps the appended entries in a stable order, and a DRI
            // anchored twice keeps the last location written.
            val modelAnchors = sortedMapOf<String, String>()
            pages.forEach { contentPage ->
                contentPage.content.withDescendants()
                    .filter { node ->
                        val anchorName = node.extra[SymbolAnchorHint]?.anchorName
                        // The non-null check here guarantees that the requireNotNull on the next
                        // anchor lookup cannot fail.
                        anchorName != null && node.dci.dri.any { it.packageName == "ai.melrora.stig.runtime.model" }
                    }.forEach { node ->
                        val anchorName = requireNotNull(node.extra[SymbolAnchorHint]).anchorName
                        // For example, page path "x/y.html" and anchor name "a" give "x/y.html#"
                        // followed by StigModelLinks.anchor("a"); a null resolution throws.
                        val location = "${requireNotNull(resolver.resolve(contentPage, page))}#${StigModelLinks.anchor(anchorName)}"
                        node.dci.dri.filterNot(localDris::contains).forEach { dri ->
                            modelAnchors[dri.toString()] = location
                        }
                    }
            }
            // Model DRIs documented on other pages are appended as extra location entries.
            val content = PackageListService(context, input).createPackageList(page, DokkaHtml) +
                modelAnchors.entries.joinToString(separator = "") { (dri, location) ->
                    "\$dokka.location:$dri\u001F$location\n"
                }
            // The package-list is added as a child resource whose rendering writes the combined
            // text.
            page.modified(
                children = page.children + RendererSpecificResourcePage(
                    name = "package-list",
                    children = emptyList(),
                    strategy = RenderingStrategy.Write(content),
                ),
            )
        }
    }
}
