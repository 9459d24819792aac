/*
 * Reads a fixed set of harness files from a directory into memory, keyed by relative name, so
 * callers can compare contents byte for byte. A missing directory, a symbolic link or a non-file
 * entry aborts the build with a GradleException that names the owner.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.nio.file.Files
import org.gradle.api.GradleException

/**
 * The set is the per-activity source plus the shared interface header; for example, activity
 * "door" gives door_harness.cpp and harness_interface_points.h.
 */
internal fun expectedDurableHarnessFiles(activityName: String): Set<String> =
    setOf("${activityName}_harness.cpp", "harness_interface_points.h")

internal fun selectedHarnessSnapshot(
    directory: File,
    owner: String,
    expected: Set<String>,
    requireAll: Boolean,
): Map<String, ByteArray> {
    if (!directory.isDirectory) {
        throw GradleException("$owner: harness directory does not exist: ${directory.absolutePath}")
    }

    val snapshot =
        expected
            .mapNotNull { relativePath ->
                val file = directory.resolve(relativePath)
                if (Files.isSymbolicLink(file.toPath())) {
                    throw GradleException("$owner: harness path is a symbolic link: ${file.absolutePath}")
                }
                when {
                    file.isFile -> relativePath to file.readBytes()
                    file.exists() -> throw GradleException("$owner: harness path is not a file: ${file.absolutePath}")
                    else -> null
                }
            }.toMap()

    // Absent names are simply left out of the map, so with requireAll false a partial or empty
    // snapshot is accepted, while with true any missing name fails.
    if (requireAll && snapshot.keys != expected) {
        throw GradleException(
            "$owner: harness directory ${directory.absolutePath} must contain " +
                "${expected.sorted()}; found ${snapshot.keys.sorted()}",
        )
    }

    return snapshot
}
