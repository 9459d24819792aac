/*
 * Registers the Gradle tasks that turn STIG analysis output into documentation: module and root
 * Markdown, Dokka HTML (a root aggregate plus standalone module previews), problem listings and
 * SARIF, analysis statistics, a Pages publication with retained versions, and a local preview
 * server. Many choices are made at configuration time from the requested task names, so the same
 * build wires itself differently for stigGenerateHtml, stigPublishHtml or a plain Dokka run. The
 * root stigGenerateHtml task owns the --exclude list. stigExcludedModulePaths validates it lazily,
 * and the aggregate Markdown, the root Dokka module dependencies and the asset collections all
 * filter on it. The file also renders the project complexity overview table.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.docs.GeneratedDocsLinkValidator
import ai.melrora.stig.engine.metrics.nexy.NexyRenderPlans
import ai.melrora.stig.engine.metrics.nexy.NexyReportPayloads
import ai.melrora.stig.engine.metrics.nexy.SafetyMeasureImpact
import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.config.dokkaAggregateImagesPrefix
import ai.melrora.stig.gradle.config.stigAuthoredSourceRoots
import ai.melrora.stig.gradle.config.stigDocsDir
import ai.melrora.stig.gradle.config.stigDokkaModuleName
import ai.melrora.stig.gradle.config.stigDokkaSourceInputs
import ai.melrora.stig.gradle.config.stigGeneratedDocsAssets
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dokka.StigDokkaPluginParameters
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import ai.melrora.stig.gradle.support.AuthoredDocumentation
import ai.melrora.stig.gradle.support.ComplexityPresentation
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.tasks.analysis.StigLockAnalysisWorkspaceTask
import ai.melrora.stig.gradle.tasks.analysis.StigSyncAnalysisEvidenceRepositoriesTask
import ai.melrora.stig.gradle.tasks.docs.AnalysisStatisticsModule
import ai.melrora.stig.gradle.tasks.docs.StigAggregateProblemsSarifTask
import ai.melrora.stig.gradle.tasks.docs.StigCollectAnalysisStatisticsTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateHtmlPipelineStartTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateHtmlTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import ai.melrora.stig.gradle.tasks.docs.StigListProblemsTask
import ai.melrora.stig.gradle.tasks.docs.StigPreparePublishedHtmlVersionsTask
import ai.melrora.stig.gradle.tasks.docs.StigPublishedHtmlJson
import ai.melrora.stig.gradle.tasks.docs.StigPublishHtmlTask
import ai.melrora.stig.gradle.tasks.docs.StigServeHtmlTask
import ai.melrora.stig.gradle.tasks.docs.StigStopHtmlServerTask
import ai.melrora.stig.gradle.tasks.docs.stigCiReviewLink
import ai.melrora.stig.gradle.tasks.docs.stigRenderTabulatorTable
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.net.JarURLConnection
import java.nio.file.Files
import java.nio.file.LinkOption
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.ConfigurableFileTree
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.file.FileTree
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskCollection
import org.gradle.api.tasks.TaskProvider
import org.gradle.jvm.tasks.Jar
import org.jetbrains.dokka.gradle.DokkaExtension
import org.jetbrains.dokka.gradle.engine.plugins.DokkaHtmlPluginParameters
import org.jetbrains.dokka.gradle.engine.plugins.DokkaVersioningPluginParameters
import org.jetbrains.dokka.gradle.tasks.DokkaGenerateTask
import org.jetbrains.dokka.gradle.tasks.LogHtmlPublicationLinkTask
import org.jetbrains.dokka.versioning.VersioningPlugin
import org.jsoup.Jsoup

/**
 * Name of the build service that records the HTML pipeline timing events; registerIfAbsent uses it
 * so every project shares one instance.
 */
private const val STIG_GENERATE_HTML_PIPELINE_TIMING_SERVICE = "stigGenerateHtmlPipelineTiming"
/**
 * Name of the root task that marks the pipeline start; the timing setup also uses it to exempt
 * that task from being ordered after itself.
 */
private const val STIG_GENERATE_HTML_PIPELINE_START_TASK = "stigGenerateHtmlPipelineStart"

internal fun registerGroupDocs(
    project: Project,
    extension: StigExtension,
) {
    // The HTML task registers first because later steps look up stigGenerateHtml by name, and
    // tasks.named fails for a task that is not registered yet; that task only exists here once the
    // Dokka plugin is applied.
    registerStigGenerateHtml(project, extension)
    registerStigAnalysisStatistics(project)
    registerStigGenerateMarkdown(project, extension)
    registerStigAggregateProblemsSarif(project)
    registerStigGenerateDiagramAppendix(project, extension)
    registerStigPublishHtml(project, extension)
    registerStigListProblems(project)
    registerStigDokkaPublicationWiring(project, extension)
    registerStigServeHtml(project)
}

/** `stigServeHtml`: serves this project's generated HTML (the root's aggregate, a module's preview) in the foreground. */
private fun registerStigServeHtml(project: Project) {
    // The root serves the aggregate in dokka/html and a module serves dokka/module-preview, which
    // are the same directories registerStigGenerateHtml builds into.
    project.tasks.register("stigServeHtml", StigServeHtmlTask::class.java) { t ->
        val preview = project.rootProject.extensions.getByType(StigProjectExtension::class.java)
            .resolveContext().generateHtml.jwebserver
        t.group = "stig - docs"
        t.description = "Serves the generated HTML with the JDK's jwebserver until stopped (Ctrl+C)."
        t.htmlDirectory.set(project.layout.buildDirectory.dir(if (project == project.rootProject) "dokka/html" else "dokka/module-preview"))
        // Conventions only, so a value set directly on the task replaces the address and port from
        // the root's resolved preview settings.
        t.bindAddress.convention(preview.bindAddress)
        t.port.convention(preview.port)
    }
}

/**
 * Root only. The module list is a provider, so plugin checks, exclusions and analyzer settings are
 * read when the task reads it, not at registration.
 */
private fun registerStigAnalysisStatistics(project: Project) {
    if (project != project.rootProject) return
    // Validated lazily; a bad --exclude fails only when the module list is queried.
    val excluded = project.stigExcludedModulePaths()
    project.tasks.register("stigCollectAnalysisStatistics", StigCollectAnalysisStatisticsTask::class.java) { task ->
        task.group = "stig - docs"
        task.description = "Collects P5 scope and P6 execution measurements without launching analysis."
        task.modules.set(project.provider {
            project.subprojects
                .filter { it.plugins.hasPlugin("ai.melrora.stig") && it.path !in excluded.get() }
                .sortedBy { it.path }
                .mapNotNull { sub ->
                    val extension = sub.extensions.findByType(StigExtension::class.java)
                        ?: return@mapNotNull null
                    // A module counts only if it applies the STIG plugin, is not excluded, has an
                    // element configuration and enables at least one of the three analyses; for
                    // example, a module with only cascading-failures analysis enabled is kept.
                    // Sorting by path keeps the JSON order stable between runs.
                    if (extension.elementConfig == null) return@mapNotNull null
                    val execution = extension.resolveAnalyzerExecutionDsl()
                    if (
                        !execution.controlFlowAnalysisEnabled &&
                        !execution.dataAndControlFlowAnalysis.enabled &&
                        !execution.cascadingFailuresAnalysis.enabled
                    ) return@mapNotNull null
                    AnalysisStatisticsModule(
                        sub.name,
                        sub.path,
                        sub.layout.buildDirectory.dir("stig").get().asFile.absolutePath,
                    )
                }
        })
        // mustRunAfter only orders the work: when P6 analyzers are also in the graph, collection
        // waits for them, but it never pulls them into the graph itself.
        task.outputFile.set(project.layout.buildDirectory.file("stig/statistics.json"))
        task.mustRunAfter(task.modules.map { configuredModules ->
            // Where the module registers it: a task path that names no task fails the graph.
            configuredModules.filter { module -> "stigAnalysisP6RunAnalyzer" in project.project(module.path).tasks.names }
                .map { module -> "${module.path}:stigAnalysisP6RunAnalyzer" }
        })
    }
}

/**
 * Root only; it collects problems from every project, the root included.
 */
