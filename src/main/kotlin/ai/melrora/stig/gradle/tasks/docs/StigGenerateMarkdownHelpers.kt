/*
 * Turns `problems.jsonl` report files into table rows for generated Markdown, and checks the
 * headers of Dokka include Markdown files. `stigBuildTaskProblemTabulatorRows` parses each
 * non-blank line into a `StigProblemRecord` and passes it, or null if parsing failed, to
 * `stigTaskProblemRow`. That function builds an HTML-escaped display map plus a raw `review` map,
 * and `reviewSourceMetadata` resolves the evidence source file against the deepest matching git
 * root. `stigDokkaIncludeHeaderErrors` walks generated output, source roots and the provenance
 * file, collecting error strings instead of throwing. Both of its walks share
 * `validateModuleHeader`.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigSourceActions
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord
import ai.melrora.stig.review.ReviewIdentity
import ai.melrora.stig.review.ReviewSource
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Path
import java.util.Locale

/**
 * Only files named exactly `problems.jsonl` are read, in absolute-path order, so row order is
 * stable across runs.
 */
fun stigBuildTaskProblemTabulatorRows(
    problemsFiles: Iterable<File>,
    projectRootDir: File,
    sourceLinkContexts: List<CodeBrowserUrl.Context> = emptyList(),
    sourceActionSettings: StigSourceActions.Settings =
        StigSourceActions.Settings(false, false, false),
): List<Map<String, Any>> = problemsFiles
    .filter { it.isFile && it.name == "problems.jsonl" }
    .sortedBy { it.absolutePath }
    .flatMap { file ->
        val reportPath = file.relativeToOrSelf(projectRootDir).path.replace('\\', '/')
        val rawLines = file.readLines(Charsets.UTF_8)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // A file holding only blank lines contributes no rows.
        if (rawLines.isEmpty()) {
            emptyList<Map<String, Any>>()
        } else {
            rawLines.mapIndexed { index, raw ->
                val problem = runCatching {
                    // A line that fails to parse yields null instead of aborting the whole report,
                    // so it still appears as a malformed-record row.
                    jacksonObjectMapper().readValue(raw, StigProblemRecord::class.java)
                }.getOrNull()
                stigTaskProblemRow(file, reportPath, index + 1, problem, sourceLinkContexts, sourceActionSettings)
            }
        }
    }

/**
 * Every field has a fallback, so a null record still produces a complete row with id
 * `malformed-problem-record`, category `TOOLCHAIN` and severity `CRITICAL`.
 */
