/*
 * Gradle task that merges problem list files from earlier report tasks into one SARIF file.
 * Collected entries are grouped by category and problem id into rule records, and each entry is
 * also turned into a problem record for the writer. Output goes to a temporary sibling file that
 * is then moved over the target. After writing and logging, the task fails the build if the
 * collected report counted malformed records or contradictory identity groups, so the SARIF file
 * stays on disk for inspection.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.tasks.validation.StigModelCheckRuleRecord
import ai.melrora.stig.gradle.tasks.validation.modelResultKind
import ai.melrora.stig.gradle.tasks.validation.writeBoundedModelProblemsSarif
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.problems.StigProblemRecord
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Canonical problem aggregation is fast and must reflect the current report run.")
public abstract class StigAggregateProblemsSarifTask : DefaultTask() {
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val problemsFiles: ConfigurableFileCollection

    /**
     * Marked internal, so its location does not affect up-to-date checks; it is passed to both the
     * collector and the SARIF writer.
     */
    @get:Internal
    public abstract val projectRoot: DirectoryProperty

    /**
     * Declared as an input so a version change reruns the task; it is written as the SARIF tool
     * version.
     */
    @get:Input
    public abstract val stigVersion: Property<String>

    @get:OutputFile
    abstract val sarifFile: RegularFileProperty

    @TaskAction
    fun aggregate() {
        val report = collectStigProblems(problemsFiles.files, projectRoot.get().asFile)
        // Sorting the groups by rule id gives a stable rule order, and the first entry of each
        // group supplies the shared rule fields; for example, a problem id "x1" in category FOO
        // gives the id "foo/x1".
        val rules = report.problems.groupBy(::aggregateRuleId).toSortedMap().map { (ruleId, problems) ->
            val first = problems.first()
            // The viewpoint is used only when all entries in the group agree on exactly one value,
            // otherwise it is "notApplicable". Severity and evaluation evidence are parsed with
            // valueOf, so an unknown name throws. problemCount counts only FAIL results, while
            // resultCounts has an entry for every SarifKind, including zeros.
            StigModelCheckRuleRecord(
                id = ruleId,
                name = first.problemLabel,
                description = first.details.firstOrNull()
                    ?: "Canonical ${first.category.name.lowercase(Locale.ROOT)} problem '${first.problemId}'.",
                remediation = first.evidence["remediation"]?.firstOrNull()
                    ?: "Review the canonical problem evidence and correct the producing layer.",
                category = first.category,
                defaultSeverity = first.evidence["ruleDefaultSeverity"]?.singleOrNull()
                    ?.let(ai.melrora.stig.problems.ProblemSeverity::valueOf)
                    ?: first.severity,
                viewpoint = problems
                    .flatMap { it.evidence["viewpoint"].orEmpty() }
                    .distinct()
                    .singleOrNull()
                    ?.lowercase(Locale.ROOT)
                    ?: "notApplicable",
                problemCount = problems.count { modelResultKind(it.evidence) == SarifKind.FAIL },
                withoutIssueCount = 0,
                evaluation = first.evidence["ruleEvaluation"]?.singleOrNull()
                    ?.let(ai.melrora.stig.metamodels.create.RuleEvaluation::valueOf)
                    ?: ai.melrora.stig.metamodels.create.RuleEvaluation.EXECUTABLE,
                resultCounts = SarifKind.entries.associateWith { kind ->
                    problems.count { modelResultKind(it.evidence) == kind }
                },
            )
        }
        val output = sarifFile.get().asFile
        // The parent must exist before the temporary file is created in it; using the same
        // directory lets the move be atomic.
        output.parentFile.mkdirs()
        // Write to a temporary sibling first so the SARIF file is replaced atomically.
        val temporary = Files.createTempFile(output.parentFile.toPath(), ".stig-problems-sarif-", ".tmp")
        try {
            // Problems are passed as a callback, so each record is converted only as the writer
            // consumes it.
            Files.newBufferedWriter(temporary, Charsets.UTF_8).use { writer ->
                writeBoundedModelProblemsSarif(
                    problems = { consume -> report.problems.forEach { consume(it.asRecord()) } },
                    rules = rules,
                    projectRoot = projectRoot.get().asFile.toPath(),
                    toolVersion = stigVersion.get(),
                    output = writer,
                    toolName = "STIG Problem Aggregator",
                    inlineRuleRemediation = false,
                )
            }
            // ATOMIC_MOVE can throw on file systems that do not support it, which leaves the
            // existing SARIF file untouched.
            Files.move(temporary, output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this is a no-op; on failure it removes the partly written
            // file.
            Files.deleteIfExists(temporary)
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "wrote {} unique problem(s) from {} occurrence(s) → file://{}",
            report.uniqueProblems,
            report.totalOccurrences,
            output.absolutePath,
        )
        if (report.malformedOccurrences > 0 || report.contradictoryIdentities > 0) {
            throw GradleException(
                "${report.malformedOccurrences} malformed record(s) and ${report.contradictoryIdentities} " +
                    "contradictory identity group(s) made the aggregate untrustworthy. " +
                    "The derived SARIF was written to ${output.absolutePath}",
            )
        }
    }

    /**
     * Also used as the problemId in asRecord, so results match the ids of the rule records.
     */
    private fun aggregateRuleId(problem: StigProblemListEntry): String =
        "${problem.category.name.lowercase(Locale.ROOT)}/${problem.problemId}"

    /**
     * Multi-valued fields are flattened: producer tasks are joined with ", ", messages and details
     * with " | ". A blank details string becomes null, and semanticState is null unless exactly
     * one state exists.
     */
    private fun StigProblemListEntry.asRecord(): StigProblemRecord = StigProblemRecord(
        projectPath = projectPath,
        producerTask = producerTasks.joinToString(),
        category = category,
        problemId = aggregateRuleId(this),
        subjectId = subjectId,
        severity = severity,
        message = messages.joinToString(" | "),
        problemLabel = problemLabel,
        semanticState = semanticStates.singleOrNull(),
        details = details.joinToString(" | ").takeIf(String::isNotBlank),
        evidence = evidence,
    )
}
