/*
 * Stores one analysis file as plain strings and converts it to the engine's SourceCodeAnalysisFile
 * on demand.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisFile

import java.io.File

internal data class SourceAnalysisFileSnapshot(
    val repoName: String,
    val relativePath: String,
    val file: String,
) {
    /**
     * Only the file field changes type: the string becomes a Path through File.toPath, which can
     * throw InvalidPathException for an unconvertible string.
     */
    fun toEngineFile(): SourceCodeAnalysisFile =
        SourceCodeAnalysisFile(
            repoName = repoName,
            relativePath = relativePath,
            file = File(file).toPath(),
        )
}
