/*
 * Runs every default rule over one requirement container, in normal and strict mode, and compares
 * the findings by rule id, severity and the name of the property holding the entity. A derivation
 * cycle is then forced and must be reported for both requirements in it.
 */
package ai.melrora.stig.metamodels.create.rules

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Component
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.RequirementContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The requirement-container checks of the older model check. */
class RequirementChecksTest {
    class BrakeRequirements : RequirementContainer("Brake requirements") {
        private val brake = Component("Brake", asil = ASIL.D)
        val stop = Requirement("Stop", "The vehicle stops within 40 m.", ASIL.D, brake)
        /**
         * hold, with no text and no ASIL and derived from stop, is the only requirement the
         * warnings name.
         */
        val hold = Requirement("Hold", null, null, brake, listOf(stop))
    }

    @Test
    fun `each requirement is checked by property name, and strict mode makes warnings errors`() {
        val container = BrakeRequirements()
        // The INFO finding names no entity, as it concerns the container.
        val findings = runModelChecks(DefaultRules.all, container, strict = false)
        assertEquals(
            listOf("REQ-001 WARNING hold", "REQ-002 WARNING hold", "REQ-004 INFO null"),
            findings.map { "${it.rule.id} ${it.severity} ${it.entityName}" },
        )
        // Strict mode raises both warnings to errors and leaves the info finding as it is.
        assertEquals(listOf(Severity.ERROR, Severity.ERROR, Severity.INFO), runModelChecks(DefaultRules.all, container, strict = true).map { it.severity })

        // A derivation cycle is an error.
        val field = Requirement::class.java.getDeclaredField("derivedFrom").apply { isAccessible = true }
        // Reflection makes stop derive from hold, closing the cycle stop, hold, stop, so REQ-003
        // reports both.
        field.set(container.stop, listOf(container.hold))
        assertEquals(listOf("stop", "hold"), runModelChecks(DefaultRules.all, container, false).filter { it.rule.id == "REQ-003" }.map { it.entityName })
    }
}
