/*
 * Drives stigUpdate through real Gradle builds against a local release feed that
 * StigReleaseFeed.publish fills with bundles made by StigReleases.bundle. The first test updates a
 * 1.0.0 consumer with --patch and follows the update over three runs (pin saved, checksums
 * refreshed, completion), reading the files each run writes. The second uses the task as the
 * plugin registers it, on a consumer of the loaded version, and shows that lenient verification, a
 * foreign signature and a missing signature are each refused. Each test has its own temporary
 * folder, so the feed holds only what that test publishes.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.plugin.getStigVersion
import ai.melrora.stig.gradleservices.GradleDistribution
import ai.melrora.stig.releasefeed.StigReleaseFeed
import groovy.lang.GroovySystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * `stigUpdate` run by a real Gradle build against the stand-in release feed.
 */
class StigUpdateTaskTest {
    @TempDir
    lateinit var dir: File

    /**
     * A getter, not an initializer: JUnit sets dir only after construction, so an initializer
     * would read the lateinit before it is set.
     */
    private val feed get() = dir.resolve("feed")

    @Test
    fun `stigUpdate takes the consumer to the newest release of the chosen level, then refreshes and verifies its checksums`() {
        // Publishing 1.1.0 as well makes the --patch run prove that a newer minor release is
        // passed over: from 1.0.0 the expected pin is 1.0.1.
        StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1"))
        StigReleaseFeed.publish(feed, "1.1.0", StigReleases.bundle(dir, "1.1.0"))
        LocalGradle(dir.resolve("local")).use { gradle ->
            val build = StigReleases.consumer(dir, feed, gradle.groovySources)
            // Runs the task, fails with the console output if the exit status is not 0, and
            // returns that output, the second half of the pair.
            fun stigUpdate(vararg options: String) =
                gradle.gradle(build.dir, "stigUpdate", *options).also { (status, out) -> assertEquals(0, status, out) }.second

            // The first run only saves the new pin; the state file then reports the update as
            // awaiting a reload.
            assertTrue("STIG update 1.0.0 -> 1.0.1: version pin saved." in stigUpdate("--patch"))
            assertEquals("stigSource=published\nstigVersion=1.0.1\n", build.read("gradle.properties"))
            assertTrue("\"phase\" : \"AWAITING_RELOAD\"" in build.read(".gradle/stig/update.json"))
            val trusted = build.read("gradle/verification-metadata.xml")
            assertTrue("<verify-signatures>true</verify-signatures>" in trusted, trusted)
            // Among the trusted-key elements for group ai.melrora.stig, at least one must carry
            // the fingerprint from the signing resources as its id.
            assertTrue(Regex("<trusted-key [^>]*\\bgroup=\"ai\\.melrora\\.stig\"[^>]*").findAll(trusted).any { "id=\"${StigReleases.fingerprint}\"" in it.value }, trusted)
            assertTrue(StigReleases.releaseKey.readText().trim() in build.read("gradle/verification-keyring.keys"))

            // The next builds load 1.0.1: the first adds the checksums of what the consumer resolves, Gradle's sources
            // and its Groovy sources included, in nested Gradle builds; the second verifies them strictly.
            val refreshed = stigUpdate("--yes")
            // This run and the next have 1.0.1 loaded, since the pin was saved above.
            assertTrue("STIG 1.0.1: dependency locks and checksums refreshed; strict verification passed." in refreshed, refreshed)
            val checksums = build.read("gradle/verification-metadata.xml")
            // Both the Gradle source zip for the distribution version and the Groovy sources jar
            // for the running Groovy version must now have checksums.
            assertTrue("gradle-${GradleDistribution.version}-src.zip" in checksums && "groovy-${GroovySystem.getVersion()}-sources.jar" in checksums, checksums)
            // A run with no options finishes the update; on failure the message shows the state
            // file.
            assertTrue("STIG version update 1.0.0 -> 1.0.1 complete" in stigUpdate(), build.read(".gradle/stig/update.json"))
            // The strict run adds nothing: the metadata is byte for byte what the refresh wrote.
            assertEquals(checksums, build.read("gradle/verification-metadata.xml"))
        }
    }

    @Test
    fun `stigUpdate refuses a bundle signed by another key or unsigned, and runs only under strict dependency verification`() {
        // The task as the plugin registers it, on a consumer of the loaded STIG version.
        val version = getStigVersion()
        // Next major release after the loaded one; a loaded 2.3.4, for example, gives 3.0.0, so
        // --major has something to take.
        val next = "${version.substringBefore('.').toInt() + 1}.0.0"
        val build = StigReleases.pluginConsumer(dir, feed, version)
        StigReleaseFeed.publish(feed, next, StigReleases.bundle(dir, next))
        // Lenient verification is refused first, while the feed's release is still properly
        // signed.
        val lax = build.run("stigUpdate", "--major", "--dependency-verification", "lenient", succeed = false)
        assertTrue("stigUpdate requires strict dependency verification." in lax, lax)

        // The same version republished with a signature from a new key that the consumer does not
        // pin.
        StigReleaseFeed.publish(feed, next, StigReleases.bundle(dir, next), signingKey = StigReleases.otherKey(dir))
        val foreign = build.run("stigUpdate", "--major", succeed = false)
        // gpg, holding only the pinned key, cannot check the signature at all.
        assertTrue("Publication signature verification failed" in foreign && "No public key" in foreign, foreign)

        // With no signing key the bundle goes out unsigned, and the error names the missing .asc
        // file.
        StigReleaseFeed.publish(feed, next, StigReleases.bundle(dir, next), signingKey = null)
        val unsigned = build.run("stigUpdate", "--major", succeed = false)
        assertTrue("stig-gradle-plugin-$next-verification.zip.asc" in unsigned, unsigned)

        // None of the three refused runs touched the pin or wrote verification metadata.
        assertEquals("stigSource=published\nstigVersion=$version\n", build.read("gradle.properties"))
        assertFalse(File(build.dir, "gradle/verification-metadata.xml").exists())
    }
}
