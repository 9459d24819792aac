package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.tasks.validation.StigModelCheckRuleRecord
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {
    companion object {
        /**
         * Fixed order of viewpoint names. isViewpointSource also uses it as the set of directory
         * names that count as viewpoints.
         */
        private val MODEL_VIEWPOINT_ORDER = listOf(
            "requirements",
            "operations",
            "api",
            "kmp",
            "development",
            "deployment",
            "security",
            "privacy",
            "human"
        )

private fun reportGradleFailure(message: String, exception: Throwable?) {
    throw GradleException(message, exception)
}

private fun detailsMarkdown(
    task: StigGenerateMarkdownTask,
    checkResultsAnchor: String,
    viewpointTitle: String,
    violations: List<ResultEntry>,
    executableRules: List<StigModelCheckRuleRecord>,
    ruleUrls: Map<String, String>,
    tableFile: File,
    jsonFile: File,
    problems: List<ResultEntry>,
    imagesPrefix: String
): String = buildString {
    appendLine("<a id=\"${task.escapeHtmlAttribute(checkResultsAnchor)}\"></a>")
    appendLine()
    appendLine("## $viewpointTitle Check Results")
    appendLine()
    appendLine(checkResultsSeveritySummary(task, violations))
    appendLine()
    appendLine("| Rule | Results |")
    appendLine("|------|---------|")
    // Only rules that evaluated every selected scope get a row. Partly evaluated rules are listed
    // under line 72 instead, and rules with no selected scope appear in neither place.
    executableRules
        .filter { it.selectedScopeCount > 0 && it.evaluatedScopeCount == it.selectedScopeCount }
        .forEach { (ruleId) ->
            val count = violations.count { it.ruleId == ruleId }
            val results = if (count == 0) {
                "Passed"
            } else {
                val href = task.escapeHtmlAttribute(findingsHref(tableFile, viewpointTitle, imagesPrefix, ruleId))
                "<a href=\"$href\">$count violations</a>"
            }
            val ruleUrl = ruleUrls[ruleId]
            val ruleLabel = if (ruleUrl != null) {
                "<a href=\"${task.escapeHtmlAttribute(ruleUrl)}\"><code>${task.escapeHtmlAttribute(ruleId)}</code></a>"
            } else {
                "`$ruleId`"
            }
            appendLine("| $ruleLabel | $results |")
        }
    // A rule is incomplete when it evaluated fewer scopes than it selected, for example 2 of 5.
    val incompleteRules = executableRules.filter { it.selectedScopeCount > it.evaluatedScopeCount }
    if (incompleteRules.isNotEmpty()) {
        appendLine()
        appendLine("Executable checks did not complete: ${incompleteRules.joinToString(", ") { incompleteRuleLabel(it) }}.")
    }
    // This also fires when executableRules is empty.
    if (executableRules.none { it.evaluatedScopeCount > 0 }) {
        appendLine()
        appendLine("No executable checks were run.")
    }
    appendLine()
    val tableSrc = task.escapeHtmlAttribute(findingsHref(tableFile, viewpointTitle, imagesPrefix))
    appendLine(
        "<a class=\"stig-model-check-findings\" " +
            "data-stig-review-findings-src=\"${task.escapeHtmlAttribute("$imagesPrefix/${tableFile.name}")}\" " +
            "href=\"$tableSrc\">View all ${violations.size} violations</a>"
    )
    appendLine()
    val jsonHref = task.escapeHtmlAttribute("$imagesPrefix/${jsonFile.name}")
    appendLine(
        "<a class=\"stig-model-check-results-download\" href=\"$jsonHref\" download>" +
            "Download all ${problems.size} check results (JSON)</a>"
    )
    appendLine()
}

private fun resolveLocation(projectRootPath: Path, record: StigProblemRecord): ResultLocation? {
    // A missing sourceFile, or one with more than one value, gives no location.
    val rawFile = record.evidence["sourceFile"]?.singleOrNull() ?: return null
    val filePath = Paths.get(rawFile)
    // Normalizing removes ".." segments before the startsWith check. Path.startsWith compares
    // whole name elements, not text.
    val absolute = if (filePath.isAbsolute) filePath.normalize() else projectRootPath.resolve(filePath).normalize()
    val line = record.evidence["sourceLine"]?.singleOrNull()?.toIntOrNull()
    // Paths under the project root are shown relative, with forward slashes. Any other path stays
    // absolute.
    val relativePath = if (absolute.startsWith(projectRootPath)) {
        projectRootPath.relativize(absolute).toString().replace('\\', '/')
    } else {
        absolute.toString().replace('\\', '/')
    }
    val label = if (line != null) "$relativePath:$line" else relativePath
    // A missing or non-numeric sourceLine is stored as line 0, and the label then has no ":line"
    // suffix.
    return ResultLocation(label, absolute.toString(), relativePath, line ?: 0)
}

/**
 * An index past the end gives an empty string rather than throwing.
 */
private fun listValue(values: List<String>, index: Int): String = values.getOrNull(index)?.trim().orEmpty()

// Runs git in the given root with the arguments collected as a list.
private fun runGitInRoot(task: StigGenerateMarkdownTask, root: File, args: List<String>): String =
    task.runGitCommand(root, *args.toTypedArray())

/**
 * This builds a dotted package from the parent directory relative to the root. For example,
 * root/a/requirements/X.kt gives "a.requirements".
 */
private fun viewpointPackageName(sourceRoot: File, file: File): String = file.parentFile
    .relativeTo(sourceRoot)
    .invariantSeparatorsPath
    .replace('/', '.')

private fun modelCheckViewpointPackages(sourceRoot: File): List<String> = sourceRoot.walkTopDown()
    .filter(::isViewpointSource)
    .map { viewpointPackageName(sourceRoot, it) }
    .toList()

private fun moduleMarkdownFile(directory: File): File = directory.resolve("module.md")

private fun String.trimValue(): String = trim()

/**
 * Matching needs the whole line to equal the marker exactly, with no trimming.
 */
private fun containsStartMarker(startMarker: String, file: File): Boolean =
    file.useLines { lines -> lines.any { it == startMarker } }

private fun forEachProblemNode(problems: List<ResultEntry>, problemMapper: ObjectMapper, consume: (JsonNode) -> Unit) {
    problems.forEach { problem ->
        consume(problemMapper.valueToTree(problem.record))
    }
}

private fun Path.toAbsoluteNormalizedText(): String = toAbsolutePath().normalize().toString()

private fun File.asPath(): Path = toPath()

/**
 * Jackson throws on malformed JSON and returns null for a literal JSON null.
 */
private fun parseProblem(mapper: ObjectMapper, line: String): StigProblemRecord? =
    mapper.readValue(line, StigProblemRecord::class.java)

private fun isStigCheckModelProblem(problem: StigProblemRecord): Boolean = problem.producerTask == "stigCheckModel"

private fun isMarkdownFile(file: File): Boolean = file.isFile && file.extension.equals("md", ignoreCase = true)

private fun isStaleFile(staleFileNames: Set<String>, file: File): Boolean = file.name in staleFileNames

private fun isCheckResultsFile(checkResultsFileName: String, file: File): Boolean =
    file.isFile && file.name == checkResultsFileName

private fun isInViewpoint(targetViewpoint: String, file: File): Boolean = file.parentFile?.name == targetViewpoint

/**
 * Only .kt and .md files whose direct parent directory is named after a viewpoint count here.
 */
private fun isViewpointSource(file: File): Boolean = file.isFile &&
    file.extension in setOf("kt", "md") &&
    file.parentFile.name in MODEL_VIEWPOINT_ORDER

private fun isOutsideViewpoint(targetViewpoint: String, file: File): Boolean = !isInViewpoint(targetViewpoint, file)

/**
 * This uses the same dotted-path form as viewpointPackageName, so both values can be compared
 * directly.
 */
private fun isUnexpectedPackage(expectedPackages: Set<String>, outputRoot: File, file: File): Boolean =
    file.parentFile.relativeTo(outputRoot).invariantSeparatorsPath.replace('/', '.') !in expectedPackages

private fun isModuleDirectory(file: File): Boolean = file.isDirectory
    }

}
