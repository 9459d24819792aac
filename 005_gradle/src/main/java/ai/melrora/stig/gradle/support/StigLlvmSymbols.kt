package ai.melrora.stig.gradle.support

import java.io.File
import org.gradle.api.GradleException

/** Captures the symbol name after '@' on LLVM IR `define` and `declare` lines. */
internal val llDefineOrDeclareSymbolRegex = Regex("""^\s*(?:define|declare)\b.*@([^ (]+)\(""")

/**
 * The symbol as the analysis tasks compare it: trimmed, without the IR global prefix '@' and
 * without one pair of surrounding double quotes, so `@"name"`, `"name"` and `name` compare equal.
 */
internal fun normalizeLlSymbol(symbol: String): String = symbol.trim().removePrefix("@").removeSurrounding("\"")

/** [normalizeLlSymbol] of this text. */
@JvmName("normalizeLlSymbolOf")
internal fun String.normalizeLlSymbol(): String = normalizeLlSymbol(this)

/**
 * The normalized names of every function defined or declared in the LLVM IR module
 * [moduleLlFile], in file order; a module without any fails.
 */
internal fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
    val symbols = linkedSetOf<String>()
    moduleLlFile.forEachLine { line ->
        val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@forEachLine
        val symbol = normalizeLlSymbol(match.groupValues[1])
        if (symbol.isNotBlank()) symbols += symbol
    }
    if (symbols.isEmpty()) {
        throw GradleException("No LLVM declared/defined symbols found in ${moduleLlFile.absolutePath}")
    }
    return symbols
}
