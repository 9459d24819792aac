/*
 * A stateless Gradle transformer, usable with Provider.map, that maps a manifest path string to
 * the runtime library files that runtimeLibrariesFromManifest returns.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.analyzer.runtimeLibrariesFromManifest
import java.io.File
import org.gradle.api.Transformer

private object StigAnalysisP6RunAnalyzerTaskRuntimeLibrariesTransformer : Transformer<List<File>, String> {
  override fun transform(manifestPath: String): List<File> =
    runtimeLibrariesFromManifest(manifestPath)
}
