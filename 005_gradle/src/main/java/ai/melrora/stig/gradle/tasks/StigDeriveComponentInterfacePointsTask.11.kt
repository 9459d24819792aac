package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private enum class CommandKind(
        val executeToken: String,
    ) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    companion object {
        /**
         * Captures the symbol after '@' up to the first space or '(', for both defines and
         * declares.
         */
        private val llDefineOrDeclareSymbolRegex = Regex("^\\s*(?:define|declare)\\b.*@([^ (]+)\\(")

        /**
         * The optional leading digits are consumed first, so the captured topic starts after them
         * and must end in "Topic".
         */
        private val setSubscriberCallbackRegex = Regex(
            "SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
        )
        private val setPublishQueueCallbackRegex = Regex(
            "SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
        )
        private val setPublishOnceCallbackRegex = Regex(
            "SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
        )
    }

    private fun loadRegisteredCallbackKindsByTopic(moduleLlFile: File): Map<String, Set<CommandKind>> {
        // Insertion order keeps topics in the order they first appear in the file.
        val byTopic = linkedMapOf<String, MutableSet<CommandKind>>()

        moduleLlFile.forEachLine { line ->
            val instruction = parseDirectCallInstruction(line) ?: return@forEachLine
            val registeredSymbol = normalizeLlSymbol(instruction.symbol)
            // One call line can match several of these patterns. Each match adds its kind, and the
            // set ignores repeats.
            setSubscriberCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.SUBSCRIBE)
            }
            setPublishQueueCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.PUBLISH_QUEUE)
            }
            setPublishOnceCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.PUBLISH_ONCE)
            }
        }

        return byTopic
    }

    private data class DerivedInterfacePoints(
        val points: List<StigComponentInterfacePoint>,
        val discoverySymbols: List<String>,
    )

    private data class PreparedInputs(
        val moduleLlFile: File,
        val topics: PortsTopics?,
        val interfaceData: InterfaceAsil,
        val entryPoints: List<String>,
    )

    private data class PortsTopics(
        val subscribers: List<String>,
        val publishers: List<String>,
    )

    private data class InterfaceAsil(
        val subscribed: List<InterfaceField>,
        val published: List<InterfaceField>,
    )

    private fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition> {
        val definitions = mutableMapOf<String, LlFunctionDefinition>()
        var currentLineNumber = 0
        moduleLlFile.forEachLine { line ->
            currentLineNumber++
            val symbol = extractDefineSymbol(line) ?: return@forEachLine
            // Only mangled Execute symbols with this prefix and suffix get a kind. The tokens are
            // tried in enum order and the first substring match wins.
            val isTopLevelExecute = symbol.startsWith("_ZN3adp6detail") && symbol.endsWith("EE7ExecuteEv")
            val commandKind = when {
                isTopLevelExecute && symbol.contains(CommandKind.SUBSCRIBE.executeToken) -> CommandKind.SUBSCRIBE
                isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_QUEUE.executeToken) -> CommandKind.PUBLISH_QUEUE
                isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_ONCE.executeToken) -> CommandKind.PUBLISH_ONCE
                else -> null
            }
            // A symbol defined twice keeps its last signature line and line number.
            definitions[symbol] = LlFunctionDefinition(
                symbol = symbol,
                signatureLine = line,
                startLineNumber = currentLineNumber,
                commandKind = commandKind,
            )
        }
        return definitions
    }

    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = mutableSetOf<String>()
        moduleLlFile.forEachLine { line ->
            val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@forEachLine
            // A missing or blank capture yields no symbol.
            val symbol = normalizeLlSymbol(match.groupValues.getOrNull(1)?.trim().orEmpty())
            if (symbol.isNotBlank()) {
                symbols += symbol
            }
        }
        return symbols
    }

    private fun loadLlFunctionBodies(moduleLlFile: File, symbols: Set<String>): Map<String, List<LlBodyLine>> {
        val bodies = mutableMapOf<String, MutableList<LlBodyLine>>()
        var currentSymbol: String? = null
        var currentBody: MutableList<LlBodyLine>? = null
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++
            if (currentSymbol == null) {
                val symbol = extractDefineSymbol(line)
                if (symbol != null && symbol in symbols) {
                    currentSymbol = symbol
                    currentBody = mutableListOf(LlBodyLine(lineNumber, line))
                }
                return@forEachLine
            }

            // Every line from the define line through its closing brace is kept with its 1-based
            // line number. Lines outside a tracked function are never recorded.
            currentBody!!.add(LlBodyLine(lineNumber, line))
            // A lone closing brace ends the current function body
            if (line.trim() == "}") {
                // Only a closed body is stored. A function still open at end of file is dropped,
                // and a second define of the same symbol replaces the first body.
                bodies[currentSymbol!!] = currentBody!!
                currentSymbol = null
                currentBody = null
            }
        }

        return bodies
    }
}
