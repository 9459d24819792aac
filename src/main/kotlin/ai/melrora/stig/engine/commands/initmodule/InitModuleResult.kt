package ai.melrora.stig.engine.commands.initmodule

import java.nio.file.Path

/**
 * The files written (or, in a preview, to be written) and whether the settings registration changed.
 */
data class InitModuleResult(
    val files: List<Path>,
    val updatedSettings: Boolean,
)
