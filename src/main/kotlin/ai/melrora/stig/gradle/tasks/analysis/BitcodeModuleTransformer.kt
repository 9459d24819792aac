package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeFunctionEndpoint
import ai.melrora.stig.engine.config.BitcodeFunctionEndpointKind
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
    /**
     * Before linking: in the unit compiled from [sourceFile], demotes each function definition that a
     * rewriteFunctionWithImplementation rule selects (by its mangled symbol, or its demangled name) to a declaration,
     * so that the replacement source's definition is the one linked. A rule with an original compile unit applies
     * only to that unit, and no rule applies to its own replacement source.
     */
    fun transformPreLink(text: String, sourceFile: String, config: BitcodeTransformsConfig): BitcodeTransformResult {
        val source = File(sourceFile).absoluteFile.normalize()
        val rules = config.rules.filter { rule ->
            rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION &&
                rule.originalCompileUnit?.let { it.file.absoluteFile.normalize() == source } != false &&
                rule.replacementSource?.let { replacement ->
                    val path = replacement.trim().replace('\\', '/')
                    if (File(path).isAbsolute) File(path).absoluteFile.normalize() == source
                    else source.path.replace('\\', '/').endsWith("/" + path.removePrefix("./"))
                } != true
        }
        val lines = text.lines()
        val symbols = lines.mapNotNull { DEFINE.find(it)?.groupValues?.get(2) }
        if (rules.isEmpty() || symbols.isEmpty()) return BitcodeTransformResult(text)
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
                    rule.mangledSymbol?.let { it.removePrefix("@").trim('"') == plain } ?: (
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
        return BitcodeTransformResult(out.joinToString("\n"), details, matched.toList())
    }

    /**
     * After linking: applies the rules that rewrite what the linked module holds. A matched function definition gets
     * the body its rule gives (nothing that returns, `unreachable`, or the declared transfers from its parameters to
     * its return value and parameter memory), or `noinline`; a matched global is zeroed, or becomes an external
     * declaration whose content is unknown. With [materializeDeclarations], a function the module only declares gets
     * its rule's body as a definition. [originalSemanticIrText] is the module of the original sources; the rewrites
     * here need only the linked module, so it is not read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun transformPostLink(
        moduleText: String,
        config: BitcodeTransformsConfig,
        materializeDeclarations: Boolean,
        originalSemanticIrText: () -> String,
    ): BitcodeTransformResult {
        val rules = config.rules.filter { it.kind in POST_LINK_KINDS }
        if (rules.isEmpty()) return BitcodeTransformResult(moduleText)
        val lines = moduleText.lines()
        val symbols = lines.mapNotNull { line ->
            (DEFINE.find(line) ?: DECLARE.find(line))?.groupValues?.get(2) ?: GLOBAL.find(line)?.groupValues?.get(1)
        }.distinct()
        val demangled = demangle(symbols)
        fun ruleFor(symbol: String, global: Boolean): BitcodeTransformRule? {
            val plain = symbol.removePrefix("@").trim('"')
            val display = demangled[symbol] ?: plain
            return rules.firstOrNull { rule ->
                (rule.kind in GLOBAL_KINDS) == global && (
                    rule.mangledSymbol?.let { it.removePrefix("@").trim('"') == plain }
                        ?: (bitcodeTransformSymbolMatches(rule.symbol, display) || bitcodeTransformSymbolMatches(rule.symbol, plain))
                    )
            }
        }
        val out = mutableListOf<String>()
        val details = mutableListOf<String>()
        val matched = linkedSetOf<BitcodeTransformRule>()
        var skipBody = false
        for (line in lines) {
            if (skipBody) {
                if (line.startsWith("}")) {
                    skipBody = false
                    out += line
                }
                continue
            }
            val define = DEFINE.find(line)
            val declare = DECLARE.find(line)
            val global = GLOBAL.find(line)
            val symbol = define?.groupValues?.get(2) ?: declare?.groupValues?.get(2) ?: global?.groupValues?.get(1)
            val rule = symbol?.let { ruleFor(it, global != null && define == null && declare == null) }
            val display = symbol?.let { demangled[it] ?: it.removePrefix("@").trim('"') }
            when {
                rule == null -> out += line
                global != null -> {
                    out += rewriteGlobal(line, rule.kind)
                    details += "${label(rule.kind)} -> $display"
                    matched += rule
                }
                rule.kind == BitcodeRewriteKind.SET_FUNCTION_INLINING -> {
                    val close = closingParenthesis(line, (define ?: declare)!!.range.last)
                    val at = close + 1 + (UNNAMED_ADDR.find(line.substring(close + 1))?.value?.length ?: 0)
                    out += line.substring(0, at) + " noinline" + line.substring(at)
                    details += "${label(rule.kind)} -> $display"
                    matched += rule
                }
                define != null && line.trimEnd().endsWith("{") -> {
                    out += line
                    out += "entry:"
                    out += generatedBody(rule, define.groupValues[1], parameters(line, define.range.last)).map { "  $it" }
                    details += "${label(rule.kind)} -> $display"
                    matched += rule
                    skipBody = true
                }
                declare != null && materializeDeclarations -> {
                    val open = declare.range.last
                    val close = closingParenthesis(line, open)
                    val named = splitTopLevel(line.substring(open + 1, close))
                        .mapIndexed { index, parameter -> if (parameter == "...") parameter else "$parameter %p$index" }
                    val header = "define " + line.substring("declare ".length, open + 1) + named.joinToString(", ") +
                        line.substring(close).trimEnd() + " {"
                    out += header
                    out += "entry:"
                    out += generatedBody(rule, declare.groupValues[1], parameters(header, DEFINE.find(header)!!.range.last)).map { "  $it" }
                    out += "}"
                    details += "materialize-${label(rule.kind)} -> $display"
                    matched += rule
                }
                else -> out += line
            }
        }
        return BitcodeTransformResult(out.joinToString("\n"), details, matched.toList())
    }

    /** A body for [rule] of a function returning the type in [prefix] with the [parameters] (type to name). */
    private fun generatedBody(rule: BitcodeTransformRule, prefix: String, parameters: List<Pair<String, String>>): List<String> {
        val returnType = returnType(prefix)
        val zeroReturn = if (returnType == "void") "ret void" else "ret $returnType zeroinitializer"
        if (rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_TO_NO_RETURN) return listOf("unreachable")
        val edges: List<Pair<BitcodeFunctionEndpoint, BitcodeFunctionEndpoint>> = when (rule.kind) {
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER -> rule.transfers.map { it.from to it.to }
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_MODEL ->
                rule.model?.inputs.orEmpty().map { it to BitcodeFunctionEndpoint(BitcodeFunctionEndpointKind.RETURN_VALUE) }
            else -> emptyList()
        }
        fun parameter(endpoint: BitcodeFunctionEndpoint): Pair<String, String>? = when (endpoint.kind) {
            BitcodeFunctionEndpointKind.THIS_OBJECT -> parameters.firstOrNull()
            BitcodeFunctionEndpointKind.PARAMETER -> endpoint.parameterIndex?.let(parameters::getOrNull)
                ?: parameters.firstOrNull { (_, name) -> name == "%" + endpoint.parameterName }
            else -> null
        }
        val body = mutableListOf<String>()
        var returned: String? = null
        for ((from, to) in edges) {
            val source = parameter(from) ?: continue
            when (to.kind) {
                BitcodeFunctionEndpointKind.RETURN_VALUE -> if (returned == null && source.first == returnType) {
                    returned = "ret $returnType ${source.second}"
                }
                BitcodeFunctionEndpointKind.PARAMETER, BitcodeFunctionEndpointKind.THIS_OBJECT -> {
                    val target = parameter(to)
                    if (target != null && target.first == "ptr" && target != source) {
                        body += "store ${source.first} ${source.second}, ptr ${target.second}"
                    }
                }
                else -> Unit
            }
        }
        return body + (returned ?: zeroReturn)
    }

    /** The parameters (type, `%name`) of the function whose parameter list opens at [open] in [line]. */
    private fun parameters(line: String, open: Int): List<Pair<String, String>> =
        splitTopLevel(line.substring(open + 1, closingParenthesis(line, open))).mapNotNull { parameter ->
            val name = parameter.substringAfterLast(' ', "").takeIf { it.startsWith("%") } ?: return@mapNotNull null
            typeOf(parameter.substringBeforeLast(' ')) to name
        }

    /** The return type among the tokens before the symbol of a `define` or `declare`. */
    private fun returnType(prefix: String): String = typeOf(prefix)

    /** The type of [text] once linkage, visibility, calling convention and attributes are removed. */
    private fun typeOf(text: String): String {
        val tokens = splitTopLevel(text.replace(Regex("""\b(align|addrspace)\s+[0-9]+"""), ""), ' ')
            .filter { token -> token.isNotBlank() && token.substringBefore('(') !in NON_TYPE_WORDS && !token.startsWith("#") }
        return tokens.joinToString(" ")
    }

    /** The index of the `)` that closes the `(` at [open] in [line]. */
    private fun closingParenthesis(line: String, open: Int): Int {
        var depth = 0
        return (open until line.length).first { i ->
            depth += when (line[i]) { '(' -> 1; ')' -> -1; else -> 0 }
            depth == 0
        }
    }

    /** [text] split at the [separator]s outside brackets, braces, parentheses and quotes, each part trimmed. */
    private fun splitTopLevel(text: String, separator: Char = ','): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var start = 0
        text.forEachIndexed { i, c ->
            when {
                c == '"' -> quoted = !quoted
                quoted -> Unit
                c in "([{<" -> depth++
                c in ")]}>" -> depth--
                c == separator && depth == 0 -> {
                    parts += text.substring(start, i).trim()
                    start = i + 1
                }
            }
        }
        parts += text.substring(start).trim()
        return parts.filter { it.isNotEmpty() }
    }

    /** The global definition [line] with its initializer zeroed, or as an external declaration. */
    private fun rewriteGlobal(line: String, kind: BitcodeRewriteKind): String {
        val match = GLOBAL_DEFINITION.find(line) ?: return line
        val (symbol, words, keyword, rest) = match.destructured
        val parts = splitTopLevel(rest)
        val tokens = splitTopLevel(parts.first(), ' ')
        val declaration = "external" in words.split(' ')
        val typeLength = if (tokens.getOrNull(1)?.startsWith("addrspace(") == true) 2 else 1
        val type = (if (declaration) tokens else tokens.take(typeLength)).joinToString(" ")
        val alignment = parts.drop(1).filter { it.startsWith("align") }
        val head = if (kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO) {
            "$symbol = ${words.replace("external ", "")}$keyword $type zeroinitializer"
        } else {
            "$symbol = external $keyword $type"
        }
        return (listOf(head) + alignment).joinToString(", ")
    }

    private fun label(kind: BitcodeRewriteKind): String = kind.name.lowercase().replace('_', '-')

    private companion object {
        /** `define <prefix> @symbol(`, up to the parenthesis that opens the parameters. */
        val DEFINE = Regex("""^define\s+(.*?)(@(?:"[^"]+"|[A-Za-z0-9_.$]+))\(""")

        /** The attribute group right after the parameter list. */
        val ATTRIBUTES = Regex("""^\s+#\d+""")

        /** The `unnamed_addr` or `local_unnamed_addr` right after the parameter list. */
        val UNNAMED_ADDR = Regex("""^\s+(?:local_)?unnamed_addr\b""")

        /** A parameter's name, at the end of the parameter before `,` or the end of the list. */
        val PARAMETER_NAME = Regex("""\s+%(?:"[^"]*"|[-\w.$]+)(?=\s*(?:,|$))""")

        /** `declare <prefix> @symbol(`, up to the parenthesis that opens the parameters. */
        val DECLARE = Regex("""^declare\s+(.*?)(@(?:"[^"]+"|[A-Za-z0-9_.$]+))\(""")

        /** `@symbol = …`, a global variable or alias. */
        val GLOBAL = Regex("""^(@(?:"[^"]+"|[A-Za-z0-9_.$]+))\s*=\s""")

        /** A global variable: its symbol, the words before `global` or `constant`, that keyword, and what follows. */
        val GLOBAL_DEFINITION = Regex("""^(@(?:"[^"]+"|[A-Za-z0-9_.$]+))\s*=\s*(.*?)\b(global|constant)\s+(.*)$""")

        /** The rule kinds applied after linking. */
        val POST_LINK_KINDS = setOf(
            BitcodeRewriteKind.REWRITE_FUNCTION_TO_NOP,
            BitcodeRewriteKind.REWRITE_FUNCTION_TO_NO_RETURN,
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_TRANSFER,
            BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN,
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_MODEL,
            BitcodeRewriteKind.SET_FUNCTION_INLINING,
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO,
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN,
        )

        /** The rule kinds that rewrite a global variable. */
        val GLOBAL_KINDS = setOf(BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO, BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN)

        /** Words of a `define`, `declare` or parameter that are no part of a type. */
        val NON_TYPE_WORDS = setOf(
            "define", "declare", "private", "internal", "external", "weak", "weak_odr", "linkonce", "linkonce_odr",
            "available_externally", "common", "extern_weak", "dso_local", "dso_preemptable", "hidden", "protected",
            "default", "local_unnamed_addr", "unnamed_addr", "noundef", "zeroext", "signext", "inreg", "noalias",
            "nonnull", "nocapture", "readonly", "writeonly", "returned", "nofpclass", "dereferenceable",
            "dereferenceable_or_null", "range", "fastcc", "ccc", "coldcc", "byval", "sret", "immarg", "noverify",
            "captures", "initializes", "nest", "swiftself", "swifterror", "preallocated", "inalloca", "elementtype",
        )

        /** Linkages only a definition may have. */
        val DEFINITION_LINKAGES = setOf(
            "private", "internal", "linkonce", "linkonce_odr", "weak", "weak_odr", "common", "appending",
            "available_externally",
        )
    }
}
