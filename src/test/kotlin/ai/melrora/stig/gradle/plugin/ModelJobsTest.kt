/*
 * Runs real Gradle builds that compile element viewpoints against stig-core from a local Maven
 * repository under target/, then exercises stigContextJar and stigCheckModel. project() writes the
 * settings and, for each element, a context Component of ASIL D and a matching requirement.
 * requirement() can later rewrite that requirement with another ASIL to break the model. Results
 * are read back from problems.jsonl, the rules summary and the SARIF file under
 * build/stig/stigCheckModel.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.jar.JarFile

/** The model jobs of an element, run by real Gradle builds that compile its viewpoints against the packed stig-core. */
class ModelJobsTest {
    @TempDir
    lateinit var dir: File

    /** A root project and the elements [names], each with a context component of ASIL D and a requirement on it. */
    private fun project(vararg names: String = arrayOf("pump")) = GradleBuild(dir).apply {
        // The repository path is made absolute, so the generated settings point at it from the
        // temporary build directory.
        val stigCore = File("target/stig-core-repo").absoluteFile.toURI()
        file("settings.gradle", """
            rootProject.name = 'plant'
            ${names.joinToString("\n") { "include ':$it'" }}
            dependencyResolutionManagement { repositories { maven { url = uri('$stigCore') }; mavenCentral() } }
        """)
        file("gradle.properties", "kotlin.compiler.execution.strategy=out-of-process")
        file("build.gradle", "plugins { id 'ai.melrora.stig' }")
        names.forEach { name ->
            file("$name/build.gradle", "plugins { id 'ai.melrora.stig' }\nkotlin { jvmToolchain(17) }")
            file("$name/src/main/kotlin/$name/context/Context.kt", """
                package $name.context

                import ai.melrora.stig.metamodels.highway.ASIL
                import ai.melrora.stig.metamodels.highway.Component

                val $name = Component(name = "$name", asil = ASIL.D)
            """)
            // The requirement starts at ASIL D, matching its component, so a fresh model breaks no
            // ASIL rule.
            requirement(name, "D")
        }
    }

    /**
     * Writes Requirement Flow in package element.requirements, tied to the element's context
     * value. Calling it again overwrites the same file.
     */
    private fun GradleBuild.requirement(element: String, asil: String) = file("$element/src/main/kotlin/$element/requirements/Requirements.kt", """
        package $element.requirements

        import ai.melrora.stig.metamodels.highway.ASIL
        import ai.melrora.stig.metamodels.highway.Requirement
        import $element.context.$element

        val flow = Requirement(name = "Flow", asil = ASIL.$asil, element = $element)
    """)

    @Test
    fun `stigContextJar packs the element's context classes alone`() {
        val build = project()
        build.run(":pump:compileKotlin", ":pump:stigContextJar")
        JarFile(File(dir, "pump/build/libs/pump-stig-context.jar")).use { jar ->
            assertEquals("context", jar.manifest.mainAttributes.getValue("STIG-Model-Content"))
            // Only ContextKt from the context package is packed; the requirement classes compiled
            // with it are left out.
            assertEquals(listOf("pump/context/ContextKt.class"), jar.entries().toList().map { it.name }.filter { it.endsWith(".class") })
        }
    }

    @Test
    fun `stigCheckModel passes a model that keeps the rules and fails at the element's failAt on one that breaks one`() {
        val build = project()
        // failAt MODERATE makes problems at that severity or above fail the task.
        build.file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            kotlin { jvmToolchain(17) }
            stig { element { e -> e.failAt = ai.melrora.stig.problems.ProblemSeverity.MODERATE } }
        """)
        build.run(":pump:stigCheckModel")
        // A passing check still writes problems.jsonl, and the file is empty.
        assertEquals("", build.read("pump/build/stig/stigCheckModel/problems.jsonl"))

        // A requirement of ASIL B on an element of ASIL D breaks requirement-asil-matches-element (MODERATE).
        build.requirement("pump", "B")
        // ASIL B on the ASIL D element gives one MODERATE problem, which reaches failAt and fails
        // the build.
        val out = build.run(":pump:stigCheckModel", succeed = false)
        assertTrue("stigCheckModel failed: :pump: 1 problem(s) at or above MODERATE" in out, out)
        val problems = build.read("pump/build/stig/stigCheckModel/problems.jsonl").lines().filter(String::isNotBlank)
        assertEquals(1, problems.size, problems.toString())
        assertTrue("\"problemId\":\"requirement-asil-matches-element\"" in problems.single(), problems.single())
        // The same single problem appears as the count in the rules summary and as a ruleId in the
        // SARIF output.
        assertTrue("\"problemCount\" : 1" in build.read("pump/build/stig/stigCheckModel/model_check_rules.json"))
        assertTrue("\"ruleId\":\"requirement-asil-matches-element\"" in build.read("pump/build/stig/stigCheckModel/stig-check.sarif"))
    }

    @Test
    fun `the root stigCheckModel checks every element on its own`() {
        val build = project("pump", "valve")
        // Only valve gets a mismatched requirement (A against D). The root run is still expected
        // to succeed, since no failAt is configured here.
        build.requirement("valve", "A")
        build.run(":stigCheckModel")
        val modules = File(dir, "build/stig/stigCheckModel/modules")
        // Each element's results go under modules/<name>. The root problems.jsonl gathers them and
        // tags each problem with its projectPath.
        assertEquals("", File(modules, "pump/problems.jsonl").readText())
        assertTrue("\"subjectId\":\"flow\"" in File(modules, "valve/problems.jsonl").readText())
        assertTrue("\"projectPath\":\":valve\"" in build.read("build/stig/stigCheckModel/problems.jsonl"))
    }
}
