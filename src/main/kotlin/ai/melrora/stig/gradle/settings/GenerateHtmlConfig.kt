package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.commands.common.DocsFormat

/**
 * Configuration for HTML documentation generation.
 *
 * @property enableModelListings Enable model listings in documentation
 * @property enableProjectWideFindings Generate project-wide findings page (findings across all elements)
 * @property markdownFormat Markdown format for intermediate docs
 */
data class GenerateHtmlConfig(
    val enableModelListings: Boolean = false,
    val enableProjectWideFindings: Boolean = true,
    val markdownFormat: DocsFormat = DocsFormat.DOKKA,
    val sourceLinks: SourceLinksConfig = SourceLinksConfig(),
    val jwebserver: JWebServerConfig = JWebServerConfig(),
)