private fun registerStigAggregateProblemsSarif(project: Project) {
    if (project != project.rootProject) return
    val aggregate = project.tasks.register("stigAggregateProblemsSarif", StigAggregateProblemsSarifTask::class.java) { task ->
        task.group = "stig - check"
        task.description = "Derives one IDE SARIF view from every registered canonical problems.jsonl output."
        task.projectRoot.set(project.layout.projectDirectory)
        task.stigVersion.set(stigVersion)
        task.sarifFile.set(project.layout.buildDirectory.file("stig/stigAggregateProblemsSarif/stig-problems.sarif"))
        // Both the dependency and the input come from the same default-aggregate producer set, so
        // every file read has its producing task ahead of it in the graph.
        project.allprojects.forEach { candidate ->
            task.dependsOn(candidate.defaultProblemProducers())
            task.problemsFiles.from(candidate.defaultProblemFiles())
        }
    }
    // Any HTML build therefore refreshes the aggregate SARIF view first.
    project.tasks.named("stigGenerateHtml").configure { task ->
        task.dependsOn(aggregate)
    }
}

/**
 * Unlike the SARIF view, this reads the canonical files of every producer, including those left
 * out of the default aggregate.
 */
private fun registerStigListProblems(project: Project) {
    if (project != project.rootProject) return
    project.tasks.register("stigListProblems", StigListProblemsTask::class.java) { task ->
        task.group = "stig - check"
        task.description = "Generates HTML, writes the complete deduplicated problem aggregate, and lists typed filters."
        task.dependsOn("stigGenerateHtml")
        task.rootDirectory.set(project.layout.projectDirectory)
        task.outputFile.set(project.layout.buildDirectory.file("stig/stigListProblems/all-problems.json"))
        // Always runs, because the aggregate and the listed filters follow whatever the HTML run
        // just wrote.
        task.outputs.upToDateWhen { false }

        project.allprojects.forEach { candidate ->
            task.problemsFiles.from(candidate.canonicalProblemFiles())
        }
    }
}

/**
 * Paths come from each producer's own problemsFile property and are read only when the provider is
 * queried.
 */
internal fun Project.defaultProblemFiles(): Provider<List<File>> =
    provider {
        defaultProblemProducers().map { it.problemsFile.get().asFile }
    }

/**
 * Builds one path per producer as build/stig/<taskName>/problems.jsonl, sorted by task name for a
 * stable order; a producer called stigFoo gives build/stig/stigFoo/problems.jsonl. Paths are
 * derived by this convention, so a file is listed whether or not it exists yet.
 */
private fun Project.canonicalProblemFiles(): Provider<List<File>> =
    provider {
        val stigRoot = layout.buildDirectory.dir("stig").get().asFile
        tasks.withType(StigProblemProducerTask::class.java).names
            .sorted()
            .map { taskName -> stigRoot.resolve("$taskName/problems.jsonl") }
    }

/**
 * The filter reads each producer's includedInDefaultProblemAggregate when the collection is
 * iterated, so a later change to that flag still counts.
 */
private fun Project.defaultProblemProducers(): TaskCollection<StigProblemProducerTask> =
    tasks.withType(StigProblemProducerTask::class.java).matching { producer -> producer.includedInDefaultProblemAggregate.get() }

/**
 * Whichever project calls this, the list is read from the root's stigGenerateHtml task. Errors
 * name stigPublishHtml when that task is requested, because then publication supplies this list to
 * stigGenerateHtml.
 */
internal fun Project.stigExcludedModulePaths(): Provider<Set<String>> {
    val root = rootProject
    val requestedTaskNames = root.gradle.startParameter.taskNames
    val optionTask = if (isStigPublishHtmlRequested(requestedTaskNames)) "stigPublishHtml" else "stigGenerateHtml"
    return root.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java).flatMap { task ->
        task.excludedModules.map { requested ->
            val normalized = requested.map(String::trim)
            // Duplicates are checked after trimming, so " :app" and ":app" together fail; the
            // names in the message are sorted.
            val duplicates = normalized.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.sorted()
            if (duplicates.isNotEmpty()) {
                throw GradleException("$optionTask: --exclude contains duplicate module path(s): ${duplicates.joinToString(", ")}")
            }
            normalized.map { path ->
                if (!path.startsWith(":") || path == ":" || path.endsWith(":") || "::" in path)
                    throw GradleException("$optionTask: --exclude requires an absolute non-root Gradle project path; got '$path'.")
                // The path must name an existing project that applies the STIG plugin; the error
                // for an unknown path lists the valid STIG modules, sorted.
                root.findProject(path)?.also { module ->
                    if (!module.plugins.hasPlugin("ai.melrora.stig"))
                        throw GradleException("$optionTask: --exclude module '$path' does not apply the ai.melrora.stig plugin.")
                } ?: throw GradleException(
                    "$optionTask: --exclude module '$path' does not exist. Available STIG modules: " +
                        root.subprojects.filter { it.plugins.hasPlugin("ai.melrora.stig") }
                            .map(Project::getPath).sorted().joinToString(", ")
                )
            }
                .mapTo(linkedSetOf()) { module -> module.path }
        }
    }
}

/**
 * Root-level analysis stages the aggregate Markdown waits for; a stage the root did not register
 * is skipped, not failed.
 */
private val ROOT_MARKDOWN_ANALYSIS_STAGES = setOf(
    "stigAnalysisP4CollectPreconditions",
    "stigAnalysisP7GenerateAppliedTransformations",
    "stigAnalysisP7RenderComplexitySummaries",
)

internal fun registerStigGenerateMarkdown(
    project: Project,
    extension: StigExtension,
) {
    // The root gets a plain aggregate task whose inputs, outputs and action come from
    // AggregateGenerateMarkdownAction; every other project gets a StigGenerateMarkdownTask.
    if (project == project.rootProject) {
        val excludedModules = project.stigExcludedModulePaths()
        val ciReviewLink = project.providers.stigCiReviewLink()
        val aggregate = project.tasks.register("stigGenerateMarkdown") { task ->
            // The root's inputs, outputs and the action that writes its pages.
            AggregateGenerateMarkdownAction(project, ciReviewLink, excludedModules).execute(task)
            task.description = "[root] Runs P1-P4, collects applied transformations, renders complexity summaries, and writes allowlisted modular Markdown docs."
            // The analysis stages, where the build registers them.
            task.dependsOn(project.provider { ROOT_MARKDOWN_ANALYSIS_STAGES.filter { it in project.tasks.names } })
            // Only logs: the review report's URL if the CI link provider has a value, otherwise
            // how to supply one.
            task.doLast {
                val ciUrl = ciReviewLink.orNull
                if (ciUrl != null) {
                    task.logger.lifecycle("Supplementary CI transformation-review report: $ciUrl")
                } else {
                    task.logger.lifecycle("To publish the supplementary CI review report, pass -Pstig.ci.review.url=https://...")
                }
            }
        }
        // withId reacts whenever a subproject applies the STIG plugin, so modules that apply it
        // later are still wired.
        project.subprojects.forEach { sub ->
            sub.plugins.withId("ai.melrora.stig") {
                val modulePath = sub.path
                val moduleMarkdown = sub.tasks.named("stigGenerateMarkdown")
                // The dependency is a provider, so an excluded module's Markdown is neither run
                // nor waited for, while every included one runs before the aggregate.
                aggregate.configure { task ->
                    task.dependsOn(excludedModules.map { excluded ->
                        if (modulePath in excluded) emptyList() else listOf(moduleMarkdown)
                    })
                    // After the element's diagram appendix, which writes its docs and complexity summary that this reads.
                    task.mustRunAfter("$modulePath:stigGenerateDiagramAppendix")
                }
            }
        }
        return
    }
    // Module path: the task's own action sets up inputs, outputs and behaviour.
    project.tasks.register("stigGenerateMarkdown", StigGenerateMarkdownTask::class.java) { t ->
        t.stigGenerateMarkdownAction(extension, project)
    }
}

