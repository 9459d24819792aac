/*
 * Reads a Kotlin source into its package name and its top-level declarations using a token stream
 * rather than a compiler. The package name is the run of identifier and dot tokens on the same
 * line as the first "package" token; it is empty if there is none.
 */
package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.KotlinSourceTokens

/**
 * The top-level declarations of one Kotlin model source file: its package and each `val`, `object` and `class` it
 * declares at top level, with the line it starts on.
 */
data class KotlinModelSource(
    val path: String,
    val packageName: String,
    val declarations: List<Declaration>,
) {
    data class Declaration(val keyword: String, val name: String, val line: Int)

    companion object {
        fun parse(path: String, text: String): KotlinModelSource {
            val tokens = KotlinSourceTokens.tokenize(text)
            val packageStart = tokens.indexOfFirst { it.text == "package" }
            val packageName = if (packageStart < 0) "" else tokens.drop(packageStart + 1)
                .takeWhile { it.line == tokens[packageStart].line && (it.identifier || it.text == ".") }
                .joinToString("") { it.text }
            val declarations = mutableListOf<Declaration>()
            var depth = 0
            // The depth counts all three bracket kinds together and never drops below zero.
            // Members inside a class body sit at depth one and are skipped, and a keyword followed
            // by anything other than an identifier is ignored.
            tokens.forEachIndexed { index, token ->
                when (token.text) {
                    "{", "(", "[" -> depth++
                    "}", ")", "]" -> depth = maxOf(0, depth - 1)
                    "val", "var", "object", "class" -> if (depth == 0) {
                        tokens.getOrNull(index + 1)?.takeIf { it.identifier }?.let { name ->
                            declarations += Declaration(token.text, name.text, token.line)
                        }
                    }
                }
            }
            return KotlinModelSource(path, packageName, declarations)
        }
    }
}
