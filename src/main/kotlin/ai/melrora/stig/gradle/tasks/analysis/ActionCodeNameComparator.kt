/*
 * Orders action codes alphabetically by constant name, using compareValues on the name strings.
 */
package ai.melrora.stig.gradle.tasks.analysis

private class ActionCodeNameComparator : Comparator<StigSourceCodeAnalysisActionCode> {
    override fun compare(a: StigSourceCodeAnalysisActionCode, b: StigSourceCodeAnalysisActionCode): Int =
        compareValues(a.name, b.name)
}
