/*
 * A stateless Gradle transformer, usable with Provider.map, that turns a RegularFile into the file
 * list that nativeRuntimeLibraries returns for its java.io.File.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.analyzer.nativeRuntimeLibraries
import java.io.File
import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile

private object StigAnalysisP6RunAnalyzerTaskNativeRuntimeLibrariesTransformer : Transformer<List<File>, RegularFile> {
  override fun transform(regularFile: RegularFile): List<File> =
    nativeRuntimeLibraries(regularFile.asFile)
}
