package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord

/** Where a model-check result points in the sources: its [label] (`path:line`), the file and its line (0: none). */
internal data class ResultLocation(val label: String, val absoluteFile: String?, val relativePath: String?, val line: Int)

/**
 * One model-check result of a module's check-results page: the [record] `stigCheckModel` wrote, from [file]
 * (at [reportPath]), with the rule, viewpoint and result kind it was sorted under.
 */
internal data class ResultEntry(
    val record: StigProblemRecord,
    val file: String,
    val reportPath: String,
    val task: String?,
    val ruleId: String,
    val severity: ProblemSeverity,
    val message: String,
    val location: ResultLocation?,
    val viewpoint: String?,
    val ownerElementId: String?,
    val kind: SarifKind,
    val subjectId: String,
    val relatedEntityIds: List<String>,
) {
    /** The record as the results file keeps it. */
    val result: StigProblemRecord get() = record

    /** Sorts and filters results by their place in the sources, else by the report they came from. */
    val sourceKey: String get() = location?.label ?: reportPath
}
