package ai.melrora.stig.gradle.tasks.analysis

/**
 * Rewrite-definition coverage: the checked rules, the evidence that is unavailable,
 * and the artifact the rules were checked against (by default `llvm/full/module.ll`).
 */
internal data class StigRewriteDefinitionCoverage(
    val rules: List<StigRewriteDefinitionRule>,
    val unavailableEvidence: List<String>,
    val artifact: String = "llvm/full/module.ll",
)
