package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry

/** Pairs one analyzer run plan entry with its execution records. */
internal data class StigCompletedAnalyzerRun(
    val run: StigAnalyzerRunPlanEntry,
    val execution: List<Map<String, Any>>,
)
