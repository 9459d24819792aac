package ai.melrora.stig.engine.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Why a native compile unit is part of the analysis: the activity itself, a reviewed real dependency, or a transform's owner. */
enum class SourceCodeAnalysisUnitReason { ACTIVITY, REVIEWED_REAL_DEPENDENCY, TRANSFORM_OWNER }

/** What the LLVM facts of a function say about its behaviour, where they cannot settle it: unknown, or conflicting. */
enum class LlvmDerivedBehavior { UNKNOWN, CONFLICT }

/**
 * One native compile unit of the reviewed scope: its workspace-relative [path], the Bazel [target] that owns its action
 * and the [selectedTarget] that reached it, why it is analyzed, and, for a reviewed real dependency, the review.
 */
data class SourceCodeAnalysisConfigurationUnit(
    val path: String,
    val target: String,
    val selectedTarget: String,
    val actionKey: String? = null,
    val reasons: List<SourceCodeAnalysisUnitReason>,
    val reviewReason: String? = null,
    val reviewedBy: String? = null,
    val transforms: List<String> = emptyList(),
)

/** An LLVM symbol a transform matched, with the native units that define it. */
data class SourceCodeAnalysisTransformMatch(
    val symbol: String,
    val mangledSymbol: String? = null,
    val ownerUnits: List<String> = emptyList(),
)

/** An active bitcode transform as the analysis found it: the rule's identity and settings, and the symbols it matched. */
data class SourceCodeAnalysisTransformProvenance(
    val identity: String,
    val kind: BitcodeRewriteKind,
    val symbol: String,
    val mangledSymbol: String? = null,
    val scope: BitcodeTransformScope = BitcodeTransformScope.DEFAULTS,
    val owner: String? = null,
    val ownerCompileUnit: String? = null,
    val setBy: BitcodeTransformSetBy? = null,
    val llvmDerivedBehavior: LlvmDerivedBehavior? = null,
    val reviewStatus: BitcodeTransformReviewStatus = BitcodeTransformReviewStatus.NEW,
    val ownerUnits: List<String> = emptyList(),
    val matchedSymbols: List<SourceCodeAnalysisTransformMatch> = emptyList(),
    val p5InputMatchedSymbols: List<String>? = null,
)

/** A source the analysis adds beside the native units: a harness, or a model or stub (`role` HARNESS or MODEL_OR_STUB). */
data class SourceCodeAnalysisCustomSource(val path: String, val role: String)

/** A boundary symbol that a native unit defines but no transform covers. */
data class SourceCodeAnalysisExternalCandidate(
    val symbol: String,
    val mangledSymbol: String? = null,
    val ownerUnits: List<String> = emptyList(),
)

/** A boundary symbol no native unit defines, with the units that need it. */
data class SourceCodeAnalysisUnresolvedSymbol(
    val symbol: String,
    val mangledSymbol: String? = null,
    val requiredByUnits: List<String> = emptyList(),
)

/** A unit or symbol the native inventory could not map, by problem [code]. */
data class SourceCodeAnalysisConfigurationMappingProblem(
    val code: String,
    val path: String? = null,
    val details: String = "",
)

/**
 * The reviewed source-analysis scope of an element (schema 4): the native target, its activity source root and selected
 * targets, the units analyzed and why, the active transforms and the custom sources, as a proposal derived them and
 * a reviewer confirmed them. `stigUpdateSourceAnalysisScope` writes it; the scope check and P5's classification read it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SourceCodeAnalysisConfigurationManifest(
    val schemaVersion: Int = 4,
    val nativeTarget: String = "",
    val nativeActionFingerprint: String = "",
    val activitySourceRoot: String = "",
    val selectedTargets: List<String> = emptyList(),
    val units: List<SourceCodeAnalysisConfigurationUnit> = emptyList(),
    val activeTransforms: List<SourceCodeAnalysisTransformProvenance> = emptyList(),
    val customSources: List<SourceCodeAnalysisCustomSource> = emptyList(),
    val externalCandidates: List<SourceCodeAnalysisExternalCandidate> = emptyList(),
    val unresolvedSymbols: List<SourceCodeAnalysisUnresolvedSymbol> = emptyList(),
    val mappingProblems: List<SourceCodeAnalysisConfigurationMappingProblem> = emptyList(),
    val transformInventoryFingerprint: String? = null,
    val generatedBy: String = "",
    val originProposal: String = "",
)

/** Whether a rule's model is unknown, so it cannot be confirmed until its concrete behaviour is defined. */
fun requiresConcreteModel(rule: BitcodeTransformRule): Boolean =
    rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN || rule.kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN

/** Whether an active transform is exploratory only: its model is unknown, or the LLVM facts leave it unknown or conflicting. */
fun isProvisionalAnalysisTransform(transform: SourceCodeAnalysisTransformProvenance): Boolean =
    transform.kind == BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN ||
        transform.kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN ||
        transform.llvmDerivedBehavior != null

/** The compile unit a rule's provenance names: its explicit owner unit, else the path of its original compile unit. */
fun BitcodeTransformRule.provenanceCompileUnit(): String? = ownerCompileUnit ?: originalCompileUnit?.relativePath
