/*
 * Builds the Markdown review for one analysis activity from a StigAnalysisReviewInput, and merges
 * it into an existing working review so that reviewer edits survive each regeneration.
 * renderAnalysisReviewMarkdown writes a generated region between the start and end markers. Each
 * editable sink cell ends with a hidden marker that holds the cell identity, the evidence
 * fingerprint and a digest of the generated seed text. On the next render these markers are parsed
 * back to decide whether a cell keeps its edit, is marked STALE or is reseeded.
 * writeAnalysisReviewArtifacts drives one activity: it prepares the evidence, builds the input,
 * writes JSON and templates and the optional working review, then registers the outputs and writes
 * the index. renderCombinedAnalysisReview puts several activities side by side and embeds each
 * one's generated region.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.process.ExecOperations
import java.io.File

/**
 * A working review keeps the text before this marker and after the end marker verbatim, so
 * reviewers must leave both markers in place.
 */
private const val REVIEW_START = "<!-- stig-review:generated:start -->"

private const val REVIEW_END = "<!-- stig-review:generated:end -->"

// Matches an editable table cell followed by its marker: cell id, evidence fingerprint and seed digest.
private val reviewCellPattern = Regex(
    """\|\s*([^|\n]*?)\s*<!-- stig-review-cell:([a-f0-9]{64}):([a-f0-9]{64}):([a-f0-9]{64}) -->"""
)

/**
 * Joins six values with newlines and digests them, so a given sink column keeps the same id across
 * regenerations. Renaming the project, activity, kind, ASIL, key or column orphans the earlier
 * assessment. The cell pattern reads back only 64 lowercase hex characters, so ids must have that
 * shape to be found again.
 */
fun reviewCellIdentity(
    input: StigAnalysisReviewInput,
    sink: StigReviewSink,
    column: String,
): String =
    reviewDigest(listOf(input.gradleProjectPath, input.activity,
                        sink.analysisKind, sink.asil, sink.key, column).joinToString("\n"))

/**
 * evidenceLink maps an artifact path to a link target. With no previousMarkdown, a fresh document
 * is produced. Otherwise the generated region is swapped into the old text, and edited cells are
 * carried over through their markers.
 */
