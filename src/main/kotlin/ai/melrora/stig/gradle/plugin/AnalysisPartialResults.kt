/*
 * Wires one build-wide shared tracker service into the task graph, so that a stig analysis run can
 * be tracked as an attempt and its evidence gathered by finalizer tasks. All three functions call
 * registerIfAbsent under the same name, and Gradle keeps the first registration's configuration,
 * so the log parameters apply only if registerAnalysisAttemptTracker runs before the other two. At
 * project level, a begin task is finalized by an exporter that mirrors the aggregate task's
 * inputs. At module level, a begin task is finalized by a collector that mirrors the check task's
 * inputs and waits for a completion task that is ordered after the module's other tasks. Ordinary
 * tasks are ordered after the begin task, and at module level they record their evidence roots
 * before their own actions.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.tasks.analysis.AnalysisAttemptEvidenceRoot
import ai.melrora.stig.gradle.tasks.analysis.ConfigureAnalysisTaskLogging
import ai.melrora.stig.gradle.tasks.analysis.RecordAnalysisAttemptInputs
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisAttemptTracker
import ai.melrora.stig.gradle.tasks.analysis.StigBeginAnalysisAttemptTask
import ai.melrora.stig.gradle.tasks.analysis.StigBeginProjectAnalysisCheckTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisTask
import ai.melrora.stig.gradle.tasks.analysis.StigCompleteAnalysisAttemptTask
import ai.melrora.stig.gradle.tasks.analysis.StigLockAnalysisWorkspaceTask
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * These names are reused for the infrastructure sets and for the completion task path, so renaming
 * one here keeps every reference in step.
 */
private const val attemptTrackerName = "stigAnalysisAttemptTracker"
private const val beginAttemptName = "stigBeginAnalysisCheckAttempt"
private const val completeAttemptName = "stigCompleteAnalysisCheckAttempt"
private const val collectAttemptName = "stigCollectPartialAnalysisResults"

/**
 * Registers the tracker with its log settings, subscribes it to task completion and attaches it to
 * every task in every project.
 */
fun registerAnalysisAttemptTracker(project: Project) {
    val tracker = project.gradle.sharedServices.registerIfAbsent(
        attemptTrackerName, StigAnalysisAttemptTracker::class.java
    ) { it.apply {
        // The log file resolves under this project's build directory, not under each module's.
        parameters.logFile.set(project.layout.buildDirectory.file("stig/stigCheckAnalysis/gradle.log"))
        // Only a DEBUG start level is passed through; every other level, including QUIET or WARN,
        // becomes INFO.
        parameters.logLevel.set(
            if (project.gradle.startParameter.logLevel == LogLevel.DEBUG) LogLevel.DEBUG else LogLevel.INFO
        )
    } }
    // Through the events member of this instance, the tracker receives a completion event for each
    // task.
    project.objects.newInstance(AnalysisAttemptEventRegistration::class.java)
        .events.onTaskCompletion(tracker)

    // allprojects includes the calling project itself, and configureEach also reaches tasks
    // registered later.
    project.allprojects.forEach { module ->
        module.tasks.configureEach { it.apply {
            // Lock-workspace tasks get neither the logging action nor the service usage.
            if (this is StigLockAnalysisWorkspaceTask) return@configureEach
            // doFirst puts this action ahead of the task's own actions.
            doFirst(ConfigureAnalysisTaskLogging(tracker))
            usesService(tracker)
        } }
    }
}

/**
 * Sets up the project-level attempt: the aggregate runs the selected modules' checks, and when
 * partial results are accepted, a begin task is added that is finalized by an evidence exporter.
 */
