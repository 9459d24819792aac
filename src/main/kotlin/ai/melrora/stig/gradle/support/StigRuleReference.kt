/*
 * Renders a rule reference as one HTML span. It holds a colored icon badge for each severity, then
 * the rule id in code, linked when href is given, then the name, with id, name and href escaped.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.problems.ProblemSeverity

internal object StigRuleReference {
    fun render(
        id: String,
        name: String,
        severities: Set<ProblemSeverity>,
        href: String?,
    ): String = buildString {
        append("<span class=\"stig-rule-reference\">")
        // Sorting by ordinal gives the badges a fixed order, whatever order the set iterates in.
        severities.sortedBy { it.ordinal }.forEach { severity ->
            val icon = StigIcon.forProblemSeverity(severity)
            append(
                "<span class=\"stig-rule-severity\" title=\"Possible finding severity\" style=\"color:${icon.cssColor}\">",
            )
            append(icon.toHtml()).append(' ').append(severity.name).append("</span> ")
        }
        if (href != null) {
            append("<a href=\"").append(escape(href)).append("\">")
        }
        append("<code>").append(escape(id)).append("</code>")
        if (href != null) append("</a>")
        append(' ').append(escape(name)).append("</span>")
    }

    /**
     * The ampersand is replaced first so that the entities added by later steps are not escaped
     * again.
     */
    private fun escape(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("|", "&#124;")
}
