/*
 * Orders files by bare name only, so parent directories never affect order.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import kotlin.comparisons.compareValues

private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
