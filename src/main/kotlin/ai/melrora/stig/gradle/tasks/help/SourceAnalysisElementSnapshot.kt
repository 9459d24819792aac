/*
 * Immutable snapshot of one project's source-analysis inputs: directory, build file and
 * compile-commands locations held as strings, a string-to-string map of repo roots, and the
 * configured inputs, plus optional extras for validation, boundary files, transforms and problems.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformsConfig

internal data class SourceAnalysisElementSnapshot(
    val projectPath: String,
    val projectDir: String,
    val buildFile: String,
    val repoRoots: Map<String, String>,
    val configured: SourceCodeAnalysisInputsSnapshot,
    val compileCommandsFile: String,
    val validationQuoteIncludePaths: List<String> = emptyList(),
    val boundaryAdditionalSourceFiles: List<String> = emptyList(),
    val activeTransforms: BitcodeTransformsConfig = BitcodeTransformsConfig(),
    val configurationProblems: List<String> = emptyList(),
    val bitcodeTransformRegistry: BitcodeTransformRegistryConfig = BitcodeTransformRegistryConfig(),
)
