/*
 * Runs the analysis configuration jobs in a fixed order against one shared copy of the example
 * project. Each later test builds on files that earlier ones wrote or left out. PER_CLASS keeps a
 * single instance, so the temporary folder and the lazily made copy last for the whole class. The
 * copy's element uses implementationDir 'brake' with its topics line removed, and its controller
 * calls readBrakeTemperature, which the native target declares but does not define. Every run puts
 * stubs/bazel first on PATH, and after all tests the Bazel outputs and the folder are removed.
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
 * The configuration jobs that check an element's analysis stages, run by real Gradle builds of a copy of the example
 * (Bazel and LLVM 19 as in [StigSourceAnalysisStagesTest]) whose activity is its native directory `brake`, without the
 * topics file (so no harness is generated), and whose control step calls a function the native target declares but
 * does not define.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigAnalysisConfigurationJobsTest {
    /**
     * The folder is created at construction, once per class under PER_CLASS.
     */
    private val dir: File = Files.createTempDirectory("stig-analysis-configuration-jobs").toFile()

    /**
     * The copy is made on first use. Folders named build and .gradle are skipped, so outputs from
     * an earlier run never enter the copy.
     */
    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        val controller = File(dir, "example/native/brake/controller.cc")
        // A declaration is inserted before step(), and a guarded call to it is added at the start
        // of its body, giving the link a symbol with no definition.
        controller.writeText(controller.readText()
            .replace("void step() {", "int readBrakeTemperature();\n\nvoid step() {\n  if (readBrakeTemperature() > 900) return;"))
        val build = File(dir, "example/brake/build.gradle")
        // implementationDir 'brake' is added after the repoName line, and the topicsFile line is
        // removed, so no harness is generated.
        build.writeText(build.readText().replace("e.repoName = 'native'", "e.repoName = 'native'\n        e.implementationDir = 'brake'")
            .replace("p.topicsFile = stig.repos.get('native').file('brake/brake_topics.json')", ""))
        GradleBuild(File(dir, "example"))
    }
    /**
     * stubs/bazel is searched before the inherited PATH, so a bazel found there runs first.
     */
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(0)
    fun `stigCheckSourceAnalysisScope passes on the scope written from the derived proposal and fails once a unit is left out`() {
        // Order 0 runs first, while no reviewed scope manifest exists yet.
        val missing = example.run(":brake:stigCheckSourceAnalysisScope", succeed = false, env = env)
        assertTrue("activitySourceRoot 'brake' has no reviewed source-analysis scope manifest" in missing, missing)
        // The update job writes the reviewed scope from the derived proposal, and the next check
        // passes against it.
        example.run(":brake:stigUpdateSourceAnalysisScope", env = env)
        val pass = example.run(":brake:stigCheckSourceAnalysisScope", env = env)
        // The three units are brake_activity.cpp, controller.cc and io.cc, because the manifest
        // written below lists the first two and the check then reports io.cc as new.
        assertTrue("PASS — reviewed A/R/O/S scope matches the current target (units=3)" in pass, pass)

        val mapper = jacksonObjectMapper()
        // The compile commands written by the P1 job supply the targets that were selected.
        val commands = mapper.readTree(File(example.dir, "brake/build/stig/stigAnalysisP1ExtractNativeCompileCommands/compile_commands.json"))
        val selected = commands.map { it["selectedTarget"].asText() }.distinct()
        fun manifest(units: List<String>) = mapper.writeValueAsString(mapOf(
            "schemaVersion" to 4, "nativeTarget" to "//brake:brake", "nativeActionFingerprint" to "reviewed",
            "activitySourceRoot" to "brake", "selectedTargets" to selected, "generatedBy" to "test", "originProposal" to "test",
            "units" to units.map { mapOf("path" to it, "target" to "//brake:brake", "selectedTarget" to selected.single(), "reasons" to listOf("ACTIVITY")) },
        ))
        // This is the file the update job wrote, now overwritten by hand.
        val reviewed = File(example.dir, "brake/src/main/resources/analysis/source_analysis_scope.json")
        reviewed.writeText(manifest(listOf("brake/brake_activity.cpp", "brake/controller.cc")))
        val stale = example.run(":brake:stigCheckSourceAnalysisScope", succeed = false, env = env)
        assertTrue("new activity units: brake/io.cc" in stale, stale)
        // Removed so that no hand-written scope is left for the later tests.
        reviewed.delete()
    }

    @Test
    @Order(1)
    fun `stigClassifyP5MissingSymbols classifies the symbol P5 reports missing`() {
        // The undefined readBrakeTemperature call added to controller.cc is what P5 reports as
        // missing.
        example.run(":brake:stigClassifyP5MissingSymbols", env = env)
        val candidates = jacksonObjectMapper().readTree(File(example.dir, "brake/build/stig/stigClassifyP5MissingSymbols/p5_missing_symbol_candidates.json"))["entries"]
        assertEquals(listOf("brake::readBrakeTemperature()"), candidates.map { it["symbol"].asText() })
        assertEquals("UNRESOLVED", candidates[0]["status"].asText())
        assertEquals("_ZN5brake20readBrakeTemperatureEv", candidates[0]["mangledSymbol"].asText())
    }

    @Test
    @Order(2)
    fun `stigAddProvisionalAnalysisStubs adds one provisional unknown model per missing symbol, once`() {
        // The job appends the provisional model to generated_analysis_transforms.json in the
        // element's resources.
        example.run(":brake:stigAddProvisionalAnalysisStubs", env = env)
        val generated = File(example.dir, "brake/src/main/resources/analysis/generated_analysis_transforms.json")
        val entries = jacksonObjectMapper().readTree(generated)["entries"]
        assertEquals(1, entries.size())
        assertEquals("PROVISIONAL", entries[0]["status"].asText())
        assertEquals("REWRITE_FUNCTION_TO_UNKNOWN", entries[0]["kind"].asText())
        assertEquals("_ZN5brake20readBrakeTemperatureEv", entries[0]["mangledSymbol"].asText())
        // A second run on the same report adds nothing.
        val text = generated.readText()
        // --rerun forces the action to run again, and the file must stay identical byte for byte.
        example.run(":brake:stigAddProvisionalAnalysisStubs", "--rerun", env = env)
        assertEquals(text, generated.readText())
    }

    @Test
    @Order(3)
    fun `the harness jobs copy the generated harness into the element, then check it and the entry points of the run plan`() {
        // What stigGenerateAnalysisHarness writes (it runs only with a topics file, which this copy's element leaves out).
        val generated = File(example.dir, "brake/build/stig/stigGenerateAnalysisHarness/harness").apply { mkdirs() }
        // These files are written by hand into the job's output folder.
        File(generated, "brake_harness.cpp").writeText("#include \"harness_interface_points.h\"\nvoid brake_harness() { brake::step(); }\n")
        File(generated, "harness_interface_points.h").writeText("#pragma once\n")
        // The contract's configured entry point is rewritten later to make the run plan disagree
        // with it.
        fun contract(entryPoint: String) = File(generated, "harness_contract.json").writeText(
            """{"activityName": "brake", "generatedLifecycleEntryPoint": "brake_harness()", "configuredAnalyzerEntryPoints": ["$entryPoint"]}""")
        contract("brake::step()")

        // The update job copies the generated harness into src/main/resources/harness.
        example.run(":brake:stigUpdateAnalysisHarness", env = env)
        val tracked = File(example.dir, "brake/src/main/resources/harness/brake_harness.cpp")
        assertEquals(File(generated, "brake_harness.cpp").readText(), tracked.readText())
        val changed = File(example.dir, "brake/build/stig/stigUpdateAnalysisHarness/changed_files.json").readText()
        // changed_files.json names the copied .cpp but not the contract, so the contract is not
        // among the tracked files.
        assertTrue("src/main/resources/harness/brake_harness.cpp" in changed && "harness_contract" !in changed, changed)
        example.run(":brake:stigCheckAnalysisHarness", env = env)
        // Editing the tracked copy makes it differ from the generated harness, so the check fails
        // as stale.
        tracked.appendText("// edited\n")
        val stale = example.run(":brake:stigCheckAnalysisHarness", succeed = false, env = env)
        assertTrue("committed source-code-analysis harness is stale: brake_harness.cpp" in stale, stale)

        example.run(":brake:stigCheckAnalysisHarnessRunPlan", env = env)
        val marker = example.read("brake/build/stig/stigCheckAnalysisHarnessRunPlan/marker.properties")
        // The marker counts one configured entry, matching the single entry point in the contract.
        assertTrue("ok (1 configured entries" in marker, marker)
        // The contract now names an entry point that the run plan does not configure.
        contract("brake::readPedalPosition()")
        val mismatch = example.run(":brake:stigCheckAnalysisHarnessRunPlan", succeed = false, env = env)
        assertTrue("do not match generated-harness contract entries [brake::readPedalPosition()]" in mismatch, mismatch)
    }
}
