/*
 * Pairs a written file's path with what happened to it.
 */
package ai.melrora.stig.engine.commands.common

import java.nio.file.Path

data class WriteOutcome(val path: Path, val action: WriteAction)
