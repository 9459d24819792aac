/*
 * Runs real Gradle builds of a small project, with root plant and one element pump, to check the
 * element tasks of the ai.melrora.stig plugin. The tasks covered are initialization, component
 * import, complexity stubs, checks, documentation, version reporting and the applied plugin stack.
 * project() writes both Groovy and Kotlin-script settings and build files: the init tasks edit the
 * .kts files, while the builds evaluate the Groovy ones. Most tests also run one failing
 * invocation and look for the task's error message in the output.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The element jobs of the `ai.melrora.stig` plugin, each run by a real Gradle build of a project made here. */
class StigPluginTest {
    @TempDir
    lateinit var dir: File

    /** A root project and one element `pump` whose viewpoints stand directly in its src/main/kotlin. */
    private fun project() = GradleBuild(dir).apply {
        file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump'")
        // Kotlin-script copies are what stigInitElement, stigInitModule and stigImportComponents
        // update; the Groovy files are what Gradle evaluates.
        file("settings.gradle.kts", "rootProject.name = \"plant\"\ninclude(\":pump\")")
        file("build.gradle", "plugins { id 'ai.melrora.stig' }")
        file("build.gradle.kts", "plugins { id(\"ai.melrora.stig\") }")
        // pump uses DIRECT placement, so its viewpoints sit straight under pump/src/main/kotlin.
        file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig { placement = ai.melrora.stig.engine.commands.common.ViewpointsPlacement.DIRECT }
        """)
        // Two viewpoint sources, design and context, let the docs check show that a viewpoint
        // filter skips one.
        file("pump/src/main/kotlin/pump/design/PumpDesign.kt", "package pump.design\n\nval pumpDesign = 1")
        file("pump/src/main/kotlin/pump/context/PumpContext.kt", "package pump.context\n\nval pump = 1")
    }

    @Test
    fun `stigInitElement writes the element block of two elements, which stigListElements lists, and a dry run writes nothing`() {
        val build = project()
        // The root declares group brakes so that wheel can name it.
        build.file("build.gradle", "plugins { id 'ai.melrora.stig' }\nstigProject { group('brakes') { } }")
        build.run("stigInitElement", "--elementDir=wheel", "--group=brakes", "--asil=B", "--importEnabled=true")
        build.run("stigInitElement", "--elementDir=pedal", "--elementType=UNIT", "--sourceCodeAnalysis=INHERIT")
        // The generated wheel script carries the group, ASIL and import flag given on the command
        // line.
        val wheel = build.read("wheel/build.gradle.kts")
        assertTrue("groupName = \"brakes\"" in wheel && "asil = ASIL.B" in wheel && "importEnabled = true" in wheel, wheel)
        assertTrue("class Wheel : Component()" in build.read("wheel/src/main/kotlin/wheel/context/WheelContext.kt"))
        // Gradle here evaluates Groovy only: the generated scripts, with the blocks' receivers named, stand in for them.
        build.file("settings.gradle", build.read("settings.gradle.kts"))
        // Rewrites each generated script into Groovy by naming the receiver. An indented "block {
        // name = " becomes "it.block { it.name = ", and an indented "name = " becomes "it.name =
        // ". The block form is rewritten first; afterwards "it.block" no longer matches the second
        // pattern because of its dot.
        listOf("wheel", "pedal").forEach { element ->
            build.file("$element/build.gradle", build.read("$element/build.gradle.kts")
                .replace(Regex("""(?m)^(\s+)(\w+) \{ (\w+) = """), "$1it.$2 { it.$3 = ")
                .replace(Regex("""(?m)^(\s+)(\w+) = """), "$1it.$2 = "))
        }
        val listed = build.run("stigListElements")
        assertTrue(Regex("""wheel +. brakes +. COMPONENT +. :wheel """).containsMatchIn(listed), listed)
        // pedal names no group, so its group column is empty, and --elementType makes it UNIT.
        assertTrue(Regex("""pedal +. +. UNIT +. :pedal """).containsMatchIn(listed), listed)

        // A dry run creates no element directory and leaves valve out of settings.gradle.kts.
        build.run("stigInitElement", "--elementDir=valve", "--dryRun=true")
        assertFalse(File(dir, "valve").exists())
        assertFalse("valve" in build.read("settings.gradle.kts"))
    }

    @Test
    fun `stigInitModule creates a model library included in the settings`() {
        val build = project()
        // A module directory with a slash becomes the nested project path :interfaces:pecu.
        build.run("stigInitModule", "--moduleDir=interfaces/pecu")
        assertTrue("kind = StigModuleKind.MODEL_LIBRARY" in build.read("interfaces/pecu/build.gradle.kts"))
        assertTrue(File(dir, "interfaces/pecu/src/main/kotlin/interfaces/pecu").isDirectory)
        assertTrue("include(\":interfaces:pecu\")" in build.read("settings.gradle.kts"))
    }

    @Test
    fun `stigImportComponents initializes and imports each manifest entry`() {
        val build = project()
        // The manifest lists one component, Motor, in directory motor. The import adds it to the
        // settings and generates its context class.
        build.file("components.json", """{"components": [{"name": "Motor", "elementDir": "motor"}]}""")
        build.run("stigImportComponents", "--components=components.json")
        assertTrue("include(\":motor\")" in build.read("settings.gradle.kts"))
        // The root's build file stands outside a `stig` folder, so its placement, which the import takes, is DIRECT.
        assertTrue("class Motor : Component()" in build.read("motor/src/main/kotlin/motor/context/MotorContext.kt"))

        // An empty YAML list fails the task instead of succeeding with nothing imported.
        build.file("empty.yaml", "components: []")
        assertTrue("No components found in" in build.run("stigImportComponents", "--components=empty.yaml", succeed = false))
    }

    @Test
    fun `stigImportComponent writes the component into the project's context viewpoint`() {
        val build = project()
        // The component class and an instance named in lower case go into a new ImpellerContext.kt
        // in pump's context viewpoint.
        build.run(":pump:stigImportComponent", "--componentName=Impeller", "--initMissing=false")
        val source = build.read("pump/src/main/kotlin/pump/context/ImpellerContext.kt")
        assertTrue("class Impeller : Component()" in source, source)
        assertTrue("val impeller = Impeller()" in source, source)

        // A file with two entries is refused, because this task imports a single component.
        build.file("pump/two.yaml", "- Seal\n- Shaft")
        val out = build.run(":pump:stigImportComponent", "--components=two.yaml", succeed = false)
        assertTrue("components file contains multiple components" in out, out)
    }

    @Test
    fun `stigAnalyzeComplexityAndFlow writes complexity and flow stubs once`() {
        val build = project()
        build.run(":pump:stigAnalyzeComplexityAndFlow")
        // The complexity stub starts at C1, and a Markdown flow file is written beside it.
        assertTrue("val pumpComplexity = Complexity.C1" in build.read("pump/src/main/kotlin/pump/analysis/PumpComplexity.kt"))
        assertTrue(File(dir, "pump/src/main/kotlin/pump/analysis/PumpFlow.md").isFile)

        // A second run in FAIL_IF_EXISTS mode fails, because the first run's files are already
        // there.
        val out = build.run(":pump:stigAnalyzeComplexityAndFlow", "--mode=FAIL_IF_EXISTS", succeed = false)
        assertTrue("File already exists" in out, out)
    }

    @Test
    fun `root stigCheck runs the element checks, which write the requested report`() {
        val build = project()
        // pump's stigCheck is set to write SARIF into pump/reports. The root stigCheck triggers
        // it, and the report holds an empty runs list.
        build.file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            tasks.named('stigCheck') { reportFormat = ai.melrora.stig.gradle.ReportFormat.SARIF; reportDir = file('reports') }
        """)
        val out = build.run(":stigCheck")
        assertTrue("STIG: check completed, reportFiles=1" in out, out)
        assertEquals("{ \"version\": \"2.1.0\", \"runs\": [] }\n", build.read("pump/reports/stig-check.sarif"))

        // An unknown failOn value fails with a message that names it.
        assertTrue("Unknown failOn='sometimes'" in build.run(":pump:stigCheck", "--failOn=sometimes", succeed = false))
    }

