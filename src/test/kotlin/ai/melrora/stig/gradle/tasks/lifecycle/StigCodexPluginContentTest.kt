/*
 * Tests StigCodexPluginContent, which reads a plugin tree into per-file checksums, writes a
 * checksum manifest and compares an installed tree with the packaged content. One test builds a
 * packaged tree with tree and writes its manifest. It then checks that an exact copy passes, and
 * that copies with changed, deleted or extra files, or with an emptied manifest, fail. It also
 * checks that a tree holding a symbolic link cannot be read.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

/** The check that the plugin files Codex installed are the packaged ones, file by file. */
class StigCodexPluginContentTest {
    @TempDir
    lateinit var dir: File

    /**
     * Creates dir/name and writes each path-to-text pair as a file in it, making parent folders
     * first.
     */
    private fun tree(name: String, vararg files: Pair<String, String>): File = File(dir, name).apply {
        files.forEach { (path, text) -> File(this, path).apply { parentFile.mkdirs(); writeText(text) } }
    }

    @Test
    fun `verifyInstalled accepts an exact copy with its manifest and names every difference`() {
        val packaged = tree("packaged", "skills/a/SKILL.md" to "a", "skills/b/SKILL.md" to "b", ".codex-plugin/plugin.json" to "{}")
        val content = StigCodexPluginContent.read(packaged.toPath())
        content.writeChecksumManifest(packaged.toPath())
        // Reading the tree again after the manifest is added gives the same sha256, so the
        // manifest file does not change the content's digest.
        assertEquals(content.sha256, StigCodexPluginContent.read(packaged.toPath()).sha256)

        val installed = File(dir, "installed")
        packaged.copyRecursively(installed)
        content.verifyInstalled(installed.toPath())

        File(installed, "skills/a/SKILL.md").writeText("changed")
        File(installed, "skills/b/SKILL.md").delete()
        File(installed, "skills/c.md").writeText("extra")
        // One failure reports all three kinds of difference together, each naming its relative
        // path.
        val message = assertThrows<GradleException> { content.verifyInstalled(installed.toPath()) }.message!!
        assertTrue("Missing files: skills/b/SKILL.md" in message, message)
        assertTrue("Unexpected files: skills/c.md" in message, message)
        assertTrue("Changed files: skills/a/SKILL.md" in message, message)

        val unlisted = File(dir, "unlisted")
        packaged.copyRecursively(unlisted)
        // Emptying the manifest alone is enough to fail, even though every other file matches.
        File(unlisted, StigCodexPluginContent.CHECKSUM_MANIFEST).writeText("")
        assertTrue("checksum manifest is missing or incorrect" in
            assertThrows<GradleException> { content.verifyInstalled(unlisted.toPath()) }.message!!)

        val linked = tree("linked", "skills/a/SKILL.md" to "a")
        Files.createSymbolicLink(File(linked, "skills/b.md").toPath(), File(linked, "skills/a/SKILL.md").toPath())
        // read refuses the symbolic link instead of following it.
        assertTrue("non-regular file" in assertThrows<GradleException> { StigCodexPluginContent.read(linked.toPath()) }.message!!)
    }
}
