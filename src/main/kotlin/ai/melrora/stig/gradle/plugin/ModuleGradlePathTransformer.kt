/*
 * Gradle Transformer that maps complexity modules to their Gradle paths, one per module, in input
 * order.
 */
package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer

internal object ModuleGradlePathTransformer : Transformer<List<String>, List<ComplexityModuleInfo>> {
    override fun transform(modules: List<ComplexityModuleInfo>): List<String> = modules.map { it.gradlePath }
}
