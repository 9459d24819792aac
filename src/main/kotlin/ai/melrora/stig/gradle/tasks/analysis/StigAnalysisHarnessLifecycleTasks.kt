/*
 * Reads a harness directory into a map from each expected file name to its bytes, and fails the
 * build on links, on non-file entries, or, when all names are required, on any absent name; the
 * caller supplies the expected names, such as the pair built for one activity.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Files

/** Returns the complete set of files that make a generated harness snapshot durable. */
internal fun expectedDurableHarnessFiles(activityName: String): Set<String> =
    setOf("${activityName}_harness.cpp", "harness_interface_points.h")

/** Selects existing regular files and rejects symbolic links and non-file paths. */
internal fun selectedHarnessSnapshot(
    directory: File,
    owner: String,
    expected: Set<String>,
    requireAll: Boolean,
): Map<String, ByteArray> {
    if (!directory.isDirectory) {
        throw GradleException("$owner: harness directory does not exist: ${directory.absolutePath}")
    }
    val files = expected.mapNotNull { relativePath ->
        val file = directory.resolve(relativePath)
        // This check comes before isFile, which follows links, so a link that points to a regular
        // file is still refused.
        if (Files.isSymbolicLink(file.toPath())) {
            throw GradleException("$owner: harness path is a symbolic link: ${file.absolutePath}")
        }
        when {
            file.isFile -> relativePath to file.readBytes()
            file.exists() -> throw GradleException("$owner: harness path is not a file: ${file.absolutePath}")
            else -> null
        }
    }.toMap()
    // Keys can only be expected names, so a mismatch means at least one expected file is absent.
    if (requireAll && files.keys != expected) {
        throw GradleException(
            "$owner: harness directory ${directory.absolutePath} must contain ${expected.sorted()}; " +
                "found ${files.keys.sorted()}",
        )
    }
    return files
}
