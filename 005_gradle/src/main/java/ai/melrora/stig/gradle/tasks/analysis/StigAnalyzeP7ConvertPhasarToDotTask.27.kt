package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore cached outputs instead of running this, so results must depend only on
 * declared inputs.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    internal data class SinkInterferenceCheck(
        val sinkId: String,
        val sinkFunction: String,
        val expectedAsil: FullGraphAsil,
        val observedAsil: FullGraphAsil?,
        val failed: Boolean
    )

    internal data class TaintConfig(
        val sourceFunctions: Set<String>,
        val sinkFunctions: Set<String>,
        val sourceParamMap: Map<String, List<Int>>,
        val sinkParamMap: Map<String, List<Int>>,
        val sourceAsilByFunction: Map<String, FullGraphAsil>,
        val sinkAsilByFunction: Map<String, FullGraphAsil>
    )

    enum class TredMode {
        ENABLED,
        DISABLED,
        IF_TIMEOUT
    }

    private data class ViewSpec(
        val viewPath: String,
        val cfgRelDir: String,
        val includeControlFlowInFullGraph: Boolean,
        val controlFlowOnly: Boolean = false
    )

    /**
     * An owner maps each slot to one target; targetsBySlot allows several per slot and defaults to
     * empty.
     */
    internal data class VtableDispatchIndex(
        val targetsByOwnerBySlot: Map<String, Map<Int, String>>,
        val targetsBySlot: Map<Int, Set<String>> = emptyMap()
    )
}
