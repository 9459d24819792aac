/*
 * Verifies that the committed source-analysis harness in the tracked directory is byte-identical
 * to a freshly generated copy. The list of expected file paths comes from the activity name, and
 * both directories are snapshotted for just those paths. Every differing path is reported together
 * in one failure; on success a marker records how many files matched.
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
abstract class StigCheckSourceAnalysisHarnessTask : DefaultTask() {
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
        val expected = expectedDurableHarnessFiles(activityName.get())
        val generated = selectedHarnessSnapshot(generatedDirectory.get().asFile, path, expected, true)
        val tracked = selectedHarnessSnapshot(trackedDirectory.get().asFile, path, expected, true)
        // `requireNotNull` throws if either snapshot has no entry for an expected path.
        // `contentEquals` compares contents element by element rather than by reference. The drift
        // list keeps the order of the expected list.
        val drift = expected.filter { relativePath ->
            !requireNotNull(generated[relativePath]).contentEquals(requireNotNull(tracked[relativePath]))
        }
        if (drift.isNotEmpty()) {
            throw GradleException(
                "$path: committed source-analysis harness is stale: ${drift.joinToString()}. " +
                    "Run :stigImport and review the durable generated-source commit."
            )
        }
        writeMarker(markerFile, "status" to "ok (${expected.size} files match byte-for-byte)")
    }
}
