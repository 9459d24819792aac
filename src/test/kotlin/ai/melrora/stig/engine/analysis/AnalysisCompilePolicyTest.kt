/*
 * Checks how the analysis compile policy follows from a file name and its arguments, how compile
 * database entries are compared with the LLVM toolchain's analysis flags, and that shell quoting
 * survives a join followed by a split. Each test builds its input inline and calls the package
 * functions directly, and the tests share no state.
 */
package ai.melrora.stig.engine.analysis

import ai.melrora.stig.engine.types.StigLlvmToolchain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The rules the LLVM compile commands of the source analysis are built and checked by. */
class AnalysisCompilePolicyTest {
    @Test
    fun `the language comes from the last -x option, else the suffix, and picks the compiler and standard`() {
        assertEquals(AnalysisCompilePolicy(AnalysisCompileLanguage.CXX, StigLlvmToolchain.tool("clang++"), "c++17"), analysisCompilePolicy("a.cc", emptyList()))
        // Both the split "-x c++" and the joined "-xc" count as language options, and the later
        // "-xc" wins over the ".cc" suffix.
        assertEquals(AnalysisCompileLanguage.C, analysisCompilePolicy("a.cc", listOf("-x", "c++", "-xc"))?.language)
        // An assembly suffix gives no policy, so callers get null instead of a default language.
        assertNull(analysisCompilePolicy("a.s", emptyList()))
    }

    @Test
    fun `a command lacking an analysis flag or undoing one diverges from the policy`() {
        val flags = StigLlvmToolchain.analysisFlags()
        val report = verifyCompileFlagsMatchPolicy(
            listOf(
                CompileCommandEntry(file = "ok.c", arguments = listOf("clang-18") + flags + listOf("-c", "ok.c")),
                CompileCommandEntry(file = "fast.c", arguments = listOf("clang-18") + flags + "-O2"),
                CompileCommandEntry(file = "bare.c", command = "clang-18 -O0 -g0 -c bare.c"),
            ),
        )
        // Every entry is counted whether it passes or not, and ok.c adds no violation line.
        assertEquals(3, report.checkedEntries)
        // fast.c has every analysis flag but adds -O2; bare.c already carries -O0, so it lacks
        // every analysis flag except that one, and its -g0 conflicts.
        assertEquals(listOf("fast.c: conflicting [-O2]", "bare.c: missing ${flags - "-O0"}, conflicting [-g0]"), report.violations)
    }

    @Test
    fun `shell words split and join back to the same words`() {
        // The words include embedded double quotes, a space, a single quote and an empty word, and
        // each must be quoted to survive the round trip.
        val words = listOf("clang", "-D__DATE__=\"redacted\"", "a b.c", "it's", "")
        assertEquals(words, shellSplit(shellJoin(words)))
        // Single quotes keep the space, escaped quotes inside double quotes become literal quotes,
        // and an unquoted double backslash becomes one backslash.
        assertEquals(listOf("-I", "x y", "-DQ=\"1\"", "a\\b"), shellSplit("""-I 'x y' "-DQ=\"1\"" a\\b"""))
    }
}
