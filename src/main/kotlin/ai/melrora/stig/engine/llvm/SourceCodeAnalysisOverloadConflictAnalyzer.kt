package ai.melrora.stig.engine.llvm

import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisFunctionBehavior

/** A function the native units define: its [symbol], its demangled signature and the units that define it. */
data class SourceCodeAnalysisFunctionInventoryEntry(val symbol: String, val displaySignature: String, val ownerUnits: List<String>)

/**
 * Finds the names a transform selector by name cannot tell apart: a concise function name that several functions of
 * the native inventory (or declarations of the ownership module) share as overloads.
 */
object SourceCodeAnalysisOverloadConflictAnalyzer {
    /** A [LlvmDerivedBehavior.CONFLICT] behaviour for each of [boundaryOverloadQueries] that names more than one function. */
    fun findConflicts(
        boundaryOverloadQueries: Set<String>,
        ownershipLlvm: String,
        displayBySymbol: Map<String, String>,
        functionSymbols: List<SourceCodeAnalysisFunctionInventoryEntry>,
        ownershipBehaviors: Map<String, SourceCodeAnalysisFunctionBehavior>,
    ): Map<String, SourceCodeAnalysisFunctionBehavior> {
        val declared = LlvmIrText.declaredFunctions(ownershipLlvm).filterNot { it.startsWith("llvm.") }
            .map { SourceCodeAnalysisFunctionInventoryEntry(it, displayBySymbol[it] ?: it, emptyList()) }
        val byName = (functionSymbols + declared).distinctBy { it.symbol }
            .groupBy { it.displaySignature.substringBefore('(').trim().ifBlank { it.displaySignature } }
        return boundaryOverloadQueries.mapNotNull { name ->
            val candidates = byName[name].orEmpty().sortedBy { it.symbol }
            if (candidates.size < 2) return@mapNotNull null
            name to SourceCodeAnalysisFunctionBehavior(
                kind = LlvmDerivedBehavior.CONFLICT,
                rawFacts = candidates.map { candidate ->
                    val owners = candidate.ownerUnits.joinToString().ifEmpty { "declared only" }
                    val behavior = ownershipBehaviors[candidate.symbol]?.let { "; ${it.kind?.name ?: "DERIVED"}" }.orEmpty()
                    "${candidate.displaySignature} [${candidate.symbol}] in $owners$behavior"
                },
            )
        }.toMap()
    }
}
