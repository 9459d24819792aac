/*
 * Exercises stigCheckAnalysis and the evidence tasks around it, in a fixed order, on one lazily
 * made copy of the example. The lazy initializer also writes a proposed configuration, with a
 * nativeTarget and one stale transform activation, where the derivation task would write it. Most
 * runs exclude that task with -x, so the file stays as written. Test 4 produces the encrypted
 * archive that tests 5 and 6 read. Test 7 adds a memory cap to the element's build script, and
 * test 8 runs on that edited script and also builds a separate minimal project, plant, in the same
 * temporary directory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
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
 * The configuration evidence of P5, `stigCheckAnalysis` (`--configuration-only`, then in full mode with its encrypted
 * archive, which the root's audit and archived review read) on the example's element `brake`, run by real Gradle builds
 * of a copy of the example (Bazel behind stubs/bazel, LLVM 19), first on a derived proposal placed where
 * `stigDeriveAnalysisConfiguration` writes it (the derivation itself left out, up to the full mode), and the project
 * review merged from it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigCheckAnalysisJobsTest {
    private val dir: File = Files.createTempDirectory("stig-check-analysis").toFile()
    private val mapper = jacksonObjectMapper()

    /**
     * Copies the example and writes the proposal before creating the GradleBuild, so the first
     * build already sees the file.
     */
    private val example by lazy {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "example/" + it.relativeTo(source).path)) }
        // Jackson writes the maps as a JSON object holding only the manifest's nativeTarget and
        // the stale activation list; test 1 expects the review to flag that activation.
        File(dir, "example/brake/build/stig/stigDeriveAnalysisConfiguration/source_code_analysis_configuration.proposed.json")
            .apply { parentFile.mkdirs() }.writeText(mapper.writeValueAsString(mapOf(
                "manifest" to mapOf("nativeTarget" to "//brake:brake"),
                "staleTransformActivations" to listOf("brake::legacyFilter()"),
            )))
        GradleBuild(File(dir, "example"))
    }
    private val env = mapOf("PATH" to File("stubs/bazel").absolutePath + File.pathSeparator + System.getenv("PATH"))
    /**
     * Excluding the derivation task keeps it from overwriting the proposal written above.
     */
    private val skipDerive = arrayOf("-x", ":brake:stigDeriveAnalysisConfiguration")
    private fun json(path: String) = mapper.readTree(File(example.dir, path))
    // The full pipeline also compiles the element's model, against stig-core in target/.
    private val repos = arrayOf("-PstigCodeAnalyzerRepo=" + File("target/stig-code-analyzer-repo").absolutePath, "-PstigCoreRepo=" + File("target/stig-core-repo").absolutePath)
    /**
     * The archive the root's --zip export writes, beside the example copy; lazy only delays
     * building the path.
     */
    private val archive by lazy { File(dir, "example-check-analysis-evidence/example-analysis-evidence-all.zip") }
    /**
     * Maps each task path in the pipeline status to its outcome; if a path appears twice,
     * associate keeps the last entry.
     */
    private fun tasks(status: JsonNode) = status["tasks"].associate { it["taskPath"].asText() to it["outcome"].asText() }
    /**
     * The evidence manifest's paths are relative to the archive, such as
     * run-plan/stig_analyzer_runs.sliced.json.
     */
    private fun archived(out: String) = json("$out/evidence_manifest.json")["files"].map { it["path"].asText() }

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
        // The index is checked as raw text, so any occurrence of each path passes.
        assertTrue("llvm/full/module.ll" in paths && "llvm/p5/module.ll" in paths && "review/transform_review.json" in paths, paths)
    }

    @Test
    @Order(2)
    fun `stigCheckAnalysis --configuration-only stops after P5 and writes the element's pipeline status and evidence manifest`() {
        example.run("stigCheckAnalysis", "--configuration-only", *skipDerive, env = env)
        val out = "brake/build/stig/stigCheckAnalysis"
        val status = json("$out/pipeline_status.json")
        assertEquals("CONFIGURATION", status["mode"].asText())
        val tasks = tasks(status)
        assertEquals("SUCCESS", tasks[":brake:stigCollectAnalysisConfigurationEvidence"], "$tasks")
        // Configuration-only must not list any P6 or P7 task, and since the copy started without
        // build directories, no P6 output may exist yet.
        assertTrue(tasks.keys.none { "P6" in it || "P7" in it } && !File(example.dir, "brake/build/stig/stigAnalysisP6RunAnalyzer").exists(), "$tasks")
        assertTrue(File(example.dir, "$out/archive_index.json").isFile)
        assertEquals(":brake", json("$out/evidence_manifest.json")["gradleProjectPath"].asText())
    }

    @Test
    @Order(3)
    fun `the project review merges the element's configuration review and refuses one of another STIG version`() {
        // Collects the element's evidence again, so the aggregation reads a current review.
        example.run(":brake:stigCollectAnalysisConfigurationEvidence", "stigAggregateAnalysisConfigurationEvidence", *skipDerive, env = env)
        val review = json("build/stig/stigAggregateAnalysisConfigurationEvidence/source_code_analysis_review.json")
        assertEquals("ACTION_REQUIRED", review["status"].asText())
        assertEquals(listOf("STALE_ACTIVATION"), review["actionCodes"].map { it.asText() })
        val action = review["sourceModelActions"].single()
        assertEquals(":brake" to "brake::legacyFilter()", action["activityProjectPath"].asText() to action["action"]["symbol"].asText())
        val reviewPath = "brake/build/stig/stigCollectAnalysisConfigurationEvidence/transform_review.json"
        assertTrue(review["activities"].single()["evidence"].any { it["path"].asText() == reviewPath }, "$review")
        val file = File(example.dir, reviewPath)
        // The regex rewrites the stigVersion field to an older version whatever its spacing; the
        // next run excludes the collection task so the edited file is not regenerated.
        file.writeText(file.readText().replace(Regex("\"stigVersion\"\\s*:\\s*\"[^\"]*\""), "\"stigVersion\": \"0.0.1-old\""))
        // succeed = false expects the build to fail; its output must name the version it found.
        val stale = example.run("stigAggregateAnalysisConfigurationEvidence", "-x", ":brake:stigCollectAnalysisConfigurationEvidence", succeed = false)
        assertTrue("was produced by STIG 0.0.1-old" in stale, stale)
    }

    @Test
    @Order(4)
    fun `stigCheckAnalysis runs P6 and P7 and the root exports the element's evidence as an AES-256 archive`() {
        // Full mode with --zip and a password produces the encrypted archive that tests 5 and 6
        // read.
        example.run("stigCheckAnalysis", "--zip", "--password=s3cret", *repos, env = env)
        val out = "brake/build/stig/stigCheckAnalysis"
        val status = json("$out/pipeline_status.json")
        // Joins four status fields into one string; trim drops the quotes that JsonNode's toString
        // puts around text, and an empty collectionErrors array prints as [].
        assertEquals("FULL PASSED COMPLETE []", listOf("mode", "status", "completeness", "collectionErrors").joinToString(" ") { "${status[it]}".trim('"') }, "$status")
        val tasks = tasks(status)
        assertTrue(listOf("P6RunAnalyzer", "P7GenerateDiagrams", "P7CollectMetrics").all { tasks[":brake:stigAnalysis$it"] == "SUCCESS" }, "$tasks")
        val paths = archived(out)
        assertTrue("run-plan/stig_analyzer_runs.sliced.json" in paths && "selected_p6_modules.json" in paths, "$paths")
        assertTrue("analysis/data-and-control-flow-B/analysis-data-and-control-flow-B.json" in paths, "$paths")
        assertTrue(File(example.dir, "$out/archive_index.json").isFile)
        // Every entry must be AES-encrypted with a 256-bit key; an entry without an AES record
        // yields null and fails the check.
        assertTrue(ZipFile(archive).run { isEncrypted && fileHeaders.all { it.aesExtraDataRecord?.aesKeyStrength == AesKeyStrength.KEY_STRENGTH_256 } })
    }

    @Test
    @Order(5)
    fun `the audit passes that archive and blocks a copy with one changed member, and the archived review reads it`() {
        // Works on a copy, so the original archive stays intact for this audit and for test 6.
        val changed = archive.copyTo(File(dir, "changed.zip"))
        ZipFile(changed, "s3cret".toCharArray()).use { zip ->
            val member = "modules/brake/analysis/stig_analyzer_run_log.json"
            // Appends one space byte, so the member's content differs from the original by exactly
            // one byte in length.
            val bytes = zip.getInputStream(zip.getFileHeader(member)).use { it.readBytes() } + ' '.code.toByte()
            // The member is removed and added again, AES-encrypted under the same name, so only
            // its content changes.
            zip.removeFile(member)
            zip.addStream(bytes.inputStream(), ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES; fileNameInZip = member })
        }
        // A single Gradle run audits both archives with all checks, then generates the archived
        // review of the intact one.
        example.run(
            "stigAuditAnalysisEvidence", "--evidence-zip=$archive", "--evidence-zip=$changed", "--password=s3cret", "--all-checks",
            "stigGenerateArchivedAnalysisReview", "--evidence-zip=$archive", "--password=s3cret",
        )
        // Destructuring takes the first two audit entries, which must follow the order of the
        // --evidence-zip options.
        val (intact, corrupt) = json("build/stig/stigAuditAnalysisEvidence/analysis_evidence_audit.json").toList()
        assertEquals("PASSED", intact["checks"]["payloadIntegrity"].asText(), "$intact")
        assertEquals("PASSED", intact["checks"]["llvmAndTransforms"].asText(), "$intact")
        assertEquals("BLOCKED", corrupt["checks"]["payloadIntegrity"].asText(), "$corrupt")
        // The issue names the path without the modules/brake/ prefix that the archive member
        // carries.
        assertTrue(corrupt["issues"].any { it["message"].asText().startsWith("Byte-count mismatch for analysis/stig_analyzer_run_log.json") }, "$corrupt")
        val review = File(example.dir, "build/stig/stigGenerateArchivedAnalysisReview/brake/analysis_review.template.md").readText()
        assertTrue("Captured pipeline: FULL /" in review && "_ZN5brake20applyCaliperPressureEi" in review, review)
    }

    @Test
    @Order(6)
    fun `the root replays the archive's analyzer run with the analyzer built from the native sources and finds its leak again`() {
        // also extracts the archive with the password into extracted and still yields that
        // directory.
        val evidence = File(dir, "extracted").also { ZipFile(archive, "s3cret".toCharArray()).use { zip -> zip.extractAll(it.path) } }
        val out = File(dir, "replay")
        example.run("stigReplayArchivedAnalyzerRun", "--evidence-directory=$evidence", "--run=data-and-control-flow-B", "--output-directory=$out", *repos)
        val run = mapper.readTree(File(out, "replay_run.json"))
        // The replay must record the element's project path and a module taken from the archive's
        // P6 modules.
        assertTrue(run["gradleProjectPath"].asText() == ":brake" && run["capturedSelectedModule"]["archivePath"].asText().startsWith("llvm/p6/modules/"), "$run")
        val sink = mapper.readTree(File(out, "sink_summary.json")).single()
        assertEquals("_ZN5brake20applyCaliperPressureEi" to true, sink["calleeSymbol"].asText() to sink["leaked"].asBoolean(), "$sink")
    }

    @Test
    @Order(7)
    fun `an analyzer run that fails fails P6, and the partial results keep what ran before it and name the failure`() {
        // A 1 MiB memory cap: P6 runs the analyzer in a systemd-run scope of that size, and the run fails.
        File(example.dir, "brake/build.gradle").apply {
            // Depends on the exact text "d.enabled = true }"; if it is absent the script stays
            // unchanged and the analyzer run would not fail.
            writeText(readText().replace("d.enabled = true }", "d.enabled = true }; x.maxAllowedRamAndSwapMiB = 1"))
        }
        // The build still fails, hence succeed = false, but the pipeline status and evidence below
        // are still written.
        example.run("stigCheckAnalysis", "--accept-partial-results", *repos, succeed = false, env = env)
        val out = "brake/build/stig/stigCheckAnalysis"
        val status = json("$out/pipeline_status.json")
        assertEquals("FAILED/PARTIAL", status["status"].asText() + "/" + status["completeness"].asText())
        val tasks = tasks(status)
        assertEquals("FAILED", tasks[":brake:stigAnalysisP6RunAnalyzer"], "$tasks")
        assertEquals("NOT_EXECUTED", tasks[":brake:stigAnalysisP7GenerateDiagrams"], "$tasks")
        val paths = archived(out)
        // The P5 module stays in the evidence, while none of the failed run's analyzer output
        // does.
        assertTrue("llvm/p5/module.bc" in paths && paths.none { it.startsWith("analysis/data-and-control-flow-B/") }, "$paths")
        // The earlier run's P7 outputs, left on disk, are named and kept out.
        assertTrue(json("$out/excluded_evidence.json").any { it["producerTask"].asText() == ":brake:stigAnalysisP7GenerateDiagrams" })
    }

    @Test
    @Order(8)
    fun `stigCheckAnalysis --sync-evidence-repositories runs the root's synchronization script before the element's stages`() {
        // plant is a minimal root project that applies only the plugin, used to check whether the
        // script runs at all.
        val plant = GradleBuild(File(dir, "plant")).apply {
            file("settings.gradle", "rootProject.name = 'plant'")
            file("build.gradle", "plugins { id 'ai.melrora.stig' }")
            // The script records its working directory; comparing it with the canonical project
            // path shows the script ran in the project root.
            file("scripts/git-subrepo-sync.sh", "#!/bin/sh\npwd > synced.txt").setExecutable(true)
        }
        // Without the option the script must not run, so synced.txt stays absent.
        plant.run("stigCheckAnalysis")
        assertTrue(!File(plant.dir, "synced.txt").exists())
        plant.run("stigCheckAnalysis", "--sync-evidence-repositories")
        assertEquals(plant.dir.canonicalPath, File(plant.dir, "synced.txt").readText().trim())
        // The example's script only has to succeed.
        example.file("scripts/git-subrepo-sync.sh", "#!/bin/sh\ntrue").setExecutable(true)
        example.run(":stigCheckAnalysis", "--configuration-only", "--sync-evidence-repositories", *skipDerive, env = env)
        // Keeps the gradle.log lines that start with a task path and cuts each at its first space,
        // giving the tasks in log order.
        val order = File(example.dir, "build/stig/stigCheckAnalysis/gradle.log").readLines().filter { it.startsWith(":") }.map { it.substringBefore(" ") }
        assertTrue(order.indexOf(":stigSyncAnalysisEvidenceRepositories") < order.indexOf(":brake:stigAnalysisP1PatchNativeSources"), "$order")
    }
}