fun renderAnalysisReviewMarkdown(
    input: StigAnalysisReviewInput,
    evidenceLink: (String) -> String = { "../$it" },
    previousMarkdown: String? = null,
    originalEvidenceLink: String? = null,
): String {
    // Only the first occurrence of each marker is checked. Missing markers, or an end marker
    // before the start, make the call throw instead of discarding the notes around them.
    require(previousMarkdown == null ||
            (previousMarkdown.indexOf(REVIEW_START) >= 0 &&
             previousMarkdown.indexOf(REVIEW_END) >
             previousMarkdown.indexOf(REVIEW_START))) {
        "Existing analysis review has no valid STIG generated region; refusing to overwrite review notes."
    }
    // Maps each cell id to its trimmed text, recorded fingerprint and seed digest. Duplicates are
    // rejected because toMap would otherwise keep only the last one without any warning.
    val oldCells = previousMarkdown
        ?.let { text ->
            val cells = reviewCellPattern.findAll(text).map {
                it.groupValues[2] to PreviousReviewCell(
                    it.groupValues[1].trim(), it.groupValues[3], it.groupValues[4])
            }.toList()
            require(cells.map { it.first }.distinct().size == cells.size) {
                "The working analysis review contains duplicate cell identities."
            }
            cells.toMap()
        } ?: emptyMap()
    // Collects every id rendered in this pass, so that edited cells whose id no longer appears can
    // be moved to the retired list.
    val cellIds = linkedSetOf<String>()
    // Anchors are prefixed with part of a project-path digest, so activities embedded together in
    // the combined review don't share anchor ids.
    val anchorPrefix = reviewDigest(input.gradleProjectPath).take(12)
    fun anchor(id: String): String = "$anchorPrefix-$id"
    // Returns the count if one is present, otherwise the row's availability text. If no row has
    // that id, it returns UNAVAILABLE.
    fun countValue(id: String): String =
        input.configuration.firstOrNull { it.id == id }?.let { it.count?.toString() ?: it.availability }
            ?: "UNAVAILABLE"

    // A cell whose text still hashes to its stored seed digest counts as unedited and takes the
    // new seed. An edited cell with the same fingerprint keeps its text. An edited cell with a new
    // fingerprint gets a STALE prefix. The marker then records the new fingerprint and seed, so on
    // the next render with unchanged evidence the STALE text counts as an edit and is kept as is.
    fun assessmentCell(id: String, current: StigReviewCell): String {
        cellIds += id
        // The seed is escaped before it is digested, so the digest matches the text that is
        // actually written into the table.
        val seed = reviewMarkdownText(current.text)
        // Only cells edited away from their generated seed are carried over.
        val old = oldCells[id]?.takeIf {
            reviewDigest(it.text) != it.seed
        }
        val value = when {
            old == null -> seed
            old.evidence == current.evidenceFingerprint -> old.text
            else -> "STALE (previous evidence ${old.evidence.take(12)}): ${old.text}"
        }
        // The marker stores this generation's fingerprint and seed digest, not the old ones, so
        // the next comparison is made against what was generated now.
        return "$value <!-- stig-review-cell:$id:${current.evidenceFingerprint}:${reviewDigest(seed)} -->"
    }

    fun sinkCell(sink: StigReviewSink, current: StigReviewCell): String =
        assessmentCell(reviewCellIdentity(input, sink, current.column), current)

    // Each table section lists only sinks whose analysisKind equals one of these ids. Sinks of
    // other kinds still appear under Sink evidence.
    val pairs = listOf(
        "data-and-control-flow" to "Expected propagation (data and control flow)",
        "cascading-faults" to "Cascading faults")

    // Escapes pipes so a value can't split a table cell, drops CR and turns LF into <br> so the
    // value stays on one table row.
    fun markdownValue(value: String): String = value.replace("|", "&#124;").replace("\r", "").replace("\n", "<br>")
    // The angle brackets let link targets contain spaces. The link text is escaped, but the target
    // comes unchanged from evidenceLink.
    fun link(path: String): String = "[${markdownValue(path)}](<${evidenceLink(path)}>)"

    // These notes are appended only on a first render. Later renders keep whatever follows the end
    // marker.
    val handwrittenNotes = "## Review notes\n\nRecord LLVM traces, comparisons, blockers, fixes, and the next required evidence here.\n"
    val builder = StringBuilder().apply {
        appendLine(REVIEW_START)
        appendLine("# Analysis review: ${markdownValue(input.activity)}")
        appendLine()
        appendLine("## Activity summary")
        appendLine()
        appendLine("Terms follow the [STIG glossary](https://docs.example/stig/glossary.html).")
        appendLine()
        appendLine("| Metric | Value |")
        appendLine("|---|---|")
        appendLine("| Activity report | ${markdownValue(input.activity)} |")
        // A sink present in both analysis kinds with the same ASIL and key is counted once,
        // because distinctBy ignores analysisKind.
        appendLine("| Logical sinks in each table | ${if (input.sinkInventoryAvailable) input.sinks.distinctBy { it.asil to it.key }.size
                                                    else "UNAVAILABLE"} |")
        appendLine("| Active activity transform rules | ${countValue("active-rules")} |")
        appendLine("| P5 final-module body-validation matches / configured final-body checks | ${countValue("p5-body-matched")} / ${countValue("p5-body-checked")} |")
        appendLine("| Missing required P5 definitions | ${countValue("p5-missing")} |")
        appendLine("| Captured CRITICAL | ${countValue("problems-critical")} |")
        appendLine("| Captured HIGH | ${countValue("problems-high")} |")
        appendLine()
        appendLine("Activity: `${input.gradleProjectPath}`. " +
                "Captured STIG: `${input.stigVersion}`. " +
                "Evidence identity: `${input.evidenceIdentity}`.")
        appendLine()
        appendLine("Captured pipeline: ${input.capture.mode ?: "UNAVAILABLE"} / " +
                   "${input.capture.status ?: "UNAVAILABLE"} / " +
                   "${input.capture.completeness ?: "UNAVAILABLE"}. " +
                   "Invocation: `${input.capture.invocationId ?: "UNAVAILABLE"}`.")
        appendLine()
        appendLine("Kotlin generated the counts and captured observations below. Edit marked sink cells and the review notes. Keep cell markers intact. Regeneration preserves assessments with the same evidence and marks changed evidence `STALE`. Generated counts and evidence quotations are refreshed from producer files.")
        appendLine()
        appendLine("`OK`, `ERROR`, `UNASSESSED`, `UNAVAILABLE`, `STALE`, and `N/A` are review statuses, not problem severities. `FLOW`/`NO_FLOW` describe observations, not pipeline correctness. An `OK` cell does not confirm a rule or accept a known gap."); appendLine()

        appendLine("## Configuration")
        appendLine()
        appendLine("| Stage / check | Count | Unit | Severity / status |")
        appendLine("|---|---:|---|---|")
        // A count links to its details anchor only when the row has subjects. Severity falls back
        // to availability when the count is null, and to an em dash when a count exists.
        input.configuration.forEach { row ->
            val countText = row.count?.toString() ?: row.availability
            val countCell =
                if (row.subjects.isEmpty()) countText
                else "[$countText](#${anchor(row.id)})"
            val severity = row.severity ?: if (row.count == null) row.availability else "—"
            appendLine("| ${markdownValue(row.check)} | $countCell | ${markdownValue(row.objectUnit)} | $severity |")
        }
        appendLine()
        appendLine("Captured problem counts group reports by activity, category, check, and affected item (`projectPath`, `category`, `problemId`, `subjectId`). Reports with the same four values count once, even when several tasks report them. A different affected function, transform rule, sink, or task forms a different group. These are counts of reported problem groups, not independent root causes or software signals.")
        appendLine()
        appendLine("For example, two functions failing one check count as two groups even if one checker bug causes both. Multiple findings reported for one transform rule count as one group. Stage rows can describe the same groups, so do not add their counts. Expand the problem rows for the affected items, actual reported messages, and captured evidence. Unselected registry rules and P3 declarations alone create no activity warning.")
        pairs.forEach { (analysisKind, title) ->
            appendLine(); appendLine("## $title"); appendLine()
            if (!input.sinkInventoryAvailable) {
                appendLine("UNAVAILABLE: the compiled interface inventory was not captured. " +
                           "Logical sink counts and comparisons are unavailable.")
                appendLine()
            }
            val sinks = input.sinks.filter { it.analysisKind == analysisKind }
            // Only the header text is renamed. Cell identities use each cell's own column value,
            // so this mapping doesn't affect carried-over assessments.
            val headers = analysisReviewColumns.map {
                when (it) {
                    "Initial LLVM" -> "Full LLVM"
                    "P3" -> "P3 LLVM"
                    "P5" -> "P5 LLVM"
                    "P3 vs initial" -> "P3 vs Full LLVM"
                    else -> it
                }
            }
            appendLine("| Sink | ASIL | ${headers.joinToString(" | ")} |")
            appendLine("|---|---|${analysisReviewColumns.joinToString("|") { "---" }}|")
            for (sink in sinks) {
                // This formula must stay identical to the one in Sink evidence, or the link from
                // the table no longer reaches its details anchor.
                val detailId = reviewDigest("$analysisKind\n${sink.asil}\n${sink.key}").take(16)
                appendLine("| [${markdownValue(sink.key)}](#${anchor(detailId)}) | ${sink.asil} | ${sink.cells.joinToString(" | ") { sinkCell(sink, it) }} |")
            }
            // When the inventory is unavailable, the UNAVAILABLE paragraph above already explains
            // the empty table, so this note is skipped.
            if (sinks.isEmpty() && input.sinkInventoryAvailable) {
                appendLine(); appendLine("The captured interface inventory contains zero logical sinks for this activity.")
            }
        }
        appendLine(); appendLine("## Count details")
        input.configuration.forEach { row ->
            appendLine()
            appendLine("<a id=\"${anchor(row.id)}\"></a>")
            appendLine("<details><summary>${markdownValue(row.check)} (${row.count ?: row.availability} ${row.objectUnit})</summary>")
            appendLine()
            // The note is written without escaping, so Markdown in it is rendered.
            if (row.note.isNotBlank()) appendLine("${row.note}\n")
            if (row.subjects.isNotEmpty()) {
                appendLine(
                    if (row.id.startsWith("problems-"))
                        "| Affected item | Problem and captured evidence | Exact LLVM symbols | Evidence |"
                    else "| Subject | Detail | Exact LLVM symbols | Evidence |")
                appendLine("|---|---|---|---|")
                row.subjects.forEach { subject ->
                    val symbols = subject.exactLlvmSymbols.joinToString("<br>") { markdownValue(it) }
                    // Source paths that are not captured artifacts are dropped without notice, so
                    // every link points at an archived file.
                    val paths = subject.sourcePaths.filter { path -> input.artifacts.any { it.path == path } }
                    appendLine(
                        "| ${markdownValue(subject.identity)} | ${markdownValue(subject.detail)} | $symbols | ${paths.joinToString("<br>") { link(it) }} |")
                }
            }
            appendLine()
            appendLine("</details>")
        }
        appendLine(); appendLine("## Transform semantic review")
        appendLine()
        appendLine("Review status and rationale belong to the shared project registry rule. UNKNOWN models still need a concrete model; LLVM observations and P5 validation are supporting evidence.")
        appendLine("Record the original effects and taint argument in the registry before setting reviewStatus = CONFIRMED. New rules produce HIGH warnings; modified rules produce MODERATE warnings.")
        appendLine()
        appendLine("| Shared registry rule | Review status | Original exact matches | P5 validation | Rationale |")
        appendLine("|---|---|---|---|---|")
        input.transforms.forEach { transform ->
            val status = transform.reviewStatus ?: "historical ${transform.historicalConfirmation ?: "UNAVAILABLE"}"
            // Matches are counted per kind and state pair. For example, two matches of kind A in
            // state S and one of kind B in state T give "2 A S, 1 B T". No matches gives the
            // fallback text.
            val originalCounts = transform.originalMatches
                .groupingBy { "${it.original.kind} ${it.original.state}" }
                .eachCount().entries.joinToString {
                    "${it.value} ${it.key}" } .ifEmpty { "none / unavailable" }
            appendLine(
                "| ${markdownValue(transform.identity)}<br>`${transform.kind}` | $status " +
                    "| $originalCounts | ${transform.p5Validation} " +
                    "| ${markdownValue(transform.reason)} |")
        }
        // The line appears only when the original evidence JSON was captured. The Markdown link
        // prefers originalEvidenceLink and otherwise goes through link().
        if (input.artifacts.any { it.path == "review/original_transform_evidence.json" }) {
            val originalLinkTarget = originalEvidenceLink?.let { "[review/original_transform_evidence.md](<$it>)" }
                ?: link("review/original_transform_evidence.md")
            appendLine()
            appendLine("Original definitions, resolved attributes, sret arguments, calls, writes and exact locations: $originalLinkTarget (${link("review/original_transform_evidence.json")}).")
        }
        appendLine(); appendLine("## Sink evidence")
        input.sinks.forEach { sink ->
            val detailId = reviewDigest("${sink.analysisKind}\n${sink.asil}\n${sink.key}").take(16)
            appendLine()
            appendLine("<a id=\"${anchor(detailId)}\"></a>")
            appendLine("<details><summary>${markdownValue(sink.key)} [${sink.asil}] — ${sink.analysisKind}</summary>")
            appendLine()
            appendLine("Exact LLVM endpoints: ${sink.llvmSymbols.joinToString { markdownValue(it) }.ifEmpty { "UNAVAILABLE" }}.")
            appendLine()
            appendLine("Selected source partition (not a contributor claim): " +
                       "${sink.selectedSources.joinToString { markdownValue(it) }.ifEmpty { "empty / unavailable; see applicability" }}.")
            sink.notes.forEach { appendLine(); appendLine(it) }
            if (sink.physicalRecords.isNotEmpty()) {
                appendLine()
                appendLine("| Physical record | LLVM callee | Captured leaked | Captured fact labels |")
                appendLine("|---|---|---|---|")
                sink.physicalRecords.forEach { record ->
                    appendLine("| ${markdownValue(record.id)} | ${markdownValue(record.calleeSymbol)} | " +
                               "${record.leaked ?: "UNAVAILABLE"} | " +
                               "${record.factLabels.joinToString("<br>") { markdownValue(it) }} |")
                }
            }
            appendLine()
            appendLine("Evidence: ${sink.evidencePaths.joinToString(", ") { link(it) }}.")
            appendLine()
            appendLine("</details>")
        }
        appendLine(); appendLine("<details><summary>Captured artifacts and fingerprints</summary>")
        appendLine()
        appendLine("| Artifact | Bytes | MiB | SHA-256 |")
        appendLine("|---|---:|---:|---|")
        // MiB is the byte count divided by 1048576, shown to three decimals. For example, 1572864
        // bytes gives 1.500. Locale.ROOT keeps the decimal point whatever the JVM locale is.
        input.artifacts.forEach { appendLine("| ${link(it.path)} | ${it.bytes} | ${"%.3f".format(java.util.Locale.ROOT, it.bytes / 1_048_576.0)} | `${it.sha256}` |") }
        appendLine()
        appendLine("</details>")
        appendLine(REVIEW_END)
    }
    val generated = builder.toString()
    // The blank line separates the end marker from the notes. On later renders that layout then
    // comes back as part of the suffix.
    if (previousMarkdown == null) return "$generated\n$handwrittenNotes"
    // The prefix and suffix are cut at the first occurrence of each marker and kept verbatim. The
    // suffix holds the review notes and any earlier retired history.
    val prefix = previousMarkdown.substringBefore(REVIEW_START)
    val suffix = previousMarkdown.substringAfter(REVIEW_END)
    // Edited assessments whose cell no longer exists are kept below the generated region.
    val retired = oldCells.filter { (id, previous) ->
        id !in cellIds && reviewDigest(previous.text) != previous.seed
    }
    // The history lines carry no cell markers, so they are not parsed as cells again. Because they
    // sit in the suffix, the next render keeps them once and does not duplicate them.
    val history = if (retired.isEmpty()) "" else buildString {
        appendLine()
        appendLine("<details><summary>Assessments whose logical sink or review cell is absent from current evidence (STALE)</summary>")
        appendLine()
        retired.forEach { (id, previous) ->
            appendLine("- Cell `$id`, evidence `${previous.evidence}`: ${previous.text}")
        }
        appendLine()
        appendLine("</details>")
        appendLine()
    }
    // trimEnd drops the generated text's final newline, so the old suffix follows the end marker
    // exactly as before, and repeated renders keep the same layout.
    return prefix + generated.trimEnd() + suffix + history
}

