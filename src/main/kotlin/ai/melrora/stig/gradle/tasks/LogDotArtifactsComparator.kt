/*
 * Orders File values by their normalized path strings, compared lexicographically; any non-File
 * value throws ClassCastException.
 */
package ai.melrora.stig.gradle.tasks

import java.io.File

private class LogDotArtifactsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as File).toPath().normalize().toString(), (b as File).toPath().normalize().toString())
}
