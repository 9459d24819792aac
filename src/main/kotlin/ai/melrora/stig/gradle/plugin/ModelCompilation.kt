/*
 * Splits a Kotlin subproject's sources into a main partition and a Context partition that holds
 * only files under context/ directories. It then wires the Context classes into main's compile and
 * runtime classpaths and into the class-directory variants main publishes. A separate jar and a
 * consumable configuration publish only the Context declarations. Once all projects are evaluated,
 * main's declared dependencies are mirrored onto the Context configurations, and model modules
 * referenced in source text are added as Context-only project dependencies.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.metamodels.highway.ModelModuleCatalog
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.bundling.Jar
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

const val stigContextSourceSet = "stigContext"
const val stigContextElements = "stigContextElements"

internal fun configureModelCompilation(project: Project) {
    // Only subprojects get the two partitions; the root project is left untouched.
    if (project == project.rootProject) return
    val sourceSets = project.extensions.getByType(SourceSetContainer::class.java)
    val main = sourceSets.getByName("main")
    val context = sourceSets.create(stigContextSourceSet)

    val kotlin = project.extensions.getByType(KotlinJvmProjectExtension::class.java)
    val mainKotlin = kotlin.sourceSets.getByName("main").kotlin
    val contextKotlin = kotlin.sourceSets.getByName(stigContextSourceSet).kotlin
    // The Context partition lazily reuses main's directories and takes only context/ sources; main excludes them.
    contextKotlin.setSrcDirs(emptyList<Any>())
    contextKotlin.srcDirs(project.provider { mainKotlin.srcDirs })
    contextKotlin.include("**/context/**")
    mainKotlin.exclude("**/context/**")

    // Main sources may reference Context declarations, but Context is not given main's output, so
    // the dependency runs one way only.
    main.compileClasspath += context.output
    val contextCompilation = project.tasks.named(context.getCompileTaskName("kotlin"), KotlinCompile::class.java)
    val contextClasses = contextCompilation.flatMap { it.destinationDirectory }
    // Registering the Context class directory as main output, built by the Context compile task,
    // makes anything consuming main's output trigger that compilation first.
    main.output.dir(mapOf("builtBy" to contextCompilation), contextClasses)
    main.runtimeClasspath += context.output
    project.tasks.named(main.classesTaskName) { it.dependsOn(context.classesTaskName) }
    // Consumers that select the class-directory variant of apiElements or runtimeElements also
    // receive the Context classes, not only main's.
    listOf("apiElements", "runtimeElements").forEach { configuration ->
        project.configurations.named(configuration) { consumed ->
            consumed.outgoing.variants.named("classes") { variant ->
                variant.artifact(contextClasses) { it.type = "java-classes-directory" }
            }
        }
    }

    val contextJar = project.tasks.register("stigContextJar", Jar::class.java) { jar ->
        jar.description = "Packages this element's Context declarations independently of its other viewpoints."
        jar.archiveClassifier.set("stig-context")
        jar.from(context.output)
        jar.manifest.attributes(mapOf("STIG-Model-Content" to "context"))
    }
    // This configuration inherits the Context implementation and runtimeOnly dependencies but not
    // compileOnly ones, so compile-only dependencies are not passed to consumers.
    project.configurations.create(stigContextElements) { outgoing ->
        outgoing.isCanBeResolved = false
        outgoing.isCanBeConsumed = true
        outgoing.description = "Context declarations and their Context dependencies, without other viewpoints."
        outgoing.extendsFrom(
            project.configurations.getByName(context.implementationConfigurationName),
            project.configurations.getByName(context.runtimeOnlyConfigurationName),
        )
        outgoing.outgoing.artifact(contextJar)
    }
    // Deferred until every project is evaluated, so main's dependency declarations and other
    // projects' plugins and element ids are in place when read.
    project.gradle.projectsEvaluated {
        listOf(
            "implementation" to context.implementationConfigurationName,
            "compileOnly" to context.compileOnlyConfigurationName,
            "runtimeOnly" to context.runtimeOnlyConfigurationName,
        ).forEach { (source, target) ->
            project.configurations.getByName(source).allDependencies.toList().forEach { dependency ->
                if (dependency is ProjectDependency && dependency.targetConfiguration == stigContextElements) {
                    return@forEach
                }
                // For example, implementation(project(":pump")), where :pump applies the plugin,
                // becomes a stigContextImplementation dependency on :pump's stigContextElements;
                // other dependencies are copied unchanged.
                val inherited =
                    if (dependency is ProjectDependency &&
                        project.rootProject.findProject(dependency.path)?.plugins?.hasPlugin("ai.melrora.stig") == true
                    ) {
                        project.dependencies.project(
                            mapOf("path" to dependency.path, "configuration" to stigContextElements)
                        )
                    } else {
                        dependency.copy()
                    }
                project.dependencies.add(target, inherited)
            }
        }
        val catalog = ModelModuleCatalog(project.stigLogicalOwnerProjects())
        // References found in Context sources go to Context implementation, and those in main
        // sources go to main implementation; both point at the referenced project's Context-only
        // configuration.
        contextKotlin.referencedModules(catalog, project).forEach {
            project.addContextDependency(context.implementationConfigurationName, it)
        }
        mainKotlin.referencedModules(catalog, project).forEach {
            project.addContextDependency(main.implementationConfigurationName, it)
        }
    }
}

/**
 * Reads the text of every .kt file, asks the catalog which module paths it references, and removes
 * this project's own path so no self-dependency is added.
 */
private fun FileCollection.referencedModules(catalog: ModelModuleCatalog<String>, project: Project): Set<String> =
    catalog.compilationCandidates(
        files.asSequence().filter { it.extension == "kt" }.map { it.readText() },
    ) - project.path

private fun Project.addContextDependency(configuration: String, path: String) {
    dependencies.add(
        configuration,
        dependencies.project(mapOf("path" to path, "configuration" to stigContextElements)),
    )
}

/**
 * Maps each model-bearing project's declared element id to that project's Gradle path.
 */
internal fun Project.stigLogicalOwnerProjects(): Map<String, String> =
    rootProject.subprojects.mapNotNull { candidate ->
        candidate.extensions.findByType(StigExtension::class.java)?.elementConfig?.id?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { it to candidate.path }
    }.toMap()

/**
 * The project's complete model source boundary. Both partitions contribute.
 */
internal fun Project.stigModelSources(): FileCollection {
    val containers = extensions.getByType(SourceSetContainer::class.java)
    // Both partitions are read through named(...).map, so their source sets are not realized until
    // the collection is resolved.
    return files(
        containers.named("main").map { it.allSource },
        containers.named(stigContextSourceSet).map { it.allSource },
    )
}
