/*
 * A stateless Gradle transformer that maps a run-plan path string to the files that
 * analyzerRunPlanInputFiles returns for it.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Transformer

private object StigAnalysisP6RunAnalyzerTaskRunPlanInputsTransformer : Transformer<List<File>, String> {
  override fun transform(runPlanPath: String): List<File> =
    analyzerRunPlanInputFiles(runPlanPath)
}
