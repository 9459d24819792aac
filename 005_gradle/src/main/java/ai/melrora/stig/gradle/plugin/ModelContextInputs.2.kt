package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.metamodels.highway.ModelModuleCatalog
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer

/**
 * The instance is stored as a project extension, so later calls reuse the same configurations and
 * providers instead of building them again.
 */
internal fun Project.stigModelContextInputs(): ModelContextInputs =
    extensions.findByType(ModelContextInputs::class.java) ?: run {
        val explicit = modelContextConfiguration(this, "stigModelContext").apply {
            description =
                "Complete model modules supplying context, including references produced by Kotlin factories."
        }
        val discovered = modelContextConfiguration(this, "stigDiscoveredModelContext").apply {
            description = "Complete model modules referenced by this module's authored declarations."
        }
        // Owner lookup is deferred until queried and shared by the catalog below and the returned
        // inputs.
        val logicalOwners = provider { stigLogicalOwnerProjects(this) }
        // Adds a project dependency for every other model module referenced from the Kotlin model sources.
        discovered.withDependencies { dependencies ->
            val catalog = ModelModuleCatalog(logicalOwners.get())
            // This runs when the configuration is resolved. Only .kt sources are read, and the
            // module's own path is removed so it never depends on itself.
            val candidates = catalog.compilationCandidates(
                stigModelSources(this@stigModelContextInputs).files
                    .asSequence()
                    .filter { it.extension == "kt" }
                    .map { it.readText() }
            )
            (candidates - path).forEach { module ->
                dependencies.add(project.dependencies.project(mapOf("path" to module)))
            }
        }
        // getByType throws unless a source-set container exists, so the Java plugin must already
        // be applied.
        val mainOutput = extensions.getByType(SourceSetContainer::class.java)
            .named(SourceSet.MAIN_SOURCE_SET_NAME)
            .map { it.output }
        val classpath = files(
            configurations.named("runtimeClasspath"),
            mainOutput,
            discovered,
            explicit
        )
        // Mirrors the classpath sources: this module, main output, then the discovered and
        // explicit configurations.
        val outputs = files(
            stigModelOutputClasspath(),
            mainOutput,
            stigModelOutputClasspath(discovered.name),
            stigModelOutputClasspath(explicit.name)
        )
        ModelContextInputs(
            classpath = classpath,
            outputs = outputs,
            directories = provider {
                // Only subprojects applying the plugin are listed, keyed by path; the root project
                // is never included.
                rootProject.subprojects
                    .filter { subproject -> subproject.plugins.hasPlugin("ai.melrora.stig") }
                    .associate { subproject -> subproject.path to subproject.projectDir.absolutePath }
            },
            logicalOwners = logicalOwners,
            explicitModules = provider {
                // External dependencies declared here are ignored; only project paths count as
                // explicit modules.
                explicit.allDependencies.withType(ProjectDependency::class.java)
                    .map { it.path }
            }
        ).also { extensions.add(ModelContextInputs::class.java, "stigModelContextInputs", it) }
    }

internal fun Project.stigDocumentationModelInputs(): ModelContextInputs {
    val context = stigModelContextInputs()
    val documentedContexts = stigExcludedModulePaths(rootProject).map { excluded ->
        rootProject.subprojects
            .filter { subproject -> subproject.plugins.hasPlugin("ai.melrora.stig") }
            .filterNot { subproject -> subproject.path in excluded }
            .map { it.stigModelContextInputs() }
    }
    // Only classpath and outputs are widened to the documented modules; directories, owners and
    // explicit modules stay this project's.
    return ModelContextInputs(
        classpath = files(
            context.classpath,
            documentedContexts.map { models -> models.map { it.classpath } }
        ),
        outputs = files(
            context.outputs,
            documentedContexts.map { models -> models.map { it.outputs } }
        ),
        directories = context.directories,
        logicalOwners = context.logicalOwners,
        explicitModules = context.explicitModules
    )
}
