/*
 * Builds a review index for one LLVM IR file in a single pass over its raw bytes. The bytes are
 * split into lines that keep their byte offsets. Each `define` block, `declare` line, alias or
 * ifunc, and global variable becomes a symbol record, keyed by its plain name in a sorted map.
 * Function bodies are classified into instruction categories, and their direct callees are
 * collected. After the scan, callee lists are inverted into caller lists. Line ranges, byte ranges
 * and SHA-256 hashes all refer to the exact file bytes, so a record can be checked against the
 * file.
 */
package ai.melrora.stig.engine.llvm

import java.io.File
import java.security.MessageDigest
import java.util.SortedMap

/** One instruction of a function shown to a reviewer: its 1-based [line] in the module and its text. */
data class LlvmReviewExcerpt(val line: Int, val instruction: String)

/**
 * One exact symbol of an LLVM module as a review sees it: its [kind] (FUNCTION, GLOBAL, ALIAS or IFUNC), whether the
 * module defines or only declares it ([state] DEFINED or DECLARED), an alias's [aliasTarget], where its text stands
 * (1-based lines, byte range and the SHA-256 of those bytes), its attributes, the indexes of its `sret` parameters,
 * its instructions counted by category (READ, WRITE, MEMORY_INTRINSIC, CALL, UNRESOLVED_CALL) with a few [excerpts]
 * of each (a call is unresolved when it is indirect or its callee is not defined in the module), and its direct callees and callers in the module.
 */
data class LlvmReviewSymbol(
    val symbol: String,
    val kind: String,
    val state: String,
    val aliasTarget: String? = null,
    val startLine: Int,
    val endLine: Int,
    val byteOffset: Long,
    val byteLength: Long,
    val sha256: String,
    val attributes: String = "",
    val sretParameterIndexes: List<Int> = emptyList(),
    val instructionCounts: Map<String, Int> = emptyMap(),
    val excerpts: Map<String, List<LlvmReviewExcerpt>> = emptyMap(),
    val calls: List<String> = emptyList(),
    val callers: List<String> = emptyList(),
)

/** The review index of one LLVM module text: the module's size and SHA-256, and its symbols by exact name. */
data class LlvmReviewModuleIndex(
    val schemaId: String = SCHEMA_ID,
    val schemaVersion: Int = 1,
    val bytes: Long,
    val sha256: String,
    val symbols: SortedMap<String, LlvmReviewSymbol>,
) {
    companion object {
        const val SCHEMA_ID = "ai.melrora.stig/llvm-review-index"
    }
}

/** Indexes the functions, globals, aliases and ifuncs of an LLVM module text (`.ll`) for the transform review. */
object LlvmReviewIndexer {
    /**
     * Caps only the stored excerpts per category; the counts keep growing past three.
     */
    private const val EXCERPTS_PER_CATEGORY = 3
    private val NAME = """(@(?:"(?:[^"\\]|\\.)+"|[-\w.$]+))"""
    /**
     * Group 1 is the symbol, group 2 is the text before the `alias`/`ifunc` keyword, group 3 is
     * the keyword, and group 4 is the first `@` symbol after it (the alias target or ifunc
     * resolver).
     */
    private val ALIAS = Regex("""^$NAME\s*=\s*(.*?)\b(alias|ifunc)\b[^@]*$NAME""")
    private val CALL = Regex("""\b(call|invoke|callbr)\b""")
    /**
     * Takes the first `@` or `%` name directly followed by `(`; a `%` name means the call goes
     * through a register.
     */
    private val CALLEE = Regex("""([@%](?:"(?:[^"\\]|\\.)+"|[-\w.$]+))\(""")
    private val ATTRIBUTE_GROUP = Regex("""^attributes\s+(#\d+)\s*=\s*\{(.*)}\s*$""")
    private val MEMORY_INTRINSIC = Regex("""^llvm\.(memcpy|memmove|memset)""")

    /**
     * A 1-based line number, the byte offset of its first byte, and its byte length without the
     * `\n`.
     */
    private class Line(val number: Int, val offset: Long, val length: Long, val text: String)

