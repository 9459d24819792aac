/*
 * Copies the example once, narrows the element `brake` to two exact analysis units, and runs the
 * derivation, symbol-provider and review-evidence tasks through the lazy `derived`; the tests then
 * check what those tasks wrote. Both tests share that one copy and run in `@Order`. The first
 * reads the proposal and the side outputs. The second edits the same build.gradle to add a unit
 * the native target does not compile, and expects the derivation to fail. `stage` maps a task name
 * to its output directory under brake/build/stig.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.nio.file.Files

/**
 * The derived source-analysis configuration of the example's element `brake`, whose software under analysis is here
 * the activity and the controller only (exact units), so that `io.cc` of the same target owns its boundary: one real
 * Gradle build of a copy of the example (Bazel behind stubs/bazel, LLVM 19).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigDeriveAnalysisConfigurationTest {
    /**
     * With the per-class lifecycle, this one temporary directory holds the copy for both tests.
     */
    private val dir: File = Files.createTempDirectory("stig-derive-configuration").toFile()
    private val example = GradleBuild(File(dir, "example"))
    /**
     * Prepending stubs/bazel makes `bazel` resolve there first, while the rest of PATH still finds
     * the other tools.
     */
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    private fun stage(name: String) = File(example.dir, "brake/build/stig/$name")

    /**
     * Lazy, so the copy and the three-task run happen once, on first access; each test reads
     * `derived` first to force it, whichever test that is.
     */
    private val derived by lazy {
        val source = File("example")
        // Pruning build and .gradle directories copies only sources, so outputs and caches of
        // earlier builds of the example do not reach the copy.
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(example.dir, it.relativeTo(source).path)) }
        val build = File(example.dir, "brake/build.gradle")
        // Replaces the whole-tree setting with exact includes; `replace` changes nothing when the
        // old text is absent.
        build.writeText(build.readText().replace("s.targetSourceTrees = ['brake']", "s.includes = ['brake/brake_activity.cpp', 'brake/controller.cc']"))
        example.run(":brake:stigDeriveAnalysisConfiguration", ":brake:stigCollectNativeSymbolProviders", ":brake:stigPrepareTransformReviewEvidence", env = env)
    }

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(1)
    fun `the proposal selects the exact units and proposes the unselected owner of each boundary function as a candidate`() {
        derived
        val proposal = jacksonObjectMapper().readTree(File(stage("stigDeriveAnalysisConfiguration"), "source_code_analysis_configuration.proposed.json"))
        assertEquals(listOf("brake/brake_activity.cpp", "brake/controller.cc"), proposal["selectedAnalysisCompileUnits"].map { it.asText() })
        assertEquals(listOf("brake/brake_activity.cpp", "brake/controller.cc"), proposal["manifest"]["units"].map { it["path"].asText() })
        // Three universe units: the two selected ones plus brake/io.cc, which the target compiles
        // but the includes leave out.
        assertEquals(3, proposal["nativeUniverse"].size())
        // Maps each candidate symbol to its owner paths, so that a failing assertion prints the
        // whole map.
        val candidates = proposal["externalCandidates"].associate { it["symbol"].asText() to it["ownerUnits"].map { o -> o.asText() } }
        assertEquals(listOf("brake/io.cc"), candidates["brake::readPedalPosition()"], "$candidates")
        val pedal = proposal["boundarySymbols"].single { it["symbol"].asText() == "brake::readPedalPosition()" }
        // The boundary function is reached from step(), which is in the selected controller unit.
        assertEquals(listOf("brake::step()"), pedal["requiredByFunctions"].map { it.asText() })
        assertEquals(listOf("brake/io.cc:14"), pedal["ownerSourceLocations"].map { it.asText() })
        assertTrue(pedal["functionBehavior"]["rawFacts"].any { it.asText().startsWith("reads global") }, "$pedal")
        assertTrue(File(stage("stigPrepareTransformReviewEvidence"), "transform_review_context.json").isFile)
        assertTrue(File(stage("stigCollectNativeSymbolProviders"), "native_symbol_providers.json").readText().contains("\"CAPTURED\""))
    }

    @Test
    @Order(2)
    fun `an exact unit the native target does not compile fails the derivation with its mapping problems`() {
        derived
        val build = File(example.dir, "brake/build.gradle")
        build.writeText(build.readText().replace("'brake/controller.cc']", "'brake/controller.cc', 'brake/missing.cc']"))
        // With succeed = false the run is expected to fail, and its output is returned for the
        // checks below.
        val out = example.run(":brake:stigDeriveAnalysisConfiguration", succeed = false, env = env)
        assertTrue("Cannot derive an authoritative source-code-analysis boundary" in out, out)
        // The one missing unit has to be reported under both problem codes.
        assertTrue("SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE: brake/missing.cc" in out && "SELECTED_UNIT_NOT_IN_BOUNDARY_BUILD: brake/missing.cc" in out, out)
    }
}
