package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    /**
     * Each kind carries its own executeToken string, so keep the three tokens distinct.
     */
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_")
    }

    /**
     * commandKind is nullable, so a definition can be recorded with no CommandKind.
     */
    private data class LlFunctionDefinition(
        val symbol: String,
        val defineLine: String,
        val lineNumber: Int,
        val commandKind: CommandKind?
    )

    private data class LlBodyLine(val lineNumber: Int, val text: String)

    private data class DirectCallInstruction(val symbol: String, val args: List<String>)

    private data class CallbackCallCandidate(
        val symbol: String,
        val args: List<String>,
        val callbackArgIndex: Int,
        val lineNumber: Int
    )

    private data class FunctionSignature(val returnType: String, val params: List<String>)

    /**
     * A null params list is distinct from an empty one.
     */
    private data class EndpointLocation(val ret: Boolean, val params: List<Int>?)

    private data class ResolvedEndpoint(val name: String, val location: EndpointLocation)

    private data class DiscoveredRuntimeEndpoint(
        val name: String,
        val ret: Boolean,
        val params: List<Int>?,
        val executeSymbol: String,
        val commandKind: CommandKind
    )

    /**
     * asil is nullable, so a field may have no asil value.
     */
    private data class InterfaceField(val topic: String, val field: String, val asil: String?)
}
