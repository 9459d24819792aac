/*
 * Checks the settings plugin by writing a two-project build ('plant' with subproject ':pump') into
 * a temporary folder and running real Gradle builds on it through GradleBuild. In one test the
 * build script stalls during configuration on the marker files 'ready' and 'go', so the test
 * process can probe the configuration lock file while the build holds it. The other tests check
 * three things: editing tasks refuse to share an invocation with build tasks, a bare task name
 * resolves against the folder in STIG_INVOCATION_CWD, and an internal update worker pass is
 * refused unless its lease token belongs to a live bootstrap that still holds the lock. Both the
 * probe and StigUpdateLease use StigUpdateLease.LOCK_PATH, so they address the same lock file.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.gradle.verification.StigUpdateLease
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The jobs of the `ai.melrora.stig-settings` plugin, each run by a real Gradle build of a project made here. */
class StigSettingsPluginTest {
    /**
     * JUnit injects a fresh empty folder for each test method, and every build, marker and lock
     * file lives below it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This is a getter and not an initialised val because dir is only injected after construction,
     * so reading it in an initialiser would hit an uninitialised lateinit.
     */
    private val lockFile get() = File(dir, StigUpdateLease.LOCK_PATH)

    /** A root project and a subproject `pump`; every project has a task `stigHello` that names its project. */
    private fun project(buildScript: String = "") = GradleBuild(dir).apply {
        // The plugin is applied in the settings script, and the root is named 'plant' with ':pump'
        // included under it.
        file("settings.gradle", "plugins { id 'ai.melrora.stig-settings' }\nrootProject.name = 'plant'\ninclude ':pump'")
        // The escaped dollar leaves ${project.path} for Groovy to expand at run time, so the root
        // prints "hello from :" and the subproject prints "hello from :pump".
        file("build.gradle", "allprojects { tasks.register('stigHello') { doLast { println \"hello from \${project.path}\" } } }\n$buildScript")
    }

    @Test
    fun `a build reads the configuration under a shared lock and an editing selection locks it exclusively`() {
        // The build script waits, while projects are configured and the access is held, until the test has probed it.
        val build = project(
            """
            tasks.register('stigInitElement')
            file('ready').text = 'configuring'
            def until = System.currentTimeMillis() + 60000
            while (!file('go').exists() && System.currentTimeMillis() < until) sleep(50)
            """,
        )
        // One worker thread runs each build off the test thread, so the test can probe the lock
        // while the build sits in its wait loop.
        val executor = Executors.newSingleThreadExecutor()
        /** Runs the build and reports whether another process could share the lock while the build configured. */
        fun sharableDuring(vararg tasks: String): Boolean {
            // Markers left by the previous call are removed first, otherwise a stale 'ready' would
            // start the probe too early and a stale 'go' would let the script skip its wait.
            File(dir, "ready").delete()
            File(dir, "go").delete()
            val result = executor.submit<String> { build.run(*tasks) }
            // The wait for 'ready' gives up after 120 s, and it also ends if the build has already
            // finished (for example after failing early), so the probe never hangs.
            val until = System.currentTimeMillis() + 120_000
            while (!File(dir, "ready").exists() && !result.isDone && System.currentTimeMillis() < until) Thread.sleep(50)
            // This asks for a shared lock over the whole file and releases it at once. A non-null
            // lock means no other process holds the file exclusively; null means one does.
            val sharable = FileChannel.open(lockFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE).use { channel ->
                channel.tryLock(0, Long.MAX_VALUE, true)?.also { it.release() } != null
            }
            // Writing 'go' ends the script's sleep loop, which would otherwise give up on its own
            // after 60 s.
            File(dir, "go").writeText("go")
            // get rethrows any exception from the build, and it fails after five minutes instead
            // of blocking forever.
            result.get(5, TimeUnit.MINUTES)
            return sharable
        }
        try {
            // stigHello is an ordinary task, so configuration is only read, and the shared probe
            // succeeds.
            assertTrue(sharableDuring("stigHello"))
            val events = File(dir, ".gradle/stig/configuration-access-events-v1.jsonl")
            // The events file holds one JSON object per line, and the assertions match raw
            // substrings instead of parsing it.
            assertTrue("\"access\":\"shared read\"" in events.readText(), events.readText())
            // The canonical path is compared so that symbolic links in the temporary folder's path
            // cannot cause a mismatch.
            assertTrue("\"lockFile\":\"${lockFile.canonicalPath}\"" in events.readText(), events.readText())

            // Selecting stigInitElement counts as an edit, so the build holds the lock exclusively
            // and the shared probe gets null.
            assertFalse(sharableDuring("stigInitElement"))
            assertTrue("\"access\":\"exclusive edit\"" in events.readText(), events.readText())
        } finally {
            // shutdownNow interrupts a build that is still running if an assertion above threw.
            executor.shutdownNow()
        }
    }

