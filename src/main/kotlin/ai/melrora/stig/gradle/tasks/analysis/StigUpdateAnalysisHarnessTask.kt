/*
 * Copies the harness files listed by expectedDurableHarnessFiles from the generated directory into
 * the tracked source directory. It then checks that every copied file matches byte-for-byte and
 * writes a manifest of the tracked files whose contents changed. Snapshots taken before and after
 * the copy are limited to the expected set, so other files in the tracked directory play no part
 * in the comparison.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.GeneratedSourceChangeManifests
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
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

/**
 * Copies only the expected generated harness files into the tracked source directory
 * and records which tracked files changed.
 */
@DisableCachingByDefault(because = "Intentionally updates durable generated source files outside build/.")
abstract class StigUpdateAnalysisHarnessTask : DefaultTask() {
  /**
   * The tracked directory is internal rather than an output, so Gradle could not detect edits to
   * it; the task therefore never counts as up-to-date.
   */
  init {
    outputs.upToDateWhen { false }
  }

  @get:Inject
  abstract val fileSystemOperations: FileSystemOperations

  @get:Input
  abstract val activityName: Property<String>

  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val generatedDirectory: DirectoryProperty

  /**
   * Not an input or output, so changes here do not affect Gradle's up-to-date checks.
   */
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
    // A missing tracked directory gives an empty before-snapshot, so every copied file counts as
    // changed; a non-directory at that path fails the task.
    val before = if (tracked.isDirectory) {
      selectedHarnessSnapshot(tracked, path, expected, requireAll = false)
    } else if (tracked.exists()) {
      throw GradleException("$path: tracked harness path is not a directory: ${tracked.absolutePath}")
    } else {
      emptyMap()
    }

    fileSystemOperations.copy { spec ->
      expected.sorted().forEach { relativePath ->
        spec.from(generated.resolve(relativePath))
      }
      spec.into(tracked)
    }
    // Verify that every generated file arrived byte-for-byte.
    val after = selectedHarnessSnapshot(tracked, path, expected, requireAll = true)
    // requireNotNull throws if a generated file is absent from the after-snapshot.
    for ((relativePath, content) in generatedSnapshot) {
      if (!content.contentEquals(requireNotNull(after[relativePath]))) {
        throw GradleException("$path failed to copy generated harness file '$relativePath' byte-for-byte")
      }
    }
    // A path counts as changed unless both snapshots hold equal bytes for it, so new files count
    // as changed. For example, before {a,b} and after {a,b,c} with b edited gives b and c.
    val changed = (before.keys + after.keys)
      .filterNot { relativePath -> before[relativePath]?.contentEquals(after[relativePath]) == true }
      .map { relativePath -> tracked.resolve(relativePath).toPath() }
    GeneratedSourceChangeManifests.write(changedFilesManifest.get().asFile, path, projectDirectory.get().asFile, changed)
    stigReporter.lifecycle(StigLogEvent.SUMMARY, "generatedHarnessFiles" to after.size, "durableFilesChanged" to changed.size)
  }
}
