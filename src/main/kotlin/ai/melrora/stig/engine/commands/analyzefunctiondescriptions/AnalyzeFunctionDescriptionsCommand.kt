package ai.melrora.stig.engine.commands.analyzefunctiondescriptions

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.commands.common.FunctionReportSources
import ai.melrora.stig.engine.commands.common.renderFunctionReport
import ai.melrora.stig.engine.commands.common.writeStringAtomically
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines

/** The file format of the function descriptions report. */
enum class AnalyzeFunctionDescriptionsOutputFormat { JSON, YAML }

/** The commit the report's source links point at: the one checked out, or the remote default branch's. */
enum class AnalyzeFunctionDescriptionsCodeBrowserCommitRef { CURRENT, UPSTREAM_PARENT }

/**
 * Collects the descriptions of the functions declared or defined in the C/C++ files under [elementDir] that match
 * [sourceGlobs] (relative to [elementDir]) and in the sources of [compileCommandsFile] inside it, and writes them
 * to [outputFile].
 */
data class AnalyzeFunctionDescriptionsRequest(
    val projectRoot: Path,
    val elementDir: Path,
    val compileCommandsFile: Path,
    val outputFile: Path,
    val sourceGlobs: List<String>,
    val outputFormat: AnalyzeFunctionDescriptionsOutputFormat = AnalyzeFunctionDescriptionsOutputFormat.JSON,
    val codeBrowserCommitRef: AnalyzeFunctionDescriptionsCodeBrowserCommitRef = AnalyzeFunctionDescriptionsCodeBrowserCommitRef.CURRENT,
    val codeBrowserBaseUrl: String? = null,
    val codeBrowserContexts: List<CodeBrowserUrl.Context> = emptyList(),
)

/** The report written, how many files were read and how many functions they declare. */
data class AnalyzeFunctionDescriptionsResult(
    val outputFile: Path,
    val sourceFilesAnalyzed: Int,
    val functionCount: Int,
)

