package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.readStigElementsFromSettings
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.tasks.help.StigInitElementTask
import ai.melrora.stig.gradle.tasks.help.StigInitModuleTask
import ai.melrora.stig.gradle.tasks.help.StigListElementsTask
import org.gradle.api.Project

/**
 * STIG help registrars for root project: stigPrintVersion and stigListElements.
 */

/**
 * Registers help (introspection) tasks on the root project.
 */
internal fun registerGroupHelp(project: Project, extension: StigExtension) {
    registerStigPrintVersion(project, extension)
    registerStigListElements(project, extension)
    registerStigInitElement(project, extension)
    registerStigInitModule(project, extension)
}

internal fun registerStigPrintVersion(project: Project, extension: StigExtension) {
    // Subprojects return without registering, so the task exists only once, on the root project.
    if (project != project.rootProject) return
    // Name and STIG version are read at configuration time, the project version by a provider
    // after the build scripts set it, so the doLast action reads no Project state when it runs.
    val projectName = project.name
    val projectVersion = project.provider { project.version.toString() }
    val stigVersion = getStigVersion()
    project.tasks.register("stigPrintVersion") { it.apply {
        group = "stig - help (introspection)"
        description = "Prints the name and version of this STIG consumer project and the STIG plugin."
        doLast {
            getStigReporter().lifecycle(
                StigLogEvent.SUMMARY,
                "project" to projectName,
                "projectVersion" to projectVersion.get(),
                "stigVersion" to stigVersion,
            )
        }
    }}
}

internal fun registerStigListElements(project: Project, extension: StigExtension) {
    if (project != project.rootProject) return
    // This task is also root-only, since the element list is kept on the root project.
    project.tasks.register("stigListElements", StigListElementsTask::class.java) { it.apply {
        group = "stig - help (introspection)"
        description = "Lists every STIG element configured in build.gradle.kts with its project path, " +
            "module directory, implementation directory, build system, and Bazel target (when set)."
        // settings.gradle.kts stashes the parsed element list in the root project's
        // extra properties; the task's `elements` input reads it lazily through a provider.
        notCompatibleWithConfigurationCache(
            "Reads aggregated element list from Gradle extra-properties (settings.gradle.kts state).",
        )
        // The provider runs only when the task reads `elements`, not when the task is registered.
        elements.set(project.provider { project.readStigElementsFromSettings() })
    }}
}

/** Root only: scaffolds an element module with its viewpoints and its `stig { element { } }` block. */
internal fun registerStigInitElement(project: Project, extension: StigExtension) {
    if (project != project.rootProject) return
    project.tasks.register("stigInitElement", StigInitElementTask::class.java) { it.apply {
        group = "stig - edit"
        description = "Creates a new element module, its element configuration and its STIG viewpoints."
        projectRoot.convention(extension.projectRoot)
        basePackagePrefix.convention(extension.basePackagePrefix)
    }}
}

/** Root only: creates a model library module and includes it in the settings. */
internal fun registerStigInitModule(project: Project, extension: StigExtension) {
    if (project != project.rootProject) return
    project.tasks.register("stigInitModule", StigInitModuleTask::class.java) { it.apply {
        group = "stig - edit"
        description = "Creates a STIG model library for shared declarations and includes it in the settings."
        projectRoot.convention(extension.projectRoot)
        basePackagePrefix.convention(extension.basePackagePrefix)
    }}
}
