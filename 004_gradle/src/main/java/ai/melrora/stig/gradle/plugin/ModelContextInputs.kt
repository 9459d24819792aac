package ai.melrora.stig.gradle.plugin

import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.tasks.SourceSetContainer

/**
 * Builds the model-context inputs of this project once and registers them as
 * an extension, so later calls return the same instance.
 *
 * The inputs combine the runtime classpath, the `main` output and the
 * explicit and discovered model-context configurations, together with the
 * model output classpaths of those configurations.
 */

internal fun Project.stigModelContextInputs(): ModelContextInputs {
    // Reuse the stored instance; without this, a second call would add another extension under the
    // same name, which Gradle rejects.
    extensions.findByType(ModelContextInputs::class.java)?.let { return it }

    val explicitConfig = modelContextConfiguration(this, "stigModelContext").apply {
        description = "Complete model modules supplying context, including references produced by Kotlin factories."
    }
    val discoveredConfig = modelContextConfiguration(this, "stigDiscoveredModelContext").apply {
        description = "Complete model modules referenced by this module's authored declarations."
    }
    // Owners are computed lazily, when the discovered configuration resolves.
    val owners = provider { stigLogicalOwnerProjects(this@stigModelContextInputs) }
    // The dependencies are added only when the configuration is resolved.
    discoveredConfig.withDependencies(StigModelContextDependencies(owners, this))

    val root = rootProject
    val mainOutputs = extensions.getByType(SourceSetContainer::class.java)
        .named("main")
        .map(MainOutputTransformer)
    val runtimeClasspath = configurations.named("runtimeClasspath")
    // Order is kept: runtime classpath, main output, discovered context, then explicit context.
    val runtimeContext = files(
        runtimeClasspath,
        mainOutputs,
        discoveredConfig,
        explicitConfig,
    )
    val modelContext = files(
        stigModelOutputClasspath(),
        mainOutputs,
        stigModelOutputClasspath(discoveredConfig.name),
        stigModelOutputClasspath(explicitConfig.name),
    )
    // Maps the path of every STIG-enabled subproject to its absolute project directory.
    val siblingProjectDirs = provider {
        // Only subprojects with the plugin applied when the provider is queried are included.
        root.subprojects
            .filter { it.plugins.hasPlugin("ai.melrora.stig") }
            .associate { it.path to it.projectDir.absolutePath }
    }
    val explicitDependencyIds = provider {
        // Only project dependencies are counted; external module dependencies are dropped.
        explicitConfig.allDependencies
            .withType(ProjectDependency::class.java)
            .map { it.path }
    }
    val discoveryOwners = owners

    val inputs = ModelContextInputs(
        runtimeContext,
        modelContext,
        siblingProjectDirs,
        discoveryOwners,
        explicitDependencyIds,
    )
    // Registered as an extension so later calls on this project reuse the same inputs.
    extensions.add(
        ModelContextInputs::class.java,
        "stigModelContextInputs",
        inputs,
    )
    return inputs
}
