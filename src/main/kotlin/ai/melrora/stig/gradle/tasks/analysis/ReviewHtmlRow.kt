package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.flowgap.FlowGapTableRow

/** A sink-status row of a captured HTML page, with the analysis kind of its table and the page's archive path. */
internal data class ReviewHtmlRow(val kind: String, val row: FlowGapTableRow, val path: String)
