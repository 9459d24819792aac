/*
 * Orders files by the lexicographic, case-sensitive order of their absolute path strings.
 */
package ai.melrora.stig.gradle.tasks

import java.io.File

internal class FindView3DotFilePathComparator : Comparator<File> {
    override fun compare(
        a: File,
        b: File,
    ) = a.absolutePath.compareTo(b.absolutePath)
}
