/*
 * Plugs Stig components into the Dokka pipeline by overriding analysis, DokkaBase and templating
 * extensions and by adding HTML page preprocessors. Each property registers one extension. The
 * order blocks place the preprocessors relative to DokkaBase's root creator, navigation page
 * installer and asset installers; some run before the root page is created, others after it. The
 * file-level suppressions and opt-in permit references to Dokka members marked internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalDokkaApi::class)

package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.CoreExtensions
import org.jetbrains.dokka.InternalDokkaApi
import org.jetbrains.dokka.analysis.kotlin.internal.InternalKotlinAnalysisPlugin
import org.jetbrains.dokka.analysis.kotlin.symbols.plugin.SymbolsAnalysisPlugin
import org.jetbrains.dokka.base.DokkaBase
import org.jetbrains.dokka.plugability.DokkaPlugin
import org.jetbrains.dokka.plugability.DokkaPluginApiPreview
import org.jetbrains.dokka.plugability.PluginApiPreviewAcknowledgement
import org.jetbrains.dokka.templates.TemplatingPlugin

class StigDokkaPlugin : DokkaPlugin() {
    /**
     * Module and package documentation is read by StigModuleDocumentationReader instead of the
     * symbols-based reader.
     */
    val authoredDocumentation by extending {
        plugin<InternalKotlinAnalysisPlugin>().moduleAndPackageDocumentationReader providing
            ::StigModuleDocumentationReader override
            plugin<SymbolsAnalysisPlugin>().moduleAndPackageDocumentationReader
    }

    /**
     * When comments are turned into page content, StigDocumentationContentConverter is used in
     * place of DokkaBase's doc-tag converter.
     */
    val authoredDocumentationContent by extending {
        plugin<DokkaBase>().commentsToContentConverter providing
            ::StigDocumentationContentConverter override
            plugin<DokkaBase>().docTagToContentConverter
    }

    val aggregateDocumentation by extending {
        // Runs before the root creator, so it sees the page tree before DokkaBase adds the root
        // page.
        plugin<DokkaBase>().htmlPreprocessors providing {
            StigAggregateDocumentation(it)
        }  order {
            before(plugin<DokkaBase>().rootCreator)
        }
    }

    val authoredDocumentationResources by extending {
        plugin<DokkaBase>().htmlPreprocessors providing {
            StigDocumentationResources(it)
        }  order {
            after(plugin<DokkaBase>().rootCreator)
            before(plugin<DokkaBase>().navigationPageInstaller)
            before(plugin<DokkaBase>().stylesInstaller)
            before(plugin<DokkaBase>().scriptsInstaller)
            before(plugin<DokkaBase>().assetsInstaller)
            before(plugin<DokkaBase>().baseSearchbarDataInstaller)
        }
    }

    val reviewHtmlRenderer by extending {
        // Every page is written by StigReviewHtmlRenderer instead of the DokkaBase HTML renderer.
        CoreExtensions.renderer providing ::StigReviewHtmlRenderer override
            plugin<DokkaBase>().htmlRenderer
    }
    val aggregateNavigation by extending {
        // Add-to-navigation directives are handled by StigNavigationCommandHandler in place of the
        // templating default.
        plugin<TemplatingPlugin>().directiveBasedCommandHandlers providing
            ::StigNavigationCommandHandler override
            plugin<TemplatingPlugin>().addToNavigationCommandHandler
    }

    val navigationPages by extending {
        plugin<DokkaBase>().htmlPreprocessors providing ::StigNavigationPageTransformer order {
            // Placed after the navigation page installer so the navigation page it transforms
            // already exists.
            after(plugin<DokkaBase>().navigationPageInstaller)
        }
    }

    val issuePages by extending {
        plugin<DokkaBase>().htmlPreprocessors providing ::StigIssuesPageTransformer order {
            after(plugin<DokkaBase>().rootCreator)
            before(plugin<DokkaBase>().navigationPageInstaller)
            before(plugin<DokkaBase>().stylesInstaller)
            before(plugin<DokkaBase>().scriptsInstaller)
            before(plugin<DokkaBase>().assetsInstaller)
            before(plugin<DokkaBase>().baseSearchbarDataInstaller)
        }
    }
    /**
     * Replaces the documentable-to-page translator of [DokkaBase]
     * with [StigDocumentableToPageTranslator].
     */
    val executableModelPages by extending {
        CoreExtensions.documentableToPageTranslator providing ::StigDocumentableToPageTranslator override
            plugin<DokkaBase>().documentableToPageTranslator
    }

    val modelPackageList by extending {
        // Replaces DokkaBase's package list creator and still runs after the root creator.
        plugin<DokkaBase>().htmlPreprocessors providing ::StigModelPackageListCreator override
            plugin<DokkaBase>().packageListCreator order {
            after(plugin<DokkaBase>().rootCreator)
        }
    }

    val issueSearchEntries by extending {
        plugin<DokkaBase>().htmlPreprocessors providing ::StigIssuesSearchbarDataInstaller override
            plugin<DokkaBase>().baseSearchbarDataInstaller order {
            // Runs after issuePages, so issue pages exist when search entries are built.
            after(issuePages)
        }
    }

    /**
     * Returning the acknowledgement object opts this plugin into Dokka's preview plugin API.
     */
    @OptIn(DokkaPluginApiPreview::class)
    override fun pluginApiPreviewAcknowledgement(): PluginApiPreviewAcknowledgement =
        PluginApiPreviewAcknowledgement
}
