package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.help.StigConfigureAnalysisTask
import ai.melrora.stig.gradle.tasks.help.StigInitSourceAnalysisTask
import ai.melrora.stig.gradle.tasks.help.snapshotSourceCodeAnalysisElements
import org.gradle.api.Project
import org.gradle.api.Task

private const val GROUP = "stig - analysis configuration"

/**
 * Registers the jobs that configure and check an element's source analysis: on the root `stigInitSourceAnalysis`
 * (any element, by `--elementDir`); on an element whose source analysis is enabled `stigUpdateSourceAnalysis` and
 * `stigConfigureAnalysis`. They read the configuration of every element as a snapshot when they run.
 */
internal fun registerGroupAnalysisConfiguration(project: Project, extension: StigExtension) {
    if (project == project.rootProject) {
        project.tasks.register("stigInitSourceAnalysis", StigInitSourceAnalysisTask::class.java) { task ->
            task.description = "Initializes the source analysis of the element --elementDir: its configuration block and review handoff."
            task.configureSourceAnalysisEdit(project)
        }
    }
    project.afterEvaluate {
        if (!extension.sourceAnalysisEnabled()) return@afterEvaluate
        project.tasks.register("stigUpdateSourceAnalysis", StigInitSourceAnalysisTask::class.java) { task ->
            task.description = "Updates this element's source-analysis configuration block and review handoff from its configuration."
            task.configureSourceAnalysisEdit(project)
            task.elementDir.set(project.projectDir.absolutePath)
            task.mode.set(WriteMode.OVERWRITE)
        }
        project.tasks.register("stigConfigureAnalysis", StigConfigureAnalysisTask::class.java) { task ->
            task.group = GROUP
            task.description = "Writes this element's source-analysis configuration into its build.gradle.kts (--preview: candidates under build/)."
            task.projectRoot.set(project.rootProject.layout.projectDirectory)
            task.elementDir.set(project.projectDir.absolutePath)
            task.stigVersion.set(getStigVersion())
            extension.resolveElementAsil()?.let { task.elementAsil.set(it) }
            task.readsElementSnapshots()
            task.elementConfigurationsJson.set(project.provider { snapshotSourceCodeAnalysisElements(project.rootProject) })
        }
    }
}

private fun StigInitSourceAnalysisTask.configureSourceAnalysisEdit(project: Project) {
    group = GROUP
    projectRoot.set(project.rootProject.layout.projectDirectory)
    readsElementSnapshots()
    elementConfigurationsJson.set(project.provider { snapshotSourceCodeAnalysisElements(project.rootProject) })
}

private fun Task.readsElementSnapshots() {
    // The snapshot reads every element project's extension when the task runs.
    notCompatibleWithConfigurationCache("Reads the source-analysis configuration of every element project.")
    outputs.upToDateWhen { false }
}
