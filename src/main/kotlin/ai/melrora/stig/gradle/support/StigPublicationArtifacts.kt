package ai.melrora.stig.gradle.support

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.GZIPOutputStream

/**
 * A generated artifact left out of the published documentation because its [sizeBytes] exceed [limitMiB]
 * (`diagramOutputs.maxArtifactSizeMiB`); [retainedLocally] when the file stays in the local output.
 */
data class OmittedOversizedArtifact(val path: String, val sizeBytes: Long, val limitMiB: Int, val retainedLocally: Boolean) {
    val file: String get() = path

    fun problemMessage(): String =
        "Generated artifact '$path' is $sizeBytes bytes, above maxArtifactSizeMiB=$limitMiB; it is " +
            (if (retainedLocally) "kept local-only and not published." else "not published.")
}

/**
 * Writes this file through [write] (into a sibling temporary file, then moved into place). Above [maxArtifactSizeMiB]
 * the file is removed again and the omission returned; null when it was written.
 */
fun File.writePublicationArtifact(relativePath: String, maxArtifactSizeMiB: Int?, write: (File) -> Unit): OmittedOversizedArtifact? {
    parentFile?.mkdirs()
    val temporary = File(parentFile, ".$name.tmp")
    try {
        write(temporary)
        Files.move(temporary.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        temporary.delete()
    }
    val limitMiB = maxArtifactSizeMiB ?: return null
    if (length() <= limitMiB.toLong() * 1024L * 1024L) return null
    val size = length()
    delete()
    return OmittedOversizedArtifact(relativePath, size, limitMiB, false)
}

/** Copies [source] to [target] as a published artifact ([writePublicationArtifact]). */
fun copyPublicationArtifact(source: File, target: File, relativePath: String, maxArtifactSizeMiB: Int?): OmittedOversizedArtifact? =
    target.writePublicationArtifact(relativePath, maxArtifactSizeMiB) { source.copyTo(it, overwrite = true) }

/** Gzips [source] to [target] as a published artifact ([writePublicationArtifact]). */
fun gzipPublicationArtifact(source: File, target: File, relativePath: String, maxArtifactSizeMiB: Int?): OmittedOversizedArtifact? =
    target.writePublicationArtifact(relativePath, maxArtifactSizeMiB) { out ->
        source.inputStream().use { input -> GZIPOutputStream(out.outputStream()).use { input.copyTo(it) } }
    }

/** [gzipPublicationArtifact] with this file as the source. */
@JvmName("gzipPublicationArtifactFrom")
fun File.gzipPublicationArtifact(target: File, relativePath: String, maxArtifactSizeMiB: Int?): OmittedOversizedArtifact? =
    gzipPublicationArtifact(this, target, relativePath, maxArtifactSizeMiB)
