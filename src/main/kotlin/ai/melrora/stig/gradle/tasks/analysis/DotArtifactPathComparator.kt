package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

/** Orders [java.io.File]s by their normalized path. */
class DotArtifactPathComparator<T> : Comparator<File> {
    /**
     * Compares normalized path strings lexically, so "a/./b" equals "a/b"; paths are not made
     * absolute.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(a.toPath().normalize().toString(), b.toPath().normalize().toString())
}
