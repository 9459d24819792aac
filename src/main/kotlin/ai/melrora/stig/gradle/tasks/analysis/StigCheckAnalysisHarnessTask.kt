/*
 * Fails the build when the committed copy of the durable source-code-analysis harness differs from
 * freshly generated output. The expected relative paths come from the activity name, and both
 * directories are snapshotted for those paths with every file required. Each path's contents are
 * then compared byte for byte. Any differing paths are listed in the error; otherwise a marker
 * records the file count.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.writeMarker
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigCheckAnalysisHarnessTask : DefaultTask() {
    @get:Input
    abstract val activityName: Property<String>

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedDirectory: DirectoryProperty

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val trackedDirectory: DirectoryProperty

    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    @TaskAction
    fun check() {
        val expectedFiles = expectedDurableHarnessFiles(activityName.get())
        val generated =
            selectedHarnessSnapshot(generatedDirectory.get().asFile, path, expectedFiles, requireAll = true)
        val tracked =
            selectedHarnessSnapshot(trackedDirectory.get().asFile, path, expectedFiles, requireAll = true)
        // Drift keeps the order of expectedFiles; requireNotNull throws IllegalArgumentException,
        // not GradleException, if a snapshot lacks one of the paths.
        val drift =
            expectedFiles.filter { relativePath ->
                !requireNotNull(generated[relativePath]).contentEquals(requireNotNull(tracked[relativePath]))
            }
        if (drift.isNotEmpty()) {
            throw GradleException(
                "$path: committed source-code-analysis harness is stale: ${drift.joinToString()}. " +
                    "Run :stigImport and review the durable generated-source commit.",
            )
        }
        markerFile.writeMarker(
            "status" to "ok (${expectedFiles.size} files match byte-for-byte)",
        )
    }
}