    @Test
    fun `stigGenerateDocs writes one page per viewpoint source and replaces old pages`() {
        val build = project()
        // A file left in the docs directory must be gone after the next generation.
        build.file("pump/build/stig/docs/stale.md", "old")
        // Only the design viewpoint is rendered. Its page is named after the source file and
        // starts with a package heading, followed by the source in a kotlin fence.
        build.run(":pump:stigGenerateDocs", "--format=MKDOCS", "--viewpoints=design")
        val page = build.read("pump/build/stig/docs/pump/design/PumpDesign.md")
        assertTrue(page.startsWith("# Package pump.design"), page)
        assertTrue("```kotlin\npackage pump.design" in page, page)
        assertFalse(File(dir, "pump/build/stig/docs/pump/context/PumpContext.md").exists())
        assertFalse(File(dir, "pump/build/stig/docs/stale.md").exists())

        // The format is checked by name, and pdf is rejected.
        assertTrue("Unknown format='pdf'" in build.run(":pump:stigGenerateDocs", "--format=pdf", succeed = false))
    }

    @Test
    fun `a check report and docs are written in one build, and the docs follow an edited viewpoint`() {
        val build = project()
        // Each task's options follow its name, so both tasks run in one invocation with their own
        // settings.
        build.run(":pump:stigCheck", "--reportFormat=json", "--reportDir=build/stig/check", ":pump:stigGenerateDocs", "--format=MKDOCS")
        assertTrue(File(dir, "pump/build/stig/check/stig-check.json").isFile)
        build.file("pump/src/main/kotlin/pump/design/PumpDesign.kt", "package pump.design\n\nval pumpDesign = 2")
        // After the design source changes, the rerun must produce a page with the new value
        // instead of reusing the old one.
        build.run(":pump:stigGenerateDocs", "--format=MKDOCS")
        assertTrue("val pumpDesign = 2" in build.read("pump/build/stig/docs/pump/design/PumpDesign.md"))
    }

