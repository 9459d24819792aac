/*
 * Drives the P6 and P7 stages, and the tasks that read their outputs, through a sequence of Gradle
 * runs on one copy of the example. Each test starts the tasks it checks and relies on Gradle to
 * run or reuse the stages before them. The copy is made lazily, so the first test that touches
 * example creates it. The @Order numbers, not the position in the source, fix the sequence: the
 * replay test runs ninth, and the gap test, which edits the build script and initialises a Git
 * repository, runs last. Most runs pass the analyzer repository as a Gradle property pointing into
 * target/.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.nio.file.Files

/**
 * The source-analysis stages P6 and P7 of the example's element `brake`, run by real Gradle builds of a copy of the
 * example after the stages before them (Bazel behind stubs/bazel, LLVM 19), then the docs jobs that read their outputs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigAnalyzerRunStagesTest {
    private val dir: File = Files.createTempDirectory("stig-analyzer-run").toFile()

    /**
     * Lazy, so the copy is made on first access inside a test rather than when the class is
     * constructed; if no test touched it, teardown would trigger the copy.
     */
    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        GradleBuild(File(dir, "example"))
    }
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    private fun stage(name: String) = File(example.dir, "brake/build/stig/$name")
    private fun json(file: File) = jacksonObjectMapper().readTree(file)

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(1)
    fun `P6 points each run of the plan at an llvm-extract slice holding its entry point, sources and sink`() {
        example.run(":brake:stigAnalysisP6SliceAnalyzerInput", env = env)
        val slice = stage("stigAnalysisP6SliceAnalyzerInput")
        // single() fails unless the sliced plan holds exactly one run.
        val run = json(File(slice, "stig_analyzer_runs.sliced.json")).single()
        val module = File(run["moduleBc"].asText())
        // The expected path is built from the run's moduleId; for example, an id X gives
        // sliced/modules/module-X.bc under the stage directory.
        assertEquals(File(slice, "sliced/modules/module-${run["moduleId"].asText()}.bc"), module)
        // The analyzer's arguments must name that same sliced module.
        assertTrue("--module=$module" in run["args"].map { it.asText() }, "$run")
        // Compared as sets, so order is ignored, but any extra or missing function fails the
        // check.
        assertEquals(
            setOf("_ZN5brake4stepEv", "_ZN5brake17readPedalPositionEv", "_ZN5brake14readWheelSpeedEv", "_ZN5brake20applyCaliperPressureEi"),
            run["functions"].map { it.asText() }.toSet(),
        )
        val profile = json(File(slice, "sliced/module_profiles.json")).single()
        // The profile must refer to the same module file that the run uses.
        assertEquals(module.path, profile["moduleBc"].asText())
    }

    @Test
    @Order(2)
    fun `P6 runs the analyzer of the root's stigSetupAnalyzer and finds the pedal's flow to the caliper, not the wheel speed's`() {
        // The property is an absolute path because the build runs in the copy's directory, where a
        // relative target/ would not resolve.
        example.run(":brake:stigAnalysisP6RunAnalyzer", "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env)
        val out = File(stage("stigAnalysisP6RunAnalyzer"), "analyzer")
        // single() requires exactly one sink in this run's result.
        val sink = json(File(out, "data-and-control-flow-B/analysis-data-and-control-flow-B.json"))["sinks"].single()
        assertEquals("_ZN5brake20applyCaliperPressureEi", sink["calleeSymbol"].asText())
        assertTrue(sink["leaked"].asBoolean(), "$sink")
        val facts = sink["dataFlowDAG"]["states"].map { it["fact"].asText() }
        // The flow must pass through pedalToPressure, and no state may mention the wheel-speed
        // reader or showSpeed, so the two inputs are told apart.
        assertTrue(facts.any { "pedalToPressure" in it } && facts.none { "readWheelSpeed" in it || "showSpeed" in it }, "$facts")
        // last() takes the final log entry, the one for the finished run.
        val finished = json(File(out, "stig_analyzer_run_log.json")).last()
        assertEquals("OK", finished["status"].asText())
        // A SHA-256 written in hex has 64 characters, so the length shows the module hash was
        // recorded in full.
        assertEquals(64, finished["runtimeStatistics"]["moduleSha256"].asText().length, "$finished")
        assertEquals(1, json(File(stage("stigAnalysisP6RunAnalyzer"), "runtime-statistics.json"))["schemaVersion"].asInt())
    }

    @Test
    @Order(3)
    fun `P7 lists every function of the analyzer input with the transformation applied to it`() {
        example.run(":brake:stigAnalysisP7GenerateAppliedTransformations", "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env)
        val report = json(File(stage("stigAnalysisP7GenerateAppliedTransformations"), "applied_transformations.json"))
        val names = report["entries"].map { it["name"].asText() }
        assertTrue("_ZN5brake4stepEv" in names && "_ZN5brake20applyCaliperPressureEi" in names, "$names")
        // Each function gets one entry, so the number of entries equals the summary's P5 function
        // count.
        assertEquals(names.size, report["summary"]["p5FunctionCount"].asInt())
        assertEquals(0, report["summary"]["transformedFunctionCount"].asInt())
        // Nothing in this example is transformed, so every entry must be marked NOT_TRANSFORMED.
        assertTrue(report["entries"].all { !it["transformed"].asBoolean() && it["kind"].asText() == "NOT_TRANSFORMED" })
        // The analyses that reached the functions: P6's run of the caliper's sink.
        assertEquals(6, report["summary"]["dataAndControlFlowUsedFunctionCount"].asInt())
    }

    @Test
    @Order(9)
    fun `P6 replays the element's stigCheckAnalysis configuration evidence and finds the same flow`() {
        // Reduces a result to its leak flag and its set of facts, so the two runs compare equal
        // whatever the order of their states.
        fun sink(file: File) = json(file)["sinks"].single().let { it["leaked"].asBoolean() to it["dataFlowDAG"]["states"].map { s -> s["fact"].asText() }.toSet() }
        val run = "data-and-control-flow-B/analysis-data-and-control-flow-B.json"
        // The replay reruns P6, which removes the normal run's outputs first.
        val normal = sink(File(stage("stigAnalysisP6RunAnalyzer"), "analyzer/$run"))
        val zips = File(dir, "zips")
        // Writes the configuration-only archive into zips; listFiles()!!.single() below requires
        // exactly one file there.
        example.run("stigCheckAnalysis", "--configuration-only", "--zip", "--zip-directory=$zips", env = env)
        val replay = File(dir, "replay")
        // The replay writes to its own directory, and the normal result was read before this run,
        // so the two can be compared.
        example.run(
            ":brake:stigAnalysisP6RunAnalyzer", "--start-with=transformed", "--from=${zips.listFiles()!!.single()}", "--output-directory=$replay",
            "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env,
        )
        assertEquals(normal, sink(File(replay, run)))
        // The replay's log ends with PASSED, where the normal run's log ends with OK.
        assertEquals("PASSED", json(File(replay, "stig_analyzer_run_log.json")).last()["status"].asText())
    }

    @Test
    @Order(4)
    fun `P7 draws the data- and control-flow diagrams of the analyzer run`() {
        example.run(":brake:stigAnalysisP7GenerateDiagrams", "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env)
        // Maps each SVG to the name of its grandparent directory, so the set holds the diagram
        // kinds drawn, however many files each kind has.
        val svgs = stage("stigAnalysisP7GenerateDiagrams").walkTopDown().filter { it.extension == "svg" }.map { it.parentFile.parentFile.name }.toSet()
        assertEquals(setOf("data_flow_diagram", "control_flow_diagram"), svgs)
    }

    @Test
    @Order(5)
    fun `P7 measures the example's functions with clang-tidy and collects their descriptions`() {
        example.run(":brake:stigAnalysisP7CollectMetrics", ":brake:stigAnalysisP7CollectDescriptions", env = env)
        val metrics = json(File(stage("stigAnalysisP7CollectMetrics"), "function_metrics.json"))["functions"]
        // single() requires exactly one metrics entry named pedalToPressure.
        val pedal = metrics.single { it["function"].asText() == "pedalToPressure" }
        assertTrue(pedal["file"].asText().endsWith("brake/controller.cc"), "$pedal")
        // Two nested conditional operators: +1, then +1 and +1 for the nesting.
        assertEquals(3, pedal["metrics"]["raw"]["cognitiveComplexity"].asInt(), "$pedal")
        assertEquals(1, pedal["metrics"]["raw"]["parameters"].asInt(), "$pedal")
        val descriptions = json(File(stage("stigAnalysisP7CollectDescriptions"), "function_descriptions.json"))["functions"]
        // Descriptions are keyed by the qualified name including the anonymous namespace, while
        // the metrics above use the plain name.
        assertEquals(
            "The pedal travel as a caliper pressure, limited to 0..kMaxPressure.",
            descriptions.single { it["function"].asText() == "brake::(anonymous namespace)::pedalToPressure" }["description"].asText(),
        )
    }

    @Test
    @Order(6)
    fun `stigSelfTest passes on the element's analysis run`() {
        val out = example.run(":brake:stigSelfTest", "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env)
        assertTrue(":brake:stigSelfTest: the STIG analysis passed" in out, out)
    }

    @Test
    @Order(7)
    fun `the diagram appendix shows the diagrams P7 drew for the sink, and the statistics count P6's run as current`() {
        example.run(":brake:stigGenerateDiagramAppendix", "stigCollectAnalysisStatistics", "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, env = env)
        val pages = File(example.dir, "brake/build/docs/brake/analysis")
        // Resolves each SVG named in an img tag of diagrams.md against the pages directory; the
        // list must be non-empty, and every image must mention the caliper's sink.
        val images = Regex("<img src=\"([^\"]+\\.svg)\"").findAll(File(pages, "diagrams.md").readText()).map { File(pages, it.groupValues[1]) }.toList()
        assertTrue(images.isNotEmpty() && images.all { "applyCaliperPressure" in it.readText() }, "$images")
        val problems = File(stage("stigGenerateDiagramAppendix"), "problems.jsonl").readText()
        // The appendix must record no problem that mentions LLVM IR.
        assertTrue("for LLVM IR" !in problems, problems)
        // The root's statistics must list exactly one module, with status COMPLETED.
        val statistics = json(File(example.dir, "build/stig/statistics.json"))["modules"].single()
        assertEquals("COMPLETED", statistics["status"].asText(), "$statistics")
    }

    /**
     * Spread with * into the runs that also compile against the core repository.
     */
    private val repos = arrayOf(
        "-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath,
        "-PstigCoreRepo=" + File("target/stig-core-repo").absolutePath,
    )

    @Test
    @Order(8)
    fun `the flow-error check reads the appendix's sink-status table, whose expected flow is present, and archives its evidence`() {
        example.run(":brake:stigCheckAnalysisFlowErrors", *repos, env = env)
        val out = stage("stigCheckAnalysisFlowErrors")
        // Exactly one table holding exactly one sink row.
        val row = json(File(out, "tabulator_tables.json")).single()["rows"].single()
        assertEquals("data flow present", row["verdict"].asText())
        assertEquals(0, json(File(out, "flow_gaps.json"))["count"].asInt())
        val manifest = json(File(out, "evidence_manifest.json"))
        assertEquals(0, manifest["gapCount"].asInt())
        assertTrue(manifest["files"].any { it["path"].asText() == "report/diagrams.md" }, "$manifest")
        assertTrue(File(out, "brake-flow-gap-evidence.zip").isFile)
    }

    @Test
    @Order(10)
    fun `stigAnalyzeGap maps the caliper's absent expected flow to its analyzer run and force-adds the element's archive`() {
        // Without the pedal source only the wheel speed, which never reaches the caliper, is followed.
        val build = File(example.dir, "brake/build.gradle")
        // The replaced text must match the build script exactly; otherwise nothing is removed and
        // the flow would stay present.
        build.writeText(build.readText().replace("p.source('brake::readPedalPosition()', null, null, ai.melrora.stig.gradle.dsl.SourceUsage.USED)", ""))
        // The task needs a Git repository to add its archive to; waitFor makes sure init finishes
        // before the build starts.
        ProcessBuilder("git", "init", "-q").directory(example.dir).start().waitFor()
        val log = example.run(":stigAnalyzeGap", *repos, env = env)
        val gap = json(File(stage("stigAnalyzeGap"), "flow_gaps.json"))["gaps"].single()
        assertEquals("data flow not present", gap["verdict"].asText())
        assertEquals("data-and-control-flow-B", gap["runStem"].asText())
        assertEquals(listOf("_ZN5brake20applyCaliperPressureEi"), gap["sinkSymbols"].map { it.asText() })
        // git ls-files lists indexed files, so finding the archive there shows it was added to the
        // index.
        val staged = ProcessBuilder("git", "ls-files").directory(example.dir).start().inputStream.bufferedReader().readText()
        assertTrue("brake/build/stig/stigAnalyzeGap/brake-flow-gap-evidence.zip" in staged, staged)
        assertTrue("Git: archives were force-added" in log, log)
    }
}
