/*
 * Holds the pipeline status for one invocation: per-task results plus stage and collection errors,
 * stamped with a schema id and version.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class AnalysisAttemptReport(
  val invocationId: String,
  val mode: String,
  val status: String,
  val completeness: String,
  val tasks: List<AnalysisAttemptTaskResult>,
  val stageFailures: List<String> = emptyList(),
  val collectionErrors: List<String> = emptyList(),
  val schemaId: String = "ai.melrora.stig/analysis-pipeline-status",
  val schemaVersion: Int = 1,
)
