/*
 * Configures a Gradle delete so that outRoot is removed, together with its contents when it is a
 * directory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Action
import org.gradle.api.file.DeleteSpec

private class DeleteOutRootAction(
  private val outRoot: File,
) : Action<DeleteSpec> {
  override fun execute(spec: DeleteSpec) {
    spec.delete(outRoot)
  }
}
