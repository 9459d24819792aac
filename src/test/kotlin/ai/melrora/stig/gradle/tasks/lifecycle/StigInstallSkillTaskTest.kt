package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * `stigInstallSkill` as the plugin registers it, through a real Gradle build, with the `codex` CLI on PATH (`.ci/run`
 * installs it). The user home, the Codex home and the marketplace directory all lie in the test's folder.
 */
class StigInstallSkillTaskTest {
    @TempDir
    lateinit var dir: File

    private val home get() = File(dir, "home")
    private val codexHome get() = File(home, ".codex")
    private val marketplace get() = File(home, "stig")

    /** A project applying the plugin; [stigVersion] replaces the plugin's own version on the task. */
    private fun project(stigVersion: String? = null) = GradleBuild(dir).apply {
        file("settings.gradle", "rootProject.name = 'plant'")
        file("build.gradle", "plugins { id 'ai.melrora.stig' }\n" +
            (stigVersion?.let { "tasks.named('stigInstallSkill') { stigVersion.set('$it') }" } ?: ""))
    }

    private fun GradleBuild.install(vararg options: String, succeed: Boolean = true): String =
        run("stigInstallSkill", "-Duser.home=$home", "--codex-home=$codexHome", *options,
            succeed = succeed, env = mapOf("HOME" to home.path))

    /** Runs the `codex` CLI on the test's Codex home, as the task does. */
    private fun codex(vararg args: String): String {
        codexHome.mkdirs()
        val process = ProcessBuilder(listOf("codex") + args).directory(codexHome)
            .apply { environment()["CODEX_HOME"] = codexHome.path; environment()["HOME"] = home.path }
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        return out
    }

    @Test
    fun `stigInstallSkill registers the packaged marketplace with Codex and installs the verified plugin`() {
        val build = project()
        val version = System.getProperty("stig.version")
        assertTrue("STIG Codex plugin installation finished successfully." in build.install("--no-smoke-test"))

        assertTrue("managedBy=${StigInstallSkillTask::class.qualifiedName}" in File(marketplace, ".stig-install-skill.properties").readText())
        assertTrue("\"root\": \"${marketplace.canonicalPath}\"" in codex("plugin", "marketplace", "list", "--json"))
        assertTrue("\"pluginId\": \"stig@melrora\"" in codex("plugin", "list", "--json"))
        val installed = File(codexHome, "plugins/cache/melrora/stig/$version")
        listOf("specification", "source-analysis", "project").forEach { skill ->
            assertTrue(File(installed, "skills/$skill/SKILL.md").isFile, skill)
        }
        assertEquals(4, File(installed, ".codex-plugin/content.sha256").readLines().size)

        // A second run reuses the registration, replaces the installed plugin, and then stops at the model check:
        // without a console, AUTO login cancels it.
        val again = build.install(succeed = false)
        assertTrue("action=reuse-marketplace-registration" in again)
        assertTrue("action=remove-installed-plugin" in again)
        assertTrue("Installed STIG plugin files verified: $installed" in again)
        assertTrue("STIG plugin files are installed, but Codex login/model access is not verified." in again)
    }

    @Test
    fun `stigInstallSkill leaves alone what it does not own`() {
        File(marketplace, "notes.txt").apply { parentFile.mkdirs(); writeText("mine") }
        val build = project()
        assertTrue("Refusing to replace unmarked directory $marketplace" in build.install("--no-smoke-test", succeed = false))
        assertEquals("mine", File(marketplace, "notes.txt").readText())
        assertFalse(codexHome.exists())
        marketplace.deleteRecursively()

        val mismatch = project("0.0.1").install("--no-smoke-test", succeed = false)
        assertTrue("does not match the resolved STIG Gradle-plugin version '0.0.1'" in mismatch)
        assertFalse(marketplace.exists())

        val other = File(dir, "other").apply { File(this, ".agents/plugins").mkdirs() }
        File(other, ".agents/plugins/marketplace.json").writeText("""{"name": "melrora", "plugins": []}""")
        codex("plugin", "marketplace", "add", other.path)
        val conflict = project().install("--no-smoke-test", succeed = false)
        assertTrue("Codex marketplace 'melrora' is already registered from a different root: $other" in conflict)
        assertFalse(marketplace.exists())
    }
}
