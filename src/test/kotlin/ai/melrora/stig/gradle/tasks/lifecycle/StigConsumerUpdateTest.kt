/*
 * Runs the shipped updater jar end to end against a local release feed. LocalGradle serves the
 * local Gradle services and distribution, and StigReleases creates a consumer pinned to 1.0.0 and
 * a runtime for its release. The updater patches the consumer's gradlew with its launcher.
 * stigUpdate then runs twice through the wrapper. First comes a 1.0.1 release signed by another
 * key, which must fail and leave the pin alone. Then the same version is republished with STIG's
 * key and must complete, updating the pin, the wrapper checksum, the launcher and the verification
 * metadata.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.releasefeed.StigReleaseFeed
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The consumer updater, `gradle/stig-update.jar` (`StigConsumerUpdate.main`), as the plugin builds and ships it. */
class StigConsumerUpdateTest {
    @TempDir
    lateinit var dir: File

    /**
     * The jar is found as a test-classpath resource; requireNotNull throws while the test instance
     * is created if the jar was not packaged there.
     */
    private val updater =
        File(requireNotNull(javaClass.classLoader.getResource("META-INF/ai.melrora.stig/update/stig-update.jar")).toURI())

    @Test
    fun `the patched wrapper's stigUpdate refuses a release signed by another key and completes one signed by STIG's key`() {
        val feed = dir.resolve("feed")
        LocalGradle(dir.resolve("local")).use { gradle ->
            val consumer = StigReleases.consumer(dir, feed, gradle.groovySources)
            // Generates the wrapper first, so gradlew exists when the launcher patch is applied.
            consumer.run("wrapper")
            val runtime = StigReleases.runtime(dir, consumer.dir, gradle.distributionSha256)
            val java = File(System.getProperty("java.home"), "bin/java").path
            // --install-launcher rewrites gradlew in place; success is judged by exit status 0 and
            // the marker line in the script.
            val (installed, installOut) = gradle.run(consumer.dir, listOf(java, "-jar", updater.path, consumer.dir.path, "--install-launcher"))
            assertEquals(0, installed, installOut)
            assertTrue("# STIG update launcher" in consumer.read("gradlew"))

            // Both attempts use identical arguments: a patch update, --yes to skip confirmation,
            // and system properties that point the release metadata and the verification
            // repository at the local feed.
            fun stigUpdate() = gradle.run(
                consumer.dir,
                listOf(
                    "./gradlew", "stigUpdate", "patch", "--yes",
                    "-Dai.melrora.stig.update.releaseMetadataUrl=${StigReleaseFeed.releaseMetadataUrl(feed)}",
                    "-Dai.melrora.stig.update.verificationRepositoryUrl=${StigReleaseFeed.verificationRepositoryUrl(feed)}",
                ),
            )
            // Publishes 1.0.1 signed with a key other than STIG's, so signature verification must
            // reject it.
            StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1", runtime, updater), signingKey = StigReleases.otherKey(dir))
            val (refused, refusal) = stigUpdate()
            assertEquals(1, refused, refusal)
            assertTrue("stigUpdate failed: Publication signature verification failed" in refusal, refusal)
            // After the refusal the consumer stays pinned to 1.0.0.
            assertEquals("stigSource=published\nstigVersion=1.0.0\n", consumer.read("gradle.properties"))
            // The bootstrap lease ends with the updater.
            assertFalse(File(consumer.dir, ".gradle/stig/update-launcher-owner.properties").exists())

            // Signed by STIG's key: the updater installs the release's policy and Gradle runtime, pins it, and runs the
            // dependency passes through the wrapper, which downloads the release's Gradle.
            StigReleaseFeed.publish(feed, "1.0.1", StigReleases.bundle(dir, "1.0.1", runtime, updater))
            val (status, out) = stigUpdate()
            assertEquals(0, status, out)
            // The success line names both versions and the three things it verified.
            assertTrue("STIG 1.0.0 -> 1.0.1 complete; Gradle, dependencies and IDEA sources verified." in out, out)
            assertEquals("stigSource=published\nstigVersion=1.0.1\n", consumer.read("gradle.properties"))
            // The wrapper now pins the local distribution's SHA-256, computed by LocalGradle from
            // its zip.
            assertTrue("distributionSha256Sum=${gradle.distributionSha256}" in consumer.read("gradle/wrapper/gradle-wrapper.properties"))
            assertTrue("# STIG update launcher" in consumer.read("gradlew") && "-jar \"\$stig_launcher_jar\"" in consumer.read("gradlew"))
            // The Gradle source archive of the served version is recorded in the dependency
            // verification metadata.
            assertTrue("gradle-${ai.melrora.stig.gradleservices.GradleDistribution.version}-src.zip" in consumer.read("gradle/verification-metadata.xml"))
        }
    }
}
