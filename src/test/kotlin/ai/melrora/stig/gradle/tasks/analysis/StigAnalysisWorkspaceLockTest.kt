/*
 * Tests the analysis workspace lock and the P1 patch stage on fresh copies of the example in a
 * JUnit temporary directory. The lock test holds an operating-system file lock on the checkout's
 * lock file through a java.nio FileChannel and runs the P1 task, expecting it to fail. After
 * releasing the lock it runs the same task again and expects the stage's marker. The two patch
 * tests share patching, which copies the example and appends Gradle configuration that adds one
 * patch spec to each StigBuildPatchCodeTask of the element.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * An analysis stage of the example's element runs under the checkout's workspace lock (`stigLockAnalysisWorkspace`);
 * its P1 stage applies the configured patches.
 */
class StigAnalysisWorkspaceLockTest {
    @Test
    fun `a second build of the checkout stops before an analysis stage while the lock is held`(@TempDir dir: File) {
        val source = File("example")
        // onEnter prunes whole build and .gradle subtrees, so outputs and Gradle state from
        // earlier runs of the example do not reach the copy.
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, it.relativeTo(source).path)) }
        val example = GradleBuild(dir)
        // FileChannel.open with CREATE makes the file but not its parent, and the copy left out
        // .gradle, so mkdirs creates it first.
        val lockFile = File(dir, ".gradle/stig-analysis-workspace.lock").apply { parentFile.mkdirs() }
        FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                val refused = example.run(":brake:stigAnalysisP1PatchNativeSources", succeed = false)
                assertTrue("Another STIG analysis build is using this checkout" in refused, refused)
            }
        }
        // The refused build must not have applied the patch; the same marker then shows that the
        // unlocked run did.
        assertTrue(!File(dir, "brake/build/stig/stigAnalysisP1PatchNativeSources/patch.marker").exists())
        example.run(":brake:stigAnalysisP1PatchNativeSources")
        assertTrue(File(dir, "brake/build/stig/stigAnalysisP1PatchNativeSources/patch.marker").isFile)
    }

    /** A copy of the example whose element's P1 patch stage applies [patch], a `StigPatchSpec` in Groovy. */
    private fun patching(dir: File, patch: String): GradleBuild {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, it.relativeTo(source).path)) }
        // The appended Groovy runs after the element's own configuration, and configureEach
        // reaches every task of that type, so each one gets this extra patch.
        File(dir, "brake/build.gradle").appendText("\ntasks.withType(ai.melrora.stig.gradle.tasks.analysis.StigBuildPatchCodeTask)" +
            ".configureEach { t -> t.patches.add(new ai.melrora.stig.gradle.tasks.StigPatchSpec($patch)) }\n")
        return GradleBuild(dir)
    }

    @Test
    fun `the P1 patch stage skips an optional patch whose target is missing`(@TempDir dir: File) {
        val out = patching(dir, "file('gone.cc'), 'a', 'b', false, null, false, null, null")
            .run(":brake:stigAnalysisP1PatchNativeSources")
        assertTrue("target missing; skipping gone.cc" in out, out)
    }

    @Test
    fun `the P1 patch stage inserts a content file with dollar signs as it stands`(@TempDir dir: File) {
        val example = patching(dir, "file('patched.txt'), 'old', '{{CONTENT}}', true, null, true, null, file('content.inc')")
        example.file("brake/patched.txt", "old")
        // The Kotlin escape puts a literal dollar sign in the file; the assertion expects the
        // target to hold the content file's text as written, plus a newline.
        example.file("brake/content.inc", "cost = \$total;")
        example.run(":brake:stigAnalysisP1PatchNativeSources")
        assertEquals("cost = \$total;\n", example.read("brake/patched.txt"))
    }
}
