package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol

/**
 * Sorts by mangled name, using symbol when mangled is null.
 */
private class MangledOrSymbolComparator : Comparator<UnresolvedApplicationSymbol> {
  override fun compare(a: UnresolvedApplicationSymbol, b: UnresolvedApplicationSymbol): Int =
    compareValues(a.mangled ?: a.symbol, b.mangled ?: b.symbol)
}
