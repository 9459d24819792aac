/*
 * Runs the plugin's two Qodana command-line mains, QodanaToolchain and UpdateQodanaPins, as
 * separate JVM processes against a local Qodana release feed served by GradleServices. withFeed
 * publishes the requested versions, starts the services and stores them in a field that main()
 * reads for its JVM arguments, so main() works only inside a withFeed block. The tests cover
 * preparing a toolchain, scanning and verifying with the prepared CLI, refusing a changed
 * distribution, and moving pin files to the newest patch release.
 */
package ai.melrora.stig.gradle.qodana

import ai.melrora.stig.gradleservices.GradleServices
import ai.melrora.stig.qodanafeed.QodanaReleaseFeed
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

/** The two Qodana mains, run from the built classes against the stand-in download.jetbrains.com. */
class QodanaMainsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Set by withFeed for the length of its block.
     */
    private lateinit var services: GradleServices

    /** Serves [versions] from the stand-in feed to [test]. */
    private fun withFeed(vararg versions: String, test: (File) -> Unit) {
        val feed = dir.resolve("feed").apply { versions.forEach { QodanaReleaseFeed.publish(this, it) } }
        GradleServices(feed, dir.resolve("tls"), QodanaReleaseFeed.HOST).use { services = it; test(feed) }
    }

    /** Runs `java <main> <args>` in [directory] with the plugin's classpath, reaching the stand-in through its settings. */
    private fun main(directory: File, main: String, vararg args: String): Pair<Int, String> {
        val target = File("target").absoluteFile
        // The classpath is the compiled classes followed by the entries listed in
        // plugin-classpath.txt.
        val classpath = target.resolve("classes").path + File.pathSeparator + target.resolve("plugin-classpath.txt").readText().trim()
        // Launches the java of the running JVM. The services' JVM arguments route the child's
        // downloads to the local feed.
        val process = ProcessBuilder(
            listOf(File(System.getProperty("java.home"), "bin/java").path) + services.jvmArguments +
                listOf("-cp", classpath, "ai.melrora.stig.gradle.qodana.$main") + args,
        ).directory(directory).redirectErrorStream(true).start()
        // Output is read to the end before waiting, so a child that fills the pipe cannot block.
        // waitFor then allows at most five minutes for the exit.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor(5, TimeUnit.MINUTES)) { "$main timed out" }
        return process.exitValue() to out
    }

    @Test
    fun `QodanaToolchain prepares the pinned distribution, whose scan verify gates, and refuses another checksum`() = withFeed("2025.1.0") { feed ->
        val (prepared, out) = main(dir, "QodanaToolchain", "prepare", "$dir/toolchain", "$dir/results")
        assertEquals(0, prepared, out)
        val clean = dir.resolve("clean/src/main/kotlin/demo/Greeting.kt").apply { parentFile.mkdirs() }
        clean.writeText("package demo\n\nfun greeting(name: String): String = \"Hello, \$name\"\n")
        // The prepared toolchain records the CLI path and extra scan arguments in files, and the
        // scan command is built from them.
        val scan = ProcessBuilder(
            listOf(dir.resolve("toolchain/cli-path.txt").readText(), "scan", "--project-dir", "$dir/clean", "--results-dir", "$dir/results") +
                dir.resolve("toolchain/scan-arguments.txt").readLines(),
        ).redirectErrorStream(true).start()
        val scanned = scan.inputStream.bufferedReader().readText()
        assertEquals(0, scan.waitFor(), scanned)
        // verify over the clean scan's results exits 0.
        assertEquals(0, main(dir, "QodanaToolchain", "verify", "$dir/results").first)

        // The served 2025.1.0 distribution changes: a fresh installation refuses it.
        feed.resolve("qodana/2025.1.0/qodana-QDJVMC-2025.1.0.tar.gz").appendText("\n")
        val (refused, message) = main(dir, "QodanaToolchain", "prepare", "$dir/other-toolchain", "$dir/results")
        assertEquals(1, refused, message)
        assertTrue("Qodana SHA-256 mismatch" in message, message)
    }

    @Test
    fun `UpdateQodanaPins patch moves both pin files of a copy to the newest patch release`() = withFeed("2025.1.0", "2025.1.1") { feed ->
        val copy = dir.resolve("copy/gradle").apply { mkdirs() }
        // The copy starts both pins at 2025.1.0, while the feed serves 2025.1.0 and 2025.1.1.
        copy.resolve("libs.versions.toml").writeText("[versions]\nqodana = \"2025.1.0\"\nqodanaJvmCommunity = \"2025.1.0\"\n")
        // The analyzer lock is copied from the built resources.
        File("target/classes/META-INF/ai.melrora.stig/qodana-analyzer.properties").copyTo(copy.resolve("qodana-analyzer.properties"))
        // Runs in the copy's root, the parent of gradle/, where the main looks for the pin files.
        val (status, out) = main(copy.parentFile, "UpdateQodanaPins", "patch")
        assertEquals(0, status, out)
        assertTrue("qodanaJvmCommunity = \"2025.1.1\"" in copy.resolve("libs.versions.toml").readText())
        val lock = copy.resolve("qodana-analyzer.properties").readText()
        // The expected checksum is the first field of the feed's .sha256 file. The lock must hold
        // it as linux.sha256 next to the new version.
        val checksum = feed.resolve("qodana/2025.1.1/qodana-QDJVMC-2025.1.1.tar.gz.sha256").readText().substringBefore(' ')
        assertTrue("version=2025.1.1\n" in lock && "linux.sha256=$checksum\n" in lock, lock)
    }
}
