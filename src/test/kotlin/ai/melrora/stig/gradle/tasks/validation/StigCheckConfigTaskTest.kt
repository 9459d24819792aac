/*
 * Builds a root project and a :pump project with the plugin, points the element's interface
 * location into the include folder of repo fw, and runs stigCheckConfig twice: once with the
 * folder present, expecting an ok marker, and once after deleting it, expecting a failure that
 * names the folder in both the console and the problems log.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** stigCheckConfig, as the plugin registers it, run by real Gradle builds. */
class StigCheckConfigTaskTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `stigCheckConfig passes with existing configured paths and reports a missing one`() {
        val build = GradleBuild(dir)
        build.file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump'")
        // The repo fw is rooted at the folder fw below the root project.
        build.file("build.gradle", "plugins { id 'ai.melrora.stig' }\nstigProject { repo('fw') { r -> r.root = 'fw' } }")
        // The element's interface points lie in the repo fw; without a native build it runs no source analysis.
        build.file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig {
                element { e ->
                    e.interfacePointLocation = stig.repos.fw.file('include')
                    e.complexityMetrics { c -> c.enabled = false }
                }
            }
        """)
        File(dir, "fw/include").mkdirs()
        build.run(":pump:stigCheckConfig")
        // A pass writes an ok status and a check count of two to the marker file.
        assertEquals("status=ok\nchecks=2\n", build.read("pump/build/stig/stigCheckConfig/marker.properties"))

        // The folder is empty, so a plain delete removes it.
        File(dir, "fw/include").delete()
        val out = build.run(":pump:stigCheckConfig", succeed = false)
        // The message names the folder by its canonical path, so the expected text is built the
        // same way.
        val missing = "does not exist: ${File(dir, "fw/include").canonicalPath}"
        assertTrue(missing in out, out)
        assertTrue(missing in build.read("pump/build/stig/stigCheckConfig/problems.jsonl"))
    }
}
