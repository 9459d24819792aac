package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.metamodels.highway.Severity

internal object StigSeverityBadge {
    /** A failure effect's severity as its class, "S3" for 3.0; a fractional value keeps its fraction ("S2.5"). */
    fun toHtml(severity: Severity): String {
        val value = severity.value
        val label = if (value == Math.rint(value) && !value.isInfinite()) value.toLong().toString() else value.toString()
        return "<span class=\"stig-model-severity\" title=\"Severity\">${StigIcon.SEVERITY_SAFETY.toHtml()}<span>S$label</span></span>"
    }
}
