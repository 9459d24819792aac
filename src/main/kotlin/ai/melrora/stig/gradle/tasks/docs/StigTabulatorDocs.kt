/*
 * Builds the HTML for a Tabulator-backed build provenance table. Each repository record becomes a
 * map of pre-rendered HTML cells: a reference badge with branch, a short commit with source
 * actions and an optional review link, a UTC commit time found through a caller-supplied git
 * runner, and a remote label. Each map also carries the raw name as repositoryKey.
 * stigRenderTabulatorTable serializes such rows to JSON inside a script element, placed beside
 * empty toolbar and table containers. The commit and remote cells both rely on codeBrowserContext
 * and fall back to muted placeholders when it yields null or nothing resolves.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.gradle.config.StigRepoBuildProvenance
import ai.melrora.stig.gradle.support.StigSourceActions
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Renders a Tabulator wrapper with its row data embedded as JSON. */
internal fun stigRenderTabulatorTable(
    tableKind: String,
    label: String,
    rows: List<Map<String, Any?>>
): String = buildString {
    // The tableKind and label values are attribute-escaped, so quotes or angle brackets in them
    // cannot break out of the attribute.
    appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"${escapeHtmlAttribute(tableKind)}\">")
    appendLine("<div class=\"stig-tabulator-toolbar\" aria-label=\"${escapeHtmlAttribute(label)} table controls\"></div>")
    appendLine("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"${escapeHtmlAttribute(label)}\"></div>")
    appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
    // Rewriting "</" as "<\/" stops a "</script>" inside any cell string from ending the script
    // element early. JSON reads "\/" as "/", so the parsed rows are unchanged.
    appendLine(ObjectMapper().writeValueAsString(rows).replace("</", "<\\/"))
    appendLine("</script>")
    appendLine("</div>")
}

/** Builds Tabulator rows for repository build provenance. */
internal fun stigBuildProvenanceTabulatorRows(
    repoRows: List<StigRepoBuildProvenance>,
    sourceActionSettings: StigSourceActions.Settings = StigSourceActions.Settings(true, false, true),
    runGitCommand: (File, List<String>) -> String?
): List<Map<String, Any>> =
    repoRows.map { row ->
        mapOf(
            "repository" to "<code>${escapeHtmlText(row.name)}</code>",
            "repositoryKey" to row.name,
            "reference" to referenceCell(row),
            "commit" to commitCell(row, sourceActionSettings),
            "time" to timeCell(row, runGitCommand),
            "remote" to remoteCell(row, sourceActionSettings)
        )
    }

/**
 * The label is the visible badge text and the title becomes its tooltip.
 */
private data class ReferenceLabel(val label: String, val title: String)

/**
 * Matching trims and upper-cases first, so " explicit " yields Pinned. Any other value is shown
 * trimmed, and a blank value is shown as "Unknown".
 */
private fun referenceLabel(raw: String): ReferenceLabel =
    when (raw.trim().uppercase()) {
        "HEAD" -> ReferenceLabel("Head", "Commit currently checked out in this repository.")
        "EXPLICIT" -> ReferenceLabel("Pinned", "Explicitly configured provenance commit.")
        "PARENT" -> ReferenceLabel("Parent", "Parent of the checked-out commit used for this repository.")
        else -> ReferenceLabel(raw.trim().ifBlank { "Unknown" }, "Unrecognized provenance reference mode.")
    }

/**
 * A blank branch reads as "detached HEAD" only when the root is an existing directory; otherwise
 * it reads as "branch not available".
 */
private fun branchLabel(row: StigRepoBuildProvenance): String =
    row.branch.ifBlank { if (row.root.isDirectory) "detached HEAD" else "branch not available" }

private fun referenceCell(row: StigRepoBuildProvenance): String {
    val ref = referenceLabel(row.commitMode)
    return buildString {
        append(badgeCell(ref.label, ref.title))
        append("<br><span class=\"stig-provenance-subtext\">")
        append(escapeHtmlText(branchLabel(row)))
        append("</span>")
    }
}

