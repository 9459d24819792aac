/*
 * Converts Dokka documentation tags into page content while remembering which authored
 * documentation file each tag came from, so images inside that file can be embedded as resolved
 * assets. Plugin settings are read once, when the converter is built, from this plugin's
 * configuration entry in JSON or XML. Those settings supply the registry that resolves image
 * paths. A custom origin tag is unwrapped, and its source path is passed through extras to every
 * nested tag. Images that resolve become embedded resources, and all other tags go to the default
 * converter.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.AuthoredDocumentation
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.jetbrains.dokka.DokkaConfiguration.DokkaSourceSet
import org.jetbrains.dokka.DokkaConfiguration.SerializationFormat
import org.jetbrains.dokka.base.transformers.pages.comments.DocTagToContentConverter
import org.jetbrains.dokka.model.toDisplaySourceSets
import org.jetbrains.dokka.model.doc.CustomDocTag
import org.jetbrains.dokka.model.doc.DocTag
import org.jetbrains.dokka.model.doc.Img
import org.jetbrains.dokka.model.properties.PropertyContainer
import org.jetbrains.dokka.pages.ContentEmbeddedResource
import org.jetbrains.dokka.pages.ContentNode
import org.jetbrains.dokka.pages.DCI
import org.jetbrains.dokka.pages.Style
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.utilities.parseJson

/** Carries the source file of authored documentation onto content nodes and embeds images resolved against it. */
class StigDocumentationContentConverter(context: DokkaContext) : DocTagToContentConverter() {

  /**
   * When no configuration entry matches the plugin's qualified name, default settings are used.
   */
  private val settings: StigDokkaConfiguration = (context.configuration.pluginsConfiguration
    .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
    ?.let {
      when (it.serializationFormat) {
        SerializationFormat.JSON -> parseJson<StigDokkaConfiguration>(it.values)
        // Wrapper use is switched on, so list values are expected inside an enclosing element.
        SerializationFormat.XML -> XmlMapper(JacksonXmlModule().apply { setDefaultUseWrapper(true) })
          .readValue<StigDokkaConfiguration>(it.values)
      }
    } ?: StigDokkaConfiguration())
  private val registry: AuthoredDocumentation = settings.authoredDocumentation()

  override fun buildContent(
    docTag: DocTag,
    dci: DCI,
    sourceSets: Set<DokkaSourceSet>,
    styles: Set<Style>,
    extras: PropertyContainer<ContentNode>,
  ): List<ContentNode> = when {
    // The origin tag adds no node of its own; its children's nodes are flattened into one list. A
    // missing "source" parameter throws.
    docTag is CustomDocTag && docTag.name == "stig-source-origin" ->
      docTag.children.flatMap { buildContent(it, dci, sourceSets, styles, extras + DocumentationOrigin(docTag.params.getValue("source"))) }
    // Falls back to default image handling when no origin file is in extras or the registry cannot
    // resolve the href.
    docTag is Img -> (extras[DocumentationOrigin]?.file?.let(::File)?.let { registry.resolve(it, docTag.params.getValue("href"), true) })?.let {
        listOf(ContentEmbeddedResource(address = "stig-asset:${registry.assetPath(it.file)}", altText = docTag.params["alt"], dci = dci, sourceSets = sourceSets.toDisplaySourceSets(), style = styles, extra = extras))
      } ?: super.buildContent(docTag, dci, sourceSets, styles, extras)
    else -> super.buildContent(docTag, dci, sourceSets, styles, extras)
  }
}
