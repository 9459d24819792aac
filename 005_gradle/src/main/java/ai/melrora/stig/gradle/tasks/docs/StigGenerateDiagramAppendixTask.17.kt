package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.dsl.SourceBrowserMode
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore this task's outputs from the build cache, so anything that changes the
 * appendix must be a declared input.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Manifest describing the source browser: its mode, whether it is published and why,
     * and the file entries it lists.
     */
    private data class SourceBrowserManifest(
        val schemaVersion: Int,
        val activity: String,
        val mode: SourceBrowserMode,
        val publish: Boolean,
        val publicationReason: String,
        val files: List<SourceBrowserFileEntry>
    )
}
