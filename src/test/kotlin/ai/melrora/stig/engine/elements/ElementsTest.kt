package ai.melrora.stig.engine.elements

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

/** How an element's base package and placement follow from where it lies. */
class ElementsTest {
    @Test
    fun `the base package follows the element's path below the root unless one is given`() {
        assertEquals("domains.calculator", inferBasePackage(File("/repo"), null, File("/repo/domains/calculator")))
        assertEquals("hw.adc_driver._2nd", inferBasePackage(File("/repo"), " ", File("/repo/hw/adc-driver/2nd")))
        assertEquals("acme.brakes", inferBasePackage(File("/repo"), " acme.brakes ", File("/repo/x")))
        // An element outside the root takes all of its own path's names.
        assertEquals("other.motor", inferBasePackage(File("/repo"), null, File("/other/motor")))
    }

    @Test
    fun `a build file in a stig directory marks the STIG_SUBDIR placement`() {
        assertEquals("STIG_SUBDIR", resolvePlacementName(File("/repo/brake/stig/build.gradle.kts")))
        assertEquals("DIRECT", resolvePlacementName(File("/repo/brake/build.gradle.kts")))
    }
}
