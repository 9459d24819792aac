/*
 * Merges per-module model-check outputs into one project table and one project results file, and
 * renders HTML and Markdown summaries of the findings. writeProjectModelCheckReport picks input
 * files by name suffix and sorts them by path. It concatenates the table arrays in memory, and
 * streams each results array record by record through writeModelCheckResults. The summary
 * renderers work on ModelCheckViolation lists, which come from StigProblemRecord, and count them
 * by severity and by whether an issue is filed. Each nonzero count links to the findings page,
 * with query parameters added by modelCheckFindingsHref.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.docs.ModelCheckTableJson
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigRuleReference
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.tasks.validation.StigModelCheckRuleRecord
import ai.melrora.stig.gradle.tasks.validation.hasModelIssue
import ai.melrora.stig.metamodels.create.RuleDocumentation
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord

import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.util.Locale

import org.gradle.api.Task

/**
 * Per-module table inputs are found by this same "--model-check-table.json" suffix, so the project
 * file uses it too.
 */
internal const val STIG_PROJECT_MODEL_CHECK_TABLE =
    "stig/model-check/project--model-check-table.json"

/**
 * Per-module results inputs are matched by the "--model-check-results.json" suffix used in this
 * path.
 */
internal const val STIG_PROJECT_MODEL_CHECK_RESULTS =
    "stig/model-check/project--model-check-results.json"

/**
 * The log line names the table with a ".gz" suffix, but nothing here compresses the file.
 */
internal fun Task.logModelCheckReportPaths(resultsFile: File, tableFile: File) {
    stigReporter.lifecycle(
        StigLogEvent.SUMMARY,
        "Internal model-check JSON (complete diagnostic records and evidence; stays local): {}",
        resultsFile.toURI().toASCIIString(),
    )
    stigReporter.lifecycle(
        StigLogEvent.SUMMARY,
        "Report model-check JSON (display data; published with HTML as {}): {}",
        tableFile.name + ".gz",
        tableFile.toURI().toASCIIString(),
    )
}

/**
 * Returns the number of merged table entries whose "kind" is "fail". Sorting by
 * invariantSeparatorsPath keeps the merge order the same on every OS, whatever its path separator.
 */
internal fun writeProjectModelCheckReport(
    reports: Collection<File>,
    tableOutput: File,
    resultsOutput: File,
    maxTableBytes: Long = ModelCheckTableJson.DEFAULT_MAX_BYTES,
): Int {
    val mapper = jacksonObjectMapper()
    val table = mapper.createArrayNode()
    reports
        .filter { it.name.endsWith("--model-check-table.json") }
        .sortedBy { it.invariantSeparatorsPath }
        .forEach { table.addAll(ModelCheckTableJson.read(it)) }
    ModelCheckTableJson.write(tableOutput, table, maxTableBytes)
    // An entry with no "kind" field yields an empty string through path().asText(), so it is not
    // counted.
    val findingCount = table.count { it.path("kind").asText() == "fail" }

    // Streams every per-module results array into one combined array without loading whole files.
    writeModelCheckResults(resultsOutput) { consume ->
        reports
            .filter { it.name.endsWith("--model-check-results.json") }
            .sortedBy { it.invariantSeparatorsPath }
            .forEach { input ->
                mapper.factory.createParser(input).use { parser ->
                    require(parser.nextToken() == JsonToken.START_ARRAY) {
                        "Model-check report must contain an array: $input"
                    }
                    // Each element must be an object; a scalar or nested array fails the require
                    // with an IllegalArgumentException that names the input file.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        require(parser.currentToken == JsonToken.START_OBJECT) {
                            "Invalid model-check record: $input"
                        }
                        // readTree reads exactly one object from the current token, so only one
                        // record is held in memory at a time.
                        consume(mapper.readTree(parser))
                    }
                    // After the closing bracket, a null token means end of input. Any further
                    // content, such as a second array, is rejected.
                    require(parser.nextToken() == null) {
                        "Unexpected trailing model-check content: $input"
                    }
                }
            }
    }
    return findingCount
}

/**
 * records is a producer that is handed a consumer, and each node it passes to that consumer
 * becomes one element of the output array. The opening bracket is written before the producer runs
 * and the closing bracket after it returns. mkdirs runs first so a missing output directory does
 * not make opening the stream fail.
 */
