/*
 * Wraps a path string as a one-element file list; a relative path resolves against the JVM working
 * directory, not the project directory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Transformer

private object StigAnalysisP6RunAnalyzerTaskSingleFileListTransformer : Transformer<List<File>, String> {
  override fun transform(path: String): List<File> =
    listOf(File(path))
}