private fun commitCell(row: StigRepoBuildProvenance, sourceActionSettings: StigSourceActions.Settings): String {
    // A blank commit is folded into the "UNKNOWN" sentinel, so both cases give the same muted
    // cell.
    val commit = row.commit.ifBlank { "UNKNOWN" }
    if (commit == "UNKNOWN") return mutedCell("not resolved", "Commit could not be resolved.")
    // Only the first eight characters are displayed, while the full commit goes into the title
    // attribute.
    val shortCommit = commit.take(8)
    // Without a remote URL the context is null, the action list stays empty, and the commit
    // renders as plain code with no link.
    val commitActions = codeBrowserContext(row)
        ?.let {
            StigSourceActions.resolveRepositoryTarget(
                it,
                StigSourceActions.RepositoryTarget.COMMIT,
                sourceActionSettings
            )
        }
        ?: emptyList()
    // Only the URL of the first VIEW action becomes the commit link; every action is still
    // rendered after it by toHtml.
    val commitUrl = commitActions.firstOrNull { it.kind == StigSourceActions.Kind.VIEW }?.url
    val commitHtml = if (commitUrl != null) {
        "<a class=\"stig-provenance-link\" href=\"${escapeHtmlAttribute(commitUrl)}\" target=\"_blank\" rel=\"noopener noreferrer\" title=\"${escapeHtmlAttribute(commit)}\"><code>${escapeHtmlText(shortCommit)}</code></a>"
    } else {
        "<code title=\"${escapeHtmlAttribute(commit)}\">${escapeHtmlText(shortCommit)}</code>"
    }
    val reviewUrl = row.reviewUrl.validHttpUrl()
    val reviewHtml = if (reviewUrl != null) {
        val label = row.reviewLabel.ifBlank { "Code review" }
        "<br><a class=\"stig-provenance-link stig-provenance-review-link\" href=\"${escapeHtmlAttribute(reviewUrl)}\" target=\"_blank\" rel=\"noopener noreferrer\">${escapeHtmlText(label)}</a>"
    } else ""
    return "<span class=\"stig-source-location\">$commitHtml${StigSourceActions.toHtml(commitActions)}</span>$reviewHtml"
}

private fun timeCell(
    row: StigRepoBuildProvenance,
    runGitCommand: (File, List<String>) -> String?
): String {
    val timestamp = commitTimestampUtc(row, runGitCommand)
    // The string "unknown" is the sentinel that commitTimestampUtc returns when it has no commit
    // or git gives no output.
    if (timestamp == "unknown") {
        return mutedCell("not available", "Commit timestamp could not be resolved.")
    }
    // One escaped value feeds the datetime, filter, title and wa-format-date attributes, so all of
    // them agree.
    val escapedTimestamp = escapeHtmlAttribute(timestamp)
    return buildString {
        append("<time datetime=\"")
        append(escapedTimestamp)
        append("\" data-stig-filter=\"")
        append(escapedTimestamp)
        append("\" title=\"UTC: ")
        append(escapedTimestamp)
        append("\">")
        append("<wa-format-date date=\"")
        append(escapedTimestamp)
        append("\" year=\"numeric\" month=\"short\" day=\"2-digit\" hour=\"2-digit\" minute=\"2-digit\" second=\"2-digit\" time-zone-name=\"short\">")
        append(escapeHtmlText(timestamp))
        append("</wa-format-date>")
        append("</time>")
    }
}

