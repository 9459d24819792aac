package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import java.io.File

/**
 * Rewrites the LLVM IR text of compiled units for the bitcode transforms; [demangle] maps IR symbols (`@name`) to
 * their demangled names.
 */
internal class BitcodeModuleTransformer(private val demangle: (List<String>) -> Map<String, String>) {
    /** The transformed [text], whether it differs from the input, one detail line per change, and the rules that matched. */
    data class Result(
        val changed: Boolean,
        val text: String,
        val details: List<String>,
        val matchedRules: Set<BitcodeTransformRule>,
    )

    /**
     * Before linking: in the unit compiled from [sourceFile], demotes each function definition that a
     * rewriteFunctionWithImplementation rule selects (by its mangled symbol, or its demangled name) to a declaration,
     * so that the replacement source's definition is the one linked. A rule with an original compile unit applies
     * only to that unit, and no rule applies to its own replacement source.
     */
    fun transformPreLink(text: String, sourceFile: String, config: BitcodeTransformsConfig): Result {
        val source = File(sourceFile).absoluteFile.normalize()
        val rules = config.rules.filter { rule ->
            rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION &&
                rule.originalCompileUnit?.let { it.file.absoluteFile.normalize() == source } != false &&
                rule.replacementSource?.let { source.path.endsWith("/" + it.trim().removePrefix("./")) } != true
        }
        val lines = text.lines()
        val symbols = lines.mapNotNull { DEFINE.find(it)?.groupValues?.get(2) }
        if (rules.isEmpty() || symbols.isEmpty()) return Result(false, text, emptyList(), emptySet())
        val demangled = demangle(symbols)
        val out = mutableListOf<String>()
        val details = mutableListOf<String>()
        val matched = linkedSetOf<BitcodeTransformRule>()
        var inDemotedBody = false
        for (line in lines) {
            if (inDemotedBody) {
                if (line.startsWith("}")) inDemotedBody = false
                continue
            }
            val define = DEFINE.find(line)
            val symbol = define?.groupValues?.get(2)
            val rule = symbol?.let { name ->
                val plain = name.removePrefix("@").trim('"')
                rules.firstOrNull { rule ->
                    rule.mangledSymbol?.let { it == plain } ?: (
                        bitcodeTransformSymbolMatches(rule.symbol, demangled[name] ?: plain) ||
                            bitcodeTransformSymbolMatches(rule.symbol, plain)
                        )
                }
            }
            if (define == null || rule == null || !line.trimEnd().endsWith("{")) {
                out += line
                continue
            }
            // The parameter list ends at the parenthesis that closes the one after the symbol.
            val open = define.range.last
            var depth = 0
            val close = (open until line.length).first { i ->
                depth += when (line[i]) { '(' -> 1; ')' -> -1; else -> 0 }
                depth == 0
            }
            val prefix = define.groupValues[1].split(Regex("\\s+")).filter { it.isNotEmpty() && it !in DEFINITION_LINKAGES }
            val parameters = PARAMETER_NAME.replace(line.substring(open + 1, close), "")
            val attributes = ATTRIBUTES.find(line.substring(close + 1))?.value.orEmpty()
            out += (listOf("declare") + prefix + "$symbol($parameters)$attributes").joinToString(" ")
            details += "demoted ${demangled[symbol] ?: symbol} for ${rule.symbol}"
            matched += rule
            inDemotedBody = true
        }
        return Result(details.isNotEmpty(), out.joinToString("\n"), details, matched)
    }

    private companion object {
        /** `define <prefix> @symbol(`, up to the parenthesis that opens the parameters. */
        val DEFINE = Regex("""^define\s+(.*?)(@(?:"[^"]+"|[A-Za-z0-9_.$]+))\(""")

        /** The attribute group right after the parameter list. */
        val ATTRIBUTES = Regex("""^\s+#\d+""")

        /** A parameter's name, at the end of the parameter before `,` or the end of the list. */
        val PARAMETER_NAME = Regex("""\s+%(?:"[^"]*"|[-\w.$]+)(?=\s*(?:,|$))""")

        /** Linkages only a definition may have. */
        val DEFINITION_LINKAGES = setOf(
            "private", "internal", "linkonce", "linkonce_odr", "weak", "weak_odr", "common", "appending",
            "available_externally",
        )
    }
}
