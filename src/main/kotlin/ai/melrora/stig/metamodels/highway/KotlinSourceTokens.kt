/*
 * The scan in tokenize chooses a token kind from the current character and hands block comments
 * and string literals to two helpers, which return the index just past their end. All movement
 * goes through advance, which counts the newlines it passes, so every token records the line it
 * began on. A comment, literal or backtick name left unclosed runs to the end of the source
 * instead of failing.
 */
package ai.melrora.stig.metamodels.highway

/**
 * Splits Kotlin source into tokens for locating declarations: names and keywords, numbers, string and character
 * literals (one token each, templates included), operators and punctuation. Whitespace and comments (nested block
 * comments too) are dropped.
 */
object KotlinSourceTokens {
    /**
     * The first match wins, so each longer operator is listed before its prefix ("===" before
     * "==", "..." before ".."). Any other character becomes a one-character token.
     */
    private val operators = listOf(
        "===", "!==", "...", "?:", "?.", "::", "->", "==", "!=", "<=", ">=", "&&", "||", "++", "--",
        "+=", "-=", "*=", "/=", "%=", "..", "!!",
    )

    fun tokenize(source: String): List<KotlinSourceToken> {
        val tokens = mutableListOf<KotlinSourceToken>()
        var index = 0
        var line = 1
        // Every forward move of index goes through here, which keeps line in step with index.
        fun advance(to: Int) {
            for (i in index until to) if (source[i] == '\n') line++
            index = to
        }
        while (index < source.length) {
            val c = source[index]
            val start = index
            val startLine = line
            when {
                c.isWhitespace() -> advance(index + 1)
                // A line comment stops before its newline, so the whitespace branch counts that
                // newline.
                source.startsWith("//", index) -> advance(source.indexOf('\n', index).let { if (it < 0) source.length else it })
                source.startsWith("/*", index) -> advance(blockCommentEnd(source, index))
                source.startsWith("\"\"\"", index) -> {
                    advance(stringEnd(source, index + 3, "\"\"\""))
                    tokens += KotlinSourceToken(source.substring(start, index), startLine, false)
                }
                c == '"' || c == '\'' -> {
                    advance(stringEnd(source, index + 1, c.toString()))
                    tokens += KotlinSourceToken(source.substring(start, index), startLine, false)
                }
                c == '`' -> {
                    val end = source.indexOf('`', index + 1).let { if (it < 0) source.length else it }
                    advance(minOf(end + 1, source.length))
                    // For an unclosed backtick, end is source.length, so the name takes the rest
                    // of the source.
                    tokens += KotlinSourceToken(source.substring(start + 1, end), startLine, true)
                }
                c.isLetter() || c == '_' -> {
                    var end = index + 1
                    while (end < source.length && (source[end].isLetterOrDigit() || source[end] == '_')) end++
                    advance(end)
                    tokens += KotlinSourceToken(source.substring(start, end), startLine, true)
                }
                c.isDigit() -> {
                    var end = index + 1
                    // A dot joins a number only when a digit follows. "1.5" is one token, while
                    // "1..5" gives "1", ".." and "5", and "1.toString" stops at the dot.
                    while (end < source.length && (source[end].isLetterOrDigit() || source[end] == '_' ||
                            (source[end] == '.' && source.getOrNull(end + 1)?.isDigit() == true))) end++
                    advance(end)
                    tokens += KotlinSourceToken(source.substring(start, end), startLine, false)
                }
                else -> {
                    val operator = operators.firstOrNull { source.startsWith(it, index) } ?: c.toString()
                    advance(index + operator.length)
                    tokens += KotlinSourceToken(operator, startLine, false)
                }
            }
        }
        return tokens
    }

    private fun blockCommentEnd(source: String, start: Int): Int {
        var depth = 0
        var i = start
        while (i < source.length) {
            when {
                source.startsWith("/*", i) -> { depth++; i += 2 }
                source.startsWith("*/", i) -> { depth--; i += 2; if (depth == 0) return i }
                else -> i++
            }
        }
        return source.length
    }

    /** The index after the [quote] that closes a literal whose content starts at [from]; templates `${…}` nest. */
    private fun stringEnd(source: String, from: Int, quote: String): Int {
        var i = from
        while (i < source.length) {
            when {
                // Only single-quote literals skip an escaped character; raw strings have no
                // escapes.
                quote.length == 1 && source[i] == '\\' -> i += 2
                source.startsWith(quote, i) -> {
                    // A raw string may end in more than three quotes; the last three close it.
                    var end = i + quote.length
                    // For `"""x""""` the match is found at the first of the four closing quotes,
                    // and end then moves past the fourth.
                    if (quote.length == 3) while (source.getOrNull(end) == '"') end++
                    return end
                }
                source.startsWith("\${", i) -> {
                    // The "$" is no brace, so its "{" makes depth 1 and the matching "}" breaks;
                    // the i++ below steps past that brace.
                    var depth = 0
                    while (i < source.length) {
                        if (source[i] == '{') depth++ else if (source[i] == '}' && --depth == 0) break
                        i++
                    }
                    i++
                }
                else -> i++
            }
        }
        return source.length
    }
}