internal fun registerStigGenerateHtml(
    project: Project,
    extension: StigExtension,
) {
    // All HTML wiring waits for the Dokka plugin; without it, no stigGenerateHtml or stop task
    // exists in this project.
    project.plugins.withId("org.jetbrains.dokka") {
        val isRoot = project == project.rootProject
        // Non-null only when stigGenerateHtml or stigPublishHtml is among the requested tasks.
        val pipelineTimingStart = configureStigGenerateHtmlPipelineTiming(project, extension)
        val htmlOutputDir = if (isRoot) {
            project.layout.buildDirectory.dir("dokka/html")
        } else {
            project.layout.buildDirectory.dir("dokka/module-preview")
        }
        val htmlOutputManifestFile = project.layout.buildDirectory.file(
            if (isRoot) "stig/html-output-manifest/aggregate.json" else "stig/html-output-manifest/module-preview.json",
        )
        val rootProjectName = project.rootProject.name
        val rootProjectDir = project.rootProject.projectDir
        val isContinuous = project.gradle.startParameter.isContinuous
        // True for a module when the root aggregate is requested. The unqualified name
        // stigGenerateHtml counts, and Gradle runs it in every project, so `gradlew
        // stigGenerateHtml` at the root builds only the aggregate.
        val currentRootWillRun = !isRoot && isRootDokkaAggregateRequested(project.gradle.startParameter.taskNames)

        project.tasks.register("stigGenerateHtml", StigGenerateHtmlTask::class.java) { t ->
            if (!isRoot) {
                // Per-module previews follow the root task's inline-issues setting.
                val rootTaskProvider = project.rootProject.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java)
                // Read lazily from the root task, so an option set on the root invocation reaches
                // the module previews.
                t.inlineIssues.convention(project.provider { rootTaskProvider.get().inlineIssues.get() })
            }
            val previewConfig = project.rootProject.extensions.getByType(StigProjectExtension::class.java)
                .resolveContext().generateHtml.jwebserver
            val previewServeEnabled: Boolean = previewConfig.enabled
            val previewServeBindAddress: String = previewConfig.bindAddress
            val previewServePort: Int = previewConfig.port
            // Path of this project's stop task, shown to the user in the serve messages.
            val stopHtmlServerTaskPath = if (isRoot) ":stigStopHtmlServer" else "${project.path}:stigStopHtmlServer"
            t.group = "stig - docs"
            if (isRoot) {
                t.description = "[root] Builds all modules' Dokka HTML, validates its exact inventory, and reports large files."
                // The root builds from Dokka's aggregate; a standalone module builds its own
                // publication.
                t.dependsOn("dokkaGenerate")
            } else if (currentRootWillRun) {
                t.description = "[per-module] Builds standalone HTML, validates its exact inventory, and reports large files."
                // Disabled rather than left unregistered, so the module task stays in the graph
                // but does no work while the root aggregate runs.
                t.enabled = false
            } else {
                t.description = "[per-module] Builds standalone HTML, validates its exact inventory, and reports large files."
                t.dependsOn("dokkaGeneratePublicationHtml")
            }
            if (pipelineTimingStart != null) {
                t.dependsOn(pipelineTimingStart)
            }
            t.htmlDirectory.set(htmlOutputDir)
            t.outputManifestFile.set(htmlOutputManifestFile)
            // Never up to date: validation, manifest and preview handling run on every invocation.
            t.outputs.upToDateWhen { false }
            t.serverStateDirectory.set(project.layout.buildDirectory.dir("stig/html-preview-server"))
            t.previewServerEnabled.set(previewServeEnabled)
            t.bindAddress.set(previewServeBindAddress)
            t.configuredPort.set(previewServePort)
            t.continuousMode.set(isContinuous)
            t.stopTaskPath.set(stopHtmlServerTaskPath)
            // The dependency provider returns an empty list, so it adds no work; it only throws,
            // while the task graph is built, if --exclude was given to a module task run on its
            // own.
            if (!isRoot && !currentRootWillRun) {
                // Exclusions are only resolved by the root aggregate; reject them for a direct module run.
                val modulePath = project.path
                t.dependsOn(t.excludedModules.map { excluded ->
                    if (excluded.isNotEmpty())
                        throw GradleException(
                            "--exclude is supported only by the root :stigGenerateHtml aggregate task; " +
                                "it cannot be applied to $modulePath:stigGenerateHtml.",
                        )
                    emptyList<String>()
                })
            }
            if (isRoot) {
                // Before the root build, deletes every other build/dokka/html directory found
                // under the root project directory and reports how many went; a directory that
                // survives deletion fails the task.
                t.doFirst {
                    val removed = findLegacyDokkaHtmlDirs(rootProjectDir, htmlOutputDir.get().asFile)
                        .filterNot { it == htmlOutputDir.get().asFile }
                        .count { deleteStaleDokkaHtmlDir(it) }
                    if (removed > 0) {
                        val dirLabel = if (removed == 1) "directory" else "directories"
                        t.stigReporter.lifecycle(
                            StigLogEvent.PROGRESS,
                            "removed $removed stale Dokka HTML $dirLabel under build/dokka/html to avoid IDEA localhost:63342 path collisions.",
                        )
                    }
                }
            }
            // Order matters: link validation throws before the manifest is written, and the
            // preview links and server come last.
            t.doLast {
                val outDir = htmlOutputDir.get().asFile
                val indexFile = outDir.resolve("index.html")
                t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "output → ${outDir.absolutePath}")
                t.stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "mode → ${if (isContinuous) "continuous rebuild" else "batch"}",
                )
                // Checks that every reference in the generated site resolves; the failure message
                // lists what did not.
                val linkValidation = GeneratedDocsLinkValidator.validateHtmlSite(outDir.toPath())
                if (!linkValidation.isValid) {
                    throw GradleException(
                        linkValidation.failureMessage("stigGenerateHtml postcondition failed: generated HTML references do not resolve."),
                    )
                }
                t.stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "validated generated HTML references — {} page(s), {} reference(s), all correct",
                    linkValidation.checkedFiles,
                    linkValidation.checkedReferences,
                )
                // Writes the output manifest and size report; stigPublishHtml reads the aggregate
                // manifest as its source manifest.
                t.writeOutputManifestAndReportSizes()

                if (indexFile.exists()) {
                    // For the root this call also creates or refreshes the IDEA alias symlink as a
                    // side effect; when it succeeds the two paths differ and the alias note is
                    // logged.
                    val relPath = relativeUrlPath(rootProjectDir, indexFile)
                    val ideaRelPath = ideaLocalhostPreviewIndexPath(
                        rootProjectDir = rootProjectDir,
                        htmlOutputDir = outDir,
                        rootProjectName = rootProjectName,
                        useAlias = isRoot,
                    )
                    t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "file://${indexFile.absolutePath}")
                    if (ideaRelPath != relPath) {
                        t.stigReporter.lifecycle(
                            StigLogEvent.PROGRESS,
                            "IDEA localhost preview uses an output alias to avoid included-build path collisions.",
                        )
                    }
                    t.stigReporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "http://localhost:63342/$rootProjectName/$ideaRelPath",
                    )
                    // A hint only: the preview server is enabled in settings but serving was not
                    // requested for this run.
                    if (previewServeEnabled && !t.serve.get()) {
                        t.stigReporter.lifecycle(
                            StigLogEvent.PROGRESS,
                            "managed preview server → add --serve (bind $previewServeBindAddress, port $previewServePort)",
                        )
                    }
                }
                if (t.serve.get()) {
                    val stopLabel = "./gradlew $stopHtmlServerTaskPath"
                    // Starts a preview server or reuses one already running, with its state in
                    // build/stig/html-preview-server; the result carries the URL, PID and whether
                    // it was reused.
                    val preview = t.ensurePreviewServer()
                    t.stigReporter.lifecycle(
                        StigLogEvent.PROGRESS,
                        "managed preview server ${if (preview.reused) "reused" else "started"} at ${preview.url} (PID ${preview.pid})",
                    )
                    // In continuous mode Ctrl+C stops rebuilding but not the background server, so
                    // the stop task must be run afterwards.
                    if (t.continuousMode.get()) {
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "SERVING CONTINUOUSLY — refreshing files after each successful rebuild")
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "HTML will be rebuilt when tracked inputs change until Ctrl+C")
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "Ctrl+C stops continuous rebuilding; the background server remains running")
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "end preview → Ctrl+C, then ./gradlew $stopHtmlServerTaskPath")
                    } else {
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "serving ONE-TIME BUILD")
                        t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "NOT REFRESHED/REBUILT CONTINUOUSLY — use --continuous (short: -t)")
                    }
                    if (!t.continuousMode.get()) t.stigReporter.lifecycle(StigLogEvent.PROGRESS, "stop server → $stopLabel")
                }
            }
        }

        // Dokka writes where stigGenerateHtml validates and serves. Only the module path depends
        // on this publication task, but the root's output is redirected too.
        project.tasks.named("dokkaGeneratePublicationHtml").configure { task ->
            (task as DokkaGenerateTask).outputDirectory.set(htmlOutputDir)
        }

        // Reads the same server state directory that stigGenerateHtml writes when serving.
        val stopHtmlServerTask = project.tasks.register("stigStopHtmlServer", StigStopHtmlServerTask::class.java) { t ->
            t.group = "stig - docs"
            t.serverStateDirectory.set(project.layout.buildDirectory.dir("stig/html-preview-server"))
        }
        // matching is live, so a clean task registered later still stops the preview server before
        // the build directory is removed.
        project.tasks.matching { it.name == "clean" }.configureEach { task ->
            task.dependsOn(stopHtmlServerTask)
        }
        if (isRoot) {
            // Keep Dokka's publication link helper aligned with the declared output.
            project.tasks.withType(LogHtmlPublicationLinkTask::class.java).configureEach { task ->
                task.indexHtmlPath.set(
                    htmlOutputDir.map { dir -> "$rootProjectName/${relativeUrlPath(rootProjectDir, dir.asFile.resolve("index.html"))}" },
                )
            }
        }
    }
}

