/*
 * Indexes one Kotlin file's properties, classes and objects by name, giving the line of each name
 * and of the named arguments in its header. One forward pass over the tokens keeps a stack of
 * enclosing class names. Reaching a class keyword registers its body brace and constructor
 * parentheses ahead of the pass, so arriving at them pushes the class. Each declaration is stored
 * under its simple name and, outside non-class blocks, under its package- and class-qualified
 * name.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.metamodels.highway.KotlinSourceToken
import ai.melrora.stig.metamodels.highway.KotlinSourceTokens
import java.io.File

/**
 * Locates source declarations using Highway's Kotlin token stream.
 * It tracks type scope and brace depth.
 */
internal class KotlinSourceLocationIndex private constructor(
    val packageName: String,
    private val properties: Map<String, List<Declaration>>,
    private val classes: Map<String, List<Declaration>>,
) {

    /**
     * Both lookups turn JVM nested names such as p.Outer$Inner into p.Outer.Inner. They return
     * null when the key is missing or was recorded more than once.
     */
    fun property(name: String): Declaration? = properties[name.replace('$', '.')]?.singleOrNull()

    fun type(name: String): Declaration? = classes[name.replace('$', '.')]?.singleOrNull()

    /**
     * attributeLines maps each named argument in the header, such as a in Foo(a = 1), to its line.
     */
    data class Declaration(val line: Int, val attributeLines: Map<String, Int>)

    companion object {

        fun from(file: File): KotlinSourceLocationIndex {
            val tokens = KotlinSourceTokens.tokenize(file.readText())
            val properties = mutableMapOf<String, MutableList<Declaration>>()
            val classes = mutableMapOf<String, MutableList<Declaration>>()
            // The package is the identifiers and dots on the package keyword's line, or empty when
            // there is no package keyword.
            val packageStart = tokens.indexOfFirst { it.text == "package" }
            val packageName = if (packageStart >= 0) {
                tokens.drop(packageStart + 1)
                    .takeWhile { it.line == tokens[packageStart].line && (it.identifier || it.text == ".") }
                    .joinToString(separator = "") { it.text }
            } else {
                ""
            }
            // Keyed by the indices of class body braces; any other brace pushes null, and
            // declarations under it get no qualified name.
            val classBodies = mutableMapOf<Int, String>()
            // Maps the open parenthesis of a primary constructor to the class name, so parameters
            // declared there are qualified by their class.
            val classHeaders = mutableMapOf<Int, String>()
            val headerEnds = mutableSetOf<Int>()
            val scopes = ArrayDeque<String?>()
            // The class keyword comes before its own parentheses and body brace, so their entries
            // are in the maps before the loop reaches them.
            for ((index, token) in tokens.withIndex()) {
                when (token.text) {
                    "{" -> scopes.addLast(classBodies[index])
                    "}" -> if (scopes.isNotEmpty()) scopes.removeLast()
                    "(" -> classHeaders[index]?.let { scopes.addLast(it) }
                    ")" -> if (headerEnds.remove(index) && scopes.isNotEmpty()) scopes.removeLast()
                    "val", "var" -> declarationAt(tokens, index)?.let { (name, declaration) ->
                        record(scopes, packageName, properties, name, declaration)
                    }
                    "object", "class" -> declarationAt(tokens, index)?.let { (name, declaration) ->
                        record(scopes, packageName, classes, name, declaration)
                        // The boundary is a top-level '{' only when the class has a body.
                        val body = declarationBoundary(tokens, index + 2)
                        if (tokens.getOrNull(body)?.text == "{") classBodies[body] = name
                        constructorOpen(tokens, index + 2, body)?.let { open ->
                            matchingClose(tokens, open, "(", ")")?.let { close ->
                                headerEnds += close
                                classHeaders[open] = name
                            }
                        }
                    }
                }
            }
            return KotlinSourceLocationIndex(packageName, properties, classes)
        }

        // Returns null when no identifier follows the keyword, as for an unnamed companion object.
        // Otherwise it jumps over each parenthesized group up to the boundary, collecting that
        // group's top-level named arguments.
        private fun declarationAt(
            tokens: List<KotlinSourceToken>,
            keywordIndex: Int,
        ): Pair<String, Declaration>? {
            val token = tokens.getOrNull(keywordIndex + 1)?.takeIf(KotlinSourceToken::identifier)
                ?: return null
            val boundary = declarationBoundary(tokens, keywordIndex + 2)
            val attributeLines = linkedMapOf<String, Int>()
            var index = keywordIndex + 2
            while (index < boundary) {
                if (tokens[index].text == "(") {
                    val close = matchingClose(tokens, index, "(", ")") ?: return token.text to
                        Declaration(token.line, attributeLines)
                    if (close <= boundary) collectNamedArguments(tokens, index, close, attributeLines)
                    index = close
                }
                index++
            }
            return token.text to Declaration(token.line, attributeLines)
        }

        // Finds the primary constructor's open parenthesis: right after the name or type
        // parameters, or after the 'constructor' keyword, and before any supertype list.
        private fun constructorOpen(tokens: List<KotlinSourceToken>, start: Int, end: Int): Int? {
            // For class Box<T>(v: T) the '(' after '>' is returned; class A : Base() stops at the
            // colon, and a '(' after an annotation name is skipped.
            var angles = 0
            for (index in start until minOf(end, tokens.size)) {
                when (tokens[index].text) {
                    "<" -> angles++
                    ">" -> if (angles > 0) angles--
                    ":" -> if (angles == 0) return null
                    "(" -> if (
                        angles == 0 &&
                        (index == start || tokens[index - 1].text == ">" || tokens[index - 1].text == "constructor")
                    ) return index
                }
            }
            return null
        }

        // Ends a header at the first top-level ';' or '{', an unmatched '}' of the enclosing
        // block, or a later declaration keyword at depth zero, and otherwise at tokens.size. A
        // lambda inside parentheses does not end it.
        private fun declarationBoundary(tokens: List<KotlinSourceToken>, start: Int): Int {
            var parens = 0
            var brackets = 0
            var braces = 0
            for (index in start until tokens.size) {
                val text = tokens[index].text
                when (text) {
                    "(" -> parens++
                    ")" -> if (parens > 0) parens--
                    ";" -> if (parens == 0 && brackets == 0 && braces == 0) return index
                    "[" -> brackets++
                    "]" -> if (brackets > 0) brackets--
                    "{" -> if (parens == 0 && brackets == 0 && braces == 0) return index else braces++
                    "}" -> if (braces > 0) braces-- else return index
                    "object", "fun", "val", "var", "class" -> if (
                        index > start &&
                        parens == 0 &&
                        brackets == 0 &&
                        braces == 0
                    ) return index
                }
            }
            return tokens.size
        }

        // Only identifiers directly followed by '=' at the group's top level count: Foo(a = 1, b =
        // Bar(c = 2)) adds a and b, not c.
        private fun collectNamedArguments(
            tokens: List<KotlinSourceToken>,
            open: Int,
            close: Int,
            output: MutableMap<String, Int>,
        ) {
            var parens = 0
            var brackets = 0
            var braces = 0
            for (index in open + 1 until close) {
                val token = tokens[index]
                when (token.text) {
                    "(" -> parens++
                    ")" -> if (parens > 0) parens--
                    "[" -> brackets++
                    "]" -> if (brackets > 0) brackets--
                    "{" -> braces++
                    "}" -> if (braces > 0) braces--
                    else -> if (
                        parens == 0 &&
                        brackets == 0 &&
                        braces == 0 &&
                        token.identifier &&
                        tokens.getOrNull(index + 1)?.text == "="
                    ) {
                        // A name seen again on another line is dropped as ambiguous.
                        val previous = output.putIfAbsent(token.text, token.line)
                        if (previous != null && previous != token.line) output.remove(token.text)
                    }
                }
            }
        }

        // Depth becomes 1 at the opening token itself. The result is the index where depth returns
        // to 0, or null if the group never closes.
        private fun matchingClose(
            tokens: List<KotlinSourceToken>,
            open: Int,
            opening: String,
            closing: String,
        ): Int? {
            var depth = 0
            for (index in open until tokens.size) {
                val text = tokens[index].text
                if (text == opening) depth++
                else if (text == closing && --depth == 0) return index
            }
            return null
        }

        private fun record(
            scopes: ArrayDeque<String?>,
            packageName: String,
            target: MutableMap<String, MutableList<Declaration>>,
            name: String,
            declaration: Declaration,
        ) {
            target.getOrPut(name) { mutableListOf() } += declaration
            // Every declaration also goes under its simple name above. Qualified names are added
            // only at top level or directly in a class scope, so with package p, x in Outer's
            // nested Inner is stored as p.Outer.Inner.x, while a function's local val keeps only
            // x.
            if (scopes.isEmpty() || scopes.last() != null) {
                val prefix = listOf(packageName).filter { it.isNotEmpty() }
                val qualified = (prefix + scopes.filterNotNull() + name).joinToString(".")
                // Skipped when there is no package and no enclosing class, since the qualified
                // name then equals the simple one.
                if (qualified != name) target.getOrPut(qualified) { mutableListOf() } += declaration
            }
        }
    }
}
