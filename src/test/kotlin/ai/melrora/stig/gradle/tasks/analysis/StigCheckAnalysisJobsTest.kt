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
 * The configuration evidence of P5 and `stigCheckAnalysis --configuration-only` on the example's element `brake`, run by
 * real Gradle builds of a copy of the example (Bazel behind stubs/bazel, LLVM 19) on a derived proposal placed where
 * `stigDeriveAnalysisConfiguration` writes it (the derivation itself left out), and the project review merged from it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigCheckAnalysisJobsTest {
    private val dir: File = Files.createTempDirectory("stig-check-analysis").toFile()
    private val mapper = jacksonObjectMapper()

    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        File(dir, "example/brake/build/stig/stigDeriveAnalysisConfiguration/source_code_analysis_configuration.proposed.json")
            .apply { parentFile.mkdirs() }.writeText(mapper.writeValueAsString(mapOf(
                "manifest" to mapOf("nativeTarget" to "//brake:brake"),
                "staleTransformActivations" to listOf("brake::legacyFilter()"),
            )))
        GradleBuild(File(dir, "example"))
    }
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    private val skipDerive = arrayOf("-x", ":brake:stigDeriveAnalysisConfiguration")
    private fun json(path: String) = mapper.readTree(File(example.dir, path))

    @AfterAll
    fun removeBazelOutputsAndCleanUp() = removeBazelOutputsAndCleanUp(dir, example.dir)

    @Test
    @Order(1)
    fun `the configuration evidence reviews the proposal's stale activation and indexes the P3 and P5 modules`() {
        example.run(":brake:stigCollectAnalysisConfigurationEvidence", *skipDerive, env = env)
        val out = "brake/build/stig/stigCollectAnalysisConfigurationEvidence"
        val review = json("$out/transform_review.json")
        assertEquals("ACTION_REQUIRED", review["status"].asText())
        assertEquals(listOf("STALE_ACTIVATION"), review["activityActionCodes"].map { it.asText() })
        assertEquals("brake::legacyFilter()", review["activityBoundaryActionRecords"].single()["symbol"].asText())
        assertEquals("PASS", json("$out/diagnostic_status.json")["outcome"].asText())
        val paths = File(example.dir, "$out/evidence_index.json").readText()
        assertTrue("llvm/full/module.ll" in paths && "llvm/p5/module.ll" in paths && "review/transform_review.json" in paths, paths)
    }

    @Test
    @Order(2)
    fun `stigCheckAnalysis --configuration-only stops after P5 and writes the element's pipeline status and evidence manifest`() {
        example.run("stigCheckAnalysis", "--configuration-only", *skipDerive, env = env)
        val out = "brake/build/stig/stigCheckAnalysis"
        val status = json("$out/pipeline_status.json")
        assertEquals("CONFIGURATION", status["mode"].asText())
        val tasks = status["tasks"].associate { it["taskPath"].asText() to it["outcome"].asText() }
        assertEquals("SUCCESS", tasks[":brake:stigCollectAnalysisConfigurationEvidence"], "$tasks")
        assertTrue(tasks.keys.none { "P6" in it || "P7" in it } && !File(example.dir, "brake/build/stig/stigAnalysisP6RunAnalyzer").exists(), "$tasks")
        assertTrue(File(example.dir, "$out/archive_index.json").isFile)
        assertEquals(":brake", json("$out/evidence_manifest.json")["gradleProjectPath"].asText())
    }

    @Test
    @Order(3)
    fun `the project review merges the element's configuration review and refuses one of another STIG version`() {
        example.run("stigAggregateAnalysisConfigurationEvidence")
        val review = json("build/stig/stigAggregateAnalysisConfigurationEvidence/source_code_analysis_review.json")
        assertEquals("ACTION_REQUIRED", review["status"].asText())
        assertEquals(listOf("STALE_ACTIVATION"), review["actionCodes"].map { it.asText() })
        val action = review["sourceModelActions"].single()
        assertEquals(":brake" to "brake::legacyFilter()", action["activityProjectPath"].asText() to action["action"]["symbol"].asText())
        val reviewPath = "brake/build/stig/stigCollectAnalysisConfigurationEvidence/transform_review.json"
        assertTrue(review["activities"].single()["evidence"].any { it["path"].asText() == reviewPath }, "$review")
        val file = File(example.dir, reviewPath)
        file.writeText(file.readText().replace(Regex("\"stigVersion\"\\s*:\\s*\"[^\"]*\""), "\"stigVersion\": \"0.0.1-old\""))
        val stale = example.run("stigAggregateAnalysisConfigurationEvidence", succeed = false)
        assertTrue("was produced by STIG 0.0.1-old" in stale, stale)
    }

    @Test
    @Order(4)
    fun `stigCheckAnalysis --sync-evidence-repositories runs the root's synchronization script`() {
        val plant = GradleBuild(File(dir, "plant")).apply {
            file("settings.gradle", "rootProject.name = 'plant'")
            file("build.gradle", "plugins { id 'ai.melrora.stig' }")
            file("scripts/git-subrepo-sync.sh", "#!/bin/sh\npwd > synced.txt").setExecutable(true)
        }
        plant.run("stigCheckAnalysis")
        assertTrue(!File(plant.dir, "synced.txt").exists())
        plant.run("stigCheckAnalysis", "--sync-evidence-repositories")
        assertEquals(plant.dir.canonicalPath, File(plant.dir, "synced.txt").readText().trim())
    }
}
