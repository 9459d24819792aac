/*
 * Builds the root documentation page of a multi-module build inside a Gradle task action, and
 * writes the issue Markdown and the model-check report files along the way. Every provider and
 * file collection is resolved only inside execute, so the values come from task execution time.
 * Module infos, minus excluded Gradle paths, feed the complexity overview and the quick links.
 * Provenance rows are enriched with the CI review link and git output. Issue inventories are read
 * from JSON and deduplicated, and all sections are then joined into one UTF-8 file.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.docs.ModelIssueOccurrence
import ai.melrora.stig.engine.docs.renderIssueMarkdown
import ai.melrora.stig.gradle.config.StigRepoBuildProvenance
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigSourceActions
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.tasks.docs.StigCiReviewLink
import ai.melrora.stig.gradle.tasks.docs.analysisStatisticsMarkdown
import ai.melrora.stig.gradle.tasks.docs.stigBuildProvenanceTabulatorRows
import ai.melrora.stig.gradle.tasks.docs.stigRenderProjectQuickLinks
import ai.melrora.stig.gradle.tasks.docs.stigRenderTabulatorTable
import ai.melrora.stig.gradle.tasks.docs.writeProjectModelCheckReport

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Holds the unresolved providers and collections plus a few plain strings, so building the action
 * reads no task input.
 */
private class RootExtraMarkdownAction(
    val complexityModuleInfos: List<ComplexityModuleInfo>,
    val rootExtraFile: Provider<RegularFile>,
    val ciReviewLink: Provider<StigCiReviewLink>,
    val rootBuildProvenanceRepos: Provider<List<StigRepoBuildProvenance>>,
    val rootViewSourceLinks: Provider<Boolean>,
    val rootEditSourceLinks: Provider<Boolean>,
    val rootIdeaSourceLinks: Provider<Boolean>,
    val stigVersion: String,
    val rootDirFile: File,
    val issueInventories: ConfigurableFileCollection,
    val rootIssuesMarkdown: Provider<RegularFile>,
    val modelCheckReports: ConfigurableFileCollection,
    val rootModelCheckTable: Provider<RegularFile>,
    val rootModelCheckResults: Provider<RegularFile>,
    val task: Task,
    val excludedModules: Provider<Set<String>>,
    val rootProjectVersion: String,
    val statisticsFile: Provider<RegularFile>,
) : Action<Task> {
    override fun execute(it: Task) {
        // Exclusion matches whole Gradle paths: excluding ":a" drops module ":a" but keeps ":a:b".
        // The provider is read once per module.
        val includedModuleInfos = complexityModuleInfos.filterNot { excludedModules.get().contains(it.gradlePath) }
        val outFile = rootExtraFile.get().asFile
        // The output directory may not exist yet; writeText at the end would fail without it.
        outFile.parentFile.mkdirs()
        // Absent without -Pstig.ci.review.url.
        val reviewLink = ciReviewLink.orNull
        // The repository of the root project itself gets the CI review link.
        val rootProvenanceRows =
            rootBuildProvenanceRepos.get().map { provenance ->
                if (reviewLink != null && runCatching { provenance.root.canonicalFile == rootDirFile.canonicalFile }.getOrDefault(false)) {
                    // Paths are compared as canonical files, so relative or symlinked roots still
                    // match; runCatching turns an IOException from canonicalFile into a non-match
                    // instead of failing the task.
                    provenance.copy(reviewUrl = reviewLink.url, reviewLabel = reviewLink.label)
                } else {
                    provenance
                }
            }
        // The git callback gets null for any failed or empty command, so each row builder must
        // handle missing git data.
        val provenanceRows =
            stigBuildProvenanceTabulatorRows(
                rootProvenanceRows,
                StigSourceActions.Settings(
                    view = rootViewSourceLinks.get(),
                    edit = rootEditSourceLinks.get(),
                    idea = rootIdeaSourceLinks.get(),
                ),
            ) { root, args -> runGit(root, *args.toTypedArray()) }
        // Prefers a module whose element type is "Activity"; only without one does it fall back to
        // the first path under ":activities:". Null when neither exists, which suppresses the
        // quick links.
        val exampleActivity =
            includedModuleInfos.firstOrNull { it.elementTypeName == "Activity" }
                ?: includedModuleInfos.firstOrNull { it.gradlePath.startsWith(":activities:") }
        // Uses the same canonical-path match as the review-link step, then falls back to the first
        // repository. Null only for an empty list.
        val provenanceRepo =
            rootProvenanceRows.firstOrNull { repo ->
                runCatching { repo.root.canonicalFile == rootDirFile.canonicalFile }.getOrDefault(false)
            } ?: rootProvenanceRows.firstOrNull()
        val complexityMd = generateProjectComplexityOverviewString(includedModuleInfos)
        val projectQuickLinksMarkdown =
            if (exampleActivity != null && provenanceRepo != null) {
                // A Gradle path such as ":activities:login" becomes the directory
                // "activities/login".
                stigRenderProjectQuickLinks(
                    activityDirName = exampleActivity.gradlePath.trim(':').replace(':', '/'),
                    activitySimpleName = exampleActivity.name,
                    provenanceRepo = provenanceRepo,
                    stigEngineVersion = stigVersion,
                    hasComplexitySection = complexityMd.isNotBlank(),
                )
            } else {
                ""
            }
        val markdown =
            buildString {
                appendLine("## Build Provenance")
                appendLine()
                appendLine("- Project version: `$rootProjectVersion`")
                appendLine("- STIG version: `$stigVersion`")
                appendLine()
                appendLine("### Source Repositories")
                appendLine()
                append(
                    stigRenderTabulatorTable(
                        tableKind = "build-provenance",
                        label = "Build provenance source repositories",
                        rows = provenanceRows,
                    ),
                )
            }
        // Reads the hand-written intro and strips its own "# Module" heading, because this page
        // writes that heading itself. Example: lines "", "# Module x", "", "Intro" become "Intro".
        // A missing file gives an empty string.
        val authoredRootIntro =
            File(rootDirFile, "docs/dokka-root.md")
                .takeIf { it.isFile }
                ?.readLines()
                ?.dropWhile { it.isBlank() }
                ?.let { lines ->
                    if (lines.firstOrNull()?.startsWith("# Module") == true) {
                        lines.drop(1)
                    } else {
                        lines
                    }
                }
                ?.dropWhile { it.isBlank() }
                ?.joinToString("\n")
                .orEmpty()
        val moduleName = rootDirFile.name
        // Each inventory file must hold a JSON list; malformed JSON makes Jackson throw and fails
        // the task. distinct keeps one of each occurrence equal under ModelIssueOccurrence's
        // equals when several inventories repeat it.
        val issues =
            issueInventories.files
                .flatMap { jacksonObjectMapper().readValue<List<ModelIssueOccurrence>>(it) }
                .distinct()
        // The issues page is written as its own file; the root page only links to its "#issues"
        // anchor.
        rootIssuesMarkdown.get().asFile.apply {
            parentFile.mkdirs()
            writeText(renderIssueMarkdown(issues))
        }
        val modelCheckTable = rootModelCheckTable.get().asFile
        val modelCheckResults = rootModelCheckResults.get().asFile
        // Writes both model-check files and returns the issue count shown in the link below.
        val modelCheckIssueCount = writeProjectModelCheckReport(modelCheckReports.files, modelCheckTable, modelCheckResults)
        val text =
            buildString {
                appendLine("# Module $moduleName")
                appendLine()
                // Only the table's file name goes into the query string, so the viewer page must
                // sit beside that file. "&amp;" keeps the HTML attribute valid.
                appendLine(
                    """<a class="stig-model-check-findings" href="images/model-check-findings.html?data=${rootModelCheckTable.get().asFile.name}&amp;scope=project&amp;title=All%20model-checking%20issues">All model-checking issues ($modelCheckIssueCount)</a>""",
                )
                appendLine()
                // Counts distinct issue URLs, not occurrences: three occurrences of two URLs show
                // 2.
                appendLine("""<a href="#issues">Referenced Jira issues (${issues.map { it.url }.distinct().size})</a>""")
                appendLine()
                // Empty when no example activity or provenance repository was found.
                if (projectQuickLinksMarkdown.isNotBlank()) {
                    append(projectQuickLinksMarkdown)
                }
                if (authoredRootIntro.isNotBlank()) {
                    // The marker comments let tooling find the authored part of the page.
                    appendLine("<!-- STIG: authored root introduction start -->")
                    appendLine(authoredRootIntro)
                    appendLine("<!-- STIG: authored root introduction end -->")
                    appendLine()
                }
                append(markdown)
                appendLine()
                append(complexityMd)
                appendLine()
                // The statistics section comes last and is rendered from the statistics file at
                // execution time.
                append(analysisStatisticsMarkdown(statisticsFile.get().asFile))
            }
        // The charset is set explicitly so the output does not depend on the platform default.
        outFile.writeText(text, Charsets.UTF_8)
        task.stigReporter.lifecycle(StigLogEvent.PROGRESS, "wrote root extra (provenance + complexity) to {}", outFile.absolutePath)
    }

    /**
     * Runs git in the given directory and returns its trimmed output. It returns null on a
     * non-zero exit, on blank output, or on any exception, such as git not being installed.
     */
    private fun runGit(
        workingDir: File,
        vararg args: String,
    ): String? =
        try {
            val proc =
                ProcessBuilder(listOf("git", *args))
                    .directory(workingDir)
                    .redirectErrorStream(true)
                    .start()
            // All output is read before waitFor, so a large output cannot fill the pipe and block
            // the process forever.
            val out = proc.inputStream.bufferedReader().readText().trim()
            if (proc.waitFor() == 0 && out.isNotBlank()) out else null
        } catch (_: Exception) {
            null
        }
}

