package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.tasks.validation.modelResultKind
import ai.melrora.stig.gradle.tasks.validation.modelRuleExecutionSummary
import ai.melrora.stig.gradle.tasks.validation.readModelRuleInventory
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.metamodels.highway.Viewpoint
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.work.DisableCachingByDefault

/**
 * Generates Dokka Markdown documentation.
 */
@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {
    @get:InputDirectory
    abstract val elementDir: DirectoryProperty

    @get:Optional
    @get:InputDirectory
    abstract val projectRoot: DirectoryProperty

    @get:InputFiles
    @get:org.gradle.api.tasks.Optional
    abstract val dokkaSourceRoots: ConfigurableFileCollection

    @get:InputFile
    @get:org.gradle.api.tasks.Optional
    abstract val modelCheckProblemsFile: RegularFileProperty

    @get:InputFile
    @get:org.gradle.api.tasks.Optional
    abstract val modelCheckRuleInventoryFile: RegularFileProperty

    @get:InputFiles
    @get:org.gradle.api.tasks.Optional
    abstract val problemsFiles: ConfigurableFileCollection

    private companion object {
        /**
         * The size of this list is the rank for unknown viewpoints and for placeholder rows, one
         * past every declared order.
         */
        val MODEL_VIEWPOINT_ORDER: List<String> = Viewpoint.entries.sortedBy { it.order }.map { it.name }

        /**
         * Ties in rank are broken by name, so unknown viewpoints, which all share the last rank,
         * come after known ones in alphabetical order.
         */
        val modelViewpointComparator: Comparator<String> = compareBy<String>({ modelViewpointRank(it) }, { it })

        /** Known viewpoints sort by their declared order; unknown ones go last. */
        fun modelViewpointRank(viewpoint: String): Int =
            Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size
    }

    /** Groups the package names found under the Dokka source roots by their last segment. */
    private fun modelCheckViewpointPackages(): Map<String, List<String>> {
        // Every directory below a root becomes a dotted package name. root/com/x/foo gives "com",
        // "com.x" and "com.x.foo", and the last one is grouped under "foo". Duplicates across
        // roots are removed before sorting.
        return dokkaSourceRoots.files
            .asSequence()
            .filter(File::isDirectory)
            .flatMap { sourceRoot ->
                sourceRoot.walkTopDown()
                    .filter { it.isDirectory && it != sourceRoot }
                    .map { it.relativeTo(sourceRoot).invariantSeparatorsPath.replace('/', '.') }
                    .toList()
            }
            .distinct()
            .sorted()
            .groupBy { it.substringAfterLast('.') }
    }

    private fun generateModelCheckSummaryMarkdown(
        outputRoot: File,
    ) {
        val problemsFile = modelCheckProblemsFile.orNull?.asFile
        val ruleInventory = modelCheckRuleInventoryFile.orNull?.asFile
        // Both files must exist for real rows. If either is missing, a single "Not run"
        // placeholder row is shown instead.
        val rows = if (problemsFile?.isFile == true && ruleInventory?.isFile == true) {
            val rules = readModelRuleInventory(ruleInventory).rules
            val results = readModelCheckProblems(problemsFile)
            val rulesById = rules.associateBy { it.id }
            // Only results of kind FAIL count as violations. A result whose problemId matches no
            // rule in the inventory is dropped, so it shows up in no viewpoint row.
            val resultSeveritiesByViewpoint = results
                .filter { modelResultKind(it.evidence) == SarifKind.FAIL }
                .mapNotNull { result -> rulesById[result.problemId]?.let { rule -> rule.viewpoint to result.severity } }
                .groupBy({ it.first }, { it.second })
            val viewpointResultDetailLinks = run {
                val moduleName = KotlinNames.toTypeName(elementDir.get().asFile.name)
                val checkResultsMarkdown = "${moduleName}CheckResults.md"
                outputRoot.walkTopDown()
                    .filter { it.isFile && it.name == checkResultsMarkdown }
                    .associate { file ->
                        val viewpoint = file.parentFile.name
                        // Backslashes become '/' so hrefs built from Windows paths still split
                        // correctly.
                        val href = file.relativeTo(outputRoot).path.replace('\\', '/')
                        // The link may be null. A later file whose parent directory has the same
                        // name replaces an earlier one.
                        viewpoint to checkResultsDokkaHref(href)
                    }
            }
            rulesById.values
                .map { it.viewpoint }
                .distinct()
                .sortedWith(modelViewpointComparator)
                .map { viewpoint ->
                    val viewpointRules = rulesById.values.filter { it.viewpoint == viewpoint }
                    val severities = resultSeveritiesByViewpoint[viewpoint].orEmpty()
                    val problemCount = severities.size
                    val severitySummary =
                        if (severities.isEmpty()) "No reported violations" else severitySummaryText(severities)
                    val detailsHref = viewpointResultDetailLinks[viewpoint]
                    // Viewpoint names and hrefs are escaped because they are inserted into raw
                    // HTML cells.
                    val viewpointLabel = "<code>${escapeHtmlText(viewpoint)}</code>"
                    val viewpointCell =
                        if (detailsHref != null) {
                            "<a href=\"${escapeHtmlAttribute(detailsHref)}\">$viewpointLabel</a>"
                        } else {
                            viewpointLabel
                        }
                    // "viewpointKey" and "viewpointOrder" hold the raw name and rank alongside the
                    // HTML cell.
                    mapOf(
                        "viewpoint" to viewpointCell,
                        "viewpointKey" to viewpoint,
                        "viewpointOrder" to modelViewpointRank(viewpoint),
                        "totalProblems" to problemCount,
                        "problemsPerSeverity" to severitySummary,
                        "totalRules" to viewpointRules.size,
                        "ruleResults" to modelRuleExecutionSummary(viewpointRules),
                    )
                }
                .ifEmpty {
                    // An inventory with no rules still yields one placeholder row, so the table is
                    // never empty.
                    listOf(
                        mapOf(
                            "viewpoint" to "<code>model-check</code>",
                            "viewpointKey" to "model-check",
                            "viewpointOrder" to MODEL_VIEWPOINT_ORDER.size,
                            "totalProblems" to 0,
                            "problemsPerSeverity" to "No results",
                            "totalRules" to 0,
                            "ruleResults" to "No rules registered",
                        ),
                    )
                }
        } else {
            listOf(
                mapOf(
                    "viewpoint" to "<code>model-check</code>",
                    "viewpointKey" to "model-check",
                    "viewpointOrder" to MODEL_VIEWPOINT_ORDER.size,
                    "totalProblems" to 0,
                    "problemsPerSeverity" to "Not run",
                    "totalRules" to 0,
                    "ruleResults" to "Not run",
                ),
            )
        }
        val section = buildString {
            appendLine("## Model Checking Summary")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    tableId = "model-check-summary",
                    ariaLabel = "Model checking summary",
                    rows = rows,
                ),
            )
        }
        // The markers mark out the section that is written. They are kept the same on every run.
        upsertModuleMarkdownSection(
            outputRoot = outputRoot,
            startMarker = "<!-- STIG: model-check-summary start -->",
            endMarker = "<!-- STIG: model-check-summary end -->",
            section = section,
        )
    }

    /**
     * Links from the Model checking summary to a per-viewpoint check results section.
     *
     * The viewpoint is the name of the directory holding the check results Markdown file;
     * the link is an in-page anchor to that viewpoint's check results heading. Returns null
     * when the path has no usable parent directory.
     */
    private fun checkResultsDokkaHref(checkResultsMarkdownPath: String): String? {
        // For "a/b/XCheckResults.md", the parent path is "a/b", the key is "b", and the result is
        // "#b-check-results". A path with no '/' yields null.
        val viewpointPackageDir = checkResultsMarkdownPath
            .substringBeforeLast('/', missingDelimiterValue = "")
            .takeIf { it.isNotBlank() }
            ?: return null
        val viewpointKey = viewpointPackageDir.substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
        return "#${dokkaAnchorId(viewpointKey)}-check-results"
    }

    /**
     * Runs of anything other than lowercase letters or digits collapse to one '-', and dashes at
     * the ends are trimmed. For example, "Logical View!" becomes "logical-view".
     */
    private fun dokkaAnchorId(raw: String): String =
        raw
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')

    private fun generateTaskProblemsMarkdown(
        outputRoot: File,
    ) {
        val dedicatedModelProblems = modelCheckProblemsFile.orNull?.asFile?.absoluteFile
        // The dedicated model-check problems file is left out here because its results already
        // appear in the Model Checking Summary. Paths are compared as absolute files so a relative
        // and an absolute spelling of the same file still match.
        val taskProblemFiles = problemsFiles.files.filterNot { dedicatedModelProblems != null && it.absoluteFile == dedicatedModelProblems }
        val rows = stigBuildTaskProblemTabulatorRows(
            problemsFiles = taskProblemFiles,
            projectRoot = projectRoot.get().asFile,
            sourceLinkContexts = sourceLinkContexts(),
            sourceActionSettings = sourceActionSettings(),
        )
        val section = buildString {
            appendLine("## STIG Task Problems")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    tableId = "task-problems",
                    ariaLabel = "STIG task problems",
                    rows = rows,
                ),
            )
        }
        upsertModuleMarkdownSection(
            outputRoot = outputRoot,
            startMarker = "<!-- STIG: task-problems start -->",
            endMarker = "<!-- STIG: task-problems end -->",
            section = section,
        )
    }

}
