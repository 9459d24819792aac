package ai.melrora.stig.gradle.plugin

import org.gradle.api.Project
import org.gradle.api.attributes.Usage
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Resolves the version-matched native analyzer sources through a dedicated,
 * resolvable-only configuration.
 *
 * The artifact must never be placed on the plugin's implementation runtime.
 */
internal fun Project.nativeAnalyzerSourceArtifact(): Provider<RegularFile> {
    val name = "stigNativeAnalyzerSources"
    // Repeat calls reuse the configuration instead of creating a second one with the same name.
    val configuration = configurations.findByName(name)
        ?: configurations.create(name) {
            isCanBeConsumed = false
            isCanBeResolved = true
            // Only the artifact itself resolves, not its dependencies.
            isTransitive = false
            description = "Version-matched native analyzer sources; never a plugin implementation dependency."
            attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage::class.java, "java-runtime"))
            // These apply only when no dependencies were declared explicitly on the configuration.
            defaultDependencies(NativeAnalyzerSourceDependencies(this@nativeAnalyzerSourceArtifact))
        }
    return layout.file(configuration.elements.map(NativeAnalyzerSourceTransformer))
}
