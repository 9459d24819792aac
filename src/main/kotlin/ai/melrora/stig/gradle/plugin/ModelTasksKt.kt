/*
 * Registers the root model import and export tasks and, once every project is evaluated, wires
 * them to the STIG subprojects and to the model DSL's input and output entries. One shared
 * routine, configureModel, builds a module descriptor for each STIG subproject from its "main" and
 * optional "stigContext" source sets and adds that subproject's classpaths and Kotlin sources to a
 * task. The root import task, the root export task and each subproject's code import task all pass
 * through this routine. DSL entries are resolved against the list of STIG subproject paths, mostly
 * inside providers, so they are read only when a task needs them. The import task also refuses to
 * run alongside any other requested task.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.model.CodeModelSource
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.engine.model.ModelModule
import ai.melrora.stig.gradle.config.elementBaseDir
import ai.melrora.stig.gradle.dsl.ModulePatterns
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import ai.melrora.stig.gradle.settings.StigProjectConfigurationAccessCoordinator
import ai.melrora.stig.gradle.tasks.lifecycle.StigExportModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportCodeModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigModelTask
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Only the import task provider is returned; the export task is reached by its name.
 */
fun registerRootModelTasks(project: Project): TaskProvider<StigImportModelTask> {
    val importTask = project.tasks.register("stigImportModel", StigImportModelTask::class.java) { task ->
        task.group = "stig - edit"
        task.description =
            "Reads configured SYML/Highway/code inputs and explicitly overwrites selected Kotlin specifications."
        // When true, running this root task does not also run the subprojects' tasks of the same
        // name, such as their code import tasks.
        task.impliesSubProjects = true
        task.projectRoot.set(project.layout.projectDirectory)
        task.reportFile.set(project.layout.projectDirectory.file(".stig/model-import/report.json"))
        requireSeparateModelImportInvocation(project, task)
    }
    val exportTask = project.tasks.register("stigExportModel", StigExportModelTask::class.java) { task ->
        task.group = "stig - docs"
        task.description = "Exports selected Highway model roots or the Kotlin-defined native JSON schema."
        task.projectRoot.set(project.layout.projectDirectory)
        // The export task writes its Markdown link report under the build directory, unlike the
        // import report, which is written under the project directory.
        task.markdownLinkReport.set(project.layout.buildDirectory.file("stig/model-export/markdown-links.json"))
    }
    // Waiting until every project is evaluated means each subproject's plugins, source sets and
    // STIG extensions already exist when they are read below.
    project.gradle.projectsEvaluated {
        // Collects module descriptors, sources and classpaths of every STIG subproject into the model task.
        fun configureModel(task: StigModelTask) {
            // Each call starts a new list, so every task gets its own descriptor list, set once
            // the loop ends.
            val moduleDescriptors = mutableListOf<ModelModule>()
            project.subprojects { module ->
                if (!module.plugins.hasPlugin("ai.melrora.stig")) return@subprojects
                val allSourceSets =
                    module.extensions.findByType(SourceSetContainer::class.java) ?: return@subprojects
                val input = allSourceSets.findByName("main") ?: return@subprojects
                // A missing "stigContext" source set adds no directories.
                val pseudoSource = allSourceSets.findByName("stigContext")?.allSource?.srcDirs ?: emptySet()
                val configuration = module.extensions.getByType(StigExtension::class.java)
                // Directories are made absolute and sorted by path, so the order does not depend
                // on set iteration; for example {/m/src, /m/ctx} becomes [/m/ctx, /m/src].
                val representation = ModelModule(
                    module.path,
                    module.elementBaseDir().asFile,
                    (input.allSource.srcDirs + pseudoSource)
                        .map { it.absoluteFile }
                        .sortedBy { it.path },
                    configuration.moduleConfig?.packageName.orEmpty(),
                    configuration.isModelLibrary(),
                )
                moduleDescriptors += representation
                val sourceRuntimeClasspath = input.runtimeClasspath
                val sourceCompileOutput = input.output
                // mustRunAfter adds no dependency; it only orders export after the producers of
                // this module's classpath and compile output when both are already scheduled.
                if (task is StigExportModelTask) {
                    task.mustRunAfter(
                        project.provider {
                            // Only producer tasks of this build are ordered against.
                            (
                                sourceRuntimeClasspath.buildDependencies.getDependencies(task) +
                                    sourceCompileOutput.buildDependencies.getDependencies(task)
                                )
                                .filter { dependency -> dependency.project.gradle == project.gradle }
                        },
                    )
                }
                // The providers delay resolving classpath files until the task's inputs are read.
                task.modelClasspath.from(project.provider { sourceRuntimeClasspath.files })
                task.modelOutputClasspath.from(project.provider { sourceCompileOutput.files })
                task.kotlinSources.from(
                    module.stigModelSources().asFileTree.matching { filter -> filter.include("**/*.kt") },
                )
            }
            task.modules.set(moduleDescriptors)
            // For import, every file that a selected input reads is added to the task's inputs:
            // root sources, plain files, definitions and each code source inventory.
            if (task is StigImportModelTask) task.externalInputs.from(
                project.provider {
                    task.selectedInputs().flatMap { entry ->
                        (entry.roots.map { root -> root.source } + entry.files + entry.definitions
                            + entry.codeSources.map { source -> source.inventory })
                    }
                },
            )
        }

        val modelDsl = project.extensions.getByType(StigProjectExtension::class.java).modelDsl
        // These paths are taken once here and are the names that module patterns in every DSL
        // entry are resolved against.
        val modulePaths = project.subprojects
            .filter { candidate -> candidate.plugins.hasPlugin("ai.melrora.stig") }
            .map { candidate -> candidate.path }
        val configuredInputs = project.provider {
            modelDsl.inputEntries.filter { entry -> entry.enabled }.map { entry ->
                val expandedInput = entry.input(ModulePatterns.resolve(entry.modules, modulePaths))
                // For CODE inputs, each resolved module must exist and have a stigImportModel task
                // of the code import type with an inventory file set. If not, requireNotNull
                // throws when the provider is read, and a task of another type fails through the
                // null from the safe cast.
                if (expandedInput.format == ModelFormat.CODE) expandedInput.copy(
                    codeSources = expandedInput.modules.map { moduleName ->
                        val codeModule = requireNotNull(project.findProject(moduleName)) {
                            "Code import module does not exist: $moduleName"
                        }
                        val importTask = codeModule.tasks.findByName("stigImportModel") as? StigImportCodeModelTask
                        val inventory = requireNotNull(importTask?.analysisInterfaceInventoryFile?.orNull) {
                            "Code import for $moduleName requires " +
                                "analyzerInput.interfacePoints with LLVM_HARNESS_DISCOVERY and topicsFile."
                        }
                        CodeModelSource(
                            module = moduleName,
                            inventory = inventory.asFile,
                            moduleAlias = codeModule.extensions.getByType(StigExtension::class.java).elementConfig?.id,
                        )
                    },
                ) else expandedInput
            }
        }
        // Unlike inputs and Markdown exports, output entries are resolved right away and not
        // inside a provider.
        val configuredExports = modelDsl.outputEntries.filter { entry -> entry.enabled }.map { entry ->
            entry.export(ModulePatterns.resolve(entry.modules, modulePaths))
        }
        // Each Markdown entry's configuration file is resolved through a Gradle ValueSource, and
        // .get() runs only when this provider is read.
        val configuredMarkdownExports = project.provider {
            modelDsl.markdownOutputEntries.filter { entry -> entry.enabled }.map { entry ->
                entry.export(ModulePatterns.resolve(entry.modules, modulePaths)) { configurationFile ->
                    project.providers.of(MkDocsDirectoryValueSource::class.java) { parameters ->
                        parameters.parameters.configFile.set(configurationFile)
                    }.get()
                }
            }
        }
        importTask.configure { it.inputsConfiguration.set(configuredInputs) }
        exportTask.configure { task ->
            task.configuredExports.set(configuredExports)
            task.exportFiles.from(project.provider { task.selectedExports().map { selection -> selection.output } })
            task.configuredMarkdownExports.set(configuredMarkdownExports)
            task.markdownExportDirectories.from(
                configuredMarkdownExports.map { selections -> selections.map { selection -> selection.output } },
            )
            // Configuration files of entries that do not update navigation are tracked here;
            // entries without a config file are dropped.
            task.markdownConfigurationFiles.from(
                configuredMarkdownExports.map { selections ->
                    selections.filterNot { selection -> selection.updateNavigation }
                        .mapNotNull { selection -> selection.configFile }
                },
            )
            // The other half of the split: configuration files of entries that update navigation.
            task.markdownNavigationFiles.from(
                configuredMarkdownExports.map { selections ->
                    selections.filter { selection -> selection.updateNavigation }
                        .mapNotNull { selection -> selection.configFile }
                },
            )
        }
        // configureModel runs only when a task is realized, through the configure action.
        importTask.configure { task -> configureModel(task) }
        exportTask.configure { task -> configureModel(task) }
        // This loop covers every subproject; configureEach acts only where a code import task
        // exists.
        project.subprojects.forEach { module ->
            module.tasks.withType(StigImportCodeModelTask::class.java).configureEach { task ->
                // Each module's code import only sees the code inputs and sources that target this module.
                task.inputsConfiguration.set(
                    configuredInputs.map { configured ->
                        configured.filter { input ->
                            input.format == ModelFormat.CODE && module.path in input.modules
                        }.map { input ->
                            input.copy(
                                modules = setOf(module.path),
                                codeSources = input.codeSources.filter { source -> source.module == module.path },
                            )
                        }
                    },
                )
                // Code import tasks get the descriptors, classpaths and sources of all STIG
                // subprojects, not only their own.
                configureModel(task)
            }
        }
    }
    return importTask
}

// Import may overwrite Kotlin models, so it must never share one command with
// compilation/checking/documentation/report task instances.
fun requireSeparateModelImportInvocation(project: Project, task: Task) {
    // Requested paths are reduced to simple names, so ":stigImportModel" and "stigImportModel"
    // both match.
    val requestedTaskNames = StigProjectConfigurationAccessCoordinator
        .configurationAccessTaskPaths(project.gradle.startParameter.taskNames)
        .map { it.substringAfterLast(':') }
    task.dependsOn(
        project.provider {
            // The list must equal exactly one name: ["stigImportModel", "build"] fails, and so
            // does a request that names stigImportModel twice. The check runs when Gradle resolves
            // this task's dependencies.
            require(requestedTaskNames == listOf("stigImportModel")) {
                "Run stigImportModel separately from compilation, checking, export and reporting. " +
                    "Select exactly one stigImportModel task; the root task processes all configured inputs."
            }
            // Returning an empty list means the check adds no real task dependency.
            emptyList<Any>()
        },
    )
}
