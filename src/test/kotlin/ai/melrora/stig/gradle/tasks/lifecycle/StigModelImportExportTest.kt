/*
 * Runs model import and export through real Gradle builds that resolve stig-core from a local
 * Maven folder under target. The first test writes SYML, a C header and Highway JSON for two
 * scaffolded elements, then checks that the generated Kotlin specifications compile and pass
 * stigCheckModel. The second exports the example's model as Highway JSON and MkDocs pages. It
 * imports that JSON back and expects unchanged sources and an identical re-export. The last two
 * add a code import from :brake. It must be refused while brake declares its interface points, and
 * it must succeed once brake discovers them with a stub bazel on PATH.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.tasks.analysis.removeBazelOutputsAndCleanUp
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** stigImportModel and stigExportModel (root) through real Gradle builds that compile the model against stig-core. */
class StigModelImportExportTest {
    @TempDir
    lateinit var dir: File

    /**
     * Absolute, so the URI written into settings still resolves when Gradle runs from the
     * temporary project.
     */
    private val stigCore = File("target/stig-core-repo").absoluteFile

    @Test
    fun `stigImportModel imports SYML, a C header and Highway JSON into specifications that compile and pass stigCheckModel`() {
        val build = GradleBuild(dir)
        // Includes both elements and resolves dependencies from the local stig-core folder before
        // Maven Central.
        build.file("settings.gradle", """
            rootProject.name = 'plant'
            include ':sensor', ':valve'
            dependencyResolutionManagement { repositories { maven { url = uri('${stigCore.toURI()}') }; mavenCentral() } }
        """)
        // Compiles Kotlin in a separate process rather than inside the Gradle daemon.
        build.file("gradle.properties", "kotlin.compiler.execution.strategy=out-of-process")
        // Three importers, each limited to the viewpoints it lists: the SYML and header imports
        // feed the context only, while the Highway JSON feeds requirements and design.
        build.file("build.gradle", """
            plugins { id 'ai.melrora.stig' }
            def vp = ai.melrora.stig.metamodels.highway.Viewpoint
            stigProject { model { m -> m.imports { i ->
                i.syml { s -> s.root('syml', 'components'); s.viewpoints(vp.CONTEXT) }
                i.cHeader { h -> h.root('headers', 'components'); h.viewpoints(vp.CONTEXT) }
                i.highwayJson { j -> j.from('model/sensor.json'); j.viewpoints(vp.REQUIREMENTS, vp.DESIGN) }
            } } }
        """)
        // Two elements as stigInitElement scaffolds them.
        listOf("sensor" to "Sensor", "valve" to "Valve").forEach { (element, type) ->
            build.file("$element/build.gradle", "plugins { id 'ai.melrora.stig' }\nkotlin { jvmToolchain(17) }")
            // Each Context file starts as a bare Component subclass with a top-level instance; the
            // import rewrites this file in place.
            build.file("$element/src/main/kotlin/$element/context/${type}Context.kt", """
                package $element.context

                import ai.melrora.stig.metamodels.highway.Component

                class $type : Component()

                val $element = $type()
            """)
        }
        // Two YAML documents: Sensor matches the sensor module, while Pump matches none and
        // produces the stigInitElement suggestion checked below.
        build.file("syml/sensor.syml", """
            name: Sensor
            description: Wheel speed sensor.
            asil: B
            events:
              - name: Speed
                description: Wheel speed in rpm.
                asil: B
                type: float
            ---
            name: Pump
        """)
        // The file comment supplies the description and @asil C, and the documented declaration
        // becomes the component's functionType.
        build.file("headers/valve.h", """
            /**
             * @file valve.h
             * Hydraulic valve driver.
             * @asil C
             */
            #ifndef VALVE_H
            #define VALVE_H
            #include <stdint.h>

            /** Opens the valve to a position in percent. @asil C */
            void valve_open(uint8_t percent);

            #endif
        """)
        build.file("model/sensor.json", """
            {"format": "highway-json/1", "elements": [{"id": "sensor",
              "requirements": [{"id": "range", "name": "Range", "description": "The sensor measures 0 to 3000 rpm.", "asil": "B"}],
              "design": [{"id": "hallDesign", "name": "Hall design", "description": "A Hall-effect sensor."}]}]}
        """)
        build.run("classes")

        // Running stigImportModel together with another task is refused.
        val refused = build.run("stigImportModel", "help", succeed = false)
        assertTrue("Run stigImportModel separately" in refused, refused)
        val out = build.run("stigImportModel")
        // The count of four matches the four files read below: both Context files plus sensor's
        // Requirements and Design.
        assertTrue("Model import: 4 Kotlin files updated" in out, out)
        // An element no module declares is reported with the command that creates it.
        assertTrue("stigInitElement --elementDir=components/pump --elementName=Pump --elementType=COMPONENT" in out, out)
        val sensor = build.read("sensor/src/main/kotlin/sensor/context/SensorContext.kt")
        // The SYML name, description and ASIL become Component arguments, and the event Speed
        // becomes the property speed with its type as DataType.
        assertTrue("class Sensor : Component(name = \"Sensor\", description = \"Wheel speed sensor.\", asil = ASIL.B) {" in sensor, sensor)
        assertTrue("val speed = Event(name = \"Speed\", description = \"Wheel speed in rpm.\", asil = ASIL.B, data = DataType(\"float\"))" in sensor, sensor)
        val valve = build.read("valve/src/main/kotlin/valve/context/ValveContext.kt")
        // The valve component takes the name "valve", not a name from the header's text, and takes
        // ASIL C from the file comment.
        assertTrue("class Valve : Component(name = \"valve\", description = \"Hydraulic valve driver.\", asil = ASIL.C) {" in valve, valve)
        assertTrue("functionType = \"void valve_open(uint8_t percent)\"" in valve, valve)
        assertTrue("val range = Requirement(" in build.read("sensor/src/main/kotlin/sensor/requirements/SensorRequirements.kt"))
        assertTrue("element = sensor," in build.read("sensor/src/main/kotlin/sensor/design/SensorDesign.kt"))

        // Recompiling after the import and running stigCheckModel shows that the generated sources
        // are valid.
        build.run("classes", "stigCheckModel")
    }

