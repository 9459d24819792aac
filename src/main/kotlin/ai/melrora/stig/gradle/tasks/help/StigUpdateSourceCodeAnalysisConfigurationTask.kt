/*
 * Declares an update task that adds nothing to its base class and is excluded from the build
 * cache.
 */
package ai.melrora.stig.gradle.tasks.help

import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Writes reviewable source files outside build/ as an explicit edit operation.")
abstract class StigUpdateSourceCodeAnalysisConfigurationTask : StigWriteSourceCodeAnalysisConfigurationTask()
