package ai.melrora.stig.engine.llvm

import java.io.File

/**
 * A function defined in an LLVM IR module text: its symbol [name] (without `@` and quotes), the 0-based lines of its
 * `define` and its closing `}`, and the body lines between them.
 */
data class LlvmIrFunctionText(
    val name: String,
    val defineLine: Int,
    val endLine: Int,
    val header: String,
    val body: List<String>,
) {
    /** The body lines that are instructions: no labels, debug records, comments or blank lines. */
    val instructions: List<String>
        get() = body.map(String::trim).filter { line ->
            line.isNotEmpty() && !line.startsWith(";") && !line.startsWith("#dbg_") && !LABEL.matches(line)
        }

    /** The metadata id of the function's `!dbg` attachment (`!21`), if any. */
    val debugId: String? get() = DBG.find(header.substringAfterLast(')'))?.groupValues?.get(1)

    private companion object {
        val LABEL = Regex("""^[-\w.$"]+:(\s*;.*)?$""")
        val DBG = Regex("""!dbg\s+(![0-9]+)""")
    }
}

/** Where a function is defined in the sources: its file and line, and the source file of its compile unit. */
data class LlvmIrSourceLocation(val file: String, val line: Int?, val compileUnitFile: String?)

/** Reading the parts of LLVM IR text the analysis stages need: defined and declared symbols, bodies and debug locations. */
object LlvmIrText {
    /** `define … @symbol(`: group 1 the prefix (linkage, attributes, return type), group 2 the symbol with `@`. */
    val DEFINE = Regex("""^define\s+(.*?)(@(?:"[^"]+"|[-\w.$]+))\(""")

    /** `declare … @symbol(`, grouped as [DEFINE]. */
    val DECLARE = Regex("""^declare\s+(.*?)(@(?:"[^"]+"|[-\w.$]+))\(""")

    /** A global variable definition `@name = …`: group 1 the symbol with `@`, group 2 the rest. */
    val GLOBAL = Regex("""^(@(?:"(?:[^"\\]|\\.)+"|[-\w.$]+))\s*=\s*(.*)$""")

    private val METADATA = Regex("""^(![0-9]+)\s*=\s*(.*)$""")

    /** [symbol] without its `@` and surrounding quotes. */
    fun plain(symbol: String): String = symbol.trim().removePrefix("@").removeSurrounding("\"")

    /** The functions [text] defines, in order. */
    fun functions(text: String): List<LlvmIrFunctionText> = functions(text.lines())

    /** The functions [lines] define, in order; a body runs to the first line that is `}`. */
    fun functions(lines: List<String>): List<LlvmIrFunctionText> {
        val result = mutableListOf<LlvmIrFunctionText>()
        var index = 0
        while (index < lines.size) {
            val match = DEFINE.find(lines[index])
            if (match == null) {
                index++
                continue
            }
            var end = index
            if (lines[index].trimEnd().endsWith("{")) {
                end = (index + 1 until lines.size).firstOrNull { lines[it].startsWith("}") } ?: (lines.size - 1)
            }
            result += LlvmIrFunctionText(plain(match.groupValues[2]), index, end, lines[index], lines.subList(index + 1, end.coerceAtLeast(index + 1)).toList())
            index = end + 1
        }
        return result
    }

    /** The symbols of the functions [text] declares without defining them. */
    fun declaredFunctions(text: String): List<String> =
        text.lineSequence().mapNotNull { DECLARE.find(it)?.groupValues?.get(2)?.let(::plain) }.toList()

    /** The global variables [text] defines, by symbol, with the text after `=`. */
    fun globals(text: String): Map<String, String> =
        text.lineSequence().mapNotNull { line -> GLOBAL.find(line)?.let { plain(it.groupValues[1]) to it.groupValues[2] } }
            .toMap(linkedMapOf())

    /** The metadata nodes of [text], by id (`!21`). */
    fun metadata(text: String): Map<String, String> =
        text.lineSequence().mapNotNull { line -> METADATA.find(line)?.let { it.groupValues[1] to it.groupValues[2] } }
            .toMap()

    /** The value of [key] in a metadata node's fields (`line: 3`, `file: !1`, `filename: "a.cc"`). */
    fun field(node: String, key: String): String? =
        Regex("""[(,]\s*$key:\s*("(?:[^"\\]|\\.)*"|[^,)\s]+)""").find(node)?.groupValues?.get(1)?.removeSurrounding("\"")

    /** The source location of [function] from its `DISubprogram`, or null without debug information. */
    fun sourceLocation(function: LlvmIrFunctionText, metadata: Map<String, String>): LlvmIrSourceLocation? {
        val subprogram = function.debugId?.let(metadata::get) ?: return null
        val file = field(subprogram, "file")?.let { fileOf(it, metadata) } ?: return null
        val unit = field(subprogram, "unit")?.let(metadata::get)
        return LlvmIrSourceLocation(
            file = file,
            line = field(subprogram, "line")?.toIntOrNull(),
            compileUnitFile = unit?.let { field(it, "file") }?.let { fileOf(it, metadata) },
        )
    }

    /** The path a `DIFile` node names, made absolute against its directory. */
    private fun fileOf(id: String, metadata: Map<String, String>): String? {
        val node = metadata[id] ?: return null
        val name = field(node, "filename") ?: return null
        val directory = field(node, "directory").orEmpty()
        return (if (File(name).isAbsolute || directory.isEmpty()) File(name) else File(directory, name)).normalize().path
    }
}
