package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.StigAnalyzeComplexityAndFlowTask
import ai.melrora.stig.gradle.StigCheckTask
import ai.melrora.stig.gradle.StigExtension
import ai.melrora.stig.gradle.StigGenerateDocsTask
import ai.melrora.stig.gradle.StigImportComponentTask
import ai.melrora.stig.gradle.StigImportComponentsTask
import ai.melrora.stig.gradle.StigInitElementTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

/**
 * Gradle plugin entry point.
 */
class StigPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    // Tasks take values from this extension as conventions, so a value set directly on a task
    // overrides it.
    val extension = project.extensions.create("stig", StigExtension::class.java, project)

    // Root-only project-creation scaffolding
    if (project == project.rootProject) {
      project.tasks.register("stigInitElement", StigInitElementTask::class.java) { t ->
        t.group = "stig"
        t.description = "Creates a new element module and initializes STIG viewpoints."
        t.repositoryRoot.convention(extension.repositoryRoot)
      }
      project.tasks.register("stigImportComponents", StigImportComponentsTask::class.java) { t ->
        t.group = "stig"
        t.description = "Imports multiple components from a manifest (creates modules as needed)."
        t.repositoryRoot.convention(extension.repositoryRoot)
        t.buildType.convention(extension.buildType)
        t.interfaceFormat.convention(extension.interfaceFormat)
        t.interfaceLocation.convention(extension.interfaceLocation)
        // Added with from() rather than as a convention, so files given on the task are added to
        // the extension's files instead of replacing them.
        t.annotationFiles.from(extension.annotationFiles)
        t.placement.convention(extension.placement)
      }
    }

    // Component import task exists in any project applying the plugin (existing module)
    project.tasks.register("stigImportComponent", StigImportComponentTask::class.java) { t ->
      t.group = "stig"
      t.description = "Imports a single component into the current module."
      t.repositoryRoot.convention(extension.repositoryRoot)
      t.buildType.convention(extension.buildType)
      t.interfaceFormat.convention(extension.interfaceFormat)
      t.interfaceLocation.convention(extension.interfaceLocation)
      t.annotationFiles.from(extension.annotationFiles)
      t.placement.convention(extension.placement)
    }

    // Analysis tasks exist for all modules.
    project.tasks.register("stigAnalyzeComplexityAndFlow", StigAnalyzeComplexityAndFlowTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates complexity + flow analysis stubs for a component."
      t.repositoryRoot.convention(extension.repositoryRoot)
      t.placement.convention(extension.placement)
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
        t.repositoryRoot.convention(extension.repositoryRoot)
      }
    }

    // Placeholder docs generator task
    project.tasks.register("stigGenerateDocs", StigGenerateDocsTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates documentation from STIG viewpoints (stub implementation)."
      t.repositoryRoot.convention(extension.repositoryRoot)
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
