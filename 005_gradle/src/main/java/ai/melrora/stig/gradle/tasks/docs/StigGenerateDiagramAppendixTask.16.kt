package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore this task's outputs from the build cache, so they must depend only on its
 * declared inputs.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /**
     * fileUrl and file default to empty, so a row needs no source location.
     */
    internal data class MetricRow(
        val name: String,
        val cog: Int,
        val lines: Int,
        val statements: Int,
        val branches: Int,
        val params: Int,
        val vars: Int,
        val score: Double,
        val nexyValue: Double,
        val nexyWeights: Map<String, Double>,
        val tests: Int,
        val fileUrl: String = "",
        val file: String = "",
        // Null when the row carries no line number.
        val fileLine: Int? = null,
    )

    internal data class SourceBrowserFileCandidate(
        val key: String,
        val repo: String?,
        val path: String,
        val displayPath: String,
        val language: String,
        val file: File,
        val sourceUrl: String?,
    )

    /**
     * Unlike a candidate, an entry refers to its content by name, not as a File, and records
     * sizes, line count and a hash.
     */
    private data class SourceBrowserFileEntry(
        val key: String,
        val repo: String?,
        val path: String,
        val displayPath: String,
        val language: String,
        val contentFile: String,
        val sourceUrl: String?,
        val sourceBytes: Long,
        val compressedBytes: Long,
        val lineCount: Int,
        val sourceSha256: String,
    )

}
