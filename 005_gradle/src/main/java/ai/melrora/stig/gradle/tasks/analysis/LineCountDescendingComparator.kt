package ai.melrora.stig.gradle.tasks.analysis

/** Comparator that orders function summaries by descending line count. */
internal class LineCountDescendingComparator : Comparator<Diagnostic> {
    /**
     * Swapped arguments sort descending; equal counts return 0, so stable sorts keep input order.
     */
    override fun compare(a: Diagnostic, b: Diagnostic): Int =
        b.lineCount.compareTo(a.lineCount)
}
