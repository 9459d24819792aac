package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.llvm.LlvmIrText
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

/**
 * The kind of every function and global the LLVM IR module [moduleLlFile] defines or declares, by normalized symbol;
 * an alias or ifunc takes the kind of the symbol it names (a function when that is not in the module).
 */
internal fun loadLlvmSymbolKinds(moduleLlFile: File): Map<String, LlvmSymbolKind> {
    val kinds = linkedMapOf<String, LlvmSymbolKind>()
    val aliases = linkedMapOf<String, String>()
    val alias = Regex("""\b(?:alias|ifunc)\b""")
    val reference = Regex("""@("[^"]+"|[-\w.$]+)""")
    moduleLlFile.forEachLine { line ->
        llDefineOrDeclareSymbolRegex.find(line)?.let { kinds[normalizeLlSymbol(it.groupValues[1])] = LlvmSymbolKind.FUNCTION }
            ?: LlvmIrText.GLOBAL.find(line)?.let { match ->
                val symbol = normalizeLlSymbol(match.groupValues[1])
                val definition = match.groupValues[2].substringBefore(", !")
                val target = reference.findAll(definition).lastOrNull()?.takeIf { alias.containsMatchIn(definition.substringBefore("@")) }
                if (target != null) aliases[symbol] = normalizeLlSymbol(target.groupValues[1]) else kinds[symbol] = LlvmSymbolKind.GLOBAL
            }
    }
    aliases.forEach { (symbol, target) -> kinds[symbol] = kinds[target] ?: LlvmSymbolKind.FUNCTION }
    return kinds
}
