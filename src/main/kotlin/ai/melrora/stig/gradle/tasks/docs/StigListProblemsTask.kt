/*
 * Collects the problem records that tasks append as JSON lines to `problems.jsonl` files and turns
 * them into one deduplicated, sorted report. Each non-blank line is parsed and validated; a line
 * that fails becomes a CRITICAL placeholder record rather than being dropped. Records are grouped
 * by project, category, problem id and subject. A group is either merged into one entry or, if its
 * records disagree, replaced by a single contradiction entry. The task writes the whole report as
 * pretty-printed JSON first, and only then parses the severity and category options to print the
 * selected problems.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.tasks.validation.modelResultKind
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * One Jackson mapper with Kotlin support, used both to read each line and to write the report
 * file.
 */
private val problemMapper = jacksonObjectMapper()

/**
 * Files not named exactly `problems.jsonl` are ignored. The rest are read in absolute-path order,
 * so group contents and the first-seen label come out the same on every run whatever order the
 * collection gives.
 */
fun collectStigProblems(files: Iterable<File>, rootDirectory: File): StigProblemListReport {
    // Within each identity, occurrences keep file-then-line order; mergeCompatibleProblems relies
    // on this when it picks the first non-null label.
    val occurrences = LinkedHashMap<StigProblemIdentity, MutableList<StigProblemOccurrence>>()
    var occurrenceCount = 0
    var malformedInputCount = 0
    files.asSequence()
        .filter { it.isFile && it.name == "problems.jsonl" }
        .sortedBy { it.absolutePath }
        .forEach { file ->
            val normalizedPath = file.relativeToOrSelf(rootDirectory).path.replace(File.separatorChar, '/')
            file.useLines(Charsets.UTF_8) { lines ->
                lines.forEachIndexed { index, line ->
                    val rawLine = line.trim()
                    // Blank lines are skipped but still advance the index, so reported line
                    // numbers match the file.
                    if (rawLine.isEmpty()) return@forEachIndexed
                    // The index starts at 0, hence the +1 for a 1-based line number in
                    // malformed-record subjects.
                    val occurrence = parseStigProblemOccurrence(rawLine, normalizedPath, index + 1)
                    val identity = StigProblemIdentity(
                        occurrence.record.projectPath,
                        occurrence.record.category,
                        occurrence.record.problemId,
                        occurrence.record.subjectId,
                    )
                    // A malformed line's placeholder has subject `file:line`, so every bad line
                    // stays its own entry and is never merged with another.
                    occurrences.getOrPut(identity) { mutableListOf() }.add(occurrence)
                    occurrenceCount++
                    if (occurrence.malformed) malformedInputCount++
                }
            }
        }
    // Counts identities, not records: a group of five conflicting records adds one.
    var contradictionCount = 0
    // Records sharing an identity are merged unless they disagree on severity, semantic state or model result kind.
    val entries = occurrences.map { (identity, grouped) ->
        val severities = grouped.map { it.record.severity }.distinct()
        // Records without a semantic state are left out, so null plus "open" is one state and
        // still merges, while "open" plus "closed" is a contradiction.
        val states = grouped.mapNotNull { it.record.semanticState }.distinct()
        val resultKinds = grouped.map { modelResultKind(it.record.evidence) }.distinct()
        // Any single disagreement is enough, e.g. two records with severities HIGH and LOW and the
        // same state give severities.size == 2 and a contradiction entry.
        if (severities.size > 1 || states.size > 1 || resultKinds.size > 1) {
            contradictionCount++
            contradictionProblem(identity, grouped)
        } else {
            // A group always holds at least one occurrence, so a non-contradicting group has
            // exactly one severity and single() succeeds.
            mergeCompatibleProblems(identity, grouped, severities.single())
        }
    }.sortedWith(compareBy<StigProblemListEntry>(
        { it.severity.ordinal }, { it.projectPath }, { it.category.ordinal }, { it.problemId }, { it.subjectId },
    ))
    // uniqueProblems counts final entries, with each contradiction entry counted as one problem.
    return StigProblemListReport(
        occurrenceCount,
        entries.size,
        malformedInputCount,
        contradictionCount,
        entries,
    )
}

