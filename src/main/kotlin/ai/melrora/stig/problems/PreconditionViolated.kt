package ai.melrora.stig.problems

/** A task's configuration or inputs do not meet what the task requires before it runs. */
public class PreconditionViolated(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.CONFIGURATION, "precondition-violated", "Precondition violated", message, severity, message, details, emptyMap(), cause)
