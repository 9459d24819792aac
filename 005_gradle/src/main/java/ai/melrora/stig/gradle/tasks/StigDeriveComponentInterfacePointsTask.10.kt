package ai.melrora.stig.gradle.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    companion object {
        /**
         * Group 1 is the symbol text between '@' and the opening '(' of the parameter list.
         * Leading whitespace before "define" is allowed.
         */
        private val llDefineSymbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")
    }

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
        // Both tests are plain substring checks on the mangled name. "EE7ExecuteEv" is the mangled
        // tail of a member Execute() with no parameters.
        return functionDefinitions.values.filter { definition ->
            definition.symbol.contains(topic) && definition.symbol.contains("EE7ExecuteEv") &&
                candidateKinds.any { kind -> definition.commandKind == kind }
        }
    }

    private fun findNestedExecuteLambdaDefinition(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        executeDefinition: LlFunctionDefinition,
        topic: String
    ): LlFunctionDefinition {
        // The nested prefix can only be built from an Itanium-mangled name, so anything not
        // starting with "_Z" is rejected rather than matched loosely.
        if (!executeDefinition.symbol.startsWith("_Z")) {
            throw GradleException(
                "Cannot derive nested Execute lambda prefix from symbol '${executeDefinition.symbol}' for topic '$topic'"
            )
        }
        // In the Itanium C++ mangling a local entity is written "_ZZ" <enclosing encoding> "E"
        // <entity>, so the leading "_Z" is swapped for "_ZZ". The tail "NKUlRKT_E_cl" is the const
        // call operator of the first unnamed lambda taking a const T&. Example: "_ZN1A7ExecuteEv"
        // gives "_ZZN1A7ExecuteEvENKUlRKT_E_cl".
        val nestedPrefix = "_ZZ${executeDefinition.symbol.removePrefix("_Z")}ENKUlRKT_E_cl"
        val nestedDefinitions = functionDefinitions.values.filter { candidate ->
            candidate.symbol.startsWith(nestedPrefix)
        }
        if (nestedDefinitions.size != 1) {
            val sequence = nestedDefinitions.map { definition -> definition.symbol }.sorted().joinToString(", ")
            val details = if (sequence.isBlank()) "<none>" else sequence
            throw GradleException(
                "Expected exactly one nested Execute lambda for topic '$topic' and Execute '${executeDefinition.symbol}', " +
                    "found ${nestedDefinitions.size}: $details"
            )
        }
        return nestedDefinitions.single()
    }

    private fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition> {
        val definitions = mutableMapOf<String, LlFunctionDefinition>()
        var lineNumber = 0
        moduleLlFile.forEachLine { line ->
            lineNumber += 1
            onFunctionDefinitionLine(lineNumber, definitions, line)
        }
        // A module with no function definitions is treated as a bad input and fails the build.
        if (definitions.isEmpty()) {
            throw GradleException("No LLVM function definitions found in ${moduleLlFile.absolutePath}")
        }
        return definitions
    }

    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        // LinkedHashSet drops duplicates and keeps the order in which symbols first appear in the
        // file.
        val symbols = LinkedHashSet<String>()
        moduleLlFile.forEachLine { line ->
            onDeclaredOrDefinedSymbolLine(symbols, line)
        }
        if (symbols.isEmpty()) {
            throw GradleException("No LLVM declared/defined symbols found in ${moduleLlFile.absolutePath}")
        }
        return symbols
    }

    private fun loadLlFunctionBodies(
        moduleLlFile: File,
        symbols: Set<String>
    ): Map<String, List<LlBodyLine>> {
        // An empty symbol set returns at once without reading the file.
        if (symbols.isEmpty()) {
            return emptyMap()
        }

        val bodies = mutableMapOf<String, List<LlBodyLine>>()
        var currentSymbol: String? = null
        var currentBody: MutableList<LlBodyLine>? = null
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber += 1
            // State is passed as getter and setter lambdas so the helper can carry the current
            // function and its body across lines.
            onFunctionBodyLine(
                symbols = symbols,
                bodies = bodies,
                lineNumber = lineNumber,
                line = line,
                currentSymbol = { currentSymbol },
                setCurrentSymbol = { value -> currentSymbol = value },
                currentBody = { currentBody },
                setCurrentBody = { value -> currentBody = value }
            )
        }

        return bodies
    }

    private fun parseFunctionSignature(defineLine: String, symbol: String): FunctionSignature {
        val atIndex = defineLine.indexOf(" @")
        if (atIndex < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '@'")
        }

        // Index 6 skips the word "define". Only the last space-separated token before " @" is kept
        // as the return type. Example: "define dso_local i32 @f(i32 %x)" gives the prefix
        // "dso_local i32" and the return type "i32".
        val prefix = defineLine
            .substring(6, atIndex)
            .trim()
        if (prefix.isBlank()) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing return-type prefix")
        }
        val returnType = prefix.substringAfterLast(' ')

        // Searching from atIndex finds the '@' at atIndex + 1.
        val nameStart = defineLine.indexOf('@', atIndex)
        if (nameStart < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing symbol")
        }
        val openParen = defineLine.indexOf('(', nameStart)
        if (openParen < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '('")
        }
        val closeParen = findMatchingParen(defineLine, openParen)
            ?: throw GradleException("Cannot parse LLVM define line for '$symbol': unmatched parentheses")
        val paramsRaw = defineLine.substring(openParen + 1, closeParen)
        val params = splitTopLevelCsv(paramsRaw)
            .map { value -> value.trim() }
            .filter { value -> value.isNotBlank() && value != "..." }
        return FunctionSignature(returnType, params)
    }

    private fun parseDirectCallInstruction(line: String): DirectCallInstruction? {
        val trimmed = line.trimStart()
        // Matching " call " in the middle catches forms like "%r = tail call ...". The startsWith
        // checks cover instructions with no result.
        val containsCallLikeKeyword = line.contains(" call ") ||
            line.contains(" invoke ") ||
            trimmed.startsWith("call ") ||
            trimmed.startsWith("invoke ")
        if (!containsCallLikeKeyword) {
            return null
        }

        // The first '@' on the line is taken as the callee. '@' symbols inside the arguments come
        // after it.
        val firstAtIndex = line.indexOf('@')
        if (firstAtIndex < 0) {
            return null
        }
        val openParen = line.indexOf('(', firstAtIndex)
        if (openParen < 0) {
            return null
        }
        val symbol = line.substring(firstAtIndex + 1, openParen).trim()
        if (symbol.isBlank()) {
            return null
        }
        // Unlike a define line, a call with unbalanced parentheses is skipped instead of failing
        // the build.
        val closeParen = findMatchingParen(line, openParen) ?: return null
        val argsRaw = line.substring(openParen + 1, closeParen)
        val args = splitTopLevelCsv(argsRaw)
            .map { value -> value.trim() }
            .filter { value -> value.isNotBlank() }
        return DirectCallInstruction(symbol, args)
    }

    // Splits on commas that are not nested inside parentheses or angle brackets.
    private fun splitTopLevelCsv(raw: String): List<String> {
        if (raw.isBlank()) {
            return emptyList()
        }
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var depthParen = 0
        var depthAngle = 0
        for (ch in raw) {
            when (ch) {
                '(' -> depthParen += 1
                ')' -> depthParen = (depthParen - 1).coerceAtLeast(0)
                '<' -> depthAngle += 1
                '>' -> depthAngle = (depthAngle - 1).coerceAtLeast(0)
                ',' -> {
                    if (depthParen == 0 && depthAngle == 0) {
                        values.add(current.toString())
                        current.setLength(0)
                        continue
                    }
                }
            }
            current.append(ch)
        }
        // The last segment is always added, so a trailing comma yields an empty string that
        // callers filter out.
        values.add(current.toString())
        return values
    }

    private fun findMatchingParen(line: String, openParenIndex: Int): Int? {
        if (openParenIndex !in line.indices || line[openParenIndex] != '(') {
            return null
        }
        var depth = 0
        for (index in openParenIndex until line.length) {
            when (line[index]) {
                '(' -> depth += 1
                ')' -> {
                    depth -= 1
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
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { value -> value.isNotBlank() }
    }

    private fun commandKindName(kind: CommandKind): CharSequence {
        return kind.name
    }

    private fun entryPointName(entry: Pair<*, CharSequence>): CharSequence {
        return entry.second
    }

    private fun collectPortsTopicLine(
        subscriberRegex: Regex,
        publisherRegex: Regex,
        subscribers: MutableList<String>,
        publishers: MutableList<String>,
        line: String
    ) {
        // Subscriber captures are kept as captured. Publisher captures are trimmed, and blank ones
        // are dropped.
        subscriberRegex.find(line)?.groupValues?.getOrNull(1)?.let { raw ->
            subscribers.add(raw)
        }
        publisherRegex.find(line)?.groupValues?.getOrNull(1)?.let { raw ->
            val normalized = raw.trim()
            if (normalized.isNotBlank()) {
                publishers.add(normalized)
            }
        }
    }

    private fun addSubscriberTopic(
        task: StigDeriveComponentInterfacePointsTask,
        subscribers: MutableList<String>,
        entry: Map.Entry<String, *>
    ) {
        val topic = task.normalizePortsTopicName(entry.key)
        if (topic.isNotBlank()) {
            subscribers.add(topic)
        }
    }

    private fun addPublisherTopic(
        task: StigDeriveComponentInterfacePointsTask,
        publishers: MutableList<String>,
        entry: Map.Entry<String, *>
    ) {
        val topic = task.normalizePortsTopicName(entry.key)
        if (topic.isNotBlank()) {
            publishers.add(topic)
        }
    }
}
