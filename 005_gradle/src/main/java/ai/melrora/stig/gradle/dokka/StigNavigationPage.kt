package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.metamodels.highway.ElementType
import kotlinx.html.FlowContent
import kotlinx.html.visit

const val STIG_NAVIGATION_CLASSES = "stig-navigation wa-theme-shoelace wa-palette-shoelace wa-brand-blue wa-neutral-gray"

/**
 * The `when` is exhaustive, so a new ElementType will not compile until it is given a group.
 */
val ElementType.navigationGroup: String
    get() = when (this) {
        ElementType.VEHICLE -> "vehicles"; ElementType.ITEM -> "items"; ElementType.SYSTEM -> "systems"
        ElementType.SUBSYSTEM -> "subsystems"; ElementType.CLUSTER -> "clusters"
        ElementType.COMPONENT -> "components"; ElementType.ACTIVITY -> "activities"; ElementType.UNIT -> "units"
    }

/**
 * "modules" and "libraries" have no ElementType. Unknown names, or a group shared by several
 * types, give null.
 */
fun stigNavigationGroupIcon(group: String): StigIcon? =
    when (group) {
        "modules" -> StigIcon.UML_FILE
        "libraries" -> StigIcon.UML_PACKAGE
        else -> ElementType.entries.singleOrNull { it.navigationGroup == group }?.let(StigIcon::forElementType)
    }

fun stigNavigationIconHtml(icon: StigIcon): String {
    // The style attribute is emitted only when the icon defines a color.
    val color = icon.cssColor?.let { """ style="color:$it"""" }.orEmpty()
    return """<svg class="stig-navigation-icon" width="1em" height="1em" aria-hidden="true" """ +
        """focusable="false"$color><use href="images/stig-icons.svg#${icon.spriteId}"/></svg>"""
}

/** Renders a [StigTreeTag] named [name] around [block]. */
internal inline fun FlowContent.treeTag(name: String, block: StigTreeTag.() -> Unit) {
    StigTreeTag(name, consumer).visit(block)
}