    @Test
    fun `with the Kotlin plugin applied, stig sources join the main Kotlin source set`() {
        val build = GradleBuild(dir)
        build.file("settings.gradle", "rootProject.name = 'lib'")
        // With the Kotlin JVM plugin applied alongside stig, stig/src/main/kotlin is added to the
        // main Kotlin source directories.
        build.file("build.gradle", """
            plugins { id 'org.jetbrains.kotlin.jvm'; id 'ai.melrora.stig' }
            tasks.register('printSources') { doLast { println 'sources=' + kotlin.sourceSets.main.kotlin.srcDirs } }
        """)
        assertTrue(File(dir, "stig/src/main/kotlin").path in build.run("printSources"))
    }

    @Test
    fun `stigPrintVersion reports the project and STIG versions, and a stigVersion pin must be the loaded plugin's`() {
        val build = project()
        build.file("build.gradle", "plugins { id 'ai.melrora.stig' }\nversion = '2.1'")
        val out = build.run("stigPrintVersion")
        // The project name and version come from the build, and the STIG version comes from
        // getStigVersion.
        assertTrue("project=plant projectVersion=2.1 stigVersion=${getStigVersion()}" in out, out)

        // A -PstigVersion value that differs from the loaded plugin's version fails the build.
        val pinned = build.run("stigPrintVersion", "-PstigVersion=9.9.9", succeed = false)
        assertTrue("requested stigVersion='9.9.9', but the loaded STIG plugin reports '${getStigVersion()}'" in pinned, pinned)
    }

    @Test
    fun `elements get the Kotlin, Dokka and Kover stack, the root Dokka alone`() {
        val build = project()
        // Prints each project's path together with those of the three plugins it has applied.
        build.file("build.gradle", """
            plugins { id 'ai.melrora.stig' }
            tasks.register('stack') { doLast { allprojects { p -> println p.path + ' ' + ['org.jetbrains.kotlin.jvm', 'org.jetbrains.dokka', 'org.jetbrains.kotlinx.kover'].findAll { p.plugins.hasPlugin(it) } } } }
        """)
        val out = build.run("stack")
        // The root gets Dokka only; the element pump gets Kotlin JVM, Dokka and Kover.
        assertTrue(": [org.jetbrains.dokka]" in out, out)
        assertTrue(":pump [org.jetbrains.kotlin.jvm, org.jetbrains.dokka, org.jetbrains.kotlinx.kover]" in out, out)
    }
}
