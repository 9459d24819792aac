/*
 * Extends Dokka's HTML renderer so pages can link to authored documentation, show its images,
 * carry review targets and emit model-tree assets. Plugin settings are read once from the Dokka
 * configuration. A preprocessor then indexes published package, module and referenced pages by
 * identity, so authored links can find them later. For each page, buildHtml either turns the
 * content into a cleaned review fragment, recording its review targets in a shared inventory, or
 * renders plain content, and both paths feed Dokka's base template. After all pages render, render
 * writes the inventory as JSON when review is enabled.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.AuthoredDocumentation
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.img
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import org.jetbrains.dokka.DokkaConfiguration
import org.jetbrains.dokka.base.renderers.html.HtmlRenderer
import org.jetbrains.dokka.base.renderers.html.innerTemplating.DefaultTemplateModelFactory
import org.jetbrains.dokka.base.renderers.html.innerTemplating.DokkaTemplateTypes
import org.jetbrains.dokka.base.renderers.html.innerTemplating.HtmlTemplater
import org.jetbrains.dokka.base.renderers.html.templateCommand
import org.jetbrains.dokka.base.renderers.isImage
import org.jetbrains.dokka.base.templating.ResolveLinkCommand
import org.jetbrains.dokka.model.DisplaySourceSet
import org.jetbrains.dokka.pages.ClasslikePage
import org.jetbrains.dokka.pages.ContentDRILink
import org.jetbrains.dokka.pages.ContentEmbeddedResource
import org.jetbrains.dokka.pages.ContentPage
import org.jetbrains.dokka.pages.MemberPage
import org.jetbrains.dokka.pages.ModulePage
import org.jetbrains.dokka.pages.PackagePage
import org.jetbrains.dokka.pages.PageNode
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.transformers.pages.PageTransformer
import org.jetbrains.dokka.utilities.parseJson
import org.jsoup.Jsoup

internal class StigReviewHtmlRenderer(context: DokkaContext) : HtmlRenderer(context) {
    /**
     * Finds this plugin's entry by qualified name and decodes its values as JSON or XML; with no
     * entry, the StigDokkaConfiguration() defaults apply.
     */
    private val settings = context.configuration.pluginsConfiguration
        .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
        ?.let {
            when (it.serializationFormat) {
                DokkaConfiguration.SerializationFormat.JSON ->
                    parseJson<StigDokkaConfiguration>(it.values)
                DokkaConfiguration.SerializationFormat.XML ->
                    XmlMapper(JacksonXmlModule().apply { setDefaultUseWrapper(true) })
                        .readValue<StigDokkaConfiguration>(it.values)
            }
        } ?: StigDokkaConfiguration()
    private val factory = DefaultTemplateModelFactory(context)
    private val templater = HtmlTemplater(context).apply { setupSharedModel(factory.buildSharedModel()) }
    /**
     * Keyed by "page#anchor", so a second target with the same page and anchor replaces the first.
     */
    private val inventory = ConcurrentHashMap<String, Map<String, Any>>()
    private val mapper = ObjectMapper()
    private val authored = settings.authoredDocumentation()
    /**
     * Maps a page identity to its page. Only indexAuthoredPages writes it, during preprocessing,
     * before any link is built.
     */
    private val authoredPages = linkedMapOf<String, ContentPage>()
    private val issueOrigins by lazy {
        settings.issuesFiles.flatMap { path ->
            mapper.readTree(File(path)).map {
                URI(it.path("url").asText()).let { uri -> "${uri.scheme}://${uri.rawAuthority}" }
            }
        }.toSet()
    }

    /**
     * Runs after the base preprocessors and returns the tree unchanged; it only fills
     * authoredPages.
     */
    override val preprocessors: List<PageTransformer>
        get() = super.preprocessors + PageTransformer { root ->
            indexAuthoredPages(root)
            root
        }

    /**
     * Authored assets get a relative href. SVGs put it in data-stig-svg-src and get no src. Other
     * non-image resources render nothing.
     */
    override fun FlowContent.buildResource(node: ContentEmbeddedResource, pageContext: ContentPage) {
        if (node.address.startsWith("stig-asset:")) {
            val path = node.address.removePrefix("stig-asset:")
            val href = authoredHref(path, pageContext)
            img(alt = node.altText) {
                if (path.endsWith(".svg", true)) attributes["data-stig-svg-src"] = href else src = href
            }
        } else if (node.isImage()) img(alt = node.altText, src = node.address)
    }

    override fun FlowContent.buildDRILink(
        node: ContentDRILink,
        pageContext: ContentPage,
        sourceSetRestriction: Set<DisplaySourceSet>?,
    ) {
        // Ordinary DRIs fall back in turn: a resolved link, a delayed link-resolution command, or
        // a span marked with the unresolved address.
        if (node.address.packageName != "__stig_authored_link__") {
            val address = locationProvider.resolve(node.address, node.sourceSets, pageContext)
            if (address != null) buildLink(address) { buildText(node.children, pageContext, sourceSetRestriction) }
            else if (context.configuration.delayTemplateSubstitution) {
                templateCommand(ResolveLinkCommand(node.address)) { buildText(node.children, pageContext, sourceSetRestriction) }
            } else span {
                attributes["data-unresolved-link"] = node.address.toString()
                buildText(node.children, pageContext, sourceSetRestriction)
            }
            return
        }
        // Authored links carry "<source file>\n<href>" in the DRI extra.
        val (source, href) = requireNotNull(node.address.extra).split('\n', limit = 2)
        val target = requireNotNull(authored.resolve(File(source), href))
        // Prefers the indexed published page. Otherwise it builds the path from the module and
        // page: module ":core:api" with Package "a.b" gives "core/api/a.b/index.html", and a root
        // module ":" trims to empty and is dropped. This fallback is allowed only with delayed
        // substitution or a root review module.
        val targetPath = target.page?.let { page ->
            authoredPages[page.identity()]?.let { publicationPath(requireNotNull(locationProvider.resolve(it))) }
                ?: run {
                    check(context.configuration.delayTemplateSubstitution || settings.reviewModuleId == ":") {
                        "No published documentation page for $href in $source"
                    }
                    listOfNotNull(page.module.trim(':').replace(':', '/'), page.name.takeIf { page.kind == "Package" }, "index.html")
                        .filter(String::isNotEmpty).joinToString("/")
                }
        } ?: authored.assetPath(target.file)
        val address = authoredHref(targetPath, pageContext) + if (target.fragment.isEmpty()) "" else "#${target.fragment}"
        buildLink(address) { buildText(node.children, pageContext, sourceSetRestriction) }
    }

    // With delayed template substitution, pages are published under the review module's directory.
    private fun publicationPath(path: String): String = if (context.configuration.delayTemplateSubstitution)
        "${settings.reviewModuleId.trim(':').replace(':', '/')}/$path"
    else path

    /**
     * Makes the target relative to the directory of the current published page. From
     * "core/a/index.html", the target "core/b/x.png" becomes "../b/x.png", and the result is then
     * encoded. A page with no parent directory relativizes from the empty path.
     */
    private fun authoredHref(targetPath: String, page: ContentPage): String {
        val sourcePath = publicationPath(requireNotNull(locationProvider.resolve(page)))
        val source = Path.of(sourcePath).parent ?: Path.of("")
        return AuthoredDocumentation.encodePath(source.relativize(Path.of(targetPath)).toString())
    }

    /**
     * With review enabled, the body is left empty and the directive is passed as "content"; it is
     * added last in the map sum, so it replaces the factory's value. Otherwise Jsoup parses the
     * HTML only when a model-tree marker is present, with pretty printing off so whitespace is
     * kept.
     */
    override fun buildHtml(page: PageNode, resources: List<String>, content: FlowContent.() -> Unit): String {
        val directive = if (settings.review.enabled) buildReviewContent(page, content) else null
        val rendered = if (directive != null) "" else buildContentHtml(page, content)
            .let { html ->
                if ("data-stig-model-tree" !in html) html else Jsoup.parseBodyFragment(html).also { it.outputSettings().prettyPrint(false) }.let {
                    StigModelHtmlAssets.emit(it.body(), locationProvider.resolve(page).orEmpty(), context.configuration.outputDir)
                    it.body().html()
                }
            }
        return templater.renderFromTemplate(DokkaTemplateTypes.BASE) {
            factory.buildModel(
                page,
                resources.filterNot { it.endsWith("navigation-loader.js") || it.endsWith("stig-viewers.js") || it.endsWith("stig-viewers.css") || it.endsWith("stig-issues.js") || it.endsWith("stig-issues.css") }.sortedBy { if (it.endsWith("stig-page-init_blocking.js")) 0 else 1 },
                locationProvider,
                rendered,
            ) + mapOf("stigReviewCsp" to if (settings.review.enabled) StigReviewHtmlSafety.csp(settings.review.apiUrl, issueOrigins) else "") +
                (directive?.let { mapOf("content" to it) } ?: emptyMap())
        }
    }

    /**
     * Wraps the content in the main-content div, tagging package, classlike and member pages with
     * their type. Content pages also get "module::id" from their first DRI, and first() throws if
     * the DRI set is empty.
     */
    private fun buildContentHtml(page: PageNode, content: FlowContent.() -> Unit): String =
        createHTML().div("main-content") {
            id = "content"
            val pageType = when (page) {
                is PackagePage -> "package"
                is ClasslikePage -> "classlike"
                is MemberPage -> "member"
                else -> null
            }
            if (pageType != null) attributes["data-page-type"] = pageType
            (page as? ContentPage)?.let {
                attributes["pageIds"] = "${context.configuration.moduleName}::${it.dri.first().stigDokkaPageId(it.content.sourceSets)}"
            }
            content()
        }

    /**
     * With moduleImagesPrefix "assets/images" and pathToRoot "../../", rootPath is
     * "../../assets/images/". An empty prefix gives "../../images/".
     */
    private fun buildReviewContent(
        page: PageNode,
        content: FlowContent.() -> Unit,
    ): StigReviewContentDirective {
        val rootPath = locationProvider.pathToRoot(page) +
            settings.moduleImagesPrefix.removeSuffix("images") + "images/"
        val fragment = StigReviewHtmlSafety.clean(buildContentHtml(page, content), rootPath)
        val projectPage = locationProvider.resolve(page).orEmpty()
        // The hash is taken from the cleaned fragment, so it covers sanitized text. It is written
        // back onto the element and recorded in the inventory.
        fragment.select("[data-review-metadata]").forEach { target ->
            val metadata = mapper.readTree(target.attr("data-review-metadata"))
            // A blank data-review-anchor falls back to the element's id.
            val anchor = target.attr("data-review-anchor").ifBlank { target.id() }
            val hash = "sha256-v1:${
                StigReviewHtmlSafety.targetText(target).sha256()
            }"
            target.attr("data-review-content-hash", hash)
            val key = target.attr("data-review-key")
            inventory["$projectPage#$anchor"] = mapOf(
                "key" to key,
                "entityId" to metadata.path("entityId").asText(),
                "property" to metadata.path("property").asText(),
                "workProductId" to metadata.path("workProductId").asText(),
                "moduleId" to settings.reviewModuleId,
                "page" to projectPage,
                "fragment" to "#$anchor",
                "contentHash" to hash,
            )
        }
        StigModelHtmlAssets.emit(fragment, projectPage, context.configuration.outputDir)
        return StigReviewContentDirective(fragment)
    }
    /**
     * Clears first so a rerun keeps no stale pages. A referenced-page DRI supplies the identity
     * directly. If two pages share an identity, the later one visited wins.
     */
    private fun indexAuthoredPages(root: RootPageNode) {
        authoredPages.clear()
        fun ContentPage.identity(): String? {
            val reference = dri.firstOrNull { it.packageName == "__stig_referenced_page__" }
            return if (reference != null) reference.extra else when (this) {
                is PackagePage -> AuthoredDocumentation.Page(settings.reviewModuleId, "Package", name).identity()
                is ModulePage -> AuthoredDocumentation.Page(settings.reviewModuleId, "Module", name).identity()
                else -> null
            }
        }

        // Depth-first walk over the whole page tree, parents before children.
        fun visit(page: PageNode) {
            if (page is ContentPage) page.identity()?.let { authoredPages[it] = page }
            page.children.forEach(::visit)
        }
        visit(root)
    }

    /**
     * The inventory is cleared before pages render and is written only after all of them finish.
     * Sorting by "page#anchor" keeps the order of targets in the file stable.
     */
    override fun render(root: RootPageNode) {
        inventory.clear()
        super.render(root)
        if (settings.review.enabled) context.configuration.outputDir.resolve("stig-review-targets.json")
            .writeText(mapper.writeValueAsString(mapOf("schema" to 1, "projectId" to settings.review.projectId, "moduleId" to settings.reviewModuleId, "targets" to inventory.toSortedMap().values)) + "\n")
    }
}