fun registerProjectAnalysisCollection(
    project: Project,
    aggregate: TaskProvider<StigCheckAnalysisAggregateTask>,
    synchronizationTaskName: String,
) {
    // The empty configuration block only looks up the registration made earlier; it sets no
    // parameters.
    val tracker = project.gradle.sharedServices.registerIfAbsent(
        attemptTrackerName, StigAnalysisAttemptTracker::class.java
    ) {}
    aggregate.configure { it.apply {
        attemptTracker.set(tracker)
        usesService(tracker)
        // Evaluated lazily; a selected module whose projectPath is ":app" contributes a dependency
        // on ":app:stigCheckAnalysis".
        dependsOn(project.provider {
            selectedModules().map { "${it.projectPath}:stigCheckAnalysis" }
        })
    } }
    val begin = project.tasks.register("stigBeginProjectAnalysisCheck", StigBeginProjectAnalysisCheckTask::class.java) { it.apply {
        this.tracker.set(tracker)
        usesService(tracker)
    } }
    // The completion task is a plain task with no actions; it serves only as an ordering point for
    // the exporter.
    val complete = project.tasks.register("stigCompleteProjectAnalysisCheck")
    val exporter = project.tasks.register(
        "stigExportAnalysisEvidence",
        StigCheckAnalysisAggregateTask::class.java,
    ) { it.apply {
        // Calling get() realizes the aggregate task whenever the exporter is configured, so the
        // exporter sees the aggregate's module selection and archive settings.
        val source = aggregate.get()
        finalizerExport.set(true)
        zipRequested.set(source.zipRequested)
        archivePassword.set(source.archivePassword)
        zipDirectory.set(source.zipDirectory)
        zipDirectoryArgument.set(source.zipDirectoryArgument)
        configurationOnly.set(source.configurationOnly)
        acceptPartialResults.set(source.acceptPartialResults)
        modules.set(source.modules)
        availableModules.set(source.availableModules)
        stigVersion.set(source.stigVersion)
        gitWorkingDirectory.set(source.gitWorkingDirectory)
        reviewTemplateFile.set(source.reviewTemplateFile)
        attemptTracker.set(tracker)
        usesService(tracker)
        // Because complete is ordered after every other task, the exporter's work comes after the
        // rest of the build.
        dependsOn(complete)
    } }
    // Once begin is in the task graph, the exporter is scheduled after it.
    begin.configure { it.finalizedBy(exporter) }
    // When acceptPartialResults is false, the aggregate does not pull in begin, so neither begin
    // nor its exporter is scheduled.
    aggregate.configure { it.apply {
        dependsOn(project.provider {
            if (acceptPartialResults.get()) listOf(begin) else emptyList()
        })
    } }
    // These names are matched only against tasks of this project; a task with the same name in
    // another module is still treated as ordinary.
    val infrastructure = setOf(begin.name, complete.name, exporter.name, synchronizationTaskName)
    // The completion marker waits for every non-infrastructure task in the build.
    complete.configure { it.apply {
        project.allprojects.forEach { module ->
            mustRunAfter(module.tasks.matching { it.project != project || it.name !in infrastructure })
        }
    } }
    // mustRunAfter only orders tasks and never adds begin to the graph, so this has no effect when
    // begin is not scheduled.
    project.allprojects.forEach { module ->
        module.tasks.configureEach { it.apply {
            if (this !is StigLockAnalysisWorkspaceTask &&
                (this.project != project || name !in infrastructure)
            ) mustRunAfter(begin)
        } }
    }
}

/**
 * Sets up the module-level attempt around one module's check task: a begin task, a completion
 * point and a collector that gathers whatever evidence the module's tasks produced.
 */
fun registerPartialAnalysisCollection(
    project: Project,
    check: TaskProvider<StigCheckAnalysisTask>,
    aggregate: TaskProvider<StigCheckAnalysisAggregateTask>,
    analysisInitialized: Provider<Boolean>,
) {
    val tracker = project.gradle.sharedServices.registerIfAbsent(
        attemptTrackerName, StigAnalysisAttemptTracker::class.java
    ) {}
    // Both conditions must hold; for example, acceptPartialResults true with analysisInitialized
    // false yields false.
    val enabled = check.flatMap { it.acceptPartialResults }
        .zip(analysisInitialized) { partialResults, initialized ->
            partialResults && initialized
        }
    check.configure { it.apply {
        // The roots are computed when check is configured, reading its harness, bitcode, analyzer
        // and docs directories.
        attemptEvidenceRoots.set(analysisAttemptEvidenceRoots(project, this))
    } }
    val begin = project.tasks.register(beginAttemptName, StigBeginAnalysisAttemptTask::class.java) { it.apply {
        activityPath.set(project.path)
        this.tracker.set(tracker)
        usesService(tracker)
    } }
    // Without partial results, check no longer depends on begin, so the collector that finalizes
    // begin is not scheduled either.
    check.configure { it.dependsOn(project.provider { if (enabled.get()) listOf(begin) else emptyList() }) }
    val infrastructure = setOf(beginAttemptName, completeAttemptName, collectAttemptName)
    val completed = project.tasks.register(completeAttemptName, StigCompleteAnalysisAttemptTask::class.java) { it.apply {
        // project.tasks covers only this module, so the completion point waits for the module's
        // own tasks alone.
        mustRunAfter(project.tasks.matching { it.name !in infrastructure })
    } }
    // The collector is a second StigCheckAnalysisTask that receives the check's inputs plus a
    // finalizer flag.
    val collector = project.tasks.register(collectAttemptName, StigCheckAnalysisTask::class.java) { it.apply {
        val source = check.get()
        copyAnalysisCollectorInputs(source, this)
        finalizerCollection.set(true)
        attemptTracker.set(tracker)
        // For project ":app", this is ":app:stigCompleteAnalysisCheckAttempt".
        completionTaskPath.set("${project.path}:$completeAttemptName")
        attemptEvidenceRoots.set(source.attemptEvidenceRoots)
        usesService(tracker)
        dependsOn(completed)
    } }
    begin.configure { it.finalizedBy(collector) }
    aggregate.configure { it.apply {
        // The aggregate is ordered after this module's collector only when enabled; otherwise no
        // ordering is added.
        mustRunAfter(project.provider { if (enabled.get()) listOf(collector) else emptyList() })
    } }
    // Every producing task records its evidence directories (grouped by task path) before it runs.
    project.tasks.configureEach { it.apply {
        // Excluding the three infrastructure tasks keeps begin from being ordered after itself and
        // keeps the completion and collector tasks out of the recording step.
        if (this !is StigLockAnalysisWorkspaceTask && name !in infrastructure) {
            mustRunAfter(begin)
            // The action passes on the roots whose task path is this task's, for example
            // ":app:stigDeriveAnalysisConfiguration" and its output directory.
            doFirst(RecordAnalysisAttemptInputs(enabled, tracker, check.flatMap { it.attemptEvidenceRoots }))
            // Every task that records inputs also declares use of the tracker service.
            usesService(tracker)
        }
    } }
}

