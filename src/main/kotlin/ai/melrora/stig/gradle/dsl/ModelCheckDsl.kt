/*
 * Gathers build-script settings for model checks and turns them into an engine ModelCheckConfig,
 * or null when nothing was set. Each viewpoint has its own ViewpointCheckConfig that the matching
 * block changes in place, so calling the same block twice adds to the earlier settings. The global
 * enabled flag and the per-viewpoint blocks are read only when toConfigOrNull runs, so every
 * assignment must come before that call.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.ModelCheckConfig
import ai.melrora.stig.engine.config.ModelCheckViewpointConfig

public open class ModelCheckDsl {
    public var enabled: Boolean? = null
    public var reportClassificationDifferences: Boolean? = null

    public val contextConfig: ViewpointCheckConfig = ViewpointCheckConfig()
    public val requirementsConfig: ViewpointCheckConfig = ViewpointCheckConfig()
    public val designConfig: ViewpointCheckConfig = ViewpointCheckConfig()
    public val analysisConfig: ViewpointCheckConfig = ViewpointCheckConfig()
    public val testsConfig: ViewpointCheckConfig = ViewpointCheckConfig()

    public fun context(configure: ViewpointCheckConfig.() -> Unit) {
        contextConfig.configure()
    }

    public fun requirements(configure: ViewpointCheckConfig.() -> Unit) {
        requirementsConfig.configure()
    }

    public fun design(configure: ViewpointCheckConfig.() -> Unit) {
        designConfig.configure()
    }

    public fun analysis(configure: ViewpointCheckConfig.() -> Unit) {
        analysisConfig.configure()
    }

    public fun tests(configure: ViewpointCheckConfig.() -> Unit) {
        testsConfig.configure()
    }

    internal fun toConfigOrNull(): ModelCheckConfig? {
        // A global enabled = false wins over every viewpoint block: all five viewpoints are
        // switched off whatever their blocks say, and only reportClassificationDifferences passes
        // through.
        if (enabled == false) {
            return ModelCheckConfig(
                context = ModelCheckViewpointConfig(enabled = false),
                requirements = ModelCheckViewpointConfig(enabled = false),
                design = ModelCheckViewpointConfig(enabled = false),
                analysis = ModelCheckViewpointConfig(enabled = false),
                tests = ModelCheckViewpointConfig(enabled = false),
                reportClassificationDifferences = reportClassificationDifferences,
            )
        }

        // For each viewpoint, a non-null result from its block wins; otherwise the global flag
        // fills in. For example, with enabled = true and nothing set on tests, tests becomes
        // ModelCheckViewpointConfig(true); with enabled = null it stays null.
        val config = ModelCheckConfig(
            context = contextConfig.toConfigOrNull() ?: enabled?.let(::ModelCheckViewpointConfig),
            requirements = requirementsConfig.toConfigOrNull() ?: enabled?.let(::ModelCheckViewpointConfig),
            design = designConfig.toConfigOrNull() ?: enabled?.let(::ModelCheckViewpointConfig),
            analysis = analysisConfig.toConfigOrNull() ?: enabled?.let(::ModelCheckViewpointConfig),
            tests = testsConfig.toConfigOrNull() ?: enabled?.let(::ModelCheckViewpointConfig),
            reportClassificationDifferences = reportClassificationDifferences,
        )
        // Returning null here tells an untouched DSL apart from a config where at least one value
        // was set.
        if (
            config.context == null &&
            config.requirements == null &&
            config.design == null &&
            config.analysis == null &&
            config.tests == null &&
            config.reportClassificationDifferences == null
        ) {
            return null
        }
        return config
    }
}
