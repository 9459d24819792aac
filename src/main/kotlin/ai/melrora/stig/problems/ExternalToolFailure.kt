package ai.melrora.stig.problems

/** An external tool that the task runs has failed. */
public class ExternalToolFailure(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.TOOLCHAIN, "external-tool-failure", "External tool failure", message, severity, message, details, emptyMap(), cause)
