package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_")
    }

    private fun findExecuteDefinitionsForTopic(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): List<LlFunctionDefinition> {
        // Matching is by substring, so a topic name contained in a longer symbol also matches.
        return functionDefinitions.values.filter { definition ->
            definition.symbol.contains(topic) &&
                definition.symbol.contains("EE7ExecuteEv") &&
                candidateKinds.any { compatibleKind -> definition.commandKind == compatibleKind }
        }
    }

    private fun findNestedExecuteLambdaDefinition(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        executeDefinition: LlFunctionDefinition,
        topic: String
    ): LlFunctionDefinition {
        // Only symbols that start with "_Z" can be rewritten into the nested prefix below.
        if (!executeDefinition.symbol.startsWith("_Z")) {
            throw GradleException(
                "Cannot derive nested Execute lambda prefix from symbol '${executeDefinition.symbol}' for topic '$topic'"
            )
        }

        // Mangled prefix of the call operator of the lambda defined inside the Execute function
        val nestedPrefix = "_ZZ" + executeDefinition.symbol.removePrefix("_Z") + "ENKUlRKT_E_cl"
        val nestedDefinitions = functionDefinitions.values.filter { definition ->
            definition.symbol.startsWith(nestedPrefix)
        }
        if (nestedDefinitions.size != 1) {
            val details = nestedDefinitions.map { it.symbol }.sorted().joinToString(", ").ifBlank { "<none>" }
            throw GradleException(
                "Expected exactly one nested Execute lambda for topic '$topic' and Execute '${executeDefinition.symbol}', found ${nestedDefinitions.size}: $details"
            )
        }

        return nestedDefinitions.single()
    }

    private fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition> {
        val definitions = linkedMapOf<String, LlFunctionDefinition>()
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++
            val symbol = extractDefineSymbol(line) ?: return@forEachLine
            // Symbols must be unique; a repeat aborts instead of being overwritten. Insertion
            // order keeps file order.
            if (definitions.containsKey(symbol)) {
                throw GradleException(
                    "Duplicate LLVM symbol detected in $llModuleLlFileName at line $lineNumber: '$symbol'"
                )
            }

            // The command kind is not set at load time.
            definitions[symbol] = LlFunctionDefinition(
                symbol = symbol,
                commandKind = null
            )
        }

        // A module with no define lines is treated as an error rather than an empty result.
        if (definitions.isEmpty()) {
            throw GradleException("No LLVM function definitions found in ${moduleLlFile.absolutePath}")
        }

        return definitions
    }

    private fun loadLlFunctionBodies(
        moduleLlFile: File,
        symbols: Set<String>
    ): Map<String, List<LlBodyLine>> {
        if (symbols.isEmpty()) {
            return emptyMap()
        }

        val bodies = linkedMapOf<String, List<LlBodyLine>>()
        var currentSymbol: String? = null
        var currentBody: MutableList<LlBodyLine>? = null
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++

            val startedSymbol = extractDefineSymbol(line)
            if (startedSymbol != null) {
                // Any define line ends the previous capture. A symbol outside the requested set
                // leaves nothing captured until the next define line.
                currentSymbol = startedSymbol.takeIf { symbol -> symbol in symbols }
                currentBody = if (currentSymbol != null) mutableListOf() else null
                return@forEachLine
            }

            val activeSymbol = currentSymbol ?: return@forEachLine
            // The body is the lines after the define line up to and including the first line that
            // is just "}". The define line itself is not stored.
            val isClosingBrace = line.trim() == "}"
            currentBody?.add(
                LlBodyLine(
                    line = line,
                    lineNumber = lineNumber
                )
            )
            if (!isClosingBrace) {
                return@forEachLine
            }

            // currentBody is always set while currentSymbol is, so this fallback is not reached.
            val body = currentBody ?: mutableListOf()
            if (bodies.containsKey(activeSymbol)) {
                throw GradleException(
                    "Duplicate LLVM function body detected in $llModuleLlFileName at line $lineNumber: '$activeSymbol'"
                )
            }
            bodies[activeSymbol] = body.toList()
            currentSymbol = null
            currentBody = null
        }

        return bodies
    }

    private fun parseFunctionSignature(defineLine: String, symbol: String): FunctionSignature {
        val atIndex = defineLine.indexOf(" @")
        if (atIndex < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '@'")
        }

        // Skips the six characters of "define". The return type is the last word before " @", e.g.
        // "define dso_local noundef i32 @f(i32 %x)" gives "i32".
        val prefix = defineLine.substring(6, atIndex).trim()
        if (prefix.isBlank()) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing return-type prefix")
        }
        val returnType = prefix.substringAfterLast(' ')

        val nameStart = defineLine.indexOf('@', startIndex = atIndex)
        if (nameStart < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing symbol")
        }

        val openParen = defineLine.indexOf('(', startIndex = nameStart)
        if (openParen < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '('")
        }

        val closeParen = findMatchingParen(defineLine, openParen)
            ?: throw GradleException("Cannot parse LLVM define line for '$symbol': unmatched parentheses")

        val paramsRaw = defineLine.substring(openParen + 1, closeParen)
        val params = splitTopLevelCsv(paramsRaw)
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "..." }

        return FunctionSignature(
            returnType = returnType,
            params = params
        )
    }

    private fun parseDirectCallInstruction(line: String): DirectCallInstruction? {
        val trimmed = line.trimStart()
        val containsCallLikeKeyword = " call " in line || " invoke " in line ||
            trimmed.startsWith("call ") || trimmed.startsWith("invoke ")
        if (!containsCallLikeKeyword) {
            return null
        }

        // The callee is taken from the first '@' on the line, e.g. "%3 = call i32 @foo(i32 %x)"
        // gives symbol "foo" and args ["i32 %x"]. Calls through a register have no '@' before
        // their arguments and yield null.
        val atIndex = line.indexOf('@')
        if (atIndex < 0) {
            return null
        }

        val openParen = line.indexOf('(', startIndex = atIndex)
        if (openParen < 0) {
            return null
        }

        val symbol = line.substring(atIndex + 1, openParen).trim()
        if (symbol.isBlank()) {
            return null
        }

        val closeParen = findMatchingParen(line, openParen) ?: return null
        val argsRaw = line.substring(openParen + 1, closeParen)
        val args = splitTopLevelCsv(argsRaw)
            .map { it.trim() }
            .filter { it.isNotBlank() }

        return DirectCallInstruction(
            symbol = symbol,
            args = args
        )
    }

    private fun splitTopLevelCsv(raw: String): List<String> {
        if (raw.isBlank()) {
            return emptyList()
        }

        val values = mutableListOf<String>()
        val current = StringBuilder()
        var depthParen = 0
        var depthAngle = 0

        // Commas inside () or <> do not split, so "i32 %a, <2 x i32> <i32 1, i32 2>" gives two
        // items. Depths are clamped at zero so a stray ')' or '>' cannot make later commas nested.
        raw.forEach { ch ->
            when (ch) {
                '(' -> depthParen++
                ')' -> depthParen = (depthParen - 1).coerceAtLeast(0)
                '<' -> depthAngle++
                '>' -> depthAngle = (depthAngle - 1).coerceAtLeast(0)
            }

            if (ch == ',' && depthParen == 0 && depthAngle == 0) {
                values += current.toString()
                current.setLength(0)
            } else {
                current.append(ch)
            }
        }

        // A trailing comma leaves an empty last item, which callers filter out.
        values += current.toString()
        return values
    }

    private fun findMatchingParen(line: String, openParenIndex: Int): Int? {
        // Returns the index of the ')' that balances the '(' at openParenIndex, or null if none
        // does.
        if (openParenIndex !in line.indices || line[openParenIndex] != '(') {
            return null
        }

        var depth = 0
        for (index in openParenIndex until line.length) {
            when (line[index]) {
                '(' -> depth++
                ')' -> {
                    depth--
                    if (depth == 0) {
                        return index
                    }
                }
            }
        }

        return null
    }

    private fun extractDefineSymbol(line: String): String? {
        val match = llDefineSymbolRegex.find(line) ?: return null
        // The symbol runs from '@' to the first space or '(' on a line starting with "define".
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    private companion object {
        val llDefineSymbolRegex = Regex("^\\s*define\\b.*@([^ (]+)\\(")
        val setSubscriberCallbackRegex = Regex(
            "SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
        )
        val setPublishQueueCallbackRegex = Regex(
            "SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
        )
        val setPublishOnceCallbackRegex = Regex(
            "SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
        )
    }
}
