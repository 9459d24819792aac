/*
 * Orders compile-command entries by their file value alone. It fits as the base comparator that
 * the tie-breaking comparators wrap.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry

import java.util.Comparator

class CompileCommandFileComparator : Comparator<CompileCommandEntry> {
    override fun compare(
        a: CompileCommandEntry,
        b: CompileCommandEntry,
    ): Int = compareValues(a.file, b.file)
}
