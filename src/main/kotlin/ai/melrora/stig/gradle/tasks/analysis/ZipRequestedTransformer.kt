/*
 * Gradle Transformer that takes a StigAnalysisEvidenceArchiveOptionsTask and returns its
 * zipRequested provider without reading the Boolean.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

internal object ZipRequestedTransformer : Transformer<Provider<out Boolean>, StigAnalysisEvidenceArchiveOptionsTask> {
    override fun transform(task: StigAnalysisEvidenceArchiveOptionsTask): Provider<out Boolean> = task.zipRequested
}
