/*
 * Tests 1 to 4 chain through one copy in `@Order`. P1 leaves Bazel's compile commands and captured
 * inputs, P2 rewrites them for clang++-19, P3 compiles and links them, and test 4 then edits a
 * source so that P3 fails. Test 5 adds a package and a call-sites file to the same copy, which
 * still carries that edit. The last test has no `@Order`; it builds its own two-project `plant`
 * next to the copy to check which projects get the stage tasks. `stage` maps a task name to its
 * output directory and `json` parses a file.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.nio.file.Files

/**
 * The source-analysis stages P1 to P3 of the example's element `brake`, run by real Gradle builds of a copy of the
 * example: Bazel (bazel-bootstrap, behind stubs/bazel) builds its native library, LLVM 19 its bitcode. The stages
 * run in order on the one copy, each on the outputs of the one before.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigSourceAnalysisStagesTest {
    private val dir: File = Files.createTempDirectory("stig-source-analysis").toFile()

    /**
     * Lazy, so the example is copied on first use and every ordered test works on the same copy.
     */
    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        GradleBuild(File(dir, "example"))
    }
    /**
     * Puts stubs/bazel ahead of the inherited PATH, so Bazel calls resolve to it.
     */
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    /**
     * A getter, so it reads example.dir only when used; the compile-command paths below are
     * absolute under this directory.
     */
    private val workspace get() = File(example.dir, "native").path
    private fun stage(name: String) = File(example.dir, "brake/build/stig/$name")
    private fun json(file: File) = jacksonObjectMapper().readTree(file)

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(1)
    fun `P1 builds the native target with Bazel and extracts its compile commands with their inputs`() {
        example.run(":brake:stigAnalysisP1ExtractNativeCompileCommands", env = env)
        val fingerprint = json(File(stage("stigAnalysisP1BuildNativeTarget"), "native_action_inputs_fingerprint.json"))
        // Three compile actions, one for each source of //brake:brake.
        assertEquals(3, fingerprint["actionCount"].asInt())

        val extraction = stage("stigAnalysisP1ExtractNativeCompileCommands")
        val entries = json(File(extraction, "compile_commands.json"))
        // Entries come in this order: activity, controller, io.
        assertEquals(listOf("brake_activity.cpp", "controller.cc", "io.cc").map { "$workspace/brake/$it" }, entries.map { it["file"].asText() })
        assertTrue(entries.all { it["target"].asText() == "//brake:brake" && "-c" in it["arguments"].map { a -> a.asText() } })
        assertEquals("//brake:brake", File(extraction, "compdb_targets.txt").readText())
        assertEquals(listOf("brake/brake.h", "brake/brake_activity.h"), json(File(extraction, "aquery/declared_headers.json")).map { it.asText() })
        // The compile commands carry the captured inputs: the sources and the declared header.
        val snapshot = File(entries[1]["inputSnapshot"]["directory"].asText())
        assertEquals(File("example/native/brake/io.cc").readText(), File(snapshot, "brake/io.cc").readText())
        assertTrue(File(snapshot, "brake/brake.h").isFile)
    }

    @Test
    @Order(2)
    fun `P2 rewrites the native compile commands into LLVM bitcode commands of the configured LLVM`() {
        example.run(":brake:stigAnalysisP2ConvertCompileCommandsToLlvm", env = env)
        val entries = json(File(stage("stigAnalysisP2ConvertCompileCommandsToLlvm"), "compile_commands.llvm.json"))
        assertEquals(3, entries.size())
        entries.map { entry -> entry["arguments"].map { it.asText() } }.forEach { arguments ->
            assertEquals(listOf("clang++-19", "-emit-llvm", "-O0", "-g"), arguments.take(4))
            // The native gnu++17 dialect becomes strict c++17, and -MD is dropped; test 4 depends
            // on this dialect change.
            assertTrue("-std=c++17" in arguments && "-MD" !in arguments && arguments.none { it == "-std=gnu++17" }, "$arguments")
            // The argument after -o names the output file, which has to end in .bc.
            assertTrue(arguments[arguments.indexOf("-o") + 1].endsWith(".bc"), "$arguments")
        }
    }

    @Test
    @Order(3)
    fun `P3 compiles the provenance units to bitcode and links module bc and ll with debug information`() {
        example.run(":brake:stigAnalysisP3BuildProvenanceBitcode", env = env)
        // P3 selects all three units, joined by newlines with no trailing newline.
        assertEquals(
            "$workspace/brake/brake_activity.cpp\n$workspace/brake/controller.cc\n$workspace/brake/io.cc",
            File(stage("stigAnalysisP3SelectProvenanceCompileCommands"), "compilation_units.txt").readText(),
        )
        val module = stage("stigAnalysisP3BuildProvenanceBitcode")
        // A bitcode file starts with the bytes 'B' and 'C'; take(2) reads them as characters.
        assertEquals("BC", File(module, "module.bc").readBytes().take(2).map { it.toInt().toChar() }.joinToString(""))
        val ll = File(module, "module.ll").readText()
        // The linked module must contain one function definition and a reference to another,
        // matched by their mangled names.
        assertTrue("define void @_ZN5brake4stepEv()" in ll && "@_ZN5brake20applyCaliperPressureEi(" in ll)
        // Debug metadata must be present and must record io.cc relative to the workspace
        // directory.
        assertTrue("!llvm.dbg.cu" in ll && "!DIFile(filename: \"brake/io.cc\", directory: \"$workspace\"" in ll)
        // One index entry for each compiled unit.
        assertEquals(3, json(File(module, "compiled_bitcode_index.json"))["entries"].size())
    }

    @Test
    @Order(4)
    fun `a source that does not compile for the analysis fails P3 with its record in the build log`() {
        // typeof is a GNU keyword: the native build (gnu++17) takes it, the analysis build (c++17) does not.
        val controller = File(workspace, "brake/controller.cc")
        // Inserts the line at the top of step()'s body. It edits the workspace copy in place, and
        // later tests run with the edited file.
        controller.writeText(controller.readText().replace("void step() {", "void step() {\n  typeof(kMaxPressure) unused = 0;"))
        val out = example.run(":brake:stigAnalysisP3BuildProvenanceBitcode", succeed = false, env = env)
        // The count of (1) means one unit failed.
        assertTrue("LLVM bitcode build had failures (1)" in out, out)
        val log = File(stage("stigAnalysisP3BuildProvenanceBitcode"), "build.log").readText()
        assertTrue("[FAIL] $workspace/brake/controller.cc" in log && "undeclared identifier 'typeof'" in log, log)
        // io.cc still compiles, so a failing unit does not mark the others as failed.
        assertFalse("[FAIL] $workspace/brake/io.cc" in log, log)
    }

    @Test
    @Order(5)
    fun `P1 extracts the compile commands of the packages that call sites under autonomus_driving name`() {
        example.file("native/autonomus_driving/x/y/BUILD", "cc_library(name = \"y\", srcs = [\"src/a.cc\"])")
        example.file("native/autonomus_driving/x/y/src/a.cc", "int a() { return 1; }")
        // One call site, given as a path under autonomus_driving followed by a line number and
        // text.
        example.file("brake/call_sites.txt", "autonomus_driving/x/y/src/a.cc:1: call")
        // Appends a build-script block that sets callSitesFile on every P1 extraction task to the
        // file written above.
        File(example.dir, "brake/build.gradle").appendText("\ntasks.withType(" +
            "ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP1ExtractNativeCompileCommandsTask)" +
            ".configureEach { t -> t.callSitesFile.set(file('call_sites.txt')) }\n")
        example.run(":brake:stigAnalysisP1ExtractNativeCompileCommands", env = env)
        val entries = json(File(stage("stigAnalysisP1ExtractNativeCompileCommands"), "compile_commands.json"))
        // The new package's source must appear among the compile commands along with brake's.
        assertTrue("$workspace/autonomus_driving/x/y/src/a.cc" in entries.map { it["file"].asText() }, "$entries")
    }

    @Test
    fun `the stage tasks exist only on an element with a source analysis enabled`() {
        // A separate project in dir/plant, not the example copy.
        val build = GradleBuild(File(dir, "plant")).apply {
            file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump', ':valve'")
            file("build.gradle", "plugins { id 'ai.melrora.stig' }")
            // pump enables control-flow analysis; valve enables no analysis and sets groupName to
            // null.
            file("pump/build.gradle", """
                plugins { id 'ai.melrora.stig' }
                stig { element { e -> e.analyzerExecution { x -> x.controlFlowAnalysis { c -> c.enabled = true } } } }
            """)
            file("valve/build.gradle", "plugins { id 'ai.melrora.stig' }\nstig { element { e -> e.groupName = null } }")
        }
        val tasks = build.run("tasks", "--all")
        listOf("stigAnalysisP1PatchNativeSources", "stigAnalysisP1BuildNativeTarget", "stigAnalysisP1ExtractNativeCompileCommands",
            "stigAnalysisP2ConvertCompileCommandsToLlvm", "stigBuildFullLlvmOwnershipInventory",
            "stigAnalysisP3SelectProvenanceCompileCommands", "stigAnalysisP3BuildProvenanceBitcode").forEach {
            // Each listed stage task must appear under the task path of pump.
            assertTrue("pump:$it" in tasks, tasks)
        }
        // No task of valve may have a name starting with stigAnalysis.
        assertFalse("valve:stigAnalysis" in tasks, tasks)
    }
}
