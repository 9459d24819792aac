package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.metamodels.highway.ASIL
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may restore this task's outputs from the build cache instead of running it.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    companion object

    private data class FullNode(
        val id: String,
        val function: String,
        val statement: String,
        val callee: String?,
        val isSourceCall: Boolean,
        val isSinkCall: Boolean
    )

    /**
     * Call edges and source endpoint symbols default to empty, so a graph can be built without
     * them.
     */
    private data class FullGraph(
        val nodesById: Map<String, FullNode>,
        val edges: Set<Pair<String, String>>,
        val controlEdges: Set<Pair<String, String>>,
        val sourceNodeIds: Set<String>,
        val sinkNodeIds: Set<String>,
        val functionCallEdges: Set<Pair<String, String>> = emptySet(),
        val sourceEndpointSymbolsByNodeId: Map<String, String> = emptyMap()
    )

    private data class FunctionControlFlowGraph(
        val functions: Set<String>,
        val edges: Set<Pair<String, String>>,
        val sourceFunctions: Set<String>,
        val sinkFunctions: Set<String>,
        val rootFunctions: Set<String>
    )

    /**
     * ASIL levels with a display name (QM, ASIL_A … ASIL_D) and an integer level (0–4).
     */
    private enum class FullGraphAsil(val displayName: String, val level: Int, val asil: ASIL) {
        /**
         * The level always equals the entry's ordinal (QM 0 to D 4), so comparing levels and
         * comparing declaration order agree.
         */
        QM("QM", 0, ASIL.QM),
        A("ASIL_A", 1, ASIL.A),
        B("ASIL_B", 2, ASIL.B),
        C("ASIL_C", 3, ASIL.C),
        D("ASIL_D", 4, ASIL.D);

        companion object {
            /**
             * Throws NoSuchElementException if no entry wraps the given ASIL; each of the five
             * listed ASIL values has exactly one entry here.
             */
            fun fromAsil(asil: ASIL): FullGraphAsil = entries.first { it.asil == asil }

            // Accepts both bare letters and "ASIL" prefixed forms; whitespace and dashes become underscores.
            fun from(raw: String): FullGraphAsil? =
                when (raw.trim().uppercase().replace(Regex("[\\s-]+"), "_")) {
                    "QM", "ASIL_QM" -> QM
                    "A", "ASIL_A" -> A
                    "B", "ASIL_B" -> B
                    "C", "ASIL_C" -> C
                    "D", "ASIL_D" -> D
                    else -> null
                }
        }

        fun fillHex(style: ASILPalette.Style): String = ASILPalette.fillHex(asil, style)

        /**
         * ASILPalette takes whiteRatio before style, the reverse of this method's parameter order.
         */
        fun desaturatedFillHex(style: ASILPalette.Style, whiteRatio: Double): String =
            ASILPalette.desaturatedFillHex(asil, whiteRatio, style)
    }


    enum class FullGraphSimplifyMode {
        NONE,
        ALL,
        OUTSIDE_DEFAULT_NAMESPACE
    }

    /**
     * Controls how indirect calls are resolved to candidate functions.
     */
    enum class IndirectDispatchResolutionMode {
        STRICT,
        SLOT_SIGNATURE_FALLBACK
    }

}