/**
 * Called by every project that applies Dokka; each call orders that project's tasks after the one
 * shared root start task.
 */
private fun configureStigGenerateHtmlPipelineTiming(project: Project, extension: StigExtension): TaskProvider<out Task>? {
    val taskNames = project.gradle.startParameter.taskNames
    if (!isStigGenerateHtmlPipelineTimingRequested(taskNames)) return null

    val root = project.rootProject
    // One service per build, keyed by name, so the first caller's parameters hold for all
    // projects; events go to a JSONL file under the root build directory.
    val timing = root.gradle.sharedServices.registerIfAbsent(
        STIG_GENERATE_HTML_PIPELINE_TIMING_SERVICE,
        StigGenerateHtmlPipelineTimingService::class.java,
    ) { registration ->
        registration.parameters.projectPath.set(root.path)
        registration.parameters.eventsFile.set(root.layout.buildDirectory.file("stig/logs/html-pipeline-events-v1.jsonl"))
    }
    val pipelineStart = rootStigGenerateHtmlPipelineStartTask(root, extension, timing)

    // configureEach also covers tasks registered later, so nearly all work in this project is
    // ordered after the start marker and the logged wall-clock start comes before it.
    project.tasks.configureEach { task ->
        if (task is StigLockAnalysisWorkspaceTask) return@configureEach
        // Exempt: lock tasks anywhere, plus root tasks that must run before or as part of the
        // start (the start task itself, evidence repository sync, the begin-check task). The
        // class-name prefix also matches Gradle's generated subclass of that task.
        val isPreHtmlRepositoryPreparation =
            task.project == root && (
                task.name == STIG_GENERATE_HTML_PIPELINE_START_TASK ||
                    task is StigSyncAnalysisEvidenceRepositoriesTask ||
                    // StigBeginProjectAnalysisCheckTask by name: its analysis build log is not in the build yet (README).
                    task.javaClass.name.startsWith("ai.melrora.stig.gradle.tasks.analysis.StigBeginProjectAnalysisCheckTask")
                )
        if (!isPreHtmlRepositoryPreparation) {
            task.mustRunAfter(pipelineStart)
        }
    }

    return pipelineStart
}

/**
 * Idempotent: the first caller registers the task and the completion listener; later callers get
 * the existing task, so the listener is attached once.
 */
private fun rootStigGenerateHtmlPipelineStartTask(
    root: Project,
    extension: StigExtension,
    timing: Provider<StigGenerateHtmlPipelineTimingService>,
): TaskProvider<out Task> {
    if (STIG_GENERATE_HTML_PIPELINE_START_TASK in root.tasks.names) {
        return root.tasks.named(STIG_GENERATE_HTML_PIPELINE_START_TASK)
    }

    root.objects.newInstance(StigGenerateHtmlPipelineEventRegistration::class.java)
        .events.onTaskCompletion(timing)

    return root.tasks.register(STIG_GENERATE_HTML_PIPELINE_START_TASK, StigGenerateHtmlPipelineStartTask::class.java) { t ->
        t.group = "stig - docs"
        t.description = "Optionally requires clean source repositories and logs the HTML-pipeline wall-clock start."
        t.usesService(timing)
        // Configured repository roots plus the root project directory, made canonical and
        // deduplicated, so a repository root that is the project directory appears once.
        t.sourceRepoDirectories.set(
            (extension.repoLocations.repoRootDirs + root.projectDir)
                .map { it.canonicalFile.absolutePath }
                .distinct(),
        )
        t.doLast(pipelineStartLogger(timing))
    }
}

/**
 * Compares the name after the last ':', so ":app:stigGenerateHtml" counts and "stigGenerateHtmlX"
 * does not.
 */
internal fun isStigGenerateHtmlPipelineTimingRequested(taskNames: List<String>): Boolean =
    taskNames.any { taskName ->
        val simpleName = taskName.substringAfterLast(':')
        simpleName == "stigGenerateHtml" || simpleName == "stigPublishHtml"
    }

/**
 * Relative path from the root directory with '/' separators for URLs; on Windows
 * "build\dokka\html\index.html" becomes "build/dokka/html/index.html".
 */
private fun relativeUrlPath(rootDir: File, file: File): String =
    rootDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')

/**
 * Returns the path of the index file the IDEA localhost URL should use; with the alias requested
 * but not created, it falls back to the real index.
 */
internal fun ideaLocalhostPreviewIndexPath(
    rootProjectDir: File,
    htmlOutputDir: File,
    rootProjectName: String,
    useAlias: Boolean,
): String {
    val indexFile = htmlOutputDir.resolve("index.html")
    // The alias avoids IDEA localhost path collisions with included builds.
    val previewIndex = if (useAlias) {
        prepareIdeaLocalhostPreviewAlias(rootProjectDir, htmlOutputDir, rootProjectName) ?: indexFile
    } else {
        indexFile
    }
    return relativeUrlPath(rootProjectDir, previewIndex)
}

/**
 * Keeps a symlink at build/stig/idea-localhost/<root name> pointing at the HTML output, and
 * returns the index inside it, or null on any failure.
 */
private fun prepareIdeaLocalhostPreviewAlias(
    rootProjectDir: File,
    htmlOutputDir: File,
    rootProjectName: String,
): File? {
    val alias = rootProjectDir.resolve("build/stig/idea-localhost/$rootProjectName")
    val aliasPath = alias.toPath()
    // For root /r, name demo and output /r/build/dokka/html, the link
    // /r/build/stig/idea-localhost/demo gets the relative target ../../dokka/html.
    val targetPath = htmlOutputDir.toPath().toAbsolutePath().normalize()
    return try {
        Files.createDirectories(aliasPath.parent)
        // A symlink already pointing at the target is kept; one pointing elsewhere is deleted and
        // recreated; a real file or directory there is deleted outright.
        if (Files.exists(aliasPath, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(aliasPath)) {
                // The stored target is relative, so it is resolved against the link's parent and
                // normalised before comparing with the absolute target.
                val existing = aliasPath.parent.resolve(Files.readSymbolicLink(aliasPath)).normalize()
                if (existing != targetPath) Files.delete(aliasPath)
            } else {
                alias.deleteRecursively()
            }
        }
        if (!Files.exists(aliasPath, LinkOption.NOFOLLOW_LINKS)) {
            val relativeTarget = aliasPath.parent.relativize(targetPath)
            Files.createSymbolicLink(aliasPath, relativeTarget)
        }
        alias.resolve("index.html")
    } catch (e: Exception) {
        null
    }
}

/**
 * Finds directories whose path ends in build/dokka/html at any depth of the tree, including nested
 * projects, skipping the directory kept.
 */
private fun findLegacyDokkaHtmlDirs(rootProjectDir: File, keepDir: File): List<File> {
    if (!rootProjectDir.isDirectory) return emptyList()
    return rootProjectDir.walkTopDown()
        .filter { dir ->
            dir.isDirectory && dir != keepDir && dir.name == "html" &&
                dir.parentFile?.name == "dokka" && dir.parentFile?.parentFile?.name == "build"
        }
        .toList()
}

/**
 * Returns false for a directory already gone so the caller counts only real deletions; throws if
 * anything remains after deletion.
 */
private fun deleteStaleDokkaHtmlDir(dir: File): Boolean {
    if (!dir.exists()) return false
    dir.deleteRecursively()
    if (dir.exists()) {
        throw GradleException("Failed to delete stale Dokka HTML directory: ${dir.absolutePath}. Please remove it manually.")
    }
    return true
}

