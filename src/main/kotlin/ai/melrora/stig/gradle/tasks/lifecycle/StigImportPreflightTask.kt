/*
 * Fails the build when any configured source Git repository has worktree status entries; otherwise
 * it logs how many repositories were checked. Candidate directories are first resolved to
 * repository top levels, and their statuses are read through ExecOperations. Every dirty
 * repository and each of its entries are listed in the failure message.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.support.StigGitRepositories
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/** Adds no build outputs; it requires clean configured Git repositories before generation starts. */
@DisableCachingByDefault(because = "Reads live Git worktree state.")
abstract class StigImportPreflightTask : DefaultTask() {
  /**
   * The result depends on live Git state rather than declared inputs, so the check must run every
   * time.
   */
  init {
    outputs.upToDateWhen { false }
  }

  @get:Inject
  abstract val execOperations: ExecOperations

  /**
   * Only these path strings are task inputs; they are converted to File before repository
   * resolution.
   */
  @get:Input
  abstract val sourceRepoDirectories: ListProperty<String>

  @TaskAction
  fun requireCleanRepositories() {
    val repositories = StigGitRepositories.resolveTopLevels(
      execOperations = execOperations,
      candidates = sourceRepoDirectories.get().map(::File),
    )
    val dirty = StigGitRepositories.statuses(execOperations, repositories)
      .filter { status -> status.entries.isNotEmpty() }
    // The message lists each dirty repository, then its indented entries, and ends with the
    // recovery instruction.
    if (dirty.isNotEmpty()) {
      throw GradleException(
        buildString {
          appendLine("stigImport requires clean configured source repositories before generation starts:")
          for (status in dirty) {
            appendLine(" - ${status.repository.absolutePath}")
            status.entries.forEach { entry -> appendLine("   ${entry.display()}") }
          }
          append("Commit or stash these changes, then rerun stigImport.")
        },
      )
    }
    stigReporter.lifecycle(
      StigLogEvent.PROGRESS,
      "preflight passed — {} configured Git repository(ies) are clean",
      repositories.size,
    )
  }
}