    @Test
    fun `stigExportModel writes the example's model as Highway JSON and Markdown links, which import back to the same specifications`() {
        // Copies the example into the temporary folder, so each test edits its own copy.
        File("example").copyRecursively(dir)
        val build = GradleBuild(dir)
        // Replaces the relative target path with an absolute one, because the copy no longer sits
        // beside target.
        build.file("settings.gradle", build.read("settings.gradle").replace("\$rootDir/../target", File("target").absolutePath))
        // Starts with a single nav entry, so updateNavigation has to add the Model section checked
        // below.
        build.file("mkdocs.yml", "site_name: Brakes\nnav:\n  - Home: index.md")
        build.file("build.gradle", build.read("build.gradle") + """
            def vp = ai.melrora.stig.metamodels.highway.Viewpoint
            stigProject { model { m ->
                m.exports { e ->
                    e.highwayJson { h -> h.output('model/highway.json') }
                    e.mkdocs { d -> d.config('mkdocs.yml'); d.updateNavigation = true }
                }
                m.imports { i -> i.highwayJson { j -> j.from('model/highway.json'); j.viewpoints(vp.CONTEXT, vp.REQUIREMENTS, vp.DESIGN, vp.ANALYSIS) } }
            } }
        """)
        // Keeps the sources as they are before the export/import round trip, for comparison
        // afterwards.
        val context = build.read("brake/src/main/kotlin/brake/context/BrakeContext.kt")
        val requirements = build.read("brake/src/main/kotlin/brake/requirements/BrakeRequirements.kt")
        build.run("classes")
        build.run("stigExportModel")
        val exported = build.read("model/highway.json")
        assertTrue("\"id\" : \"stopWithinDistance\"" in exported && "\"id\" : \"brakeDesign\"" in exported, exported)
        val links = build.read("build/stig/model-export/markdown-links.json")
        // The anchor joins the element and requirement ids in lower case, e.g.
        // brake-stopwithindistance.
        assertTrue("\"markdown\" : \"docs/model/brake.md\"" in links && "\"anchor\" : \"brake-stopwithindistance\"" in links, links)
        assertTrue("- Model:\n  - Brake: model/brake.md" in build.read("mkdocs.yml"), build.read("mkdocs.yml"))

        // Importing what was just exported must leave both files unchanged, and exporting again
        // must give identical JSON.
        build.run("stigImportModel")
        assertEquals(context, build.read("brake/src/main/kotlin/brake/context/BrakeContext.kt"))
        assertEquals(requirements, build.read("brake/src/main/kotlin/brake/requirements/BrakeRequirements.kt"))
        build.run("classes")
        build.run("stigExportModel")
        assertEquals(exported, build.read("model/highway.json"))
    }

