/*
 * Configures a Gradle delete so that the single output path is removed, whether it is a file or a
 * directory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Action
import org.gradle.api.file.DeleteSpec

private class DeleteOutputAction(
  private val output: File,
) : Action<DeleteSpec> {
  override fun execute(spec: DeleteSpec) {
    spec.delete(output)
  }
}
