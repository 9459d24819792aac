/*
 * Replaces Dokka's navigation page with one that renders the navigation tree as wa-tree and
 * wa-tree-item elements through kotlinx.html. renderNavigation either wraps the tree in a template
 * command for deferred assembly or emits a side menu directly. renderItem then recurses from the
 * module root: it labels the module from StigNavigationMetadata, gives top-level packages
 * viewpoint labels and icons, and folds packages that share a viewpoint under one item. The
 * top-level helpers map element types to group names, groups to icons, and icons to SVG sprite
 * markup.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.metamodels.highway.ElementType
import kotlinx.html.FlowContent
import kotlinx.html.visit
import ai.melrora.stig.metamodels.highway.Viewpoint
import kotlinx.html.div
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import org.jetbrains.dokka.base.renderers.html.HtmlRenderer
import org.jetbrains.dokka.base.renderers.html.NavigationNode
import org.jetbrains.dokka.base.renderers.html.NavigationPage
import org.jetbrains.dokka.base.renderers.html.templateCommand
import org.jetbrains.dokka.base.templating.AddToNavigationCommand
import org.jetbrains.dokka.pages.PageNode
import org.jetbrains.dokka.pages.RendererSpecificPage
import org.jetbrains.dokka.pages.RenderingStrategy
import org.jetbrains.dokka.pages.WrongRendererTypeException
import org.jetbrains.dokka.plugability.DokkaContext

const val STIG_NAVIGATION_CLASSES = "stig-navigation wa-theme-shoelace wa-palette-shoelace wa-brand-blue wa-neutral-gray"

/**
 * The when is exhaustive over ElementType, so a new entry fails to compile until it gets a group;
 * stigNavigationGroupIcon reverses this mapping and needs each group name to be distinct.
 */
val ElementType.navigationGroup: String
    get() = when (this) {
        ElementType.VEHICLE -> "vehicles"; ElementType.ITEM -> "items"; ElementType.SYSTEM -> "systems"
        ElementType.SUBSYSTEM -> "subsystems"; ElementType.CLUSTER -> "clusters"
        ElementType.COMPONENT -> "components"; ElementType.ACTIVITY -> "activities"; ElementType.UNIT -> "units"
    }

/**
 * A group that is not "modules" or "libraries" and is named by no element type gets null, and its
 * item is drawn without an icon.
 */
fun stigNavigationGroupIcon(group: String): StigIcon? =
    when (group) {
        "modules" -> StigIcon.UML_FILE
        "libraries" -> StigIcon.UML_PACKAGE
        else -> ElementType.entries.singleOrNull { it.navigationGroup == group }?.let(StigIcon::forElementType)
    }

