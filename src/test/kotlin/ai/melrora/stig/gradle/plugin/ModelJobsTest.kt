package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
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
            requirement(name, "D")
        }
    }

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
            assertEquals(listOf("pump/context/ContextKt.class"), jar.entries().toList().map { it.name }.filter { it.endsWith(".class") })
        }
    }
}
