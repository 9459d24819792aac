/*
 * A cacheable Gradle task type that adds no members and inherits all its behaviour from
 * StigBuildLlvmModuleTask.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP3BuildProvenanceBitcodeTask : StigBuildLlvmModuleTask()
