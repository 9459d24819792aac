package ai.melrora.stig.problems

/** A problem whose identity and evidence the reporting task states itself. */
public class CanonicalStigProblem(
    category: ProblemCategory,
    problemId: String,
    problemLabel: String? = null,
    subjectId: String,
    severity: ProblemSeverity,
    message: String,
    details: String? = null,
    evidence: Map<String, List<String>> = emptyMap(),
    cause: Throwable? = null,
) : StigProblem(category, problemId, problemLabel, subjectId, severity, message, details, evidence, cause)
