/*
 * Creates a local bare repository as the remote and a project repository pushed to it. The test
 * checks that stigImportPreflight fails while an untracked file is present and passes once it is
 * removed. It then checks that stigImport commits the file listed in a change manifest and pushes
 * that commit. build.gradle wires the manifest's path into stigImport's changedFilesManifests.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** stigImportPreflight and stigImport on a project in a git repository whose remote is a local bare repository. */
class StigImportTaskTest {
    @TempDir
    lateinit var dir: File

    /**
     * Runs git in workDir with stderr merged into stdout and fails the test on a non-zero exit,
     * with the output as the message; it returns the trimmed output.
     */
    private fun git(workDir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(workDir).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        return out.trim()
    }

    @Test
    fun `the preflight refuses a dirty repository, and stigImport commits and pushes the generated files`() {
        val remote = File(dir, "remote.git").apply { mkdirs() }
        git(remote, "init", "--bare", "-q")
        val build = GradleBuild(File(dir, "plant"))
        // Ignoring Gradle's and Kotlin's working folders keeps the build's own files from making
        // the repository dirty.
        build.file(".gitignore", ".gradle/\nbuild/\n.kotlin/")
        build.file("settings.gradle", "rootProject.name = 'plant'")
        build.file("build.gradle", """
            plugins { id 'ai.melrora.stig' }
            tasks.named('stigImport') { changedFilesManifests.from('build/stig/generate/changes.json') }
        """)
        // A user identity is needed for the commit; push -u sets the upstream that a later push
        // uses.
        listOf(listOf("init", "-q"), listOf("config", "user.email", "ci@example.org"), listOf("config", "user.name", "CI"),
            listOf("remote", "add", "origin", remote.path), listOf("add", "."), listOf("commit", "-q", "-m", "start"),
            listOf("push", "-q", "-u", "origin", "HEAD")).forEach { git(build.dir, *it.toTypedArray()) }

        build.file("notes.txt", "uncommitted")
        val refused = build.run("stigImportPreflight", succeed = false)
        // "?? notes.txt" is git's porcelain status line for an untracked file, quoted in the
        // refusal.
        assertTrue("stigImport requires clean configured source repositories" in refused && "?? notes.txt" in refused, refused)
        File(build.dir, "notes.txt").delete()
        build.run("stigImportPreflight")

        // What a generating task leaves: the file and its change manifest.
        build.file("spec/Pump.kt", "package spec")
        // The manifest names the task, the canonical project folder and the changed files relative
        // to that folder.
        build.file("build/stig/generate/changes.json", """
            {"schemaVersion": 1, "taskPath": ":generate", "projectDirectory": "${build.dir.canonicalPath}", "changedFiles": ["spec/Pump.kt"]}
        """)
        build.run("stigImport")
        // Both checks read the remote, so they pass only if the commit was pushed.
        assertEquals("chore(stig): update imported specifications and source-code-analysis harnesses", git(remote, "log", "-1", "--format=%s"))
        assertEquals("package spec", git(remote, "show", "HEAD:spec/Pump.kt"))
    }
}
