package ai.melrora.stig.gradle.tasks

import java.util.Comparator

/**
 * Orders checks by sinkFunction alone, so checks on the same sink tie.
 */
private class FullEvidenceSinkComparator : Comparator<StigConvertPhasarRawToDotTask.SinkInterferenceCheck> {
    override fun compare(a: StigConvertPhasarRawToDotTask.SinkInterferenceCheck, b: StigConvertPhasarRawToDotTask.SinkInterferenceCheck): Int {
        return compareValues(a.sinkFunction, b.sinkFunction)
    }
}