/**
 * Points each collector input at the matching check property; a new input added to the check task
 * must also be added here, or the collector will not see it.
 */
private fun copyAnalysisCollectorInputs(
    source: StigCheckAnalysisTask,
    target: StigCheckAnalysisTask,
) {
    target.zipRequested.set(source.zipRequested)
    target.archivePassword.set(source.archivePassword)
    target.zipDirectory.set(source.zipDirectory)
    target.zipDirectoryArgument.set(source.zipDirectoryArgument)
    target.exportedByRoot.set(source.exportedByRoot)
    target.moduleProjectDirectory.set(source.moduleProjectDirectory)
    target.configurationOnly.set(source.configurationOnly)
    target.acceptPartialResults.set(source.acceptPartialResults)
    target.activityName.set(source.activityName)
    target.gradleProjectPath.set(source.gradleProjectPath)
    target.evidenceMode.set(source.evidenceMode)
    target.stigVersion.set(source.stigVersion)
    target.repositoryRoots.set(source.repositoryRoots)
    target.configurationEvidenceIndexFile.set(source.configurationEvidenceIndexFile)
    target.configurationDiagnosticStatusFile.set(source.configurationDiagnosticStatusFile)
    target.configurationReviewReportFile.set(source.configurationReviewReportFile)
    target.configurationProblemsFile.set(source.configurationProblemsFile)
    target.p5StageStatusFile.set(source.p5StageStatusFile)
    target.configurationArchiveFile.set(source.configurationArchiveFile)
    target.fullArchiveFile.set(source.fullArchiveFile)
    target.gitWorkingDirectory.set(source.gitWorkingDirectory)
    target.docsDirectory.set(source.docsDirectory)
    target.htmlDirectory.set(source.htmlDirectory)
    target.htmlOutputManifestFile.set(source.htmlOutputManifestFile)
    target.p3CompileCommandsDirectory.set(source.p3CompileCommandsDirectory)
    target.p3BitcodeDirectory.set(source.p3BitcodeDirectory)
    target.p4CompilationUnitsDirectory.set(source.p4CompilationUnitsDirectory)
    target.p5CompileCommandsDirectory.set(source.p5CompileCommandsDirectory)
    target.p5BitcodeDirectory.set(source.p5BitcodeDirectory)
    target.interfacePointsDirectory.set(source.interfacePointsDirectory)
    target.analyzerRunPlanDirectory.set(source.analyzerRunPlanDirectory)
    target.analyzerOutputDirectory.set(source.analyzerOutputDirectory)
    target.slicedRunPlanDirectory.set(source.slicedRunPlanDirectory)
    target.appliedTransformationsDirectory.set(source.appliedTransformationsDirectory)
    target.p7SourceSelectionDirectory.set(source.p7SourceSelectionDirectory)
    target.p7DescriptionsDirectory.set(source.p7DescriptionsDirectory)
    target.p7MetricsDirectory.set(source.p7MetricsDirectory)
    target.p7DiagramsDirectory.set(source.p7DiagramsDirectory)
    target.harnessDirectory.set(source.harnessDirectory)
    target.specificationDirectory.set(source.specificationDirectory)
    target.nativeBuildEvidenceDirectory.set(source.nativeBuildEvidenceDirectory)
    target.rootBuildFile.set(source.rootBuildFile)
    target.activityBuildFile.set(source.activityBuildFile)
    target.topicsFile.set(source.topicsFile)
    target.interfacePointsAnnotationFile.set(source.interfacePointsAnnotationFile)
    target.outputDirectory.set(source.outputDirectory)
}