/**
 * Every list field is deduplicated and sorted, so the entry does not depend on input order except
 * problemLabel, which is the first non-null label or else the problem id.
 */
private fun mergeCompatibleProblems(
    identity: StigProblemIdentity,
    occurrences: List<StigProblemOccurrence>,
    severity: ProblemSeverity,
): StigProblemListEntry {
    val records = occurrences.map { it.record }
    return StigProblemListEntry(
        projectPath = identity.projectPath,
        category = identity.category,
        problemId = identity.problemId,
        subjectId = identity.subjectId,
        problemLabel = records.firstNotNullOfOrNull { it.problemLabel } ?: identity.problemId,
        severity = severity,
        semanticStates = records.mapNotNull { it.semanticState }.distinct().sorted(),
        messages = records.map { it.message }.distinct().sorted(),
        details = records.mapNotNull { it.details }.distinct().sorted(),
        evidence = mergeEvidence(records.flatMap { it.evidence.entries }),
        producerTasks = records.map { it.producerTask }.distinct().sorted(),
        causeTypes = records.mapNotNull { it.causeType }.distinct().sorted(),
        causeMessages = records.mapNotNull { it.causeMessage }.distinct().sorted(),
        causeStackTraces = records.mapNotNull { it.causeStackTrace }.distinct().sorted(),
        timestamps = records.mapNotNull { it.timestamp }.distinct().sorted(),
        sourceFiles = occurrences.map { it.sourceFile }.distinct().sorted(),
        occurrenceCount = occurrences.size,
    )
}

/**
 * Values under the same key from all records are pooled, deduplicated and sorted, and keys are
 * sorted too: {"a":["y"]} and {"a":["x","y"]} give {"a":["x","y"]}.
 */
private fun mergeEvidence(entries: List<Map.Entry<String, List<String>>>): Map<String, List<String>> =
    entries.groupBy { it.key }
        .mapValues { (_, values) -> values.flatMap { it.value }.distinct().sorted() }
        .toSortedMap()

/**
 * Replaces a conflicting group with one CRITICAL TOOLCHAIN entry. Its subject packs the original
 * category, id and subject, so distinct conflicts do not collapse into each other. Each record is
 * summarised as `producer:severity:state:kind:message`, with a missing state written as
 * "unspecified".
 */
private fun contradictionProblem(
    identity: StigProblemIdentity,
    occurrences: List<StigProblemOccurrence>,
): StigProblemListEntry {
    val contradictingRecords = occurrences.map {
        "${it.record.producerTask}:${it.record.severity}:${it.record.semanticState ?: "unspecified"}:${modelResultKind(it.record.evidence).sarifValue}:${it.record.message}"
    }.distinct().sorted()
    return StigProblemListEntry(
        projectPath = identity.projectPath,
        category = ProblemCategory.TOOLCHAIN,
        problemId = "contradictory-problem-records",
        subjectId = "${identity.category}:${identity.problemId}:${identity.subjectId}",
        problemLabel = "Contradictory problem records",
        severity = ProblemSeverity.CRITICAL,
        messages = listOf(
            "Canonical problem '${identity.problemId}' for '${identity.subjectId}' has incompatible severity or semantic state or model result kind.",
        ),
        evidence = mapOf("records" to contradictingRecords),
        producerTasks = occurrences.map { it.record.producerTask }.distinct().sorted(),
        sourceFiles = occurrences.map { it.sourceFile }.distinct().sorted(),
        occurrenceCount = occurrences.size,
    )
}

/**
 * With no severity filter and an empty category set, every problem passes.
 */