internal fun registerStigPublishHtml(
    project: Project,
    extension: StigExtension,
) {
    // Root only. Publication settings are read lazily from the root project's resolved context.
    if (project != project.rootProject) return
    val publishConfig = project.providers.provider {
        project.extensions.getByType(StigProjectExtension::class.java).resolveContext().publish
    }
    // A blank or missing publication version falls back to project.version as a string.
    val resolvedPublicationVersion = publishConfig.map { config ->
        config.publicationVersion?.takeIf { it.isNotBlank() } ?: project.version.toString()
    }
    val publish = project.tasks.register("stigPublishHtml", StigPublishHtmlTask::class.java) { t ->
        t.group = "stig - docs"
        t.description = "[root] Publishes the exact bounded Dokka inventory through a single-commit Pages branch and reports size."
        // Publishes from the root aggregate output and the manifest that stigGenerateHtml writes
        // there.
        t.sourceDir.set(project.layout.buildDirectory.dir("dokka/html"))
        t.sourceManifestFile.set(project.layout.buildDirectory.file("stig/html-output-manifest/aggregate.json"))
        t.publishedSiteDirectory.set(project.layout.buildDirectory.dir("stig/pages-publish/site"))
        t.preparedManifestFile.set(project.layout.buildDirectory.file("stig/pages-publish/prepared-versions.json"))
        t.publicationVersion.set(resolvedPublicationVersion)
        t.repoRootDir.set(project.rootProject.layout.projectDirectory.asFile.absolutePath)
        t.remote.set(publishConfig.map { it.remote })
        t.pagesBranch.set(publishConfig.map { it.pagesBranch })
        t.pagesSubdir.set(publishConfig.map { it.pagesSubdir })
        t.provider.set(publishConfig.map { it.provider })
        t.publishedBaseUrl.set(publishConfig.map { it.baseUrl })
        t.pruneSnapshotsInProject.set(publishConfig.map { it.pruneSnapshots })
        t.pruneAllInProject.set(publishConfig.map { it.pruneAll })
        t.replaceExistingReleaseInProject.set(publishConfig.map { it.replaceExistingRelease })
        t.pushPages.set(publishConfig.map { it.pushPages })
        t.sourceRepoDir.set(project.rootProject.layout.projectDirectory.asFile.absolutePath)
        t.sourceRepoDirs.set(extension.repoLocations.resolvedPublishSourceRepos)
        t.markerFile.set(project.layout.buildDirectory.file("stig/markers/stigPublishHtml.marker"))
    }

    val requestedTaskNames = project.gradle.startParameter.taskNames
    // When publication is requested, the timing setup has already registered the start task, since
    // it runs for stigPublishHtml too and registerGroupDocs calls it first.
    if (isStigPublishHtmlRequested(requestedTaskNames)) {
        publish.configure { task ->
            task.dependsOn(project.tasks.named("stigGenerateHtmlPipelineStart"))
        }
        project.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java).configure { generate ->
            generate.excludedModules.set(publish.flatMap { it.excludedModules })
        }
    }

    val prepareVersions = project.tasks.register("stigPreparePublishedHtmlVersions", StigPreparePublishedHtmlVersionsTask::class.java) { t ->
        t.group = "stig - docs"
        t.description = "[root] Fetches and prepares retained Pages releases for Dokka versioning."
        t.repoRootDir.set(project.rootProject.layout.projectDirectory.asFile.absolutePath)
        t.remote.set(publishConfig.map { it.remote })
        t.pagesBranch.set(publishConfig.map { it.pagesBranch })
        t.pagesSubdir.set(publishConfig.map { it.pagesSubdir })
        t.publicationVersion.set(resolvedPublicationVersion)
        // The prune and replace flags are read from the publish task at resolution time, so both
        // tasks use the same values, including ones set as options on publication.
        t.pruneSnapshotsInProject.set(project.provider { publish.get().pruneSnapshotsInProject.get() })
        t.pruneAllInProject.set(project.provider { publish.get().pruneAllInProject.get() })
        t.replaceExistingReleaseInProject.set(project.provider { publish.get().replaceExistingReleaseInProject.get() })
        t.olderVersionsDirectory.set(project.layout.buildDirectory.dir("stig/pages-publish/older-versions"))
        t.manifestFile.set(project.layout.buildDirectory.file("stig/pages-publish/prepared-versions.json"))
    }

    // Prepared versions must exist first, and publication republishes the HTML that
    // stigGenerateHtml just built and validated.
    publish.configure { t ->
        t.dependsOn(prepareVersions)
        // Publication republishes the output that HTML generation built.
        t.dependsOn("stigGenerateHtml")
    }

    val requested = project.gradle.startParameter.taskNames
    // Only for publication runs: the HTML task and every dokkaGenerate* task wait for the prepared
    // older versions, which the versioning plugin reads while Dokka generates.
    if (isStigPublishHtmlRequested(requested)) {
        project.tasks.named("stigGenerateHtml").configure { task ->
            task.dependsOn(prepareVersions)
        }
        project.tasks.matching { it.name.startsWith("dokkaGenerate") }.configureEach { task ->
            task.dependsOn(prepareVersions)
        }
        // Dokka's versioning plugin copies the retained releases under versions/, where the publication expects them.
        project.plugins.withId("org.jetbrains.dokka") {
            project.extensions.getByType(DokkaExtension::class.java).pluginsConfiguration
                .withType(DokkaVersioningPluginParameters::class.java).configureEach { versioning ->
                    versioning.version.set(resolvedPublicationVersion)
                    versioning.olderVersionsDir.set(prepareVersions.flatMap { it.olderVersionsDirectory })
                    versioning.olderVersionsDirName.set("versions")
                    // The version order comes from the prepared manifest's history and is read
                    // only when Dokka resolves the property, after preparation has written it.
                    versioning.versionsOrdering.set(prepareVersions.flatMap { it.manifestFile }.map { manifest ->
                        StigPublishedHtmlJson.readPreparedManifest(manifest.asFile).historyOrder
                    })
                }
        }
    }
}

/**
 * Compares the name after the last ':', so both "stigPublishHtml" and ":stigPublishHtml" count.
 */
internal fun isStigPublishHtmlRequested(taskNames: List<String>): Boolean =
    taskNames.any { it.substringAfterLast(':') == "stigPublishHtml" }

/**
 * Root counterpart of registerStigDokkaPublicationWiring: adds the STIG engine and versioning
 * plugins, the extracted templates and assets, review assets, non-excluded modules' generated
 * assets and the root include.
 */
internal fun configureRootDokkaPublication(project: Project) {
    project.plugins.withId("org.jetbrains.dokka") {
        project.dependencies.add("dokkaPlugin", project.stigDokkaEnginePluginClasspath())
        val reviewAssets = registerStigReviewAssets(project)
        val excludedModules = project.stigExcludedModulePaths()
        // Built for every subproject up front; only the exclusion filter is deferred to the
        // provider below.
        val generatedAssetsByModule = project.subprojects.associate { subproject -> subproject.path to subproject.stigGeneratedDocsAssets() }
        project.dependencies.add("dokkaHtmlPlugin", project.stigDokkaVersioningPluginClasspath())

        val extractDokkaResources = ensureStigExtractDokkaResources(project)
        val dokkaAssetsDir = project.layout.buildDirectory.dir("stig/dokka-resources/dokka/assets")
        val dokkaTemplatesDir = project.layout.buildDirectory.dir("stig/dokka-resources/dokka/templates")

        project.extensions.configure(DokkaExtension::class.java) { dokka ->
            dokka.pluginsConfiguration.withType(DokkaHtmlPluginParameters::class.java).configureEach { html ->
                html.templatesDir.set(dokkaTemplatesDir)
                // The extracted tree is used as a provider, so Dokka reads whatever the extraction
                // task wrote.
                html.customAssets.from(dokkaAssetsDir.map { dir -> dir.asFileTree })
                html.customAssets.from(reviewAssets)
                html.customAssets.from(
                    excludedModules.map { excluded -> generatedAssetsByModule.filterKeys { it !in excluded }.values },
                )
                // The files the root page links, which the root's stigGenerateMarkdown (its include's producer) writes first.
                html.customAssets.from(project.layout.buildDirectory.file("stig/statistics.json"))
                html.customAssets.from(project.layout.buildDirectory.file("stig/model-check/project--model-check-table.json"))
            }
            dokka.registerStigDokkaPluginParameters()
            dokka.pluginsConfiguration.withType(StigDokkaPluginParameters::class.java)
                .configureEach(RootDokkaParametersAction(project, reviewAssets, excludedModules))
            // The root page: docs/dokka-root.md with the provenance, complexity and statistics the root's stigGenerateMarkdown adds.
            dokka.dokkaPublications.configureEach { publication ->
                publication.includes.from(project.layout.buildDirectory.file("stig/dokka/provenance/project_root_extra.md"))
                publication.includes.builtBy("stigGenerateMarkdown")
            }
        }
        // Each Dokka task waits for resource extraction and checks docs/dokka-root.md first; the
        // action uses only the file and name captured here.
        project.tasks.configureEach { task ->
            if (task is DokkaGenerateTask) {
                task.dependsOn(extractDokkaResources)
                val rootDoc = project.file("docs/dokka-root.md")
                val rootProjectName = project.name
                task.doFirst { validateDokkaRootInclude(rootDoc, rootProjectName) }
            }
        }
    }
}

