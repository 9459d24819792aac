/*
 * Orders files by absolute path string, case-sensitively via String.compareTo, giving a repeatable
 * order for the dot files found.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import kotlin.comparisons.compareValues

internal class StigAnalyzeP7EnrichDotsTaskFindDotFilesSortedByPath<T> : Comparator<File> {
    override fun compare(
        a: File,
        b: File,
    ): Int = compareValues(a.absolutePath, b.absolutePath)
}