    @Test
    fun `stigUpdate and other configuration edits run apart from builds`() {
        // A trivial stigUpdate and a 'clean' task are registered, so the plugin's rule about which
        // tasks may run together can be observed: 'build' is refused beside stigUpdate, while
        // 'clean' is accepted.
        val build = project("tasks.register('stigUpdate') { doLast { println 'updated' } }\ntasks.register('clean')")
        val out = build.run("stigUpdate", "build", succeed = false)
        assertTrue("Run stigUpdate separately from builds and report generation." in out, out)
        assertTrue("updated" in build.run("clean", "stigUpdate"))

        // stigInitElement is also an edit, so it is refused next to the ordinary stigHello.
        val mixed = build.run("stigInitElement", "stigHello", succeed = false)
        assertTrue("Run stigInitElement separately from builds and report generation." in mixed, mixed)
    }

    @Test
    fun `bare stig task names run in the subproject the command was started in`() {
        val build = project()
        // The start folder is pump/src, one level below the subproject folder, and it is created
        // so that the path exists.
        val inPump = mapOf("STIG_INVOCATION_CWD" to File(dir, "pump/src").apply { mkdirs() }.path)
        val out = build.run("stigHello", env = inPump)
        assertTrue("hello from :pump" in out, out)
        // The trailing newline tells the root's line apart from "hello from :pump".
        assertFalse("hello from :\n" in out, out)

        // A leading colon makes the task path absolute, so the root task runs even when the
        // command starts in pump's folder.
        assertTrue("hello from :\n" in build.run(":stigHello", env = inPump))
    }

    @Test
    fun `an update worker pass needs the lease of a live bootstrap`() {
        val build = project()
        val worker = "-Pai.melrora.stig.update.worker=write"
        // The worker property is given without any lease property, which is the first case
        // refused.
        val unstarted = build.run(worker, "help", succeed = false)
        assertTrue("Internal stigUpdate passes must be started by stigUpdate." in unstarted, unstarted)

        // A random token is one that no bootstrap ever wrote, and at this point no owner file
        // exists yet.
        val token = UUID.randomUUID().toString()
        val missing = build.run(worker, "-Pai.melrora.stig.update.lease=$token", "help", succeed = false)
        assertTrue("Missing stigUpdate bootstrap lease." in missing, missing)

        // An owner file naming a live process, without the lock held: the bootstrap has let go.
        lockFile.parentFile.mkdirs()
        // The lock file exists, but no process is holding a lock on it.
        lockFile.createNewFile()
        // The owner file records the token and this JVM's process id, so the owning process is
        // alive even though no lock is held.
        File(dir, ".gradle/stig/update-launcher-owner.properties")
            .writeText("token=$token\npid=${ProcessHandle.current().pid()}\n")
        val released = build.run(worker, "-Pai.melrora.stig.update.lease=$token", "help", succeed = false)
        assertTrue("The stigUpdate bootstrap no longer holds exclusive configuration access." in released, released)

        // withLease holds a real lease for the duration of the block. A worker pass with that
        // lease's token succeeds, while the older token is rejected as invalid.
        StigUpdateLease.withLease(dir.toPath()) { lease ->
            build.run(worker, "-Pai.melrora.stig.update.lease=$lease", "help")
            val other = build.run(worker, "-Pai.melrora.stig.update.lease=$token", "help", succeed = false)
            assertTrue("Invalid stigUpdate bootstrap lease token." in other, other)
        }
    }
}
