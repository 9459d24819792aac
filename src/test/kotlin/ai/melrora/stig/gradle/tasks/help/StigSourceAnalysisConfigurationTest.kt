/*
 * Tests three Gradle tasks that write source-analysis configuration: stigInitSourceAnalysis,
 * stigConfigureAnalysis and stigConfirmFunctionRewriteRules. Each test runs real builds on its own
 * copy of the example, made by example, which also writes cc.json, a compile-commands file for
 * //brake:brake that lists controller.cc and io.cc. A test first runs the task in a mode that must
 * not write (dry run or preview) and checks that the element's or root's build file is unchanged.
 * It then runs the task for real and checks the written text. All copies share one temporary
 * directory, which is deleted once after the last test.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.nio.file.Files

/**
 * The jobs that write an element's source-analysis configuration, run by real Gradle builds of a copy of the example on
 * compile commands of its native target written here (no Bazel build needed): the configuration block in the element's
 * build.gradle.kts and the review handoff beside it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StigSourceAnalysisConfigurationTest {
    /**
     * Created once per instance; with the PER_CLASS lifecycle all tests share it, so each test
     * passes its own name to example to keep the copies apart.
     */
    private val dir: File = Files.createTempDirectory("stig-analysis-configuration").toFile()

    /**
     * Copies the example into dir/name without any build or .gradle folders, then writes cc.json
     * at the copy's root. Reusing a name would fail, since copyTo does not overwrite existing
     * files.
     */
    private fun example(name: String): GradleBuild {
        val source = File("example")
        // onEnter prunes every folder named build or .gradle at any depth, so stale outputs and
        // Gradle state stay out of the copy; copyTo creates the target's parent folders.
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, "$name/" + it.relativeTo(source).path)) }
        return GradleBuild(File(dir, name)).apply {
            // Points every compile command at the copy's native folder, so the tasks read the
            // copied sources and not the original example.
            val native = File(this.dir, "native").path
            // For controller and io this gives a two-entry JSON array, e.g. file
            // native/brake/controller.cc with arguments g++ -c brake/controller.cc; both entries
            // carry target //brake:brake, and the later checks depend on these two being the
            // target's only sources.
            file("cc.json", listOf("controller", "io").joinToString(",", "[", "]") {
                """{"directory": "$native", "file": "$native/brake/$it.cc", "arguments": ["g++", "-c", "brake/$it.cc"], "target": "//brake:brake"}"""
            })
        }
    }

    @AfterAll
    fun cleanUp() {
        // Reverse order puts each file before its parent folder; Files.delete throws on a folder
        // that is not empty.
        Files.walk(dir.toPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    @Test
    fun `stigInitSourceAnalysis writes the element's configuration block and handoff, and a dry run writes nothing`() {
        val example = example("init")
        val kts = example.read("brake/build.gradle.kts")
        val options = arrayOf("stigInitSourceAnalysis", "--elementDir=brake", "--compileCommandsFile=cc.json",
            "--implementationClass=Controller", "--implementationNamespace=brake")
        val dry = example.run(*options, "--dryRun=true")
        // The dry run must name the file it would overwrite by its canonical path while leaving it
        // byte-identical and creating no handoff.
        assertTrue("would overwrite ${example.dir.canonicalPath}/brake/build.gradle.kts" in dry, dry)
        assertEquals(kts, example.read("brake/build.gradle.kts"))
        assertFalse(File(example.dir, "brake/source_analysis_handoff.md").exists())

        example.run(*options)
        val block = example.read("brake/build.gradle.kts")
        // The real run keeps the original text, minus trailing whitespace, as a prefix and appends
        // the block after it.
        assertTrue(block.startsWith(kts.trimEnd()), block)
        listOf("implementationClassName = \"Controller\"", "nativeBuild { bazel { target = \"//brake:brake\" } }",
            "softwareUnderAnalysis { targetSourceTrees = listOf(\"brake\") }").forEach { assertTrue(it in block, block) }
        val handoff = example.read("brake/source_analysis_handoff.md")
        // The handoff lists one analyzed unit for each compile command, each prefixed with
        // native:.
        assertTrue("Analyzed unit: native:brake/controller.cc" in handoff && "Analyzed unit: native:brake/io.cc" in handoff, handoff)
    }

    @Test
    fun `stigConfigureAnalysis writes the element's configuration, and a preview writes only candidates under build`() {
        val example = example("configure")
        val kts = example.read("brake/build.gradle.kts")
        // The :brake: path runs the task in the brake project; --preview must leave the element's
        // file alone and write its candidate under brake/build/stig/stigConfigureAnalysis.
        val preview = example.run(":brake:stigConfigureAnalysis", "--compileCommandsFile=cc.json", "--analysisSource=native:brake/io.cc", "--preview")
        assertTrue("would overwrite" in preview, preview)
        assertEquals(kts, example.read("brake/build.gradle.kts"))
        assertTrue("includes = listOf(\"brake/io.cc\")" in example.read("brake/build/stig/stigConfigureAnalysis/build.gradle.kts"))

        example.run(":brake:stigConfigureAnalysis", "--compileCommandsFile=cc.json", "--analysisSource=native:brake/io.cc")
        val block = example.read("brake/build.gradle.kts")
        // The written block opens with a marker that names the task, and it narrows analysis to
        // the one requested source.
        assertTrue("// STIG source analysis: begin (written by stigConfigureAnalysis" in block && "includes = listOf(\"brake/io.cc\")" in block, block)
        // An analysis source missing from the native target's compile commands fails the job.
        val missing = example.run(":brake:stigConfigureAnalysis", "--compileCommandsFile=cc.json", "--analysisSource=native:brake/brake.h", succeed = false)
        // brake.h has no entry in cc.json, so the error names the target whose compile actions
        // were searched.
        assertTrue("No compile action of //brake:brake" in missing, missing)
    }

    @Test
    fun `stigConfigureAnalysis previews an element without a Kotlin build file, keeping its analysis depth and its trees beside exact sources`() {
        val example = example("manual")
        // With the Kotlin build file deleted, the preview must still produce a block.
        File(example.dir, "brake/build.gradle.kts").delete()
        val preview = example.run(":brake:stigConfigureAnalysis", "--compileCommandsFile=cc.json", "--analysisSource=native:brake/io.cc",
            "--analysisSourceTree=native:brake", "--preview")
        // Exact sources and source trees appear together on one line, and the element's LEAF
        // analysis depth is carried into the block.
        listOf("includes = listOf(\"brake/io.cc\"); targetSourceTrees = listOf(\"brake\")", "mode = ai.melrora.stig.engine.types.AnalysisDepth.LEAF")
            .forEach { assertTrue(it in preview, preview) }
        // Even in preview the handoff is written, but only beside the candidate under build.
        assertTrue(File(example.dir, "brake/build/stig/stigConfigureAnalysis/source_analysis_handoff.md").isFile)
    }

    @Test
    fun `stigConfirmFunctionRewriteRules records a registry rule as confirmed in the root build file, a preview only in its candidate`() {
        val example = example("confirm")
        // The in-process Gradle reads the Groovy registry; the job edits the Kotlin one beside it.
        File(example.dir, "build.gradle").appendText("""
            stigProject { bitcodeTransformRegistry { r -> r.nop('brake::showSpeed(int)', r.UNKNOWN, null, 'The display is not safety relevant.', null, null, r.NEW) } }
        """.trimIndent())
        // The Kotlin copy gives the same identity and reason as the Groovy rule, so the job can
        // find the rule there and edit it.
        File(example.dir, "build.gradle.kts").appendText("""
            stigProject {
                bitcodeTransformRegistry {
                    nop("brake::showSpeed(int)", reason = "The display is not safety relevant.")
                }
            }
        """.trimIndent())
        val kts = example.read("build.gradle.kts")
        example.run("stigConfirmFunctionRewriteRules", "--function=brake::showSpeed(int)", "--preview")
        assertEquals(kts, example.read("build.gradle.kts"))
        // The expected edit adds only reviewStatus = CONFIRMED after the reason argument and
        // leaves the rest of the file as it was.
        val confirmed = kts.replace("reason = \"The display is not safety relevant.\")", "reason = \"The display is not safety relevant.\", reviewStatus = CONFIRMED)")
        // The preview writes the whole edited root build file as a candidate, so it can be
        // compared exactly with the real run's result.
        assertEquals(confirmed, example.read("build/stig/stigConfirmFunctionRewriteRules/candidate/build.gradle.kts"))

        example.run("stigConfirmFunctionRewriteRules", "--function=brake::showSpeed(int)")
        assertEquals(confirmed, example.read("build.gradle.kts"))
        val report = example.read("build/stig/stigConfirmFunctionRewriteRules/function_rewrite_confirmation.json")
        // The report is pretty-printed JSON with spaces around each colon, and changed is true
        // because the rule was rewritten.
        assertTrue("\"changed\" : true" in report && "\"identity\" : \"brake::showSpeed(int)\"" in report, report)
        // A rule the registry does not hold is refused.
        val unknown = example.run("stigConfirmFunctionRewriteRules", "--function=brake::step()", succeed = false)
        // The refusal quotes the function identity exactly as it was passed.
        assertTrue("No selected project registry rule for: brake::step()" in unknown, unknown)
    }
}
