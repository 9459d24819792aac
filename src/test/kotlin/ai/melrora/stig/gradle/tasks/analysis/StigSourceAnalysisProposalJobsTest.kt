/*
 * Checks the two jobs that read the derivation's proposal, stigUpdateSourceAnalysisScope and
 * stigCheckSourceAnalysis, and needs no Bazel for it. `proposal` writes a schema-2 proposal JSON
 * at the path the derivation writes to, and every run passes `-x` so that file is read as written.
 * The proposal selects the activity unit only and lists io.cc in the native universe. Each test
 * passes in the external candidates it needs. Both tests write into the one lazily copied example,
 * and `cleanUp` deletes the whole temporary tree afterwards.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.nio.file.Files

/**
 * The jobs that read the proposal `stigDeriveAnalysisConfiguration` writes, run by real Gradle builds of a copy of the
 * example on a proposal placed where that task writes it: the activity unit, and `io.cc` of the native target as the
 * owner of an external boundary symbol no transform covers.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StigSourceAnalysisProposalJobsTest {
    private val dir: File = Files.createTempDirectory("stig-source-analysis-proposal").toFile()
    private val mapper = jacksonObjectMapper()
    // The placed proposal stands in for the derived one (StigDeriveAnalysisConfigurationTest runs that job on Bazel).
    private val skipDerive = arrayOf("-x", ":brake:stigDeriveAnalysisConfiguration")

    /**
     * Lazy, so the example is copied once, by whichever test needs it first.
     */
    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        GradleBuild(File(dir, "example"))
    }

    /**
     * Overwrites the file on each call, so a test can change the candidates between two runs.
     * mkdirs is needed because no earlier build has made the directory.
     */
    private fun proposal(externalCandidates: List<Map<String, Any>>) = File(example.dir,
        "brake/build/stig/stigDeriveAnalysisConfiguration/source_code_analysis_configuration.proposed.json")
        .apply { parentFile.mkdirs() }.writeText(mapper.writeValueAsString(mapOf(
            "schemaVersion" to 2,
            "manifest" to mapOf("nativeTarget" to "//brake:brake", "nativeActionFingerprint" to "f", "activitySourceRoot" to "brake",
                "generatedBy" to "stigDeriveAnalysisConfiguration", "originProposal" to "proposal",
                "units" to listOf(mapOf("path" to "brake/brake_activity.cpp", "target" to "//brake:brake", "selectedTarget" to "//brake:brake", "reasons" to listOf("ACTIVITY")))),
            "nativeUniverse" to listOf("brake/brake_activity.cpp", "brake/io.cc").map { mapOf("path" to it, "target" to "//brake:brake", "selectedTarget" to "//brake:brake") },
            "selectedAnalysisCompileUnits" to listOf("brake/brake_activity.cpp"),
            "externalCandidates" to externalCandidates,
        )))

    @AfterAll
    fun cleanUp() {
        // Sorting the paths in reverse order puts each file before its directory, so every
        // directory is already empty when it is deleted.
        Files.walk(dir.toPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    @Test
    fun `stigUpdateSourceAnalysisScope writes the reviewed scope with an approved real unit`() {
        proposal(listOf(mapOf("symbol" to "brake::readPedalPosition()", "mangledSymbol" to "_ZN5brake17readPedalPositionEv", "ownerUnits" to listOf("brake/io.cc"))))
        // The option value joins the unit path and the review reason with `::`.
        val approve = "--approveRealUnit=brake/io.cc::reads the pedal sensor register"
        // Approving a real unit without a reviewer must fail and print the required-option
        // message.
        val unsigned = example.run(*skipDerive, ":brake:stigUpdateSourceAnalysisScope", approve, succeed = false)
        assertTrue("--reviewedBy is required when --approveRealUnit is used" in unsigned, unsigned)
        val scope = File(example.dir, "brake/src/main/resources/analysis/source_analysis_scope.json")
        // A dry run with a reviewer must write no scope file, as the next line asserts.
        example.run(*skipDerive, ":brake:stigUpdateSourceAnalysisScope", approve, "--reviewedBy=alice", "--dryRun=true")
        assertFalse(scope.exists())

        example.run(*skipDerive, ":brake:stigUpdateSourceAnalysisScope", approve, "--reviewedBy=alice")
        val units = mapper.readTree(scope)["units"]
        // The approved unit comes after the activity unit that the proposal selected.
        assertEquals(listOf("brake/brake_activity.cpp", "brake/io.cc"), units.map { it["path"].asText() })
        // units[1] is io.cc, and its first reason marks it as a reviewed real dependency.
        assertEquals("REVIEWED_REAL_DEPENDENCY", units[1]["reasons"][0].asText())
        assertEquals("alice", units[1]["reviewedBy"].asText())
    }

    @Test
    fun `stigCheckSourceAnalysis reports an uncovered boundary symbol in its problems and handoff, and passes without one`() {
        // The candidate has no mangled symbol here, only the symbol and its owner unit.
        proposal(listOf(mapOf("symbol" to "brake::readPedalPosition()", "ownerUnits" to listOf("brake/io.cc"))))
        example.run(*skipDerive, ":brake:stigCheckSourceAnalysis")
        val problems = example.read("brake/build/stig/stigCheckSourceAnalysis/problems.jsonl")
        // io.cc owns the symbol and no transform covers it, which gives exactly one finding.
        assertTrue("1 owner-backed boundary symbol(s) have no effective transform." in problems, problems)
        val handoff = example.read("brake/source_analysis_handoff.md")
        // The handoff names the uncovered symbol and asks for a semantic model for it.
        assertTrue("brake::readPedalPosition()" in handoff && "Choose a semantic model" in handoff, handoff)

        // An empty candidate list removes the finding, so the next run has to pass.
        proposal(emptyList())
        val pass = example.run(*skipDerive, ":brake:stigCheckSourceAnalysis")
        assertTrue("stigCheckSourceAnalysis: PASS" in pass, pass)
        // The fixed finding leaves no problems file behind.
        assertFalse(File(example.dir, "brake/build/stig/stigCheckSourceAnalysis/problems.jsonl").exists())
    }
}
