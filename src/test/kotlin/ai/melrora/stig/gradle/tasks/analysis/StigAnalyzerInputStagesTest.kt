/*
 * Runs one Gradle build of a temporary copy of the example in @BeforeAll, then checks each stage's
 * outputs in a fixed order. PER_CLASS lets the non-static setup and teardown share dir and example
 * with the tests. The order matters because tests 8 and 9 edit the copied sources: test 8 adds an
 * undefined calibrate, and test 9 rewrites it into a defined function with C linkage and declares
 * it as a source. removeBazelOutputsAndCleanUp, which the other test classes here also call, tears
 * the copy down.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.nio.file.Files

/**
 * P4, the interface inventory and harness of the example's activity, P5 to the run plan, the symbol-completeness
 * check and the specification import of the example's element `brake`, run by one real Gradle build of a copy of the
 * example (Bazel behind stubs/bazel, LLVM 19); each test reads one job's outputs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigAnalyzerInputStagesTest {
    /**
     * One directory serves the whole class; the copy lives in its example subdirectory, so cleanup
     * is given both paths.
     */
    private val dir: File = Files.createTempDirectory("stig-analyzer-input").toFile()
    private val example = GradleBuild(File(dir, "example"))
    /**
     * stubs/bazel comes before the inherited PATH, so a bazel in that directory is found before
     * any installed one.
     */
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    /**
     * A getter, so each use rebuilds the path from example.dir.
     */
    private val workspace get() = File(example.dir, "native").path
    /**
     * Each stage writes under brake/build/stig/<task name>, which is how every test finds its
     * job's outputs.
     */
    private fun stage(name: String) = File(example.dir, "brake/build/stig/$name")
    private fun json(file: File) = jacksonObjectMapper().readTree(file)

    @BeforeAll
    fun runTheStages() {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(example.dir, it.relativeTo(source).path)) }
        // One invocation runs the three named tasks and, through their dependencies, the earlier
        // stages whose outputs tests 1 to 7 read.
        example.run(":brake:stigAnalysisP5GenerateAnalyzerRunPlan", ":brake:stigCheckP5SymbolCompleteness", ":brake:stigImportSpecification", env = env)
    }

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(1)
    fun `P4 selects the software under analysis by its target source tree`() {
        // Expects the three units in exactly this order, one absolute path per line; joinToString
        // leaves no trailing newline, and readText must match exactly.
        assertEquals(
            listOf("brake_activity.cpp", "controller.cc", "io.cc").joinToString("\n") { "$workspace/brake/$it" },
            File(stage("stigAnalysisP4SelectSoftwareUnderAnalysis"), "compilation_units.txt").readText(),
        )
    }

    @Test
    @Order(2)
    fun `the interface inventory reads the topics' fields from the activity header and compiles them`() {
        val inventory = json(File(stage("stigExtractAnalysisInterfaceInventory"), "source_interface_inventory.json"))
        assertEquals("step", inventory["cycleMethod"].asText())
        assertEquals(
            listOf("T1 PedalInput SUBSCRIBED position:int", "T2 WheelSpeed SUBSCRIBED kmh:int", "T3 CaliperCommand PUBLISHED bar:int"),
            inventory["topics"].map { t -> "${t["id"].asText()} ${t["name"].asText()} ${t["direction"].asText()} " +
                t["fields"].joinToString(",") { "${it["name"].asText()}:${it["type"].asText()}" } },
        )
        // The header must yield no diagnostics at all; on failure the message prints the whole
        // inventory.
        assertEquals(0, inventory["diagnostics"].size(), "$inventory")
    }

    @Test
    @Order(3)
    fun `the harness drives the activity through init and one cycle and joins the analyzer input`() {
        val harness = stage("stigGenerateAnalysisHarness")
        val source = File(harness, "harness/brake_harness.cpp").readText()
        assertTrue("brake::Controller activity;" in source && "activity.init();" in source && "activity.step(t1, t2, t3);" in source, source)
        assertEquals("harness::run_brake()", json(File(harness, "harness/harness_contract.json"))["generatedLifecycleEntryPoint"].asText())
        // The harness source must also appear among the P5 compile commands, not only in the
        // harness stage.
        val units = File(stage("stigAnalysisP5SelectAnalyzerInputCompileCommands"), "compilation_units.txt").readLines()
        assertTrue(units.any { it.endsWith("brake_harness.cpp") }, "$units")
    }

    @Test
    @Order(4)
    fun `P5 links the analyzer input and keeps what the harness reaches after the transforms`() {
        val untransformed = File(stage("stigAnalysisP5BuildUntransformedAnalyzerInput"), "module.ll").readText()
        assertTrue("@_ZN7harness9run_brakeEv()" in untransformed, "harness entry missing")
        val transformed = stage("stigAnalysisP5ApplyBitcodeTransforms")
        val ll = File(transformed, "module.ll").readText()
        assertTrue("@_ZN5brake4stepEv()" in ll && "@_ZN5brake20applyCaliperPressureEi(" in ll)
        assertTrue(File(transformed, "bitcode_transform_log.json").isFile)
        assertEquals(0, json(File(transformed, "unresolved_application_symbols.json"))["count"].asInt())
    }

    @Test
    @Order(5)
    fun `P5 derives the declared sources and sink and plans one analyzer run from the entry point`() {
        val points = json(File(stage("stigAnalysisP5DeriveInterfacePoints"), "component_interface_points_llvm_symbols.json"))
        assertEquals(3, points["points"].size(), "$points")
        val plan = json(File(stage("stigAnalysisP5GenerateAnalyzerRunPlan"), "stig_analyzer_runs.json"))
        assertEquals(1, plan.size(), "$plan")
        // The message describes the failure case: the problems file must survive the removal of
        // stale configurations.
        assertTrue(File(stage("stigAnalysisP5GenerateAnalyzerRunPlan"), "problems.jsonl").isFile, "problems file removed with the stale configurations")
    }

    @Test
    @Order(6)
    fun `the symbol-completeness check passes on a module that defines every application symbol`() {
        val review = json(File(stage("stigCheckP5SymbolCompleteness"), "p5_symbol_completeness.json"))
        assertEquals("PASS", review["status"].asText(), "$review")
    }

    @Test
    @Order(7)
    fun `the specification import writes the activity's Context with an event for each topic field`() {
        val kotlin = File(stage("stigImportSpecification"), "kotlin/brake/context/Controller.kt").readText()
        assertTrue("class Controller : Component(" in kotlin && "val pedalInputPosition = Event(" in kotlin, kotlin)
        assertTrue("| CaliperCommand.bar | `int` |" in File(stage("stigImportSpecification"), "markdown/Controller.md").readText())
    }

    @Test
    @Order(8)
    fun `a function the code declares but does not define is reported by the symbol-completeness check`() {
        val controller = File(workspace, "brake/controller.cc")
        // Declares calibrate without a body and calls it from step, so the linked module
        // references a symbol that nothing defines.
        controller.writeText(controller.readText().replace("void step() {", "int calibrate();\n\nvoid step() {\n  showSpeed(calibrate());"))
        // Reported HIGH; the element sets no failAt, so the build goes on with a provisional analyzer input.
        val out = example.run(":brake:stigCheckP5SymbolCompleteness", env = env)
        assertTrue("problemId=unresolved-application-symbol" in out, out)
        val review = json(File(stage("stigCheckP5SymbolCompleteness"), "p5_symbol_completeness.json"))
        assertEquals("ACTION_REQUIRED", review["status"].asText())
        assertEquals(listOf("brake::calibrate()" to "NOT_CONFIGURED"), review["symbols"].map { it["symbol"].asText() to it["configurationState"].asText() })
    }

    @Test
    @Order(9)
    fun `P5 resolves a declared source of C linkage, whose LLVM name is its plain name`() {
        val controller = File(workspace, "brake/controller.cc")
        // Turns test 8's undefined calibrate into an extern "C" declaration and defines it in
        // io.cc, so the symbol now resolves; this only works after test 8 has run.
        controller.writeText(controller.readText().replace("int calibrate();", "extern \"C\" int readBrakeSwitch();").replace("calibrate()", "readBrakeSwitch()"))
        File(workspace, "brake/io.cc").appendText("\nextern \"C\" int readBrakeSwitch() { return 1; }\n")
        val build = File(example.dir, "brake/build.gradle")
        // Inserts the source declaration just before the existing sink call, keeping the original
        // indentation for the following p.sink line.
        build.writeText(build.readText().replace("p.sink(", "p.source('readBrakeSwitch', null, null, ai.melrora.stig.gradle.dsl.SourceUsage.USED)\n                p.sink("))
        example.run(":brake:stigAnalysisP5DeriveInterfacePoints", env = env)
        val points = json(File(stage("stigAnalysisP5DeriveInterfacePoints"), "component_interface_points_llvm_symbols.json"))
        // C linkage leaves the symbol unmangled, so the point's name equals the declared name.
        assertTrue(points["points"].any { it["name"].asText() == "readBrakeSwitch" }, "$points")
    }
}
