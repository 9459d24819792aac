/*
 * Holds the harness settings of the analyzer input DSL, each stored in a CascadingDslProperty
 * created with a default: enabled starts true, includes starts empty and the other values start
 * null. Every public var reads and writes through its property as a delegate. A matching internal
 * override getter exposes that property's override with a non-null value type for code inside the
 * module. The include helpers append to includes by assigning a new list through the same
 * delegate.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.references.StigRepoFile

@Suppress("UnstableApiUsage")
class AnalyzerInputHarnessDsl {
    private val enabledProperty = CascadingDslProperty(true)

    var enabled: Boolean by enabledProperty
    internal val enabledOverride: CascadingOverride<Boolean> get() = enabledProperty.override

    private val lifecycleProfileProperty = CascadingDslProperty<SourceCodeAnalysisLifecycleProfile?>(null)

    var lifecycleProfile: SourceCodeAnalysisLifecycleProfile? by lifecycleProfileProperty
    internal val lifecycleProfileOverride: CascadingOverride<SourceCodeAnalysisLifecycleProfile> get() = lifecycleProfileProperty.override


    private val activityContextTypeProperty = CascadingDslProperty<String?>(null)

    var activityContextType: String? by activityContextTypeProperty
    internal val activityContextTypeOverride: CascadingOverride<String> get() = activityContextTypeProperty.override

    private val preCycleInitializationMethodProperty = CascadingDslProperty<String?>(null)

    var preCycleInitializationMethod: String? by preCycleInitializationMethodProperty
    internal val preCycleInitializationMethodOverride: CascadingOverride<String> get() = preCycleInitializationMethodProperty.override

    private val includesProperty = CascadingDslProperty(emptyList<String>())

    var includes: List<String> by includesProperty
    internal val includesOverride: CascadingOverride<List<String>> get() = includesProperty.override

    /**
     * Converts each file to its absolute path before appending; order follows the arguments and
     * duplicates are kept.
     */
    fun include(vararg files: StigRepoFile) {
        includes += files.map { it.file.absolutePath }
    }

    /**
     * Because List is read-only, += builds a new list and writes it back through the setter, even
     * for an empty vararg.
     */
    fun include(vararg paths: String) {
        includes += paths.toList()
    }
}