/** The root Markdown's action: the root page with provenance, complexity and statistics, the issues and the model-check files. */
internal fun generateMarkdownAction(
    complexityModules: List<ComplexityModuleInfo>,
    rootExtraFile: Provider<RegularFile>,
    ciReviewLinkProvider: Provider<StigCiReviewLink>,
    buildProvenanceReposProvider: Provider<List<StigRepoBuildProvenance>>,
    provenanceViewSourceLinksProvider: Provider<Boolean>,
    provenanceEditSourceLinksProvider: Provider<Boolean>,
    provenanceIdeaSourceLinksProvider: Provider<Boolean>,
    stigVersion: String,
    projectDir: File,
    issueInventories: ConfigurableFileCollection,
    rootIssuesMarkdown: Provider<RegularFile>,
    modelCheckReports: ConfigurableFileCollection,
    rootModelCheckTable: Provider<RegularFile>,
    rootModelCheckResults: Provider<RegularFile>,
    generateTask: Task,
    excludedModules: Provider<Set<String>>,
    projectVersion: String,
    statisticsFileProvider: Provider<RegularFile>,
): Action<Task> = RootExtraMarkdownAction(
    complexityModules, rootExtraFile, ciReviewLinkProvider, buildProvenanceReposProvider, provenanceViewSourceLinksProvider,
    provenanceEditSourceLinksProvider, provenanceIdeaSourceLinksProvider, stigVersion, projectDir, issueInventories,
    rootIssuesMarkdown, modelCheckReports, rootModelCheckTable, rootModelCheckResults, generateTask, excludedModules,
    projectVersion, statisticsFileProvider,
)
