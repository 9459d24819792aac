/*
 * Builds source links for a code location (view in the code browser, edit there, open in IntelliJ
 * IDEA) from the engine's URL resolvers, and renders them as HTML fragments. resolve and
 * resolveRepositoryTarget produce lists of Action, gated by Settings. toHtml turns such a list
 * into a span of icon anchors. locationHtml puts a label in front of those icons and links the
 * label to the URL of the first VIEW action when one exists. Every label and URL passes through
 * the escape helpers before it goes into markup.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.scm.CodeBrowser

/**
 * Gradle task-level wrapper around engine source-action rendering.
 */
object StigSourceActions {
    enum class Kind {
        VIEW,
        EDIT,
        IDEA,
    }

    /**
     * When newTab is true, toHtml adds target="_blank" with rel="noopener noreferrer" to this
     * action's anchor.
     */
    data class Action(
        val kind: Kind,
        val url: String,
        val label: String,
        val icon: StigIcon,
        val newTab: Boolean,
    )

    /**
     * Each flag turns on one Kind in resolve, while resolveRepositoryTarget reads only view.
     */
    data class Settings(
        val view: Boolean,
        val edit: Boolean,
        val idea: Boolean,
    )

    enum class RepositoryTarget { ROOT, COMMIT }

    /**
     * Each enabled kind asks its engine resolver, and a null answer drops that action without an
     * error. The result therefore holds zero to three actions, always in VIEW, EDIT, IDEA order.
     * For example, with view and idea enabled and no edit link, the result is [VIEW, IDEA].
     */
    fun resolve(
        absoluteFile: String?,
        relativePath: String?,
        fileLine: Int,
        contexts: List<CodeBrowserUrl.Context>,
        settings: Settings,
    ): List<Action> {
        val actions = mutableListOf<Action>()
        if (settings.view) {
            CodeBrowserUrl.resolveSourceLink(absoluteFile, relativePath, fileLine, contexts)?.let {
                actions += viewAction(it.url, it.codeBrowser)
            }
        }
        if (settings.edit) {
            CodeBrowserUrl.resolveEditLink(absoluteFile, relativePath, fileLine, contexts)?.let {
                val provider = providerName(it.codeBrowser)
                actions += Action(Kind.EDIT, it.url, "Edit in $provider", providerIcon(it.codeBrowser, CodeBrowserUrl.Action.EDIT), newTab = true)
            }
        }
        if (settings.idea) {
            CodeBrowserUrl.resolveIdeaUrl(absoluteFile, relativePath, fileLine, contexts)?.let {
                // The IDEA action has a fixed icon whatever the code browser is, and it opens in
                // the same tab.
                actions += Action(Kind.IDEA, it, "Open in IntelliJ IDEA", StigIcon.SOURCE_IDEA, newTab = false)
            }
        }
        return actions.toList()
    }

    fun resolveRepositoryTarget(
        context: CodeBrowserUrl.Context,
        target: RepositoryTarget,
        settings: Settings,
    ): List<Action> {
        // A disabled view, or a URL that cannot be built, gives an empty list, which toHtml
        // renders as "".
        if (!settings.view) return emptyList()
        val url =
            when (target) {
                RepositoryTarget.ROOT -> CodeBrowserUrl.buildRepositoryRootUrl(context)
                RepositoryTarget.COMMIT -> CodeBrowserUrl.buildCommitUrl(context)
            } ?: return emptyList()
        // The provider comes from the context's codeBrowser and baseUrl, because no resolved link
        // is at hand here.
        return listOf(viewAction(url, CodeBrowserUrl.resolveCodeBrowser(context.codeBrowser, context.baseUrl)))
    }

    fun toHtml(actions: List<Action>): String {
        // An empty list yields an empty string rather than an empty wrapper span.
        if (actions.isEmpty()) return ""
        return buildString {
            append("<span class=\"stig-source-actions\" aria-label=\"Source actions\">")
            for (action in actions) {
                val targetAttrs = if (action.newTab) " target=\"_blank\" rel=\"noopener noreferrer\"" else ""
                append("<a class=\"stig-source-action\" href=\"")
                append(escapeHtmlAttribute(action.url))
                append("\"")
                append(targetAttrs)
                append(" title=\"")
                append(escapeHtmlAttribute(action.label))
                append("\" aria-label=\"")
                append(escapeHtmlAttribute(action.label))
                append("\">")
                append(action.icon.toHtml())
                append("</a>")
            }
            append("</span>")
        }
    }

    fun locationHtml(
        label: String,
        actions: List<Action>,
        codeLabel: Boolean = false,
    ): String {
        // A blank label returns "" even when actions exist, so their icons are dropped as well.
        if (label.isBlank()) return ""
        val safeLabel = escapeHtmlText(label)
        // The label is an external link when a VIEW action exists, and otherwise a code element if
        // codeLabel is set or a span if not.
        val labelHtml =
            actions.firstOrNull { it.kind == Kind.VIEW }?.let {
                "<a class=\"stig-source-location-label\" href=\"${escapeHtmlAttribute(it.url)}\" target=\"_blank\" rel=\"noopener noreferrer\">$safeLabel</a>"
            } ?: if (codeLabel) {
                "<code class=\"stig-source-location-label\">$safeLabel</code>"
            } else {
                "<span class=\"stig-source-location-label\">$safeLabel</span>"
            }
        return "<span class=\"stig-source-location\">${labelHtml}${toHtml(actions)}</span>"
    }

    /**
     * Only GITLAB gets the GitLab icons, and any other browser falls back to the GitHub ones.
     */
    private fun providerIcon(
        codeBrowser: CodeBrowser,
        action: CodeBrowserUrl.Action,
    ): StigIcon =
        when (codeBrowser to action) {
            CodeBrowser.GITLAB to CodeBrowserUrl.Action.VIEW -> StigIcon.SOURCE_GITLAB_VIEW
            CodeBrowser.GITLAB to CodeBrowserUrl.Action.EDIT -> StigIcon.SOURCE_GITLAB_EDIT
            else -> if (action == CodeBrowserUrl.Action.VIEW) StigIcon.SOURCE_GITHUB_VIEW else StigIcon.SOURCE_GITHUB_EDIT
        }

    /**
     * Any browser that is not GITLAB is named GitHub, matching the icon fallback in providerIcon.
     */
    private fun providerName(codeBrowser: CodeBrowser): String =
        if (codeBrowser == CodeBrowser.GITLAB) "GitLab" else "GitHub"

    private fun viewAction(url: String, codeBrowser: CodeBrowser): Action =
        Action(Kind.VIEW, url, "View in ${providerName(codeBrowser)}", providerIcon(codeBrowser, CodeBrowserUrl.Action.VIEW), newTab = true)

    /**
     * The ampersand is replaced first so the entities added next are not escaped again. For
     * example, "<" becomes "&lt;" rather than "&amp;lt;".
     */
    private fun escapeHtmlText(raw: String): String =
        raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Double quotes are escaped as well, because every attribute value here sits inside double
     * quotes.
     */
    private fun escapeHtmlAttribute(raw: String): String =
        escapeHtmlText(raw).replace("\"", "&quot;")
}
