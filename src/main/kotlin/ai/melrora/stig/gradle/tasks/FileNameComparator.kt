/*
 * Orders files by bare name only, so parent directories never break ties.
 */
package ai.melrora.stig.gradle.tasks

import java.io.File
import java.util.Comparator

private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
