/*
 * Holds the report paths a check wrote and its warnings.
 */
package ai.melrora.stig.engine.commands.check

import java.nio.file.Path

data class CheckResult(
    val reportFiles: List<Path>,
    val warnings: List<String>,
)
