package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.lifecycle.LocalGradle
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * The Wrapper pinning that the plugin gives the root project, run by a real Gradle build.
 */
class StigGradlePinningTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the wrapper is pinned to STIG's Gradle and its checksum, and only for the default distribution`() {
        val build = GradleBuild(dir.resolve("plant")).apply {
            file("settings.gradle", "plugins { id 'ai.melrora.stig-settings' }\nrootProject.name = 'plant'")
            file("build.gradle", "plugins { id 'ai.melrora.stig' }")
        }
        // The wrapper task checks the distribution URL: the stand-in services.gradle.org answers it.
        LocalGradle(dir.resolve("local")).use { gradle ->
            val (status, out) = gradle.gradle(build.dir, "wrapper")
            assertEquals(0, status, out)
        }
        val properties = build.read("gradle/wrapper/gradle-wrapper.properties")
        assertTrue("distributionUrl=https\\://services.gradle.org/distributions/gradle-8.11.1-bin.zip" in properties, properties)
        assertTrue("distributionSha256Sum=${StigGradlePinning.LICENSE_VALIDATION_ONLY.distributionSha256Sum}" in properties, properties)

        val mirrored = build.run("wrapper", "-PdistributionUrl=https://mirror.invalid/gradle-8.11.1-bin.zip", succeed = false)
        // Another distribution gets no checksum, and the plugin's requireNotNull fails the wrapper's configuration.
        assertTrue("Could not create task ':wrapper'" in mirrored && "Required value was null" in mirrored, mirrored)
    }
}
