/*
 * Turns a URL set into a list in natural string order.
 */
package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer

internal object SortedUrls : Transformer<List<String>, Set<String>> {
    override fun transform(urls: Set<String>): List<String> = urls.sorted()
}
