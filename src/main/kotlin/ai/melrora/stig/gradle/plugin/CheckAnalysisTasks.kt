/*
 * Registers stigCheckAnalysis at two levels. The root gets an aggregate, an evidence-repository
 * sync task and the shared workspace lock, and each element gets a check that depends on that
 * element's analysis stages. The root part runs at once. The element part waits for afterEvaluate,
 * because only then does the element's task container show whether its P5 run-plan task exists.
 * Element checks take configurationOnly, acceptPartialResults and the archive options from the
 * aggregate. The aggregate in turn finds the element checks lazily by name and type, and both
 * levels, with their attempt tasks, depend on the lock.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.stigDocsDir
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisEvidenceModule
import ai.melrora.stig.gradle.tasks.analysis.StigBeginAnalysisAttemptTask
import ai.melrora.stig.gradle.tasks.analysis.StigBeginProjectAnalysisCheckTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisTask
import ai.melrora.stig.gradle.tasks.analysis.StigSyncAnalysisEvidenceRepositoriesTask
import ai.melrora.stig.gradle.tasks.analysis.analysisEvidenceArchiveName
import ai.melrora.stig.gradle.tasks.analysis.inheritAnalysisEvidenceArchiveOptions
import ai.melrora.stig.gradle.tasks.docs.StigGenerateHtmlTask
import org.gradle.api.Project

/**
 * Both levels register under this name, and the aggregate's module discovery finds element checks
 * by it.
 */
private const val checkAnalysisName = "stigCheckAnalysis"
private const val syncName = "stigSyncAnalysisEvidenceRepositories"

/**
 * `stigCheckAnalysis`: on the root the aggregate over the elements (with the workspace lock, the attempt tracker and
 * the evidence export), on each element whose source-analysis stages are registered the check that collects its
 * evidence, run after the stages of the attempt roots ([analysisStageNames]).
 */
internal fun registerCheckAnalysis(project: Project, extension: StigExtension) {
    val root = project.rootProject
    if (project == root) registerRootCheckAnalysis(project)
    // Runs after this project's build script, so tasks registered there count. The root's
    // aggregate must exist by then, since tasks.named throws otherwise.
    project.afterEvaluate {
        // The P5 run-plan task marks an element whose source-analysis stages were registered;
        // other subprojects get no check.
        if (project != root && "stigAnalysisP5GenerateAnalyzerRunPlan" in project.tasks.names) {
            registerElementCheckAnalysis(project, extension)
        }
    }
}

private fun registerRootCheckAnalysis(root: Project) {
    val lock = registerAnalysisWorkspaceLock(root)
    registerAnalysisAttemptTracker(root)
    val aggregate = root.tasks.register(checkAnalysisName, StigCheckAnalysisAggregateTask::class.java) { it.apply {
        group = "stig - analysis"
        description = "Runs the source-analysis pipeline of the selected elements (--modules) and exports their evidence."
        stigVersion.set(getStigVersion())
        gitWorkingDirectory.set(root.layout.projectDirectory)
        availableModules.set(root.provider {
            // Evaluated only when availableModules is read, so element checks registered later in
            // afterEvaluate are included. A subproject counts only if its stigCheckAnalysis is an
            // element check, and the map is keyed by project path.
            root.subprojects.filter { it.tasks.findByName(checkAnalysisName) is StigCheckAnalysisTask }.associate {
                it.path to StigAnalysisEvidenceModule(
                    it.path,
                    it.projectDir.absolutePath,
                    it.taskOutputDir(checkAnalysisName).get().asFile.absolutePath,
                    it.taskOutputFile("stigCollectAnalysisConfigurationEvidence", "diagnostic_status.json").get().asFile.absolutePath,
                )
            }
        })
        dependsOn(lock)
    } }
    val sync = root.tasks.register(syncName, StigSyncAnalysisEvidenceRepositoriesTask::class.java) { it.apply {
        description = "Runs the evidence repositories' synchronization script (stigCheckAnalysis --sync-evidence-repositories)."
        // Defaults to the aggregate's sync option; a value set on this task itself wins.
        syncRequested.convention(aggregate.flatMap { it.syncEvidenceRepositories })
        scriptFile.convention(root.layout.projectDirectory.file("scripts/git-subrepo-sync.sh"))
        projectDirectory.set(root.layout.projectDirectory)
    } }
    // The dependency list is computed lazily. With syncEvidenceRepositories true the aggregate
    // depends on the sync task, otherwise on nothing, and get() requires that property to have a
    // value.
    aggregate.configure { it.dependsOn(root.provider { if (it.syncEvidenceRepositories.get()) listOf(sync) else emptyList() }) }
    root.tasks.withType(StigBeginProjectAnalysisCheckTask::class.java).configureEach { it.dependsOn(lock) }
    registerProjectAnalysisCollection(root, aggregate, syncName)
}

