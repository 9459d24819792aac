package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.StigInputException

/**
 * Records the project registry rules [identities] (`symbol`, or `symbol#mangledSymbol`) as reviewed in the root Kotlin
 * build [script]: the one rule call whose first argument is the rule's symbol, and whose `mangledSymbol` argument is
 * the identity's (none without one), gets `reviewStatus = CONFIRMED` in place of the status it names. A rule the script
 * does not declare exactly once fails, and the script is returned unchanged where every rule is confirmed already.
 */
fun confirmFunctionRewriteRules(script: String, identities: List<String>): String =
    identities.fold(script) { text, identity ->
        val symbol = identity.substringBefore('#')
        val mangled = identity.substringAfter('#', "").ifEmpty { null }
        val calls = Regex("""\b\w+\s*\(\s*"${Regex.escape(symbol)}"""").findAll(text)
            .map { it.range.first..closingParenthesis(text, text.indexOf('(', it.range.first)) }
            .filter { call -> Regex("""\bmangledSymbol\s*=\s*"([^"]*)"""").find(text.substring(call))?.groupValues?.get(1) == mangled }
            .toList()
        val call = calls.singleOrNull()
            ?: throw StigInputException("The root build script declares the registry rule '$identity' ${calls.size} times; expected once.")
        text.replaceRange(call, confirmed(text.substring(call)))
    }

/** The call [call] (its text up to its closing parenthesis) with `reviewStatus = CONFIRMED`. */
private fun confirmed(call: String): String {
    val status = Regex("""\breviewStatus\s*=\s*[\w.]+""")
    if (status.containsMatchIn(call)) return status.replace(call, "reviewStatus = CONFIRMED")
    val arguments = call.dropLast(1)
    val last = arguments.trimEnd()
    val separator = if (last.endsWith(",")) " " else ", "
    return last + separator + "reviewStatus = CONFIRMED" + arguments.substring(last.length) + ")"
}

/** The index of the parenthesis that closes the one at [open], skipping string literals. */
private fun closingParenthesis(text: String, open: Int): Int {
    var depth = 0
    var index = open
    var inString = false
    while (index < text.length) {
        val char = text[index]
        when {
            inString && char == '\\' -> index++
            char == '"' -> inString = !inString
            inString -> Unit
            char == '(' -> depth++
            char == ')' -> if (--depth == 0) return index
        }
        index++
    }
    throw StigInputException("Unbalanced parentheses in the root build script after offset $open.")
}