/**
 * Builds the list of task output directories that an attempt may archive, in a fixed order. Each
 * entry pairs a task path with a directory and a path inside the archive.
 */
private fun analysisAttemptEvidenceRoots(
    project: Project,
    collector: StigCheckAnalysisTask,
): List<AnalysisAttemptEvidenceRoot> {
    val roots = mutableListOf<AnalysisAttemptEvidenceRoot>()
    // By default, an entry's directory is the task's output directory, taken as an absolute path;
    // callers may override it with the directory argument.
    fun root(
        task: String,
        archive: String,
        full: Boolean = false,
        directory: String? = null,
    ) {
        // The native library snapshots are only stigCollectNativeSymbolProviders', and the final
        // analyzer bitcode only stigAnalysisP5ApplyBitcodeTransforms'.
        roots += AnalysisAttemptEvidenceRoot(
            taskPath = "${project.path}:$task",
            directory = directory ?: project.taskOutputDir(task).get().asFile.absolutePath,
            archivePath = archive,
            fullModeOnly = full,
            includeNativeLibrarySnapshots = task == "stigCollectNativeSymbolProviders",
            includeFinalAnalyzerBitcode = task == "stigAnalysisP5ApplyBitcodeTransforms",
        )
    }
    // In project ":app", this entry has taskPath ":app:stigAnalysisP1BuildNativeTarget",
    // fullModeOnly false and archive path "compilation/native".
    root("stigAnalysisP1BuildNativeTarget", "compilation/native")
    root("stigAnalysisP1ExtractNativeCompileCommands", "compilation/p1")
    root("stigAnalysisP2ConvertCompileCommandsToLlvm", "compilation/p2")
    root("stigBuildFullLlvmOwnershipInventory", "llvm/full")
    root("stigAnalysisP3SelectProvenanceCompileCommands", "compilation/p3")
    root("stigAnalysisP3BuildProvenanceBitcode", "llvm/p3")
    root("stigAnalysisP4SelectSoftwareUnderAnalysis", "compilation/p4")
    root("stigDeriveAnalysisConfiguration", "configuration/derived")
    root("stigCollectNativeSymbolProviders", "compilation")
    // This archive path is shared with stigCollectAnalysisConfigurationEvidence further down, so
    // both tasks map to "review".
    root("stigPrepareTransformReviewEvidence", "review")
    root("stigExtractAnalysisInterfaceInventory", "interface/inventory")
    // get() throws if harnessDirectory has no value, and the same applies to the other
    // collector-backed overrides below.
    root(
        "stigGenerateAnalysisHarness", "harness",
        directory = collector.harnessDirectory.get().asFile.absolutePath,
    )
    root("stigAnalysisP5SelectAnalyzerInputCompileCommands", "compilation/p5")
    root(
        "stigAnalysisP5BuildUntransformedAnalyzerInput",
        "llvm/p5-pre-transform",
    )
    root(
        "stigAnalysisP5ApplyBitcodeTransforms",
        "llvm/p5",
        directory = collector.p5BitcodeDirectory.get().asFile.absolutePath,
    )
    root("stigCollectAnalysisConfigurationEvidence", "review")
    root("stigAnalysisP5DeriveInterfacePoints", "interface")
    root("stigAnalysisP5GenerateAnalyzerRunPlan", "run-plan/all")
    // From this entry up to stigGenerateMarkdown, every root is marked full-mode only.
    root("stigCheckP5SymbolCompleteness", "review/p5-symbol-completeness", full = true)
    root("stigAnalysisP6SliceAnalyzerInput", "intermediate/p6-slicing", full = true)
    root(
        "stigAnalysisP6RunAnalyzer",
        "analysis",
        full = true,
        directory = collector.analyzerOutputDirectory.get().asFile.absolutePath,
    )
    root("stigAnalysisP7GenerateAppliedTransformations", "transforms", full = true)
    root(
        "stigAnalysisP7SelectSourceCompileCommands",
        "p7/source-selection",
        full = true,
    )
    root("stigAnalysisP7CollectDescriptions", "p7/descriptions", full = true)
    root("stigAnalysisP7CollectMetrics", "p7/metrics", full = true)
    root("stigAnalysisP7GenerateDiagrams", "p7/diagrams", full = true)
    root(
        "stigGenerateMarkdown",
        "report",
        full = true,
        directory = collector.docsDirectory.get().asFile.absolutePath,
    )
    // Unlike the other overrides, the specification root is added only when specificationDirectory
    // has a value.
    collector.specificationDirectory.orNull?.asFile?.let {
        root("stigImportModel", "specification", directory = it.absolutePath)
    }
    // Returns the roots in the same order the entries were added.
    return roots
}
