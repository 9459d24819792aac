/*
 * Wires the root project's model import and export tasks from the model DSL when this Gradle
 * action runs. Module patterns are resolved against the paths of subprojects that apply the
 * ai.melrora.stig plugin. The action builds a lazy list of enabled inputs and fixed lists of
 * enabled exports and markdown exports, then passes them to the two tasks through configure
 * actions. Code-format inputs depend on each module's stigImportModel task, which must have an
 * interface inventory file set. The companion collects per-module source and classpath data for a
 * model task and resolves markdown configuration through a Gradle value source.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.model.CodeModelSource
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.engine.model.ModelModule
import ai.melrora.stig.gradle.config.elementBaseDir
import ai.melrora.stig.gradle.dsl.ModulePatterns
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import ai.melrora.stig.gradle.tasks.lifecycle.StigExportModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportCodeModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigModelTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Holds the root project and both root task providers. Module paths and export lists are computed
 * when execute runs, while input entries are read only when their provider is queried.
 */
@Suppress("UnstableApiUsage")
private class RootModelTasksAction(
    private val project: Project,
    private val importTask: TaskProvider<StigImportModelTask>,
    private val exportTask: TaskProvider<StigExportModelTask>,
) : Action<Gradle> {
    override fun execute(gradle: Gradle) {
        val rootExtension = project.extensions.getByType(StigProjectExtension::class.java)
        val modelDsl = rootExtension.modelDsl
        // Pattern resolution below only ever sees paths of subprojects that apply the plugin.
        val modulePaths = project.subprojects
            .filter { it.plugins.hasPlugin("ai.melrora.stig") }
            .map { it.path }
        // The provider defers entry filtering, task lookup and the inventory checks until the
        // value is queried, so a missing module or inventory fails at that point rather than
        // during execute.
        val inputs = project.provider {
            modelDsl.inputEntries
                .filter { entry -> entry.enabled }
                .map { entry ->
                    val resolvedInput = entry.input(ModulePatterns.resolve(entry.modules, modulePaths))
                    // Non-code inputs pass through unchanged, while code inputs get one
                    // CodeModelSource per resolved module path.
                    if (resolvedInput.format != ModelFormat.CODE) return@map resolvedInput
                    // Code inputs read the interface inventory produced by each module's code import task.
                    val codeSources = resolvedInput.modules.map { modulePath ->
                        val modelProject = requireNotNull(project.findProject(modulePath)) {
                            "Code import module does not exist: $modulePath"
                        }
                        // A missing task and a task of another type both give null here, so both
                        // fail with the requireNotNull message below instead of a cast error.
                        val codeTask = modelProject.tasks.findByName("stigImportModel") as? StigImportCodeModelTask
                        val interfaceInventory = requireNotNull(codeTask?.analysisInterfaceInventoryFile?.orNull) {
                            "Code import for $modulePath requires " +
                                "analyzerInput.interfacePoints with LLVM_HARNESS_DISCOVERY and topicsFile."
                        }
                        // The element config may be null, and then the source carries a null id.
                        val elementConfig = modelProject.extensions.getByType(StigExtension::class.java).elementConfig
                        CodeModelSource(modulePath, interfaceInventory.asFile, elementConfig?.id)
                    }
                    resolvedInput.copy(codeSources = codeSources)
                }
        }
        // Unlike inputs, export entries are resolved immediately, so the task receives fixed
        // lists.
        val exports = modelDsl.outputEntries
            .filter { entry -> entry.enabled }
            .map { entry -> entry.export(ModulePatterns.resolve(entry.modules, modulePaths)) }
        val markdownExports = modelDsl.markdownOutputEntries
            .filter { entry -> entry.enabled }
            .map { entry ->
                entry.export(ModulePatterns.resolve(entry.modules, modulePaths)) { configFile ->
                    markdownConfigFile(project, configFile)
                }
            }
        importTask.configure(ImportInputsAction(inputs))
        exportTask.configure { task ->
            task.configuredExports.set(exports)
            // Tracked export files follow selectedExports lazily, so only selected exports count,
            // whereas the markdown directories below cover every enabled markdown export.
            task.exportFiles.from(project.provider { task.selectedExports().map { it.output } })
            task.configuredMarkdownExports.set(markdownExports)
            task.markdownExportDirectories.from(markdownExports.map { it.output })
            // Config files are split on updateNavigation: entries that update navigation register
            // theirs as navigation files and the rest as configuration files, and mapNotNull drops
            // entries that have no config file.
            task.markdownConfigurationFiles.from(
                markdownExports.filterNot { it.updateNavigation }.mapNotNull { it.configFile },
            )
            task.markdownNavigationFiles.from(
                markdownExports.filter { it.updateNavigation }.mapNotNull { it.configFile },
            )
        }
        // Gradle applies configure actions in registration order, so these run after the blocks
        // above.
        importTask.configure(ImportProjectAction(project))
        exportTask.configure(ExportProjectAction(project))
        // Every subproject's code import tasks, not only plugin-applying ones, get the same lazy
        // inputs as each task is realised.
        project.subprojects.forEach { module ->
            module.tasks.withType(StigImportCodeModelTask::class.java).configureEach(
                CodeImportAction(inputs, module, project),
            )
        }
    }

    private companion object {
        /**
         * Records a ModelModule for each plugin-applying subproject that has a SourceSetContainer
         * with a main source set, and adds that module's classpaths and Kotlin sources to the
         * task. Other subprojects are skipped silently.
         */
        fun configureModel(project: Project, task: StigModelTask) {
            val modelModules = mutableListOf<ModelModule>()
            project.subprojects {
                if (!plugins.hasPlugin("ai.melrora.stig")) return@subprojects
                val kotlin = extensions.findByType(SourceSetContainer::class.java) ?: return@subprojects
                val main = kotlin.findByName("main") ?: return@subprojects
                // The stigContext source set is optional, and without it only the main source
                // directories are used.
                val contextSources = kotlin.findByName("stigContext")?.allSource?.srcDirs ?: emptySet()
                val stigExtension = extensions.getByType(StigExtension::class.java)
                // Directories are made absolute and sorted by path so their order is stable. The
                // package name falls back to an empty string when there is no module config.
                modelModules += ModelModule(
                    path = path,
                    projectDir = elementBaseDir(this).asFile,
                    sourceDirs = (main.allSource.srcDirs + contextSources)
                        .map { it.absoluteFile }
                        .sortedBy { it },
                    packageName = stigExtension.moduleConfig?.packageName ?: "",
                    modelLibrary = stigExtension.isModelLibrary,
                )
                val runtimeClasspath = main.runtimeClasspath
                val outputClasspath = main.output
                val sources = stigModelSources(this).asFileTree.matching(KotlinSourcesFilter)
                // Classpath files are read through providers, so resolving them waits until the
                // task's inputs are read.
                task.modelClasspath.from(project.provider { runtimeClasspath.files })
                task.modelOutputClasspath.from(project.provider { outputClasspath.files })
                if (task is StigExportModelTask) {
                    // Only order against tasks that belong to the same build.
                    task.mustRunAfter(project.provider {
                        // mustRunAfter orders the export task only after these builders when they
                        // are scheduled, and it does not add them to the graph. The filter drops
                        // tasks that belong to other builds.
                        runtimeClasspath.buildDependencies.getDependencies(task)
                            .plus(outputClasspath.buildDependencies.getDependencies(task))
                            .filter { dependency -> dependency.project.gradle == project.gradle }
                    })
                }
                task.kotlinSources.from(sources)
            }
            // Project.subprojects with an action runs it at once for each existing subproject, so
            // the list is complete when it is set here.
            task.modules.set(modelModules)
            if (task is StigImportModelTask) {
                // The import task's external inputs are computed lazily from the selected inputs:
                // root sources, plain files, definitions and code inventories.
                task.externalInputs.from(project.provider {
                    task.selectedInputs().flatMap { input ->
                        input.roots.map { it.source } + input.files + input.definitions +
                            input.codeSources.map { it.inventory }
                    }
                })
            }
        }

        /**
         * Resolves through a Gradle ValueSource whose parameter is the given config file, and
         * get() evaluates it immediately.
         */
        fun markdownConfigFile(project: Project, configFile: File): File =
            project.providers.of(MkDocsDirectoryValueSource::class.java) {
                parameters.configFile.set(configFile)
            }.get()
    }
}
