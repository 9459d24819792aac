/*
 * Wires three flow-gap evidence jobs that share one shape: a task of the job's name on the root,
 * and a collector task of the same name on each subproject that has the stigAnalysisP6RunAnalyzer
 * stage. The root task depends on the collectors of the subprojects that define its name and
 * receives their archive paths. Each collector takes its includeSource, forceAdd and password
 * conventions from the root task, so options set once on the root reach every element. The
 * repository synchronization is ordered before the collectors and runs when any of these jobs or
 * stigCheckAnalysis asks for it.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.stigDocsDir
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP6RunAnalyzerTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalyzeFlowGapsAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalyzeGapAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisFlowErrorsAggregateTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisFlowErrorsTask
import ai.melrora.stig.gradle.tasks.analysis.StigSyncAnalysisEvidenceRepositoriesTask
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/** The options an element's flow-gap collector takes from the root task of its name, and the archives it hands back. */
private class FlowGapOptions(
    val includeSource: Property<Boolean>,
    val forceAdd: Property<Boolean>,
    val password: Property<String>,
    val sync: Property<Boolean>,
    val archives: ListProperty<String>,
)

/** A flow-gap job: the root task of [name] over the elements' collectors of the same name. */
private class FlowGapJob(val name: String, val type: Class<out Task>, val options: (Task) -> FlowGapOptions)

/**
 * The three entries differ only in name and task class, and for stigAnalyzeGap the sync request
 * comes from syncSubrepos. Each options lambda casts its argument to its own class, so it may only
 * be applied to the task registered under that job's name.
 */
private val flowGapJobs = listOf(
    FlowGapJob("stigCheckAnalysisFlowErrors", StigCheckAnalysisFlowErrorsAggregateTask::class.java) {
        (it as StigCheckAnalysisFlowErrorsAggregateTask).run {
            FlowGapOptions(includeSource, forceAdd, archivePassword, syncEvidenceRepositories, evidenceArchivePaths)
        }
    },
    FlowGapJob("stigAnalyzeFlowGaps", StigAnalyzeFlowGapsAggregateTask::class.java) {
        (it as StigAnalyzeFlowGapsAggregateTask).run {
            FlowGapOptions(includeSource, forceAdd, archivePassword, syncEvidenceRepositories, evidenceArchivePaths)
        }
    },
    FlowGapJob("stigAnalyzeGap", StigAnalyzeGapAggregateTask::class.java) {
        (it as StigAnalyzeGapAggregateTask).run {
            FlowGapOptions(includeSource, forceAdd, archivePassword, syncSubrepos, evidenceArchivePaths)
        }
    },
)

/**
 * The flow-gap evidence jobs `stigCheckAnalysisFlowErrors` and its earlier names `stigAnalyzeFlowGaps` and
 * `stigAnalyzeGap`: on the root the aggregate that runs the elements' collectors and checks their archives, on each
 * element with P6 the collector (`StigCheckAnalysisFlowErrorsTask`), which maps the failing rows of its report's
 * sink-status tables to their analyzer runs and archives them with their evidence.
 */
internal fun registerAnalysisFlowGaps(project: Project, extension: StigExtension) {
    val root = project.rootProject
    // The root's tasks register at once, which requires stigSyncAnalysisEvidenceRepositories to be
    // registered on the root already, because registerRootFlowGaps looks it up with named, and
    // that fails for an unknown task.
    if (project == root) registerRootFlowGaps(root)
    project.afterEvaluate {
        // The check waits until the element's build script is evaluated, so stages it declares are
        // visible; the root never gets collectors, even with its own P6 stage.
        if (project != root && "stigAnalysisP6RunAnalyzer" in project.tasks.names) {
            flowGapJobs.forEach { registerFlowGapCollector(project, extension, it) }
        }
    }
}

private fun registerRootFlowGaps(root: Project) {
    val sync = root.tasks.named("stigSyncAnalysisEvidenceRepositories", StigSyncAnalysisEvidenceRepositoriesTask::class.java)
    flowGapJobs.forEach { job ->
        root.tasks.register(job.name, job.type) { task ->
            task.group = "stig - analysis"
            task.description = "Collects the flow-gap evidence of the elements' analyses and checks their archives."
            val options = job.options(task)
            // The element list is computed only when the provider is queried, so subprojects
            // configured later still count. Sorting by path fixes the order: elements :b and :a
            // give :a:stigAnalyzeGap, then :b:stigAnalyzeGap.
            val elements = root.provider { root.subprojects.filter { job.name in it.tasks.names }.sortedBy { it.path } }
            task.dependsOn(elements.map { projects -> projects.map { "${it.path}:${job.name}" } })
            // Each path is <element name>-flow-gap-evidence.zip in that element's output location
            // for the job, so element brake yields brake-flow-gap-evidence.zip, in the same sorted
            // order as the dependencies.
            options.archives.set(elements.map { projects -> projects.map { it.flowGapArchive(job.name).absolutePath } })
            // The sync option is read when dependencies are resolved, so a value set later in the
            // root task's configuration still decides whether the synchronization joins the run.
            task.dependsOn(root.provider { if (options.sync.get()) listOf(sync) else emptyList() })
        }
    }
    // The synchronization runs when stigCheckAnalysis or any flow-gap job asks for it.
    sync.configure { task ->
        val requests = listOf(root.tasks.named("stigCheckAnalysis", StigCheckAnalysisAggregateTask::class.java).flatMap { it.syncEvidenceRepositories }) +
            flowGapJobs.map { job -> root.tasks.named(job.name).flatMap { job.options(it).sync } }
        // As a convention, an explicit syncRequested on the task wins. Otherwise the four requests
        // (stigCheckAnalysis and the three jobs) are read lazily, and any true one turns the
        // synchronization on. The lookups run when the sync task is configured, so
        // stigCheckAnalysis must be registered on the root by then.
        task.syncRequested.convention(root.provider { requests.any { it.get() } })
    }
}

