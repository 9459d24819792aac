package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.metamodels.highway.ASIL
import java.nio.file.Path

/** A file of a repository: its [repoName] and [relativePath] (the `repo:path` coordinate) and the [file] on this machine. */
data class SourceCodeAnalysisFile(
    val repoName: String,
    val relativePath: String,
    val file: Path,
)

/**
 * The element's source-analysis settings: what its configuration holds, or what the options give. A null value is
 * not given; the options' values replace the configured ones.
 */
data class SourceCodeAnalysisInputs(
    val nativeTarget: String? = null,
    val implementationClassName: String? = null,
    val implementationNamespace: String? = null,
    val activityContextType: String? = null,
    val implementationHeader: SourceCodeAnalysisFile? = null,
    val activitySourceRoot: SourceCodeAnalysisFile? = null,
    val analysisSources: List<SourceCodeAnalysisFile>? = null,
    val analysisSourceTrees: List<SourceCodeAnalysisFile>? = null,
    val topicsFile: SourceCodeAnalysisFile? = null,
    val topicNamespace: String? = null,
    val interfacePointsAnnotationFile: SourceCodeAnalysisFile? = null,
    val analysisDepth: AnalysisDepth? = null,
    val lifecycleProfile: SourceCodeAnalysisLifecycleProfile? = null,
    val nativeCompileTargets: List<String> = emptyList(),
    val nativeInterfaceTargets: List<String> = emptyList(),
)

/**
 * What the selection is checked against: the native target's compile commands, the quote-include paths and extra
 * sources the analysis adds (stubs, harness), and the transforms active for the element.
 */
data class SourceCodeAnalysisCompileValidation(
    val compileCommandsFile: Path,
    val quoteIncludePaths: List<Path> = emptyList(),
    val boundaryAdditionalSourceFiles: List<Path> = emptyList(),
    val activeTransforms: BitcodeTransformsConfig = BitcodeTransformsConfig(),
)

/** The LLVM inventory the selection must stand in: a linked module, its compiled-unit index and bitcode folder. */
data class SourceCodeAnalysisAuthoritativeInventory(
    val workspaceRoot: Path,
    val moduleLlFile: Path,
    val indexFile: Path,
    val bitcodeDirectory: Path,
)

/**
 * Configure the element of [elementProjectPath] (directory [selectedElementDir], build file [elementBuildFile]) for
 * source analysis: its configured [inputs], overridden by [sourceCodeAnalysisInputs], checked against
 * [compileValidation]. With [preview] only candidates are written under the element's build directory.
 */
data class InitSourceCodeAnalysisConfigurationRequest(
    val rootDir: Path,
    val selectedElementDir: Path,
    val stigVersion: String,
    val elementProjectPath: String,
    val elementBuildFile: Path,
    val elementAsil: ASIL? = null,
    val inputs: SourceCodeAnalysisInputs,
    val sourceCodeAnalysisInputs: SourceCodeAnalysisInputs,
    val compileValidation: SourceCodeAnalysisCompileValidation,
    val bitcodeTransformRegistry: BitcodeTransformRegistryConfig = BitcodeTransformRegistryConfig(),
    val authoritativeProposal: SourceCodeAnalysisConfigurationProposal? = null,
    val authoritativeInventory: SourceCodeAnalysisAuthoritativeInventory? = null,
    val preview: Boolean = false,
)
