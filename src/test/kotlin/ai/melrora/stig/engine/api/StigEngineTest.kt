/*
 * Drives the engine facade's initModule and initElement against a temporary root that holds a
 * settings script, checking both the files written and the settings registration. Each test first
 * previews a request and asserts that nothing on disk changed. It then repeats the request with
 * copy and the preview flag off, and inspects the generated text. The settings helper runs first
 * because the preview reports a settings update and the real run adds an include to that file.
 */
package ai.melrora.stig.engine.api

import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.commands.initmodule.InitModuleRequest
import ai.melrora.stig.metamodels.highway.Viewpoint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The engine commands that the newer scaffolding tasks call through the facade. */
class StigEngineTest {
    @TempDir
    lateinit var root: Path

    /**
     * Writes a minimal settings script naming the root project and returns its path, so a test can
     * compare the text before and after a run.
     */
    private fun settings() = root.resolve("settings.gradle.kts").apply { writeText("rootProject.name = \"plant\"\n") }

    @Test
    fun `initModule creates and registers a model library, and a preview changes nothing`() {
        val settings = settings()
        // The module goes to interfaces/pecu below the root with package plant.interfaces.pecu;
        // preview is on, so the first call must leave the disk untouched.
        val request = InitModuleRequest(root, Path.of("interfaces/pecu"), "plant.interfaces.pecu", preview = true)

        val preview = StigEngine.initModule(request)
        // A preview still reports that the settings would change and names the two files it would
        // write, yet neither the module directory nor the new settings text appears.
        assertTrue(preview.updatedSettings)
        assertEquals(listOf("build.gradle.kts", "module.md"), preview.files.map { it.fileName.toString() })
        assertFalse(Files.exists(root.resolve("interfaces")))
        assertEquals("rootProject.name = \"plant\"\n", settings.readText())

        val result = StigEngine.initModule(request.copy(preview = false))
        assertTrue(result.updatedSettings)
        // The real run writes a model-library build script, a module.md that names the package,
        // the package directory, and an include built from the path's segments.
        assertTrue("kind = StigModuleKind.MODEL_LIBRARY" in root.resolve("interfaces/pecu/build.gradle.kts").readText())
        assertTrue("# Package plant.interfaces.pecu" in root.resolve("interfaces/pecu/src/main/kotlin/module.md").readText())
        assertTrue(Files.isDirectory(root.resolve("interfaces/pecu/src/main/kotlin/plant/interfaces/pecu")))
        assertTrue("include(\":interfaces:pecu\")" in settings.readText())

        // A second run keeps the files (CREATE_MISSING) and the registration.
        val again = StigEngine.initModule(request.copy(preview = false, mode = WriteMode.CREATE_MISSING))
        // With CREATE_MISSING and every file already present, nothing is written and the include
        // is not added a second time.
        assertEquals(emptyList<Path>(), again.files)
        assertFalse(again.updatedSettings)
    }

    @Test
    fun `initElement in the newer form previews with dryRun and takes the element name and ElementType`() {
        val settings = settings()
        root.resolve("build.gradle.kts").writeText("")
        // dryRun plays the part for initElement that preview plays for initModule.
        val request = InitElementRequest(
            baseRoot = root, null, elementDir = root.resolve("brakes/front"), viewpoints = listOf(Viewpoint.CONTEXT),
            elementType = "SUBSYSTEM", elementName = "FrontBrake", dryRun = true,
        )

        val preview = StigEngine.initElement(request)
        assertTrue(preview.updatedSettings)
        // The dry run lists FrontBrakeContext.kt, made from the element name and the CONTEXT
        // viewpoint, but creates no brakes directory.
        assertTrue(preview.createdFiles.any { it.fileName.toString() == "FrontBrakeContext.kt" })
        assertFalse(Files.exists(root.resolve("brakes")))
        assertEquals("rootProject.name = \"plant\"\n", settings.readText())

        StigEngine.initElement(request.copy(dryRun = false))
        // The expected file lies in a stig directory inside the element directory, under the
        // package path brakes/front and a context directory.
        val context = root.resolve("brakes/front/stig/src/main/kotlin/brakes/front/context/FrontBrakeContext.kt")
        // The SUBSYSTEM type becomes the metamodel class Subsystem, which the generated element
        // class extends.
        assertTrue("class FrontBrake : Subsystem()" in context.readText())
    }

    @Test
    fun `initElement takes an ElementType given in lower case as its metamodel class`() {
        // Only the settings file is needed here, so the path it returns is ignored.
        settings()
        root.resolve("build.gradle.kts").writeText("")
        StigEngine.initElement(
            InitElementRequest(
                baseRoot = root, null, elementDir = root.resolve("brakes/front"), viewpoints = listOf(Viewpoint.CONTEXT),
                elementType = "subsystem", elementName = "FrontBrake",
            ),
        )
        val context = root.resolve("brakes/front/stig/src/main/kotlin/brakes/front/context/FrontBrakeContext.kt")
        // The lower-case "subsystem" still gives the capitalised class Subsystem.
        assertTrue("class FrontBrake : Subsystem()" in context.readText())
    }
}
