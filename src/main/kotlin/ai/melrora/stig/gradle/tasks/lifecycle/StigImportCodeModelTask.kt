/*
 * Adds an analysis interface inventory file location to the model import task, marked internal so
 * Gradle does not track it.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Internal
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Explicitly updates ordinary Context sources in the consumer module.")
abstract class StigImportCodeModelTask : StigImportModelTask() {
    @get:Internal
    abstract val analysisInterfaceInventoryFile: RegularFileProperty
}
