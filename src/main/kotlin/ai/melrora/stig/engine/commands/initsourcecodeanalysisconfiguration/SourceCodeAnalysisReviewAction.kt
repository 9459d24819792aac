package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.config.BitcodeTransformRule

/**
 * A boundary symbol or transform selector that needs a developer's action before the analysis configuration is
 * evidence-ready: its exact signatures and LLVM symbols, who owns and who calls it, the rule now in effect, what LLVM
 * shows of its behaviour and what must be done ([highMessage]).
 */
data class SourceCodeAnalysisReviewAction(
    val symbol: String,
    val exactSignatures: List<String> = emptyList(),
    val llvmSymbols: List<String> = emptyList(),
    val ownerCompileUnits: List<String> = emptyList(),
    val ownerRepositories: List<String> = emptyList(),
    val ownerSourceLocations: List<String> = emptyList(),
    val requiredBySources: List<String> = emptyList(),
    val callingFunctions: List<String> = emptyList(),
    val currentRule: BitcodeTransformRule? = null,
    val llvmCandidateRule: BitcodeTransformRule? = null,
    val derivedBehavior: String,
    val reason: String,
    val llvmFacts: List<String> = emptyList(),
    val endpointMappings: List<String> = emptyList(),
    val highMessage: String,
)