private fun stigTaskProblemRow(
    file: File,
    reportPath: String,
    reportLine: Int,
    problem: StigProblemRecord?,
    sourceLinkContexts: List<CodeBrowserUrl.Context>,
    sourceActionSettings: StigSourceActions.Settings,
): Map<String, Any> {
    val taskName = problem?.producerTask
        ?.takeIf { it.isNotBlank() }
        ?: file.parentFile?.name?.takeIf { it.isNotBlank() }
        ?: "unknown-task"
    val problemId = problem?.problemId?.takeIf { it.isNotBlank() } ?: "malformed-problem-record"
    // A missing label reuses the resolved id, which may itself be the malformed-record fallback.
    val problemLabel = problem?.problemLabel?.takeIf { it.isNotBlank() } ?: problemId
    val category = problem?.category?.name ?: "TOOLCHAIN"
    val severity = problem?.severity ?: ProblemSeverity.CRITICAL
    // Details and cause are appended on separate lines after the message. For example, message
    // "X", details "" and cause "Y" give "X\nY", and the newline later becomes `<br>` in the HTML
    // column.
    val message = if (problem == null) {
        "Canonical problem record could not be parsed."
    } else {
        buildString {
            append(problem.message.ifBlank { "Task problem reported." })
            val details = problem.details.orEmpty()
            val causeMessage = problem.causeMessage.orEmpty()
            listOf(details, causeMessage)
                .filter { it.isNotBlank() }
                .takeIf { it.isNotEmpty() }
                ?.let { suffix ->
                    append('\n')
                    append(suffix.joinToString("\n"))
                }
        }
    }
    // The first two settings flags are forced off for the report actions.
    val reportActions = StigSourceActions.resolve(
        absoluteFile = file.absolutePath,
        relativePath = reportPath,
        fileLine = reportLine,
        contexts = sourceLinkContexts,
        settings = sourceActionSettings.copy(false, false),
    )
    // An evidence entry with zero or several values is treated as absent.
    val entityId = problem?.evidence
        ?.get("entityId")
        ?.singleOrNull()
    val viewpoint = problem?.evidence
        ?.get("viewpoint")
        ?.singleOrNull()
    // Unlike the returned display map, these values are neither HTML-escaped nor wrapped in
    // `<code>`, and entries may be null. The `ideaUrl` here points at the `problems.jsonl` line,
    // not at the reported source file.
    val review = mapOf<String, Any?>(
        "reviewFindingKey" to problem?.let(ReviewIdentity::problemKey),
        "reviewTargetKey" to entityId?.let { ReviewIdentity.targetKey(it) },
        "reviewSource" to reviewSourceMetadata(
            file = problem?.evidence?.get("sourceFile")?.singleOrNull(),
            line = problem?.evidence?.get("sourceLine")?.singleOrNull()?.toIntOrNull(),
            contexts = sourceLinkContexts,
        ),
        "projectPath" to problem?.projectPath.orEmpty(),
        "category" to category,
        "subjectId" to problem?.subjectId.orEmpty(),
        "entityId" to entityId.orEmpty(),
        "viewpoint" to viewpoint.orEmpty(),
        "kind" to "fail",
        "severity" to severity.name.lowercase(Locale.ROOT),
        "ruleId" to problemId,
        "rule" to problemLabel,
        "task" to taskName,
        "message" to message,
        "location" to "$reportPath:$reportLine",
        "ideaUrl" to reportActions
            .firstOrNull { it.kind == StigSourceActions.Kind.IDEA }
            ?.url,
    )
    // Every free-text value goes through `stigTaskProblemEscapeHtmlText` before being embedded in
    // HTML. `severityRank` is the enum ordinal so rows can be sorted by severity, and `sourceKey`
    // keeps the plain relative path.
    return mapOf(
        "source" to "<code>${stigTaskProblemEscapeHtmlText(file.name)}</code>",
        "sourceKey" to reportPath,
        "task" to "<code>${stigTaskProblemEscapeHtmlText(taskName)}</code>",
        "projectPath" to stigTaskProblemEscapeHtmlText(problem?.projectPath.orEmpty()),
        "viewpoint" to stigTaskProblemEscapeHtmlText(viewpoint.orEmpty()),
        "category" to "<code>${stigTaskProblemEscapeHtmlText(category)}</code>",
        "severity" to "${stigTaskProblemSeverityIconHtml(severity)} ${severity.name.lowercase(Locale.ROOT)}",
        "severityRank" to severity.ordinal,
        "rule" to "<code>${stigTaskProblemEscapeHtmlText(problemLabel)}</code>",
        "message" to stigTaskProblemEscapeHtmlText(message).replace("\n", "<br>"),
        "location" to StigSourceActions.locationHtml(
            label = "$reportPath:$reportLine",
            actions = reportActions,
            codeLabel = true,
        ),
        "review" to review,
    )
}

/**
 * Maps an evidence source file to repository coordinates and links. A null file, an unparsable
 * path or no enclosing git root all return a default `ReviewSource`.
 */
internal fun reviewSourceMetadata(
    file: String?,
    line: Int?,
    contexts: List<CodeBrowserUrl.Context>,
): ReviewSource {
    if (file == null) return ReviewSource()
    // `Path.of` can throw on an invalid path string, so failure is caught and treated like a
    // missing file.
    val path = runCatching { Path.of(file).toAbsolutePath().normalize() }.getOrNull()
        ?: return ReviewSource()
    // When git roots are nested, the deepest one containing the file wins. For example, roots
    // `/repo` and `/repo/sub` with file `/repo/sub/a.kt` choose `/repo/sub`.
    val context = contexts
        .filter { path.startsWith(it.gitRoot.toAbsolutePath().normalize()) }
        .maxByOrNull { it.gitRoot.nameCount }
        ?: return ReviewSource()
    val relative = context.gitRoot.toAbsolutePath().normalize()
        .relativize(path)
        .toString()
        .replace('\\', '/')
    val repository = context.baseUrl.trimEnd('/')
    val repositoryPath = repository.substringAfter("://").substringAfter('/')
    // `commitSha` is filled only when the commit is 40 to 64 hex characters, while
    // `commitReference` keeps the raw value. `filePath` joins the trimmed remote path and the
    // relative path, dropping blank parts, so `/lib/` plus `src/A.kt` gives `lib/src/A.kt`.
    // `startLine` keeps only positive lines, and the URL builders receive 0 when no line is known.
    // The content hash is taken from the file's current bytes and stays empty if the file does not
    // exist.
    return ReviewSource(
        repositoryPathWithNamespace = repositoryPath,
        repositoryUrl = repository,
        commitSha = context.commit.takeIf { Regex("[a-fA-F0-9]{40,64}").matches(it) }.orEmpty(),
        commitReference = context.commit,
        filePath = listOf(context.remotePath.trim('/'), relative)
            .filter(String::isNotBlank)
            .joinToString("/"),
        startLine = line?.takeIf { it > 0 },
        sourceUrl = CodeBrowserUrl.buildSourceUrl(
            gitRoot = context.gitRoot,
            sourceFile = path.toString(),
            line = line ?: 0,
            context = context,
        ).orEmpty(),
        ideaUrl = CodeBrowserUrl.buildIdeaUrl(
            gitRoot = context.gitRoot,
            sourceFile = path.toString(),
            line = line ?: 0,
            context = context,
        ).orEmpty(),
        contentHash = path.toFile().takeIf(File::isFile)
            ?.let { ReviewIdentity.sha256(it.readBytes()) }
            .orEmpty(),
    )
}

