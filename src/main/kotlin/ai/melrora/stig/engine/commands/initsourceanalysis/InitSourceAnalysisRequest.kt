package ai.melrora.stig.engine.commands.initsourceanalysis

import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisAuthoritativeInventory
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisCompileValidation
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import java.nio.file.Path

/**
 * Initialize (or update) the source analysis of the element of [projectPath] in [elementDir], whose configuration
 * stands in [sidecarFile]: its [configured] settings, overridden by [options], checked against [compileValidation].
 * [mode] says what happens to files that exist; with [dryRun] nothing is written.
 */
data class InitSourceAnalysisRequest(
    val projectRootDir: Path,
    val elementDir: Path,
    val projectPath: String,
    val sidecarFile: Path,
    val configured: SourceCodeAnalysisInputs,
    val options: SourceCodeAnalysisInputs,
    val compileValidation: SourceCodeAnalysisCompileValidation,
    val bitcodeTransformRegistry: BitcodeTransformRegistryConfig = BitcodeTransformRegistryConfig(),
    val authoritativeProposal: SourceCodeAnalysisConfigurationProposal? = null,
    val authoritativeInventory: SourceCodeAnalysisAuthoritativeInventory? = null,
    val mode: WriteMode = WriteMode.CREATE_MISSING,
    val dryRun: Boolean = false,
)
