package ai.melrora.stig.problems

/**
 * Records a task's problems and decides when they fail the task. [report] and [reportAll] fail
 * only for problems at or above the reporter's failure threshold; [fail] and [failAll] always
 * fail; [recordAll] never does.
 */
public interface StigProblemReporter {
    /** Records [problem]; fails when it reaches the failure threshold. */
    public fun report(problem: StigProblem)

    /** Records every problem, then fails when any of them reaches the failure threshold. */
    public fun reportAll(problems: List<StigProblem>)

    /** Records every problem without failing. */
    public fun recordAll(problems: List<StigProblem>)

    /** Records [problem] and fails. */
    public fun fail(problem: StigProblem): Nothing

    /** Records every problem and fails. */
    public fun failAll(problems: List<StigProblem>): Nothing
}
