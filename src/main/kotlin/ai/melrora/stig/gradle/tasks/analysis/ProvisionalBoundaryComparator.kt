/*
 * Sorts provisional analysis boundaries by mangledSymbol, and by symbol when mangledSymbol is
 * null; the string order is lexicographic and case-sensitive.
 */
package ai.melrora.stig.gradle.tasks.analysis

private class ProvisionalBoundaryComparator : Comparator<StigAnalysisP6RunAnalyzerTask.ProvisionalAnalysisBoundary> {
  override fun compare(
    a: StigAnalysisP6RunAnalyzerTask.ProvisionalAnalysisBoundary,
    b: StigAnalysisP6RunAnalyzerTask.ProvisionalAnalysisBoundary,
  ): Int =
    compareValues(a.mangledSymbol ?: a.symbol, b.mangledSymbol ?: b.symbol)
}
