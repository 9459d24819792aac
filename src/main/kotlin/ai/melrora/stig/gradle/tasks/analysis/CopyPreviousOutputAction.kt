/*
 * Configures a Gradle CopySpec so that running the action copies previousOutput, whether a file or
 * a directory, into outDir.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Action
import org.gradle.api.file.CopySpec

private class CopyPreviousOutputAction(
  private val previousOutput: File,
  private val outDir: File,
) : Action<CopySpec> {
  override fun execute(copy: CopySpec) {
    copy.from(previousOutput)
    copy.into(outDir)
  }
}
