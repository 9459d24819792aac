/*
 * Records one task's outcome string and its failure messages.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.Serializable

internal data class AnalysisAttemptTaskResult(
  val taskPath: String,
  val outcome: String,
  val failures: List<String> = emptyList(),
) : Serializable {
  /**
   * The match is exact and case-sensitive, so any other outcome string counts as not completed.
   */
  val completed: Boolean get() = outcome in setOf("SUCCESS", "UP_TO_DATE", "FROM_CACHE")
}
