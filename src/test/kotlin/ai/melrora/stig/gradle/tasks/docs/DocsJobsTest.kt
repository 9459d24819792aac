package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * The docs jobs (registerGroupDocs) on a project like the example, a git repository with the elements pump and
 * valve, where valve's requirement breaks a model rule (requirement-asil-matches-element, MODERATE).
 */
class DocsJobsTest {
    @TempDir
    lateinit var dir: File

    private fun project() = GradleBuild(dir).apply {
        val stigCore = File("target/stig-core-repo").absoluteFile.toURI()
        file("settings.gradle", """
            rootProject.name = 'plant'
            include ':pump'
            include ':valve'
            dependencyResolutionManagement { repositories { maven { url = uri('$stigCore') }; mavenCentral() } }
        """)
        file("gradle.properties", "kotlin.compiler.execution.strategy=out-of-process\nversion=1.0.0")
        file("build.gradle", "plugins { id 'ai.melrora.stig' }")
        file("docs/dokka-root.md", "# Module plant\n\nThe plant.")
        mapOf("pump" to "D", "valve" to "B").forEach { (name, asil) ->
            // No source analysis: stigCheckConfig, which the SARIF aggregate runs, wants a native build for one.
            file("$name/build.gradle", """
                plugins { id 'ai.melrora.stig' }
                kotlin { jvmToolchain(17) }
                stig { element { e -> e.id = '$name'; e.complexityMetrics { c -> c.enabled = false } } }
            """)
            file("$name/src/main/kotlin/$name/context/Context.kt", """
                package $name.context

                import ai.melrora.stig.metamodels.highway.ASIL
                import ai.melrora.stig.metamodels.highway.Component

                val $name = Component(name = "$name", asil = ASIL.D)
            """)
            file("$name/src/main/kotlin/$name/requirements/Requirements.kt", """
                package $name.requirements

                import ai.melrora.stig.metamodels.highway.ASIL
                import ai.melrora.stig.metamodels.highway.Requirement
                import $name.context.$name

                val flow = Requirement(name = "Flow", asil = ASIL.$asil, element = $name)
            """)
        }
        git("init", "-q", "-b", "main")
        git("add", "-A")
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "plant")
    }

    private fun git(vararg args: String, at: File = dir): String {
        val process = ProcessBuilder(listOf("git") + args).directory(at).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        return out
    }

    @Test
    fun `stigGenerateMarkdown writes the module pages and the root aggregate, the SARIF aggregate merges the producers, statistics list no run plan`() {
        val build = project()
        build.run("stigGenerateMarkdown", "stigAggregateProblemsSarif", "stigCollectAnalysisStatistics")
        // The module pages: listings, check results with valve's finding, issues.
        assertTrue(File(dir, "valve/build/docs/valve/requirements/Requirements.md").isFile)
        assertTrue("requirement-asil-matches-element" in build.read("valve/build/docs/valve/requirements/ValveCheckResults.md"))
        assertEquals("[]\n", build.read("pump/build/stig/issues/issues.json"))
        // The root aggregate: the root page with the authored introduction, issues and the project's model-check table with valve's finding.
        assertTrue("The plant." in build.read("build/stig/dokka/provenance/project_root_extra.md"))
        assertTrue(File(dir, "build/stig/issues/issues.md").isFile)
        assertTrue("requirement-asil-matches-element" in build.read("build/stig/model-check/project--model-check-table.json"))
        // The finding that valve's and the root's stigCheckModel both report stands once in the SARIF.
        val sarif = build.read("build/stig/stigAggregateProblemsSarif/stig-problems.sarif")
        assertEquals(1, Regex("\"ruleId\":\"specification/requirement-asil-matches-element\"").findAll(sarif).count(), sarif)
        // An element whose analysis is on but has not run: no run plan.
        build.file("valve/build.gradle", build.read("valve/build.gradle") +
            "stig { element { e -> e.analyzerExecution { x -> x.dataAndControlFlowAnalysis { d -> d.enabled = true } } } }")
        build.run("stigCollectAnalysisStatistics")
        val statistics = build.read("build/stig/statistics.json")
        assertTrue("\"status\" : \"NO_RUN_PLAN\"" in statistics, statistics)
    }
}
