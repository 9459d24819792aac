/*
 * Sorts SinkInterferenceCheck items by sinkFunction in natural order.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal class SinkFunctionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any element that is not a SinkInterferenceCheck makes this cast throw
        // ClassCastException.
        val left = a as StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck
        val right = b as StigAnalyzeP7ConvertPhasarToDotTask.SinkInterferenceCheck
        // When sinkFunction is null, compareValues places that check before the non-null ones.
        return compareValues(left.sinkFunction, right.sinkFunction)
    }
}
