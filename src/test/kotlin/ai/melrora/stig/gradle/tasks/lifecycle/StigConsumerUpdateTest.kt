package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.releasefeed.StigReleaseFeed
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

/** The consumer updater, `gradle/stig-update.jar` (`StigConsumerUpdate.main`), as the plugin builds and ships it. */
class StigConsumerUpdateTest {
    @TempDir
    lateinit var dir: File

    private val updater =
        File(requireNotNull(javaClass.classLoader.getResource("META-INF/ai.melrora.stig/update/stig-update.jar")).toURI())

    private fun run(directory: File, vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).directory(directory).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor(5, TimeUnit.MINUTES)) { "${command.joinToString(" ")} timed out" }
        return process.exitValue() to out
    }

    @Test
    fun `the patched wrapper runs the updater, which refuses a release signed by another key`() {
        val consumer = GradleBuild(dir.resolve("consumer")).apply {
            file("settings.gradle", "rootProject.name = 'plant'")
            file("build.gradle", "")
            file("gradle.properties", "stigVersion=1.0.0")
            run("wrapper")
        }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val (installed, installOut) = run(consumer.dir, java, "-jar", updater.path, consumer.dir.path, "--install-launcher")
        assertEquals(0, installed, installOut)
        assertTrue("# STIG update launcher" in consumer.read("gradlew"))
        assertTrue(File(consumer.dir, "scripts/setup.sh").canExecute())

        val feed = dir.resolve("feed")
        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"), signingKey = StigReleases.otherKey(dir))
        val (status, out) = run(
            consumer.dir, "./gradlew", "stigUpdate", "patch", "--yes",
            "-Dai.melrora.stig.update.releaseMetadataUrl=${StigReleaseFeed.releaseMetadataUrl(feed)}",
            "-Dai.melrora.stig.update.verificationRepositoryUrl=${StigReleaseFeed.verificationRepositoryUrl(feed)}",
        )
        assertEquals(1, status, out)
        assertTrue("stigUpdate failed: Publication signature verification failed" in out, out)
        assertEquals("stigVersion=1.0.0\n", consumer.read("gradle.properties"))
        // The bootstrap lease ends with the updater.
        assertFalse(File(consumer.dir, ".gradle/stig/update-launcher-owner.properties").exists())
    }
}
