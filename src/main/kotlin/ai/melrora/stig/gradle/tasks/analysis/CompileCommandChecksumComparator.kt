/*
 * Chains after another compile-command comparator and settles only its ties, using the checksum of
 * each entry's configuration.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry

import java.util.Comparator

class CompileCommandChecksumComparator(
    private val previousComparator: Comparator<CompileCommandEntry>,
) : Comparator<CompileCommandEntry> {
    override fun compare(
        a: CompileCommandEntry,
        b: CompileCommandEntry,
    ): Int {
        val primaryResult = previousComparator.compare(a, b)
        if (primaryResult != 0) {
            return primaryResult
        }
        // A missing configuration and a missing checksum both become an empty string. Such entries
        // tie with each other and sort before any non-empty checksum.
        val checksumA = a.configuration?.checksum.orEmpty()
        val checksumB = b.configuration?.checksum.orEmpty()
        return compareValues(checksumA, checksumB)
    }
}
