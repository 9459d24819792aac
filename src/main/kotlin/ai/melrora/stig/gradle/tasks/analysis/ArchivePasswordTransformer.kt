/*
 * Gradle Transformer that takes a StigAnalysisEvidenceArchiveOptionsTask and returns that task's
 * archivePassword provider, without reading its value.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

internal object ArchivePasswordTransformer : Transformer<Provider<out String>, StigAnalysisEvidenceArchiveOptionsTask> {
    override fun transform(task: StigAnalysisEvidenceArchiveOptionsTask): Provider<out String> = task.archivePassword
}
