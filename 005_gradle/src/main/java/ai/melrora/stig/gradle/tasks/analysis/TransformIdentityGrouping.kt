/*
 * Groups BitcodeTransformRule items by the string each yields from analysisTransformIdentity, as a
 * lazy Kotlin Grouping that re-iterates the source on every sourceIterator call.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import kotlin.collections.Grouping

private class TransformIdentityGrouping(private val source: Iterable<BitcodeTransformRule>) :
    Grouping<BitcodeTransformRule, String> {
    override fun sourceIterator(): Iterator<BitcodeTransformRule> = source.iterator()
    override fun keyOf(element: BitcodeTransformRule): String = element.analysisTransformIdentity()
}
