/*
 * Checks BitcodeModuleTransformer on real LLVM IR. Each test compiles a small C++ source to
 * textual IR with clang++-19, applies transformPreLink or transformPostLink, checks the result
 * with line-anchored regexes, and, where the IR was changed, assembles it with llvm-as-19 so that
 * any invalid output fails the test. The transformer is built with a lambda that maps each mangled
 * symbol to the name that rules match, which lets the tests choose exactly which definitions a
 * rule selects.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.references.StigRepoFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The pre-link rewrite of the LLVM module builds (P3, P5), on IR that LLVM 19 compiles and assembles. */
class BitcodeModuleTransformerTest {
    @TempDir
    lateinit var dir: File

    /**
     * This runs a tool in the test folder with its output inherited, asserts exit status 0, and
     * uses the joined command as the failure message.
     */
    private fun llvm(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).directory(dir).inheritIO().start().waitFor(), command.joinToString(" "))

    @Test
    fun `a rewrite rule demotes the definition it selects, in its original unit only, to a declaration`() {
        val source = File(dir, "io.cc")
        source.writeText("namespace brake { int readPedalPosition() { return 1; } int readWheelSpeed() { return 2; } }\n")
        llvm("clang++-19", "-S", "-emit-llvm", "-O0", "-g", "-c", "io.cc", "-o", "io.ll")
        // The rule selects brake::readPedalPosition, whose original unit is io.cc and whose
        // replacement comes from stubs/pedal.cc.
        val rule = BitcodeTransformRule(
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION, "brake::readPedalPosition",
            originalCompileUnit = StigRepoFile("fw", "io.cc", source), replacementSource = "stubs/pedal.cc",
        )
        // Only the symbol containing readPedal maps to the rule's name; every other symbol maps to
        // itself and matches nothing.
        val transformer = BitcodeModuleTransformer { symbols -> symbols.associateWith { if ("readPedal" in it) "brake::readPedalPosition()" else it } }
        val config = BitcodeTransformsConfig(listOf(rule))

        // source.path is the unit being transformed, and it equals the rule's originalCompileUnit,
        // so the rule applies.
        val result = transformer.transformPreLink(File(dir, "io.ll").readText(), source.path, config)
        assertEquals(listOf(rule), result.matchedRules)
        // The selected function must now be a bare declaration on its own line, optionally
        // followed by an attribute group such as #0, with no body.
        assertTrue(Regex("""(?m)^declare .*@_ZN5brake17readPedalPositionEv\(\)( #\d+)?$""").containsMatchIn(result.text), result.text)
        // The neighbouring function keeps its definition, so the rewrite touched only the selected
        // symbol.
        assertTrue(Regex("""(?m)^define .*@_ZN5brake14readWheelSpeedEv\(\)""").containsMatchIn(result.text), result.text)
        File(dir, "demoted.ll").writeText(result.text)
        llvm("llvm-as-19", "demoted.ll", "-o", "demoted.bc")

        // The same IR presented as belonging to other.cc is a different unit from the rule's
        // original, so nothing changes.
        assertFalse(transformer.transformPreLink(File(dir, "io.ll").readText(), File(dir, "other.cc").path, config).changed)
    }

    @Test
    fun `a rewrite rule leaves its replacement source, named by its absolute path, defined`() {
        val stub = File(dir, "pedal.cc")
        stub.writeText("namespace brake { int readPedalPosition() { return 0; } }\n")
        llvm("clang++-19", "-S", "-emit-llvm", "-O0", "-c", "pedal.cc", "-o", "pedal.ll")
        val rule = BitcodeTransformRule(
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION, "brake::readPedalPosition", replacementSource = stub.absolutePath,
        )
        // Every symbol maps to the rule's name, so only the unit path can keep the rule from
        // demoting this definition.
        val transformer = BitcodeModuleTransformer { symbols -> symbols.associateWith { "brake::readPedalPosition()" } }

        // dir is absolute, so stub.path equals the rule's absolute replacementSource. The
        // replacement's own definition is therefore left unchanged.
        assertFalse(transformer.transformPreLink(File(dir, "pedal.ll").readText(), stub.path, BitcodeTransformsConfig(listOf(rule))).changed)
    }

    @Test
    fun `an inlining rule puts noinline where LLVM reads it, after local_unnamed_addr`() {
        File(dir, "io.cc").writeText("namespace brake { int readWheelSpeed(int raw) { return raw / 2; } }\n")
        // The source is compiled at -O1, so the definition carries local_unnamed_addr, which the
        // regex below expects noinline to follow.
        llvm("clang++-19", "-S", "-emit-llvm", "-O1", "-c", "io.cc", "-o", "io.ll")
        val rule = BitcodeTransformRule(BitcodeRewriteKind.SET_FUNCTION_INLINING, "brake::readWheelSpeed")
        val transformer = BitcodeModuleTransformer { symbols -> symbols.associateWith { if ("readWheel" in it) "brake::readWheelSpeed(int)" else it } }

        val result = transformer.transformPostLink(File(dir, "io.ll").readText(), BitcodeTransformsConfig(listOf(rule)), false) { "" }
        // noinline must come directly after local_unnamed_addr on the define line, the position
        // named in the test's title.
        assertTrue(Regex("""(?m)^define .*@_ZN5brake14readWheelSpeedEi\(.*\) local_unnamed_addr noinline """).containsMatchIn(result.text), result.text)
        File(dir, "noinline.ll").writeText(result.text)
        llvm("llvm-as-19", "noinline.ll", "-o", "noinline.bc")
    }
}