/**
 * Delegates to `StigIcon` so the severity column uses the same icon mapping as other reports.
 */
private fun stigTaskProblemSeverityIconHtml(severity: ProblemSeverity): String {
    return StigIcon.forProblemSeverity(severity).toHtml()
}

/**
 * Ampersand has to be replaced first, or the ampersands added for &lt; and &gt; would be escaped a
 * second time.
 */
private fun stigTaskProblemEscapeHtmlText(raw: String): String =
    raw.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

/**
 * Returns human-readable errors, and an empty list means every check passed. Three checks run in
 * order: generated Markdown under `outputRoot`, hand-written Markdown under each source root, and
 * the provenance file's module header.
 */
fun stigDokkaIncludeHeaderErrors(
    outputRoot: File,
    sourceRoots: List<File>,
    provenanceFile: File?,
    expectedModuleName: String,
): List<String> {
    val errors = mutableListOf<String>()
    // A blank expected name turns off module-name comparisons and the provenance check, though
    // blank declared names are still reported.
    val normalizedExpectedModuleName = expectedModuleName.trim()

    if (outputRoot.isDirectory) {
        outputRoot.walkTopDown()
            .filter { it.isFile && it.extension.equals("md", ignoreCase = true) }
            .forEach { mdFile ->
                val relDisplay = mdFile.relativeTo(outputRoot).path.replace('\\', '/')
                val lines = mdFile.readLines(Charsets.UTF_8)
                // Generated lines are not trimmed, so an indented header fails the prefix checks
                // below.
                val firstNonBlank = lines.firstOrNull { it.isNotBlank() }
                when {
                    firstNonBlank == null ->
                        errors += "[generated] $relDisplay: empty file (no Dokka header)"
                    // `# Module` is accepted only in the root `module.md`, and the same header
                    // anywhere else is an error.
                    firstNonBlank.startsWith("# Module ") -> {
                        if (!isRootGeneratedModuleFile(outputRoot, mdFile)) {
                            errors += "[generated] $relDisplay: '# Module' header is only valid for root module.md, got: '$firstNonBlank'"
                        } else {
                            validateModuleHeader(
                                errors = errors,
                                normalizedExpectedModuleName = normalizedExpectedModuleName,
                                scope = "generated",
                                relDisplay = relDisplay,
                                firstNonBlank = firstNonBlank,
                                repairText = "— clean build output and rebuild",
                            )
                        }
                    }
                    // The prefixes include the trailing space, so a bare `# Package` line lands
                    // here. A line `# Package ` with the space reaches the blank-name check
                    // instead.
                    !firstNonBlank.startsWith("# Package ") ->
                        errors += "[generated] $relDisplay: first line must be '# Package <name>' or '# Module <name>', got: '$firstNonBlank'"
                    else -> {
                        val declaredPackage = firstNonBlank.removePrefix("# Package ").trim()
                        if (declaredPackage.isBlank()) {
                            errors += "[generated] $relDisplay: '# Package' header has blank package name"
                        } else {
                            // Skips leading blank lines and the header itself, then requires at
                            // least one non-blank line after it.
                            val hasContent = lines.dropWhile { it.isBlank() }.drop(1).any { it.isNotBlank() }
                            if (!hasContent) {
                                errors += "[generated] $relDisplay: no content after '# Package $declaredPackage' header"
                            } else {
                                val relPath = mdFile.parentFile.relativeTo(outputRoot)
                                    .path.replace('\\', '/')
                                // The directory path becomes a package name. For example,
                                // `com/x/package.md` expects `com.x`, and files directly in
                                // `outputRoot` give a blank name, which skips the comparison.
                                val expectedPackage = relPath.replace('/', '.').trim('.')
                                if (expectedPackage.isNotBlank() && declaredPackage != expectedPackage) {
                                    errors += "[generated] $relDisplay: package '$declaredPackage' does not match directory-derived '$expectedPackage' — clean build output and rebuild"
                                }
                            }
                        }
                    }
                }
            }
    }

    // In source roots, empty files and files with other headers are skipped silently, and no
    // content-after-header check is made.
    sourceRoots.filter { it.isDirectory }.forEach { sourceRoot ->
        sourceRoot.walkTopDown()
            .filter { it.isFile && (it.extension.equals("md", ignoreCase = true)) }
            .forEach { mdFile ->
                val firstNonBlank = mdFile.readLines(Charsets.UTF_8).firstOrNull { it.isNotBlank() } ?: return@forEach
                when {
                    firstNonBlank.startsWith("# Package ") -> {
                        val declaredPackage = firstNonBlank.removePrefix("# Package ").trim()
                        // Package directories are measured from each source root, not from
                        // `outputRoot`.
                        val relPath = sourceRoot.toPath().relativize(mdFile.parentFile.toPath())
                            .toString().replace('\\', '/')
                        val expectedPackage = relPath.replace('/', '.').trim('.')
                        if (expectedPackage.isNotBlank() && declaredPackage != expectedPackage) {
                            val relDisplay = mdFile.relativeTo(sourceRoot).path.replace('\\', '/')
                            errors += "[source] $relDisplay: package '$declaredPackage' does not match directory-derived '$expectedPackage' — fix manually or re-run stigInitElement"
                        }
                    }
                    firstNonBlank.startsWith("# Module ") -> {
                        val relDisplay = mdFile.relativeTo(sourceRoot).path.replace('\\', '/')
                        validateModuleHeader(
                            errors = errors,
                            normalizedExpectedModuleName = normalizedExpectedModuleName,
                            scope = "source",
                            relDisplay = relDisplay,
                            firstNonBlank = firstNonBlank,
                            repairText = "— fix manually",
                        )
                    }
                }
            }
    }

    // Unlike the other checks, lines here are trimmed before comparing, and an empty file compares
    // as "" and so is reported.
    if (provenanceFile != null && provenanceFile.isFile && normalizedExpectedModuleName.isNotBlank()) {
        val firstNonBlank = provenanceFile.useLines { lines ->
            lines.map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        }
        val expectedHeader = "# Module $normalizedExpectedModuleName"
        if (firstNonBlank != expectedHeader) {
            errors += "[generated] ${provenanceFile.name}: first line must be '$expectedHeader', got: '$firstNonBlank' — clean build output and rebuild"
        }
    }

    return errors
}

/**
 * The name match ignores case, and both directories are normalized to absolute paths so relative
 * or `..` forms of `outputRoot` still compare equal.
 */
private fun isRootGeneratedModuleFile(outputRoot: File, mdFile: File): Boolean =
    mdFile.name.equals("module.md", ignoreCase = true) &&
        mdFile.parentFile.toPath().toAbsolutePath().normalize() ==
        outputRoot.toPath().toAbsolutePath().normalize()

/**
 * Appends to the caller's list instead of returning a result. A blank declared name is always an
 * error, and a differing name is an error only when an expected name is set.
 */
private fun validateModuleHeader(
    errors: MutableList<String>,
    normalizedExpectedModuleName: String,
    scope: String,
    relDisplay: String,
    firstNonBlank: String,
    repairText: String,
) {
    val declaredModule = firstNonBlank.removePrefix("# Module ").trim()
    if (declaredModule.isBlank()) {
        errors += "[$scope] $relDisplay: '# Module' header has blank module name"
    } else if (normalizedExpectedModuleName.isNotBlank() && declaredModule != normalizedExpectedModuleName) {
        errors += "[$scope] $relDisplay: module name '$declaredModule' does not match expected '$normalizedExpectedModuleName' $repairText"
    }
}
