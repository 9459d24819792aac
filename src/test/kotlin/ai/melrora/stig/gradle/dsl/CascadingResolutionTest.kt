/*
 * Checks the cascade that resolves analyzer input and Bazel build settings from a defaults scope,
 * a group scope and an element scope. resolveAnalyzerInputConfig takes the three AnalyzerInputDsl
 * objects in that order and returns the values together with a map naming the scope each value
 * came from. mergeBitcodeTransformActivations combines a broader transform config with a narrower
 * one. resolveBazelBuildConfig lays scoped Bazel DSLs over an already merged config.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.config.mergeBitcodeTransformActivations
import ai.melrora.stig.gradle.settings.BazelBuildDsl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules by which settings cascade from the defaults through a group to an element. */
class CascadingResolutionTest {
    @Test
    fun `the narrowest scope that sets a value wins, else the factory value`() {
        val defaults = AnalyzerInputDsl().apply { harness { activityContextType = "DefaultsContext" } }
        val group = AnalyzerInputDsl().apply { harness { activityContextType = "GroupContext"; enabled = false } }
        val element = AnalyzerInputDsl().apply { harness { enabled = true } }

        // activityContextType is set by both defaults and group, so the group's value wins.
        // enabled is false in the group and true in the element, so the element's true wins.
        val resolved = resolveAnalyzerInputConfig(defaults, group, element)
        assertEquals("GroupContext", resolved.harness.activityContextType)
        assertEquals(DslValueSource.GROUP, resolved.valueSources["harness.activityContextType"])
        assertEquals(true, resolved.harness.enabled)
        assertEquals(DslValueSource.ELEMENT, resolved.valueSources["harness.enabled"])
        // No scope sets includes, so its source is FACTORY.
        assertEquals(DslValueSource.FACTORY, resolved.valueSources["harness.includes"])
        // no scope sets a stub option, so there is no stubs configuration at all
        assertNull(resolved.stubs)

        // Setting separateDataFlow in the element's interface point diagrams makes resolution
        // throw IllegalArgumentException.
        element.interfacePoints { diagrams { separateDataFlow = true } }
        assertThrows<IllegalArgumentException> { resolveAnalyzerInputConfig(defaults, group, element) }
    }

    @Test
    fun `appended transforms keep the broader scopes' activations, replaced ones drop them`() {
        val defaults = AnalyzerInputDsl().apply { bitcodeTransforms { use("lib::init") } }
        val appending = AnalyzerInputDsl().apply { bitcodeTransforms += { use("lib::read") } }
        val replacing = AnalyzerInputDsl().apply { bitcodeTransforms = { use("lib::write", "_Z5writev") } }

        // Merges the defaults' transform config with the element's and returns the activation
        // patterns in order.
        fun patterns(element: AnalyzerInputDsl) = mergeBitcodeTransformActivations(
            defaults.bitcodeTransformsDsl.toConfigOrNull(),
            element.bitcodeTransformsDsl.toConfigOrNull(),
        ).activations.map { it.pattern }
        // += appends, so lib::read follows the inherited lib::init.
        assertEquals(listOf("lib::init", "lib::read"), patterns(appending))
        // = replaces, so lib::init is dropped. A pattern given with a symbol is joined by #,
        // giving lib::write#_Z5writev.
        assertEquals(listOf("lib::write#_Z5writev"), patterns(replacing))
    }

    @Test
    fun `a Bazel list a scope assigns replaces the inherited one, even when empty`() {
        val merged = BazelBuildConfig(target = "//app", buildOptions = listOf("-c", "opt"), compdbTargets = listOf("//app"))
        val group = BazelBuildDsl().apply { buildOptions = emptyList() }
        val element = BazelBuildDsl().apply { startupOptions = listOf(" --batch ", " ") }

        // The group's empty buildOptions replaces the merged -c opt instead of being skipped.
        // compdbTargets, which no scope sets, stays as merged.
        val resolved = resolveBazelBuildConfig(merged, null, null, group, element)!!
        assertEquals(emptyList<String>(), resolved.buildOptions)
        // Startup options are trimmed and blank entries dropped, so " --batch " and " " leave just
        // --batch.
        assertEquals(listOf("--batch"), resolved.startupOptions)
        assertEquals(listOf("//app"), resolved.compdbTargets)
        // With no merged config and only an empty DSL in the second position, there is nothing to
        // resolve and the result is null.
        assertNull(resolveBazelBuildConfig(null, BazelBuildDsl(), null, null, null))
    }
}
