/*
 * Orders sink interference checks by their sinkFunction alone; two checks naming the same sink
 * compare as equal, so a stable sort keeps their input order.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.tasks.analysis.StigAnalyzeP7ConvertPhasarToDotTask
import java.util.Comparator

private class FullEvidenceSinkComparator : Comparator<StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck> {
    override fun compare(a: StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck, b: StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck): Int {
        return compareValues(a.sinkFunction, b.sinkFunction)
    }
}