fun filterStigProblems(
    problems: List<StigProblemListEntry>,
    exactSeverity: ProblemSeverity?,
    minimumSeverity: ProblemSeverity?,
    categories: Set<ProblemCategory> = emptySet(),
): List<StigProblemListEntry> = problems.filter { problem ->
    // An exact severity takes precedence over the minimum severity.
    val severityMatches = when {
        exactSeverity != null -> problem.severity == exactSeverity
        // Only consulted when no exact severity is given; isAtLeast on ProblemSeverity decides
        // which severities count as at least the minimum.
        minimumSeverity != null -> problem.severity.isAtLeast(minimumSeverity)
        else -> true
    }
    // An empty category set means no category filter.
    severityMatches && (categories.isEmpty() || problem.category in categories)
}

/**
 * Each failure step yields null instead of throwing: unparsable JSON gives a null tree, a
 * non-object skips conversion, and a conversion failure gives a null record.
 */
private fun parseStigProblemOccurrence(rawLine: String, sourceFile: String, lineNumber: Int): StigProblemOccurrence {
    val tree = runCatching { problemMapper.readTree(rawLine) }.getOrNull()
    val record = tree?.takeIf { it.isObject }?.let { runCatching { problemMapper.treeToValue(it, StigProblemRecord::class.java) }.getOrNull() }
    val invalidReason = validateProblemRecord(tree, record)
    // Only a record that parsed and passed every check is kept as it is.
    if (invalidReason == null && record != null) return StigProblemOccurrence(record, sourceFile, malformed = false)
    // Reaching here means invalidReason is non-null, because validateProblemRecord returns null
    // only when the record is non-null. The raw line is kept in details so the bad input can be
    // seen in the report.
    return StigProblemOccurrence(
        record = StigProblemRecord(
            projectPath = ":",
            producerTask = "stigListProblems",
            category = ProblemCategory.TOOLCHAIN,
            problemId = "malformed-problem-record",
            subjectId = "$sourceFile:$lineNumber",
            severity = ProblemSeverity.CRITICAL,
            message = "Malformed canonical problem record in '$sourceFile' at line $lineNumber: $invalidReason.",
            problemLabel = "Malformed problem record",
            details = rawLine,
            evidence = mapOf("source" to listOf("$sourceFile:$lineNumber")),
        ),
        sourceFile = sourceFile,
        malformed = true,
    )
}

/**
 * Checks run in order and only the first failing reason is reported, so a record with both a wrong
 * schemaVersion and a blank message reports only the version.
 */
private fun validateProblemRecord(tree: JsonNode?, record: StigProblemRecord?): String? = when {
    tree == null -> "invalid JSON"
    !tree.isObject -> "JSON value is not an object"
    record == null -> "record does not match the canonical schema or contains an unknown enum value"
    record.schemaVersion != 1 -> "unsupported schemaVersion=${record.schemaVersion}; expected 1"
    record.projectPath.isBlank() -> "projectPath is blank"
    record.producerTask.isBlank() -> "producerTask is blank"
    record.problemId.isBlank() -> "problemId is blank"
    record.subjectId.isBlank() -> "subjectId is blank"
    record.message.isBlank() -> "message is blank"
    // A record whose evidence makes modelResultKind throw is rejected here, so it cannot throw
    // later during grouping.
    runCatching { modelResultKind(record.evidence) }.isFailure -> "invalid model result kind"
    else -> null
}

/** One problem as the problem files name it: project, category, problem id and subject. */
data class StigProblemIdentity(
    val projectPath: String,
    val category: ProblemCategory,
    val problemId: String,
    val subjectId: String,
)

/** One line of a `problems.jsonl`, the file it came from, and whether it was malformed. */
data class StigProblemOccurrence(val record: StigProblemRecord, val sourceFile: String, val malformed: Boolean)

