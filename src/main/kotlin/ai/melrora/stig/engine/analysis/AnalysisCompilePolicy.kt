package ai.melrora.stig.engine.analysis

import ai.melrora.stig.engine.types.StigLlvmToolchain
import java.io.File

/** The source language of an analysis compile command. */
enum class AnalysisCompileLanguage { C, CXX }

/** How the analysis compiles a source of [language]: with [compiler] and the language [standard]. */
data class AnalysisCompilePolicy(
    val language: AnalysisCompileLanguage,
    val compiler: String,
    val standard: String,
)

/** The result of [verifyCompileFlagsMatchPolicy]: how many commands were checked, and one line per divergence. */
data class CompileFlagsPolicyReport(
    val checkedEntries: Int,
    val violations: List<String>,
)

private val C_SUFFIXES = setOf("c")
private val CXX_SUFFIXES = setOf("cc", "cpp", "cxx", "c++", "cp", "C", "CPP")

/**
 * The policy for [sourceFile]: its language from the last `-x` option in [arguments], else from its suffix; null
 * when neither names C or C++.
 */
fun analysisCompilePolicy(sourceFile: String, arguments: List<String>): AnalysisCompilePolicy? {
    val explicit = arguments.indices.mapNotNull { i ->
        when {
            arguments[i] == "-x" -> arguments.getOrNull(i + 1)
            arguments[i].startsWith("-x") -> arguments[i].substring(2)
            else -> null
        }
    }.lastOrNull()
    val language = when (explicit) {
        "c" -> AnalysisCompileLanguage.C
        "c++" -> AnalysisCompileLanguage.CXX
        null -> when (File(sourceFile).extension) {
            in C_SUFFIXES -> AnalysisCompileLanguage.C
            in CXX_SUFFIXES -> AnalysisCompileLanguage.CXX
            else -> null
        }
        else -> null
    } ?: return null
    return when (language) {
        AnalysisCompileLanguage.C -> AnalysisCompilePolicy(language, StigLlvmToolchain.tool("clang"), "c17")
        AnalysisCompileLanguage.CXX -> AnalysisCompilePolicy(language, StigLlvmToolchain.tool("clang++"), "c++17")
    }
}

private val DEBUG_INFO_MODES = Regex("""-g|-g[0-3]|-ggdb[0-3]?|-glldb|-gsce|-gdbx|-gline-tables-only|-gline-directives-only|-gmlt|-gfull|-gused""")
private val DEBUG_TYPE_MODES = Regex("""-gdwarf(-[0-9]+|32|64)?|-gsplit-dwarf(=.*)?|-gcodeview|-gstabs\+?|-gcoff|-gxcoff\+?|-gvms""")

/** Whether [argument] selects how much debug information is emitted (`-g`, `-g0`, `-gline-tables-only`, …). */
fun isDebugInfoModeOption(argument: String): Boolean = DEBUG_INFO_MODES.matches(argument)

/** Whether [argument] selects the debug information format (`-gdwarf-4`, `-gsplit-dwarf`, …). */
fun isDebugTypeModeOption(argument: String): Boolean = DEBUG_TYPE_MODES.matches(argument)

/**
 * Checks each command of [entries] against the analysis policy: it carries every flag of
 * [StigLlvmToolchain.analysisFlags], and nothing that undoes them (another optimisation level, less debug information).
 */
fun verifyCompileFlagsMatchPolicy(entries: List<CompileCommandEntry>): CompileFlagsPolicyReport {
    val required = StigLlvmToolchain.analysisFlags()
    val violations = entries.mapNotNull { entry ->
        val arguments = entry.arguments ?: entry.command?.let(::shellSplit).orEmpty()
        val missing = required.filterNot { it in arguments }
        val conflicting = arguments.filter { argument ->
            (argument.startsWith("-O") && argument !in required) ||
                (isDebugInfoModeOption(argument) && argument !in required)
        }
        if (missing.isEmpty() && conflicting.isEmpty()) return@mapNotNull null
        "${entry.file ?: "<unknown>"}: " + listOfNotNull(
            missing.takeIf { it.isNotEmpty() }?.let { "missing $it" },
            conflicting.takeIf { it.isNotEmpty() }?.let { "conflicting $it" },
        ).joinToString(", ")
    }
    return CompileFlagsPolicyReport(entries.size, violations)
}