/**
 * The first non-blank line, trimmed, must be "# Module <root name>": for root demo, leading blank
 * lines then "  # Module demo" pass. An empty file yields null and the message shows ''.
 */
internal fun validateDokkaRootInclude(dokkaRootFile: File, rootProjectName: String) {
    if (!dokkaRootFile.isFile) throw GradleException(
        "Missing docs/dokka-root.md — the Dokka aggregate site requires this file.\n" +
            "Create it with first line: # Module $rootProjectName",
    )
    val firstLine = dokkaRootFile.useLines { lines -> lines.map { it.trim() }.firstOrNull { it.isNotEmpty() } }
    val expected = "# Module $rootProjectName"
    if (firstLine != expected) throw GradleException(
        "docs/dokka-root.md: first line must be '$expected', got: '${firstLine.orEmpty()}'\n" +
            "The header must match the root project name for Dokka to render the aggregate root page.",
    )
}

/**
 * Builds one row per enabled module with a readable JSON-object summary; modules that are
 * disabled, missing a file or fail to parse are skipped. With no rows the result is an empty
 * string, without the heading.
 */
fun generateProjectComplexityOverviewString(moduleInfos: List<ComplexityModuleInfo>): String = buildString {
    data class ModuleRow(
        val name: String,
        val modulePath: String,
        val elementType: String,
        val uncertaintyClass: String,
        val overallIndication: String,
        val impactOnSafetyMeasures: SafetyMeasureImpact?,
        val nexyValue: Double?,
        val nexyMedium: Double?,
        val nexyHigh: Double?,
        val nexyNonAcceptable: Double?,
        val nexyIndication: String,
    )

    // Accepts numbers and numeric strings: 42, "42.5" → 42.5; "abc" or a map → null.
    fun toDoubleOrNull(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    val rows = moduleInfos.mapNotNull { info ->
        val (name, gradlePath, elementTypeName, summaryFile, enabled) = info
        if (!enabled || !summaryFile.isFile) return@mapNotNull null
        val json = try {
            JsonSlurper().parse(summaryFile) as? Map<*, *>
        } catch (e: Exception) {
            null
        } ?: return@mapNotNull null
        // Gradle path ":a:b" becomes "a/b", the module's directory in the aggregate, and is shown
        // as "a.b".
        val modulePath = gradlePath.removePrefix(":").replace(':', '/')
        val nexy = json["nexy"] as? Map<*, *>
        // Absent fields show as "n/a" and absent NEXY numbers stay null.
        val uncertaintyClass = json["uncertaintyClass"]?.toString() ?: "n/a"
        val overallIndication = json["overallIndication"]?.toString() ?: "n/a"
        val impactOnSafetyMeasures =
            SafetyMeasureImpact.fromValueOrNull(json["impactOnSafetyMeasures"]?.toString())
        val nexyValue = toDoubleOrNull(nexy?.get("value"))
        val nexyMedium = toDoubleOrNull(nexy?.get("medium"))
        val nexyHigh = toDoubleOrNull(nexy?.get("high"))
        val nexyNonAcceptable = toDoubleOrNull(nexy?.get("nonAcceptable"))
        val nexyIndication = nexy?.get("indication")?.toString() ?: "n/a"
        ModuleRow(
            name = name,
            modulePath = modulePath,
            elementType = elementTypeName,
            uncertaintyClass = uncertaintyClass,
            overallIndication = overallIndication,
            impactOnSafetyMeasures = impactOnSafetyMeasures,
            nexyValue = nexyValue,
            nexyMedium = nexyMedium,
            nexyHigh = nexyHigh,
            nexyNonAcceptable = nexyNonAcceptable,
            nexyIndication = nexyIndication,
        )
    }
    if (rows.isEmpty()) return@buildString

    append("## Project Complexity Overview").append('\n')
    append('\n')
    val tableRows = rows.map { row ->
        val displayModuleName = row.modulePath.replace('/', '.')
        val moduleLinkHtml = buildString {
            append("<a href=\"")
            append(escapeProjectOverviewHtmlAttribute(row.modulePath))
            append("/index.html\">")
            append(escapeProjectOverviewHtmlText(displayModuleName))
            append("</a>")
        }
        // When a NEXY value exists, its zone decides the overall badge and sort key; otherwise the
        // summary's overallIndication is used.
        val nexyZone = row.nexyValue
            ?.let(ComplexityPresentation::nexyZoneForPercent)
        // The *Key and nexyValue entries carry plain values beside the HTML cells, for sorting and
        // filtering in the rendered table.
        mapOf(
            "module" to moduleLinkHtml,
            "moduleKey" to displayModuleName,
            "type" to escapeProjectOverviewHtmlText(row.elementType),
            "uncertainty" to ComplexityPresentation.uncertaintyBadge(row.uncertaintyClass),
            "uncertaintyKey" to row.uncertaintyClass,
            "overall" to (nexyZone?.let(ComplexityPresentation::nexyZoneBadge)
                ?: ComplexityPresentation.overallBadge(row.overallIndication)),
            "overallKey" to (nexyZone?.displayLabel ?: row.overallIndication),
            "measures" to ComplexityPresentation.impactBadge(row.impactOnSafetyMeasures),
            "measuresKey" to (row.impactOnSafetyMeasures?.value ?: "n/a"),
            "nexy" to renderProjectOverviewNexyCell(row.nexyValue),
            "nexyValue" to row.nexyValue,
        )
    }
    append(
        stigRenderTabulatorTable(
            "project-complexity-overview",
            "Project complexity overview",
            tableRows,
        ),
    )
}

/**
 * '&' is replaced first so the entities added after it are not escaped twice: "a<b&c" becomes
 * "a&lt;b&amp;c".
 */
private fun escapeProjectOverviewHtmlText(raw: String): String =
    raw
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

/**
 * Adds double-quote escaping for values placed inside double-quoted attributes.
 */
private fun escapeProjectOverviewHtmlAttribute(raw: String): String =
    escapeProjectOverviewHtmlText(raw).replace("\"", "&quot;")

/**
 * kotlin.math.round rounds halves to even: 42.6 → "43", 2.5 → "2", 3.5 → "4".
 */
private fun formatNexyValue(value: Double?): String =
    if (value == null) "n/a" else kotlin.math.round(value).toInt().toString()

/**
 * Wraps the gauge in a div whose filter value and labels use the rounded number, e.g. 42.6 gives
 * "43" and "43 NEXY".
 */
private fun renderProjectOverviewNexyCell(value: Double?): String {
    if (value == null) return "n/a"
    val label = formatNexyValue(value)
    val escapedLabel = escapeProjectOverviewHtmlAttribute(label)
    return buildString {
        append("<div class=\"stig-project-complexity-nexy\" data-stig-filter=\"")
        append(escapedLabel)
        append("\" aria-label=\"")
        append(escapedLabel)
        append(" NEXY\" title=\"")
        append(escapedLabel)
        append(" NEXY\">")
        append(renderNexyGaugeCell(value, label))
        append("</div>")
    }
}

private fun renderNexyGaugeCell(value: Double?, filterValue: String): String {
    if (value == null) return ""
    val gauge = NexyRenderPlans.nexyGauge(
        "NEXY",
        (value / 100.0).coerceIn(0.0, 1.0),
        "",
    )
    // The JSON sits inside a single-quoted attribute; writing "</" as "<\/" keeps that sequence
    // out of the markup while the JSON still decodes to the same text.
    val payload = JsonOutput.toJson(NexyReportPayloads.nexyGaugeMap(gauge)).replace("</", "<\\/")
    val escapedFilterValue = escapeProjectOverviewHtmlAttribute(filterValue)
    return "<div data-stig-gauge='$payload' data-stig-filter=\"$escapedFilterValue\" aria-label=\"$escapedFilterValue NEXY\" title=\"$escapedFilterValue NEXY\" style=\"width:150px;height:96px\"></div>"
}

/**
 * True for any root aggregate request or for any listed task name, compared after the last ':'.
 */
fun isDokkaMarkdownRequested(taskNames: List<String>): Boolean {
    if (isRootDokkaAggregateRequested(taskNames)) return true
    val markdownRequestingTasks = setOf(
        "stigGenerateHtml",
        "stigPublishHtml",
        "dokkaGenerate", "dokkaGeneratePublicationHtml", "dokkaGenerateModuleHtml",
        "stigPrepareDokkaIncludes",
        "stigCheckAnalysis",
    )
    return taskNames.any { taskName ->
        taskName.substringAfterLast(':') in markdownRequestingTasks
    }
}

/**
 * Exact matches after trimming, unqualified or root-qualified only: ":dokkaGenerate" counts,
 * ":app:dokkaGenerate" does not.
 */
internal fun isRootDokkaAggregateRequested(taskNames: List<String>): Boolean =
    taskNames.any { requestedTaskName ->
        when (requestedTaskName.trim()) {
            "dokkaGeneratePublicationHtml", "dokkaGenerate", "stigListProblems",
            "stigPublishHtml",
            ":dokkaGeneratePublicationHtml",
            ":stigListProblems",
            ":stigPublishHtml", "stigGenerateHtml", ":stigGenerateHtml",
            ":dokkaGenerate",
                -> true

            else -> false
        }
    }

/**
 * Collects the classpath entries Dokka needs to load the STIG engine plugin: the code sources of
 * four anchor classes plus each entry whose Dokka plugin service file names the STIG plugin. A set
 * drops entries found twice.
 */
private fun stigDokkaEnginePluginLocations(): Set<File> = buildSet {
    listOf(
        StigPlugin::class.java,
        MetamodelEntity::class.java,
        ASILPalette::class.java,
        Jsoup::class.java,
    ).mapNotNullTo(this) { type ->
        type.protectionDomain?.codeSource?.location?.let { File(it.toURI()) }
    }

    val serviceResource = "META-INF/services/org.jetbrains.dokka.plugability.DokkaPlugin"
    val resources = StigPlugin::class.java.classLoader.getResources(serviceResource)
    // Other service files on the same class loader, such as other Dokka plugins', are ignored;
    // entries with neither a jar nor a file URL are skipped.
    resources.iterator().asSequence()
        // Only service files that register the STIG Dokka plugin.
        .filter { resource ->
            resource.openStream().bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.map(String::trim)
                    .filterNot { it.isBlank() || it.startsWith("#") }
                    .any { it == "ai.melrora.stig.gradle.dokka.StigDokkaPlugin" }
            }
        }
        .forEach { resource ->
            when (resource.protocol) {
                "jar" -> {
                    // For a jar URL the entry is the jar itself, not the service file inside it.
                    val jarFile = (resource.openConnection() as JarURLConnection).jarFileURL.toURI()
                    add(File(jarFile))
                }

                "file" -> {
                    // Walk up from the service file to its classpath root.
                    var root = File(resource.toURI())
                    // The resource path has two '/' characters, so three parents are taken:
                    // services, META-INF, then the classpath root.
                    repeat(serviceResource.count { it == '/' } + 1) { root = root.parentFile }
                    add(root)
                }
            }
        }
}

