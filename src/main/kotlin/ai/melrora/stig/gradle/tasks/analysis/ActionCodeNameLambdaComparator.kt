/*
 * Compares action codes by their name strings, which gives alphabetical order of the constant
 * names.
 */
package ai.melrora.stig.gradle.tasks.analysis

private class ActionCodeNameLambdaComparator : Comparator<StigSourceCodeAnalysisActionCode> {
    override fun compare(a: StigSourceCodeAnalysisActionCode, b: StigSourceCodeAnalysisActionCode): Int =
        compareValues(a.name, b.name)
}
