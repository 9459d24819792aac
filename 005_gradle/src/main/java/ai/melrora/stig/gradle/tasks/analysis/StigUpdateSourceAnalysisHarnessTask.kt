/*
 * Copies the two durable harness files from the generated directory into a tracked directory, then
 * checks the copy and records which tracked files changed. Three snapshots drive this: generated
 * (all files required), tracked before (may be partial or empty), and tracked after (all files
 * required). Comparing before with after gives the change list that is written to the manifest.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.GeneratedSourceChangeManifests
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Intentionally updates durable generated source files outside build/.")
abstract class StigUpdateSourceAnalysisHarnessTask : DefaultTask() {
    init {
        // The tracked directory is Internal, so Gradle does not fingerprint it; without this line
        // the task could be skipped even after the tracked files were edited by hand.
        outputs.upToDateWhen { false }
    }

    @get:Inject
    abstract val fileSystemOperations: FileSystemOperations

    @get:Input
    abstract val activityName: Property<String>

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val generatedDirectory: DirectoryProperty

    @get:Internal
    abstract val trackedDirectory: DirectoryProperty

    @get:Internal
    abstract val projectDirectory: DirectoryProperty

    @get:OutputFile
    abstract val changedFilesManifest: RegularFileProperty

    @TaskAction
    fun update() {
        val generated = generatedDirectory.get().asFile
        val tracked = trackedDirectory.get().asFile
        val expected = expectedDurableHarnessFiles(activityName.get())
        val generatedSnapshot = selectedHarnessSnapshot(generated, path, expected, requireAll = true)
        val trackedBefore =
            when {
                tracked.isDirectory -> selectedHarnessSnapshot(tracked, path, expected, requireAll = false)
                // A missing tracked directory counts as empty, so every copied file is then
                // reported as changed.
                tracked.exists() -> throw GradleException("$path: tracked harness path is not a directory: ${tracked.absolutePath}")
                else -> emptyMap()
            }

        fileSystemOperations.copy { spec ->
            expected.sorted().forEach { relativePath -> spec.from(generated.resolve(relativePath)) }
            spec.into(tracked)
        }

        val trackedAfter = selectedHarnessSnapshot(tracked, path, expected, requireAll = true)
        // Each generated file must match its tracked copy exactly; requireNotNull cannot fail
        // here, because trackedAfter was taken with requireAll.
        generatedSnapshot.forEach { (relativePath, content) ->
            val copied = requireNotNull(trackedAfter[relativePath])
            if (!content.contentEquals(copied)) {
                throw GradleException("$path failed to copy generated harness file '$relativePath' byte-for-byte")
            }
        }

        val changed =
            (trackedBefore.keys + trackedAfter.keys)
                .filter { relativePath ->
                    val before = trackedBefore[relativePath]
                    val after = trackedAfter[relativePath]
                    // A file counts as changed when it was absent before or its bytes differ, so a
                    // rerun over identical content yields an empty list.
                    before == null || after == null || !before.contentEquals(after)
                }.map { tracked.resolve(it).toPath() }

        GeneratedSourceChangeManifests.write(
            manifestFile = changedFilesManifest.get().asFile,
            taskPath = path,
            workspaceRoot = projectDirectory.get().asFile,
            changedFiles = changed,
        )
        logger.lifecycle("{}: synchronized {} generated harness file(s); {} durable file(s) changed", name, trackedAfter.size, changed.size)
    }
}
