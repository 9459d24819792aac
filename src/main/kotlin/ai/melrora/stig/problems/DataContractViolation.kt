package ai.melrora.stig.problems

/** An artifact does not have the content or shape its producer and consumers agree on. */
public class DataContractViolation(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.TOOLCHAIN, "data-contract-violation", "Data contract violation", message, severity, message, details, emptyMap(), cause)
