package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/** A boundary action of an activity review, with its [actionCode] and sorted, de-duplicated evidence lists. */
data class StigSourceCodeAnalysisActionRecord(
    val actionCode: StigSourceCodeAnalysisActionCode = StigSourceCodeAnalysisActionCode.SEMANTIC_REVIEW_REQUIRED,
    val symbol: String = "",
    val exactSignatures: List<String> = emptyList(),
    val llvmSymbols: List<String> = emptyList(),
    val ownerCompileUnits: List<String> = emptyList(),
    val ownerRepositories: List<String> = emptyList(),
    val ownerSourceLocations: List<String> = emptyList(),
    val requiredBySources: List<String> = emptyList(),
    val callingFunctions: List<String> = emptyList(),
    val currentRule: BitcodeTransformRule? = null,
    val llvmCandidateRule: BitcodeTransformRule? = null,
    val derivedBehavior: String = "",
    val reason: String = "",
    val llvmFacts: List<String> = emptyList(),
    val endpointMappings: List<String> = emptyList(),
    val highMessage: String = "",
)