private fun registerElementCheckAnalysis(project: Project, extension: StigExtension) {
    val root = project.rootProject
    val aggregate = root.tasks.named(checkAnalysisName, StigCheckAnalysisAggregateTask::class.java)
    val lock = registerAnalysisWorkspaceLock(root)
    val interfacePoints = extension.resolveAnalyzerInputDsl().interfacePoints
    // Gives the output directory of a stage by task name; it is used below whether or not the
    // element registers that stage.
    fun dir(stage: String) = project.taskOutputDir(stage)
    val check = project.tasks.register(checkAnalysisName, StigCheckAnalysisTask::class.java) { it.apply {
        group = "stig - analysis"
        description = "Runs the element's source-analysis pipeline (P1 to P7, or to P5 with --configuration-only) and collects its evidence."
        // These options come from the aggregate as conventions, so running under the root uses its
        // options, while a value set on this task wins.
        inheritAnalysisEvidenceArchiveOptions(this, aggregate)
        configurationOnly.convention(aggregate.flatMap { it.configurationOnly })
        acceptPartialResults.convention(aggregate.flatMap { it.acceptPartialResults })
        // The root exports the evidence of every selected element when its aggregate runs.
        exportedByRoot.convention(project.provider { project.gradle.taskGraph.hasTask(aggregate.get()) })
        activityName.set(project.name)
        gradleProjectPath.set(project.path)
        evidenceMode.set(extension.resolveAnalyzerExecutionDsl().evidenceMode)
        stigVersion.set(getStigVersion())
        repositoryRoots.set(extension.resolveAnalyzerRepoMap(root.name, root.projectDir))
        val configuration = "stigCollectAnalysisConfigurationEvidence"
        configurationEvidenceIndexFile.set(project.taskOutputFile(configuration, "evidence_index.json"))
        configurationDiagnosticStatusFile.set(project.taskOutputFile(configuration, "diagnostic_status.json"))
        configurationReviewReportFile.set(project.taskOutputFile(configuration, "transform_review.json"))
        configurationProblemsFile.set(project.taskOutputFile(configuration, "problems.jsonl"))
        p5StageStatusFile.set(project.taskOutputFile("stigAnalysisP5ApplyBitcodeTransforms", "stage_status.json"))
        // The two archive names differ only in the second argument: true for the configuration
        // archive, false for the full one.
        configurationArchiveFile.set(zipDirectory.file(analysisEvidenceArchiveName(root.name, true, listOf(project.path), false)))
        fullArchiveFile.set(zipDirectory.file(analysisEvidenceArchiveName(root.name, false, listOf(project.path), false)))
        gitWorkingDirectory.set(root.layout.projectDirectory)
        docsDirectory.set(project.stigDocsDir())
        val html = project.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java)
        htmlDirectory.set(html.flatMap { it.htmlDirectory })
        htmlOutputManifestFile.set(html.flatMap { it.outputManifestFile })
        p3CompileCommandsDirectory.set(dir("stigAnalysisP3SelectProvenanceCompileCommands"))
        p3BitcodeDirectory.set(dir("stigAnalysisP3BuildProvenanceBitcode"))
        p4CompilationUnitsDirectory.set(dir("stigAnalysisP4SelectSoftwareUnderAnalysis"))
        p5CompileCommandsDirectory.set(dir("stigAnalysisP5SelectAnalyzerInputCompileCommands"))
        p5BitcodeDirectory.set(dir("stigAnalysisP5ApplyBitcodeTransforms"))
        interfacePointsDirectory.set(dir("stigAnalysisP5DeriveInterfacePoints"))
        analyzerRunPlanDirectory.set(dir("stigAnalysisP5GenerateAnalyzerRunPlan"))
        // The analyzer subdirectory, the same path the P6 run task uses as its outputDir.
        analyzerOutputDirectory.set(project.taskOutputDir("stigAnalysisP6RunAnalyzer", "analyzer"))
        slicedRunPlanDirectory.set(dir("stigAnalysisP6SliceAnalyzerInput"))
        appliedTransformationsDirectory.set(dir("stigAnalysisP7GenerateAppliedTransformations"))
        p7SourceSelectionDirectory.set(dir("stigAnalysisP7SelectSourceCompileCommands"))
        p7DescriptionsDirectory.set(dir("stigAnalysisP7CollectDescriptions"))
        p7MetricsDirectory.set(dir("stigAnalysisP7CollectMetrics"))
        p7DiagramsDirectory.set(dir("stigAnalysisP7GenerateDiagrams"))
        harnessDirectory.set(dir("stigGenerateAnalysisHarness"))
        nativeBuildEvidenceDirectory.set(dir("stigAnalysisP1BuildNativeTarget"))
        rootBuildFile.set(root.buildFile)
        activityBuildFile.set(project.buildFile)
        // Optional: set only when the interface-points DSL names the file, resolved against the
        // element's project directory.
        interfacePoints.topicsFile?.let { topicsFile.set(project.file(it.file)) }
        interfacePoints.interfacePointsAnnotationFile?.let { interfacePointsAnnotationFile.set(project.file(it.file)) }
        outputDirectory.set(dir(checkAnalysisName))
        dependsOn(lock)
        // The stages of the attempt roots that this element registers; up to P5 with --configuration-only.
        dependsOn(project.provider {
            // With configurationOnly true, roots flagged fullModeOnly are dropped and
            // stigCollectAnalysisConfigurationEvidence is added; otherwise all roots are kept plus
            // stigGenerateDiagramAppendix and stigGenerateHtml. A root path such as
            // :app:stigAnalysisP6RunAnalyzer becomes stigAnalysisP6RunAnalyzer, and names this
            // element does not register are dropped.
            val fullModeOnly = configurationOnly.get()
            attemptEvidenceRoots.get()
                .filter { !(fullModeOnly && it.fullModeOnly) }
                .map { it.taskPath.substringAfterLast(':') }
                .plus(if (fullModeOnly) listOf("stigCollectAnalysisConfigurationEvidence") else listOf("stigGenerateDiagramAppendix", "stigGenerateHtml"))
                .filter { it in project.tasks.names }
        })
    } }
    // Each attempt-start task of the element also waits on the lock.
    project.tasks.withType(StigBeginAnalysisAttemptTask::class.java).configureEach { it.dependsOn(lock) }
    // With --sync-evidence-repositories the element's stages run after the root's synchronization.
    project.tasks.configureEach { it.mustRunAfter(root.tasks.named(syncName)) }
    // Registered with a condition provider that always yields true.
    registerPartialAnalysisCollection(project, check, aggregate, project.provider { true })
}
