/*
 * Gradle Transformer that maps complexity modules to their summary files, keeping only paths that
 * exist as regular files.
 */
package ai.melrora.stig.gradle.plugin

import java.io.File

import org.gradle.api.Transformer

internal object ExistingSummaryFileTransformer : Transformer<List<File>, List<ComplexityModuleInfo>> {
    override fun transform(modules: List<ComplexityModuleInfo>): List<File> =
        modules.map { it.summaryFile }.filter { it.isFile }
}
