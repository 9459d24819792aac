/*
 * Configures a Gradle CopySpec to copy the contents of stagingRoot into publishedRoot, leaving any
 * other files already there in place.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Action
import org.gradle.api.file.CopySpec

private class PublishCopySpecAction(
  private val stagingRoot: File,
  private val publishedRoot: File,
) : Action<CopySpec> {
  override fun execute(spec: CopySpec) {
    spec.from(stagingRoot)
    spec.into(publishedRoot)
  }
}
