package ai.melrora.stig.engine.commands.initmodule

import ai.melrora.stig.engine.commands.common.WriteMode
import java.nio.file.Path

/**
 * A model library module at [moduleDir] (absolute, or relative to [repositoryRoot]) whose shared declarations live
 * in [basePackage]. With [preview] nothing is written and the result tells what would be.
 */
data class InitModuleRequest(
    val repositoryRoot: Path,
    val moduleDir: Path,
    val basePackage: String,
    val mode: WriteMode = WriteMode.CREATE_MISSING,
    val preview: Boolean = false,
)
