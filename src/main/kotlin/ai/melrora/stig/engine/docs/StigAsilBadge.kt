/*
 * Renders an ASIL level as an HTML span badge whose colours come from ASILPalette through CSS
 * custom properties. A differing propagated ASIL colours the border, widens it to 2px and adds a
 * tooltip naming both levels.
 */
package ai.melrora.stig.engine.docs

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.label

internal object StigAsilBadge {
    fun toHtml(asil: ASIL, propagatedAsil: ASIL? = null): String {
        val fill = ASILPalette.fillHex(asil)
        val border = ASILPalette.edgeHex(propagatedAsil ?: asil)
        val text = ASILPalette.fontHex(asil)
        val label = asil.label
        // A null propagated level, or one equal to asil, gives no title and a 1px border.
        val title = if (propagatedAsil == null || propagatedAsil == asil) {
            ""
        } else {
            " title=\"${escapeAttribute("Nominal $label; tainted by ${propagatedAsil.label}")}\""
        }
        val borderWidth = if (propagatedAsil == null || propagatedAsil == asil) {
            "1px"
        } else {
            "2px"
        }

        return "<span class=\"stig-asil-badge\"" +
            " style=\"--stig-asil-fill:$fill;--stig-asil-border:$border;--stig-asil-text:$text;--stig-asil-border-width:$borderWidth\"" +
            "$title>$label</span>"
    }

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private fun escapeAttribute(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
}
