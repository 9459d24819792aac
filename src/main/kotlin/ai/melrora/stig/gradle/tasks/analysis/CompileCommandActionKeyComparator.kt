/*
 * Refines an existing compile-command ordering by comparing entries with the wrapped comparator
 * first. Only its ties are broken by action key.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry

import java.util.Comparator

class CompileCommandActionKeyComparator(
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
        // A null action key becomes an empty string. It therefore ties with an empty key and sorts
        // before any non-empty key.
        val actionKeyA = a.actionKey.orEmpty()
        val actionKeyB = b.actionKey.orEmpty()
        return compareValues(actionKeyA, actionKeyB)
    }
}
