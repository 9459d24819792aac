/*
 * Configures a Gradle sync from stagingRoot into publishedRoot; unlike a copy, it deletes files in
 * publishedRoot that are absent from staging.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.Action
import org.gradle.api.file.SyncSpec

private class PublishSyncSpecAction(
  private val stagingRoot: File,
  private val publishedRoot: File,
) : Action<SyncSpec> {
  override fun execute(spec: SyncSpec) {
    spec.from(stagingRoot)
    spec.into(publishedRoot)
  }
}