/**
 * The jar or directory that holds Dokka's versioning plugin class.
 */
private fun Project.stigDokkaVersioningPluginClasspath(): ConfigurableFileCollection =
    files(VersioningPlugin::class.java.protectionDomain.codeSource.location.toURI())

/**
 * Dokka's plugin classpath needs jars. When STIG runs from class directories, those
 * directories are packaged into a jar by a root task.
 */
private fun Project.stigDokkaEnginePluginClasspath(): ConfigurableFileCollection {
    val directLocations = stigDokkaEnginePluginLocations()
    val jarLocations = directLocations.filter(File::isFile)
    val directoryLocations = directLocations.filter(File::isDirectory)
    // If every entry is already a jar, they are used directly and no packaging task is involved.
    if (directoryLocations.isEmpty()) return files(jarLocations)

    val pluginJarTaskName = "stigAssembleDokkaEnginePlugin"
    // Registered once on the root and reused by name, so every project shares one dev jar.
    val pluginJar = rootProject.tasks.findByName(pluginJarTaskName)
        ?.let { rootProject.tasks.named(pluginJarTaskName, Jar::class.java) }
        ?: rootProject.tasks.register(pluginJarTaskName, Jar::class.java) { task ->
            task.group = "stig - docs"
            task.description = "Packages STIG's development class directories for Dokka's plugin classpath."
            task.archiveFileName.set("stig-dokka-engine-plugin-dev.jar")
            task.destinationDirectory.set(rootProject.layout.buildDirectory.dir("stig/dokka-engine-plugin"))
            // Where class directories overlap, the first copy of a path wins instead of failing
            // the jar.
            task.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            task.from(directoryLocations)
        }
    // builtBy makes any task resolving this classpath run the packaging task first.
    return files(jarLocations, pluginJar.flatMap(Jar::getArchiveFile)).builtBy(pluginJar)
}

/** The STIG Dokka plugin's parameters in Dokka's plugin configurations, which the actions above configure. */
private fun DokkaExtension.registerStigDokkaPluginParameters() {
    // The binding lets Dokka's plugin container create this parameter type; the "stig" entry is
    // what the withType(...).configureEach calls then configure.
    pluginsConfiguration.registerBinding(StigDokkaPluginParameters::class.java, StigDokkaPluginParameters::class.java)
    pluginsConfiguration.register("stig", StigDokkaPluginParameters::class.java)
}

/**
 * Returns the plugin's bundled dokka/ resources as a file tree, whether the plugin runs from a jar
 * or from a resource directory; anything else throws.
 */
fun stigBundledDokkaResources(project: Project): FileTree {
    val bundledDokka = StigPlugin::class.java.classLoader
        .getResource("dokka")
        ?: throw GradleException(
            "STIG plugin: bundled dokka resources not found on " +
                "the plugin classpath. This indicates a broken " +
                "plugin distribution.",
        )
    return when (bundledDokka.protocol) {
        "jar" -> {
            val jarFile = File((bundledDokka.openConnection() as JarURLConnection).jarFileURL.toURI())
            // Both branches keep the "dokka/" prefix, which is why consumers read
            // stig/dokka-resources/dokka/assets and .../templates.
            project.zipTree(jarFile).matching { pattern -> pattern.include("dokka/**") }
        }

        "file" -> project.fileTree(File(bundledDokka.toURI()).parentFile) { tree -> tree.include("dokka/**") }
        else -> throw GradleException(
            "STIG plugin: unsupported dokka resource URL protocol: $bundledDokka",
        )
    }
}

/**
 * One root Sync task shared by all projects; because it syncs, files no longer bundled are removed
 * from the target.
 */
internal fun ensureStigExtractDokkaResources(rootProject: Project): TaskProvider<Sync> {
    val name = "stigExtractDokkaResources"
    if (rootProject.tasks.findByName(name) != null) {
        @Suppress("UNCHECKED_CAST")
        return rootProject.tasks.named(name) as TaskProvider<Sync>
    }
    return rootProject.tasks.register(name, Sync::class.java) { t ->
        t.group = "stig - docs"
        t.description = "Extracts STIG's bundled Dokka assets and " +
            "templates from the plugin classpath into " +
            "build/stig/dokka-resources/ so Dokka can consume " +
            "them as on-disk inputs."
        t.from(stigBundledDokkaResources(rootProject))
        t.into(rootProject.layout.buildDirectory.dir("stig/dokka-resources"))
    }
}

