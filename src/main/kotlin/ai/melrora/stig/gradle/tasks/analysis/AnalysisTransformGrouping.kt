/*
 * Adapts a rule collection to Kotlin's Grouping, keyed by analysisTransformIdentity. eachCount,
 * fold or aggregate can then work per identity without building intermediate lists.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import kotlin.collections.Grouping

internal class AnalysisTransformGrouping(
    private val source: Iterable<BitcodeTransformRule>,
) : Grouping<BitcodeTransformRule, String> {
    override fun keyOf(element: BitcodeTransformRule): String = analysisTransformIdentity(element)

    override fun sourceIterator(): Iterator<BitcodeTransformRule> = source.iterator()
}
