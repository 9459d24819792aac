/*
 * Ties a symbol and display name to an LLVM review symbol, string checkpoint states and optional
 * Jackson JSON classifier data.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.llvm.LlvmReviewSymbol
import com.fasterxml.jackson.databind.JsonNode

data class StigOriginalTransformMatch(
    val symbol: String,
    val displayName: String,
    val original: LlvmReviewSymbol,
    val resolvedDefinition: String?,
    val checkpointStates: Map<String, String>,
    val classifierObservation: JsonNode?,
    val classifierObservationScope: String,
    val nativeProviders: List<JsonNode> = emptyList(),
)