internal fun registerStigDokkaPublicationWiring(
    project: Project,
    extension: StigExtension,
) {
    // Module projects only; the root's Dokka publication is set up by
    // configureRootDokkaPublication.
    if (project == project.rootProject) return
    project.plugins.withId("org.jetbrains.dokka") {
        val reviewAssets = registerStigReviewAssets(project)
        val excludedModules = project.stigExcludedModulePaths()
        val modulePath = project.path
        project.dependencies.add("dokkaHtmlPlugin", project.stigDokkaVersioningPluginClasspath())
        project.dependencies.add("dokkaPlugin", project.stigDokkaEnginePluginClasspath())

        // Add this module to the root aggregate unless it is excluded.
        val rootDokkaModuleDependency = project.rootProject.dependencies.project(mapOf("path" to modulePath))
        // addAllLater defers the choice, so an excluded module never becomes a dependency of the
        // root "dokka" configuration.
        project.rootProject.configurations.named("dokka").configure { configuration ->
            configuration.dependencies.addAllLater(
                excludedModules.map { excluded ->
                    if (modulePath in excluded) emptyList() else listOf(rootDokkaModuleDependency)
                },
            )
        }

        val extractDokkaResources = ensureStigExtractDokkaResources(project.rootProject)
        val dokkaAssetsDir = project.rootProject.layout.buildDirectory.dir("stig/dokka-resources/dokka/assets")
        val dokkaTemplatesDir = project.rootProject.layout.buildDirectory.dir("stig/dokka-resources/dokka/templates")

        val subprojectStigGenerateMarkdown = project.tasks.named("stigGenerateMarkdown")
        val subprojectClasses = project.tasks.named("classes")
        val rootDokkaGenerate = project.rootProject.tasks.named("dokkaGenerate")
        val dokkaIncludesDir = project.layout.buildDirectory.dir("stig/dokka/includes")
        val moduleDokkaProvenanceFile = project.layout.buildDirectory.file("stig/dokka/provenance/module__build_provenance.md")

        val prepareDokkaIncludes = project.tasks.register("stigPrepareDokkaIncludes", Sync::class.java) { sync ->
            // Stage the generated module Markdown as Dokka includes.
            sync.dependsOn(subprojectStigGenerateMarkdown)
            sync.mustRunAfter("stigGenerateDiagramAppendix")
            sync.from(moduleDokkaProvenanceFile)
            sync.from(project.stigDocsDir()) { spec ->
                spec.include("*.md")
            }
            sync.into(dokkaIncludesDir)
            sync.includeEmptyDirs = false
        }

        // The root aggregate waits for this module's Markdown and includes unless the module is
        // excluded.
        rootDokkaGenerate.configure { task ->
            task.dependsOn(
                excludedModules.map { excluded ->
                    if (modulePath in excluded) emptyList() else listOf(subprojectStigGenerateMarkdown, prepareDokkaIncludes)
                },
            )
        }

        project.extensions.configure(DokkaExtension::class.java) { dokka ->
            dokka.dokkaSourceSets.configureEach { sourceSet ->
                sourceSet.includes.from(
                    dokkaIncludesDir.map { dir -> dir.asFileTree.matching { pattern -> pattern.include("*.md") } },
                )
            }
            dokka.pluginsConfiguration.withType(DokkaHtmlPluginParameters::class.java).configureEach { html ->
                html.templatesDir.set(dokkaTemplatesDir)
                html.customAssets.from(dokkaAssetsDir.map { dir -> dir.asFileTree })
                html.customAssets.from(reviewAssets)
                // The standalone preview carries the module's generated assets, which the root aggregate collects otherwise.
                if (!isRootDokkaAggregateRequested(project.gradle.startParameter.taskNames)) html.customAssets.from(project.stigGeneratedDocsAssets())
            }
            dokka.registerStigDokkaPluginParameters()
            dokka.pluginsConfiguration.withType(StigDokkaPluginParameters::class.java)
                .configureEach(StigDokkaPublicationAction(project, reviewAssets, extension))
        }

        // Each Dokka task of the module waits for compiled classes, generated Markdown, staged
        // includes and extracted resources.
        project.tasks.configureEach { task ->
            if (task is DokkaGenerateTask) {
                task.dependsOn(subprojectClasses, subprojectStigGenerateMarkdown, prepareDokkaIncludes, extractDokkaResources)
                task.mustRunAfter("stigGenerateDiagramAppendix")
            }
        }
    }
}

/**
 * Fills the STIG Dokka plugin's documentation inputs: the module directory map, the authored
 * Markdown files, where each staged include came from and which source feeds each module intro.
 * The root covers all projects; a module covers only itself.
 */
internal fun configureAuthoredDocumentation(project: Project, parameters: StigDokkaPluginParameters) {
    val moduleDirectories = project.rootProject.allprojects.associate { it.path to it.projectDir.canonicalPath }
    parameters.documentationModules.set(moduleDirectories)

    val modules = if (project == project.rootProject) project.allprojects else setOf(project)
    // Authored Markdown under each source root, leaving out build output and _dokka-content
    // directories.
    val authored = modules.flatMap { module ->
        module.stigAuthoredSourceRoots().map { sourceRoot ->
            module.fileTree(sourceRoot) { tree ->
                tree.include("**/*.md")
                tree.exclude("**/build/**", "**/_dokka-content/**")
            }
        }
    }
    val rootDokka = project.rootProject.file("docs/dokka-root.md")
    // Only authored Markdown with an explicit Dokka header, and documentation reachable from it, is included.
    parameters.documentationFiles.from(project.provider {
        fun configured(files: Iterable<File>): Set<File> {
            val explicit = files
                .filter { file -> AuthoredDocumentation.header.containsMatchIn(file.readText(Charsets.UTF_8)) }
                .plus(listOf(rootDokka).filter { it.isFile && project == project.rootProject })
            // Starts from the files with a header (plus the root page for the root project) and
            // adds the documentation reachable from them through referencedFiles.
            return AuthoredDocumentation.referencedFiles(explicit, moduleDirectories)
        }

        configured(authored.flatMap(ConfigurableFileTree::getFiles))
    })

    // Maps each staged copy, in both include directories, back to its source so references in
    // rendered pages resolve to authored files.
    parameters.includeOrigins.set(project.provider {
        buildMap {
            modules.forEach { module ->
                val includeDirs = listOf(
                    "stig/dokka/includes",
                    "dokka-module/html/includes",
                ).map { module.layout.buildDirectory.dir(it).get().asFile }
                val sourceRoots = module.stigAuthoredSourceRoots()
                // Staged include copies map back to the authored Markdown they came from.
                includeDirs.forEach { includeDirectory ->
                    put(includeDirectory.resolve("module.md").canonicalPath, module.stigDocsDir().get().asFile.resolve("module.md").canonicalPath)
                }
                sourceRoots.filter(File::isDirectory).forEach { sourceRoot ->
                    project.fileTree(sourceRoot) { tree ->
                        tree.include("**/*.md")
                        tree.exclude("**/build/**", "**/_dokka-content/**")
                    }.files.forEach { source ->
                        if (source.name != "module.md") {
                            // Nested paths are flattened with "__": guide/intro.md under a source
                            // root is staged as guide__intro.md in each include directory.
                            val name = source.relativeTo(sourceRoot).invariantSeparatorsPath.replace("/", "__")
                            includeDirs.forEach { put(it.resolve(name).canonicalPath, source.canonicalPath) }
                        }
                    }
                }
            }
        }
    })

    // Each module's docs-directory module.md maps to the first module.md found in its authored
    // source roots; the root's extra page maps to docs/dokka-root.md when that exists.
    parameters.moduleIntroSources.set(project.provider {
        buildMap {
            modules.forEach { module ->
                val source = module.stigAuthoredSourceRoots()
                    .map { it.resolve("module.md") }
                    .firstOrNull(File::isFile)
                if (source != null) {
                    put(module.stigDocsDir().get().asFile.resolve("module.md").canonicalPath, source.canonicalPath)
                }
            }
            if (project == project.rootProject && rootDokka.isFile) {
                put(project.layout.buildDirectory.file("stig/dokka/provenance/project_root_extra.md").get().asFile.canonicalPath, rootDokka.canonicalPath)
            }
        }
    })
}

/**
 * This module's model inputs widened to every STIG module the HTML documentation keeps (it stands beside
 * [stigExcludedModulePaths], which it needs; [stigModelContextInputs] builds the module's own).
 */
internal fun Project.stigDocumentationModelInputs(): ModelContextInputs {
    val context = stigModelContextInputs()
    // Lazy: the kept modules, and any --exclude error, are resolved only when the file collections
    // below are.
    val documentedContexts = rootProject.stigExcludedModulePaths().map { excluded ->
        rootProject.subprojects
            .filter { subproject -> subproject.plugins.hasPlugin("ai.melrora.stig") }
            .filterNot { subproject -> subproject.path in excluded }
            .map { it.stigModelContextInputs() }
    }
    // Only the classpath and outputs gain the kept modules' entries; directories, logical owners
    // and explicit modules remain this module's own.
    return ModelContextInputs(
        classpath = files(
            context.classpath,
            documentedContexts.map { models -> models.map { it.classpath } }
        ),
        outputs = files(
            context.outputs,
            documentedContexts.map { models -> models.map { it.outputs } }
        ),
        directories = context.directories,
        logicalOwners = context.logicalOwners,
        explicitModules = context.explicitModules
    )
}
