/*
 * Runs real Gradle builds through GradleBuild in a temporary directory to check the stig and
 * stigProject DSLs. The builds cover group placement that elements inherit, rejection of unknown
 * group and repo names, absolute repo roots, and the output of stigListElements. project() writes
 * a shared three-project build. Each test edits it by overwriting single files and then runs
 * tasks, reading output or generated files back.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The element configuration of `stig { element { } }` and `stigProject { }`, through real Gradle builds. */
class StigDslTest {
    @TempDir
    lateinit var dir: File

    /** A root declaring group `brakes` (STIG_SUBDIR placement) and two of its elements: `pump` sets no placement, `valve` DIRECT. */
    private fun project() = GradleBuild(dir).apply {
        file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump', ':valve'")
        // The root declares group brakes with STIG_SUBDIR placement. pump inherits it and valve
        // overrides it.
        file("build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stigProject {
                group('brakes') { g -> g.placement = ai.melrora.stig.engine.config.StigElementPlacement.STIG_SUBDIR }
            }
        """)
        file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig { element { e -> e.groupName = 'brakes' } }
        """)
        file("valve/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig {
                element { e ->
                    e.groupName = 'brakes'
                    e.placement = ai.melrora.stig.engine.config.StigElementPlacement.DIRECT
                }
            }
        """)
    }

    @Test
    fun `a group's placement reaches an element that sets none, and an element's own placement wins`() {
        val build = project()
        build.run(":pump:stigAnalyzeComplexityAndFlow", ":valve:stigAnalyzeComplexityAndFlow")
        // STIG_SUBDIR puts pump's generated analysis under pump/stig/, while DIRECT puts valve's
        // directly under valve/src.
        assertTrue(File(dir, "pump/stig/src/main/kotlin/pump/analysis/PumpComplexity.kt").isFile)
        assertTrue(File(dir, "valve/src/main/kotlin/valve/analysis/ValveComplexity.kt").isFile)
    }

    @Test
    fun `an element naming an undeclared group or repo fails the build`() {
        val build = project()
        // pump now names group pumps, which the root never declares, so even configuring for help
        // must fail.
        build.file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig { element { e -> e.groupName = 'pumps' } }
        """)
        val out = build.run("help", succeed = false)
        assertTrue("Element ':pump' references unknown group 'pumps'" in out, out)

        // Repo names are checked the same way; the root declares no repo firmware.
        build.file("pump/build.gradle", """
            plugins { id 'ai.melrora.stig' }
            stig { element { e -> e.repoName = 'firmware' } }
        """)
        val repoOut = build.run("help", succeed = false)
        assertTrue("Element ':pump' references unknown repo 'firmware'" in repoOut, repoOut)
    }

    @Test
    fun `a repo's absolute root stays as given`() {
        val root = File(dir, "fw").canonicalPath
        val build = project()
        // Appends a line to the root script that declares repo fw with an absolute root and prints
        // its rootDir. The printed path must equal the canonical path exactly.
        build.file("build.gradle", build.read("build.gradle") + "println 'fw root: ' + stigProject.repo('fw') { r -> r.root = '$root' }.rootDir")
        val out = build.run("help")
        assertTrue("fw root: $root\n" in out, out)
    }

    @Test
    fun `stigListElements lists the configured elements with their group`() {
        val out = project().run("stigListElements")
        // Each dot matches the single separator character between padded columns: name, group,
        // type, project path and directory.
        assertTrue(Regex("""pump +. brakes +. COMPONENT +. :pump +. pump """).containsMatchIn(out), out)
        assertTrue(Regex("""valve +. brakes +. COMPONENT +. :valve +. valve """).containsMatchIn(out), out)
    }
}