private fun Project.flowGapArchive(job: String) = taskOutputFile(job, "$name-flow-gap-evidence.zip").get().asFile

private fun registerFlowGapCollector(project: Project, extension: StigExtension, job: FlowGapJob) {
    val root = project.rootProject
    // The root task is looked up lazily by name, and its options only become conventions below, so
    // an element's build script can still override them for that element.
    val options = root.tasks.named(job.name).map(job.options)
    val interfacePoints = extension.resolveAnalyzerInputDsl().interfacePoints
    fun dir(stage: String) = project.taskOutputDir(stage)
    project.tasks.register(job.name, StigCheckAnalysisFlowErrorsTask::class.java) { it.apply {
        group = "stig - analysis"
        description = "Maps the failing sink verdicts of the element's report to their analyzer runs and archives their evidence."
        includeSource.convention(options.flatMap { it.includeSource })
        forceAdd.convention(options.flatMap { it.forceAdd })
        archivePassword.convention(options.flatMap { it.password })
        activityName.set(project.name)
        gradleProjectPath.set(project.path)
        evidenceMode.set(extension.resolveAnalyzerExecutionDsl().evidenceMode)
        stigVersion.set(getStigVersion())
        repositoryRoots.set(extension.resolveAnalyzerRepoMap(root.name, root.projectDir))
        rootProjectDirectory.set(root.layout.projectDirectory)
        // The report whose sink-status tables it reads: the element's diagram appendix.
        docsDirectory.set(project.stigDocsDir())
        // These directories are located by stage name through taskOutputDir rather than read from
        // the stages' task providers. Only the analyzer output is taken from its task's own
        // outputDir, and the stages the collector waits for are the ones named in its dependsOn
        // below.
        p3CompileCommandsDirectory.set(dir("stigAnalysisP3SelectProvenanceCompileCommands"))
        p3BitcodeDirectory.set(dir("stigAnalysisP3BuildProvenanceBitcode"))
        p4CompilationUnitsDirectory.set(dir("stigAnalysisP4SelectSoftwareUnderAnalysis"))
        p5CompileCommandsDirectory.set(dir("stigAnalysisP5SelectAnalyzerInputCompileCommands"))
        p5BitcodeDirectory.set(dir("stigAnalysisP5ApplyBitcodeTransforms"))
        interfacePointsDirectory.set(dir("stigAnalysisP5DeriveInterfacePoints"))
        analyzerRunPlanDirectory.set(dir("stigAnalysisP5GenerateAnalyzerRunPlan"))
        analyzerOutputDirectory.set(project.tasks.named("stigAnalysisP6RunAnalyzer", StigAnalysisP6RunAnalyzerTask::class.java).flatMap { it.outputDir })
        slicedRunPlanDirectory.set(dir("stigAnalysisP6SliceAnalyzerInput"))
        appliedTransformationsDirectory.set(dir("stigAnalysisP7GenerateAppliedTransformations"))
        harnessDirectory.set(dir("stigGenerateAnalysisHarness"))
        nativeBuildEvidenceDirectory.set(dir("stigAnalysisP1BuildNativeTarget"))
        rootBuildFile.set(root.buildFile)
        activityBuildFile.set(project.buildFile)
        // Optional files are set only when configured, and project.file resolves a relative path
        // against the element's directory.
        interfacePoints.topicsFile?.let { topicsFile.set(project.file(it.file)) }
        interfacePoints.interfacePointsAnnotationFile?.let { interfacePointsAnnotationFile.set(project.file(it.file)) }
        outputDirectory.set(dir(job.name))
        // The list is filtered when dependencies are resolved, so an element without, say, a
        // diagram appendix stage still gets a collector that waits only for the stages it has.
        dependsOn(project.provider {
            listOf("stigGenerateDiagramAppendix", "stigAnalysisP3BuildProvenanceBitcode", "stigAnalysisP7GenerateAppliedTransformations")
                .filter { it in project.tasks.names }
        })
        // mustRunAfter only orders the two tasks; it does not pull the synchronization in, which
        // the root task's dependsOn decides.
        mustRunAfter(root.tasks.named("stigSyncAnalysisEvidenceRepositories"))
    } }
}