/**
 * Applies the same escaping as markdownValue. Seed digests are computed on this escaped form.
 */
fun reviewMarkdownText(text: String): String =
    text.replace("|", "&#124;").replace("\r", "").replace("\n", "<br>")

/**
 * Mutates items: it removes the old review entries and adds the new JSON and template entries. It
 * returns the input that was rendered.
 */
fun writeAnalysisReviewArtifacts(
    activity: String,
    projectPath: String,
    stigVersion: String,
    items: MutableMap<String, AnalysisEvidenceArchiveItem>,
    output: File,
    workingReview: File? = null,
    execOperations: ExecOperations? = null,
    progress: (String) -> Unit = {},
): StigAnalysisReviewInput {
    // Earlier review outputs are removed first so they are not fed into buildAnalysisReviewInput
    // as artifacts of this run.
    items.remove("review/analysis_alignment_input.json")
    items.remove("review/analysis_review.template.md")
    // Runs before the input is built, so whatever it adds to items is part of the input. Its
    // progress messages are prefixed with the activity.
    prepareOriginalTransformEvidence(items, output, execOperations) {
        progress("$activity: $it")
    }
    val input = buildAnalysisReviewInput(activity, projectPath, stigVersion, items.values)
    val links = items.mapValues { it.value.file.absolutePath }
    val originalEvidenceLink = output.resolve("original_transform_evidence.md").absolutePath
    output.mkdirs()
    val inputFile = output.resolve("analysis_alignment_input.json")
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(inputFile, input)
    // links::getValue throws for a path that isn't a key of items, so every path this render links
    // must be an archived item. This copy uses absolute local paths.
    output.resolve("analysis_review.template.md").writeText(
        renderAnalysisReviewMarkdown(input, links::getValue, originalEvidenceLink = originalEvidenceLink))
    val reviewFile = output.resolve("review/analysis_review.template.md")
    reviewFile.parentFile.mkdirs()
    // The archived copy uses the default relative links, so it still resolves from inside the
    // archive.
    reviewFile.writeText(renderAnalysisReviewMarkdown(input))
    if (workingReview != null) {
        // Canonical paths resolve symlinks and ".." segments before the containment check. If an
        // existing file has no valid markers, rendering throws before anything is written.
        require(!workingReview.canonicalFile.toPath().startsWith(output.canonicalFile.toPath())) {
            "The editable working review must be outside task-owned outputs."
        }
        val previous = workingReview.takeIf { it.isFile }?.readText()
        val rendered = renderAnalysisReviewMarkdown(
            input, links::getValue, previous,
            originalEvidenceLink = originalEvidenceLink)
        workingReview.parentFile.mkdirs()
        workingReview.writeText(rendered)
    }
    // These entries are added after rendering, so they appear in the evidence index but not among
    // the input's artifacts. Items with the same path are replaced.
    listOf(
        AnalysisEvidenceArchiveItem(
            inputFile, "review/analysis_alignment_input.json",
            "typed all-sink review facts and evidence identities"),
        AnalysisEvidenceArchiveItem(
            reviewFile, "review/analysis_review.template.md",
            "Kotlin-prefilled configuration and all-sink review tables")
    ).forEach { items[it.path] = it }
    writeAnalysisEvidenceIndex(
        output.resolve("review_evidence_index.json"),
        items.values, activity, projectPath, stigVersion)
    return input
}

