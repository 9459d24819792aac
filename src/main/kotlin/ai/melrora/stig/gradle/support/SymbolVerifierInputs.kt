/*
 * Holds, as one internal value, the mode, file locations, tool command strings, ignore patterns
 * and failure severity for verifying the symbols of one project.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.problems.ProblemSeverity
import java.io.File

/**
 * ignorePatterns defaults to an empty list, but failAt has no default and must always be passed,
 * even as null.
 */
internal data class SymbolVerifierInputs(
    val projectPath: String,
    val mode: SymbolVerificationMode,
    val moduleLlFile: File,
    val moduleBcFile: File?,
    val requiredSymbolsFile: File?,
    val provenanceBcDir: File?,
    val provenanceCompileCommandsFile: File?,
    val unresolvedApplicationSymbolsOutFile: File,
    val allowedExternalSymbolsOutFile: File,
    val prototypeStrippedModuleFile: File,
    val optBinary: String,
    val nmBinary: String,
    val cxxfiltBinary: String,
    val ignorePatterns: List<String> = emptyList(),
    val failAt: ProblemSeverity?,
)
