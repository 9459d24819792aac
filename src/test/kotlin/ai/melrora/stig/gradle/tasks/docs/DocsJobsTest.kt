/*
 * Runs the documentation, problem-listing, preview-server and publishing tasks in real Gradle
 * builds. Most tests call `project()`, which writes a fresh two-element project into the JUnit
 * temp directory and commits it to a new git repository. Each test then edits files and runs tasks
 * through GradleBuild. The project resolves stig-core from a local Maven repository. `git` runs
 * the git command line in a given directory and fails the test on a non-zero exit. The server test
 * instead copies the example with Bazel stubs and uses a JDK that has jwebserver; `get` probes the
 * server and returns -1 on any failure.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.tasks.analysis.removeBazelOutputsAndCleanUp
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The docs jobs (registerGroupDocs) on a project like the example, a git repository with the elements pump and
 * valve, where valve's requirement breaks a model rule (requirement-asil-matches-element, MODERATE).
 */
class DocsJobsTest {
    /**
     * JUnit injects a fresh temporary directory for each test method and deletes it afterwards.
     */
    @TempDir
    lateinit var dir: File

    private fun project() = GradleBuild(dir).apply {
        // An absolute URI, so the repository is found no matter which directory the build runs in.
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
        // Both components are ASIL D. pump's requirement is D and valve's is B, so only valve's
        // requirement breaks the element rule.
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
        // Starts the repository on branch main.
        git("init", "-q", "-b", "main")
        git("add", "-A")
        // The identity is passed with the command, so the commit does not depend on the machine's
        // git configuration.
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "plant")
    }

    /**
     * Merging stderr into stdout returns all of git's text, which becomes the assertion message on
     * failure; the output is read fully before waitFor.
     */
    private fun git(vararg args: String, at: File = dir): String {
        val process = ProcessBuilder(listOf("git") + args).directory(at).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        return out
    }

    @Test
    fun `stigGenerateMarkdown writes the module pages and the root aggregate, the SARIF aggregate merges the producers, statistics list no run plan`() {
        val build = project()
        // An element's diagram appendix in the same build: the root's Markdown, which reads its output, runs after it.
        build.run(":pump:stigGenerateDiagramAppendix", "stigGenerateMarkdown", "stigAggregateProblemsSarif", "stigCollectAnalysisStatistics")
        // The module pages: listings, check results with valve's finding, issues.
        assertTrue(File(dir, "valve/build/docs/valve/requirements/Requirements.md").isFile)
        assertTrue("requirement-asil-matches-element" in build.read("valve/build/docs/valve/requirements/ValveCheckResults.md"))
        // pump has no problems, so its issues file is an empty JSON array followed by a newline.
        assertEquals("[]\n", build.read("pump/build/stig/issues/issues.json"))
        // The root aggregate: the root page with the authored introduction, issues and the project's model-check table with valve's finding.
        assertTrue("The plant." in build.read("build/stig/dokka/provenance/project_root_extra.md"))
        assertTrue(File(dir, "build/stig/issues/issues.md").isFile)
        assertTrue("requirement-asil-matches-element" in build.read("build/stig/model-check/project--model-check-table.json"))
        // The finding that valve's and the root's stigCheckModel both report stands once in the SARIF.
        val sarif = build.read("build/stig/stigAggregateProblemsSarif/stig-problems.sarif")
        // The rule id has to occur exactly once in the SARIF, although two stigCheckModel runs
        // report the finding.
        assertEquals(1, Regex("\"ruleId\":\"specification/requirement-asil-matches-element\"").findAll(sarif).count(), sarif)
        // An element whose analysis is on but has not run: no run plan.
        build.file("valve/build.gradle", build.read("valve/build.gradle") +
            "stig { element { e -> e.analyzerExecution { x -> x.dataAndControlFlowAnalysis { d -> d.enabled = true } } } }")
        build.run("stigCollectAnalysisStatistics")
        val statistics = build.read("build/stig/statistics.json")
        assertTrue("\"status\" : \"NO_RUN_PLAN\"" in statistics, statistics)
    }

    @Test
    fun `stigGenerateDiagramAppendix writes the placeholder page of an element without diagrams and sweeps its stale assets`() {
        val build = project()
        // A stale asset is put in place before the run, so the sweep has something to remove.
        build.file("pump/build/docs/pump/analysis/pump--stale.svg", "<svg/>")
        build.run(":pump:stigGenerateDiagramAppendix")
        // pump has no diagrams, so the page is the package heading followed by the placeholder
        // line.
        assertEquals("# Package pump.analysis\n\n_No diagrams were generated._\n\n", build.read("pump/build/docs/pump/analysis/diagrams.md"))
        assertFalse(File(dir, "pump/build/docs/pump/analysis/pump--stale.svg").exists())
        // The problems file exists and is empty, which means no problems.
        assertEquals("", build.read("pump/build/stig/stigGenerateDiagramAppendix/problems.jsonl"))
    }

    @Test
    fun `stigListProblems generates the HTML site without an excluded module and lists the problems of a severity`() {
        val build = project()
        // Gradle applies a task option to the task named just before it: --severity goes to
        // stigListProblems and --exclude to stigGenerateHtml.
        val out = build.run("stigListProblems", "--severity=MODERATE", "stigGenerateHtml", "--exclude=:pump")
        // The site: the STIG plugin's pages for valve's model entities, its issues page and navigation; no pump.
        val html = File(dir, "build/dokka/html")
        assertTrue(File(html, "valve/valve.requirements/flow.html").isFile)
        assertTrue(File(html, "issues.html").isFile)
        // Searches both navigation.html and the files of the navigation directory; `!!` requires
        // that directory to exist.
        assertTrue("valve.requirements" in File(html, "navigation.html").readText() + File(html, "navigation").listFiles()!!.joinToString { it.readText() })
        assertFalse(File(html, "pump").exists())
        // The root page shows the authored docs/dokka-root.md.
        assertTrue("The plant." in File(html, "index.html").readText())
        // The listing: all problems in the aggregate, valve's finding selected, nothing of another severity.
        assertTrue("requirement-asil-matches-element" in build.read("build/stig/stigListProblems/all-problems.json"))
        // Keeps only the output lines that start with a severity name followed by a space.
        val listed = out.lines().filter { Regex("^(CRITICAL|HIGH|MODERATE|LOW|INFO) ").containsMatchIn(it) }
        assertTrue(listed.any { it.startsWith("MODERATE SPECIFICATION :valve") && "requirement-asil-matches-element" in it }, out)
        assertTrue(listed.all { it.startsWith("MODERATE ") }, out)
    }

    @Test
    fun `stigGenerateHtml of a module cuts a string attribute of an entity from another module at the text limit of that module`() {
        val build = project()
        // Sets pump's text limit to 4 characters.
        build.file("pump/build.gradle", build.read("pump/build.gradle") + "stig { modelDocumentation { d -> d.maxTextLength = 4 } }")
        build.file("pump/src/main/kotlin/pump/requirements/Shared.kt", """
            package pump.requirements

            import ai.melrora.stig.metamodels.highway.Requirement
            import pump.context.pump

            val shared = listOf(Requirement(name = "Base", element = pump, description = "Keeps the flow steady"))
        """)
        // valve depends on pump, so valve's code can refer to pump's shared requirements.
        build.file("valve/build.gradle", build.read("valve/build.gradle") + "dependencies { implementation project(':pump') }")
        val requirements = "valve/src/main/kotlin/valve/requirements/Requirements.kt"
        // Links valve's requirement to pump's shared list, so pump's entity is shown on valve's
        // page.
        build.file(requirements, build.read(requirements).replace("element = valve)", "element = valve, derivedFrom = pump.requirements.shared)"))
        build.run(":valve:stigGenerateHtml")
        // Base, held by valve's requirement, is shown on valve's page with pump's limit.
        val page = build.read("valve/build/dokka/module-preview/valve/valve.requirements/flow.html")
        // With pump's limit of 4, the description keeps its first 3 characters and ends with an
        // ellipsis: 3 + 1 = 4.
        assertTrue("Kee\u2026" in page, page)
        assertFalse("Keeps the flow steady" in page, page)
    }

    /** Temurin 25, which has jwebserver (Java 17 has none), runs these builds. */
    private val jdkWithJwebserver = mapOf("JAVA_HOME" to File("/usr/lib/jvm").listFiles()!!.sorted()
        .first { File(it, "bin/jwebserver").isFile }.path)

    /**
     * Returns the status code of a GET, or -1 when the request throws, as it does when nothing
     * listens on the port.
     */
    private fun get(url: String): Int = runCatching {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }.getOrDefault(-1)

    @Test
    fun `stigGenerateHtml --serve on the example starts a preview server that stigStopHtmlServer stops, and stigServeHtml serves the tree`() {
        // A copy of the example, whose element runs its source analysis (Bazel behind stubs/bazel).
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        val build = GradleBuild(File(dir, "example"))
        val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
        // Passes the local repositories of the code analyzer and stig-core as Gradle properties.
        val repos = arrayOf("-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, "-PstigCoreRepo=" + File("target/stig-core-repo").absolutePath)
        // Binding port 0 lets the OS pick a free port; the socket is closed so the preview server
        // can take the port.
        val port = ServerSocket(0).use { it.localPort }
        // Appends the chosen port to the preview server's configuration.
        build.file("build.gradle", build.read("build.gradle") + "stigProject { generateHtml { h -> h.jwebserver { j -> j.port = $port } } }")
        // Gradle 8.11's Groovy reads no Java 25 classes: a build on Java 17 compiles the build scripts first.
        build.run("stigGenerateHtml", *repos, env = env)
        // The --serve run uses the JDK that has jwebserver, and prints the URL of the server it
        // starts.
        val out = build.run("stigGenerateHtml", "--serve", *repos, env = env + jdkWithJwebserver)
        // Captures the announced URL, which has to use the chosen port; a null result means no
        // such line was printed.
        val url = Regex("managed preview server started at (http://127\\.0\\.0\\.1:$port/\\S*)").find(out)?.groupValues?.get(1)
        assertTrue(url != null, out)
        assertEquals(200, get("http://127.0.0.1:$port/index.html"))
        assertTrue("stopped managed preview server" in build.run("stigStopHtmlServer", env = jdkWithJwebserver))
        // After the stop, the GET fails, so `get` returns -1.
        assertEquals(-1, get("http://127.0.0.1:$port/index.html"))
        // stigServeHtml serves in the foreground until stopped.
        val serve = build.start("stigServeHtml", env = jdkWithJwebserver)
        try {
            // Polls every 500 ms for up to 120 seconds, and stops early when the process exits.
            val until = System.currentTimeMillis() + 120_000
            while (get("http://127.0.0.1:$port/index.html") != 200 && serve.isAlive && System.currentTimeMillis() < until) Thread.sleep(500)
            assertEquals(200, get("http://127.0.0.1:$port/index.html"))
        } finally {
            // Child processes are destroyed before the parent, because the server runs beneath the
            // Gradle process; waitFor then waits for the parent to exit.
            serve.descendants().forEach { it.destroy() }
            serve.destroy()
            serve.waitFor()
            // Removes the copy's Bazel outputs and the copy itself.
            removeBazelOutputsAndCleanUp(build.dir, build.dir)
        }
    }

    @Test
    fun `stigPublishHtml publishes two versions to the pages branch of a bare remote and prunes the older one`() {
        val build = project()
        // A bare repository inside the project directory serves as the pages remote.
        val remote = File(dir, "pages.git")
        git("init", "-q", "--bare", remote.path)
        build.file("build.gradle", "plugins { id 'ai.melrora.stig' }\nstigProject { publish { p -> p.pagesSubdir = 'docs/plant' } }")
        // Ignoring the bare repository keeps it out of the commit below.
        build.file(".gitignore", "pages.git/")
        git("add", "-A")
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "publish")
        git("remote", "add", "origin", "file://${remote.path}")
        // Lists every file on the remote's gh-pages branch.
        fun published() = git("ls-tree", "-r", "--name-only", "gh-pages", at = remote)
        // Each run sets the project version with -P, and that version names the published
        // directory.
        build.run("-Pversion=1.0.0", "stigPublishHtml")
        build.run("-Pversion=1.1.0", "stigPublishHtml")
        assertTrue("docs/plant/versions/1.0.0/index.html" in published(), published())
        assertTrue("docs/plant/versions/1.1.0/index.html" in published(), published())
        // The pruning run must remove 1.0.0 and leave the new 1.2.0 in place.
        build.run("-Pversion=1.2.0", "stigPublishHtml", "--prune-all-in-project")
        assertFalse("versions/1.0.0/" in published(), published())
        assertTrue("docs/plant/versions/1.2.0/index.html" in published(), published())
    }
}