    @Test
    fun `stigImportModel imports brake's interface inventory into its Context once brake discovers its interface points`() {
        File("example").copyRecursively(dir)
        val build = GradleBuild(dir)
        // Puts stubs/bazel first on PATH, so the stub is run in place of any installed bazel.
        val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
        build.file("settings.gradle", build.read("settings.gradle").replace("\$rootDir/../target", File("target").absolutePath))
        // Adds a code import from :brake to the root build's model configuration.
        build.file("build.gradle", build.read("build.gradle") + "stigProject { model { m -> m.imports { i -> i.code { c -> c.fromModules(':brake') } } } }")
        try {
            // The example's brake declares its interface points (DSL_DECLARATION), so it has no code import.
            val refused = build.run("stigImportModel", succeed = false)
            assertTrue("Code import for :brake requires analyzerInput.interfacePoints with LLVM_HARNESS_DISCOVERY and topicsFile." in refused, refused)

            // Switches brake from declared interface points to LLVM discovery, which the code
            // import requires.
            build.file("brake/build.gradle", build.read("brake/build.gradle").replace("DSL_DECLARATION", "LLVM_HARNESS_DISCOVERY"))
            // Adds a published topic T4 of type brake::BrakeStatus after the last PUBLISHED entry;
            // this relies on the exact text "PUBLISHED"} followed by a newline.
            build.file("native/brake/brake_topics.json", build.read("native/brake/brake_topics.json").replace("\"PUBLISHED\"}\n",
                "\"PUBLISHED\"},\n{\"id\": \"T4\", \"name\": \"BrakeStatus\", \"type\": \"brake::BrakeStatus\", \"direction\": \"PUBLISHED\"}\n"))
            // Declares BrakeStatus with an int field, so the new topic's type exists in the
            // header.
            build.file("native/brake/brake_activity.h", build.read("native/brake/brake_activity.h")
                .replace("class Controller {", "struct BrakeStatus {\n  int faults;\n};\n\nclass Controller {"))
            // Extracts the interface inventory with the stub bazel; the import then reads that
            // inventory.
            build.run(":brake:stigExtractAnalysisInterfaceInventory", env = env)
            build.run("classes")
            build.run("stigImportModel")
            val context = build.read("brake/src/main/kotlin/brake/context/BrakeContext.kt")
            // Each field of a topic's type becomes an event named Type.field, with a camel-cased
            // property name and a description made of the topic id, its direction and its type.
            assertTrue("val pedalInputPosition = Event(name = \"PedalInput.position\", description = \"T1: subscribed brake::PedalInput\", data = DataType(\"int\"))" in context, context)
            assertTrue("val brakeStatusFaults = Event(name = \"BrakeStatus.faults\", description = \"T4: published brake::BrakeStatus\", data = DataType(\"int\"))" in context, context)
        } finally {
            // In finally, so Bazel outputs are removed even when an assertion fails.
            removeBazelOutputsAndCleanUp(dir, dir)
        }
    }

    @Test
    fun `a code import takes a description mode while its context mode stays at the default`() {
        File("example").copyRecursively(dir)
        val build = GradleBuild(dir)
        build.file("settings.gradle", build.read("settings.gradle").replace("\$rootDir/../target", File("target").absolutePath))
        // Sets only the description's import mode to PRESERVE_IF_SOURCE_EMPTY; the context mode
        // keeps its default.
        build.file("build.gradle", build.read("build.gradle") + "stigProject { model { m -> m.imports { i -> i.code { c -> c.fromModules(':brake')\n" +
            "c.description = ai.melrora.stig.engine.model.FieldImportMode.PRESERVE_IF_SOURCE_EMPTY } } } }")
        // Refused only for brake's declared interface points, not for the description mode.
        val refused = build.run("stigImportModel", succeed = false)
        // The refusal is the same as with no mode set, so the description setting itself passes
        // configuration.
        assertTrue("Code import for :brake requires analyzerInput.interfacePoints" in refused, refused)
    }
}
