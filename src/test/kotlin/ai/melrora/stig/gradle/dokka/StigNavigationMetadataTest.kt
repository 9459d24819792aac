package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.Component
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.ModelScope
import ai.melrora.stig.metamodels.highway.SystemElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import java.net.URLClassLoader

/** A module's navigation entry comes from the one element it owns that no other owned element contains. */
class StigNavigationMetadataTest {
    private fun loaded(modules: Map<MetamodelEntity, String>) =
        CompiledModelLoader.Result(URLClassLoader(emptyArray()), emptyList(), emptyList(), emptyList(), modules, emptyMap(), emptySet(), emptySet())

    @Test
    fun `the owned root element gives group and level, two roots need the configured element id`() = ModelScope.with(ModelScope()) {
        val system = SystemElement(name = "Brakes")
        val caliper = Component(name = "Caliper", parent = system)
        val pump = Component(name = "Pump")
        val own = StigDokkaConfiguration(reviewModuleId = ":brakes")

        // The system's component is not a root of its own, and what another module owns does not count.
        val one = StigNavigationMetadata.from(own, loaded(mapOf(system to ":brakes", caliper to ":brakes", pump to ":pumps")))
        assertEquals(StigNavigationMetadata(":brakes", "systems", 2), one)

        val two = loaded(mapOf(system to ":brakes", pump to ":brakes"))
        assertThrows<IllegalArgumentException> { StigNavigationMetadata.from(own, two) }
        assertEquals(StigNavigationMetadata(":brakes", "components", 5), StigNavigationMetadata.from(own.copy(elementId = "Pump"), two))
        // A module without an owned element is listed among the modules.
        assertEquals(StigNavigationMetadata(":other", "modules", Int.MAX_VALUE), StigNavigationMetadata.from(StigDokkaConfiguration(reviewModuleId = ":other"), two))
    }
}
