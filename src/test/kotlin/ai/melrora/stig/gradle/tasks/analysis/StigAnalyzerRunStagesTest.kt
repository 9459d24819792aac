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
 * example after the stages before them (Bazel behind stubs/bazel, LLVM 19).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StigAnalyzerRunStagesTest {
    private val dir: File = Files.createTempDirectory("stig-analyzer-run").toFile()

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
    fun removeBazelOutputsAndCleanUp() {
        // Bazel removes its output base (which links into its install base) itself; then no link leads out of the folder.
        if (File(example.dir, "brake/build/bazel").isDirectory) {
            ProcessBuilder("bazel", "--batch_cpu_scheduling", "--output_base=../brake/build/bazel", "--max_idle_secs=300", "clean", "--expunge")
                .directory(File(example.dir, "native")).inheritIO().start().waitFor()
        }
        Files.walk(dir.toPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    @Test
    @Order(1)
    fun `P6 points each run of the plan at an llvm-extract slice holding its entry point, sources and sink`() {
        example.run(":brake:stigAnalysisP6SliceAnalyzerInput", env = env)
        val slice = stage("stigAnalysisP6SliceAnalyzerInput")
        val run = json(File(slice, "stig_analyzer_runs.json")).single()
        val module = File(run["moduleBc"].asText())
        assertEquals(File(slice, "slices/modules/module-${run["moduleId"].asText()}.bc"), module)
        assertTrue("--module=$module" in run["args"].map { it.asText() }, "$run")
        assertEquals(
            setOf("_ZN5brake4stepEv", "_ZN5brake17readPedalPositionEv", "_ZN5brake14readWheelSpeedEv", "_ZN5brake20applyCaliperPressureEi"),
            run["functions"].map { it.asText() }.toSet(),
        )
        val profile = json(File(slice, "slices/module_profiles.json")).single()
        assertEquals(module.path, profile["moduleBc"].asText())
    }

    @Test
    @Order(2)
    fun `P7 lists every function of the analyzer input with the transformation applied to it`() {
        example.run(":brake:stigAnalysisP7GenerateAppliedTransformations", env = env)
        val report = json(File(stage("stigAnalysisP7GenerateAppliedTransformations"), "applied_transformations.json"))
        val names = report["entries"].map { it["name"].asText() }
        assertTrue("_ZN5brake4stepEv" in names && "_ZN5brake20applyCaliperPressureEi" in names, "$names")
        assertEquals(names.size, report["summary"]["p5FunctionCount"].asInt())
        assertEquals(0, report["summary"]["transformedFunctionCount"].asInt())
        assertTrue(report["entries"].all { !it["transformed"].asBoolean() && it["kind"].asText() == "NOT_TRANSFORMED" })
    }
}
