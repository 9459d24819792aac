/*
 * Gradle Transformer that takes a StigAnalysisEvidenceArchiveOptionsTask and returns its
 * zipDirectory provider, so the Directory is resolved lazily by whoever consumes it.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal object ZipDirectoryTransformer : Transformer<Provider<out Directory>, StigAnalysisEvidenceArchiveOptionsTask> {
    override fun transform(
        task: StigAnalysisEvidenceArchiveOptionsTask
    ): Provider<out Directory> = task.zipDirectory
}
