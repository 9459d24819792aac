/*
 * Builds a module's pages with Dokka's default translator and then passes them through
 * StigModelPageTransformer with the plugin's settings. The settings come from the
 * plugins-configuration entry whose fqPluginName matches StigDokkaPlugin. That entry is parsed as
 * JSON or XML according to its serialization format. When no entry matches, a default
 * StigDokkaConfiguration is used.
 */
package ai.melrora.stig.gradle.dokka

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import org.jetbrains.dokka.DokkaConfiguration
import org.jetbrains.dokka.base.translators.documentables.DefaultDocumentableToPageTranslator
import org.jetbrains.dokka.model.DModule
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.transformers.documentation.DocumentableToPageTranslator
import org.jetbrains.dokka.utilities.parseJson

public class StigDocumentableToPageTranslator(
    private val context: DokkaContext,
) : DocumentableToPageTranslator {
    public override fun invoke(module: DModule): ModulePageNode {
        val configuration = context.configuration.pluginsConfiguration
            .firstOrNull { it.fqPluginName == StigDokkaPlugin::class.qualifiedName }
            ?.let {
                when (it.serializationFormat) {
                    DokkaConfiguration.SerializationFormat.JSON -> parseJson<StigDokkaConfiguration>(
                        it.values
                    )
                    // Jackson reads the XML values, with wrapped list elements as the default.
                    DokkaConfiguration.SerializationFormat.XML -> XmlMapper(
                        JacksonXmlModule().also { module ->
                            module.setDefaultUseWrapper(true)
                        }
                    ).readValue(it.values, object : TypeReference<StigDokkaConfiguration>() {})
                }
            }
            ?: StigDokkaConfiguration()
        // The transformer's result is cast to ModulePageNode, so any other page type it returns
        // throws a ClassCastException.
        val model = DefaultDocumentableToPageTranslator(context).invoke(module)
        return StigModelPageTransformer(configuration, context.logger)
            .invoke(model) as ModulePageNode
    }
}
