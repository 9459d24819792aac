/*
 * Builds module pages by running Dokka's default translator and then passing the result through
 * StigModelPageTransformer with this plugin's settings. The settings entry is found by the
 * plugin's fully qualified class name and parsed as JSON or XML, depending on its serialization
 * format. When no entry exists, a default StigDokkaConfiguration is used. The suppression lets the
 * file use members that are hidden by Kotlin visibility.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.melrora.stig.gradle.dokka

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.jetbrains.dokka.DokkaConfiguration
import org.jetbrains.dokka.base.translators.documentables.DefaultDocumentableToPageTranslator
import org.jetbrains.dokka.model.DModule
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.transformers.documentation.DocumentableToPageTranslator
import org.jetbrains.dokka.utilities.parseJson

internal class StigDocumentableToPageTranslator(
    private val context: DokkaContext
) : DocumentableToPageTranslator {
    override fun invoke(module: DModule): ModulePageNode {
        // If several entries share the plugin name, only the first one is read.
        val configuration = context.configuration
            .pluginsConfiguration
            .firstOrNull {
                it.fqPluginName == StigDokkaPlugin::class.qualifiedName
            }?.let { settings ->
                when (settings.serializationFormat) {
                    DokkaConfiguration.SerializationFormat.JSON ->
                        parseJson<StigDokkaConfiguration>(settings.values)
                    // With the default wrapper on, Jackson expects each list in the XML values to
                    // be wrapped in its own enclosing element.
                    DokkaConfiguration.SerializationFormat.XML -> XmlMapper(JacksonXmlModule().apply {
                        setDefaultUseWrapper(true)
                    }).readValue<StigDokkaConfiguration>(settings.values)
                }
            }
            ?: StigDokkaConfiguration()
        val source = DefaultDocumentableToPageTranslator(context).invoke(module)
        // The transformer's result is cast back to ModulePageNode, which throws ClassCastException
        // if it returns any other page type.
        return StigModelPageTransformer(configuration, context.logger).invoke(source) as ModulePageNode
    }
}
