/*
 * Tests four parts of the analyzer installer: reuse of a published installation, syncing of
 * packaged sources, strict parsing of the PhASAR pin and analyzer identity, and the native
 * installation lock. The fake analyzers are shell scripts that print their identity lines, so the
 * version check runs without a real build. The tests that count builds or sync results run their
 * steps in order, and each step relies on the marker and files the previous step left.
 */
package ai.melrora.stig.gradle.analyzer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules the analyzer installation rests on: identity, completion marker, source sync, pins and the lock. */
class StigCodeAnalyzerInstallerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes an executable shell script at the path the installer returns; it prints the two
     * identity lines that parseStigCodeAnalyzerIdentity reads.
     */
    private fun writeAnalyzer(directory: File, version: String, phasar: String) =
        File(directory, "build/cmake/stig-code-analyzer").apply {
            parentFile.mkdirs()
            writeText("#!/bin/sh\necho 'stig-code-analyzer $version'\necho 'phasar $phasar'\n")
            setExecutable(true)
        }

    @Test
    fun `a build is marked only once the analyzer reports the expected identity, then reused until verification fails`() {
        val directory = File(dir, "analyzer")
        val marker = File(directory, "build-marker.txt")
        // builds counts calls of the build lambda, while reported and intact are read by that
        // lambda and by verifyArtifacts, so changing them between calls steers the next install.
        var builds = 0
        var reported = "0.9.0"
        var intact = true
        fun install() = StigCodeAnalyzerInstaller.resolvePublishedInstallation(
            directory = directory.toPath(),
            version = "1.0.0",
            phasarPin = "v1",
            verifyArtifacts = { intact },
        ) { builds++; writeAnalyzer(directory, reported, "v1") }

        // The first build reports 0.9.0 where 1.0.0 is expected, so install throws and writes no
        // marker.
        val mismatch = assertThrows<IllegalStateException> { install() }
        assertTrue("reports version '0.9.0', expected '1.0.0'" in mismatch.message!!, mismatch.message)
        assertFalse(marker.exists())

        reported = "1.0.0"
        // Once the version matches, install returns the analyzer path and the marker holds the
        // version.
        assertEquals(File(directory, "build/cmake/stig-code-analyzer").toPath(), install())
        assertEquals("1.0.0", marker.readText())
        // A marked and verified installation is reused: this call does not build, so the count
        // stays at 2.
        install()
        assertEquals(2, builds)

        intact = false
        // Failed artifact verification forces a rebuild even though the marker matches.
        install()
        assertEquals(3, builds)
    }

    @Test
    fun `syncing the packaged sources drops the marker on drift, deletes what is no longer packaged and stays inside`() {
        // The packaged sources are a directory with two scripts under scripts and a stray old.txt.
        val sources = File(dir, "sources").apply {
            resolve("scripts").mkdirs()
            resolve("scripts/setup.sh").writeText("exit 0\n")
            resolve("scripts/build-analyzer.sh").writeText("exit 0\n")
            resolve("old.txt").writeText("old\n")
        }
        val target = File(dir, "cache")
        val marker = File(target, "build-marker.txt")
        fun sync() = StigCodeAnalyzerInstaller.synchronizePackagedSources(target.toPath(), sources.toPath())

        // sync returns true when it changed the target; the first copy does, and it marks the
        // scripts executable.
        assertTrue(sync())
        assertTrue(File(target, "scripts/setup.sh").canExecute())
        marker.writeText("1.0.0")
        // An unchanged source copies nothing, returns false and leaves the marker in place.
        assertFalse(sync())
        assertTrue(marker.exists())

        sources.resolve("scripts/setup.sh").writeText("exit 1\n")
        sources.resolve("old.txt").delete()
        // A changed script and a removed old.txt count as drift: the copy is updated, the removed
        // file is deleted, and the marker is dropped so the next install rebuilds.
        assertTrue(sync())
        assertFalse(marker.exists())
        assertFalse(File(target, "old.txt").exists())
        assertEquals("exit 1\n", File(target, "scripts/setup.sh").readText())

        val escaping = File(dir, "escaping.jar")
        // A jar entry that climbs out through .. segments must throw IllegalArgumentException, and
        // nothing may be written outside the target.
        ZipOutputStream(escaping.outputStream()).use { jar ->
            jar.putNextEntry(ZipEntry("META-INF/cpp/../../outside.txt"))
            jar.write("x".toByteArray())
        }
        assertThrows<IllegalArgumentException> {
            StigCodeAnalyzerInstaller.synchronizePackagedSources(target.toPath(), escaping.toPath())
        }
        assertFalse(File(dir, "outside.txt").exists())
    }

    @Test
    fun `pins and identities are read strictly`() {
        // The pin is read from an export line that has a trailing comment and other variables
        // around it.
        assertEquals("v2403", parsePackagedPhasarPin("LLVM_MAJOR=\"14\"\n  export PHASAR_VERSION=\"v2403\"  # pinned\n"))
        // Two assignments, a value containing a path, and a commented-out line each throw instead
        // of yielding a value.
        assertThrows<IllegalStateException> { parsePackagedPhasarPin("PHASAR_VERSION=v1\nPHASAR_VERSION=v2\n") }
        assertThrows<IllegalStateException> { parsePackagedPhasarPin("PHASAR_VERSION=\"../v1\"\n") }
        assertThrows<IllegalStateException> { parsePackagedPhasarPin("# PHASAR_VERSION=v1\n") }

        // Extra lines such as llvm are ignored; only the analyzer and phasar lines make up the
        // identity.
        val identity = parseStigCodeAnalyzerIdentity("stig-code-analyzer 1.0.0\nphasar v1\nllvm 14.0.6\n")
        assertEquals(StigCodeAnalyzerIdentity("1.0.0", "v1"), identity)
        // A first line that does not name stig-code-analyzer is rejected.
        assertThrows<IllegalStateException> { parseStigCodeAnalyzerIdentity("clang version 14.0.6\nphasar v1\n") }
        // A null PhASAR pin skips the PhASAR comparison, while a pin that differs from the built
        // one throws.
        validateStigCodeAnalyzerIdentity(identity, "1.0.0", null, "here")
        val phasar = assertThrows<IllegalStateException> { validateStigCodeAnalyzerIdentity(identity, "1.0.0", "v2", "here") }
        assertTrue("built against PhASAR 'v1', but 'v2' is pinned" in phasar.message!!, phasar.message)
    }

    @Test
    fun `the installation lock excludes other threads and refuses commands once released`() {
        // held signals that the first thread is inside the lock, and release lets it leave.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val executor = Executors.newFixedThreadPool(2)
        try {
            executor.submit { withNativeInstallationLock(dir.toPath()) { held.countDown(); release.await() } }
            assertTrue(held.await(10, TimeUnit.SECONDS))
            val second = executor.submit<Int> { withNativeInstallationLock(dir.toPath()) { 2 } }
            // The second thread's call must still be waiting after 500 ms, which shows it is
            // excluded while the first thread holds the lock.
            assertFalse(runCatching { second.get(500, TimeUnit.MILLISECONDS) }.isSuccess)
            release.countDown()
            // After release the second thread gets the lock and returns its block's value.
            assertEquals(2, second.get(10, TimeUnit.SECONDS))
        } finally {
            executor.shutdownNow()
        }
        // While the lock is held, the lock object passed to the block runs commands and returns
        // their exit code, here 0 from true.
        val escaped = withNativeInstallationLock(dir.toPath()) { lock ->
            assertEquals(0, lock.run(listOf("true"), dir.toPath()) { })
            lock
        }
        // Used after its block has returned, the same lock object throws IllegalStateException.
        assertThrows<IllegalStateException> { escaped.run(listOf("true"), dir.toPath()) { } }
    }
}
