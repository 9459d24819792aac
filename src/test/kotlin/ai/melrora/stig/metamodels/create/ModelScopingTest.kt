/*
 * Checks how ModelModuleIndex narrows a model to a scope of modules, which rule kinds each
 * ModelCheckMode runs, and what KotlinModelSource.parse finds at the top level of a source. The
 * scoping test builds its entities inside a fresh ModelScope so that ModelIndex.current holds
 * those entities.
 */
package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.Component
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.ModelScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Which entities and sources a model check sees, and which rules a check mode runs. */
class ModelScopingTest {
    @Test
    fun `a module scope checks its own entities and keeps its context, leaving other modules out`() {
        ModelScope.with(ModelScope()) {
            val brake = Component("brake")
            val bus = Component("bus")
            val other = Component("other")
            val shared = Component("shared")
            val pecu = Component("pecu")
            // shared has no module; pecu is declared in :bus, while the third index argument names
            // :brake as the owner of id pecu.
            val modules = mapOf<MetamodelEntity, String>(brake to ":brake", bus to ":bus", other to ":other", pecu to ":bus")
            val index = ModelModuleIndex(ModelIndex.current(), { modules[it] }, mapOf("pecu" to ":brake"))

            // Scoped to :brake with :bus as context, the model keeps brake, bus, pecu and the
            // unassigned shared, but drops other; only entities owned by :brake are subjects.
            val scoped = index.forScope(index.connectedScope(listOf(":brake"), listOf(":bus", ":brake")), setOf(":brake", ":bus", ":other"))
            assertEquals(listOf("brake", "bus", "shared", "pecu"), scoped.entities.map { it.id })
            // pecu is declared in :bus but owned by :brake.
            assertEquals(listOf("brake", "pecu"), scoped.subjectElements.map { it.id })
            assertFalse(scoped.isSubject(shared))

            // A direct scope on :other, with :gone in no known module, keeps other plus the
            // unassigned shared.
            val direct = index.forScope(ModelModuleScope.direct(listOf(":other", ":gone"), setOf(":brake", ":bus", ":other")), setOf(":brake", ":bus", ":other"))
            assertEquals(listOf("other", "shared"), direct.entities.map { it.id })
        }
    }

    @Test
    fun `check modes select rules by how they are decided, and sources list their top-level declarations`() {
        // The expected table reads: AUTOMATIC runs only executable rules, ALL runs both kinds,
        // MANUAL runs only semantic ones.
        assertEquals(listOf(true, false, true, true, false, true), listOf(
            ModelCheckMode.AUTOMATIC to RuleEvaluation.EXECUTABLE, ModelCheckMode.AUTOMATIC to RuleEvaluation.SEMANTIC,
            ModelCheckMode.ALL to RuleEvaluation.EXECUTABLE, ModelCheckMode.ALL to RuleEvaluation.SEMANTIC,
            ModelCheckMode.MANUAL to RuleEvaluation.EXECUTABLE, ModelCheckMode.MANUAL to RuleEvaluation.SEMANTIC,
        ).map { (mode, evaluation) -> mode.includes(evaluation) })

        val source = KotlinModelSource.parse("Pump.kt", """
            package plant.pump.design

            class Pump(val rate: Int) : Component() { val inner = 1 }
            val pump = Pump(rate = listOf(1).map { val x = it; x }.first())
            object Valve
        """.trimIndent())
        assertEquals("plant.pump.design", source.packageName)
        // Line numbers count the package line as 1; the nested val inner and the lambda's val x
        // are not top-level and are not listed.
        assertEquals(listOf("class Pump 3", "val pump 4", "object Valve 5"), source.declarations.map { "${it.keyword} ${it.name} ${it.line}" })
    }
}
