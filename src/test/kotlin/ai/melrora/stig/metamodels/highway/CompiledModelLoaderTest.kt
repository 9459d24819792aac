/*
 * Writes Java sources for two modules, brake and bus, compiles them with the running JDK's
 * compiler into each module's class folder, and loads both folders with CompiledModelLoader inside
 * a fresh ModelScope. The assertions cover which top-level entities and containers are found, the
 * module and declaring class each entity gets, which ones count as the element's (the element
 * folder is brake), and how a class whose static initializer throws is reported through the error
 * callback instead of stopping the load.
 */
package ai.melrora.stig.metamodels.highway

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.tools.ToolProvider

/**
 * A model of two modules, compiled here in the shape Kotlin gives top-level values (a file facade with static
 * fields) and objects (a static INSTANCE), loaded the way the checks and docs load it.
 */
class CompiledModelLoaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * Sources go into a folder keyed by the output folder's hash so the two calls do not share a
     * source tree; the classpath is only the locations holding MetamodelEntity and kotlin.Unit,
     * found through their code sources, and any nonzero compiler status stops the test.
     */
    private fun compile(outputDir: File, vararg sources: Pair<String, String>) {
        val sourceDir = File(dir, "src-${outputDir.hashCode()}")
        val files = sources.map { (path, text) -> File(sourceDir, path).apply { parentFile.mkdirs(); writeText(text) } }
        val classpath = listOf(MetamodelEntity::class.java, kotlin.Unit::class.java)
            .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
        val javac = ToolProvider.getSystemJavaCompiler()
        val status = javac.run(null, null, null, "-d", outputDir.path, "-cp", classpath, *files.map { it.path }.toTypedArray())
        check(status == 0) { "javac failed" }
    }

    @Test
    fun `declarations are read from the compiled classes and attributed to their modules`() {
        val brakeOut = File(dir, "brake/build/classes/kotlin/main")
        val busOut = File(dir, "bus/build/classes/kotlin/main")
        compile(
            brakeOut,
            "plant/brake/design/BrakeDesignKt.java" to """
                package plant.brake.design;
                import ai.melrora.stig.metamodels.highway.*;
                public final class BrakeDesignKt {
                    private static final Component caliper = new Component("Caliper", null, ASIL.D,
                        new Cluster("Wheel", null, null, null), null);
                    public static Component getCaliper() { return caliper; }
                }
            """,
            "plant/brake/context/Brake.java" to """
                package plant.brake.context;
                import ai.melrora.stig.metamodels.highway.*;
                public final class Brake extends Subsystem {
                    public static final Brake INSTANCE = new Brake();
                    private Brake() { super("Brake", null, ASIL.D, null); }
                }
            """,
        )
        // BusContextKt holds its entity in a private field with no getter; Broken throws as soon
        // as its class is initialized.
        compile(
            busOut,
            "plant/bus/context/BusContextKt.java" to """
                package plant.bus.context;
                import ai.melrora.stig.metamodels.highway.*;
                public final class BusContextKt {
                    private static final ServiceInterface can = new ServiceInterface("Can", null, null);
                }
            """,
            "plant/bus/Broken.java" to """
                package plant.bus;
                public final class Broken { static { if (true) throw new IllegalStateException("bad model"); } }
            """,
        )
        // Collects each message the loader reports, so the load goes on past a failing class.
        val errors = mutableListOf<String>()
        ModelScope.with(ModelScope()) {
            // brake is both the element folder and listed under excludedModules, while bus is
            // named as an explicit context module.
            CompiledModelLoader().load(
                CompiledModelLoader.Request(
                    classpathFiles = emptyList(), outputClasspathFiles = listOf(brakeOut, busOut), projectDir = dir,
                    elementDir = File(dir, "brake"), moduleDirectories = mapOf(":brake" to File(dir, "brake"), ":bus" to File(dir, "bus")),
                    excludedModules = setOf(":brake"), explicitContextModules = setOf(":bus"),
                ),
            ) { message, _ -> errors += message }.use { model ->
                assertEquals(listOf("Cannot load model class plant.bus.Broken"), errors)
                // The entity is found by the name of the static field that holds it.
                val caliper = model.topLevelEntities.single { it.referenceName == "caliper" }
                assertEquals("plant.brake.design.BrakeDesignKt", caliper.entity.declaringClassName)
                assertEquals("caliper", caliper.entity.id)
                assertTrue(caliper.belongsToElement)
                // Brake, the class with a static INSTANCE, is the only root container; the
                // element's roots are the caliper and that object.
                assertEquals(listOf("Brake"), model.rootContainers.map { it.referenceName })
                assertEquals(listOf("Caliper", "Brake"), model.elementRoots.map { it.name })

                // A private field with no getter is still found, and its entity goes to bus,
                // outside the element.
                val can = model.topLevelEntities.single { it.referenceName == "can" }
                assertEquals(false, can.belongsToElement)
                assertEquals(":bus", model.entityModules[can.entity])
                // The wheel is created inside the caliper's declaration: it belongs to that class and module.
                val wheel = MetamodelEntity.allInstancesSnapshot().single { it.name == "Wheel" }
                // The wheel was created inline as the caliper's parent, so the parent is that same
                // instance.
                assertSame(wheel, (caliper.entity as Component).parent)
                // It is attributed to the class, and through it the module, whose initializer
                // created it.
                assertEquals("plant.brake.design.BrakeDesignKt" to ":brake", wheel.declaringClassName to model.entityModules[wheel])
                assertEquals(setOf(":brake", ":bus"), model.loadedModules)
                // Only classes from the element folder count as element classes; the bus classes
                // and the broken one do not.
                assertEquals(setOf("plant.brake.context.Brake", "plant.brake.design.BrakeDesignKt"), model.elementClassNames)
            }
        }
    }
}
