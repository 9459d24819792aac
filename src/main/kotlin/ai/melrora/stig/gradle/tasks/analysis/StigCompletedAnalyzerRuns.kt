package ai.melrora.stig.gradle.tasks.analysis

/** Record of completed analyzer runs used to decide analyzer-run reuse. */
internal data class StigCompletedAnalyzerRuns(
    val schemaVersion: Int = 1,
    val runs: List<StigCompletedAnalyzerRun> = emptyList(),
)
