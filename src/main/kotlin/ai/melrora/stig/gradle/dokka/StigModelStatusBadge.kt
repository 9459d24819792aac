/*
 * Turns a failure multiplicity or failure evaluation value into an HTML badge: an icon and a label
 * inside a span whose colours are set as CSS custom properties. Only the five listed enum
 * constants are accepted. Any other value makes error throw an IllegalStateException.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.metamodels.highway.FailureEvaluation
import ai.melrora.stig.metamodels.highway.Multiplicity

internal object StigModelStatusBadge {
    fun toHtml(value: Any): String {
        val (label, icon, foreground, background) =
            when (value) {
                Multiplicity.SINGLE_POINT -> Badge("Single point", StigIcon.FAILURE_SINGLE_POINT, "#825b16", "#fff4d6")
                Multiplicity.MULTIPLE_POINT -> Badge("Multiple point", StigIcon.FAILURE_MULTIPLE_POINT, "#285e78", "#e7f3f8")
                FailureEvaluation.SUFFICIENT -> Badge("Sufficient", StigIcon.OK, "#24643f", "#e7f3eb")
                FailureEvaluation.RESIDUAL -> Badge("Residual", StigIcon.WARN, "#825b16", "#fff4d6")
                FailureEvaluation.GAP -> Badge("Gap", StigIcon.FAIL, "#a43838", "#fbeaea")
                else -> error("Unsupported failure classification: $value")
            }

        // The foreground and background colours go into the --stig-status-* variables for the
        // stig-model-status class to use. The icon markup comes before the label.
        return "<span class=\"stig-model-status\" " +
            "style=\"--stig-status-foreground:$foreground;--stig-status-background:$background\">" +
            "${icon.toHtml()}<span>$label</span></span>"
    }

    /**
     * toHtml destructures Badge by position, so the order of these fields must match the names in
     * that destructuring.
     */
    private data class Badge(
        val label: String,
        val icon: StigIcon,
        val foreground: String,
        val background: String,
    )
}
