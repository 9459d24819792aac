/*
 * Creates four resolvable engine classpath configurations and wires them into the engine classpath
 * of three task types. The names and default dependencies of those configurations come from each
 * module suffix. Compile tasks always get the compile engine, and bitcode-transform tasks always
 * get the transform engine. For build-module tasks, the engine is chosen lazily from their
 * preLinkReplacementTransformsEnabled property. The JVM ecosystem plugin is applied before the
 * configurations are created, so the JVM attribute conventions they request are in place.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5ProduceBitcodeTransformsTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildLlvmModuleTask
import ai.melrora.stig.gradle.tasks.analysis.StigCompileLlvmBitcodeTask
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.LibraryElements
import org.gradle.api.attributes.Usage
import org.gradle.api.plugins.JvmEcosystemPlugin

internal fun configureStigExecutionEngines(project: Project) {
  project.pluginManager.apply(JvmEcosystemPlugin::class.java)

  val compilerEngine = project.createStigEngineConfiguration("llvm-compile")
  val linkEngine = project.createStigEngineConfiguration("llvm-link")
  val prepareEngine = project.createStigEngineConfiguration("llvm-prepare")
  val transformEngine = project.createStigEngineConfiguration("llvm-transform")

  project.tasks.withType(StigCompileLlvmBitcodeTask::class.java).configureEach {
    engineClasspath.from(compilerEngine)
  }
  project.tasks.withType(StigBuildLlvmModuleTask::class.java).configureEach {
    // Mapping the provider defers the choice until the classpath is read, so a value set later
    // still counts; true selects the prepare engine and false the link engine.
    engineClasspath.from(preLinkReplacementTransformsEnabled.map { enabled ->
      if (enabled) {
        prepareEngine
      } else {
        linkEngine
      }
    })
  }
  project.tasks.withType(StigAnalysisP5ProduceBitcodeTransformsTask::class.java).configureEach {
    engineClasspath.from(transformEngine)
  }
}

/**
 * "llvm-compile" splits into "llvm" and "compile", which are capitalized and joined into
 * stigLlvmCompileEngineRuntimeClasspath; configurations.create fails if that name already exists.
 */
private fun Project.createStigEngineConfiguration(moduleSuffix: String): Configuration =
    configurations.create(
        "stig${
            moduleSuffix.split('-').joinToString(separator = "") { part ->
                part.replaceFirstChar { character -> character.uppercase() }
            }
        }EngineRuntimeClasspath") {
      // The configuration can only be resolved, so other projects can never select it as a
      // variant.
      isCanBeConsumed = false
      isCanBeResolved = true
      attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage::class.java, "java-runtime"))
      attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category::class.java, "library"))
      attributes.attribute(
          LibraryElements.LIBRARY_ELEMENTS_ATTRIBUTE,
          objects.named(LibraryElements::class.java, "jar"))
      // This dependency is added only when nothing was declared on the configuration, for example
      // ai.melrora:stig-engine-llvm-compile at stigVersion.
      defaultDependencies {
        add(
            this@createStigEngineConfiguration.dependencies.create(
                "ai.melrora:stig-engine-$moduleSuffix:$stigVersion"))
      }
    }
