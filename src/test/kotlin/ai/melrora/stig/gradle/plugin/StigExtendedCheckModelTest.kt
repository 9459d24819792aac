package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradleservices.GradleServices
import ai.melrora.stig.qodanafeed.QodanaReleaseFeed
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** stigExtendedCheckModel on a copy of the example, with the pinned Qodana from the stand-in download.jetbrains.com. */
class StigExtendedCheckModelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `stigExtendedCheckModel passes clean sources and fails through the Qodana gate on a finding`() {
        // Publishes release 2025.1.0 into the feed directory before the services start serving it.
        val feed = dir.resolve("feed").apply { QodanaReleaseFeed.publish(this, "2025.1.0") }
        // The services stay up for both builds and are closed by use. The copy skips build and
        // .gradle directories, so it starts without prior outputs.
        GradleServices(feed, dir.resolve("tls"), QodanaReleaseFeed.HOST).use { services ->
            File("example").walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
                .forEach { it.copyTo(dir.resolve("example/" + it.relativeTo(File("example")).path)) }
            val build = GradleBuild(dir.resolve("example"))
            // The copy names the metamodel's repository in target/; the launcher takes the JVM settings that reach the
            // stand-in as -D arguments.
            val settings = (QodanaReleaseFeed.jvmArguments(services) + "-PstigCoreRepo=${File("target/stig-core-repo").absolutePath}").toTypedArray()
            val clean = build.run("stigExtendedCheckModel", *settings)
            assertTrue("Qodana completed successfully: zero unsuppressed findings." in clean, clean)
            assertTrue(dir.resolve("example/build/stig/stigCheckModel").isDirectory, clean)

            build.file("brake/src/main/kotlin/brake/design/BrakeDesign.kt", build.read("brake/src/main/kotlin/brake/design/BrakeDesign.kt") + "// TODO: a third channel\n")
            val finding = build.run("stigExtendedCheckModel", *settings, succeed = false)
            assertTrue("Qodana quality gate failed: 1 unsuppressed finding(s), threshold 0." in finding, finding)
        }
    }
}
