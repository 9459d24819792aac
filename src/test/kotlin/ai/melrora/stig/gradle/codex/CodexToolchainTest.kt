/*
 * Checks CodexPins and CodexToolchain: pins read from Properties, the mapping from OS and
 * architecture to a target, and offline provisioning from a cache under a temporary directory. The
 * pins helper feeds every assertion. Its drop parameter removes one target's checksum so that
 * rejection can be provoked. Provisioning is called with the cache root, an offline flag of true,
 * the pins and a target.
 */
package ai.melrora.stig.gradle.codex

import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties

/** The managed Codex distribution: the pins it trusts, the target it picks and the cache it reuses. */
class CodexToolchainTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds pins for every target in CodexToolchain.targets except drop. Each checksum is the
     * target's index plus one, formatted as 64 zero-padded hex digits. So the first target's value
     * ends in 1, and no two targets share a checksum.
     */
    private fun pins(version: String = "0.177.3", drop: String? = null) = CodexPins.from(Properties().apply {
        setProperty("version", version)
        CodexToolchain.targets.filter { it != drop }.forEachIndexed { index, target ->
            setProperty("$target.sha256", "%064x".format(index + 1))
        }
    })

    @Test
    fun `pins need an exact stable version and a checksum for each target, which follows the machine`() {
        assertEquals(
            "https://releases.openai.com/codex/releases/0.177.3/codex-package-aarch64-apple-darwin.tar.gz",
            pins().url("aarch64-apple-darwin"),
        )
        assertEquals("Codex requires an exact stable version.", assertThrows<IllegalArgumentException> { pins("0.178.0-alpha.1") }.message)
        // Leaving out one target's checksum invalidates the whole lock, so CodexPins.from needs an
        // entry for each known target.
        assertEquals("Invalid Codex SHA-256 lock.", assertThrows<IllegalArgumentException> { pins(drop = "x86_64-pc-windows-msvc") }.message)

        // Both amd64 and x86_64 give an x86_64 target, and a versioned name such as Windows 11
        // still picks the Windows target.
        assertEquals("x86_64-unknown-linux-musl", CodexToolchain.target("Linux", "amd64"))
        assertEquals("aarch64-apple-darwin", CodexToolchain.target("Mac OS X", "aarch64"))
        assertEquals("x86_64-pc-windows-msvc", CodexToolchain.target("Windows 11", "x86_64"))
        // Without arguments the target comes from the running machine, which must be one of the
        // known targets.
        assertTrue(CodexToolchain.target() in CodexToolchain.targets)
        assertThrows<GradleException> { CodexToolchain.target("Linux", "riscv64") }
    }

    @Test
    fun `offline provisioning uses only a verified cached copy`() {
        val target = "x86_64-unknown-linux-musl"
        // With an empty cache and the offline flag set, provisioning fails, and its message points
        // to --codex-executable.
        val offline = assertThrows<GradleException> { CodexToolchain.provision(dir.toPath(), true, pins(), target) }
        assertTrue("--codex-executable" in offline.message!!, offline.message)

        // A cache directory that no verified download produced is refused, not run.
        File(dir, "0.177.3/$target/${pins().checksums.getValue(target)}/bin").mkdirs()
        // The cache layout is version/target/checksum. A bin directory there that no download
        // filled is reported as an incomplete installation.
        val incomplete = assertThrows<GradleException> { CodexToolchain.provision(dir.toPath(), true, pins(), target) }
        assertTrue("Incomplete managed Codex installation" in incomplete.message!!, incomplete.message)
    }
}
