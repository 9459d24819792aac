package ai.melrora.stig.problems

/** A task's result does not meet what the task guarantees. */
public class PostconditionViolated(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.TOOLCHAIN, "postcondition-violated", "Postcondition violated", message, severity, message, details, emptyMap(), cause)
