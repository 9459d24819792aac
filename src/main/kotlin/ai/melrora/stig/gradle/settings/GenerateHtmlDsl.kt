/*
 * Collects HTML documentation settings through a Gradle DSL: the two flags are set directly, and
 * the sourceLinks and jwebserver blocks edit nested builders, repeated calls editing the same
 * builder, until toConfig builds an immutable GenerateHtmlConfig.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.commands.common.DocsFormat

open class GenerateHtmlDsl {
    var enableModelListings: Boolean = false
    var markdownFormat: DocsFormat = DocsFormat.DOKKA

    private val sourceLinksDsl = SourceLinksDsl()
    private val jwebserverDsl = JWebServerDsl()

    fun sourceLinks(configure: SourceLinksDsl.() -> Unit) {
        sourceLinksDsl.configure()
    }

    fun jwebserver(configure: JWebServerDsl.() -> Unit) {
        jwebserverDsl.configure()
    }

    internal fun toConfig(): GenerateHtmlConfig = GenerateHtmlConfig(
        enableModelListings = enableModelListings,
        markdownFormat = markdownFormat,
        sourceLinks = sourceLinksDsl.toConfig(),
        jwebserver = jwebserverDsl.toConfig(),
    )
}
