package ai.melrora.stig.problems

/** A file, symbol or other resource the task needs cannot be found. */
public class MissingResource(
    message: String,
    severity: ProblemSeverity = ProblemSeverity.CRITICAL,
    details: String? = null,
    cause: Throwable? = null,
) : StigProblem(ProblemCategory.CONFIGURATION, "missing-resource", "Missing resource", message, severity, message, details, emptyMap(), cause)
