/*
 * Adds an "Issues" page to a Dokka page tree and an issues section to module and multimodule root
 * pages, all built from this plugin's settings. invoke reads issue-occurrence JSON files, groups
 * them by URL into rows, and embeds those rows and a severity-to-icon map as JSON script blocks
 * beside a plain link list. An optional model-check section is placed before the Jira section.
 * transformNode then either inlines that HTML into each root-level page or links to issues.html,
 * depending on inlineIssues.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.links.Callable
import org.jetbrains.dokka.links.DRI
import ai.melrora.stig.engine.docs.ModelIssueOccurrence
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigModelLinks
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.net.URLEncoder
import java.nio.file.Path
import org.jetbrains.dokka.DokkaConfiguration.SerializationFormat
import org.jetbrains.dokka.model.DisplaySourceSet
import org.jetbrains.dokka.model.properties.PropertyContainer
import org.jetbrains.dokka.pages.ContentGroup
import org.jetbrains.dokka.pages.ContentHeader
import org.jetbrains.dokka.pages.ContentKind
import org.jetbrains.dokka.pages.ContentNode
import org.jetbrains.dokka.pages.ContentPage
import org.jetbrains.dokka.pages.ContentText
import org.jetbrains.dokka.pages.DCI
import org.jetbrains.dokka.pages.HtmlContent
import org.jetbrains.dokka.pages.MemberPageNode
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.pages.MultimoduleRootPageNode
import org.jetbrains.dokka.pages.PageNode
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.transformers.pages.PageTransformer
import org.jetbrains.dokka.utilities.parseJson

/**
 * Identity of the generated issues page; the searchbar installer compares against it to map search
 * hits to issues.html.
 */
val STIG_ISSUES_DRI = DRI(
  packageName = "",
  callable = Callable(
    name = "issues",
    params = emptyList(),
    isProperty = true,
  ),
)

internal class StigIssuesPageTransformer(context: DokkaContext) : PageTransformer {
    // Takes the first plugin entry whose name matches StigDokkaPlugin and decodes it as JSON or
    // XML; with no such entry, default settings apply.
    private val settings: StigDokkaConfiguration = context.configuration.pluginsConfiguration
        .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
        ?.let { when (it.serializationFormat) {
            SerializationFormat.JSON -> parseJson<StigDokkaConfiguration>(it.values)
            SerializationFormat.XML -> XmlMapper(JacksonXmlModule().apply { setDefaultUseWrapper(true) }).readValue<StigDokkaConfiguration>(it.values)
        } }
        ?: StigDokkaConfiguration()

