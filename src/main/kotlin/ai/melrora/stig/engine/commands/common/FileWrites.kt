package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.StigInputException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText

/**
 * Writes [content] to [path] as [mode] says. With [dryRun] nothing is written, and the outcome tells what the write
 * would do (a FAIL_IF_EXISTS conflict still throws).
 */
fun writeFileWithMode(
    path: Path,
    content: String,
    mode: WriteMode,
    dryRun: Boolean = false,
): WriteOutcome {
    // An existing path is handled entirely by mode, and parent directories are never created for
    // it.
    if (path.exists()) {
        return when (mode) {
            WriteMode.CREATE_MISSING -> WriteOutcome(path = path, action = WriteAction.SKIPPED)
            WriteMode.FAIL_IF_EXISTS ->
                throw StigInputException("File already exists: ${path.toAbsolutePath().normalize()}")
            WriteMode.OVERWRITE -> {
                // No CREATE option is passed, so this only truncates and rewrites the existing
                // file.
                if (!dryRun) path.writeText(content, options = *arrayOf(StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))
                WriteOutcome(path = path, action = WriteAction.OVERWRITTEN)
            }
        }
    }

    if (dryRun) return WriteOutcome(path = path, action = WriteAction.CREATED)
    // The parent is null for a bare relative file name, and then nothing is created.
    path.parent?.createDirectories()
    path.writeText(
        content,
        options = *arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
    )
    return WriteOutcome(path = path, action = WriteAction.CREATED)
}

/**
 * Replaces [path] with [content] at once: the text goes to a temporary file beside it, which is then moved over it, so
 * a reader sees either the old or the new file, never a partial one.
 */
fun writeStringAtomically(path: Path, content: String) {
    val directory = path.toAbsolutePath().parent
    directory.createDirectories()
    val temporary = Files.createTempFile(directory, ".${path.fileName}.", ".tmp")
    try {
        temporary.writeText(content)
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        Files.deleteIfExists(temporary)
    }
}