/**
 * A function's description is the comment right above its declaration or definition (`//`, `///` or a `/* */`
 * block); the name is qualified with the namespaces and classes around it.
 */
object AnalyzeFunctionDescriptionsCommand {
    private val FUNCTION = Regex(
        """^\s*(?:template\s*<[^>]*>\s*)?(?:(?:static|inline|constexpr|virtual|extern|explicit|friend)\s+)*""" +
            """[A-Za-z_][\w:<>,\s]*?[\s*&]+(~?[A-Za-z_]\w*(?:::~?[A-Za-z_]\w*)*)\s*\([^;{)]*(?:\)[^;{]*)?(?:[;{].*)?$""",
    )
    private val SCOPE = Regex("""^\s*(?:namespace|class|struct)\s+([A-Za-z_]\w*(?:::[A-Za-z_]\w*)*)?(?:[^;]*\{|[^;(=*&]*$)""")
    private val KEYWORDS = setOf("return", "else", "new", "delete", "throw", "case", "goto", "using", "typedef")

    /**
     * The sources [analyze] reads: the files under [elementDir] (absolute, normalized) that match [sourceGlobs] and
     * the files of the compile database [compileCommandsFile] inside it.
     */
    fun sourceFiles(elementDir: Path, compileCommandsFile: Path, sourceGlobs: List<String>): List<Path> {
        val fromDatabase = FunctionReportSources.compileDatabaseFiles(compileCommandsFile)
            .filter { it.startsWith(elementDir) && it.isRegularFile() }
        return Files.walk(elementDir).use { paths ->
            paths.filter { it.isRegularFile() && FunctionReportSources.matchesAny(it, sourceGlobs, listOf(elementDir)) }.toList()
        }.plus(fromDatabase).map { it.toAbsolutePath().normalize() }.distinct().sorted()
    }

    fun analyze(request: AnalyzeFunctionDescriptionsRequest): AnalyzeFunctionDescriptionsResult {
        val elementDir = request.elementDir.toAbsolutePath().normalize()
        if (!Files.isDirectory(elementDir)) throw StigInputException("Element directory not found: $elementDir")
        val files = sourceFiles(elementDir, request.compileCommandsFile, request.sourceGlobs)
        val contexts = FunctionReportSources.linkContexts(
            request.projectRoot.toAbsolutePath().normalize(), request.codeBrowserContexts, request.codeBrowserBaseUrl,
            request.codeBrowserCommitRef == AnalyzeFunctionDescriptionsCodeBrowserCommitRef.UPSTREAM_PARENT,
        )
        val functions = files.flatMap { file ->
            describe(file.readLines()).map { (name, line, description) ->
                linkedMapOf(
                    "function" to name,
                    "description" to description,
                    "file" to file.toString(),
                    "fileLine" to line,
                    "fileUrl" to FunctionReportSources.fileUrl(file, line, contexts),
                )
            }
        }
        val report = linkedMapOf(
            "schemaVersion" to 1,
            "elementDir" to elementDir.toString(),
            "compileCommandsFile" to request.compileCommandsFile.toAbsolutePath().normalize().toString(),
            "sourceGlobs" to request.sourceGlobs,
            "sourceFiles" to files.map { it.toString() },
            "functions" to functions,
        )
        writeStringAtomically(
            request.outputFile,
            renderFunctionReport(report, request.outputFormat == AnalyzeFunctionDescriptionsOutputFormat.YAML),
        )
        return AnalyzeFunctionDescriptionsResult(request.outputFile, files.size, functions.size)
    }

    /** The (qualified name, line, description) of each function declared in [lines], in file order. */
    private fun describe(lines: List<String>): List<Triple<String, Int, String>> {
        val found = mutableListOf<Triple<String, Int, String>>()
        // Open scopes with the brace depth they were opened at; a nameless namespace is anonymous.
        val scopes = ArrayDeque<Pair<String, Int>>()
        var depth = 0
        var inBlockComment = false
        for ((index, raw) in lines.withIndex()) {
            val code = raw.substringBefore("//").let { if (inBlockComment) it.substringAfter("*/", "") else it }
            if ("/*" in raw && "*/" !in raw.substringAfter("/*")) inBlockComment = true
            if (inBlockComment && "*/" in raw) inBlockComment = "/*" in raw.substringAfterLast("*/")
            val scope = SCOPE.find(code)
            val function = FUNCTION.matchEntire(code)?.takeIf { scope == null && depthIsScopeLevel(depth, scopes) }
            if (function != null && !code.trimStart().startsWith("#")) {
                val name = function.groupValues[1]
                if (name !in KEYWORDS && code.trim().split(Regex("\\s+")).first() !in KEYWORDS) {
                    val qualified = (scopes.map { it.first } + name).joinToString("::")
                    found += Triple(qualified, index + 1, commentAbove(lines, index))
                }
            }
            if (scope != null) scopes.addLast((scope.groupValues[1].ifEmpty { "(anonymous namespace)" }) to depth)
            depth += code.count { it == '{' }
            repeat(code.count { it == '}' }) {
                depth -= 1
                if (scopes.isNotEmpty() && scopes.last().second == depth) scopes.removeLast()
            }
        }
        return found
    }

    /** Functions are declared at namespace or class level: the depth just inside the innermost open scope. */
    private fun depthIsScopeLevel(depth: Int, scopes: ArrayDeque<Pair<String, Int>>): Boolean =
        depth == (scopes.lastOrNull()?.second?.plus(1) ?: 0)

    /** The text of the comment lines directly above line [index], joined by spaces. */
    private fun commentAbove(lines: List<String>, index: Int): String {
        val comment = ArrayDeque<String>()
        var i = index - 1
        while (i >= 0) {
            val line = lines[i].trim()
            when {
                line.startsWith("//") -> comment.addFirst(line.trimStart('/').trim())
                line.endsWith("*/") && (line.startsWith("/*") || "/*" !in line) -> {
                    while (i >= 0) {
                        val part = lines[i].trim()
                        comment.addFirst(part.removePrefix("/**").removePrefix("/*").removeSuffix("*/").trimStart('*').trim())
                        if ("/*" in part) break
                        i--
                    }
                }
                else -> break
            }
            i--
        }
        return comment.filter { it.isNotEmpty() }.joinToString(" ")
    }
}
