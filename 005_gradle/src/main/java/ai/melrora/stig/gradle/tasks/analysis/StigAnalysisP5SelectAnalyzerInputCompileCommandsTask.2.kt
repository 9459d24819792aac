package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import java.io.File

/**
 * Maps each distinct unit, in first-seen order, to its one recorded compile command. It fails
 * instead of synthesizing a command.
 */
fun selectNativeImplementationCommands(
  entries: List<CompileCommandEntry>,
  units: List<String>,
): List<CompileCommandEntry> =
  units.distinct().map { unit: String ->
    val logical = unit.replace('\\', '/').removePrefix("./")
    // Separators and a leading "./" are normalized first, so "./src\a.c" becomes "src/a.c".
    // Absolute units and units containing ".." are rejected.
    require(logical.isNotBlank() && !File(logical).isAbsolute && ".." !in logical.split('/')) {
      "Native implementation must name a logical compilation unit: $unit"
    }
    val matches = entries.filter { entry: CompileCommandEntry ->
      val source = (entry.file ?: "").trim().replace('\\', '/').removePrefix("./")
      if (source.isBlank()) return@filter false
      // A relative source without a directory throws here, even if it would have matched verbatim.
      val recordedPath =
        if (File(source).isAbsolute) File(source).normalize().path
        else File(requireNotNull(entry.directory) { "Native compiler input '$source' has no working directory." }, source)
          .normalize()
          .path
      // A recorded input matches either verbatim or by its trailing logical path segments.
      source == logical || recordedPath.replace('\\', '/').endsWith("/$logical")
    }.distinct()
    // Identical duplicate entries count once. "a.c" matching both "/x/a.c" and "/y/a.c" fails.
    require(matches.size == 1) {
      "Native implementation '$unit' must match exactly one recorded compiler input; found ${matches.size}. Restore or disambiguate the native compilation database; no compiler command will be synthesized."
    }
    matches.single()
  }

/**
 * A relative file resolves against directory, and symlinks are resolved by canonicalFile.
 */
fun CompileCommandEntry.recordedSourceFile(): File {
  val source = file ?: throw IllegalArgumentException("A native compiler input must name its source file.")
  val path = File(source)
  return (
    if (path.isAbsolute) path
    else File(requireNotNull(directory) { "A relative native compiler input requires its recorded working directory: $file" }, path.path)
  ).canonicalFile
}
