/*
 * Supplies Dokka with module and package documentation from include files, swapping in configured
 * authored introductions and tagging authored content so its links can be resolved against a
 * registry. Settings come from the plugin configuration entry named after StigDokkaPlugin, read as
 * JSON or XML, or defaults when absent. fragments() maps an include back to its origin and edits
 * its fragments; parse() turns one fragment into a DocumentationNode; merge() folds several nodes
 * together. The read overloads filter fragments by classifier and name, and each of them drops
 * source sets or returns null when nothing matches.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalDokkaApi::class)

package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.AuthoredDocumentation
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import java.io.File
import org.jetbrains.dokka.DokkaConfiguration
import org.jetbrains.dokka.InternalDokkaApi
import org.jetbrains.dokka.analysis.kotlin.internal.ModuleAndPackageDocumentationReader
import org.jetbrains.dokka.analysis.kotlin.symbols.kdoc.moduledocs.ModuleAndPackageDocumentationFragment
import org.jetbrains.dokka.analysis.kotlin.symbols.kdoc.moduledocs.ModuleAndPackageDocumentationParsingContext
import org.jetbrains.dokka.analysis.kotlin.symbols.kdoc.moduledocs.parseModuleAndPackageDocumentationFragments
import org.jetbrains.dokka.analysis.kotlin.symbols.plugin.KotlinAnalysis
import org.jetbrains.dokka.analysis.kotlin.symbols.plugin.SymbolsAnalysisPlugin
import org.jetbrains.dokka.analysis.markdown.jb.MarkdownParser
import org.jetbrains.dokka.links.DRI
import org.jetbrains.dokka.model.DModule
import org.jetbrains.dokka.model.DPackage
import org.jetbrains.dokka.model.doc.CustomDocTag
import org.jetbrains.dokka.model.doc.Description
import org.jetbrains.dokka.model.doc.DocTag
import org.jetbrains.dokka.model.doc.DocumentationLink
import org.jetbrains.dokka.model.doc.DocumentationNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.plugability.plugin
import org.jetbrains.dokka.plugability.querySingle
import org.jetbrains.dokka.utilities.parseJson

internal class StigModuleDocumentationReader(private val context: DokkaContext) :
  ModuleAndPackageDocumentationReader {
  /**
   * Only the first configuration entry whose fqPluginName matches is used; with no match, a
   * default StigDokkaConfiguration applies.
   */
  private val settings = context.configuration.pluginsConfiguration.firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }?.let {
    when (it.serializationFormat) {
      DokkaConfiguration.SerializationFormat.JSON -> parseJson<StigDokkaConfiguration>(it.values)
      DokkaConfiguration.SerializationFormat.XML -> {
        val module = JacksonXmlModule()
        // Jackson's wrapper default means XML lists are expected inside an outer wrapping element.
        module.setDefaultUseWrapper(true)
        XmlMapper(module).readValue(it.values, object : com.fasterxml.jackson.core.type.TypeReference<StigDokkaConfiguration>() {})
      }
    }
  } ?: StigDokkaConfiguration()
  /**
   * Built once from settings; parse and the module-description read consult its documents set.
   */
  private val registry = settings.authoredDocumentation()

  private fun fragments(include: File): List<ModuleAndPackageDocumentationFragment> {
    // includeOrigins is keyed by the include's canonical path; with no entry, the include is read
    // from its own path.
    val original = File(settings.includeOrigins[include.canonicalPath] ?: include.path)
    val intro = settings.moduleIntroSources[original.canonicalPath]?.let(::File)
    val fragments = parseModuleAndPackageDocumentationFragments(original)
    // With no intro source configured, the parsed fragments are returned unchanged.
    if (intro == null) return fragments
    // The intro source replaces the generated root introduction; fragments without it keep only their generated section.
    return parseModuleAndPackageDocumentationFragments(intro) + fragments.mapNotNull { fragment ->
      val start = "<!-- STIG: authored root introduction start -->"
      val end = "<!-- STIG: authored root introduction end -->"
      if (fragment.documentation.contains(start)) {
        // A start marker without an end marker fails with IllegalStateException rather than
        // silently keeping generated text.
        check(fragment.documentation.contains(end)) { "Missing generated introduction boundary in $original" }
        // Cuts from the first start marker to just past the first end marker, so "A<start>B<end>C"
        // becomes "AC".
        fragment.copy(
          documentation = fragment.documentation.substringBefore(start) + fragment.documentation.substringAfter(end),
        )
      } else {
        // A fragment with neither the start marker nor a generatedSection match is dropped
        // entirely.
        val marker = AuthoredDocumentation.generatedSection.find(fragment.documentation) ?: return@mapNotNull null
        // Keeps text from the start of the generated-section match through to the end.
        fragment.copy(documentation = fragment.documentation.substring(marker.range.first))
      }
    }
  }

  /**
   * Lazy, so the analysis plugin is queried only when a non-null source set reaches parse.
   */
  private val analysis: KotlinAnalysis by lazy {
    context.plugin<SymbolsAnalysisPlugin>().querySingle { kotlinAnalysis }
  }

  private fun parse(fragment: ModuleAndPackageDocumentationFragment, sourceSet: DokkaConfiguration.DokkaSourceSet?): DocumentationNode {
    // Canonicalized so lookups in registry.documents and the source parameter use one spelling of
    // the path.
    val source = File(fragment.source.sourceDescription).canonicalFile
    val parser = ModuleAndPackageDocumentationParsingContext(
      context.logger,
      sourceSet?.let { analysis },
      sourceSet,
    ).markdownParserFor(fragment, source.path)
    // Files outside the registry go through Dokka's parser unchanged.
    if (source !in registry.documents) return parser.parse(fragment.documentation)
    // Links the registry cannot resolve are parsed by the standard parser as "[link]" and take the
    // first DRI found. Resolved links get a placeholder DRI whose extra holds the source path and
    // link, separated by a newline.
    return object : MarkdownParser({ link ->
      if (registry.resolve(source, link) == null) parser.parse("[$link]").children.firstNotNullOfOrNull { it.root.findDri() } else DRI("__stig_authored_link__", extra = "${source.path}\n$link")
    }, source.path) {
      // Each parsed node is wrapped in a stig-source-origin tag carrying the source path.
      override fun parseStringToDocNode(extractedString: String): DocTag = CustomDocTag(listOf(super.parseStringToDocNode(extractedString)), mapOf("source" to source.path), "stig-source-origin")
    }.parse(fragment.documentation)
  }

  /**
   * Parses every fragment of the file, whatever its kind or name, with one source set, then merges
   * the results.
   */
  internal fun readFile(file: File, sourceSet: DokkaConfiguration.DokkaSourceSet?): DocumentationNode = fragments(file).map { parse(it, sourceSet) }.merge()

  private fun read(sourceSets: Set<DokkaConfiguration.DokkaSourceSet>, kind: String, name: String) =
    sourceSets.mapNotNull { sourceSet ->
      val documentation = sourceSet.includes.flatMap { fragments(it) }.filter {
        // Dokka names the root package fragment "[root]"; it is compared as "" to match the root
        // package name.
        it.classifier.name == kind && (if (it.name == "[root]") "" else it.name) == name
      }.takeIf { it.isNotEmpty() }?.map { parse(it, sourceSet) }?.merge() ?: return@mapNotNull null
      sourceSet to documentation
    }.toMap()

  override fun read(module: DModule) = read(module.sourceSets, "Module", module.name)

  override fun read(pkg: DPackage) = read(pkg.sourceSets, "Package", pkg.dri.packageName ?: "")

  /**
   * Only includes with an intro source or a registry entry contribute. They are deduplicated and
   * sorted by canonical path for a stable order, and parsed with a null source set, so no Kotlin
   * analysis is used.
   */
  override fun read(module: DokkaConfiguration.DokkaModuleDescription) = module.includes.mapNotNull { include ->
    val source = File(settings.includeOrigins[include.canonicalPath] ?: include.path).canonicalFile
    settings.moduleIntroSources[source.path]?.let(::File) ?: source.takeIf { it in registry.documents }
  }.distinctBy { it.canonicalPath }.sortedBy { it.canonicalPath }.flatMap { file ->
    parseModuleAndPackageDocumentationFragments(file)
  }.filter { it.classifier.name == "Module" && it.name == module.name }.takeIf { it.isNotEmpty() }?.map { parse(it, null) }?.merge()

  /**
   * Keeps non-Description tags in order and joins all Description roots into one. Example:
   * [Description(a), T(x)] and [Description(b)] become [T(x), Description(MARKDOWN_FILE[a, b])].
   */
  private fun List<DocumentationNode>.merge() = flatMap { it.children }.let { children ->
    children.filterNot { it is Description } + (children.filterIsInstance<Description>().takeIf { it.isNotEmpty() }?.map { it.root }?.let { listOf(Description(CustomDocTag(it, name = "MARKDOWN_FILE"))) }
      ?: emptyList())
  }.let { DocumentationNode(it) }

  /**
   * Searches depth-first and returns the first DocumentationLink that has a non-null dri.
   */
  private fun DocTag.findDri(): DRI? = if (this is DocumentationLink && dri != null) dri else children.firstNotNullOfOrNull { it.findDri() }
}
