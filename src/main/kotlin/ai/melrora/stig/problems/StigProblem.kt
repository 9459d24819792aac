package ai.melrora.stig.problems

/**
 * A problem found by a STIG task. A [StigProblemReporter] writes it as one [StigProblemRecord], a
 * line of the task's `problems.jsonl`, identified by [category], [problemId] and [subjectId].
 *
 * The kinds without an explicit subject ([PreconditionViolated], [PostconditionViolated],
 * [DataContractViolation], [InvalidConfiguration], [MissingResource], [ExternalToolFailure]) use
 * their message as subject, so records that merge by identity share one message and severity.
 */
public abstract class StigProblem(
    public val category: ProblemCategory,
    public val problemId: String,
    public val problemLabel: String?,
    public val subjectId: String,
    public val severity: ProblemSeverity,
    public val message: String,
    /** Technical detail, such as the file or values the message refers to. */
    public val details: String?,
    public val evidence: Map<String, List<String>>,
    public val cause: Throwable?,
)
