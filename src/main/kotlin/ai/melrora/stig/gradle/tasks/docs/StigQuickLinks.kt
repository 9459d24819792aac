package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.StigSpriteIcon
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.metamodels.highway.Viewpoint

/**
 * The quick links of a module page: one per viewpoint package the module documents (`<packagePrefix>.<viewpoint>`,
 * else the package of that viewpoint; the context viewpoint prefers [contextPackage]), in viewpoint order, linking
 * to the package page (under [viewpointPathPrefix] when given). Empty when the module has none.
 */
internal fun stigRenderModuleQuickLinks(
    moduleName: String,
    packagePrefix: String,
    imagesPrefix: String,
    packageNames: Set<String>,
    viewpointPathPrefix: String,
    contextPackage: String?,
): String {
    val items = Viewpoint.ordered.mapNotNull { viewpoint ->
        val packageName = contextPackage?.takeIf { viewpoint == Viewpoint.CONTEXT && it in packageNames }
            ?: "$packagePrefix.${viewpoint.folderName}".takeIf { packagePrefix.isNotBlank() && it in packageNames }
            ?: packageNames.sorted().firstOrNull { Viewpoint.fromPackageName(it) == viewpoint }
            ?: return@mapNotNull null
        StigQuickLink(
            id = "module-quick-link-${viewpoint.folderName}",
            href = listOf(viewpointPathPrefix, packageName, "index.html").filter(String::isNotEmpty).joinToString("/"),
            title = viewpoint.displayName,
            detail = "The ${viewpoint.displayName.lowercase()} viewpoint of $moduleName",
            context = packageName,
            iconSpriteId = StigSpriteIcon.forViewpoint(viewpoint).spriteId,
            iconColor = StigIcon.forViewpoint(viewpoint).cssColor,
        )
    }
    if (items.isEmpty()) return ""
    return stigRenderQuickLinks(title = "Viewpoints", dataTocId = "module-quick-links", imagesPrefix = imagesPrefix, items = items, closeDetails = false)
}

/**
 * A titled block of quick links (HTML), open unless [closeDetails]; icons come from the sprite under [imagesPrefix]
 * (the page's own inline sprite when it is blank).
 */
internal fun stigRenderQuickLinks(
    title: String,
    dataTocId: String,
    imagesPrefix: String,
    items: List<StigQuickLink>,
    closeDetails: Boolean,
): String = buildString {
    append("<details class=\"stig-quick-links\" data-toc-id=\"").append(escape(dataTocId)).append('"')
    if (!closeDetails) append(" open")
    append("><summary>").append(escape(title)).append("</summary><ul>")
    items.forEach { item ->
        append("<li id=\"").append(escape(item.id)).append("\"><a href=\"").append(escape(item.href))
            .append("\" title=\"").append(escape(item.detail)).append("\">")
        item.iconSpriteId?.let { sprite ->
            val href = if (imagesPrefix.isBlank()) "#$sprite" else "${imagesPrefix.trimEnd('/')}/stig-icons.svg#$sprite"
            val color = item.iconColor?.let { " style=\"color:${escape(it)}\"" }.orEmpty()
            append("<svg class=\"stig-icon\" width=\"1em\" height=\"1em\" aria-hidden=\"true\"").append(color)
                .append("><use href=\"").append(escape(href)).append("\"/></svg>")
        }
        append(escape(item.title)).append("</a>")
        if (item.context.isNotBlank()) append(" <span class=\"stig-quick-link-context\">").append(escape(item.context)).append("</span>")
        append("</li>")
    }
    append("</ul></details>")
}

private fun escape(value: String): String =
    value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
