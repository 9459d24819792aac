package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may reuse cached outputs for this task, so its result must depend only on its declared
 * inputs.
 */
@CacheableTask
public abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    /**
     * Each kind carries the exact token text that identifies its command.
     */
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    private data class LlFunctionDefinition(
        val symbol: String,
        val defineLine: String,
        val lineNumber: Int,
        val commandKind: CommandKind?,
    )

    private data class LlBodyLine(
        val lineNumber: Int,
        val text: String,
    )

    private data class InterfaceField(
        val topic: String,
        val field: String,
        val asil: String?,
    )

    private data class PortsTopics(
        val subscribers: List<String>,
        val publishers: List<String>,
    )

    private data class PreparedInputs(
        val moduleLlFile: File,
        val topics: PortsTopics?,
        val interfaceData: InterfaceAsil?,
        val entryPoints: List<String>,
    )

    private data class ResolvedEndpoint(
        val name: String,
        val location: EndpointLocation,
    )

}
