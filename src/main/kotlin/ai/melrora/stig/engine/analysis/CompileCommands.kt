package ai.melrora.stig.engine.analysis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

/** The Bazel configuration an action was built in, as `aquery` reports it; blank values are null. */
data class CompileCommandConfiguration(
    val id: String,
    val checksum: String? = null,
    val mnemonic: String? = null,
    val platformName: String? = null,
    @get:JsonProperty("isTool") @param:JsonProperty("isTool")
    val isTool: Boolean = false,
)

/**
 * The compilation inputs P1 captured: every input of the selected compile actions, copied into [directory] at its
 * path under the Bazel [execroot] (the workspace's own sources stand there at their [workspace]-relative paths).
 * [fingerprint] is the SHA-256 over the copied paths and contents, so a changed input changes every compile command
 * that carries the snapshot.
 */
data class NativeCompilationInputSnapshot(
    val directory: String,
    val execroot: String,
    val workspace: String,
    val fileCount: Int,
    val fingerprint: String,
) {
    /** The copy of [path] (absolute, or relative to the execroot) in the snapshot; null for a path outside both roots. */
    fun copiedFile(path: String): File? {
        val file = File(path)
        if (!file.isAbsolute) return File(directory, path).takeIf { !path.startsWith("..") }
        val normalized = file.absoluteFile.normalize()
        return listOf(execroot, workspace).firstNotNullOfOrNull { root ->
            normalized.relativeToOrNull(File(root))?.path?.takeIf { it.isNotEmpty() && !it.startsWith("..") }
        }?.let { File(directory, it) }
    }
}

/** One record of a compile-command database: the standard keys and the Bazel provenance of its action. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CompileCommandEntry(
    val directory: String? = null,
    val file: String? = null,
    val arguments: List<String>? = null,
    val command: String? = null,
    val target: String? = null,
    val selectedTarget: String? = null,
    val actionKey: String? = null,
    val configuration: CompileCommandConfiguration? = null,
    val executionPlatform: String? = null,
    val inputSnapshot: NativeCompilationInputSnapshot? = null,
)

/**
 * The entry compiled from its captured inputs: with a snapshot, the command runs in the snapshot directory, where
 * its execroot-relative paths find the copies, and its debug information names the workspace's sources, which
 * [CompileCommandEntry.file] keeps naming.
 */
fun CompileCommandEntry.withNativeCompilationInputSnapshot(): CompileCommandEntry {
    val snapshot = inputSnapshot ?: return this
    val prefixMap = "-fdebug-prefix-map=${snapshot.directory}=${snapshot.workspace}"
    val compiled = (arguments ?: command?.let(::shellSplit))?.let { if (prefixMap in it) it else it + prefixMap }
    return copy(directory = snapshot.directory, arguments = arguments?.let { compiled }, command = compiled?.let(::shellJoin) ?: command)
}

/** One compiled unit of an LLVM module: its source, its bitcode file (a name in the bitcode directory) and its action. */
data class CompiledBitcodeIndexEntry(
    val sourceFile: String,
    val bitcodeFile: String,
    val target: String? = null,
    val selectedTarget: String? = null,
    val actionKey: String? = null,
    val configuration: CompileCommandConfiguration? = null,
    val executionPlatform: String? = null,
)

/** `compiled_bitcode_index.json`: the units an LLVM module build compiled. */
data class CompiledBitcodeIndexFile(
    val schemaVersion: Int = 1,
    val entries: List<CompiledBitcodeIndexEntry> = emptyList(),
)

/** A store of a SIMD vector value in LLVM IR text: its 1-based line, the enclosing function and the instruction. */
data class SimdVectorStore(val lineNumber: Int, val functionName: String?, val instruction: String)

private val DEFINE_NAME = Regex("""^define\s+.*?@("[^"]+"|[A-Za-z0-9_.$]+)\s*\(""")
private val VECTOR_STORE = Regex("""^\s*store\s+(?:volatile\s+)?<\s*(?:vscale\s+x\s+)?\d+\s+x\s""")

/** The stores of vector-typed values in the LLVM IR [text]. */
fun collectSimdVectorStores(text: String): List<SimdVectorStore> {
    var function: String? = null
    val stores = mutableListOf<SimdVectorStore>()
    text.lineSequence().forEachIndexed { index, line ->
        DEFINE_NAME.find(line)?.let { function = it.groupValues[1].trim('"') }
        if (line.startsWith("}")) function = null
        if (VECTOR_STORE.containsMatchIn(line)) stores += SimdVectorStore(index + 1, function, line.trim())
    }
    return stores
}

private val SHELL_SAFE = Regex("""[A-Za-z0-9_@%+=:,./-]+""")

/** [arguments] as one POSIX shell command line: plain words as they are, others in single quotes. */
fun shellJoin(arguments: List<String>): String =
    arguments.joinToString(" ") { if (SHELL_SAFE.matches(it)) it else "'" + it.replace("'", "'\\''") + "'" }

/** Splits a shell command line into its words: blanks separate, quotes group, a backslash escapes outside single quotes. */
fun shellSplit(text: String): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            quote == '\'' -> if (c == '\'') quote = null else word.append(c)
            c == '\\' && i + 1 < text.length && (quote == null || text[i + 1] in "\"\\$`") -> {
                word.append(text[++i]); inWord = true
            }
            quote == '"' -> if (c == '"') quote = null else word.append(c)
            c == '\'' || c == '"' -> { quote = c; inWord = true }
            c.isWhitespace() -> if (inWord) { words += word.toString(); word.clear(); inWord = false }
            else -> { word.append(c); inWord = true }
        }
        i++
    }
    if (inWord) words += word.toString()
    return words
}

/**
 * [arguments] with `-iquote <path>` right after the compiler for each of [paths] the command does not already
 * name as a quote include directory, so those directories are searched before the command's own.
 */
fun prependIquoteIncludePaths(arguments: List<String>, paths: List<String>): List<String> {
    val present = arguments.zipWithNext().filter { it.first == "-iquote" }.map { it.second }.toSet() +
        arguments.filter { it.startsWith("-iquote") && it.length > "-iquote".length }.map { it.removePrefix("-iquote") }
    val added = paths.filter { it.isNotBlank() && it !in present }.distinct()
    if (added.isEmpty() || arguments.isEmpty()) return arguments
    return listOf(arguments.first()) + added.flatMap { listOf("-iquote", it) } + arguments.drop(1)
}