    /** The index of [module], an LLVM IR text file. */
    fun index(module: File): LlvmReviewModuleIndex {
        // Works on bytes rather than decoded text so that offsets and hashes stay exact when the
        // file holds multibyte UTF-8.
        val bytes = module.readBytes()
        val lines = splitLines(bytes)
        // Maps each attribute group such as `#0` to its braced contents, so function trailers can
        // inline them.
        val groups = lines.mapNotNull { ATTRIBUTE_GROUP.find(it.text) }
            .associate { it.groupValues[1] to it.groupValues[2].trim() }
        // Collected before the main loop, so a call to a function defined later in the file is not
        // counted as unresolved.
        val defined = lines.mapNotNullTo(hashSetOf()) { line ->
            LlvmIrText.DEFINE.find(line.text)?.groupValues?.get(2)?.let(LlvmIrText::plain)
        }
        // Keyed by plain name; a later line with the same name overwrites the earlier record.
        val symbols = sortedMapOf<String, LlvmReviewSymbol>()
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            val text = line.text
            when {
                text.startsWith("define ") -> {
                    var end = index
                    if (text.trimEnd().endsWith("{")) {
                        // The body ends at the first following line that begins with `}`, or at
                        // the last line if there is none; a header without `{` is a one-line
                        // record.
                        end = (index + 1 until lines.size).firstOrNull { lines[it].text.startsWith("}") } ?: (lines.size - 1)
                    }
                    LlvmIrText.DEFINE.find(text)?.let { match ->
                        val name = LlvmIrText.plain(match.groupValues[2])
                        symbols[name] = function(name, "DEFINED", match, bytes, lines.subList(index, end + 1), groups, defined)
                    }
                    // Together with the `index++` below, scanning resumes on the line after the
                    // closing `}`.
                    index = end
                }
                text.startsWith("declare ") -> LlvmIrText.DECLARE.find(text)?.let { match ->
                    val name = LlvmIrText.plain(match.groupValues[2])
                    symbols[name] = function(name, "DECLARED", match, bytes, listOf(line), groups, defined)
                }
                // Alias and ifunc lines are tried first; a line starting with `@` that matches
                // neither pattern adds no record.
                text.startsWith("@") -> ALIAS.find(text)?.let { match ->
                    val name = LlvmIrText.plain(match.groupValues[1])
                    // An ifunc keeps a null `aliasTarget`, because its group 4 is a resolver and
                    // not an alias target.
                    val alias = match.groupValues[3] == "alias"
                    symbols[name] = symbol(name, if (alias) "ALIAS" else "IFUNC", "DEFINED", bytes, listOf(line)).copy(
                        aliasTarget = LlvmIrText.plain(match.groupValues[4]).takeIf { alias },
                        attributes = match.groupValues[2].trim(),
                    )
                } ?: LlvmIrText.GLOBAL.find(text)?.let { match ->
                    val name = LlvmIrText.plain(match.groupValues[1])
                    val definition = match.groupValues[2]
                    // External without an initializer: `@g = external global i32, align 4` leaves
                    // `external global i32` as the first top-level part, which ends in `global
                    // i32` and so gives DECLARED.
                    val declared = Regex("""^(extern_weak|external)\b""").containsMatchIn(definition.trim()) &&
                        Regex("""\b(global|constant)\s+[^,]+$""").containsMatchIn(splitTopLevel(definition).first())
                    symbols[name] = symbol(name, "GLOBAL", if (declared) "DECLARED" else "DEFINED", bytes, listOf(line))
                        .copy(attributes = definition.substringBefore(" global ").substringBefore(" constant ").trim())
                }
            }
            index++
        }
        // Turns every caller's `calls` into callee-to-caller pairs, grouped by callee.
        val callers = symbols.values.flatMap { caller -> caller.calls.map { it to caller.symbol } }
            .groupBy({ it.first }, { it.second })
        callers.forEach { (callee, names) ->
            symbols[callee]?.let { symbols[callee] = it.copy(callers = names.distinct().sorted()) }
        }
        return LlvmReviewModuleIndex(bytes = bytes.size.toLong(), sha256 = sha256(bytes, 0, bytes.size), symbols = symbols)
    }

    private fun function(
        name: String,
        state: String,
        match: MatchResult,
        bytes: ByteArray,
        lines: List<Line>,
        groups: Map<String, String>,
        defined: Set<String>,
    ): LlvmReviewSymbol {
        val header = lines.first().text
        // DEFINE and DECLARE both end at the `(` after the symbol, so this is the index of that
        // parenthesis.
        val open = match.range.last
        val close = closingParenthesis(header, open)
        // If no matching `)` is found, `close` is the header length and the parameters run to the
        // end of the line.
        val parameters = splitTopLevel(header.substring(open + 1, close.coerceAtLeast(open + 1)))
        val trailer = header.substring((close + 1).coerceAtMost(header.length)).substringBefore("{").trim()
        // Attribute-group references are replaced by their contents, and metadata words such as
        // `!dbg !5` are dropped. For example, `define internal i32 @f(i32 %x) #0 !dbg !5 {` with
        // `#0` = `nounwind` yields `internal i32 nounwind`.
        val attributes = trailer.split(Regex("""\s+""")).filter(String::isNotEmpty).map { groups[it] ?: it }
            .filterNot { it.startsWith("!") }.let { words -> (listOf(match.groupValues[1].trim()) + words) }
            .filter(String::isNotEmpty).joinToString(" ")
        val counts = linkedMapOf<String, Int>()
        val excerpts = linkedMapOf<String, MutableList<LlvmReviewExcerpt>>()
        val calls = sortedSetOf<String>()
        fun count(category: String, line: Line, instruction: String) {
            counts[category] = (counts[category] ?: 0) + 1
            val list = excerpts.getOrPut(category) { mutableListOf() }
            if (list.size < EXCERPTS_PER_CATEGORY) list += LlvmReviewExcerpt(line.number, instruction)
        }
        // Skips the header; the closing `}` line of a define matches no category, so it adds
        // nothing.
        lines.drop(1).forEach { line ->
            val instruction = line.text.trim()
            if (instruction.isEmpty() || instruction.startsWith(";") || instruction.startsWith("#dbg_")) return@forEach
            // Strips a result assignment such as `%r = `, so `load`, `store` and `call` can be
            // tested at the start of the text.
            val body = instruction.substringAfter("= ", instruction)
            when {
                body.startsWith("load ") || body.startsWith("load atomic ") -> count("READ", line, instruction)
                body.startsWith("store ") || body.startsWith("atomicrmw ") || body.startsWith("cmpxchg ") ->
                    count("WRITE", line, instruction)
            }
            // The keyword must appear before the first `(`. In `%r = call i32 @f(i32 1)` the text
            // `call i32 @f` qualifies, while a `call` word inside the arguments would not.
            if (!CALL.containsMatchIn(body.substringBefore("("))) return@forEach
            val callee = CALLEE.find(body.substringAfter(CALL.find(body)!!.value))?.groupValues?.get(1) ?: return@forEach
            val calleeName = LlvmIrText.plain(callee)
            // Intrinsics other than memcpy, memmove and memset are ignored. A direct call to a
            // symbol this module does not define counts as both CALL and UNRESOLVED_CALL, and it
            // is still listed in `calls`.
            when {
                callee.startsWith("%") -> count("UNRESOLVED_CALL", line, instruction)
                MEMORY_INTRINSIC.containsMatchIn(calleeName) -> count("MEMORY_INTRINSIC", line, instruction)
                calleeName.startsWith("llvm.") -> Unit
                else -> {
                    count("CALL", line, instruction)
                    if (calleeName !in defined) count("UNRESOLVED_CALL", line, instruction)
                    calls += calleeName
                }
            }
        }
        return symbol(name, "FUNCTION", state, bytes, lines).copy(
            attributes = attributes,
            sretParameterIndexes = parameters.withIndex().filter { "sret(" in it.value || it.value.contains(" sret ") }
                .map { it.index },
            instructionCounts = counts,
            excerpts = excerpts,
            calls = calls.toList(),
        )
    }

    private fun symbol(name: String, kind: String, state: String, bytes: ByteArray, lines: List<Line>): LlvmReviewSymbol {
        val offset = lines.first().offset
        // The range runs from the first line's start to the last line's end, inner newlines
        // included. Lines at offsets 10 (length 5) and 16 (length 1) give offset 10 and length 16
        // + 1 − 10 = 7.
        val length = lines.last().offset + lines.last().length - offset
        return LlvmReviewSymbol(
            symbol = name,
            kind = kind,
            state = state,
            startLine = lines.first().number,
            endLine = lines.last().number,
            byteOffset = offset,
            byteLength = length,
            sha256 = sha256(bytes, offset.toInt(), length.toInt()),
        )
    }

    /**
     * Counts parentheses from `open`, ignoring those inside double quotes, and returns the index
     * where the depth falls back to zero, or the text length if it never does.
     */
    private fun closingParenthesis(text: String, open: Int): Int {
        var depth = 0
        var quoted = false
        for (position in open until text.length) {
            when (text[position]) {
                '"' -> quoted = !quoted
                '(' -> if (!quoted) depth++
                ')' -> if (!quoted && --depth == 0) return position
            }
        }
        return text.length
    }

    /**
     * Splits at commas outside all bracket kinds, so `i32 %a, ptr sret(%T) %b` yields two parts; a
     * blank text yields an empty list.
     */
    private fun splitTopLevel(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        text.forEachIndexed { position, char ->
            when (char) {
                '(', '{', '[', '<' -> depth++
                ')', '}', ']', '>' -> depth--
                ',' -> if (depth == 0) {
                    parts += text.substring(start, position).trim()
                    start = position + 1
                }
            }
        }
        parts += text.substring(start).trim()
        return parts
    }

    /**
     * Splits only on `\n`, so a `\r` before it stays in the text. A final newline adds no empty
     * line, and an empty file gives no lines.
     */
    private fun splitLines(bytes: ByteArray): List<Line> {
        val lines = mutableListOf<Line>()
        var start = 0
        var number = 1
        while (start < bytes.size) {
            var end = start
            while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
            lines += Line(number++, start.toLong(), (end - start).toLong(), String(bytes, start, end - start, Charsets.UTF_8))
            start = end + 1
        }
        return lines
    }

    /**
     * Returns the SHA-256 of the byte range as lowercase hex, two digits per byte.
     */
    private fun sha256(bytes: ByteArray, offset: Int, length: Int): String =
        MessageDigest.getInstance("SHA-256").apply { update(bytes, offset, length) }.digest()
            .joinToString("") { "%02x".format(it) }
}
