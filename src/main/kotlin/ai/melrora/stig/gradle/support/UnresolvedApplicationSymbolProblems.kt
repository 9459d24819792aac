package ai.melrora.stig.gradle.support

import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import java.io.File

/**
 * One HIGH problem per application symbol that the final P5 module references without a definition, keyed by its
 * mangled name when it has one; [reviewReason] says what the missing definition means for the analysis and
 * [sourceFile] is the report the symbols were read from.
 */
fun unresolvedApplicationSymbolProblems(
    unresolvedSymbols: List<UnresolvedApplicationSymbol>,
    reviewReason: String,
    sourceFile: File,
): List<StigProblem> = unresolvedSymbols.map { entry ->
    CanonicalStigProblem(
        category = ProblemCategory.TOOLCHAIN,
        problemId = "unresolved-application-symbol",
        problemLabel = "Unresolved application symbol",
        subjectId = entry.mangled?.takeIf { it.isNotBlank() } ?: entry.symbol,
        severity = ProblemSeverity.HIGH,
        message = "Application symbol '${entry.symbol}' has no linked definition in the final P5 LLVM module: $reviewReason",
        evidence = buildMap {
            put("symbol", listOf(entry.symbol))
            entry.mangled?.takeIf { it.isNotBlank() }?.let { put("mangledSymbol", listOf(it)) }
            entry.filePath?.takeIf { it.isNotBlank() }?.let { put("sourcePath", listOf(it)) }
            put("unresolvedReason", listOf(entry.reason.name))
            put("reportFile", listOf(sourceFile.absolutePath))
        },
    )
}
