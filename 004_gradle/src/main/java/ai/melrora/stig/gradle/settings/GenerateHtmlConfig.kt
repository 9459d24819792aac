/*
 * Holds the immutable HTML-documentation settings built from the DSL, defaulting to no model
 * listings and Dokka-style markdown.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.commands.common.DocsFormat

data class GenerateHtmlConfig(
    val enableModelListings: Boolean = false,
    val markdownFormat: DocsFormat = DocsFormat.DOKKA,
    val sourceLinks: SourceLinksConfig = SourceLinksConfig(),
    val jwebserver: JWebServerConfig = JWebServerConfig(),
)
