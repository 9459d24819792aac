package ai.melrora.stig.gradle.tasks.analysis

import kotlin.comparisons.compareValues

/**
 * Orders checks by sinkFunction alone, so checks with equal sinks tie.
 */
private class SinkFunctionComparator : Comparator<StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck> {
    override fun compare(
        a: StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck,
        b: StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck,
    ): Int = compareValues(a.sinkFunction, b.sinkFunction)
}