/** The problems of one identity, merged from all their occurrences. */
data class StigProblemListEntry(
    val projectPath: String,
    val category: ProblemCategory,
    val problemId: String,
    val subjectId: String,
    val problemLabel: String,
    val severity: ProblemSeverity,
    val semanticStates: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val details: List<String> = emptyList(),
    val evidence: Map<String, List<String>> = emptyMap(),
    val producerTasks: List<String> = emptyList(),
    val causeTypes: List<String> = emptyList(),
    val causeMessages: List<String> = emptyList(),
    val causeStackTraces: List<String> = emptyList(),
    val timestamps: List<String> = emptyList(),
    val sourceFiles: List<String> = emptyList(),
    val occurrenceCount: Int = 1,
)

/** All problems of the build, deduplicated: how many lines were read, merged, malformed and contradictory. */
data class StigProblemListReport(
    val totalOccurrences: Int,
    val uniqueProblems: Int,
    val malformedOccurrences: Int,
    val contradictoryIdentities: Int,
    val problems: List<StigProblemListEntry>,
)

/**
 * `stigListProblems` (root): reads every `build/stig/<task>/problems.jsonl` of the build, writes the whole
 * deduplicated list to [outputFile] and prints the problems that the filters select (`--severity` exactly,
 * else `--min-severity` and above; `--category`, repeatable).
 */
@DisableCachingByDefault(because = "Lists the problems the build has now.")
abstract class StigListProblemsTask : DefaultTask() {
    /**
     * Everything in this collection is tracked as input, but only files named `problems.jsonl` are
     * read.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val problemsFiles: ConfigurableFileCollection

    /**
     * Used only to make source paths relative, so it is not tracked as an input.
     */
    @get:Internal
    abstract val rootDirectory: DirectoryProperty

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @get:Input
    @get:Optional
    @get:Option(option = "severity", description = "List only problems of this severity (CRITICAL, HIGH, MODERATE, LOW, INFO).")
    abstract val severity: Property<String>

    @get:Input
    @get:Optional
    @get:Option(option = "min-severity", description = "List only problems of this severity or a more severe one.")
    abstract val minimumSeverity: Property<String>

    @get:Input
    @get:Option(option = "category", description = "List only problems of this category (SPECIFICATION, CONFIGURATION, TOOLCHAIN); repeatable.")
    abstract val categories: ListProperty<String>

    /**
     * The empty default lets categories.get() succeed when `--category` is never given.
     */
    init {
        categories.convention(emptyList())
    }

    @TaskAction
    fun list() {
        // The full report is built and written before the filter options are checked, so an
        // unknown option value still leaves an up-to-date report file behind before the task
        // fails.
        val report = collectStigProblems(problemsFiles.files, rootDirectory.get().asFile)
        val file = outputFile.get().asFile
        // The report may be the first file in its directory.
        file.parentFile.mkdirs()
        problemMapper.writerWithDefaultPrettyPrinter().writeValue(file, report)
        // An absent option stays null; an unknown name fails the task, as ProblemSeverity.parse
        // returns null for it.
        fun severityOption(name: String, raw: String?) = raw?.let {
            ProblemSeverity.parse(it) ?: throw GradleException("--$name: unknown severity '$it'")
        }
        val selected = filterStigProblems(
            report.problems,
            exactSeverity = severityOption("severity", severity.orNull),
            minimumSeverity = severityOption("min-severity", minimumSeverity.orNull),
            categories = categories.get().map { raw ->
                ProblemCategory.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
                    ?: throw GradleException("--category: unknown category '$raw'")
            }.toSet(),
        )
        // Summary: unique problems, lines read, report path and how many passed the filters.
        logger.lifecycle(
            "stigListProblems: {} problem(s) from {} occurrence(s) → {}; {} selected",
            report.uniqueProblems, report.totalOccurrences, file.absolutePath, selected.size,
        )
        // One line per selected problem, with all its distinct messages joined by " | ".
        selected.forEach { problem ->
            logger.lifecycle(
                "{} {} {} {} [{}]: {}",
                problem.severity, problem.category, problem.projectPath, problem.problemId, problem.subjectId,
                problem.messages.joinToString(" | "),
            )
        }
    }
}
