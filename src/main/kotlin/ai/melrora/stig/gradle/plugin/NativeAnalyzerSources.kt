/*
 * Resolves, on first use, a dedicated configuration for the analyzer source artifact matching the
 * plugin version, and exposes that single file lazily as a RegularFile provider; an extension then
 * maps the file to its binary path.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import java.io.File
import org.gradle.api.Project
import org.gradle.api.attributes.Usage
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

internal const val NATIVE_ANALYZER_SOURCES_CONFIGURATION = "stigNativeAnalyzerSources"

internal fun Project.nativeAnalyzerSourceArtifact(): Provider<RegularFile> {
    // Reusing the existing configuration keeps repeated calls from failing, since create rejects a
    // duplicate name.
    val source = configurations.findByName(NATIVE_ANALYZER_SOURCES_CONFIGURATION)
        ?: configurations.create(NATIVE_ANALYZER_SOURCES_CONFIGURATION) {
            it.isCanBeConsumed = false
            it.isCanBeResolved = true
            // Non-transitive, so only the analyzer artifact resolves, not its dependencies.
            it.isTransitive = false
            it.description = "Version-matched native analyzer sources; never a plugin implementation dependency."
            it.attributes.attribute(
                Usage.USAGE_ATTRIBUTE,
                objects.named(Usage::class.java, Usage.JAVA_RUNTIME)
            )
            // Used only when no dependency was declared on this configuration.
            it.defaultDependencies { dependencies ->
                dependencies.add(
                    project.dependencies.create("ai.melrora:stig-code-analyzer:$stigVersion")
                )
            }
        }
    // The configuration resolves to exactly one source artifact.
    return layout.file(source.elements.map { files -> files.single().asFile })
}

/** Where the analyzer built from this native source artifact is placed in the analyzer cache. */
internal fun RegularFile.analyzerBinaryTransformer(): File =
    StigCodeAnalyzerInstaller.publishedAnalyzerBinary(asFile.toPath()).toFile()
