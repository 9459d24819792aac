package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.releasefeed.StigReleaseFeed
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * `stigUpdate` run by a real Gradle build against the stand-in release feed. The build script registers the task as the
 * plugin's `registerGroupLifecycle` does (the plugin's own registration comes with the DSL issue).
 */
class StigUpdateTaskTest {
    @TempDir
    lateinit var dir: File

    private val feed get() = dir.resolve("feed")

    private fun consumer() = GradleBuild(dir.resolve("consumer")).apply {
        file("settings.gradle", "plugins { id 'ai.melrora.stig-settings' }\nrootProject.name = 'plant'")
        file("gradle.properties", "stigSource=published\nstigVersion=1.0.0")
        file(
            "build.gradle",
            """
            tasks.register('stigUpdate', ai.melrora.stig.gradle.tasks.lifecycle.StigUpdateTask) {
                consumerDirectory = layout.projectDirectory
                runningVersion = '1.0.0'
                stigSource = 'published'
                offline = gradle.startParameter.offline
                releaseMetadataUrl = '${StigReleaseFeed.releaseMetadataUrl(feed)}'
                verificationRepositoryUrl = '${StigReleaseFeed.verificationRepositoryUrl(feed)}'
            }
            """,
        )
    }

    @Test
    fun `stigUpdate pins the newest release of the chosen level once its signed bundle is authenticated`() {
        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"))
        StigReleaseFeed.publish(feed, "1.1.0", StigReleases.bundle(dir, "1.1.0"))
        val build = consumer()

        val out = build.run("stigUpdate", "--patch")

        assertTrue("STIG update 1.0.0 -> 1.0.1: version pin saved." in out, out)
        assertEquals("stigSource=published\nstigVersion=1.0.1\n", build.read("gradle.properties"))
        assertTrue("\"phase\" : \"AWAITING_RELOAD\"" in build.read(".gradle/stig/update.json"))
        val policy = build.read("gradle/verification-metadata.xml")
        assertTrue("<verify-signatures>true</verify-signatures>" in policy, policy)
        assertTrue(Regex("<trusted-key [^>]*\\bgroup=\"ai\\.melrora\\.stig\"[^>]*").findAll(policy).any { "id=\"${StigReleases.fingerprint}\"" in it.value }, policy)
        assertTrue(StigReleases.releaseKey.readText().trim() in build.read("gradle/verification-keyring.keys"))
    }

    @Test
    fun `stigUpdate refuses a bundle signed by another key or unsigned, and runs only under strict dependency verification`() {
        val build = consumer()
        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"))
        val lax = build.run("stigUpdate", "--patch", "--dependency-verification", "lenient", succeed = false)
        assertTrue("stigUpdate requires strict dependency verification." in lax, lax)

        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"), signingKey = StigReleases.otherKey(dir))
        val foreign = build.run("stigUpdate", "--patch", succeed = false)
        // gpg, holding only the pinned key, cannot check the signature at all.
        assertTrue("Publication signature verification failed" in foreign && "No public key" in foreign, foreign)

        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"), signingKey = null)
        val unsigned = build.run("stigUpdate", "--patch", succeed = false)
        assertTrue("stig-gradle-plugin-1.0.1-verification.zip.asc" in unsigned, unsigned)

        assertEquals("stigSource=published\nstigVersion=1.0.0\n", build.read("gradle.properties"))
        assertFalse(File(build.dir, "gradle/verification-metadata.xml").exists())
    }
}
