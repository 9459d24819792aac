/*
 * Builds two blocks of text for flow-gap evidence. One is a console summary of archive paths with
 * their encryption and git status. The other is README text for an archive that records how it was
 * produced and points to the manifest.
 */
package ai.melrora.stig.gradle.tasks.analysis

fun renderAnalyzeFlowGapSummary(
    archivePaths: List<String>,
    forceAdded: Boolean,
    passwordProtected: Boolean,
): String = buildString {
    // The list is normalized again here, so callers may pass unsorted lists with repeats.
    val archives = archivePaths.distinct().sorted()
    // The backslash escape prints a literal dollar sign, giving `$stig` instead of string
    // interpolation.
    appendLine("Review the listed archives with the installed `\$stig` skill:")
    if (passwordProtected) appendLine("Protection: AES-256; transmit the password separately.")
    else appendLine("Protection: none (archive contents are unencrypted).")
    if (archives.isEmpty()) {
        appendLine("No flow-gap evidence ZIP was generated.")
    } else {
        archives.forEach { appendLine("- $it") }
    }
    // Uses append rather than appendLine, so the result has no trailing newline.
    if (forceAdded) append("Git: archives were force-added; no commit or push was performed.")
    else append("Git: archives were not staged; no commit or push was performed.")
}

/**
 * trimIndent strips the shared leading spaces and the blank first and last lines, and ${'$'} again
 * yields a literal dollar sign; one newline is then added at the end.
 */
fun renderFlowGapArchiveReadme(
    activity: String,
    gradleProjectPath: String,
    stigVersion: String,
    evidenceMode: String,
    passwordProtected: Boolean,
    sourceIncluded: Boolean,
): String = """
    # STIG flow-gap evidence

    This archive was produced by STIG $stigVersion for `$gradleProjectPath` (`$activity`). Its analysis evidence mode is
    `$evidenceMode`; source snapshots are ${if (sourceIncluded) "included" else "not included"}; archive payloads are
    ${if (passwordProtected) "AES-256 encrypted" else "not encrypted"}.

    `evidence_manifest.json` is the authoritative content index and records the schema, workflow-contract compatibility,
    file roles, sizes, and SHA-256 hashes. Per-gap facts are in `flow_gaps.json` and `tabulator_tables.json`.

    Invoke the installed `${'$'}stig` skill and ask it to investigate the flow gaps in this extracted archive. The skill owns
    the review procedure and authorization boundaries; this README is only a provenance and entry-point note.
""".trimIndent() + "\n"