    override fun invoke(input: RootPageNode): RootPageNode {
        // With neither issue files nor a model-check table configured, the tree is returned
        // untouched.
        if (settings.issuesFiles.isEmpty() && settings.modelCheckTable.isBlank()) return input
        val mapper = jacksonObjectMapper()
        // Occurrences from all files are merged, and equal ones repeated across files are kept
        // once.
        val occurrences = settings.issuesFiles.flatMap { mapper.readValue<List<ModelIssueOccurrence>>(File(it)) }.distinct()
        val aggregate = settings.reviewModuleId == ":"
        // One row per distinct URL, sorted by URL; the row id comes from the first occurrence with
        // that URL.
        val rows = occurrences.groupBy { it.url }.toSortedMap().map { (url, entries) ->
            mapOf("id" to entries.first().id, "url" to url, "entities" to entries.map { reference ->
                val entity = reference.entity
                // In aggregate mode hrefs start at the root, so module path ":core:api" becomes
                // folder "core/api"; otherwise links stay relative to the module itself.
                val modulePath = if (aggregate) Path.of(entity.modulePath.trim(':').replace(':', '/')) else Path.of("")
                mapOf("id" to entity.entityId, "module" to entity.modulePath, "viewpoint" to (Viewpoint.fromPackageName(entity.packageName)?.folderName ?: ""), "href" to StigModelLinks.relativeHref(Path.of(""), modulePath, entity.packageName, entity.entityId, entity.rootName))
            })
        }
        // Escape characters that could end the embedding script element early.
        val json = mapper.writeValueAsString(rows).replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")
        // Lowercase severity names plus the aliases "highest", "medium" and "lowest", so a
        // priority given in either naming finds an icon.
        val severityValues = ProblemSeverity.entries.associateBy { it.name.lowercase() } + mapOf("highest" to ProblemSeverity.CRITICAL, "medium" to ProblemSeverity.MODERATE, "lowest" to ProblemSeverity.LOW)
        val priorityIcons = mapper.writeValueAsString(severityValues
            .mapValues { (_, severity) -> StigIcon.forProblemSeverity(severity) })
        val pageDri = STIG_ISSUES_DRI
        val dci = DCI(setOf(pageDri), ContentKind.Main)
        // Source sets are borrowed from the root page when it has content, else left empty.
        val sourceSets = (input as? ContentPage)?.content?.sourceSets.orEmpty()
        // Same grouping and order as rows, as a link list shown beside the JSON rows.
        val rendered = occurrences.groupBy { it.url }.toSortedMap().entries.joinToString("") { (url, entries) ->
            "<li><a href=\"${escape(url)}\">${escape(entries.first().id)}</a></li>"
        }
        // The script blocks and link list are emitted only when at least one row exists.
        val content = if (rows.isEmpty()) "<p>No issue references in this scope.</p>"
            else "<div data-stig-issues-table><script type=\"application/json\" data-stig-issues-data>$json</script><script type=\"application/json\" data-stig-issue-priority-icons>$priorityIcons</script><p>Loading current Jira status…</p><ul>$rendered</ul></div>"
        val modelCheckTable = settings.modelCheckTable.takeIf(String::isNotBlank)
        val modelCheckContent = modelCheckTable?.let { table ->
            val query = "data=${table.substringAfterLast('/')}&diagnostics=${URLEncoder.encode(settings.modelCheckDiagnostics, Charsets.UTF_8)}"
            val base = table.substringBeforeLast('/') + "/model-check-findings.html"
            val view = "$base?$query"
            "<section id=\"model-check-issues\"><h3>Model-check issues</h3>" +
                "<p><a href=\"${escape(view)}\">Open all model-check issues</a></p>" +
                "<div class=\"stig-tabulator-wrap\" data-stig-model-check-table=\"${escape(table)}\">" +
                "<p>Filter the columns to narrow the results. Use a column's menu to hide it or show all columns.</p>" +
                "<p><a href=\"#\" data-stig-findings-download hidden download>Download this table as JSON</a></p>" +
                "<div class=\"stig-tabulator-toolbar\"><span data-stig-findings-status role=\"status\">Loading model-check issues…</span></div>" +
                "<div class=\"stig-tabulator\"></div></div>" +
                "<p>More complete diagnostic records and evidence are available locally on the build machine " +
                "(not published), at repository-relative path <code>" +
                escape(settings.modelCheckDiagnostics) + "</code>.</p></section>"
        }.orEmpty()
        // This combined HTML is reused both on the issues page and in the sections that
        // transformNode adds.
        val issueContent = "$modelCheckContent<section id=\"jira-issues\">" +
            "<h3>Referenced Jira issues (${rows.size})</h3>$content</section>"
        val page = MemberPageNode(
            "issues",
            ContentGroup(listOf(ContentHeader(listOf(ContentText("Issues", dci, sourceSets)), 1, dci, sourceSets, emptySet()), html(dci, sourceSets, issueContent)), dci, sourceSets, emptySet()),
            setOf(pageDri),
        )
        // The new page is attached as a root child before the tree walk, and transformNode leaves
        // it unchanged because it is a member page.
        return (input.modified(children = input.children + page) as RootPageNode).transformPageNodeTree { node -> transformNode(node, issueContent, dci, sourceSets) }
    }

    private fun transformNode(node: PageNode, issueContent: String, dci: DCI, sourceSets: Set<DisplaySourceSet>): PageNode {
        // && binds tighter than ||, so only content pages that are module or multimodule root
        // pages pass.
        if (node !is ContentPage || node !is ModulePageNode && node !is MultimoduleRootPageNode) return node
        val originalContent = node.content
        // The body closes the section that is opened on the next line.
        val sectionBody = if (settings.inlineIssues) "$issueContent</section>" else "<p><a href=\"issues.html\" target=\"_blank\" rel=\"noopener noreferrer\">All issues</a></p></section>"
        // The original content stays first and keeps its DCI, source sets and extras; the issues
        // section is appended after it.
        return node.modified(content = ContentGroup(listOf(originalContent, html(dci, sourceSets, "<section id=\"issues\" class=\"stig-issues-section\"><h2>Issues</h2>$sectionBody")), originalContent.dci, originalContent.sourceSets, emptySet(), originalContent.extra))
    }

    // HtmlContent marks the text so the HTML renderer outputs it as markup.
    private fun html(dci: DCI, sourceSets: Set<DisplaySourceSet>, value: String) =
        ContentText(value, dci, sourceSets, extra = PropertyContainer.empty<ContentNode>() + HtmlContent)

    // & is replaced first so the entities added afterwards are not escaped twice.
    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

