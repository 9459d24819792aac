/*
 * Carries the directories and files created or skipped, plus whether settings and a build file
 * changed.
 */
package ai.melrora.stig.engine.commands.initelement

import java.nio.file.Path

data class InitElementResult(
    val createdDirectories: List<Path>,
    val createdFiles: List<Path>,
    val skippedFiles: List<Path>,
    val updatedSettings: Boolean,
    val createdBuildFile: Boolean,
)