fun stigNavigationIconHtml(icon: StigIcon): String {
    // The style attribute appears only when the icon has a CSS color; e.g. a color of red adds
    // style="color:red".
    val color = icon.cssColor?.let { """ style="color:$it"""" }.orEmpty()
    // The sprite is referenced by a relative href, so it resolves against the location of the page
    // that holds the markup.
    return """<svg class="stig-navigation-icon" width="1em" height="1em" aria-hidden="true" """ +
        """focusable="false"$color><use href="images/stig-icons.svg#${icon.spriteId}"/></svg>"""
}

/** Renders a [StigTreeTag] named [name] around [block]. */
internal inline fun FlowContent.treeTag(name: String, crossinline block: StigTreeTag.() -> Unit) {
    // visit opens the tag on the receiver's consumer, runs block inside it, then closes the tag.
    StigTreeTag(name, consumer).visit(block)
}

internal class StigNavigationPage(
    private val original: NavigationPage,
    private val metadata: StigNavigationMetadata?,
    private val context: DokkaContext,
    private val rootLink: String,
) : RendererSpecificPage {
    override val name: String = original.name
    /**
     * The page has no children, and modified ignores the new name and children.
     */
    override val children: List<PageNode> = emptyList()

    override fun modified(name: String, children: List<PageNode>): RendererSpecificPage = this

    /**
     * Inside the callback, this is the renderer in use; any renderer other than HtmlRenderer
     * throws.
     */
    override val strategy: RenderingStrategy = RenderingStrategy.Callback { _ ->
        when (val renderer = this) {
            is HtmlRenderer -> renderNavigation(renderer)
            else -> throw WrongRendererTypeException(HtmlRenderer::class)
        }
    }

    private fun renderNavigation(renderer: HtmlRenderer): String {
        // Hidden metadata renders as an empty string, so the module adds nothing to the
        // navigation; null metadata still renders.
        metadata?.let { metadata ->
            if (!metadata.visible) {
                return ""
            }
        }
        // With delayed substitution, the tree is wrapped in an AddToNavigationCommand for this
        // module, which StigNavigationCommandHandler collects later; otherwise a complete sideMenu
        // with the wa-tree root is emitted directly.
        return if (context.configuration.delayTemplateSubstitution) {
            createHTML().templateCommand(AddToNavigationCommand(original.moduleName)) {
                div {
                    renderItem(
                        this,
                        original.root,
                        renderer,
                        original.moduleName,
                        isModule = true,
                    )
                }
            }
        } else {
            createHTML().div(classes = "sideMenu") {
                treeTag("wa-tree") {
                    attributes["class"] = "stig-navigation wa-theme-shoelace wa-palette-shoelace wa-brand-blue wa-neutral-gray"
                    attributes["aria-label"] = "Project navigation"
                    attributes["selection"] = "leaf"
                    renderItem(this, original.root, renderer, original.moduleName, isModule = true)
                }
            }
        }
    }

    private fun renderItem(
        content: FlowContent,
        node: NavigationNode,
        renderer: HtmlRenderer,
        identity: String,
        isModule: Boolean = false,
        isPackage: Boolean = false,
    ) {
        // The issues page is not listed in the navigation tree.
        if (node.dri == STIG_ISSUES_DRI) {
            return
        }
        // Only items rendered as packages resolve a viewpoint from their package name, and it is
        // null when the name maps to no viewpoint.
        val viewpoint = if (isPackage) Viewpoint.fromPackageName(node.dri.packageName.orEmpty()) else null
        val label = if (isModule) {
            // A project path such as :apps:brake gives the label brake; a path ending in a colon
            // yields a blank label, which falls back to the node name.
            metadata?.projectPath?.substringAfterLast(':')?.takeIf { it.isNotBlank() } ?: node.name
        } else {
            viewpoint?.displayName ?: node.name
        }
        val icon = if (isModule) metadata?.group?.let(::stigNavigationGroupIcon) else viewpoint?.let { StigIcon.forViewpoint(it) }

        content.treeTag("wa-tree-item") {
            // identity grows by one page id per level, e.g. module/pkgId/classId, so hashing it
            // gives each item an id tied to its position in the tree.
            attributes["id"] = "stig-nav-${sha256(identity)}"
            attributes["pageId"] = "${original.moduleName}::${node.dri.stigDokkaPageId(node.sourceSets)}"
            attributes["data-stig-navigation-kind"] = when {
                isModule -> "module"
                viewpoint != null -> "viewpoint"
                else -> "declaration"
            }
            if (isModule) {
                attributes["data-stig-navigation-module"] = original.moduleName
                metadata?.let { stigNavigation ->
                    attributes["data-stig-project-path"] = stigNavigation.projectPath
                    attributes["data-stig-element-group"] = stigNavigation.group
                    attributes["data-stig-element-level"] = stigNavigation.level.toString()
                }
            }
            with(renderer) {
                if (isModule) {
                    // The module item links to rootLink rather than to its own DRI.
                    buildLink(rootLink) {
                        attributes["class"] = "stig-navigation-link"
                        attributes["title"] = node.name
                        attributes["tabindex"] = "-1"
                        if (icon != null) span { unsafe { +stigNavigationIconHtml(icon) } }
                        text(label)
                    }
                } else {
                    buildLink(node.dri, node.sourceSets.toList()) {
                        attributes["class"] = "stig-navigation-link"
                        attributes["title"] = node.name
                        attributes["tabindex"] = "-1"
                        if (icon != null) span { unsafe { +stigNavigationIconHtml(icon) } }
                        text(label)
                    }
                }
            }

            // Top-level children are ordered by viewpoint order, then by case-insensitive name,
            // then by exact name; packages without a viewpoint go last, and e.g. alpha comes
            // before Beta.
            val children = if (isModule) {
                node.children.sortedWith(
                    compareBy<NavigationNode> {
                        Viewpoint.fromPackageName(it.dri.packageName.orEmpty())?.order ?: Int.MAX_VALUE
                    }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                        .thenBy { it.name },
                )
            } else {
                node.children
            }
            // Grouping applies only under the module; deeper levels get an empty map, so every
            // child there takes the plain branch.
            val packagesByViewpoint = if (isModule) {
                children.groupBy { Viewpoint.fromPackageName(it.dri.packageName.orEmpty()) }
            } else {
                emptyMap()
            }
            // Packages sharing a viewpoint are grouped under a single viewpoint item.
            children.forEach { child ->
                val childViewpoint = Viewpoint.fromPackageName(child.dri.packageName.orEmpty())
                val packages = packagesByViewpoint[childViewpoint].orEmpty()
                if (childViewpoint != null && packages.size > 1) {
                    // The group item is emitted at its first member in sorted order, and the other
                    // members are skipped here because they render inside it; e.g. two packages
                    // that map to one viewpoint give one viewpoint item holding both.
                    if (child == packages.first()) {
                        treeTag("wa-tree-item") {
                            attributes["id"] = "stig-nav-${sha256("$identity/${childViewpoint.name}")}"
                            attributes["data-stig-navigation-kind"] = "viewpoint"
                            // The viewpoint group item has a label but no link or pageId.
                            span {
                                unsafe { +stigNavigationIconHtml(StigIcon.forViewpoint(childViewpoint)) }
                                text(childViewpoint.displayName)
                            }
                            // Grouped packages are rendered without isPackage, so each one shows
                            // its own name, no icon, and the declaration kind.
                            packages.forEach { package_ ->
                                renderItem(
                                    this,
                                    package_,
                                    renderer,
                                    "$identity/${package_.dri.stigDokkaPageId(package_.sourceSets)}",
                                )
                            }
                        }
                    }
                } else {
                    // Passing isPackage = isModule means only the module's direct children resolve
                    // a viewpoint label and icon.
                    renderItem(
                        this,
                        child,
                        renderer,
                        "$identity/${child.dri.stigDokkaPageId(child.sourceSets)}",
                        isPackage = isModule,
                    )
                }
            }
        }
    }
}