fun renderCombinedAnalysisReview(inputs: List<StigAnalysisReviewInput>): String = buildString {
    fun escaped(value: String): String = value.replace("|", "&#124;").replace("\r", "").replace("\n", "<br>")
    appendLine("# Analysis review — activities"); appendLine()
    appendLine("Captured producer facts; editable assessments are in each activity's persistent working review.")
    appendLine()
    // Sorting by project path keeps column order stable between runs.
    val activities = inputs.sortedBy { it.gradleProjectPath }
    appendLine("| Check (unit) | " +
               activities.joinToString(" | ") { escaped(it.activity) } + " |")
    appendLine("|---|" + activities.joinToString("|") { "---" } + "|")
    // The rows are the union of check ids, in order of first appearance. An activity without a row
    // shows UNAVAILABLE.
    val checks = activities.flatMap { it.configuration }.distinctBy { it.id }
    checks.forEach { row ->
        appendLine(
            "| ${escaped(row.check)} (${row.objectUnit}) | " +
                activities.joinToString(" | ") { activity ->
                    activity.configuration.firstOrNull { it.id == row.id }
                        ?.let { "${it.count ?: it.availability}${it.severity?.let { severity -> " ($severity)" } ?: ""}" }
                        ?: "UNAVAILABLE"
                } + " |")
    }
    activities.forEach { activity ->
        appendLine()
        // For an artifact at output/review/original_transform_evidence.md, two parent steps reach
        // output. That yields the same output/original_transform_evidence.md path that
        // writeAnalysisReviewArtifacts uses.
        val originalLink = activity.artifacts.firstOrNull {
            it.path == "review/original_transform_evidence.md"
        }?.localPath?.let { java.io.File(it).parentFile.parentFile
            .resolve("original_transform_evidence.md").absolutePath }
        // Only the generated region between the markers is embedded. With no previous text, the
        // sink cells show their seeds, and paths without a local artifact fall back to "../"
        // links.
        appendLine(renderAnalysisReviewMarkdown(
            activity,
            { activity.artifacts.firstOrNull { artifact -> artifact.path == it }
                ?.localPath ?: "../$it" },
            originalEvidenceLink = originalLink
        ).substringAfter(REVIEW_START).substringBefore(REVIEW_END))
    }
}
