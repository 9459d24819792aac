package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.elements.resolvePlacementName
import ai.melrora.stig.gradle.BuildType
import ai.melrora.stig.gradle.InterfaceFormat
import ai.melrora.stig.gradle.StigAnalyzeComplexityAndFlowTask
import ai.melrora.stig.gradle.StigCheckTask
import ai.melrora.stig.gradle.StigGenerateDocsTask
import ai.melrora.stig.gradle.StigImportComponentTask
import ai.melrora.stig.gradle.StigImportComponentsTask
import ai.melrora.stig.gradle.StigInitElementTask
import ai.melrora.stig.gradle.ViewpointsPlacement
import ai.melrora.stig.gradle.config.handOnStigElementConfig
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.setPlacementProperty
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

/**
 * Gradle plugin entry point.
 */
class StigPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    // Tasks take values from this extension as conventions, so a value set directly on a task
    // overrides it. As 004's configurePluginExtensions: `stigProject` on the root only (the guard
    // keeps a second apply from creating it again), `stig` with the placement of this build file.
    // The root keeps the STIG_SUBDIR convention, which stigImportComponents gives the elements it creates.
    if (project == project.rootProject && project.extensions.findByName("stigProject") == null) {
      project.extensions.create("stigProject", StigProjectExtension::class.java, project.projectDir, project.name)
    }
    val extension = project.extensions.create("stig", StigExtension::class.java, project)
    if (project != project.rootProject) setPlacementProperty(extension.placement, resolvePlacementName(project.buildFile))
    val repositoryRoot = extension.projectRoot
    val buildType = extension.buildType.map { BuildType.valueOf(it.name) }
    val placement = extension.placement.map { ViewpointsPlacement.valueOf(it.name) }
    // Once the build script has declared the element, its configuration (cascaded from its group and the
    // `stigProject` defaults) is handed on to the build, and its placement becomes this project's.
    project.afterEvaluate {
      val element = extension.elementConfig ?: return@afterEvaluate
      val context = project.readStigProjectConfigContext() ?: return@afterEvaluate
      setPlacementProperty(extension.placement, project.handOnStigElementConfig(element, context).placement.name)
    }

    // Root-only project-creation scaffolding
    if (project == project.rootProject) {
      project.tasks.register("stigInitElement", StigInitElementTask::class.java) { t ->
        t.group = "stig"
        t.description = "Creates a new element module and initializes STIG viewpoints."
        t.repositoryRoot.convention(repositoryRoot)
      }
      project.tasks.register("stigImportComponents", StigImportComponentsTask::class.java) { t ->
        t.group = "stig"
        t.description = "Imports multiple components from a manifest (creates modules as needed)."
        t.repositoryRoot.convention(repositoryRoot)
        t.buildType.convention(buildType)
        t.interfaceFormat.convention(InterfaceFormat.YAML)
        t.interfaceLocation.convention(extension.interfaceLocation)
        // Added with from() rather than as a convention, so files given on the task are added to
        // the extension's files instead of replacing them.
        t.annotationFiles.from(extension.annotationFiles)
        t.placement.convention(placement)
      }
    }

    // Component import task exists in any project applying the plugin (existing module)
    project.tasks.register("stigImportComponent", StigImportComponentTask::class.java) { t ->
      t.group = "stig"
      t.description = "Imports a single component into the current module."
      t.repositoryRoot.convention(repositoryRoot)
      t.buildType.convention(buildType)
      t.interfaceFormat.convention(InterfaceFormat.YAML)
      t.interfaceLocation.convention(extension.interfaceLocation)
      t.annotationFiles.from(extension.annotationFiles)
      t.placement.convention(placement)
    }

    // Analysis tasks exist for all modules.
    project.tasks.register("stigAnalyzeComplexityAndFlow", StigAnalyzeComplexityAndFlowTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates complexity + flow analysis stubs for a component."
      t.repositoryRoot.convention(repositoryRoot)
      t.placement.convention(placement)
    }

    // Check task always exists (even in single-project builds)
    if (project == project.rootProject) {
      // The root stigCheck has no action of its own. It only depends on the stigCheck tasks of
      // subprojects that apply the plugin. matching is a live view, so tasks registered after this
      // point are still picked up.
      val aggregateCheck = project.tasks.register("stigCheck") { t ->
        t.group = "stig"
        t.description = "Runs STIG checks for all subprojects with STIG applied."
      }

      // When subprojects apply STIG, wire their per-project stigCheck into root stigCheck.
      project.subprojects.forEach { sub ->
        sub.tasks.matching { it.name == "stigCheck" }.configureEach { subTask ->
          aggregateCheck.configure { it.dependsOn(subTask) }
        }
      }
    } else {
      // In a subproject, stigCheck is the actual check task that the root aggregate depends on.
      project.tasks.register("stigCheck", StigCheckTask::class.java) { t ->
        t.group = "stig"
        t.description = "Runs STIG checks (stub implementation)."
        t.repositoryRoot.convention(repositoryRoot)
      }
    }

    // Placeholder docs generator task
    project.tasks.register("stigGenerateDocs", StigGenerateDocsTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates documentation from STIG viewpoints (stub implementation)."
      t.repositoryRoot.convention(repositoryRoot)
      // Defaults to build/stig/docs and follows later changes to the build directory.
      t.outputDir.convention(project.layout.buildDirectory.dir("stig/docs"))
    }

    // With the Kotlin JVM plugin applied, also compile sources under `stig/src/main/kotlin`.
    project.plugins.withId("org.jetbrains.kotlin.jvm") {
      // withId runs this whenever the Kotlin plugin is applied, before or after this one. The path
      // is relative to the project directory.
      project.extensions.configure(KotlinJvmProjectExtension::class.java) { ext ->
        ext.sourceSets.getByName("main").kotlin.srcDir("stig/src/main/kotlin")
      }
    }
  }
}
