package ai.melrora.stig.engine.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** One compile unit of the native target's full LLVM ownership inventory, with the action that compiles it. */
data class SourceCodeAnalysisNativeUnit(
    val path: String,
    val target: String,
    val selectedTarget: String,
    val actionKey: String? = null,
)

/** An external symbol the analysis input may leave undefined, by its category (e.g. `LIBC`, `LIBCXX`). */
data class SourceCodeAnalysisAllowedExternalSymbol(
    val symbol: String,
    val mangledSymbol: String? = null,
    val category: String,
)

/** Whether a boundary symbol is a function or a global. */
enum class SourceCodeAnalysisBoundarySymbolKind { FUNCTION, GLOBAL }

/** What the LLVM facts of a boundary function show: its derived behaviour, the raw facts and the endpoint mappings. */
data class SourceCodeAnalysisFunctionBehavior(
    val kind: LlvmDerivedBehavior? = null,
    val rawFacts: List<String> = emptyList(),
    val endpointMappings: List<String> = emptyList(),
)

/**
 * A symbol at the boundary of the software under analysis: who needs it ([requiredBySources], [requiredByFunctions]),
 * which native units define it and where, the transforms in effect for it and the provenance owners proposed for it.
 */
data class SourceCodeAnalysisBoundarySymbol(
    val symbol: String,
    val mangledSymbol: String? = null,
    val kind: SourceCodeAnalysisBoundarySymbolKind = SourceCodeAnalysisBoundarySymbolKind.FUNCTION,
    val requiredBySources: List<String> = emptyList(),
    val requiredByFunctions: List<String> = emptyList(),
    val ownerUnits: List<String> = emptyList(),
    val ownerSourceLocations: List<String> = emptyList(),
    val effectiveTransforms: List<String> = emptyList(),
    val proposedProvenanceOwnerUnits: List<String> = emptyList(),
    val functionBehavior: SourceCodeAnalysisFunctionBehavior? = null,
)

/**
 * What `stigDeriveAnalysisConfiguration` proposes for an element (schema 2): the [manifest] to review, the native
 * universe it was derived from, the selected units and sources, the exact boundary and what it leaves open (external
 * candidates, unresolved symbols, stale activations and reviewed units, mapping problems).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SourceCodeAnalysisConfigurationProposal(
    val manifest: SourceCodeAnalysisConfigurationManifest,
    val nativeUniverse: List<SourceCodeAnalysisNativeUnit> = emptyList(),
    val selectedAnalysisCompileUnits: List<String> = emptyList(),
    val selectedAnalysisSources: List<String> = emptyList(),
    val provenanceOwnerCompileUnits: List<String> = emptyList(),
    val boundarySymbols: List<SourceCodeAnalysisBoundarySymbol> = emptyList(),
    val externalCandidates: List<SourceCodeAnalysisExternalCandidate> = emptyList(),
    val unresolvedSymbols: List<SourceCodeAnalysisUnresolvedSymbol> = emptyList(),
    val staleTransformActivations: List<String> = emptyList(),
    val staleReviewedUnits: List<String> = emptyList(),
    val mappingProblems: List<SourceCodeAnalysisConfigurationMappingProblem> = emptyList(),
    val schemaVersion: Int = 2,
)
