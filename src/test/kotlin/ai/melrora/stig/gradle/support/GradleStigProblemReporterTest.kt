/*
 * Checks GradleStigProblemReporter by sending a mix of problems through one reporter that has a
 * HIGH threshold and an event sink, then parsing the problems and events JSONL files. Records from
 * every call, including a second reporter built on the same file, are appended in call order.
 * report, reportAll and fail test each problem against the threshold: problems at HIGH or above
 * throw a GradleException, and fail throws whatever the severity. Only the reporter given the
 * event sink writes events, one per problem, and the problems that fail the task are logged at
 * error level.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.GradleException
import org.gradle.api.logging.Logging
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The canonical problem records and events that every problem-producing task writes through its reporter. */
class GradleStigProblemReporterTest {
    /**
     * JUnit gives each test its own empty folder.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `problems become canonical records and events, and fail the task from the threshold on`() {
        // The stigCheck subfolder is never created here, so reading the file later shows that the
        // reporter creates it.
        val problemsFile = File(dir, "stigCheck/problems.jsonl")
        val eventsFile = File(dir, "events.jsonl")
        val logger = Logging.getLogger(GradleStigProblemReporterTest::class.java)
        // This sink appends one JSON event per line to eventsFile. It is passed last to the
        // reporter, so every problem that reporter handles is also written as an event.
        val events = StigTaskReporter(logger, StigEventArea.MODEL, "check", ":pump:stigCheck", ":pump", "pump", eventsFile)
        // HIGH is the failure threshold.
        val reporter = GradleStigProblemReporter(":pump", "stigCheck", logger, problemsFile, ProblemSeverity.HIGH, events)

        // MODERATE is below HIGH, so this call only records the problem and emits a warning. Its
        // third argument ends up in details, and its message becomes the subjectId.
        reporter.report(PostconditionViolated("Report is empty.", ProblemSeverity.MODERATE, "report.json"))
        // recordAll writes the canonical problem as given, keeping its category, subject and
        // evidence. Although it is CRITICAL, it does not throw, and its event is at level warn.
        reporter.recordAll(
            listOf(
                CanonicalStigProblem(
                    category = ProblemCategory.SPECIFICATION,
                    problemId = "element-asil-mismatch",
                    problemLabel = "Element ASIL mismatch",
                    subjectId = "element-asil",
                    severity = ProblemSeverity.CRITICAL,
                    message = "element ASIL mismatch",
                    evidence = mapOf("configuredAsil" to listOf("B")),
                ),
            ),
        )
        // reportAll records both problems before it throws. The exception message lists only the
        // HIGH one, because LOW is below the threshold.
        val reached = assertThrows<GradleException> {
            reporter.reportAll(listOf(InvalidConfiguration("bazelBinary is blank", ProblemSeverity.HIGH), MissingResource("cache gone", ProblemSeverity.LOW)))
        }
        assertTrue("HIGH bazelBinary is blank" in reached.message!!, reached.message)
        assertFalse("cache gone" in reached.message!!, reached.message)
        val cause = IllegalStateException("no module")
        // fail throws even though no severity was given, and it keeps the original exception as
        // the cause.
        val failed = assertThrows<GradleException> { reporter.fail(PreconditionViolated("moduleLl must be configured.", cause = cause)) }
        assertSame(cause, failed.cause)
        // Without a threshold, reporting never fails.
        GradleStigProblemReporter(":pump", "stigCheck", logger, problemsFile, null)
            .reportAll(listOf(PostconditionViolated("Run plan is empty.")))

        // Each line is one complete JSON record.
        val records = problemsFile.readLines().map { jacksonObjectMapper().readValue(it, StigProblemRecord::class.java) }
        // The order follows the calls. The ids of problems built from types are the kebab-case
        // form of the type name, while the canonical problem keeps its own id.
        assertEquals(
            listOf("postcondition-violated", "element-asil-mismatch", "invalid-configuration", "missing-resource", "precondition-violated", "postcondition-violated"),
            records.map { it.problemId },
        )
        assertTrue(records.all { it.schemaVersion == 1 && it.projectPath == ":pump" && it.producerTask == "stigCheck" })
        val canonical = records[1]
        assertEquals(ProblemCategory.SPECIFICATION to "element-asil", canonical.category to canonical.subjectId)
        assertEquals(mapOf("configuredAsil" to listOf("B")), canonical.evidence)
        assertEquals(listOf(ProblemSeverity.MODERATE, ProblemSeverity.CRITICAL), records.map { it.severity }.take(2))
        assertEquals("report.json" to "Report is empty.", records[0].details to records[0].subjectId)
        // Index 4 is the precondition record: it was given no severity, yet its severity is
        // CRITICAL, and it records the cause's class name and stack trace.
        val precondition = records[4]
        assertEquals(ProblemSeverity.CRITICAL to IllegalStateException::class.java.name, precondition.severity to precondition.causeType)
        assertTrue(precondition.causeStackTrace!!.startsWith("java.lang.IllegalStateException: no module"))

        // One event per problem; the ones that fail the task are errors, the LOW one beside them is not.
        val eventLines = eventsFile.readLines()
        // Five events: one from report, one from recordAll, two from reportAll and one from fail.
        // The reporter without a sink adds none.
        assertEquals(5, eventLines.size)
        assertTrue(eventLines.all { "\"event\":\"WARNING\"" in it })
        // The levels are error only for the HIGH problem and the precondition, the two that threw,
        // and warn for the rest, including the CRITICAL record written by recordAll.
        assertEquals(listOf("warn", "warn", "error", "warn", "error"), eventLines.map { Regex("\"level\":\"(\\w+)\"").find(it)!!.groupValues[1] })
        assertTrue("\"severity\":\"MODERATE\"" in eventLines[0] && "\"details\":\"report.json\"" in eventLines[0], eventLines[0])
    }
}
