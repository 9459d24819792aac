package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import kotlin.jvm.internal.Ref
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    companion object

    private data class DirectCallInstruction(
        val symbol: String,
        val args: List<String>,
    )

    private data class CallbackCallCandidate(
        val symbol: String,
        val args: List<String>,
        val callbackArgIndex: Int,
        val lineNumber: Int,
    )

    // Kind of adp command, recognised by the token inside a mangled Execute symbol.
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    private data class DerivedInterfacePoints(
        val points: List<StigComponentInterfacePoint>,
        val discoverySymbols: List<String>,
    )

    private data class DiscoveredRuntimeEndpoint(
        val name: String,
        val ret: Boolean,
        val params: List<Int>?,
        val executeSymbol: String,
        val commandKind: CommandKind,
    )

    private data class EndpointLocation(
        val ret: Boolean,
        val params: List<Int>?,
    )

    private data class FunctionSignature(
        val returnType: String,
        val params: List<String>,
    )

    private data class InterfaceAsil(
        val subscribed: List<InterfaceField>,
        val published: List<InterfaceField>,
    )

    // Records every defined function; top-level adp Execute symbols also get their command kind.
    private fun collectFunctionDefinition(
        lineNumber: Ref.IntRef,
        task: StigDeriveComponentInterfacePointsTask,
        definitions: MutableMap<String, LlFunctionDefinition>,
        line: String,
    ) {
        /**
         * Counts every input line before the define check, so recorded numbers are 1-based
         * positions in the whole input.
         */
        lineNumber.element++
        val symbol = task.extractDefineSymbol(line) ?: return
        /**
         * Needs both the adp detail prefix and the EE7ExecuteEv suffix.
         */
        val isTopLevelExecute =
            symbol.startsWith("_ZN3adp6detail") && symbol.endsWith("EE7ExecuteEv")
        /**
         * Checks run in order, so a symbol holding more than one token gets the first match,
         * SUBSCRIBE first.
         */
        val commandKind = when {
            isTopLevelExecute && symbol.contains(CommandKind.SUBSCRIBE.executeToken) -> CommandKind.SUBSCRIBE
            isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_QUEUE.executeToken) -> CommandKind.PUBLISH_QUEUE
            isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_ONCE.executeToken) -> CommandKind.PUBLISH_ONCE
            else -> null
        }
        /**
         * A repeated symbol overwrites the earlier entry.
         */
        definitions[symbol] = LlFunctionDefinition(
            symbol = symbol,
            declLine = line,
            defineLineNumber = lineNumber.element,
            commandKind = commandKind,
        )
    }

    // Collects the lines of each requested function from its define line up to the closing brace.
    private fun collectFunctionBodyLine(
        lineNumber: Ref.IntRef,
        currentSymbol: Ref.ObjectRef<String?>,
        task: StigDeriveComponentInterfacePointsTask,
        symbols: Set<String>,
        currentBody: Ref.ObjectRef<MutableList<LlBodyLine>?>,
        bodies: MutableMap<String, MutableList<LlBodyLine>>,
        line: String,
    ) {
        lineNumber.element++

        if (currentSymbol.element == null) {
            // Define lines of unrequested symbols, and all lines between functions, are skipped.
            val symbol = task.extractDefineSymbol(line)
            if (symbol != null && symbol in symbols) {
                currentSymbol.element = symbol
                // The define line itself is the first body line.
                currentBody.element = mutableListOf(LlBodyLine(lineNumber.element, line))
            }
            return
        }

        // currentBody is set whenever currentSymbol is, so it is non-null here.
        currentBody.element!!.add(LlBodyLine(lineNumber.element, line))
        // Only a line that is exactly "}" after trimming ends the body, and that brace is stored
        // too; a function never closed before input ends is never added to bodies.
        if (line.trim() == "}") {
            bodies[currentSymbol.element!!] = currentBody.element!!
            currentSymbol.element = null
            currentBody.element = null
        }
    }
}
