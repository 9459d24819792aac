/*
 * Holds one ViewpointCheckConfig per viewpoint. Build scripts edit each one through a block that
 * runs with that config as receiver. isEnabled and isStrict then pick the config that matches a
 * Viewpoint, so each query returns whatever the configuration last left there.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.metamodels.highway.Viewpoint

/**
 * DSL for configuring model validation checks.
 *
 * Each viewpoint has its own [ViewpointCheckConfig]; [isEnabled] and [isStrict]
 * read the `enabled` and `strict` settings of the given viewpoint.
 */
open class ModelChecksDsl {
    /**
     * Each config is created once and never reassigned, so the blocks below edit it in place; its
     * values before configuration are ViewpointCheckConfig's defaults.
     */
    val contextConfig = ViewpointCheckConfig()
    val requirementsConfig = ViewpointCheckConfig()
    val designConfig = ViewpointCheckConfig()
    val analysisConfig = ViewpointCheckConfig()
    val testsConfig = ViewpointCheckConfig()

    /**
     * Calling context twice applies both blocks to the same object, so a later assignment
     * overrides an earlier one.
     */
    fun context(configure: ViewpointCheckConfig.() -> Unit) {
        contextConfig.configure()
    }

    fun requirements(configure: ViewpointCheckConfig.() -> Unit) {
        requirementsConfig.configure()
    }

    fun design(configure: ViewpointCheckConfig.() -> Unit) {
        designConfig.configure()
    }

    fun analysis(configure: ViewpointCheckConfig.() -> Unit) {
        analysisConfig.configure()
    }

    fun tests(configure: ViewpointCheckConfig.() -> Unit) {
        testsConfig.configure()
    }

    /**
     * This when has no else branch, so adding a Viewpoint value breaks compilation until a branch
     * is added here and in isEnabled.
     */
    fun isStrict(viewpoint: Viewpoint): Boolean = when (viewpoint) {
        Viewpoint.CONTEXT -> contextConfig.strict
        Viewpoint.REQUIREMENTS -> requirementsConfig.strict
        Viewpoint.DESIGN -> designConfig.strict
        Viewpoint.ANALYSIS -> analysisConfig.strict
        Viewpoint.TESTS -> testsConfig.strict
    }

    fun isEnabled(viewpoint: Viewpoint): Boolean = when (viewpoint) {
        Viewpoint.CONTEXT -> contextConfig.enabled
        Viewpoint.REQUIREMENTS -> requirementsConfig.enabled
        Viewpoint.DESIGN -> designConfig.enabled
        Viewpoint.ANALYSIS -> analysisConfig.enabled
        Viewpoint.TESTS -> testsConfig.enabled
    }

}
