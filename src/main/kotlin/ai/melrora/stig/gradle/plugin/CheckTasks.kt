/*
 * Registers the model and configuration checks. An element gets a stigCheckModel task fed with its
 * own model context and a policy built by stigModelCheckModule. The root gets one task whose
 * inputs merge every subproject with the ai.melrora.stig plugin, and whose checkedModules list
 * carries each module's separate policy. Both variants share the output setup, and stigCheckConfig
 * is registered only on elements.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.elementBaseDir
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.validation.ModelCheckModule
import ai.melrora.stig.gradle.tasks.validation.StigCheckConfigTask
import ai.melrora.stig.gradle.tasks.validation.StigCheckModelTask
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemSeverity
import org.gradle.api.Project

/**
 * STIG check registrars: stigCheckModel (each element, and the root over all of them) and stigCheckConfig.
 */
internal fun registerGroupCheck(project: Project, extension: StigExtension) {
    registerStigCheckModel(project, extension)
    registerStigCheckConfig(project, extension)
}

internal fun registerStigCheckModel(project: Project, extension: StigExtension) {
    // The root branch returns early, so the root never gets the element variant.
    if (project == project.rootProject) {
        registerRootStigCheckModel(project, extension)
        return
    }
    // Resolved at registration, outside the configuration lambda.
    val modelContext = project.stigModelContextInputs()
    project.tasks.register("stigCheckModel", StigCheckModelTask::class.java) { t ->
        t.group = StigTaskGroup.CHECK
        t.description = "Checks this element's compiled model against the model rules; fails at the element's failAt."
        t.configureModelCheckOutputs(project, extension)
        t.projectPath.set(project.path)
        t.elementDir.set(project.elementBaseDir())
        t.modelClasspath.from(modelContext.classpath)
        t.modelOutputClasspath.from(modelContext.outputs)
        t.modelSourceFiles.from(project.stigModelSources())
        t.modelModuleDirectories.set(modelContext.directories)
        t.logicalOwnerProjects.set(modelContext.logicalOwners)
        t.explicitContextModules.set(modelContext.explicitModules)
        // The element's own policy, cascaded from its group and the defaults (`modelCheck { }`, failAt).
        val module = project.stigModelCheckModule(extension, t.failAt.get())
        t.enabledViewpoints.set(module.enabledViewpoints)
        t.configuredElementId.set(module.configuredElementId)
        t.failAt.set(module.failAt)
        t.reportClassificationDifferences.set(module.reportClassificationDifferences)
    }
}

/** The root checks every STIG module's model, each module on its own with its own policy. */
private fun registerRootStigCheckModel(project: Project, extension: StigExtension) {
    project.tasks.register("stigCheckModel", StigCheckModelTask::class.java) { t ->
        t.group = StigTaskGroup.CHECK
        t.description = "[root] Checks the compiled model of every STIG module; fails at a module's failAt."
        t.configureModelCheckOutputs(project, extension)
        t.projectPath.set(project.path)
        t.elementDir.set(project.layout.projectDirectory)
        t.completeModelScope.set(true)
        // Only subprojects that have the plugin applied when this lambda runs are checked.
        val modules = project.subprojects.filter { it.plugins.hasPlugin("ai.melrora.stig") }
        modules.forEach { module ->
            val modelContext = module.stigModelContextInputs()
            t.modelClasspath.from(modelContext.classpath)
            t.modelOutputClasspath.from(modelContext.outputs)
            t.modelSourceFiles.from(module.stigModelSources())
        }
        // Maps each module's path to its absolute directory.
        t.modelModuleDirectories.set(modules.associate { it.path to it.projectDir.absolutePath })
        t.logicalOwnerProjects.set(project.provider { project.stigLogicalOwnerProjects() })
        val defaultFailAt = t.failAt.get()
        // Built lazily, one policy per module from that module's own extension, with all of them
        // falling back to the same defaultFailAt.
        t.checkedModules.set(project.provider {
            modules.map { it.stigModelCheckModule(it.extensions.getByType(StigExtension::class.java), defaultFailAt) }
        })
    }
}

/**
 * Shared by both variants, so each project's report and rule inventory go under its own
 * stigCheckModel output.
 */
private fun StigCheckModelTask.configureModelCheckOutputs(project: Project, extension: StigExtension) {
    projectRoot.set(extension.projectRoot)
    sarifOutputDir.set(project.taskOutputDir("stigCheckModel"))
    ruleInventoryFile.set(project.taskOutputFile("stigCheckModel", "model_check_rules.json"))
}

/**
 * The model-check policy of this module: the viewpoints its `modelCheck { }` keeps enabled, its element id, its
 * failAt (else [defaultFailAt]) and whether classification differences are reported.
 */
private fun Project.stigModelCheckModule(extension: StigExtension, defaultFailAt: ProblemSeverity): ModelCheckModule {
    val config = extension.resolveModelCheckConfig()
    // mapOf keeps insertion order, so names come out as CONTEXT, REQUIREMENTS, DESIGN, ANALYSIS,
    // TESTS, minus any disabled ones. A null section counts as enabled: with design { enabled =
    // false } only DESIGN is dropped.
    val viewpoints = mapOf(
        Viewpoint.CONTEXT to config.context,
        Viewpoint.REQUIREMENTS to config.requirements,
        Viewpoint.DESIGN to config.design,
        Viewpoint.ANALYSIS to config.analysis,
        Viewpoint.TESTS to config.tests,
    )
    // The element id is trimmed and becomes empty when there is no element config or id;
    // classification differences are reported unless set to false.
    return ModelCheckModule(
        path,
        elementBaseDir().asFile.absolutePath,
        viewpoints.filterValues { it?.enabled != false }.keys.map { it.name },
        extension.elementConfig?.id?.trim().orEmpty(),
        extension.resolveFailAt() ?: defaultFailAt,
        config.reportClassificationDifferences ?: true,
    )
}

/** Each STIG module checks the paths its element configuration names. */
internal fun registerStigCheckConfig(project: Project, extension: StigExtension) {
    // The root gets no configuration check.
    if (project == project.rootProject) return
    project.tasks.register("stigCheckConfig", StigCheckConfigTask::class.java) { t ->
        t.group = StigTaskGroup.CHECK
        t.description = "Checks that the paths the STIG configuration names exist (repos, topics, annotations, patches)."
        t.modulePath.set(project.path)
        // The input is built from the extension and the project's config context at configuration
        // time.
        t.checkInput.set(StigCheckConfigTask.CheckConfigInput.from(extension, project.readStigProjectConfigContext()))
        t.markerFile.set(project.taskOutputFile("stigCheckConfig", "marker.properties"))
    }
}
