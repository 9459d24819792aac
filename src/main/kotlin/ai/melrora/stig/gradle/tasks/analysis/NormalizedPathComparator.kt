/*
 * Orders files by their normalized path strings, so "a/./b" and "a/b" compare as equal.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

private class NormalizedPathComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int =
    compareValues(
      a.toPath().normalize().toString(),
      b.toPath().normalize().toString(),
    )
}
