/*
 * Reads a compile-command JSON array and turns each entry into an absolute, normalized source
 * file. A relative source is resolved against the entry's directory, and a relative directory is
 * resolved against the database directory. The result is deduplicated after any snapshot
 * substitution and sorted by absolute path.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

internal fun compileCommandSourceFiles(
    contents: String,
    databaseDirectory: File,
): List<File> {
  // Malformed JSON fails inside Jackson, and an empty array yields an empty list.
  return jacksonObjectMapper()
      .readValue(contents, Array<CompileCommandEntry>::class.java)
      .map { entry ->
        val source =
            entry.file?.trim()?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("Compile-command input has no source file.")
        // A missing or blank directory falls back to databaseDirectory; a relative one such as
        // "build" becomes databaseDirectory/build.
        val directory =
            entry.directory?.takeIf { it.isNotBlank() }?.let(::File) ?: databaseDirectory
        val absoluteDirectory =
            if (directory.isAbsolute) {
              directory
            } else {
              databaseDirectory.resolve(directory)
            }
        val sourceFile = File(source)
        // With directory /w and file src/../a.c, the result is /w/a.c.
        val absoluteFile =
            if (sourceFile.isAbsolute) {
                  sourceFile
                } else {
                  absoluteDirectory.resolve(sourceFile)
                }
                .absoluteFile.normalize()
        // Prefer the snapshot copy of the source when one was captured.
        entry.inputSnapshot?.copiedFile(absoluteFile.path)?.takeIf(File::isFile) ?: absoluteFile
      }
      .distinct()
      .sortedBy(File::getAbsolutePath)
}