internal fun writeModelCheckResults(
    file: File,
    records: (((JsonNode) -> Unit) -> Unit),
) {
    val mapper = jacksonObjectMapper()
    file.parentFile.mkdirs()
    file.outputStream().buffered().use { output ->
        mapper.factory.createGenerator(output).use { generator ->
            generator.writeStartArray()
            records(generator::writeTree)
            generator.writeEndArray()
        }
    }
}

/** A model-check finding as the summaries count it: its severity and whether an issue is filed for it. */
internal data class ModelCheckViolation(val severity: ProblemSeverity, val hasIssue: Boolean)

/**
 * hasIssue is derived from the record's evidence, not from its severity.
 */
internal fun StigProblemRecord.modelCheckViolation(): ModelCheckViolation =
    ModelCheckViolation(severity = severity, hasIssue = hasModelIssue(evidence))

/**
 * For example, "page.html#list" with INFO and withoutIssue gives
 * "page.html?severity=info&withoutIssue=true#list". If the part before '#' already has a '?', the
 * parameters are joined with '&'. With no parameters, href is returned unchanged.
 */
internal fun modelCheckFindingsHref(
    href: String,
    severity: ProblemSeverity? = null,
    withoutIssue: Boolean = false,
): String {
    val parameters = buildList {
        severity?.let { add("severity=${it.name.lowercase(Locale.ROOT)}") }
        if (withoutIssue) add("withoutIssue=true")
    }
    if (parameters.isEmpty()) return href
    val fragment = href.substringAfter('#', "")
    val presentationHref = href.substringBefore('#')
    val separator = if ('?' in presentationHref) '&' else '?'
    return buildString {
        append(presentationHref)
        append(separator)
        append(parameters.joinToString("&"))
        if (fragment.isNotEmpty()) append('#').append(fragment)
    }
}

/**
 * A zero count or a null href gives plain text, so empty categories are never links. The label is
 * appended directly, so callers pass its leading space.
 */
private fun findingCount(count: Int, label: String, href: String?): String =
    if (count == 0 || href == null) "$count$label"
    else """<a href="${escapeModelCheckHtml(href)}">$count$label</a>"""

/**
 * Starts with an "All severities" pair, then adds one pair per severity in enum order, joined with
 * " · ". INFO is left out unless at least one violation has it; other severities appear even at 0.
 * For example, [(INFO, filed), (INFO, not filed)] gives "All severities: 2 total / 1 without filed
 * issue" and an INFO pair with the same numbers.
 */
internal fun renderModelCheckSeveritySummary(
    violations: List<ModelCheckViolation>,
    findingsHref: String? = null,
): String {
    val counts = violations.groupingBy { it.severity }.eachCount()
    val unfiledCounts = violations.filterNot { it.hasIssue }.groupingBy { it.severity }.eachCount()
    return (
        listOf(
            "All severities: " +
                severitySummaryPair(findingsHref, violations.size, unfiledCounts.values.sum()),
        ) + ProblemSeverity.entries
            .filter { it != ProblemSeverity.INFO || it in counts }
            .map { severity ->
                "${StigIcon.forProblemSeverity(severity).toHtml()} ${
                    severity.name.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase() }
                }: " +
                    severitySummaryPair(
                        findingsHref,
                        counts[severity] ?: 0,
                        unfiledCounts[severity] ?: 0,
                        severity,
                    )
            }
        ).joinToString(" · ")
}

/**
 * The data attributes are written only when findingsSource is set; viewpoint is ignored without
 * it. Both values are HTML-escaped.
 */
internal fun renderModelCheckSummaryHeader(
    violations: List<ModelCheckViolation>,
    findingsHref: String,
    findingsSource: String? = null,
    viewpoint: String? = null,
): String = buildString {
    append("<div class=\"stig-model-check-summary\"")
    findingsSource?.let {
        append(" data-stig-review-findings-src=\"${escapeModelCheckHtml(it)}\"")
        viewpoint?.let { value ->
            append(" data-stig-review-findings-viewpoint=\"${escapeModelCheckHtml(value)}\"")
        }
    }
    appendLine(">")
    appendLine("<span>${renderModelCheckSeveritySummary(violations, findingsHref)}</span>")
    appendLine("</div>")
}

