package ai.melrora.stig.engine.config

/** The review state of a generated analysis transform: PROVISIONAL until a reviewer replaces it with a real model. */
enum class GeneratedAnalysisTransformStatus { PROVISIONAL }

/**
 * A transform that `stigAddProvisionalAnalysisStubs` generated for a missing symbol: its [kind] (an unknown function
 * model), the symbol, its stable [id], why it stands there and the missing-symbols report it came from.
 */
data class GeneratedAnalysisTransformEntry(
    val status: GeneratedAnalysisTransformStatus,
    val kind: BitcodeRewriteKind,
    val symbol: String,
    val mangledSymbol: String? = null,
    val id: String,
    val rationale: String,
    val originReport: String,
)

/** The reviewable file of an element's generated analysis transforms (schema 2). */
data class GeneratedAnalysisTransformsFile(
    val schemaVersion: Int = 2,
    val entries: List<GeneratedAnalysisTransformEntry> = emptyList(),
)
