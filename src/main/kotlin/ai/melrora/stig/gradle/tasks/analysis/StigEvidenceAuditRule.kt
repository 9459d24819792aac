/*
 * Immutable audit record for one rule: its symbol lists, applied definitions, aliases and
 * validation and review status.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.databind.JsonNode

/**
 * Only finalBodyState and llvmDerivedBehavior may be null, and llvmDerivedBehavior holds an
 * untyped Jackson JsonNode, so its shape is not checked here.
 */
data class StigEvidenceAuditRule(
    val identity: String,
    val kind: String,
    val p3ExactSymbols: List<String>,
    val p5InputExactSymbols: List<String>,
    val appliedDefinitions: List<String>,
    val aliases: Map<String, String>,
    val finalBodyState: String?,
    val p5Validation: String,
    val reviewStatus: String,
    val llvmDerivedBehavior: JsonNode?,
)
