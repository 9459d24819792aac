package ai.melrora.stig.problems

/** A configured value is missing or not valid. */
public class InvalidConfiguration(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.CONFIGURATION, "invalid-configuration", "Invalid configuration", message, severity, message, details, emptyMap(), cause)
