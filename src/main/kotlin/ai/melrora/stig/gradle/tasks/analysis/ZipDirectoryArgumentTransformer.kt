/*
 * Gradle Transformer that takes a StigAnalysisEvidenceArchiveOptionsTask and returns its
 * zipDirectoryArgument provider as is, without resolving the value.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

internal object ZipDirectoryArgumentTransformer :
    Transformer<Provider<out String>, StigAnalysisEvidenceArchiveOptionsTask> {
    override fun transform(
        task: StigAnalysisEvidenceArchiveOptionsTask
    ): Provider<out String> = task.zipDirectoryArgument
}
