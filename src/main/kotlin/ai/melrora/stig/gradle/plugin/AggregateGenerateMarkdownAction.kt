/*
 * Configures the root project's aggregate markdown task so that Gradle knows every file and value
 * the rendering depends on. It reads STIG subprojects, skipping those whose paths are in the
 * excluded-module set, and registers their issue inventories, model-check JSON reports and
 * complexity summaries as task inputs. It also registers the root-level files the rendering writes
 * as outputs. All wiring happens at configuration time, and the rendering itself is deferred to a
 * doLast action built by generateMarkdownAction, which receives the same providers and files.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.resolveStigRepoLocationContext
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.docs.StigCiReviewLink
import ai.melrora.stig.gradle.tasks.docs.StigCollectAnalysisStatisticsTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import ai.melrora.stig.metamodels.highway.ElementType
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider

/**
 * Configures `stigGenerateMarkdown` on the **root aggregate** project: wires the per-module outputs of all
 * STIG subprojects as inputs and attaches the action that renders the aggregate documentation.
 */
internal class AggregateGenerateMarkdownAction(
    private val project: Project,
    private val ciReviewLink: Provider<StigCiReviewLink>,
    private val excludedModules: Provider<Set<String>>
) : Action<Task> {
    /**
     * Only registers metadata and inputs and outputs here; nothing is rendered until the task
     * executes and the attached doLast action runs.
     */
    override fun execute(t: Task) {
        t.group = "stig - docs"
        t.description = "[root aggregator] Generates STIG viewpoint documentation for all subprojects."
        // Declared as an output so Gradle tracks and cleans this provenance file, which is also
        // handed to the render action.
        val rootExtraFile = project.layout.buildDirectory.file("stig/dokka/provenance/project_root_extra.md")
        t.outputs.file(rootExtraFile)
        val statisticsProvider =
            project.tasks.named(
                "stigCollectAnalysisStatistics",
                StigCollectAnalysisStatisticsTask::class.java
            )
        // flatMap keeps the statistics file lazy, so it resolves only when the task graph needs
        // it.
        val statisticsFileProvider = statisticsProvider.flatMap { it.outputFile }
        // The explicit dependency makes the statistics task run first, so its output exists when
        // the file is read as an input.
        t.dependsOn(statisticsProvider)
        t.inputs.file(statisticsFileProvider).withPropertyName("analysisStatistics")
        val rootIssuesMarkdown = project.layout.buildDirectory.file("stig/issues/issues.md")
        // Wrapping the scan in a provider defers it until the file collection is resolved, after
        // subprojects have applied their plugins; a subproject qualifies only if it has the STIG
        // plugin and its path is not excluded.
        val issueInventories = project.files(project.provider {
            project.subprojects
                .filter { it.plugins.hasPlugin("ai.melrora.stig") && !excludedModules.get().contains(it.path) }
                .map { it.tasks.named("stigGenerateMarkdown", StigGenerateMarkdownTask::class.java).flatMap { i -> i.issuesInventoryFile } }
        })
        t.inputs.files(issueInventories).withPropertyName("issueInventories")
        t.outputs.file(rootIssuesMarkdown)
        // Each qualifying subproject contributes only the *.json files found anywhere under its
        // markdown task's output directory.
        val modelCheckReports = project.files(project.provider {
            project.subprojects
                .filter { it.plugins.hasPlugin("ai.melrora.stig") && !excludedModules.get().contains(it.path) }
                .map { project.fileTree(it.tasks.named("stigGenerateMarkdown", StigGenerateMarkdownTask::class.java).flatMap { t -> t.outputDir }).matching { f -> f.include("**/*.json") } }
        })
        val rootModelCheckTable = project.layout.buildDirectory.file("stig/model-check/project--model-check-table.json")
        val rootModelCheckResults = project.layout.buildDirectory.file("stig/model-check/project--model-check-results.json")
        t.inputs.files(modelCheckReports).withPropertyName("modelCheckReports")
        t.outputs.files(rootModelCheckTable, rootModelCheckResults)
        // orElse("") records a missing CI review link as an empty string, so the input property
        // always has a value.
        t.inputs.property("stigCiReviewUrl", ciReviewLink.map { it.url }.orElse(""))
        t.inputs.property("stigCiReviewLabel", ciReviewLink.map { it.label }.orElse(""))
        // Sorting makes the input value independent of set iteration order, so reordering alone
        // does not invalidate up-to-date checks.
        t.inputs.property("stigExcludedModules", excludedModules.map { it.sorted() })
        val rootProjectVersion = project.version.toString()
        val rootStigVersion = getStigVersion()
        t.inputs.property("projectVersion", rootProjectVersion)
        t.inputs.property("stigVersion", rootStigVersion)
        // Built eagerly at configuration time and not yet filtered by exclusions; a subproject
        // qualifies only with a STIG extension, an element config and an element type of COMPONENT
        // or ACTIVITY.
        val complexityModules = project.subprojects
            .filter { it.plugins.hasPlugin("ai.melrora.stig") }
            .sortedBy { it.path }
            .mapNotNull { sub ->
                val cfg = sub.extensions.findByType(StigExtension::class.java) ?: return@mapNotNull null
                cfg.elementConfig ?: return@mapNotNull null
                val elementType = cfg.resolveElementType()
                if (elementType != ElementType.COMPONENT && elementType != ElementType.ACTIVITY) return@mapNotNull null
                ComplexityModuleInfo(
                    name = sub.name,
                    gradlePath = sub.path,
                    elementTypeName = elementType.name.lowercase().replaceFirstChar { it.titlecase() },
                    summaryFile = sub.layout.buildDirectory.file("stig/complexity_summary.json").get().asFile,
                    complexityMetricsEnabled = cfg.resolveComplexityMetricsConfig().enabled != false
                )
            }
        // Exclusions are applied lazily by Gradle path, so the complexity inputs follow the same
        // excluded set as the other inputs.
        val allowedComplexityModules = excludedModules.map { ex ->
            complexityModules.filter { it.gradlePath !in ex }
        }
        // Each module is encoded as path=enabled:absolutePath and joined with ";", for example
        // ":core=true:/x/core/build/stig/complexity_summary.json", so changes to the flag or the
        // location invalidate the task.
        t.inputs.property("complexityModules", allowedComplexityModules.map { mods -> mods.joinToString(";") { "${it.gradlePath}=${it.complexityMetricsEnabled}:${it.summaryFile.absolutePath}" } })
        t.inputs.files(allowedComplexityModules.map { mods -> mods.map { it.summaryFile } }).withPropertyName("complexitySummaries")
        val rootBuildProvenanceRepos = project.provider {
            project.resolveStigRepoLocationContext(project.readStigProjectConfigContext()).buildProvenanceRepos
        }
        // When the config or a source-link setting is absent, view links default to true, edit
        // links to false and IDEA links to true.
        val rootViewSourceLinks = project.provider { project.readStigProjectConfigContext()?.generateHtml?.sourceLinks?.view ?: true }
        val rootEditSourceLinks = project.provider { project.readStigProjectConfigContext()?.generateHtml?.sourceLinks?.edit ?: false }
        val rootIdeaSourceLinks = project.provider { project.readStigProjectConfigContext()?.generateHtml?.sourceLinks?.idea ?: true }
        t.inputs.property("stigProvenanceViewSourceLinks", rootViewSourceLinks)
        t.inputs.property("stigProvenanceEditSourceLinks", rootEditSourceLinks)
        t.inputs.property("stigProvenanceIdeaSourceLinks", rootIdeaSourceLinks)
        // The action is given the unfiltered complexity list together with the excluded-modules
        // provider, plus the same providers that were registered as inputs above.
        t.doLast(
            generateMarkdownAction(
                complexityModules = complexityModules,
                rootExtraFile = rootExtraFile,
                ciReviewLinkProvider = ciReviewLink,
                buildProvenanceReposProvider = rootBuildProvenanceRepos,
                provenanceViewSourceLinksProvider = rootViewSourceLinks,
                provenanceEditSourceLinksProvider = rootEditSourceLinks,
                provenanceIdeaSourceLinksProvider = rootIdeaSourceLinks,
                stigVersion = rootStigVersion,
                projectDir = project.rootDir,
                issueInventories = issueInventories,
                rootIssuesMarkdown = rootIssuesMarkdown,
                modelCheckReports = modelCheckReports,
                rootModelCheckTable = rootModelCheckTable,
                rootModelCheckResults = rootModelCheckResults,
                generateTask = t,
                excludedModules = excludedModules,
                projectVersion = rootProjectVersion,
                statisticsFileProvider = statisticsFileProvider
            )
        )
    }
}
