/*
 * Builds, once per project, the inputs for aggregating model contexts and caches them as a project
 * extension, so later calls return the same object. Two resolvable configurations hold modules
 * chosen explicitly and modules discovered by scanning the project's Kotlin model sources.
 * Discovery runs in withDependencies, just before the discovered configuration resolves. The
 * classpath combines the runtime classpath, main output and both configurations, while outputs
 * keeps only class directories from this module and from project components those configurations
 * resolve.
 */
package ai.melrora.stig.gradle.plugin

import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import ai.melrora.stig.metamodels.highway.ModelModuleCatalog
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.LibraryElements
import org.gradle.api.attributes.Usage
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer

/**
 * Inputs for aggregating Model Contexts: the resolved classpath and outputs, the producing directories,
 * the logical owners of each id and the explicitly selected modules.
 */
internal class ModelContextInputs(
    val classpath: FileCollection,
    val outputs: FileCollection,
    val directories: Provider<Map<String, String>>,
    val logicalOwners: Provider<Map<String, String>>,
    val explicitModules: Provider<List<String>>,
)

internal fun Project.stigModelContextInputs(): ModelContextInputs =
    extensions.findByType(ModelContextInputs::class.java) ?: run {
        val explicit = modelContextConfiguration(this, "stigModelContext").apply {
            description =
                "Complete model modules supplying context, including references produced by Kotlin factories."
        }
        val discovered = modelContextConfiguration(this, "stigDiscoveredModelContext").apply {
            description = "Complete model modules referenced by this module's authored declarations."
        }
        /**
         * A provider defers building the id-to-path map until it is read, after other projects
         * have set their element ids.
         */
        val logicalOwners = provider { stigLogicalOwnerProjects() }
        // Adds a project dependency for every other model module referenced from the Kotlin model sources.
        discovered.withDependencies { dependencies ->
            val catalog = ModelModuleCatalog(logicalOwners.get())
            // Scans the text of .kt files from both partitions, main and Context, not only main.
            val candidates = catalog.compilationCandidates(
                this@stigModelContextInputs.stigModelSources().files
                    .asSequence()
                    .filter { it.extension == "kt" }
                    .map { it.readText() }
            )
            (candidates - path).forEach { module ->
                dependencies.add(project.dependencies.project(mapOf("path" to module)))
            }
        }
        /**
         * Kept as a provider so main's output is only looked up when the file collections are
         * resolved.
         */
        val mainOutput = extensions.getByType(SourceSetContainer::class.java)
            .named(SourceSet.MAIN_SOURCE_SET_NAME)
            .map { it.output }
        val classpath = files(
            configurations.named("runtimeClasspath"),
            mainOutput,
            discovered,
            explicit
        )
        /**
         * Holds class directories only: this module's own directories and main output, plus the
         * directories of project modules resolved through the discovered and explicit
         * configurations.
         */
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
                // Maps each subproject that applies the plugin from its Gradle path to its
                // absolute project directory.
                rootProject.subprojects
                    .filter { subproject -> subproject.plugins.hasPlugin("ai.melrora.stig") }
                    .associate { subproject -> subproject.path to subproject.projectDir.absolutePath }
            },
            logicalOwners = logicalOwners,
            explicitModules = provider {
                // Only project dependencies are listed; external modules declared in the explicit
                // configuration are left out of this list.
                explicit.allDependencies.withType(ProjectDependency::class.java)
                    .map { it.path }
            }
        ).also { extensions.add(ModelContextInputs::class.java, "stigModelContextInputs", it) }
    }

/**
 * A resolvable configuration [name] of complete model modules (`stigModelContext project(':pump')`), resolved as
 * Java runtime libraries: their classes, with what they need to run.
 */
internal fun modelContextConfiguration(project: Project, name: String): Configuration =
    project.configurations.create(name) { configuration ->
        configuration.isCanBeConsumed = false
        // Resolvable but not consumable, so other projects cannot select it as a variant.
        configuration.isCanBeResolved = true
        // Resolution then selects variants that carry Java runtime usage and the library category.
        configuration.attributes { attributes ->
            attributes.attribute(Usage.USAGE_ATTRIBUTE, project.objects.named(Usage::class.java, Usage.JAVA_RUNTIME))
            attributes.attribute(Category.CATEGORY_ATTRIBUTE, project.objects.named(Category::class.java, Category.LIBRARY))
        }
    }

/**
 * The class directories the model loader scans: without [configurationName], this module's own Kotlin, Java and
 * Context classes; with it, the class directories of the model modules (projects) that configuration resolves.
 */
internal fun Project.stigModelOutputClasspath(configurationName: String? = null): FileCollection {
    // Without a configuration name, the result is this module's class directories from both the
    // main and Context source sets.
    if (configurationName == null) {
        val sourceSets = extensions.getByType(SourceSetContainer::class.java)
        return files(
            sourceSets.named(SourceSet.MAIN_SOURCE_SET_NAME).map { it.output.classesDirs },
            sourceSets.named(stigContextSourceSet).map { it.output.classesDirs },
        )
    }
    // The view keeps only project components and asks for library elements of type classes, so
    // project dependencies yield class directories, such as the classes variant that also carries
    // Context classes, rather than jars.
    return configurations.getByName(configurationName).incoming.artifactView { view ->
        view.componentFilter { it is ProjectComponentIdentifier }
        view.attributes {
            it.attribute(
                LibraryElements.LIBRARY_ELEMENTS_ATTRIBUTE,
                objects.named(LibraryElements::class.java, LibraryElements.CLASSES),
            )
        }
    }.files
}