private fun remoteCell(row: StigRepoBuildProvenance, sourceActionSettings: StigSourceActions.Settings): String {
    // Without a remote URL the cell ends here, before any label or actions are built.
    val codeBrowserContext = codeBrowserContext(row)
        ?: return mutedCell("not configured", "No remote URL was available for this repository.")
    val remoteCode = remoteDisplayLabel(codeBrowserContext.baseUrl, codeBrowserContext.remotePath)
    // A null root URL means the repository location cannot be resolved, so the cell degrades to a
    // muted placeholder.
    CodeBrowserUrl.buildRepositoryRootUrl(codeBrowserContext)
        ?: return mutedCell("not configured", "Repository location could not be resolved.")
    val sourceActions = StigSourceActions.resolveRepositoryTarget(
        codeBrowserContext,
        StigSourceActions.RepositoryTarget.ROOT,
        sourceActionSettings
    )
    // The remote label is wrapped in a link when a VIEW action exists and is a plain span
    // otherwise.
    val remoteLabel = sourceActions.firstOrNull { it.kind == StigSourceActions.Kind.VIEW }
        ?.let { viewAction ->
            "<a class=\"stig-provenance-link stig-source-location-label\" href=\"${escapeHtmlAttribute(viewAction.url)}\" target=\"_blank\" rel=\"noopener noreferrer\">${escapeHtmlText(remoteCode)}</a>"
        }
        ?: "<span class=\"stig-source-location-label\">${escapeHtmlText(remoteCode)}</span>"
    return "<span class=\"stig-source-location\">$remoteLabel${StigSourceActions.toHtml(sourceActions)}</span>"
}

private fun commitTimestampUtc(row: StigRepoBuildProvenance, runGitCommand: (File, List<String>) -> String?): String {
    // Blank and "UNKNOWN" commits skip the git call entirely.
    val commit = row.commit.takeIf { it.isNotBlank() && it != "UNKNOWN" } ?: return "unknown"
    // The %cI format makes git print the committer date in strict ISO 8601 with its offset. A null
    // result from the runner maps to "unknown".
    val isoTimestamp = runGitCommand(row.root, listOf("show", "-s", "--format=%cI", commit))
        ?: return "unknown"
    return normalizeIsoTimestampToUtc(isoTimestamp)
}

/**
 * A parsed value is shifted to the same instant in UTC, so a +02:00 time moves back two hours and
 * ends in Z. Input that does not parse is returned unchanged.
 */
private fun normalizeIsoTimestampToUtc(rawIso: String): String =
    runCatching {
        OffsetDateTime.parse(rawIso).withOffsetSameInstant(ZoneOffset.UTC).toString()
    }.getOrDefault(rawIso)

private fun remoteDisplayLabel(remoteUrl: String, remotePath: String): String {
    val baseLabel = remoteUrl
        .removePrefix("https://")
        .removePrefix("http://")
        .removeSuffix(".git")
        .trimEnd('/')
    return if (remotePath.isNotBlank()) "$baseLabel/$remotePath" else baseLabel
}

/**
 * The value is trimmed first; null is returned unless it starts with an http or https scheme.
 */
private fun String.validHttpUrl(): String? =
    trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }

/**
 * The tooltip defaults to the label, and both pass through the HTML escapers.
 */
private fun badgeCell(label: String, title: String = label): String =
    "<span class=\"stig-provenance-badge\" title=\"${escapeHtmlAttribute(title)}\">${escapeHtmlText(label)}</span>"

private fun mutedCell(label: String, title: String = label): String =
    "<span class=\"stig-provenance-muted\" title=\"${escapeHtmlAttribute(title)}\">${escapeHtmlText(label)}</span>"

/**
 * The ampersand is replaced first. Otherwise the "&" in the "&lt;" and "&gt;" it has just produced
 * would be escaped again.
 */
private fun escapeHtmlText(raw: String): String =
    raw
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

/**
 * Double quotes are escaped on top of the text escaping because every attribute in this file is
 * written in double quotes.
 */
private fun escapeHtmlAttribute(raw: String): String =
    escapeHtmlText(raw)
        .replace("\"", "&quot;")

/** The code browser of the repository [row] names; null without a remote URL. */
private fun codeBrowserContext(row: StigRepoBuildProvenance): CodeBrowserUrl.Context? =
    row.remoteUrl.takeIf(String::isNotBlank)?.let { remoteUrl ->
        CodeBrowserUrl.Context(row.root.toPath(), remoteUrl, row.commit, row.remotePath, row.codeBrowser, row.editRef.ifBlank { null })
    }
