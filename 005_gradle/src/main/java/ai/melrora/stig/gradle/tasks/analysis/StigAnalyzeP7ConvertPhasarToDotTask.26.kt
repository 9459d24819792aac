package ai.melrora.stig.gradle.tasks.analysis

import kotlin.Pair
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore this task's outputs from the build cache instead of running it, so outputs
 * must depend only on declared inputs.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    /**
     * Edge keys are string pairs compared by value, so a repeated key is stored once.
     */
    private data class IrContraction(
        val elidedNodeIds: Set<String>,
        val elidedEdgeKeys: Set<Pair<String, String>>,
        val contractedEdges: List<ContractedEdge>
    )

    private data class MemberSymbolInfo(
        val mangledSymbol: String,
        val ownerQualified: String,
        val methodName: String,
        val explicitParamCount: Int,
        val isConstructor: Boolean,
        val isDestructor: Boolean
    )

    /**
     * Omitted index sets default to empty and callArgCount to zero.
     */
    private data class PendingIndirectCallSite(
        val callerFunction: String,
        val callNodeId: String,
        val calleeVariable: String,
        val localCandidateFunctions: Set<String>,
        val receiverClassCandidates: Set<String>,
        val dispatchSlotIndex: Int?,
        val originParamIndexes: Set<Int> = emptySet(),
        val receiverParamIndexes: Set<Int> = emptySet(),
        val callArgCount: Int = 0
    )

    private data class ReducedEndpoints(
        val sources: Set<String>,
        val sinks: Set<String>
    )
}
