/*
 * Every public entry point funnels into record, which first appends the batch to the problems file
 * and then logs each problem. reportAll marks as failing only the problems that meet failAt,
 * recordAll marks none, and fail and failAll mark all of them. Whenever something fails, recording
 * comes before the throw, so the file holds the whole batch when the task stops.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import ai.melrora.stig.problems.StigProblemRecord
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.time.Clock
import java.time.Instant
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

/**
 * Problem reporter of a Gradle task: appends each problem to [problemsFile] as one canonical
 * [StigProblemRecord] line and reports it as a STIG event through [stigReporter] (or [logger] when
 * there is none). [failAt] is the threshold of [report] and [reportAll]: a problem at least that
 * severe fails the task, and without a threshold they only record.
 */
public class GradleStigProblemReporter(
    private val projectPath: String,
    private val taskName: String,
    private val logger: Logger,
    private val problemsFile: File,
    private val failAt: ProblemSeverity?,
    private val stigReporter: StigTaskReporter? = null,
    private val clock: Clock = Clock.systemUTC(),
) : StigProblemReporter {

    override fun report(problem: StigProblem) {
        // A single problem takes the same threshold path as a batch.
        reportAll(listOf(problem))
    }

    override fun reportAll(problems: List<StigProblem>) {
        // With failAt null this list is empty, so reportAll records and never throws. With failAt
        // set, a batch of three in which one problem meets it logs that one as an error and fails
        // for it alone.
        val failing = problems.filter { failAt != null && it.severity.isAtLeast(failAt) }
        record(problems, failing.toSet())
        if (failing.isNotEmpty()) throw failure(failing)
    }

    /**
     * This method always logs at warning level and never throws, whatever the severities.
     */
    override fun recordAll(problems: List<StigProblem>) {
        record(problems, emptySet())
    }

    override fun fail(problem: StigProblem): Nothing = failAll(listOf(problem))

    /**
     * Every problem counts as failing whatever failAt is, and the Nothing type lets callers use
     * the call as an expression.
     */
    override fun failAll(problems: List<StigProblem>): Nothing {
        record(problems, problems.toSet())
        throw failure(problems)
    }

    private fun record(problems: List<StigProblem>, failing: Set<StigProblem>) {
        // An empty batch writes nothing and does not create the directory.
        if (problems.isEmpty()) return
        problemsFile.parentFile?.mkdirs()
        // The batch is appended in one call, one JSON object per line, so records of earlier calls
        // and tasks stay in the file.
        problemsFile.appendText(
            problems.joinToString("") { MAPPER.writeValueAsString(it.toRecord()) + "\n" },
            Charsets.UTF_8,
        )
        // listOfNotNull drops the subjectId pair when it equals the message and the details pair
        // when there are no details.
        problems.forEach { problem ->
            val fields = listOfNotNull(
                "severity" to problem.severity.name,
                "category" to problem.category.name.lowercase(),
                "problemId" to problem.problemId,
                // The generic kinds use their message as subject; it is not repeated.
                ("subjectId" to problem.subjectId).takeIf { problem.subjectId != problem.message },
                problem.details?.let { "details" to it },
                "message" to problem.message,
            ).toTypedArray()
            // Without a StigTaskReporter, the Gradle logger gets only the severity and the
            // message. The other fields appear only in the file.
            when {
                stigReporter == null && problem in failing -> logger.error("{}: {} {}", taskName, problem.severity, problem.message)
                stigReporter == null -> logger.warn("{}: {} {}", taskName, problem.severity, problem.message)
                problem in failing -> stigReporter.error(StigLogEvent.WARNING, *fields)
                else -> stigReporter.warn(StigLogEvent.WARNING, *fields)
            }
        }
    }

    /**
     * The timestamp is read from the injected clock, which is the UTC system clock unless one is
     * passed. The cause fields stay null when the problem has no cause.
     */
    private fun StigProblem.toRecord(): StigProblemRecord = StigProblemRecord(
        projectPath = projectPath,
        producerTask = taskName,
        category = category,
        problemId = problemId,
        subjectId = subjectId,
        severity = severity,
        message = message,
        problemLabel = problemLabel,
        details = details,
        evidence = evidence,
        causeType = cause?.javaClass?.name,
        causeMessage = cause?.message,
        causeStackTrace = cause?.stackTraceToString(),
        timestamp = Instant.now(clock).toString(),
    )

    /** One line per problem, then where the records are, with the first cause attached. */
    private fun failure(problems: List<StigProblem>): GradleException = GradleException(
        buildString {
            // For a task named t with two problems, this yields "t failed with 2 problem(s):" and
            // then one "- SEVERITY message" line per problem.
            append(taskName).append(" failed with ").append(problems.size).append(" problem(s):")
            problems.forEach { problem ->
                append("\n- ").append(problem.severity).append(' ').append(problem.message)
                // Null or blank details add nothing to the line.
                problem.details?.takeIf(String::isNotBlank)?.let { append(" (").append(it).append(')') }
            }
            // Only the first non-null cause among the problems becomes the exception's cause.
            append("\nSee ").append(problemsFile.absolutePath)
        },
        problems.firstNotNullOfOrNull { it.cause },
    )

    private companion object {
        // One mapper serializes every record of every reporter instance.
        val MAPPER = jacksonObjectMapper()
    }
}