/**
 * Produces a Markdown table listing only EXECUTABLE rules, sorted by id.
 */
internal fun renderModelCheckRuleSummary(
    rules: List<StigModelCheckRuleRecord>,
    findings: Map<String, List<ModelCheckViolation>>,
    stigVersion: String,
    findingsHref: (String) -> String,
): String = buildString {
    appendLine("| Rule | Findings | Findings without filed issue |")
    appendLine("|------|---------|---------------|")
    rules.filter { it.evaluation == RuleEvaluation.EXECUTABLE }
        .sortedBy { it.id }
        .forEach { rule ->
            val execution = when {
                // The order of the checks matters: a rule selected for no scope reads "Not
                // selected" before the run count is looked at. With 2 of 5 selected scopes
                // evaluated, the label is "Incomplete (2/5 selected scopes run)".
                rule.selectedScopeCount == 0 -> "Not selected"
                rule.evaluatedScopeCount == 0 -> "Not run"
                rule.evaluatedScopeCount < rule.selectedScopeCount ->
                    "Incomplete (${rule.evaluatedScopeCount}/${rule.selectedScopeCount} selected scopes run)"
                else -> ""
            }
            val ruleViolations = findings[rule.id].orEmpty()
            val ruleLabel = buildString {
                append(
                    StigRuleReference.render(
                        id = rule.id,
                        name = rule.name,
                        severities = rule.possibleSeverities,
                        href = RuleDocumentation.url(rule.id, stigVersion),
                    ),
                )
                if (execution.isNotBlank()) append(" — $execution")
            }
            // A rule that ran on no scope shows a dash instead of "0", so "not run" is not
            // mistaken for "no findings".
            val totalCell =
                if (rule.evaluatedScopeCount > 0) renderModelCheckFindingCounts(
                    ruleViolations,
                    findingsHref(rule.id),
                ) else "—"
            val filingGapCell =
                if (rule.evaluatedScopeCount > 0) {
                    renderModelCheckFindingCounts(
                        ruleViolations,
                        findingsHref(rule.id),
                        withoutIssue = true,
                    )
                } else {
                    "—"
                }
            appendLine("| $ruleLabel | $totalCell | $filingGapCell |")
        }
}

/**
 * When withoutIssue is true, only unfiled findings are counted, and the result is a bare "0" if
 * none remain. Severity segments come from the unfiltered list, so a severity whose findings are
 * all filed still shows an unlinked 0 in the unfiled view.
 */
internal fun renderModelCheckFindingCounts(
    violations: List<ModelCheckViolation>,
    findingsHref: String,
    withoutIssue: Boolean = false,
): String =
    violations.filter { !withoutIssue || !it.hasIssue }.let { selected ->
        if (selected.isEmpty()) "0" else {
            val counts = selected.groupingBy { it.severity }.eachCount()
            (
                listOf(findingCount(selected.size, " total", modelCheckFindingsHref(findingsHref, withoutIssue = withoutIssue))) +
                    ProblemSeverity.entries
                        .filter { severity -> violations.any { it.severity == severity } }
                        .map { severity ->
                            "${StigIcon.forProblemSeverity(severity).toHtml()} ${
                                findingCount(
                                    counts[severity] ?: 0,
                                    " ${
                                        severity.name.lowercase(Locale.ROOT)
                                    }",
                                    modelCheckFindingsHref(findingsHref, severity, withoutIssue),
                                )
                            }"
                        }
                ).joinToString(" · ")
        }
    }

/**
 * '&' is replaced first so the ampersands of the entities added after it are not escaped again.
 */
private fun escapeModelCheckHtml(value: String): String =
    value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

/**
 * Both counts use the same severity filter; only the unfiled count adds withoutIssue=true. A null
 * findingsHref leaves both as plain text.
 */
private fun severitySummaryPair(
    findingsHref: String?,
    total: Int,
    unfiled: Int,
    severity: ProblemSeverity? = null,
): String =
    findingCount(total, " total", findingsHref?.let { modelCheckFindingsHref(it, severity) }) +
        " / " +
        findingCount(
            unfiled,
            " without filed issue",
            findingsHref?.let { modelCheckFindingsHref(it, severity, withoutIssue = true) },
        )
