package ai.melrora.stig.problems

/**
 * One line of a task's `problems.jsonl`, as written by a [StigProblemReporter] and read back by the
 * problem list, Markdown, review and SARIF reports. [projectPath], [category], [problemId] and
 * [subjectId] identify the problem; [evidence] holds named value lists (`sourceFile`, `sourceLine`,
 * `entityId`, `remediation`, …).
 */
public data class StigProblemRecord(
    val schemaVersion: Int = SCHEMA_VERSION,
    val projectPath: String,
    val producerTask: String,
    val category: ProblemCategory,
    val problemId: String,
    val subjectId: String,
    val severity: ProblemSeverity,
    val message: String,
    val problemLabel: String? = null,
    val semanticState: String? = null,
    val details: String? = null,
    val evidence: Map<String, List<String>> = emptyMap(),
    /** Class name of the exception behind the problem. */
    val causeType: String? = null,
    val causeMessage: String? = null,
    val causeStackTrace: String? = null,
    /** ISO-8601 instant at which the problem was reported. */
    val timestamp: String? = null,
) {
    public companion object {
        /** The record schema readers accept. */
        public const val SCHEMA_VERSION: Int = 1
    }
}
