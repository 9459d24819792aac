/*
 * Adds a package-list resource to each module page during Dokka rendering. When the Stig plugin
 * configuration is disabled, it hands the work to Dokka's stock PackageListCreator. When enabled,
 * it gathers every content page under the module and finds rendered content that carries a symbol
 * anchor hint and a DRI in the runtime model package. It maps each such DRI that has no page of
 * its own to its page location plus an anchor. These mappings are appended to the standard package
 * list as extra $dokka.location lines.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigModelLinks
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.jetbrains.dokka.DokkaConfiguration.SerializationFormat
import org.jetbrains.dokka.base.DokkaBase
import org.jetbrains.dokka.base.renderers.PackageListCreator
import org.jetbrains.dokka.base.renderers.PackageListService
import org.jetbrains.dokka.base.resolvers.anchors.SymbolAnchorHint
import org.jetbrains.dokka.base.resolvers.shared.RecognizedLinkFormat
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

internal class StigModelPackageListCreator(private val context: DokkaContext) : PageTransformer {
    override fun invoke(input: RootPageNode): RootPageNode {
        // The configuration is matched by the plugin's fully qualified class name. If no entry
        // matches, the defaults of StigDokkaConfiguration apply.
        val configuration =
            context.configuration.pluginsConfiguration
                .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
                ?.let { pluginConfiguration ->
                    when (pluginConfiguration.serializationFormat) {
                        SerializationFormat.JSON ->
                            parseJson<StigDokkaConfiguration>(pluginConfiguration.values)

                        SerializationFormat.XML ->
                            XmlMapper(
                                JacksonXmlModule().apply {
                                    // With the wrapper default on, Jackson expects XML collections
                                    // inside a wrapping element.
                                    setDefaultUseWrapper(true)
                                },
                            ).readValue<StigDokkaConfiguration>(pluginConfiguration.values)
                    }
                } ?: StigDokkaConfiguration()

        val linkFormat = RecognizedLinkFormat.DokkaHtml
        if (!configuration.enabled) {
            // Disabled means the output is the same as Dokka's own package list, with no model
            // locations.
            return PackageListCreator(context, linkFormat).invoke(input)
        }

        // The location provider is built once for the whole root, so every page path below
        // resolves against the same tree.
        val locationProvider =
            context.plugin<DokkaBase>().querySingle { locationProviderFactory }.getLocationProvider(input)

        return input.transformPageNodeTree { node ->
            if (node !is ModulePageNode) {
                // Only module pages get a package-list. Every other node passes through unchanged.
                return@transformPageNodeTree node
            }

            val contentPages =
                node
                    .withDescendants()
                    .filterIsInstance<ContentPage>()
                    .toList()
            // DRIs that own a page are already in the standard package list, so they are left out
            // of the anchor mappings below.
            val generatedDris = contentPages.flatMap { it.dri }.toSet()
            // A sorted map orders the extra lines by DRI string. If the same DRI is found again,
            // the later anchor replaces the earlier one.
            val locations = sortedMapOf<String, String>()

            // Map every model DRI that has no page of its own to the anchor where it is rendered.
            contentPages.forEach { page ->
                page.content
                    .withDescendants()
                    .filter { content ->
                        content.extra[SymbolAnchorHint] != null && content.dci.dri.any { it.packageName == "ai.melrora.stig.runtime.model" }
                    }.forEach { content ->
                        val entityId = requireNotNull(content.extra[SymbolAnchorHint]).anchorName
                        // The page path is resolved relative to the module node, and
                        // requireNotNull throws if it cannot be resolved. A page resolving to
                        // "model/index.html" with entity id "Foo" gives "model/index.html#"
                        // followed by StigModelLinks.anchor("Foo").
                        val location = "${requireNotNull(locationProvider.resolve(page, node))}#${StigModelLinks.anchor(entityId)}"

                        content.dci.dri
                            .filterNot { it in generatedDris }
                            .forEach { locations[it.toString()] = location }
                    }
            }

            val packageList =
                PackageListService(context, input).createPackageList(node, linkFormat) +
                    locations.entries.joinToString(separator = "") { (key, value) ->
                        "\$dokka.location:$key\u001f$value\n"
                    }

            // The package list becomes a child resource page named package-list, and the Write
            // strategy emits the string as its content.
            node.modified(
                children =
                    node.children +
                        RendererSpecificResourcePage(
                            name = "package-list",
                            children = emptyList(),
                            strategy = RenderingStrategy.Write(packageList),
                        ),
            )
        }
    }
}
